/*
 * Hosts an H5 page in an EkwWebViewBase and links it to native screens, tracking, caching and
 * login handling. onCreate reads an optional "openViewJson" extra into openViewData, then runs the
 * init hooks in a fixed order, ending with loadPage, which adds the common query parameters and
 * loads the URL. The web listener switches the loading and reload views and drives a load timer
 * that reports progress every 3 seconds and gives up after 30. Page events arrive through the
 * StoragePathBridge in customizedLocalEvent and are dispatched by event name. openNewView starts
 * new screens with extras that initViews and onStart read back.
 */
package com.lanvifen.race.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.ekwplugins.data.EkwH5CacheReqData;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridgeListener;
import com.lanvifen.ekwplugins.jsbridge.EkwSimpleWebViewListener;
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewBase;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.ekwplugins.utils.EkCacheManager;
import com.lanvifen.ekwplugins.utils.LogUtils;
import com.lanvifen.plugins.data.EkwH5NaviBarColorEntity;
import com.lanvifen.plugins.data.EkwH5OpenViewData;
import com.lanvifen.plugins.utils.EkwCommonJsonParser;
import com.lanvifen.plugins.utils.GsonUtils;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.racehome.RaceChallengeAct;
import com.lanvifen.race.activity.racehome.RacePayAct;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.customview.dialog.CommonDialog;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LoginStuEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.http.NetWorkFileReqVideoUtil;
import com.lanvifen.race.http.OraltrainingDownLoadDialog;
import com.lanvifen.race.http.okhttp.NetWorkUtil;
import com.lanvifen.race.http.okhttp.utils.LoggerUtils;
import com.lanvifen.race.ui.dialog.VideoPlayDialog;
import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.FileUtil2;
import com.lanvifen.race.utils.LiveDataBus;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.race.utils.NaviBarColorUtil;
import com.lanvifen.race.utils.StoragePathBridge;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.race.utils.ZhugeTracker;
import com.lanvifen.utils.CodeGenUtil;
import com.lanvifen.utils.ToastUtil;
import com.gyf.immersionbar.ImmersionBar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity for web screens that subclasses can reuse. It overrides the layout, init hooks and
 * page callbacks, and answers both JS bridge events and network request callbacks from NetWorkAct.
 */
public class BaseLanvifenWebViewAct extends SoundEngineAct implements EkwJsBridgeListener, NetWorkAct.NetCallback {

    /**
     * Created in initViews and needed by startLoadTimer and stopLoadTimer to post and remove the
     * 30-second timeout, so initViews must run before any page load starts.
     */
    private Handler uiHandler;
    protected View titleBar;
    protected TextView titleText;
    /**
     * The Timer and its current task are replaced as a pair. A running tick compares itself with
     * loadTimerTask so that a task that has been stopped or replaced does nothing.
     */
    private Timer loadTimer;
    private PageLoadTimerTask loadTimerTask;
    protected ImageView backButton;
    protected TextView rightTitleText;
    protected EkwWebViewBase webView;
    protected View loadingView;
    protected View reloadView;
    protected TextView reloadText;
    protected ImageView loadingImage;
    /**
     * Created by setJsInterface just before a page loads and released in onDestroy.
     */
    protected StoragePathBridge jsBridge;

    /**
     * When true, the page draws its own header. The native title bar gets no top margin and is
     * hidden once a page finishes loading.
     */
    protected boolean isNewJsType;
    /**
     * When true, openNewView finishes this screen right after starting the next one.
     */
    protected boolean finishOnOpen;
    /**
     * Set on the first pause and never cleared, so every later onResume tells the page it is shown
     * again.
     */
    protected boolean wasPaused = false;
    /**
     * When true, the back key finishes the screen. When false, the back key is only forwarded to
     * the page unless loading failed.
     */
    protected boolean goBackEnabled = true;
    /**
     * Set by openNewView so that onStart reloads once on return, but only if this page's
     * openViewData asked for needRefresh.
     */
    protected boolean needRefreshOnStart;

    /**
     * Read from OPENVIEW_RELOAD_ENABLE. When set, every onStart after the first reloads the page.
     */
    private boolean reloadEnabled;
    private boolean firstStart = true;

    protected String pageUrl;
    protected OraltrainingDownLoadDialog downloadDialog;

    private EkwH5OpenViewData openViewData;
    private VideoPlayDialog videoFragment;

    /**
     * Intent extra keys shared between openNewView, startChallenge and initViews, so the sending
     * and receiving screens agree on names.
     */
    public static final String KEY_FINISH_SELF = "openViewFinish";
    public static final String KEY_JS_TYPE = "newJsType";
    public static final String KEY_JS_GOBACK = "newJsGobackKey";
    public static final String KEY_URL = "url";
    public static final String KEY_JS_NEED_REFRESH = "needRefresh";
    public static final String OPENVIEW_RELOAD_ENABLE = "openViewReloadEnable";
    public static final String OPENVIEW_CALLBACK = "openview_callback";

    private Dialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this screen in the app-wide list of web activities. onPause removes it when
        // finishing, and removeHistory trims that list.
        EkwRaceApp.getInstance().addActivityWeb(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The JSON comes from openNewView on the caller's side. Without it, openViewData stays
            // null and loadPage falls back to the plain KEY_URL extra.
            openViewData = GsonUtils.fromJson(bundle.getString("openViewJson"), EkwH5OpenViewData.class);
        }

        needRefreshOnStart = false;

        // The fullscreen flag is set on the window before the content view is created.
        if (openViewData != null && openViewData.fullScreen) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The order matters: initViews finds webView and creates uiHandler, which initWebListeners
        // and loadPage both need.
        initContentView();
        initProgressDialog();
        initViews();
        initData();
        initWebListeners();
        loadPage();
    }

    /**
     * Subclasses may supply another layout, but initViews expects the same view ids. Any missing
     * optional view becomes null and is skipped.
     */
    protected void initContentView() {
        setContentView(R.layout.act_ekw_base_webview);
    }

    /**
     * Empty hook for subclasses, called after the content view is set and before the views are
     * looked up.
     */
    protected void initProgressDialog() {
    }

    /**
     * Empty hook for subclasses, called after the views are bound and before the listeners are
     * attached.
     */
    protected void initData() {
    }

    protected void initViews() {
        webView = (EkwWebViewBase) findViewById(R.id.common_xwv);
        loadingView = findViewById(R.id.loading_view);
        reloadView = findViewById(R.id.again_loading_view);

        loadingImage = (ImageView) findViewById(R.id.loading_iv);
        reloadText = (TextView) findViewById(R.id.again_loading_tv);

        this.titleBar = findViewById(R.id.title_bg);
        this.titleText = (TextView) findViewById(R.id.title_tv);
        this.backButton = (ImageView) findViewById(R.id.title_btn_back);
        this.rightTitleText = (TextView) findViewById(R.id.title_tv_rigth);

        // pageUrl stays null unless loadPage finds a URL longer than 4 characters, in which case
        // nothing is loaded.
        pageUrl = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isNewJsType = bundle.getBoolean(KEY_JS_TYPE, false);
            finishOnOpen = bundle.getBoolean(KEY_FINISH_SELF, false);
            goBackEnabled = bundle.getBoolean(KEY_JS_GOBACK, true);
            reloadEnabled = bundle.getBoolean(OPENVIEW_RELOAD_ENABLE, false);

            // If the launching intent named a JS callback, it is sent to this web view with an
            // empty payload.
            String callBack = bundle.getString(OPENVIEW_CALLBACK, "");
            if (callBack.length() > 0) {
                webView.send(callBack, "");
            }
        }

        // Old-style pages rely on the native title bar, so the web container is pushed down by the
        // title bar's measured height, or 0 when there is no title bar.
        if (!isNewJsType) {
            View webContainer = findViewById(R.id.common_wv);
            if (webContainer != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webContainer.getLayoutParams();
                layoutParams.setMargins(0, titleBar == null ? 0 : measureHeight(titleBar), 0, 0);
                webContainer.setLayoutParams(layoutParams);
            }
        }

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    TrackUtils.trackViewOnClick(view);
                }
            });
        }

        // Only created when missing, so a subclass may create the handler earlier.
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
    }

    private void initWebListeners() {
        // Starts the frame animation from the web_load_anim drawable. The cast assumes that
        // resource is an AnimationDrawable.
        if (loadingImage != null) {
            loadingImage.setImageResource(R.drawable.web_load_anim);
            AnimationDrawable loadAnim = (AnimationDrawable) loadingImage.getDrawable();
            loadAnim.start();
        }

        if (webView != null) {
            webView.setWebViewListener(new EkwSimpleWebViewListener() {
                @Override
                public void onLoadStart(ViewGroup container, String url) {
                    LogUtils2.logDebug("WebViewError", "LoadStart -- Url=" + stripQuery(url));

                    // Only a load of the top page URL itself, compared without case, shows the
                    // title bar. Loads of other URLs leave it as it is.
                    if (url != null && url.equalsIgnoreCase(pageUrl)) {
                        if (isNewJsType && titleBar != null) {
                            titleBar.setVisibility(View.VISIBLE);
                        }
                    }

                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }

                    // Each load start restarts the timer. startLoadTimer cancels any running timer
                    // first, so back-to-back loads do not stack up timeouts.
                    startLoadTimer();
                }

                @Override
                public void onPageStarted(ViewGroup container, String url) {
                    onPageLoadStarted(url);
                    // A page that starts loading counts as usable again. This clears a failure
                    // left by an earlier error or timeout, and onKeyDown reads the flag.
                    pageLoadOk = true;
                }

                @Override
                public void onPageFinished(ViewGroup container, String url) {
                    LogUtils2.logDebug("WebViewError", "pageFinish -- Url=" + stripQuery(url));
                    pageLoadOk = true;

                    // Views are only hidden when a URL is known. A null URL leaves the loading
                    // view as it was.
                    if (url != null) {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (reloadView != null) {
                            reloadView.setVisibility(View.GONE);
                        }

                        if (isNewJsType && titleBar != null) {
                            titleBar.setVisibility(View.GONE);
                        }
                    }

                    // Even after a finished load, having no network shows the reload view and
                    // marks the page as failed, so the back key will then close the screen.
                    if (!NetWorkUtil.checkNetWork(BaseLanvifenWebViewAct.this)) {
                        if (reloadView != null) {
                            reloadView.setVisibility(View.VISIBLE);
                        }
                        pageLoadOk = false;
                    }

                    // The timer is stopped before the subclass hook runs, so a slow hook cannot
                    // trigger the timeout.
                    stopLoadTimer();

                    onPageLoadStopped(url);
                }

                @Override
                public void onProgressChanged(ViewGroup view, int newProgress) {
                    LogUtils2.logDebug("WebViewError", "ProgressChanged -- progressInPercent=" + newProgress);
                    onProgressBar(newProgress);
                }

                @Override
                public void onReceiveTitle(ViewGroup view, String title) {
                    LogUtils2.logDebug("WebViewError", "ReceiveTitle -- title=" + title);
                    BaseLanvifenWebViewAct.this.onReceiveTitle(title);
                }

                @Override
                public void onReceivedError(ViewGroup view, int errorCode, String description, String failingUrl) {
                    LogUtils2.logDebug("WebViewError", "receivedError   errorCode=" + errorCode + "   description=" + description + "    failingUrl=" + stripQuery(failingUrl));
                    if (reloadView != null) {
                        reloadView.setVisibility(View.VISIBLE);
                    }
                    // Failure makes the back key finish the screen directly instead of waiting for
                    // the page to handle "goback".
                    pageLoadOk = false;
                    stopLoadTimer();
                }
            });
        }

        if (reloadView != null) {
            reloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry stops any load still running and hides the reload view. It then calls
                    // the overridable reloadWebView and reports the retry as a trace event.
                    webView.stopLoad();
                    reloadView.setVisibility(View.GONE);

                    reloadWebView();
                    reqPostParams(AppPaths.traceReportUrl, new String[]{"type", "msg"},
                            new String[]{"trace-and", "WebView LoadAgain"}, 1, BaseLanvifenWebViewAct.this, false);
                    TrackUtils.trackViewOnClick(v);
                }
            });
        }
    }

    /**
     * 去掉url中的参数，避免token写入日志
     */
    private static String stripQuery(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('?');
        return index < 0 ? url : url.substring(0, index);
    }

    /**
     * Measures with UNSPECIFIED specs, so the view reports its natural height before layout has
     * run. Returns 0 if measuring throws.
     */
    protected int measureHeight(View view) {
        int height = 0;
        try {
            int iHeight = 0;
            view.measure(View.MeasureSpec.makeMeasureSpec(iHeight, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(iHeight, View.MeasureSpec.UNSPECIFIED));
            height = view.getMeasuredHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return height;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (webView != null) {
            // These two checks are independent. The first reloads once after a child screen opened
            // by openNewView returns. The second reloads on every restart when
            // OPENVIEW_RELOAD_ENABLE was passed. Both can run in the same onStart.
            if (openViewData != null && openViewData.needRefresh) {
                if (needRefreshOnStart) {
                    webView.reload();
                    needRefreshOnStart = false;
                }
            }
        }

        // The first onStart follows onCreate's own loadPage, so it is skipped here to avoid
        // loading the page twice.
        if (!firstStart) {
            if (webView != null && reloadEnabled) {
                webView.reload();
            }
        } else {
            firstStart = false;
        }
    }

    private void loadPage() {
        if (webView == null) {
            return;
        }
        if (openViewData == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String _url = bundle.getString(KEY_URL);
                // URLs of 4 characters or fewer are ignored, leaving pageUrl null so nothing
                // loads.
                if (_url != null && _url.length() > 4) {
                    pageUrl = appendCommonParams(_url);
                }
            }
        } else {
            if (openViewData.url != null && openViewData.url.length() > 4) {
                String url = appendCommonParams(openViewData.url);

                StringBuilder builder = new StringBuilder();
                builder.append(url);
                if (openViewData.data != null && openViewData.data.size() > 0) {
                    // Extra data entries are always joined with '&'. Values are URL-encoded as
                    // UTF-8 and keys are not. For example, key "id" with value "a b" adds
                    // "&id=a+b".
                    for (Map.Entry<String, String> entry : openViewData.data.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        try {
                            String suffex = String.format("&%s=%s", key, URLEncoder.encode(value, "UTF-8"));
                            builder.append(suffex);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }

                pageUrl = builder.toString();
            }
        }
        // Runs even when openViewData is null, which gives the default white status bar.
        applyNaviBar(openViewData);

        if (pageUrl != null) {
            // The bridge is installed under the name "jscomm" before loading, so the page can
            // reach native code from its first script.
            setJsInterface("jscomm");
            // "http" also matches "https". Anything else is handed to loadData as page content.
            if (pageUrl.startsWith("http")) {
                webView.loadURL(pageUrl);
            } else {
                webView.loadData(pageUrl);
            }
        }
    }

    private void applyNaviBar(EkwH5OpenViewData openViewData) {
        try {
            // With no color given, the status bar is white with dark text. Otherwise a "#" string
            // is built from the three channels, each formatted by NaviBarColorUtil.
            EkwH5NaviBarColorEntity naviBarColor = openViewData != null ? openViewData.naviBarColor : null;

            if (naviBarColor == null) {
                ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(true, 0.5f).statusBarColor(R.color.white).keyboardEnable(true).navigationBarEnable(false).init();
            } else {
                String color =
                        "#" + NaviBarColorUtil.formatColor(naviBarColor.getRed()) + NaviBarColorUtil.formatColor(naviBarColor.getGreen()) + NaviBarColorUtil.formatColor(naviBarColor.getBlue());
                // The dark-font flag passed to ImmersionBar is the negation of isLightColor for
                // the given color.
                boolean lightColor = NaviBarColorUtil.isLightColor(naviBarColor);
                ImmersionBar.with(this).titleBar(R.id.top_bar).statusBarDarkFont(!lightColor, 0.5f).statusBarColor(color).navigationBarEnable(false).keyboardEnable(true).init();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setJsInterface(String interfaceName) {
        // Uses the inherited handler when there is one. Otherwise it creates a Handler on the
        // calling thread.
        Handler _h = handler == null ? new Handler() : handler;
        jsBridge = new StoragePathBridge(this, _h, webView, interfaceName);
        // Gives the bridge the current uid and token. It is built when the page loads, so a later
        // login change is not seen until the bridge is recreated.
        jsBridge.setCommData(buildCommonData());
        jsBridge.setStoragePath(AppPaths.soundDir);
        jsBridge.setListener(this);
    }

    @Override
    public boolean customizedLocalEvent(final String json, final String type) {
        // The parameter named json holds the event name and type holds its payload. Events that
        // touch views are posted with runOnUiThread, and the rest run on the calling thread.
        // Handled names return true, and any other name returns false.
        LogUtils2.logDebug("customizedLocalEvent", "===base===type:" + json + "===json:" + type);
        switch (json) {
            case "track":
                ZhugeTracker.getInstance().trackEventJson(activity, type);
                return true;
            case "startTrack":
                ZhugeTracker.getInstance().trackEventJson(type);
                return true;
            case "endTrack":
                ZhugeTracker.getInstance().trackEventJsonNoContext(type);
                return true;
            case "localRefresh":
                postPaymentResult(type);
                return true;
            case "localVideoPlay":
                playLocalVideo(type);
                return true;
            case "html_failure":
                onLoadFailed(type);
                return true;
            case "setNaviBar":
                runOnUiThread(new Runnable() {
                    public void run() {
                        EkwH5NaviBarColorEntity naviBarColor = GsonUtils.fromJson(type, EkwH5NaviBarColorEntity.class);
                        if (naviBarColor != null) {
                            EkwH5OpenViewData openViewData = new EkwH5OpenViewData();
                            openViewData.naviBarColor = naviBarColor;
                            applyNaviBar(openViewData);
                        }
                    }
                });
                return true;
            case "startRace":
                runOnUiThread(new Runnable() {
                    public void run() {
                        startRace(type);
                    }
                });
                return true;
            case "startRecord":
                openRecord(type);
                return true;
            case "endRecord":
                endRecord(type);
                return true;
            case "withdrawProvacy":
                // Withdrawing consent clears the privacy flag, deletes the stored login and user
                // entities, then logs out. It passes false where token_invalid passes true.
                AppPrefs.getInstance().setPrivacyAccepted(false);
                BinaryFile.removeFile(this, LoginStuEntity.class);
                BinaryFile.removeFile(this, UserInfoEntity.class);
                CommonUtils.logout(this, false);
                return true;
            case "removeHistory": {
                // The payload is converted with a fallback of 1 and passed on as the number of web
                // history entries to remove.
                int count = CommonUtils.toIntOrDefault(type, 1);
                EkwRaceApp.getInstance().removeWebHistory(count);
                return true;
            }
            case "token_invalid": {
                boolean nowGo = true;
                CommonUtils.logout(this, nowGo);
                return true;
            }
            case "goback": {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A dubbing download still running is cancelled before the screen closes.
                        if (downloadDialog != null && downloadDialog.downDialogIsShowing()) {
                            downloadDialog.cancelDownload(mNetWorkReq);
                        }
                        finish();
                    }
                });
                return true;
            }
            case "openView":
                runOnUiThread(new Runnable() {
                    public void run() {
                        openNewView(type);
                    }
                });
                return true;
            // Acknowledged as handled but does nothing.
            case "statisticalEvent":
                return true;
            case "getLocalCache":
                getLocalCache(type);
                return true;
            case "login_failure":
                handleExpired();
                return true;
            case "setLocalCache":
                setLocalCache(type);
                return true;
        }
        return false;
    }

    private void playLocalVideo(String type) {
        // The payload string is passed as the dialog's "video" argument. The dialog is shown
        // through the framework FragmentManager.
        videoFragment = new VideoPlayDialog();
        Bundle bundle = new Bundle();
        bundle.putString("video", type);
        videoFragment.setArguments(bundle);
        videoFragment.show(getFragmentManager(), "fullframent");
    }


    /**
     * For {"from":"coursePractise"}, it broadcasts "broadcast_local_refresh" with that value and
     * posts "practice" to the "coursePractice" LiveData. Any other "from" posts "pay" to
     * "payDone". Without "from", or if the payload is not valid JSON, nothing is sent.
     */
    private void postPaymentResult(String type) {
        try {
            JSONObject jsonObject = new JSONObject(type);
            if (jsonObject.has("from")) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("broadcast_local_refresh").putExtra("from", jsonObject.getString("from")));
                if (jsonObject.getString("from").equals("coursePractise")) {
                    LiveDataBus.getInstance().getObjectLiveData("coursePractice").postValue("practice");
                } else {
                    LiveDataBus.getInstance().getObjectLiveData("payDone").postValue("pay");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing fields default to an empty url, an empty id and retain true. Any JSON error is only
     * printed, so no race screen starts.
     */
    private void startRace(String type) {
        try {
            JSONObject mJson = new JSONObject(type);
            String url = "";
            String fmyhUrl = "";
            boolean retain = true;
            if (mJson.has("url"))
                url = mJson.getString("url");

            if (mJson.has("id"))
                fmyhUrl = mJson.getString("id");

            if (mJson.has("retain"))
                retain = mJson.getBoolean("retain");

            // videoUrls 字段当 数组  里面是配音的音频地址，没有就是不需要配音的
            if (mJson.has("videoUrls")) {
                JSONArray ja = mJson.getJSONArray("videoUrls");
                LogUtils2.logDebug(simpleName, "ja——>" + ja.length());
                if (ja != null && ja.length() > 0) {
                    ArrayList<String> downList = new ArrayList<>();
                    // Only non-empty URLs whose file is not yet stored locally are queued. For
                    // example, ["a.mp3","","b.mp3"] with a.mp3 already stored downloads only
                    // b.mp3. When nothing is left to fetch, the challenge starts at once.
                    for (int j = 0; j < ja.length(); j++) {
                        String sUrl = ja.get(j).toString();
                        if(!TextUtils.isEmpty(sUrl)) {
                            // 先看本地有没有，有就不再添加去下载，没有就下载
                            if (!isDubbingFileExists(sUrl)) {
                                downList.add(sUrl);
                            }
                        }
                    }
                    if (downList.size() > 0) {
                        downAll(downList, url, fmyhUrl, retain);
                    } else {
                        startChallenge(url, fmyhUrl, retain);
                    }
                } else {
                    startChallenge(url, fmyhUrl, retain);
                }
            } else {
                startChallenge(url, fmyhUrl, retain);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测本地配音文件是否存在
     */
    public  boolean isDubbingFileExists(String path) {
        LogUtils2.logDebug(simpleName, "——isDubbingFileExists——>path=" + path);
        // The local path is AppPaths.soundDir joined with the tail taken from the URL by
        // CodeGenUtil.extractUrlTail. The same rule must match where downloads are saved.
        String fileUrl = CodeGenUtil.extractUrlTail(path);
        LogUtils2.logDebug(simpleName, "——isDubbingFileExists——>实际本地保存地址=" + AppPaths.soundDir + fileUrl);
        return isFileExists(AppPaths.soundDir + fileUrl);
    }


    /**
     * 判断本地文件是否存在
     */
    public static boolean isFileExists(String path) {
        // Null or empty paths and any exception from the file check all count as "not present".
        try {
            if (path == null || path.isEmpty()) {
                return false;
            }
            File file = new File(path);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    private void startChallenge(String url, String fmyhUrl, boolean retain) {
        // An empty url quietly starts nothing, even after files were downloaded.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(this, RaceChallengeAct.class);
        intent.putExtra("url", url);
        intent.putExtra("id", fmyhUrl);
        // retain false makes the race screen finish this one when it opens another. Going back is
        // always disabled for the race screen.
        intent.putExtra(KEY_FINISH_SELF, !retain);
        intent.putExtra(KEY_JS_GOBACK, false);
        startActivity(intent);
    }

    public void downAll(ArrayList<String> downList, final String url, final String fmyhUrl, final boolean retain) {

        // One dialog is reused across calls, so a later "goback" event can find and cancel the
        // running download.
        if (downloadDialog == null) {
            downloadDialog = new OraltrainingDownLoadDialog(BaseLanvifenWebViewAct.this);
        }

        NetWorkFileReqVideoUtil fileReqVideoUtil = new NetWorkFileReqVideoUtil(this, downloadDialog) {
            @Override
            public void downSuccess() {
                // After the download finishes, the network is checked again and the challenge only
                // starts when it is available. Otherwise a no-network toast is shown.
                if (NetWorkUtil.checkNetWork(BaseLanvifenWebViewAct.this)) {
                    startChallenge(url, fmyhUrl, retain);
                } else {
                    ToastUtil.getInstance().showStringRes(activity, R.string.no_net_hint);
                }
            }
        };

        downloadDialog.downBatchForDubbing(downList, mNetWorkReq, false, fileReqVideoUtil);
    }


    /**
     * Parses the payload into EkwH5CacheReqData and forwards its type, key, value, cover and
     * persistent flags to the app-wide H5 cache manager.
     */
    private void setLocalCache(String type) {
        EkwH5CacheReqData reqData = GsonUtils.fromJson(type, EkwH5CacheReqData.class);

        EkwRaceApp.getInstance().getH5CacheManager().setData(reqData.type, reqData.key, reqData.value,
                reqData.cover, reqData.persistent);
    }

    /**
     * The cache is only queried when the page gave a callBack name. The result then reaches the
     * page through cacheCallback. The posted runnable only logs the key and callback.
     */
    private void getLocalCache(final String type) {
        EkwH5CacheReqData.GetDataReq reqData = GsonUtils.fromJson(type, EkwH5CacheReqData.GetDataReq.class);

        String key = "";
        String tempCallBack = "";
        if (reqData.callBack != null) {
            EkwRaceApp.getInstance().getH5CacheManager().getData(reqData.type, reqData.key, reqData.callBack, cacheCallback);
            tempCallBack = reqData.callBack;
            key = reqData.key;
        }
        final String dataKey = key;
        final String jsCallback = tempCallBack;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtils2.logInfo("customizedLocalEvent", "===base=3=1=" + dataKey);
                LogUtils2.logInfo("customizedLocalEvent", "===tempCallBack=3=2=" + jsCallback);
            }
        });
    }

    /**
     * Empty here. Results of trace reports sent with this activity as callback are ignored unless
     * a subclass overrides these methods.
     */
    @Override
    public void onReqSuccess(String result, int code) {
    }

    @Override
    public void onReqFailure(int failType, String statusCode, int code) {
    }

    @Override
    public void onNetProxySuccess(final String url, String result, final String get, long parseTime) {
        // The raw response is tracked before parsing.
        ZhugeTracker.getInstance().trackWithJsonString(activity, "Log_Proxy_Success", get);
        try {
            EkwCommonJsonParser.parseData(get);
        } catch (EkwCommonJsonParser.StatusOneException e) {
            // Turns a StatusOneException into {"intent":id,"error_msg":"msg"} so it takes the same
            // path as page errors. For example, intent 10000 logs out.
            String errorMsg = e.reason;
            int errorId = e.intent;
            String errorInfo = "{" + "\"intent\":" + errorId + "," + "\"error_msg\":" + "\"" + errorMsg + "\"" + "}";
            handleErrorJson(errorInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetProxyFailed(final String url, final String result, int visitMax, String msg, long parseTime) {
        ZhugeTracker.getInstance().trackWithProperties(activity, "Log_Proxy_Failure", new String[]{"url", "result"}, new String[]{url, result});
    }

    /**
     * A payload that handleErrorJson does not claim, including text that is not JSON, is shown in
     * the reload view and marks the page as failed.
     */
    public void onLoadFailed(final String errorMessage) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!handleErrorJson(errorMessage)) {
                    if (reloadText != null) {
                        reloadText.setText(errorMessage);
                    }
                    if (reloadView != null) {
                        reloadView.setVisibility(View.VISIBLE);
                    }
                    pageLoadOk = false;
                }
            }
        });
    }

    public void handleExpired() {
        CommonUtils.logout(this, true);
    }

    /**
     * Returns true only for JSON whose "intent" is 10000. It then hides the web view, logs out and
     * toasts "error_msg" if present. For example, {"intent":10000,"error_msg":"x"} returns true,
     * while {"intent":1} or bad JSON returns false.
     */
    private boolean handleErrorJson(String errorMessage) {
        JSONObject jo;
        try {
            jo = new JSONObject(errorMessage);
            if (jo.has("intent") && 10000 == jo.getInt("intent")) {

                webView.setVisibility(View.GONE);

                CommonUtils.logout(this, true);
            } else {
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        try {
            if (jo.has("error_msg")) {
                ToastUtil.getInstance().showCustomToast(activity, jo.getString("error_msg"), true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Overridable so subclasses can change what the reload button does.
     */
    protected void reloadWebView() {
        webView.reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }

        // The "normal" show event only goes out after the screen has been paused at least once, so
        // the first resume after onCreate sends nothing.
        if (wasPaused) {
            webView.send("jsPageShow", "{\"type\":\"normal\"}");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
        if (webView != null) {
            webView.onPause();
            // The page is told it is hidden each time the screen pauses.
            webView.send("jsPageHide", "");
        }
        // Removal happens at pause time when finishing, not in onDestroy.
        if (isFinishing()) {
            EkwRaceApp.getInstance().removeWebAct(this);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and forwarded to the page as "goback". The screen only finishes
        // here when going back is allowed or the page failed. Otherwise the page must send its own
        // "goback" event to close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopLoadTimer();
            webView.send("goback");
            LogUtils2.logDebug("onkeydown", "====mIsAppDo:" + goBackEnabled + " \nmPageSa:" + pageLoadOk);
            if (goBackEnabled || !pageLoadOk) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty hook that the "startRecord" event calls with its payload. Subclasses override it.
     */
    public void openRecord(String data) {

    }

    /**
     * Empty hook that the "endRecord" event calls with its payload.
     */
    public void endRecord(String data) {

    }


    private EkwJsBridge.CommonData buildCommonData() {
        EkwJsBridge.CommonData data = new EkwJsBridge.CommonData();
        data.uid = EkwRaceApp.getInstance().getUid();
        data.token = EkwRaceApp.getInstance().getToken();
        // httpParams is cleared before "v" is set, so it holds only that one entry.
        data.httpParams.clear();
        data.httpParams.put("v", "1.2");
        return data;
    }

    /**
     * Returns true when "retain" is missing or the JSON cannot be parsed, so by default the
     * current screen is kept.
     */
    protected boolean shouldRetain(String jsonData) {
        try {
            JSONObject jo = new JSONObject(jsonData);
            if (jo.has("retain")) {
                return jo.getBoolean("retain");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Joins pairs with '?' or '&' depending on what the URL already holds, and does not encode
     * values. For example, "a" or "a?" with keys [x,y] and values [1,2] gives "a?x=1&y=2". Arrays
     * of different lengths leave the URL unchanged, and a null or empty URL gives "".
     */
    static public String addUrlParams(String url, String[] arrayKey, String[] arrayValue) {
        if (url == null || "".equals(url))
            return "";
        StringBuilder mURL = new StringBuilder();
        mURL.append(url);
        if (arrayValue != null && arrayKey != null && arrayKey.length > 0 && arrayKey.length == arrayValue.length) {
            for (int i = 0; i < arrayKey.length; i++) {
                if (mURL.toString().contains("?")) {
                    if (mURL.toString().endsWith("?")) {
                        mURL.append(arrayKey[i]).append("=").append(arrayValue[i]);
                    } else {
                        mURL.append("&").append(arrayKey[i]).append("=").append(arrayValue[i]);
                    }
                } else {
                    mURL.append("?").append(arrayKey[i]).append("=").append(arrayValue[i]);
                }
            }
        }
        return mURL.toString();
    }

    /**
     * Static form of appendCommonParams. It always appends the common parameters, even when "v="
     * is already present, then adds each extra pair after '&' without encoding.
     */
    static public String addUrlCommonDefaultParam(Context ctx, String url, String[] arrayKey, String[] arrayValue) {
        if (url == null || "".equals(url))
            return "";
        StringBuilder mURL = new StringBuilder();
        mURL.append(url);
        if (!url.contains("?")) {
            mURL.append("?product=student&os=Android");
        } else {
            mURL.append("&product=student&os=Android");
        }
        //公用参数
        mURL.append("&v=").append("1.2");
        mURL.append("&token=").append(EkwRaceApp.getInstance().getToken());
        mURL.append("&uid=").append(EkwRaceApp.getInstance().getUid());
        mURL.append("&author_id=").append(EkwRaceApp.getInstance().getUid());
        mURL.append("&driverCode=").append(TouchUtils.getDeviceId(ctx));
        mURL.append("&model=").append(android.os.Build.MODEL);
        if (arrayValue != null && arrayKey != null && arrayKey.length > 0 && arrayKey.length == arrayValue.length) {
            for (int i = 0; i < arrayKey.length; i++) {
                mURL.append("&").append(arrayKey[i]).append("=").append(arrayValue[i]);
            }
        }
        return mURL.toString();
    }

    private void openNewView(String data) {
        EkwH5OpenViewData viewData = GsonUtils.fromJson(data, EkwH5OpenViewData.class);

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a className entry, the target class is loaded by reflection, or this class if the
        // value is null, and every other entry becomes a string extra. A failed lookup is caught,
        // leaving no component, so nothing starts.
        if (viewData.intentData != null && viewData.intentData.containsKey("className")) {
            try {
                String className = viewData.intentData.get("className");
                if (className == null) {
                    intent.setClass(this, BaseLanvifenWebViewAct.class);
                } else {
                    intent.setClass(this, Class.forName(className));
                }

                if (viewData.intentData.size() > 1) {
                    for (Map.Entry<String, String> entry : viewData.intentData.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (!key.equals("className")) {
                            intent.putExtra(key, value);
                        }
                    }
                }
                // Only http URLs also get the openViewJson, new-JS-type and retain extras. This
                // branch never sets OPENVIEW_RELOAD_ENABLE.
                if (viewData.url != null && viewData.url.contains("http")) {
                    intent.putExtra("openViewJson", data);
                    intent.putExtra(KEY_JS_TYPE, true);
                    intent.putExtra(KEY_JS_GOBACK, false);
                    boolean retain = shouldRetain(data);
                    intent.putExtra(KEY_FINISH_SELF, !retain);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without className, only http URLs open anything. type "pay" goes to RacePayAct, and
            // everything else opens this class.
            if (viewData.url != null && viewData.url.contains("http")) {
                if ("pay".equals(viewData.type)) {
                    intent.setClass(this, RacePayAct.class);
                } else {
                    intent.setClass(this, BaseLanvifenWebViewAct.class);
                }
                intent.putExtra("openViewJson", data);
                intent.putExtra(KEY_JS_TYPE, true);
                intent.putExtra(KEY_JS_GOBACK, false);
                boolean retain = shouldRetain(data);
                intent.putExtra(KEY_FINISH_SELF, !retain);
                // Searches the raw JSON text, not the parsed field. If "needRefresh" appears
                // anywhere, its parsed value is used. Otherwise reload-on-return defaults to true.
                if (data.contains(KEY_JS_NEED_REFRESH)) {
                    intent.putExtra(OPENVIEW_RELOAD_ENABLE, viewData.needRefresh);
                } else {
                    intent.putExtra(OPENVIEW_RELOAD_ENABLE, true);
                }
            }
        }

        // No class was chosen, for example a non-http URL or a failed class lookup, so nothing is
        // started and no state changes.
        if (intent.getComponent() == null) {
            return;
        }

        // Marks this page for a possible reload on return and stops its load timer, so no timeout
        // fires while the child screen is shown.
        needRefreshOnStart = true;
        stopLoadTimer();
        startActivity(intent);

        // The callback reaches the page 500 ms after the new screen starts, and only if the web
        // view still exists.
        if (!TextUtils.isEmpty(viewData.callBack) && viewData.callBack.length() > 0) {
            final String callBack = viewData.callBack;
            Handler _h = handler == null ? new Handler() : handler;
            _h.postDelayed(new Runnable() {
                public void run() {
                    if (webView != null) {
                        webView.send(callBack, "");
                    }
                }
            }, 500);
        }

        // Finishing here also removes this screen from the app's web list right away, without
        // waiting for onPause.
        if (finishOnOpen) {
            finish();
            EkwRaceApp.getInstance().removeWebAct(BaseLanvifenWebViewAct.this);
        }

        // The transition is applied after startActivity and finish so it covers this change of
        // screen. Other values and "none" keep the default animation.
        switch (viewData.anim) {
            case "leftIn":
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                break;
            case "rightIn":
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                break;
            case "none":
            default:
                break;
        }
    }

    // 检查权限
    public void checkPermissions(final PermissionCallback permissionCallback) {
        // Only RECORD_AUDIO is checked. When it is missing, the dialog below does not request the
        // permission itself. The callback's onAgree or onReject decides what happens next.
        boolean granted = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // 有权限
        if (granted) {
            permissionCallback.onGranted();
        } else {
            // 弹窗提示用户开启录音权限
            showPermissionDialog(permissionCallback);
        }
    }

    // 录音权限回调接口
    public interface PermissionCallback {
        void onGranted();

        void onAgree();

        void onReject();
    }

    private void showPermissionDialog(final PermissionCallback permissionCallback) {
        permissionDialog = new CommonDialog(this, "提示", "您需要开启录音权限，保障题目作答流程正常", "同意", "拒绝", new CommonDialog.DialogClickListener() {
            @Override
            public void onDialogClick() {
                if (permissionCallback != null) {
                    permissionCallback.onAgree();
                }
                permissionDialog.dismiss();
            }
        }, new CommonDialog.DialogClickListener() {
            @Override
            public void onDialogClick() {
                if (permissionCallback != null) {
                    permissionCallback.onReject();
                }
                permissionDialog.dismiss();
            }
        });

        // The dialog cannot be dismissed by back or an outside tap, so one of its two buttons must
        // be chosen.
        permissionDialog.setCancelable(false);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.show();
    }

    /**
     * The key argument is used as the JS function name and the value as its payload. Results are
     * dropped once the web view is gone or when the key is null.
     */
    protected EkCacheManager.CacheCallback cacheCallback = new EkCacheManager.CacheCallback() {
        @Override
        public void handleCallback(String key, String value) {
            LogUtils.i(simpleName, "sendCacheCallback: --->> jsCallback=" + key + " resultJson=" + value);
            if (webView != null && key != null) {
                webView.send(key, value);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (webView != null) {
                // Web view data is cleared before the view is destroyed. For the X5 web view, its
                // data directory is also deleted.
                webView.clearData();
                webView.onDestroy();
                if (webView instanceof EkwX5WebView) {
                    FileUtil2.deleteFileOrDirectory(AppPaths.webviewDir);
                }
            }
            if (jsBridge != null) {
                jsBridge.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopLoadTimer();
    }

    /**
     * 页面开始加载，你可以显示某种进度条，或做某些特殊处理
     */
    public void onPageLoadStarted(String url) {
    }

    /**
     * 页面加载结束
     *
     * @param url 加载完成的url
     */
    public void onPageLoadStopped(String url) {
    }

    /**
     * 加载进度
     *
     * @param progressInPercent 进度0-100
     */
    public void onProgressBar(int progressInPercent) {
    }

    /**
     * @param titleStr 页面标题
     */
    public void onReceiveTitle(String titleStr) {
    }

    private String appendCommonParams(String url) {
        // A URL that already carries a "v" parameter is returned unchanged, so a URL decorated
        // once is not decorated again.
        if (url.contains("?v=") || url.contains("&v=")) {
            return url;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(url);
        if (!url.contains("?")) {
            builder.append("?product=student&os=Android");
        } else {
            builder.append("&product=student&os=Android");
        }

        builder.append("&v=").append("1.2");
        builder.append("&token=").append(EkwRaceApp.getInstance().getToken());
        String uid = EkwRaceApp.getInstance().getUid();
        builder.append("&uid=").append(uid);
        // The same uid is sent as both uid and author_id.
        builder.append("&author_id=").append(uid);
        builder.append("&driverCode=").append(TouchUtils.getDeviceId(this));
        builder.append("&model=").append(Build.MODEL);

        return builder.toString();
    }

    /**
     * 兼顾Webview的加载超时处理
     */
    class PageLoadTimerTask extends TimerTask {

        @Override
        public void run() {
            int seconds;
            synchronized (BaseLanvifenWebViewAct.this) {
                // Runs on the Timer thread under the activity's lock, which startLoadTimer and
                // stopLoadTimer also hold. A task that is no longer current returns without
                // counting.
                if (loadTimerTask != this) {
                    return;
                }
                // Each tick adds 3 seconds. Ticks at 3 through 27 seconds send a trace report of
                // the elapsed time. The tick that reaches 30 cancels the timer, resets the count
                // and shows the dialog below.
                loadSeconds += 3;
                seconds = loadSeconds;
                if (seconds >= 30) {
                    if (loadTimer != null) {
                        loadTimer.cancel();
                        loadTimer = null;
                        loadTimerTask = null;
                    }
                    loadSeconds = 0;
                }
            }
            // seconds was copied inside the lock, so the report is sent outside it without holding
            // the activity's monitor during the request.
            if (seconds < 30) {
                reqPostParams(AppPaths.traceReportUrl, new String[]{"type", "msg"}, new String[]{"trace-and", "WebView LoadTime=" + seconds}, 1, BaseLanvifenWebViewAct.this, false);
            } else {
                reqPostParams(AppPaths.traceReportUrl, new String[]{"type", "msg"}, new String[]{"trace-and", "WebView showTipDialog isFirst=" + AppPrefs.getInstance().isFirstLaunchAfterInstall() + "  hasNetWork=" + NetWorkUtil.checkNetWork(activity)}, 1, BaseLanvifenWebViewAct.this, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoggerUtils.e("WebViewError", "isFirst=" + AppPrefs.getInstance().isFirstLaunchAfterInstall() + "  hasNetWork=" + NetWorkUtil.checkNetWork(activity));

                        String tips = "试题加载出了点小问题~ 请确认您的网络是否稳定，或尝试切换网络试试";
                        String button = "知道了";
                        boolean doLogic = false;
                        // The process-kill variant is used only on the first launch after install,
                        // and only with a network. Its flag is cleared here, so this happens at
                        // most once.
                        if (AppPrefs.getInstance().isFirstLaunchAfterInstall() && NetWorkUtil.checkNetWork(activity)) {
                            AppPrefs.getInstance().setFirstLaunchAfterInstall(false);
                            tips = "应用程序长时间未响应~ 请点击确定按钮后，重新进入作答";
                            button = "确定";
                            doLogic = true;
                        }

                        // No dialog is shown for a screen that is already finishing.
                        if (isFinishing()) {
                            return;
                        }

                        final boolean finalDoLogic = doLogic;
                        CommonDialog commonDialog = new CommonDialog(activity, "提示", tips, button, new CommonDialog.DialogClickListener() {
                            @Override
                            public void onDialogClick() {
                                // The kill variant reports the event, then ends the process.
                                // Otherwise the dialog stops loading and closes only this screen.
                                if (finalDoLogic) {
                                    reqPostParams(AppPaths.traceReportUrl, new String[]{"type", "msg"}, new String[]{"trace-and", "WebView killProcess"}, 1, BaseLanvifenWebViewAct.this, false);
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                } else {
                                    webView.stopLoad();
                                    finish();
                                }
                            }
                        });
                        commonDialog.setCancelable(false);
                        commonDialog.setCanceledOnTouchOutside(false);
                        commonDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Any timer still running is cancelled first. Ticks then run every 3 seconds after a 3-second
     * delay, and a separate 30-second timeout runs on uiHandler.
     */
    private synchronized void startLoadTimer() {
        if (timeoutActive) {
            stopLoadTimer();
        }
        loadTimer = new Timer();
        loadTimerTask = new PageLoadTimerTask();
        loadTimer.schedule(loadTimerTask, 3000, 3000);
        uiHandler.postDelayed(loadTimeoutRunnable, 30000);
        timeoutActive = true;
    }

    /**
     * Clearing loadTimerTask makes any tick already running see that it is stale. Resetting
     * loadSeconds makes the next load count from zero.
     */
    protected synchronized void stopLoadTimer() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
        loadTimerTask = null;
        loadSeconds = 0;
        if (timeoutActive) {
            uiHandler.removeCallbacks(loadTimeoutRunnable);
            timeoutActive = false;
        }
    }

    /**
     * True while loadTimeoutRunnable is posted, so it is only removed when it is pending.
     */
    private boolean timeoutActive = false;
    /**
     * False after a load error, a timeout, a finish with no network, or a failure reported by the
     * page. onKeyDown then finishes the screen directly.
     */
    private boolean pageLoadOk = true;
    /**
     * 加载30秒超时后停止加载并显示重新加载视图
     */
    private Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on uiHandler 30 seconds after the last load start, unless stopLoadTimer removed
            // it first. It stops loading, warns about the network with a toast and shows the
            // reload view.
            webView.stopLoad();
            webView.loadURL("");
            timeoutActive = false;
            ToastUtil.getInstance().showCustomToast(BaseLanvifenWebViewAct.this, "网络信号不好", true);
            if (reloadView != null) {
                reloadView.setVisibility(View.VISIBLE);
            }
            pageLoadOk = false;
        }
    };

    /**
     * Shared between the timer thread and the UI thread. It is only read and written while holding
     * the activity's lock.
     */
    private int loadSeconds = 0;
}
