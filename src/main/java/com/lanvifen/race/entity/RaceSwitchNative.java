/*
 * Carries the video addresses, title texts, progress strings, a timestamp and a sentence list for
 * one question. Every field except sentence has a getter and no setter; sentence is the reverse,
 * write-only through setSentence, so nothing in this class reads it back.
 */
package com.lanvifen.race.entity;

import java.util.ArrayList;

/**
 * 网页切换到原生配音时传入的题目
 */
public class RaceSwitchNative {
    private String id;
    private String video;
    private String videoImg;
    private String videoBg;
    /**
     * vedioPlayNum is the only int field and timestamp the only long; curProcess and totalProcess
     * stay strings.
     */
    private int vedioPlayNum;
    private String title;
    private String subTitle;
    private String curProcess;
    private String totalProcess;
    private String text;
    private long timestamp;
    private String model_type;
    private ArrayList<TempEntity> sentence;

    public String getId() {
        return id;
    }

    public String getVideo() {
        return video;
    }

    public String getVideoImg() {
        return videoImg;
    }

    public String getVideoBg() {
        return videoBg;
    }

    public int getVedioPlayNum() {
        return vedioPlayNum;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCurProcess() {
        return curProcess;
    }

    public String getTotalProcess() {
        return totalProcess;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getModel_type() {
        return model_type;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * show through here.
     */
    public void setSentence(ArrayList<TempEntity> sentence) {
        this.sentence = sentence;
    }
}
