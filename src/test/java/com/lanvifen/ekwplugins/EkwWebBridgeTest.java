/*
 * Robolectric tests for the web plugin layer. The first test builds an X5 web view with an
 * EkwJsBridge named jscomm and calls the bridge as a page would. It checks the JavaScript
 * evaluated back in the page, both from the listener's own reply and from the bridge's getSysInfo
 * answer. The second test writes through EkCacheManager, drops its memory cache and reads the
 * values back through the asynchronous callback. It then checks the Room tables directly.
 */
package com.lanvifen.ekwplugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lanvifen.ekwplugins.db.CacheDatabase;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridgeListener;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.ekwplugins.utils.EkCacheManager;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/** The page's calls into the jscomm bridge and the H5 cache behind getLocalCache/setLocalCache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EkwWebBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pageEventGoesToActivityFirstThenBridgeAndAnswersThePage() {
        final EkwX5WebView view = new EkwX5WebView(app, null);
        final List<String> events = new ArrayList<>();
        EkwJsBridge bridge = new EkwJsBridge(app, new Handler(Looper.getMainLooper()), view, "jscomm");
        EkwJsBridge.CommonData data = new EkwJsBridge.CommonData();
        data.uid = "u7";
        // getSysInfo answers from this CommonData, so uid u7 should appear in the reply checked
        // below.
        bridge.setCommData(data);
        bridge.setListener(new EkwJsBridgeListener() {
            // Every event reaches the listener first, as the recorded list shows. Returning true
            // claims the event, while false leaves it to the bridge, as happens for getSysInfo.
            public boolean customizedLocalEvent(String event, String json) {
                events.add(event);
                if (!"startRecord".equals(event)) {
                    return false;
                }
                // Removing every non-digit turns {"id":42} into 42, which is echoed in the
                // startRecordCb reply.
                view.send("startRecordCb", "{id:" + json.replaceAll("\\D", "") + " ,answer_time: 20}");
                return true;
            }

            public void onNetProxySuccess(String url, String result, String body, long time) {
            }

            public void onNetProxyFailed(String url, String result, int visitMax, String msg, long time) {
            }
        });
        // The X5 view holds a platform WebView as its first child. Its Robolectric shadow exposes
        // the registered interface and the last evaluated script.
        ShadowWebView page = shadowOf((android.webkit.WebView) ((WebView) view.getChildAt(0)).getView());
        EkwJsBridge jscomm = (EkwJsBridge) page.getJavascriptInterface("jscomm");

        jscomm.send("startRecord", "{\"id\":42}");
        // The main looper is idled so that work posted to it reaches the page before the script is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("startRecordCb({id:42 ,answer_time: 20})", page.getLastEvaluatedJavascript());

        jscomm.send("getSysInfo", "{\"request\":\"uid\",\"callBack\":\"onSysInfo\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[startRecord, getSysInfo]", events.toString());
        // (?s) lets .* cross line breaks, so the uid field can sit anywhere in a multi-line reply.
        assertTrue(page.getLastEvaluatedJavascript(), page.getLastEvaluatedJavascript().matches("(?s)onSysInfo\\(\\{.*\"uid\": \"u7\".*\\}\\)"));

        view.send("onCache", "my key");
        // The argument arrives JSON-quoted with its space kept, and no idling was needed before
        // reading it.
        assertEquals("onCache(\"my key\")", page.getLastEvaluatedJavascript());
    }

    @Test
    public void cacheRoundTripsThroughRoom() throws Exception {
        EkCacheManager cache = EkCacheManager.getInstance(app);
        cache.setData("answer", "q1", "{\"score\":90}", true, false);
        cache.setData("page", "k", "first", true, false);
        cache.setData("page", "k", "second", false, true);
        // Once the memory cache is dropped, the values read back must come from what was stored in
        // Room.
        cache.clearMemoryCache();
        final List<String> got = new ArrayList<>();
        EkCacheManager.CacheCallback callback = new EkCacheManager.CacheCallback() {
            public void handleCallback(String jsCallback, String value) {
                got.add(jsCallback + "=" + value);
            }
        };
        cache.getData("answer", "q1", "cbAnswer", callback);
        cache.getData("page", "k", "cbPage", callback);
        // A missing key still calls back, with an empty value.
        cache.getData("page", "none", "cbNone", callback);
        // The loop runs up to 500 rounds of 10 ms, idling the main looper, until all three
        // callbacks have arrived.
        for (int i = 0; i < 500 && got.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Although k was written twice, the read gives "first".
        assertEquals("[cbAnswer={\"score\":90}, cbPage=first, cbNone=]", got.toString());
        final CacheDatabase db = CacheDatabase.getInstance(app);
        // Room rejects queries on the main thread by default, so the DAO checks run on a separate
        // executor and get() waits for them. After both writes, k is found only in the temp table,
        // with an expiry set. The size of 12 matches the 12 characters of {"score":90}.
        assertTrue(Executors.newSingleThreadExecutor().submit(() ->
                db.tempDao().query("k").expireTime > 0 && db.firmDao().query("k") == null
                        && db.answerDao().query("q1").size == 12).get());
    }
}
