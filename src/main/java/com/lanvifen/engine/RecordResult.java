/*
 * Holds one evaluation outcome: the engine type that produced it, the audio address, an id,
 * overall, fluency, integrity and pronunciation scores, and per-word scores. The producer sets the
 * public fields directly, and the getters only return them.
 */
package com.lanvifen.engine;

import java.util.ArrayList;

/**
 * 一次评测的结果（分数已按得分系数调整）。
 */
public class RecordResult {
    public RecordEngineFactory.RecordEngineType from;
    public String audioUrl;
    public int score;
    public String id;
    public int fluency;
    public int integrity;
    public int pronunciation;
    /**
     * Starts empty, so a result with no word details has an empty list rather than null.
     */
    public ArrayList<WordResult> words = new ArrayList<>();

    public RecordEngineFactory.RecordEngineType getFrom() {
        return from;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public int getScore() {
        return score;
    }

    public String getId() {
        return id;
    }

    public int getFluency() {
        return fluency;
    }

    public int getIntegrity() {
        return integrity;
    }

    public int getPronunciation() {
        return pronunciation;
    }

    /**
     * 单词得分
     */
    public static class WordResult {
        public int score;
        public String text;
    }
}
