/*
 * Passes analytics events and user identities to ZhugeSDK from a single shared tracker. init sets
 * up the SDK with the API base URL, an app key string and the install channel, then sets the
 * initialized flag. Every track method sends only while that flag is set and identifyUser's
 * province check has not set inTargetRegion; the identify methods are not gated this way. Event
 * names gain an "APP" suffix unless they already end with it or contain "Log_". The JSON-text
 * variants read an eventName field and, in two of them, an optional json field that is sent as
 * properties.
 */
package com.lanvifen.race.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.entity.LoginEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.zhuge.analysis.stat.ZhugeSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 诸葛 IO 统计
 */
public class ZhugeTracker {

    /**
     * The holder class is initialised on the first getInstance call, and the JVM guarantees the
     * instance is created exactly once even across threads.
     */
    private static final class Holder {
        private static final ZhugeTracker instance = new ZhugeTracker();
    }

    /**
     * Stays false until init completes; until then every track call is skipped.
     */
    private boolean initialized;
    /**
     * Recomputed on each identifyUser from the user's province id; while true, tracking is off.
     */
    private boolean inTargetRegion;

    private ZhugeTracker() {
    }

    public static ZhugeTracker getInstance() {
        return Holder.instance;
    }

    public void init(Context context) {
        ZhugeSDK.a().a(AppPaths.apiBaseUrl, AppPaths.apiBaseUrl);
        String channelId = TouchUtils.getChannel(context.getApplicationContext());
        com.zhuge.analysis.stat.a config = new com.zhuge.analysis.stat.a.a_2()
                .a("YOUR_ZHUGE_APP_KEY")
                .b(channelId)
                .a();
        ZhugeSDK.a().a(context.getApplicationContext(), config);
        // Set only after both SDK calls return, so if either throws, tracking stays off.
        initialized = true;
    }

    public void identifyUser(Context context, UserInfoEntity user) {
        if (context == null || user == null || TextUtils.isEmpty(user.uid)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("ekr_uid", user.uid);
            json.put("ekr_realName", user.realName);

            // A null bind_info or region throws NullPointerException, which the catch swallows:
            // properties already put are kept, the rest are skipped, inTargetRegion keeps its old
            // value, and the identify call below still runs.
            json.put("eks_userName", user.bind_info.userName);
            json.put("eks_niceName", user.bind_info.niceName);
            json.put("eks_ekUid", user.bind_info.ekUid);
            inTargetRegion = "107".equals(user.region.provinceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ZhugeSDK.a().b(context.getApplicationContext(), user.uid, json);
    }

    public void identifyLogin(Context context, LoginEntity loginEntity) {
        if (context == null || loginEntity == null || TextUtils.isEmpty(loginEntity.uid)) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("ek_uid", loginEntity.uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sends only the "ek_uid" property and leaves inTargetRegion unchanged.
        ZhugeSDK.a().b(context.getApplicationContext(), loginEntity.uid, json);
    }

    public void track(Context context, String eventName) {
        if (isEnabled()) {
            ZhugeSDK.a().a(context.getApplicationContext(), appendSuffix(eventName));
        }
    }

    public void trackWithProperties(Context context, String eventName, String[] key, String[] value) {
        if (isEnabled()) {
            // Keys and values are paired by index; see toJsonObject for mismatched lengths.
            ZhugeSDK.a().a(context.getApplicationContext(), appendSuffix(eventName), toJsonObject(key, value));
        }
    }

    public void trackWithJson(Context context, String eventName, JSONObject json) {
        if (isEnabled()) {
            ZhugeSDK.a().a(context.getApplicationContext(), appendSuffix(eventName), json);
        }
    }

    public void trackWithJsonString(Context context, String eventName, String json) {
        if (isEnabled()) {
            JSONObject param = new JSONObject();
            try {
                // Text that is not a JSON object leaves param empty, and the event is still sent
                // without properties.
                param = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ZhugeSDK.a().a(context.getApplicationContext(), appendSuffix(eventName), param);
        }
    }


    public void track(String eventName) {
        if (isEnabled()) {
            ZhugeSDK.a().a(appendSuffix(eventName));
        }
    }

    public void trackWithJson(String eventName, JSONObject json) {
        if (isEnabled()) {
            ZhugeSDK.a().a(appendSuffix(eventName), json);
        }
    }

    public void trackEventJson(Context context, String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // A missing eventName throws JSONException, which is caught, so nothing is sent.
            String eventName = jsonObject.getString("eventName");
            // For example, {"eventName":"click","json":"abc"} sends "clickAPP" with
            // {"json":"abc"}, while a json value holding object text is sent as that object; an
            // empty or missing json field falls through to a plain track.
            if (jsonObject.has("json")) {
                String j = jsonObject.getString("json");
                if (!TextUtils.isEmpty(j)) {
                    boolean isJson = isJsonString(j);
                    JSONObject jsObj;
                    if (isJson) {
                        jsObj = new JSONObject(j);
                    } else {
                        jsObj = new JSONObject();
                        jsObj.put("json", j);
                    }
                    trackWithJson(context, eventName, jsObj);
                    return;
                }
            }
            track(context, eventName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void trackEventJson(String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            String eventName = jsonObject.getString("eventName");
            // Only eventName is used here; any json field is ignored.
            track(eventName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void trackEventJsonNoContext(String json) {
        try {
            final JSONObject jsonObject = new JSONObject(json);
            String eventName = jsonObject.getString("eventName");
            JSONObject jsObj = new JSONObject();
            if (jsonObject.has("json")) {
                String j = jsonObject.getString("json");
                if (!TextUtils.isEmpty(j)) {
                    boolean isJson = isJsonString(j);
                    if (isJson) {
                        jsObj = new JSONObject(j);
                    } else {
                        jsObj = new JSONObject();
                        jsObj.put("json", j);
                    }
                }
            }
            // Sends an empty properties object when the json field is missing or empty.
            trackWithJson(eventName, jsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isEnabled() {
        return initialized && !inTargetRegion;
    }

    private String appendSuffix(String text) {
        // "share" becomes "shareAPP", while "Log_share" and "shareAPP" are returned unchanged.
        if (text.contains("Log_") || text.endsWith("APP")) {
            return text;
        }
        return text + "APP";
    }

    private JSONObject toJsonObject(String[] keys, String[] values) {
        JSONObject obj = new JSONObject();
        try {
            if (keys != null && keys.length > 0 && values != null && values.length > 0) {
                // Runs over the keys' length: extra values are ignored, and a shorter values array
                // throws ArrayIndexOutOfBoundsException out of this method, since only
                // JSONException is caught.
                for (int i = 0; i < keys.length; i++) {
                    obj.put(keys[i], values[i]);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * True only for JSON object text, so array text such as "[1]" is treated as not JSON and gets
     * wrapped under "json".
     */
    private boolean isJsonString(String j) {
        String data = j;
        boolean isJson = true;
        try {
            new JSONObject(data);
        } catch (JSONException e) {
            isJson = false;
        }
        return isJson;
    }

}
