/*
 * Drives the app's web screens under Robolectric: each test opens a screen the way the app does,
 * by a click or a start intent, reads the shadow WebView for the loaded URL and the last evaluated
 * JavaScript, and plays page events into the object registered as jscomm. A sign-in before each
 * test supplies the uid and token that commonParams puts into expected URLs. Each controller built
 * through open is kept so that the @After can pause, stop and destroy it. Network requests made
 * for the page go to the server started by AppHost.start.
 */
package com.lanvifen.race.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.race.AppHost;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct;
import com.lanvifen.race.activity.userhome.EyeShieldAct;
import com.lanvifen.race.activity.userhome.UserSettingAct;
import com.lanvifen.race.base.BaseLanvifenWebViewAct;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LoginEntity;
import com.lanvifen.race.entity.LoginStuEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.LiveDataBus;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Web pages with the jscomm bridge, opened as the app opens them, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobsTest {
    private EkwRaceApp app;
    /**
     * Read after sign-in, so expected URLs carry the same values the app appends.
     */
    private String uid;
    private String token;
    /**
     * Every controller built by open, in opening order; a test that destroys one itself removes it
     * first, so close does not tear it down twice.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        // Once per class, before the first application of the class is created.
        AppHost.start();
    }

    @Before
    public void signIn() {
        // Fetched per test, because each test runs on a new application.
        app = EkwRaceApp.getInstance();
        // Consent comes first: signIn polls getUserInfoManager, which exists only once the
        // background init started by consent has run.
        AppHost.consent();
        AppHost.signIn("13800000001", "abc123");
        uid = app.getUid();
        token = app.getToken();
    }

    private static void idleUntil(BooleanSupplier done) {
        assertTrue(AppHost.await(done, AppHost.TIMEOUT));
    }

    /**
     * Clicks the view and takes the intent the click started, or null if none;
     * getNextStartedActivity also removes it, so a later read sees only newer starts.
     */
    private static Intent clicked(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds, creates and resumes the activity with the given intent, and records its controller
     * for close.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        opened.add(Robolectric.buildActivity(type, intent).setup());
        return type.cast(opened.get(opened.size() - 1).get());
    }

    @After
    public void close() {
        // Takes every screen the test opened through pause, stop and destroy, in the order they
        // were opened.
        for (ActivityController<?> page : opened) {
            page.pause().stop().destroy();
        }
    }

    /**
     * The app's web view holds the x5 WebView as its first child, whose getView gives the platform
     * WebView that Robolectric shadows.
     */
    private static android.webkit.WebView view(Activity activity, int id) {
        EkwX5WebView view = activity.findViewById(id);
        return (android.webkit.WebView) ((WebView) view.getChildAt(0)).getView();
    }

    private static ShadowWebView page(Activity activity, int id) {
        return shadowOf(view(activity, id));
    }

    /**
     * Robolectric does not finish a load by itself, so this calls the client's onPageFinished with
     * the last loaded URL, as a device would once the page loaded.
     */
    private static void pageFinished(Activity activity, int id) {
        android.webkit.WebView view = view(activity, id);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Sends the event as page script would, then idles the main looper so that work the bridge
     * posts has run before the caller checks.
     */
    private static void fromPage(ShadowWebView page, String event, String data) {
        ((EkwJsBridge) page.getJavascriptInterface("jscomm")).send(event, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Query parameters the app appends to each page URL; driverCode is empty in these runs.
     */
    private String commonParams() {
        return "product=student&os=Android&v=1.2&token=" + token + "&uid=" + uid + "&author_id=" + uid + "&driverCode=";
    }

    @Test
    public void pageOpensWithCommonParamsAndOpensViewsForThePage() throws Exception {
        UserSettingAct settings = open(UserSettingAct.class, new Intent(app, UserSettingAct.class));
        CommonWebAct terms = open(CommonWebAct.class, clicked(settings, R.id.item_user_protocol));
        ShadowWebView page = page(terms, R.id.act_common_wv);
        // Compared by prefix, because the common parameters may be followed by more.
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(AppPaths.termsUrl + "?" + commonParams()));
        // The loading view shows until onPageFinished and is hidden by it.
        assertEquals(View.VISIBLE, terms.findViewById(R.id.common_wv_loading_view).getVisibility());
        pageFinished(terms, R.id.act_common_wv);
        assertEquals(View.GONE, terms.findViewById(R.id.common_wv_loading_view).getVisibility());

        // An openView with a url starts BaseLanvifenWebViewAct with newJsType and openViewFinish
        // set; the page's callBack name comes back with no arguments, and it is checked only after
        // the looper has idled 500 ms.
        fromPage(page, "openView", "{\"url\":\"https://mapi.contest.example/page/app/competition/pay/course?courseId=C2\","
                + "\"data\":{\"from\":\"课程 页\"},\"callBack\":\"onOpened\",\"retain\":false}");
        Intent next = shadowOf(terms).getNextStartedActivity();
        assertEquals(BaseLanvifenWebViewAct.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("newJsType", false) && next.getBooleanExtra("openViewFinish", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("onOpened()", page.getLastEvaluatedJavascript());

        BaseLanvifenWebViewAct course = open(BaseLanvifenWebViewAct.class, next);
        ShadowWebView coursePage = page(course, R.id.common_xwv);
        String courseUrl = coursePage.getLastLoadedUrl();
        assertTrue(courseUrl, courseUrl.startsWith("https://mapi.contest.example/page/app/competition/pay/course?courseId=C2&" + commonParams()));
        // The data entries follow the common parameters, URL-encoded in UTF-8, with the space in
        // the value sent as "+".
        assertTrue(courseUrl, courseUrl.endsWith("&from=%E8%AF%BE%E7%A8%8B+%E9%A1%B5"));
        pageFinished(course, R.id.common_xwv);
        // Back on a loaded page is handed to the page as goback() and the screen stays open.
        course.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("goback()", coursePage.getLastEvaluatedJavascript());
        assertFalse(course.isFinishing());

        // An openView with intentData starts the named class with the other entries as string
        // extras, and the web screen finishes itself.
        fromPage(coursePage, "openView", "{\"intentData\":{\"className\":\"" + EyeShieldAct.class.getName() + "\",\"from\":\"h5\"}}");
        Intent eyeShield = shadowOf(course).getNextStartedActivity();
        assertEquals(EyeShieldAct.class.getName(), eyeShield.getComponent().getClassName());
        assertEquals("h5", eyeShield.getStringExtra("from"));
        assertTrue(course.isFinishing());
    }

    @Test
    public void customerServiceOrPhoneCallFromThePage() throws Exception {
        UserSettingAct settings = open(UserSettingAct.class, new Intent(app, UserSettingAct.class));
        // Logging out shows a dialog; its cancel button is what starts the web screen checked
        // next.
        settings.findViewById(R.id.item_logout).performClick();
        AppHost.dialog().findViewById(R.id.cancel_tv).performClick();
        CommonWebAct service = open(CommonWebAct.class, shadowOf(settings).getNextStartedActivity());
        ShadowWebView page = page(service, R.id.act_common_wv);
        // On opening, the page is told both unread counts, each "0".
        assertEquals("feedback({\"aliNum\":\"0\",\"xiaonengNum\":\"0\"})", page.getLastEvaluatedJavascript());

        // A call event with a phone number starts ACTION_DIAL on a tel: URI; data that is not JSON
        // starts nothing.
        fromPage(page, "call", "{\"phone\":\"4008001234\"}");
        Intent dial = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        fromPage(page, "call", "not json");
        assertNull(shadowOf(service).getNextStartedActivity());

        // Feedback only shows a toast pointing to the online service; xiaoneng writes a log line
        // ending with the seeded account's name and its uid.
        fromPage(page, "feedback", "");
        assertEquals("请使用在线客服反馈问题~", AppHost.toast());
        fromPage(page, "xiaoneng", "");
        ShadowLog.LogItem chat = ShadowLog.getLogsForTag("KfStartHelper").get(0);
        assertTrue(chat.msg, chat.msg.endsWith(" 张三 " + uid));
    }

    @Test
    public void withdrawConsentFromThePrivacyPage() throws Exception {
        UserSettingAct settings = open(UserSettingAct.class, new Intent(app, UserSettingAct.class));
        CommonWebAct privacy = open(CommonWebAct.class, clicked(settings, R.id.item_privacy_policy));
        ShadowWebView page = page(privacy, R.id.act_common_wv);
        // The privacy page is loaded with back=1 before the common parameters.
        assertTrue(page.getLastLoadedUrl().startsWith(AppPaths.privacyUrl + "?back=1&" + commonParams()));
        // The student login file exists before the withdrawal, so its absence afterwards is the
        // event's doing.
        assertTrue(BinaryFile.readObject(app, LoginStuEntity.class) != null);

        // Withdrawal clears privacy acceptance and login, deletes the student login file, and
        // writes blank user info and login files in the background, hence the wait; both screens
        // finish and no other is started.
        fromPage(page, "withdrawProvacy", "");
        assertFalse(AppPrefs.getInstance().isPrivacyAccepted());
        assertFalse(AppPrefs.getInstance().isLoggedIn());
        assertNull(BinaryFile.readObject(app, LoginStuEntity.class));
        idleUntil(() -> BinaryFile.readObject(app, UserInfoEntity.class) != null);
        assertEquals("", BinaryFile.readObject(app, UserInfoEntity.class).realName);
        assertEquals("", BinaryFile.readObject(app, LoginEntity.class).token);
        assertTrue(privacy.isFinishing() && settings.isFinishing());
        assertNull(shadowOf(privacy).getNextStartedActivity());
    }

    /**
     * Each call opens a new settings screen as well as the terms page, and both are recorded for
     * close.
     */
    private CommonWebAct termsPage() {
        return open(CommonWebAct.class, clicked(open(UserSettingAct.class, new Intent(app, UserSettingAct.class)), R.id.item_user_protocol));
    }

    @Test
    public void pageEventsReachTheCacheTheBarsTrackingAndTheCourseScreens() throws Exception {
        CommonWebAct terms = termsPage();
        ShadowWebView page = page(terms, R.id.act_common_wv);
        pageFinished(terms, R.id.act_common_wv);
        // A stored value comes back as the callback's argument, e.g. onCache({"score":90}); a key
        // that is absent gives onCache() with no argument. Both answers arrive asynchronously,
        // hence the waits.
        fromPage(page, "setLocalCache", "{\"type\":\"page\",\"key\":\"k1\",\"value\":\"{\\\"score\\\":90}\",\"cover\":true}");
        fromPage(page, "getLocalCache", "{\"type\":\"page\",\"key\":\"k1\",\"callBack\":\"onCache\"}");
        idleUntil(() -> "onCache({\"score\":90})".equals(page.getLastEvaluatedJavascript()));
        fromPage(page, "getLocalCache", "{\"type\":\"page\",\"key\":\"k2\",\"callBack\":\"onCache\"}");
        idleUntil(() -> "onCache()".equals(page.getLastEvaluatedJavascript()));

        // The status bar takes full alpha plus the three channels: red 0, green 128, blue 255
        // gives 0xFF0080FF.
        fromPage(page, "setNaviBar", "{\"red\":0,\"green\":128,\"blue\":255}");
        assertEquals(0xFF0080FF, terms.getWindow().getStatusBarColor());
        fromPage(page, "setNaviBar", "{\"red\":250,\"green\":250,\"blue\":9}");
        assertEquals(0xFFFAFA09, terms.getWindow().getStatusBarColor());

        // A track event is logged as "track " followed by the event name and "APP".
        fromPage(page, "track", "{\"eventName\":\"看协议\"}");
        assertTrue(ShadowLog.getLogsForTag("ZhugeSDK").stream().anyMatch(log -> log.msg.startsWith("track 看协议APP")));
        // From coursePractise posts "practice" on the coursePractice bus entry; from pay posts
        // "pay" on payDone.
        fromPage(page, "localRefresh", "{\"from\":\"coursePractise\"}");
        fromPage(page, "localRefresh", "{\"from\":\"pay\"}");
        assertEquals("practice", LiveDataBus.getInstance().getObjectLiveData("coursePractice").getValue());
        assertEquals("pay", LiveDataBus.getInstance().getObjectLiveData("payDone").getValue());

        CommonWebAct second = termsPage();
        // removeHistory with 1 on the newer page finishes the earlier terms screen and leaves the
        // newer one open.
        fromPage(page(second, R.id.act_common_wv), "removeHistory", "1");
        assertTrue(terms.isFinishing());
        assertFalse(second.isFinishing());
    }

    @Test
    public void slowOrFailedPagesShowTheReloadViewAndAnExpiredSessionLogsOut() throws Exception {
        termsPage();
        // Destroyed before 30 seconds pass, this page shows no slow-network toast, so leaving the
        // screen stops its timer.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse("网络信号不好".equals(AppHost.toast()));
        CommonWebAct terms = termsPage();
        View reload = terms.findViewById(R.id.common_wv_again_loading_view);
        // Thirty seconds without onPageFinished shows the reload view and the slow-network toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("网络信号不好", AppHost.toast());
        assertEquals(View.VISIBLE, reload.getVisibility());
        // Clicking the reload view hides it.
        reload.performClick();
        assertEquals(View.GONE, reload.getVisibility());
        ShadowWebView page = page(terms, R.id.act_common_wv);
        pageFinished(terms, R.id.act_common_wv);
        // html_failure shows the reload view again with the event's text as its message.
        fromPage(page, "html_failure", "页面出错了");
        assertEquals(View.VISIBLE, reload.getVisibility());
        assertEquals("页面出错了", ((TextView) terms.findViewById(R.id.again_loading_tv)).getText().toString());

        // netProxy posts the request and answers with the status code and the response body as a
        // JSON string in data.
        fromPage(page, "netProxy", "{\"url\":\"https://api.contest.example/comm/getcommonconf\",\"method\":\"POST\",\"callBack\":\"onConf\"}");
        idleUntil(() -> page.getLastEvaluatedJavascript().startsWith("onConf({\"code\":200,\"data\":\"{\\\"status\\\":0"));
        // The server treats this request as an expired session: a toast, logout and the student
        // login screen follow.
        fromPage(page, "netProxy", "{\"url\":\"https://api.contest.example/user/getinfo\",\"params\":{\"token\":\"old\"},\"callBack\":\"onInfo\"}");
        idleUntil(() -> page.getLastEvaluatedJavascript().startsWith("onInfo("));
        assertEquals("登录已过期，请重新登录", AppHost.toast());
        assertFalse(AppPrefs.getInstance().isLoggedIn());
        assertEquals(StuLoginMainAct.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        // Signs in again, because the expired session just logged the account out.
        signIn();
        CommonWebAct again = termsPage();
        // login_failure logs out, finishes the page and starts the student login screen.
        fromPage(page(again, R.id.act_common_wv), "login_failure", "");
        assertTrue(again.isFinishing() && !AppPrefs.getInstance().isLoggedIn());
        assertEquals(StuLoginMainAct.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void systemWebViewPageOpensViewsItselfAndLeavesSysInfoUnanswered() throws Exception {
        // The system WebView screen, opened with recording and initial setup turned off by its
        // extras.
        Intent policy = new Intent(app, BaseAndroidWebViewAct.class);
        policy.putExtra("url", AppPaths.privacyUrl);
        policy.putExtra("need_record", false);
        policy.putExtra("need_initial", false);
        BaseAndroidWebViewAct privacy = open(BaseAndroidWebViewAct.class, policy);
        ShadowWebView page = page(privacy, R.id.common_wv);
        assertTrue(page.getLastLoadedUrl().startsWith(AppPaths.privacyUrl + "?" + commonParams()));
        fromPage(page, "getSysInfo", "{\"request\":\"uid\",\"callBack\":\"onSysInfo\"}");
        // This screen does not answer getSysInfo, so nothing is evaluated on the page.
        assertNull(page.getLastEvaluatedJavascript());
        // The openView is handled by this screen itself: it starts another BaseAndroidWebViewAct,
        // with openViewReloadEnable and need_initial both false.
        fromPage(page, "openView", "{\"url\":\"" + AppPaths.termsUrl + "\",\"needRefresh\":false}");
        Intent next = shadowOf(privacy).getNextStartedActivity();
        assertEquals(BaseAndroidWebViewAct.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("openViewReloadEnable", true) || next.getBooleanExtra("need_initial", true));
    }
}
