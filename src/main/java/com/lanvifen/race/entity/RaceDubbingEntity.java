/*
 * Serializable topic record holding ids, composite audio and video strings, and a list of
 * SubmitRecordEntity question entries.
 */
package com.lanvifen.race.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class RaceDubbingEntity implements Serializable {
    public String model_type;
    public String model_id; // 文章主题id
    public String compoundAudio; // 主题音频
    public String compoundVideo; // 主题视频
    public ArrayList<SubmitRecordEntity> ques_list;
}
