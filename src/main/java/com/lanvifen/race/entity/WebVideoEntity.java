/*
 * Web video question model: media urls and drawing-layout sizes are strings defaulting to empty,
 * type defaults to "1", and sentence starts as an empty list ready for AudioRecord entries.
 */
package com.lanvifen.race.entity;

import java.util.ArrayList;

public class WebVideoEntity {
    public String id = ""; //题目id
    public String type = "1"; //题目类型
    public String compoundAudio = ""; //合成音频
    public String compoundVideo = ""; //合成视频
    public String videoBg = ""; //视频背景图
    public String video = ""; //原视频
    public String videoImg = ""; //原视频背景图
    public String imgTop = ""; //画图题目，图片距顶高度
    public String screenHeight = ""; //画图题目，屏幕高度
    public String imgHeight = ""; //画图题目，图片高度
    public ArrayList<AudioRecord> sentence = new ArrayList<>();

    public class AudioRecord {
        public String audioUrl;
        public String duration;
        public String start;
        public String localAudio;
        public String text;
        public String id;
    }
}
