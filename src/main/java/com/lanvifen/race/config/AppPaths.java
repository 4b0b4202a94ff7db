/*
 * Holds storage directories and server endpoints as mutable static strings. The directory values
 * are computed once, when the class is first loaded, from the application instance's files, cache
 * and external-files directories, so the application instance must exist before any field is read.
 */
package com.lanvifen.race.config;

import com.lanvifen.race.EkwRaceApp;

public class AppPaths {

    /**
     * soundDir, dbDir and recordDir are built from this value at class loading, so reassigning
     * rootDir later does not move them.
     */
    public static String rootDir = EkwRaceApp.getInstance().getFilesDir().toString() + "/lanvifen/race";


    /**
     * The parent of the cache directory is the app's data directory, so this path names the
     * app_webview folder next to the cache folder.
     */
    public static String webviewDir = EkwRaceApp.getInstance().getCacheDir().getParent() + "/app_webview";

    public static String xwalkDir = "/data/data/com.lanvifen.race/app_xwalkcore/";

    /**
     * imageDir is derived from this value in the same way that the sound, db and record
     * directories are derived from rootDir.
     */
    public static String packageDir = EkwRaceApp.getInstance().getExternalFilesDir(null).toString() + "/package/";

    public static String soundDir = rootDir + "/sound/";

    public static String dbDir = rootDir + "/db/";

    public static String imageDir = packageDir + "/images/";

    public static String recordDir = rootDir + "/record/";//录音文件路径

    //api域名
    public static String apiBaseUrl = "https://api.gateway.example/APIPOOL/";

    //----h5地址---
    //眼睛保护说明和建议
    public static String eyeProtectIntroUrl = "https://mapi.testhost.example/page/app/competition/eyeprotect/intro?v=1.1";

    /**
     * Both eye-protection pages carry the same version query parameter.
     */
    public static String eyeProtectAdviceUrl = "https://mapi.testhost.example/page/app/competition/eyeprotect/advice?v=1.1";

    //轨迹上报
    public static String traceReportUrl = "https://mapi.testhost.example/public/tracereport";

    //隐私政策
    public static String privacyUrl = "https://mapi.testhost.example/page/app/competition/protocol/privacy";

    //服务协议
    public static String termsUrl="https://mapi.testhost.example/page/app/competition/protocol/tou";

    //儿童个人信息保护
    public static String childrenPrivacyUrl = "https://mapi.testhost.example/page/app/competition/protocol/chidlrenprivate";

    //个人信息收集清单
    public static String personalMessageUrl = "https://mapi.testhost.example/page/app/competition/protocol/personalmessage";

    //sdk信息清单
    public static String sdkMessageUrl = "https://mapi.testhost.example/page/app/competition/protocol/sdkmessage";

    //课程推荐
    public static String courseListUrl = "https://mapi.testhost.example/course/list";
    //课程轮播
    public static String carouselUrl = "https://mapi.testhost.example/course/carousel";
}
