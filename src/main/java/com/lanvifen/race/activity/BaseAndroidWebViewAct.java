/*
 * Hosts a web page in a WebView and turns the page's "openView" event into an activity launch.
 * initData runs the base setup, reads a "url" from the launching intent, then sets up the status
 * bar. customizedLocalEvent handles "openView" and "getSysInfo" itself and passes every other
 * event to the base class. "openView" is moved onto the UI thread, where playLocalVideo parses the
 * JSON, picks the target class, fills extras and starts it. It may then notify the page after 500
 * ms and finish this screen.
 */
package com.lanvifen.race.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvifen.plugins.data.EkwH5OpenViewData;
import com.lanvifen.plugins.utils.GsonUtils;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.racehome.RacePayAct;
import com.lanvifen.race.base.BaseLanvifenWebViewAct;
import com.gyf.immersionbar.ImmersionBar;

import java.util.Map;

/**
 * 简介： 通用的android自己的WebView界面<br />
 */
public class BaseAndroidWebViewAct extends BaseLanvifenWebViewAct {

    /**
     * Starts as an empty string but becomes null when an intent is present without a usable url,
     * since getStringExtra returns null for a missing extra.
     */
    private String intentUrl = "";

    private void initWebListeners() {
        ImmersionBar.with(this)
                .transparentBar()
                .titleBar(R.id.top_bar)
                .statusBarColor(R.color.white)
                .navigationBarDarkIcon(true)
                .statusBarDarkFont(true, 0.2f)
                .init();
    }

    @Override
    protected void initData() {
        super.initData();
        loadInitialPage();
        initWebListeners();
    }

    @Override
    protected void initProgressDialog() {
        // Sets the layout holding the views that initViews looks up; unlike CommonWebAct, the base
        // implementation is not called here.
        setContentView(R.layout.common_activity_android_webview);
    }

    @Override
    protected void initViews() {
        super.initViews();
        // Fills the fields inherited from the base class with this layout's views.
        webView = findViewById(R.id.common_wv);
        loadingView = findViewById(R.id.loading_view);
        reloadView = findViewById(R.id.again_loading_view);
        loadingImage = findViewById(R.id.loading_iv);
    }

    private void loadInitialPage() {
        try {
            Intent i = getIntent();
            if (i != null) {
                intentUrl = i.getStringExtra("url");

                // The "url" extra wins; the query parameter of a VIEW intent's data is read only
                // when that extra is absent.
                if (intentUrl == null && Intent.ACTION_VIEW.equals(i.getAction())) {
                    Uri uri = i.getData();
                    if (uri != null) {
                        intentUrl = uri.getQueryParameter("url");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and intentUrl keeps the value it held at that point.
            e.printStackTrace();
        }
    }

    @Override
    public boolean customizedLocalEvent(String eventName, final String data) {
        // A null eventName would throw NullPointerException from this string switch.
        switch (eventName) {
            case "openView":
                // The launch is posted to the UI thread, and true is returned at once to report
                // the event as handled, so the base class never sees "openView" or "getSysInfo".
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playLocalVideo(data);
                    }
                });
                return true;
            case "getSysInfo":
                return true;
        }

        return super.customizedLocalEvent(eventName, data);
    }

    /**
     * 根据H5传递过来的页面信息，通过intent跳转到对应的界面。
     *
     * @param ekwH5OpenViewDataJson H5页面传递过来的页面信息。包括title标题等
     */
    private void playLocalVideo(String ekwH5OpenViewDataJson) {
        EkwH5OpenViewData openViewData = GsonUtils.fromJson(ekwH5OpenViewDataJson, EkwH5OpenViewData.class);

        Intent intentRaw = new Intent();
        intentRaw.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A className entry takes priority over the url; the url branch below is used only when
        // intentData is null or has no className key.
        if (openViewData.intentData != null && openViewData.intentData.containsKey("className")) {
            /*
             * 根据传递进来的类名跳转，未给出类名时跳转到 BaseLanvifenWebViewAct
             *
             * 传递进来的数据 除了存在 类名的情况外，还存在其他数据。其他数据需要整理出来 给最终跳转到的activity页面
             */
            try {
                String className = openViewData.intentData.get("className");
                // The key may be present but mapped to null, in which case the generic web
                // activity is opened.
                if (className==null){
                    intentRaw.setClass(this,BaseLanvifenWebViewAct.class);
                }else {
                    // An unknown name throws ClassNotFoundException, which is caught below, so no
                    // component is set and the method returns before launching.
                    intentRaw.setClass(this, Class.forName(className));
                }
                // Every entry except className is copied as a String extra, e.g.
                // {"className":"a.B","id":"7"} gives extra id="7".
                if (openViewData.intentData.size() > 1) {
                    for (Map.Entry<String, String> entry : openViewData.intentData.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (!key.equals("className")) {
                            /*
                             * 只区分 String 类型
                             */
                            intentRaw.putExtra(key, value);
                        }
                    }
                }

                // Any url containing "http" adds the web extras, but this branch, unlike the
                // url-only branch, sets no need_record, need_initial or openViewReloadEnable.
                if (openViewData.url != null && openViewData.url.contains("http")){
                    intentRaw.putExtra("openViewJson", ekwH5OpenViewDataJson);
                    intentRaw.putExtra("newJsType", true);
                    intentRaw.putExtra("newJsGobackKey", false);
                    intentRaw.putExtra("openViewFinish", !shouldRetain(ekwH5OpenViewDataJson));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (openViewData.url != null && openViewData.url.contains("http")) {
            // Type "pay" opens RacePayAct; any other type opens a new instance of this class.
            if ("pay".equals(openViewData.type)) {
                intentRaw.setClass(this, RacePayAct.class);
            } else {
                intentRaw.setClass(this, BaseAndroidWebViewAct.class);
            }
            intentRaw.putExtra("openViewJson", ekwH5OpenViewDataJson);
            intentRaw.putExtra("newJsType", true);
            intentRaw.putExtra("newJsGobackKey", false);
            // These keys are the ones CommonWebAct reads, where need_record controls
            // speechEnabled.
            intentRaw.putExtra("need_record", false);
            intentRaw.putExtra("need_initial", false);
            intentRaw.putExtra("openViewFinish", !shouldRetain(ekwH5OpenViewDataJson));
            // The raw JSON text is searched, so an explicit "needRefresh":false is kept, while a
            // missing field gives true rather than the false a missing boolean field would give.
            if (ekwH5OpenViewDataJson.contains("needRefresh")) {
                intentRaw.putExtra("openViewReloadEnable", openViewData.needRefresh);
            } else {
                intentRaw.putExtra("openViewReloadEnable", true);
            }
        }

        // No component means neither branch matched or the class lookup failed, so nothing is
        // launched.
        if (intentRaw.getComponent() == null) {
            return;
        }
        // Marks this page for a refresh when it returns and stops the load timer before leaving.
        needRefreshOnStart = true;
        stopLoadTimer();
        startActivity(intentRaw);

        // The callback name is sent to the page with empty data 500 ms after the launch, using a
        // new Handler on this thread when the inherited one is null.
        if (!TextUtils.isEmpty(openViewData.callBack) && openViewData.callBack.length() > 0) {
            /*
             * 如果有回调函数的情况下，延迟通知Web页面
             */
            final String callbackUrl = openViewData.callBack;
            (handler == null ? new Handler() : handler).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The WebView may already be gone when the delayed task runs.
                    if (webView != null) {
                        webView.send(callbackUrl, "");
                    }
                }
            }, 500);
        }
        // When finishOnOpen is set, this screen finishes and is removed from the app's list of web
        // activities.
        if (finishOnOpen) {
            finish();
            EkwRaceApp.getInstance().removeWebAct(this);
        }
    }

}
