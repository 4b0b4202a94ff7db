/*
 * Static fields start as false or null each time the process starts, until some class writes them.
 * Nothing here synchronises reads and writes.
 */
package com.lanvifen.race.config;

/**
 * Process-wide flags that screens set for each other; nothing here is persisted.
 */
public class AppConfig {
    public static boolean identityFlag;
    public static boolean switchToMyCourse;
    public static boolean needRefresh;
    public static boolean paySuccess;
    /**
     * Separate from the uid held on the application object; nothing here keeps the two in step.
     */
    public static String uid;
    public static boolean accountInfoUpdated;
    public static boolean accountInfoChanged;
    public static boolean isAccountInfoUpdated;
    public static boolean isLogin;
    public static boolean isLogout;
    public static boolean loginFromThirdParty;
    public static boolean needLogin;
    public static boolean isStudentBound;
    public static boolean S_NEW_COME_IN;
    public static boolean userInfoSubmitted;
    public static boolean userInfoUpdated;
    public static boolean userInfoChanged;
    public static boolean selectByClassId;
    public static boolean isDefaultClass;
    public static boolean isFromEkwStu;
    public static boolean isAutoLoginDisabled;
    public static boolean isThirdPartyLogin;
}
