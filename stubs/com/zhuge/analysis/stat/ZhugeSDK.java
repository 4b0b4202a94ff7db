/* Stand-in for the Zhuge analytics SDK's ZhugeSDK (not served), under the short names the app
 * calls: a() = instance, a(url, backupUrl) = upload addresses, a(ctx, settings) = start,
 * b(ctx, uid, props) = identify, a(..., event[, props]) = track. An analytics service: it logs the
 * calls and sends nothing. */
package com.zhuge.analysis.stat;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ZhugeSDK {
    private static final String TAG = "ZhugeSDK";
    private static final ZhugeSDK INSTANCE = new ZhugeSDK();
    private String uploadUrl;
    private a settings;
    private String uid;

    public static ZhugeSDK a() {
        return INSTANCE;
    }

    public void a(String url, String backupUrl) {
        uploadUrl = url;
    }

    public void a(Context context, a settings) {
        this.settings = settings;
        Log.d(TAG, "start app " + settings.appKey + " channel " + settings.channel + " upload " + uploadUrl);
    }

    public void b(Context context, String uid, JSONObject properties) {
        this.uid = uid;
        Log.d(TAG, "identify " + uid + " " + properties);
    }

    public void a(Context context, String event) {
        a(event, (JSONObject) null);
    }

    public void a(Context context, String event, JSONObject properties) {
        a(event, properties);
    }

    public void a(String event) {
        a(event, (JSONObject) null);
    }

    public void a(String event, JSONObject properties) {
        Log.d(TAG, "track " + event + (properties == null ? "" : " " + properties) + " uid " + uid
                + (settings == null ? " (not started)" : ""));
    }
}
