/*
 * Face comparison and face-save endpoints, and the face folder under the app image directory, as
 * mutable statics.
 */
package com.lanvifen.race.config;

public class RaceConfig {

    //人脸比对
    public static String FACE_COMPARE_URL = "https://api.example/face/compare";

    //人脸采集结果保存
    public static String FACE_SAVE_URL = "https://api.example/face/save";

    //人脸采集图片
    public static String IMAGE_DIR = AppPaths.imageDir + "face/";
}
