/*
 * Plain data holder for sound engine configuration, with public fields preset to defaults so any
 * value not assigned keeps its default. Getters return fields as stored, except getOs, which falls
 * back to android for an empty or null value. Nested classes group the per-level score
 * adjustments, the per-type engine choices and the share switches.
 */
package com.lanvifen.race.config;

import android.text.TextUtils;

public class SoundEngineCfgEntity {


    public String[] domains = new String[0];

    public SoundEngineSetting whichSDK;

    /**
     * The default of 5 matches the fallback SoundEngineAct uses when this value is zero or less.
     */
    public int max_speechErrorNum = 5;

    public int show_score = 0;


    public int speechTimeouts;

    public SharePlatform sharePlatform;


    public boolean vadEnable = false;

    public int vadBeforeMs = 3000;

    public int vadAfterMs = 3000;

    /**
     * Same value as DEFAULT_SCORE_ADJUST, written as a literal.
     */
    public float scoreAdjust = 1.6f;

    /**
     * ScoreAdjusts is an inner class, so it can only be created through an outer instance, as this
     * initializer does; each level starts at DEFAULT_SCORE_ADJUST.
     */
    public ScoreAdjusts scoreAdjusts = new ScoreAdjusts();

    public boolean isRaceSpokenOffline;

    public static final float DEFAULT_SCORE_ADJUST = 1.6f;

    public static final float SCORE_LOWEST_ADJUST = 0.6f;

    public static final int DEFAULT_VAD_BEFORE_MS = 3000;

    public static final int DEFAULT_VAD_AFTER_MS = 3000;

    public static final String DEFAULT_SERVICE_TYPE = "B";//默认是B模式

    public class ScoreAdjusts {
        public float primary = DEFAULT_SCORE_ADJUST;

        public float middle = DEFAULT_SCORE_ADJUST;

        public float high = DEFAULT_SCORE_ADJUST;

    }


    public String os = "android";


    public String getOs() {
        // TextUtils.isEmpty covers both null and the empty string.
        if (TextUtils.isEmpty(os)) {
            return "android";
        }
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String[] getDomains() {
        return domains;
    }

    public int getMax_speechErrorNum() {
        return max_speechErrorNum;
    }


    public int getShow_score() {
        return show_score;
    }

    public ScoreAdjusts getScoreAdjusts() {
        return scoreAdjusts;
    }

    /**
     * Static nested class, unlike ScoreAdjusts and SharePlatform, so it can be created without an
     * outer instance; every field defaults to 0.
     */
    public static class SoundEngineSetting {

        public int word;

        public int sentence;

        public int paragraph;

        public int multiAnswer;

    }

    public SharePlatform getSharePlatform() {
        return sharePlatform;
    }

    /**
     * Each platform switch defaults to T, but the sharePlatform field itself starts null, so
     * getSharePlatform returns null until it is assigned.
     */
    public class SharePlatform {
        public String sinaweibo = "T";

        public String qzone = "T";

        public String qq = "T";

        public String wechat = "T";

        public String wechatmoments = "T";

        public String getSinaweibo() {
            return sinaweibo;
        }

        public String getQzone() {
            return qzone;
        }

        public String getQq() {
            return qq;
        }

        public String getWechat() {
            return wechat;
        }

        public String getWechatmoments() {
            return wechatmoments;
        }
    }

}
