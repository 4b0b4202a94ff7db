/*
 * WebView screen that reads launch options from its intent and reloads the page when it comes back
 * to the foreground. On every resume and every finished page load it sends the page a "feedback"
 * message carrying the aliNum and xiaonengNum counters. The "call", "feedback" and "xiaoneng"
 * events get local handling, and every event is also passed to the base class. firstResume,
 * reloadOnResume and the inherited needRefreshOnStart together decide whether onResume reloads.
 */
package com.lanvifen.race.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.lanvifen.plugins.utils.GsonUtils;
import com.lanvifen.race.R;
import com.lanvifen.race.base.BaseLanvifenWebViewAct;
import com.lanvifen.race.entity.PhoneBean;
import com.lanvifen.race.utils.CustomerServiceUtils;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.utils.ToastUtil;

import java.io.File;

/**
 * 简介： 通用的使用WebView的界面， 可以加载各种页面<br />
 */
public class CommonWebAct extends BaseLanvifenWebViewAct {

    /**
     * Intent extra keys; BaseAndroidWebViewAct puts false under both when it opens a web page.
     */
    public static final String KEY_NEED_INITIAL = "need_initial";
    public static final String KEY_NEED_RECORD = "need_record";

    private String intentUrl = "";
    private String serviceName = "Acme客服";
    /**
     * 阿里
     */
    private int aliNum = 0;
    /**
     * 小能
     */
    private int xiaonengNum = 0;

    /**
     * True until the first onResume while reloadOnResume is true; it keeps the first resume from
     * reloading the page that was just loaded.
     */
    private boolean firstResume = true;
    private boolean reloadOnResume = true;

    /**
     * 判断文件是否存在
     *
     * @param mFilePath
     * @return
     */
    public static boolean isFileExists(String mFilePath) {
        // Null or empty paths and any exception while checking give false.
        if (mFilePath == null || mFilePath.isEmpty()) {
            return false;
        }
        try {
            return new File(mFilePath).exists();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void initData() {
        super.initData();
        initWebListeners();
    }

    @Override
    protected void initProgressDialog() {
        super.initProgressDialog();
        setContentView(R.layout.act_webview);
    }

    @Override
    protected void initViews() {
        super.initViews();
        webView = findViewById(R.id.act_common_wv);
        loadingView = findViewById(R.id.common_wv_loading_view);
        reloadView = findViewById(R.id.common_wv_again_loading_view);
        loadingImage = (ImageView) findViewById(R.id.loading_iv);
    }

    private void initWebListeners() {
        try {
            Intent i = getIntent();
            if (i != null) {
                intentUrl = i.getStringExtra("url");

                if (intentUrl == null && Intent.ACTION_VIEW.equals(i.getAction())) {
                    Uri uri = i.getData();
                    if (uri != null) {
                        intentUrl = uri.getQueryParameter("url");
                    }
                }

                // 加入能否开启语音开关
                speechEnabled = i.getBooleanExtra(KEY_NEED_RECORD, true);
                // Read from the "needRefresh" extra; defaults to true when it is missing.
                reloadOnResume = i.getBooleanExtra("needRefresh", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every onStart after the first resume asks for a reload, so returning from the background
        // refreshes the page.
        if (!firstResume) {
            needRefreshOnStart = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With reloadOnResume true, the first resume only clears firstResume and later ones
        // reload. With false, firstResume is never cleared, so onStart never sets the flag, and a
        // reload happens only when needRefreshOnStart was set elsewhere.
        if (reloadOnResume) {
            if (needRefreshOnStart && !firstResume) {
                webView.reload();
                needRefreshOnStart = false;
            }

            if (firstResume) {
                firstResume = false;
            }
        } else {
            if (needRefreshOnStart) {
                webView.reload();
                needRefreshOnStart = false;
            }
        }

        // Resends the counters on every resume, e.g. {"aliNum":"0","xiaonengNum":"0"} at their
        // initial values.
        loadInitialPage();
    }

    @Override
    public void onPageLoadStopped(String url) {
        super.onPageLoadStopped(url);
        // Resending after each finished load means a reloaded page also receives the counters.
        loadInitialPage();
    }

    @Override
    public boolean customizedLocalEvent(String eventName, String data) {
        // Each case breaks rather than returns, so the base class also receives every event and
        // decides the return value.
        switch (eventName) {
            case "call":
                try {
                    // A malformed payload is caught and logged, and no call is placed.
                    PhoneBean phoneBean = GsonUtils.fromJson(data, PhoneBean.class);
                    TouchUtils.callPhone(this, phoneBean.getPhone());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case "feedback":
                ToastUtil.getInstance().showCustomToast(this, "请使用在线客服反馈问题~", true);
                break;
            case "xiaoneng":
                CustomerServiceUtils.startCustomerService(this);

                break;
            default:
                break;
        }
        return super.customizedLocalEvent(eventName, data);
    }

    private void loadInitialPage() {
        String json = "{\"aliNum\":\"" + aliNum + "\"," + "\"xiaonengNum\":" + "\"" + xiaonengNum + "\"" + "}";
        webView.send("feedback", json);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
