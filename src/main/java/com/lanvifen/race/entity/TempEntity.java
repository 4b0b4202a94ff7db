/*
 * Mutable per-sentence record: timing, display text, translation and picture url sit alongside the
 * recorded text, engine choice, RecordResult and the same cloud urls and sub-scores kept by
 * SubmitRecordEntity. Defaults differ from that class: urls and the record id start empty, score
 * starts as the text "-1", and the sub-scores start at -1. Only two getters do more than return a
 * field: getWait_time adds 1000 to the stored wait, and getId turns a null id into an empty
 * string.
 */
package com.lanvifen.race.entity;

import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordResult;

public class TempEntity {
    /**
     * start and duration are plain ints; nothing here checks that duration is positive or adds
     * them into an end time.
     */
    private int start; //句子开始时间
    private String translation; //显示翻译
    private int duration; //句子持续时间
    private String text;
    private String desc_pic = ""; //句子描述的图片url
    /**
     * Null until setResult is called and returned by reference.
     */
    private RecordResult result;
    /**
     * Stored raw; getWait_time reports it plus 1000.
     */
    private long wait_time; //等待时间
    private String real_text; //实际录制文字
    private String type = "";
    /**
     * An int kept separately from _from; nothing in this class keeps the two in agreement.
     */
    private int engine_type; //引擎版本
    private String model_id; //单个题目id
    private int answer_time; //等待用户回答时间
    private String id; //句子id
    /**
     * The engine is kept as the enum itself and defaults to kAltemex; SubmitRecordEntity stores a
     * name string instead.
     */
    private RecordEngineFactory.RecordEngineType _from = RecordEngineFactory.RecordEngineType.kAltemex;

    private String audioUrl = ""; //云端保存的音频url
    private String recordId = ""; //单独的一个文件
    private String resultUrl = ""; //云端保存的json url
    private String localRecord = ""; //本地保存的一个文件的url,用于缓存
    private int fluency = -1;
    private int integrity = -1;
    private int pronunciation = -1;
    /**
     * Text, not a number: the default "-1" matches the int sub-score default, but nothing here
     * computes it from fluency, integrity or pronunciation.
     */
    private String score = "-1"; //计算后存储
    private boolean offline; //离线状态标记
    private String url;
    /**
     * Unlike audioUrl, recordId and resultUrl, race_id and stage_id start null and their getters
     * return null unchanged.
     */
    private String race_id; //比赛id
    private String stage_id; //赛制id

    public String getRace_id() {
        return race_id;
    }

    public void setRace_id(String race_id) {
        this.race_id = race_id;
    }

    public String getStage_id() {
        return stage_id;
    }

    public void setStage_id(String stage_id) {
        this.stage_id = stage_id;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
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

    public String getLocalRecord() {
        return localRecord;
    }

    public void setLocalRecord(String localRecord) {
        this.localRecord = localRecord;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public RecordEngineFactory.RecordEngineType get_from() {
        return _from;
    }

    public void set_from(RecordEngineFactory.RecordEngineType _from) {
        this._from = _from;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public RecordResult getResult() {
        return result;
    }

    public void setResult(RecordResult result) {
        this.result = result;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Adds a fixed 1000 on every read without changing the field: setWait_time(2000) then
     * getWait_time() gives 3000, an unset wait reads as 1000, and repeated reads do not
     * accumulate.
     */
    public long getWait_time() {
        return wait_time + 1000;
    }

    public void setWait_time(long wait_time) {
        this.wait_time = wait_time;
    }

    public String getReal_text() {
        return real_text;
    }

    public void setReal_text(String real_text) {
        this.real_text = real_text;
    }

    public String getDesc_pic() {
        return desc_pic;
    }

    public void setDesc_pic(String desc_pic) {
        this.desc_pic = desc_pic;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getEngine_type() {
        return engine_type;
    }

    public void setEngine_type(int engine_type) {
        this.engine_type = engine_type;
    }

    public String getModel_id() {
        return model_id;
    }

    public void setModel_id(String model_id) {
        this.model_id = model_id;
    }

    public int getAnswer_time() {
        return answer_time;
    }

    public void setAnswer_time(int answer_time) {
        this.answer_time = answer_time;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Null-to-empty on read: an unset or null id is replaced by "" in the field, so this getter
     * never returns null.
     */
    public String getId() {
        if (id == null)
            id = "";
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
