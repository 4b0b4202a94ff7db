/*
 * Static helpers shared across the app. They cover lenient number parsing, logout teardown,
 * race-list and string-array JSON parsing, a host check, engine naming, and the common request
 * parameters and signed device headers sent with each call. Session values come from EkwRaceApp,
 * so logout (which resets uid to "-1" and token to empty) changes what buildRequestParams adds
 * afterwards. Parsers return a default, null or an empty list instead of throwing; only
 * buildRequestParams throws, and only when the key and value array lengths differ.
 */
package com.lanvifen.race.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LoginEntity;
import com.lanvifen.race.entity.RaceCenterListEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.utils.JsonUtil;
import com.moor.imkf.IMChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

public class CommonUtils {

    /**
     * Parses through Double, so "3.9" gives 3 and "1e2" gives 100. Blank or non-numeric input
     * returns defValue after printing the stack trace. Out-of-range values clamp to
     * Integer.MIN_VALUE or MAX_VALUE, following Java's double-to-int narrowing.
     */
    public static int toIntOrDefault(Object obj, int defValue) {
        if (obj == null || "".equals(obj.toString().trim())) {
            return defValue;
        }
        try {
            return (int) Double.parseDouble(obj.toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    /**
     * Same path as toIntOrDefault, but the narrowing goes to long, so "12.7" gives 12.
     */
    public static long toLongOrDefault(Object obj, long defValue) {
        if (obj == null || "".equals(obj.toString().trim())) {
            return defValue;
        }
        try {
            return (long) Double.parseDouble(obj.toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    /**
     * Parses with Float.parseFloat directly; null, blank or malformed input yields defValue.
     */
    public static float toFloatOrDefault(Object obj, float defValue) {
        if (obj == null || "".equals(obj.toString().trim())) {
            return defValue;
        }
        try {
            return Float.parseFloat(obj.toString().trim());
        } catch (Exception e) {
            e.printStackTrace();
            return defValue;
        }
    }

    /**
     * Clears login flags and cached preferences and leaves the chat SDK first. It then overwrites
     * the stored user info with an empty entity, blanks uid and token in the persisted LoginEntity
     * while keeping its other fields, and resets the in-memory session. Finally it closes all
     * tracked activities before optionally opening the login screen.
     */
    public static void logout(Context context, boolean isNeedGoLogin) {
        AppConfig.isFromEkwStu = false;
        AppPrefs.getInstance().putBoolean("from_ekw_stu", false);
        AppConfig.isAutoLoginDisabled = false;
        AppConfig.isThirdPartyLogin = false;
        IMChatManager.getInstance().quitSDk();
        AppPrefs.getInstance().setLoggedIn(false);
        AppPrefs.getInstance().setGuideSaved(false);
        AppPrefs.getInstance().setRaceAllList("");
        AppPrefs.getInstance().setRaceMineList("");
        AppPrefs.getInstance().setAccountInfoDialogConfirmed(false);
        AppPrefs.getInstance().putString("yxClassId", "0");
        AppPrefs.getInstance().putString("yxClassName", "");
        AppPrefs.getInstance().putString("ossKey", "");
        AppPrefs.getInstance().putLong("oss_work_time", 0L);
        AppPrefs.getInstance().putString("oss_stage", "");
        UserInfoEntity userInfoEntity = new UserInfoEntity();
        EkwRaceApp.getInstance().getUserInfoManager().saveUserInfo(userInfoEntity);
        LoginEntity loginEntity = BinaryFile.readObject(context, LoginEntity.class);
        if (loginEntity != null) {
            loginEntity.uid = "";
            loginEntity.token = "";
            BinaryFile.saveObject(context, loginEntity);
        }
        EkwRaceApp.getInstance().setToken("");
        EkwRaceApp.getInstance().setUid("-1");
        EkwRaceApp.getInstance().finishAll();
        if (isNeedGoLogin) {
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and the
            // activities were just finished by finishAll.
            Intent intent = new Intent(context, StuLoginMainAct.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The stored UserInfoEntity file is deleted only on this branch; without a login
            // redirect it keeps the empty entity saved above.
            BinaryFile.removeFile(context, UserInfoEntity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Returns null both for empty input and for a JSON parse failure, so callers must null-check
     * rather than expect an empty list.
     */
    public static List<RaceCenterListEntity> parseRaceCenterList(String raceListJsonString) {
        if (TextUtils.isEmpty(raceListJsonString)) {
            return null;
        }
        List<RaceCenterListEntity> raceList = null;
        try {
            raceList = JsonUtil.fromJsonList(raceListJsonString, RaceCenterListEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return raceList;
    }

    /**
     * Null key or value arrays count as length 0; a length mismatch throws. Caller pairs go in
     * first, so the fixed keys below overwrite any caller value with the same name. Example: after
     * logout, uid "-1" is non-empty and is sent, while the empty token is omitted.
     */
    public static Map<String, String> buildRequestParams(String url, String[] paramsKeys, String[] paramsVals) {
        int keyLength = paramsKeys == null ? 0 : paramsKeys.length;
        int valLength = paramsVals == null ? 0 : paramsVals.length;

        if (keyLength != valLength) {
            throw new IllegalArgumentException("check your Params key or value length!");
        }

        Map<String, String> paramsMap = new HashMap<>();
        for (int i = 0; i < keyLength; i++) {
            paramsMap.put(paramsKeys[i], paramsVals[i]);
        }

        String uid = EkwRaceApp.getInstance().getUid();
        String token = EkwRaceApp.getInstance().getToken();

        if (!TextUtils.isEmpty(uid)) paramsMap.put("uid", uid);
        if (!TextUtils.isEmpty(token)) paramsMap.put("token", token);
        // A "v" of 1.2 is added, replacing a caller-supplied "v", unless the URL already carries a
        // "v=" query part.
        if (url == null || "".equals(url) || !url.contains("v="))
            paramsMap.put("v", "1.2");
        paramsMap.put("driverCode", EkwRaceApp.getInstance().getVersion());
        paramsMap.put("osv", EkwRaceApp.getInstance().getDeviceSystemVersion());
        paramsMap.put("model", Build.MODEL);
        paramsMap.put("os", "android");

        return paramsMap;
    }

    /**
     * Never returns null. Input lacking "[" or "]", or JSON that fails to parse, yields the
     * entries collected so far, which may be none.
     */
    public static ArrayList<String> parseStringArray(String string) {
        ArrayList<String> stringArray = new ArrayList<>();
        if (string == null || "".equals(string) || !string.contains("[") || !string.contains("]")) {
            return stringArray;
        }
        try {
            JSONArray jsonArray = new JSONArray(string);
            for (int i = 0; i < jsonArray.length(); i++) {
                stringArray.add(jsonArray.getString(i));
            }
        } catch (Exception e) {
            return stringArray;
        }
        return stringArray;
    }

	public static void reserve(Context ctx, String recId) {
    }

    /**
     * 检测地址是否合法
     */

    public static boolean isValidHost(String url) {
        // First rule, true: a "?" or "!" whose first occurrence is not the last character, even
        // without a dot, e.g. "a?b". Otherwise the first "." must exist and not be last, so "abc"
        // and "abc." are false while "a.b" and "a.b." are true.
        if (url != null && !"".equals(url)) {
            try {
                if (url.contains("?") && (url.indexOf("?")) != url.length() - 1 || url.contains("!") && (url.indexOf("!")) != url.length() - 1) {
                    return true;
                }
                if (!url.contains(".")) {
                    return false;
                }
                if (url.indexOf(".") == url.length() - 1) { //结尾不是.
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Three engine types map to their own names; every other constant falls back to "skegn". A
     * null engineType throws NullPointerException from the switch.
     */
    public static String getEngineName(RecordEngineFactory.RecordEngineType engineType) {
        String engine = "skegn";
        switch (engineType) {
            case kAltemex:
                engine = "altemex";
                break;
            case kSingSound:
                engine = "singsound";
                break;
            case kChivox:
                engine = "chivox";
                break;
            default:
                engine = "skegn";
                break;
        }
        return engine;
    }

    /**
     * When privacy is accepted, sign is md5(md5(deviceID + time + nonce + SALT) + SALT) in hex.
     * Otherwise Device-Id and Device-Sign go out as empty strings, while the nonce and millisecond
     * time are always filled.
     */
    public static Map<String, String> buildSignHeaders(Context ctx) {
        String time = String.valueOf(System.currentTimeMillis());
        // Math.abs leaves Long.MIN_VALUE negative, so in that one case the nonce string can start
        // with "-".
        String nonce = String.valueOf(Math.abs(new Random().nextLong()));
        String sign = "";
        String SALT = "YOUR_SIGN_SALT";
        boolean isPrivacyAccepted = AppPrefs.getInstance().isPrivacyAccepted();
        String deviceID = "";
        if (isPrivacyAccepted) {
            deviceID = Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            sign = (deviceID + time + nonce + SALT);
            sign = Md5Utils.md5String(sign) + SALT;
            sign = Md5Utils.md5String(sign);
        }
        LogUtils2.logError("DataUtils", "sign    " + sign);
        Map<String, String> map = new HashMap<String, String>();
        map.put("Device-Id", deviceID);
        map.put("Device-Nonce", nonce);
        map.put("Device-Request-Time", time);
        map.put("Device-Sign", sign);
        return map;
    }
}
