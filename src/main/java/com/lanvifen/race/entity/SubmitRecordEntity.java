/*
 * Serializable per-question speech-scoring result: three sub-scores, the displayed text, cloud
 * urls, ids and word details, plus _client and _from strings with fixed defaults. Several getters
 * replace a null field with an empty string or list and write that replacement back into the
 * field, so calling a getter can change the object. set_from has an overload that turns a
 * RecordEngineFactory engine type into a name string through CommonUtils.getEngineName.
 */
package com.lanvifen.race.entity;

import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.race.utils.CommonUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class SubmitRecordEntity implements Serializable {
    public String ques_id;
    /**
     * All three sub-scores start at -1 rather than 0, so an untouched record can be told apart
     * from one given a score of 0.
     */
    public int fluency = -1;
    public int integrity = -1;
    public int pronunciation = -1;
    public String text; //显示的识别文字
    private String audioUrl; //云端保存的音频url
    private String resultUrl; //云端保存的json url
    private ArrayList<WordsDetailEntity> details;
    private String model_id; //单个题目id
    private String recordId; //单独的一个文件
    /**
     * Starts as an empty string, whereas TempEntity starts its score as "-1".
     */
    private String score = "";
    private boolean offline; //离线状态标记
    private boolean use_uni;
    private String _client = "and";
    private String _from = "altemex";

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getQues_id() {
        return ques_id;
    }

    public void setQues_id(String ques_id) {
        this.ques_id = ques_id;
    }

    public int getFluency() {
        return fluency;
    }

    public void setFluency(int fluency) {
        this.fluency = fluency;
    }

    public int getIntegrity() {
        return integrity;
    }

    public void setIntegrity(int integrity) {
        this.integrity = integrity;
    }

    public int getPronunciation() {
        return pronunciation;
    }

    public void setPronunciation(int pronunciation) {
        this.pronunciation = pronunciation;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isUse_uni() {
        return use_uni;
    }

    public void setUse_uni(boolean use_uni) {
        this.use_uni = use_uni;
    }

    public String get_from() {
        return _from;
    }

    public void set_from(String _from) {
        this._from = _from;
    }

    /**
     * Stores the name CommonUtils.getEngineName returns for the engine type, so this class keeps a
     * string where TempEntity keeps the enum itself.
     */
    public void set_from(RecordEngineFactory.RecordEngineType type) {
        _from = CommonUtils.getEngineName(type);
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }


    /**
     * Null-to-empty on read: after setAudioUrl(null), getAudioUrl() stores "" in the field and
     * returns it, so later calls also see "".
     */
    public String getAudioUrl() {
        if (audioUrl == null)
            audioUrl = "";
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getScore() {
        if (score == null) {
            score = "";
        }
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }

    public String getModel_id() {
        if (model_id == null) {
            model_id = "";
        }
        return model_id;
    }

    public void setModel_id(String model_id) {
        this.model_id = model_id;
    }

    public String getRecordId() {
        if (recordId == null) {
            recordId = "";
        }
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public ArrayList<WordsDetailEntity> getDetails() {
        // A null list is replaced by a new empty ArrayList kept in the field, so items a caller
        // adds to the returned list persist in this record.
        if (details == null || "".equals(details)) {
            details = new ArrayList<>();
        }
        return details;
    }

    public void setDetails(ArrayList<WordsDetailEntity> details) {
        this.details = details;
    }
}
