/*
 * Drives the settings screens end to end under Robolectric: each test signs in, clicks real views
 * and checks toasts, dialogs, started intents, files and stored prefs. AppHost.start() runs once
 * for the whole class and AppHost.consent() runs before every test. The static bind type is reset
 * after each test, because the JVM keeps it between tests. settings() reaches UserSettingAct the
 * way a user does, and dialog() and text() read whatever that screen shows. post(),
 * studentAppReturns() and smsCode() act as the other side: a second client, the student app, and
 * the SMS inbox. Async results are awaited with AppHost.waitFor polling, so every expectation that
 * follows a network call waits for its toast or finish.
 */
package com.lanvifen.race.activity.userhome;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanvifen.race.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvifen.race.AppHost;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.CommonWebAct;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.thirdpartylogin.LoginPhoneCodeAct;
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct;
import com.lanvifen.race.activity.thirdpartylogin.ThirdLaunchActivity;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.update.DownService;
import com.lanvifen.race.utils.FileUtil2;
import com.lanvifen.race.utils.Md5Utils;
import com.lanvifen.view.ComposeEditCodeView;
import com.lanvifen.view.ComposeEditTextView;
import com.lanvifen.view.ComposeItemView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Stream;

/** The settings hub and what it leads to (account, student-app binding, update, about, log out, cache), and the eye shield. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Static and run once before any test, so every test below shares what AppHost.start() sets
     * up.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppHost.start();
    }

    /**
     * Runs before every test, including those that build MainActivity directly without signing in.
     */
    @Before
    public void consent() {
        AppHost.consent();
    }

    /** The bind type is a static of the deep-link screen; a new process starts with "1". */
    @After
    public void newProcess() {
        ThirdLaunchActivity.setBindType("1");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Robolectric hands out started intents one at a time, so each call consumes the next one and
     * returns null when none is left; tests call it once per launch they expect.
     */
    static Intent started() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * An Activity or Dialog is searched directly, and anything else is cast to View, so in must
     * not be null. A ComposeItemView yields its description text, and every other found view must
     * be a TextView or the cast fails.
     */
    static String text(Object in, int id) {
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        return view instanceof ComposeItemView ? ((ComposeItemView) view).getDesText() : ((TextView) view).getText().toString();
    }

    /** The latest showing dialog that has this view (a progress dialog may show over it). */
    static Dialog dialog(int id) {
        // Every shown dialog is scanned and the last one still showing with the view wins, so a
        // newer dialog on top is preferred; null when none matches.
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing() && dialog.findViewById(id) != null) found = dialog;
        return found;
    }

    static String dialogText() {
        // Reads the message of the newest dialog that has one, which is the alert or confirm
        // dialog under test.
        return text(dialog(R.id.message_tv), R.id.message_tv);
    }

    /** Settings, as reached from the "me" tab. */
    static UserSettingAct settings() {
        // Built fresh each call, so a test that calls settings() twice gets a second MainActivity
        // and a second settings screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_main_me).performClick();
        main.findViewById(R.id.item_user_setting).performClick();
        return AppHost.follow(UserSettingAct.class);
    }

    /** Sends a form to the replacement server as another client would (the student app, a second device); returns its data. */
    static JSONObject post(String path, String form) throws Exception {
        // setDoOutput(true) makes HttpURLConnection send a POST; the form goes out as raw UTF-8
        // bytes with no explicit content type.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://mapi.app.example" + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(UTF_8));
        // The "\\A" delimiter makes Scanner return the whole response as one token, which is
        // parsed and narrowed to its "data" object; an empty body makes next() throw.
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
    }

    /** The student app signs its student in and comes back to the app through its deep link, as it does after "auth". */
    static void studentAppReturns(String student) throws Exception {
        // The fast-login call is sent the plain password, and its "code" becomes the authCode of
        // the deep link below.
        String code = post("/user/fastlogin", "username=" + student + "&password=stu123").getString("code");
        // Building ThirdLaunchActivity with the ACTION_VIEW intent is how the app receives the
        // student app's return; setup() runs its whole creation.
        Robolectric.buildActivity(ThirdLaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ekwingrace://auth?code=10001&authCode=" + code))).setup();
    }

    @Test
    public void theSettingsHubOpensItsPagesSupportAndTheAboutPage() {
        AppHost.signIn("13800000001", "abc123");
        UserSettingAct settings = settings();
        // The update row's description is the installed version name.
        assertEquals("1.0.0", text(settings, R.id.item_update));
        StringBuilder pages = new StringBuilder();
        // Each policy row opens a web page: the loop clicks the row, takes the started intent's
        // "url" extra and strips the common prefix, so the joined string lists the page names in
        // click order.
        for (int id : new int[]{R.id.item_privacy_policy, R.id.item_user_protocol, R.id.item_child_privacy, R.id.item_user_collection, R.id.item_third_information}) {
            settings.findViewById(id).performClick();
            pages.append(started().getStringExtra("url").replace("https://mapi.testhost.example/page/app/competition/protocol/", "")).append(' ');
        }
        assertEquals("privacy?back=1 tou chidlrenprivate?back=1 personalmessage sdkmessage ", pages.toString());
        settings.findViewById(R.id.item_logout).performClick();
        assertEquals("请联系客服协助处理注销您的账号", dialogText());
        // In the account-closing dialog the cancel button is the one that leads to customer
        // service, as the next assertion shows.
        AppHost.dialog().findViewById(R.id.cancel_tv).performClick();
        Intent support = started();
        assertEquals(CommonWebAct.class.getName() + " https://mapi.contest-app.example/page/app/competition/service/question",
                support.getComponent().getClassName() + " " + support.getStringExtra("url"));
        settings.findViewById(R.id.item_about_me).performClick();
        assertEquals("口语竞赛1.0.0", text(AppHost.follow(UserAboutMeAct.class), R.id.tv_about_me_logo));
    }

    @Test
    public void changeThePasswordWhileSignedInThenAnExpiredSessionSignsOut() throws Exception {
        AppHost.signIn("13800000013", "abc123");
        settings().findViewById(R.id.item_account_manage_UserSetting).performClick();
        AccountManageAct account = AppHost.follow(AccountManageAct.class);
        assertEquals(View.GONE, account.findViewById(R.id.ll_item_stu_bind).getVisibility());
        account.findViewById(R.id.cv_item_modify_pwd).performClick();
        UserModifyPswAct modify = AppHost.follow(UserModifyPswAct.class);
        View submit = modify.findViewById(R.id.tv_submit);
        // Each row is old password, new password, repeat. Row 0 leaves the repeat empty, so submit
        // stays disabled. Rows 1–5 each break one rule in turn: length, mismatch, letters and
        // digits, same as old, wrong old. Row 6 is valid but sent offline, and row 7 succeeds.
        String[][] tries = {{"abc123", "abc456", ""}, {"abc12", "abc456", "abc456"}, {"abc123", "abc456", "abc457"}, {"abc123", "abcdef", "abcdef"},
                {"abc123", "abc123", "abc123"}, {"abc999", "abc456", "abc456"}, {"abc123", "abc456", "abc456"}, {"abc123", "abc456", "abc456"}};
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        StringBuilder toasts = new StringBuilder();
        for (String[] fields : tries) {
            fill(modify, fields);
            // Rows 6 and 7 hold equal strings, so the row is picked out by reference: only row 6
            // runs with no active network, and every other row restores the saved one.
            shadowOf(connectivity).setActiveNetworkInfo(fields == tries[6] ? null : network);
            if (!submit.isEnabled()) {
                toasts.append("disabled|");
                continue;
            }
            // The previous toast is kept so the wait ends only on a new one, or on the screen
            // finishing after success. Consecutive rows therefore need different expected toasts.
            String before = AppHost.toast();
            submit.performClick();
            waitFor(() -> AppHost.toast() != null && !AppHost.toast().equals(before) || modify.isFinishing());
            toasts.append(AppHost.toast()).append('|');
        }
        assertEquals("disabled|密码为6-20位字母或数字|两次输入的密码不一致|密码需同时包含字母和数字|新密码不能与原密码相同|原密码错误|网络不可用，请检查网络连接|密码修改成功~|", toasts.toString());
        assertTrue(modify.isFinishing());
        // The stored session now has to match the new password before the second half begins.
        AppHost.signIn("13800000013", "abc456");

        UserModifyPswAct again = Robolectric.buildActivity(UserModifyPswAct.class).setup().get();
        // This login is given the MD5 of the password, and it leaves the app's session stale, so
        // the next submit is refused.
        post("/user/login", "username=13800000013&password=" + Md5Utils.md5String("abc456")); // the same account signs in on another device
        fill(again, "abc456", "abc789", "abc789");
        again.findViewById(R.id.tv_submit).performClick();
        // An expired session sends the user to the login screen and clears the logged-in flag.
        AppHost.follow(StuLoginMainAct.class);
        assertEquals("登录已过期，请重新登录", AppHost.toast());
        assertFalse(AppPrefs.getInstance().isLoggedIn());
    }

    @Test
    public void unbindTheStudentAppAccountWithAnSmsCodeAndBindItAgainThroughTheStudentApp() throws Exception {
        studentAppReturns("wujiu");
        // The account, profile and bind info load asynchronously after the deep link, so all three
        // are awaited before opening settings.
        waitFor(() -> AppPrefs.getInstance().isLoggedIn() && ProfileJobsTest.user() != null && ProfileJobsTest.user().bind_info != null);
        settings().findViewById(R.id.item_account_manage_UserSetting).performClick();
        AccountManageAct account = AppHost.follow(AccountManageAct.class);
        // An account signed in through the student app has no password row, the reverse of the
        // phone account in the previous test.
        assertEquals(View.GONE, account.findViewById(R.id.ll_modify_pwd).getVisibility());
        View bind = account.findViewById(R.id.cv_item_stu_bind);
        assertEquals("吴九", text(account, R.id.cv_item_stu_bind));
        bind.performClick();
        UserStudentBindDetailsAct details = AppHost.follow(UserStudentBindDetailsAct.class);
        StringBuilder rows = new StringBuilder();
        for (int id : new int[]{R.id.item_username, R.id.item_nicename, R.id.item_countyname, R.id.item_schoolname, R.id.item_gradename, R.id.item_classname}) {
            rows.append(text(details, id)).append(' ');
        }
        assertEquals("wujiu 吴九 北京市北京市海淀区 海淀实验小学 五年级 五年级3班 ", rows.toString());
        details.findViewById(R.id.tv_unbind).performClick();
        AppHost.dialog().findViewById(R.id.tv_ok).performClick();
        Dialog codeDialog = dialog(R.id.tv_phone);
        // The phone number is shown grouped 3-4-4.
        assertEquals("138 0000 0012", ((TextView) codeDialog.findViewById(R.id.tv_phone)).getText().toString());
        // The unbind confirmation requests the code; polling the server until it has one keeps the
        // later correct code from racing the send.
        waitFor(() -> smsCode("13800000012") != null);
        EditText code = ((ComposeEditCodeView) codeDialog.findViewById(R.id.cecv_code)).getEditText();
        // Eight digits go in but only six stay, so the field is capped at six. Reaching six digits
        // submits on its own, with no button click, which is why the wrong-code toast follows.
        code.setText("00000000");
        assertEquals("000000", code.getText().toString());
        waitFor(() -> "验证码错误".equals(AppHost.toast()));
        code.setText(smsCode("13800000012"));
        waitFor(details::isFinishing);
        assertEquals("解除绑定成功", AppHost.toast());
        // The account screen stays alive underneath and refreshes its bind row once the details
        // screen finishes.
        waitFor(() -> "未绑定".equals(text(account, R.id.cv_item_stu_bind)));

        bind.performClick();
        // Before any student app is installed, clicking bind only shows a toast and starts
        // nothing.
        assertEquals("请安装或升级最新版学生端", AppHost.toast());
        PackageInfo studentApp = new PackageInfo();
        studentApp.packageName = "com.lanvifen.students";
        studentApp.versionCode = 340; // the student app is installed
        // Registering the package with the shadow package manager lets the app's installed-version
        // check find it.
        shadowOf(app().getPackageManager()).installPackage(studentApp);
        bind.performClick();
        // With the student app present, bind starts the student app's deep link with this app's
        // scheme as the return address.
        assertEquals("ekwingstudent://auth?startType=normal&scheme=ekwingrace&event=auth", started().getDataString());
        // A return that carries no authCode is treated as a cancelled authorisation.
        Robolectric.buildActivity(ThirdLaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ekwingrace://auth?code=10003"))).setup();
        assertEquals("授权已取消", AppHost.toast());
        studentAppReturns("zhangsan");
        assertFalse(AppHost.follow(AccountManageAct.class).getIntent().getBooleanExtra("bingSuccess", true)); // 702: bound elsewhere
        studentAppReturns("wujiu");
        // Rebinding the original student updates the same account screen that was looked up
        // earlier.
        waitFor(() -> "吴九".equals(text(account, R.id.cv_item_stu_bind)));
        assertEquals("绑定成功", AppHost.toast());
    }

    /**
     * Fills old, new and repeat in that order; at least three strings are needed or the index runs
     * past the array.
     */
    static void fill(Activity activity, String... passwords) {
        int i = 0;
        for (int id : new int[]{R.id.cetv_old_psw, R.id.cetv_new_psw, R.id.cetv_new_repsw}) ((ComposeEditTextView) activity.findViewById(id)).setText(passwords[i++]);
    }

    static String smsCode(String phone) {
        try {
            // Checked IOException is rethrown unchecked so callers, lambdas included, need not
            // declare it.
            return server.Server.smsCode(phone);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void changeThePhoneNumberWithACodeSentToTheNewOne() {
        AppHost.signIn("13800000014", "abc123");
        // The "phoneType" extra of "modifyPhone" turns the phone-code login screen into the
        // change-number form for the signed-in account.
        LoginPhoneCodeAct modify = Robolectric.buildActivity(LoginPhoneCodeAct.class, new Intent().putExtra("phoneType", "modifyPhone")).setup().get();
        assertTrue(text(modify, R.id.tv_suggestion).endsWith("138 0000 0014"));
        ComposeEditTextView phone = modify.findViewById(R.id.cetv_phone);
        ComposeEditCodeView code = modify.findViewById(R.id.cev_code);
        // A number that already has an account is refused when the code is requested, so no code
        // is sent to it.
        phone.setText("13800000001");
        code.findViewById(R.id.tv_capture).performClick();
        waitFor(() -> "该手机号已注册".equals(AppHost.toast()));
        phone.setText("13800000019");
        code.findViewById(R.id.tv_capture).performClick();
        waitFor(() -> "验证码发送成功".equals(AppHost.toast()));
        code.getEditText().setText("000000");
        modify.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "验证码错误".equals(AppHost.toast()));
        // The real code is read from the server for the new number, not the old one.
        code.getEditText().setText(smsCode("13800000019"));
        modify.findViewById(R.id.btn_login).performClick();
        waitFor(modify::isFinishing);
        // The toast and the stored profile's phone are checked together, so the saved user must
        // already hold the new number.
        assertEquals("修改成功 13800000019", AppHost.toast() + " " + ProfileJobsTest.user().phone);
    }

    static boolean overlay() {
        // The shadow window manager lists every view added to it, and the overlay counts as
        // present when any of them has window type 2038.
        ShadowWindowManagerImpl windows = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().stream().anyMatch(view -> ((WindowManager.LayoutParams) view.getLayoutParams()).type == 2038);
    }

    @Test
    public void theEyeShieldAsksForTheOverlayPermissionThenCoversTheAppWhileItIsInFront() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.rb_main_me).performClick();
        main.get().findViewById(R.id.item_eye_shield).performClick();
        // EyeShieldAct is built from the intent MainActivity started, so it gets exactly the
        // extras the "me" tab sent.
        ActivityController<EyeShieldAct> eye = Robolectric.buildActivity(EyeShieldAct.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        View item = eye.get().findViewById(R.id.itemEyeShield);
        item.performClick();
        assertEquals("使用护眼模式功能需要开启乐答的悬浮窗权限", dialogText());
        AppHost.dialog().findViewById(R.id.ok_tv).performClick();
        // Confirming the permission dialog starts the system overlay-permission screen for a
        // result; until that is granted, the switch stays off and no overlay is added.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(eye.get()).getNextStartedActivityForResult().intent.getAction());
        assertFalse(AppPrefs.getInstance().isEyeShieldEnabled() || overlay());
        ShadowSettings.setCanDrawOverlays(true);
        item.performClick();
        assertTrue(AppPrefs.getInstance().isEyeShieldEnabled() && overlay());
        // Stopping both activities removes the overlay, and restarting MainActivity alone brings
        // it back, so the cover follows the app being in front rather than the eye-shield screen.
        eye.pause().stop();
        main.pause().stop();
        assertFalse(overlay());
        main.restart().resume();
        assertTrue(overlay());
        eye.restart().resume();
        // Clicking the item again turns the pref off and removes the overlay in one step.
        item.performClick();
        assertFalse(AppPrefs.getInstance().isEyeShieldEnabled() || overlay());
    }

    static PackageInfo installed() throws Exception {
        // This is the shadow package manager's own PackageInfo for the app, so assigning its
        // version fields changes what the app reads as its installed version.
        return shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
    }

    @Test
    public void aNewerVersionIsDownloadedWithProgressAndInstalled() throws Exception {
        AppHost.signIn("13800000001", "abc123");
        installed().versionName = "1.2.0"; // a version the server does not force
        AppPaths.packageDir = app().getExternalFilesDir(null) + "/package/"; // as a new process sets it (the JVM keeps the first test's)
        UserSettingAct settings = settings();
        settings.findViewById(R.id.item_update).performClick();
        waitFor(() -> dialog(R.id.message_tv) != null);
        // The optional update dialog shows the server's release notes, and its cancel button is
        // labelled as a later reminder.
        assertEquals("1. 新增课程练习记录\n2. 修复已知问题 稍后提醒", dialogText() + " " + text(dialog(R.id.message_tv), R.id.cancel_tv));
        dialog(R.id.message_tv).findViewById(R.id.ok_tv).performClick();
        assertEquals("已经开始下载", AppHost.toast());
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(DownService.class.getName(), download.getComponent().getClassName());
        // Without a mounted external storage state, the download service would not see a device's
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device's storage
        // The service is created and given start id 1 with the intent the settings screen started,
        // as the system would.
        Robolectric.buildService(DownService.class, download).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("版本更新", notifications.getNotificationChannel("lanvifen_race_update").getName().toString());
        Intent[] install = new Intent[1];
        // started() consumes intents, so the loop discards any launch that is not ACTION_VIEW
        // until the install intent appears. The array is a holder the lambda can assign to.
        waitFor(() -> (install[0] = started()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        // The install intent carries the APK MIME type and a content URI from the app's
        // FileProvider authority; the path after the authority is cut off.
        assertEquals("application/vnd.android.package-archive content://com.lanvifen.race.apkprovider", install[0].getType() + " " + install[0].getData().toString().replaceAll("(apkprovider).*", "$1"));
        File apk = new File(AppPaths.packageDir, "lanvifen_race.apk");
        // Starting the install also finishes the settings screen, and the downloaded file is left
        // in the package folder.
        assertTrue(settings.isFinishing() && apk.length() > 0);

        UserSettingAct again = settings();
        again.findViewById(R.id.item_update).performClick();
        // With the APK already on disk, a second update check offers to install it instead of
        // downloading again.
        waitFor(() -> dialog(R.id.message_tv) != null && "已下载最新版本，是否马上安装？".equals(dialogText()));
        dialog(R.id.message_tv).findViewById(R.id.ok_tv).performClick();
        assertEquals(Intent.ACTION_VIEW, started().getAction());
    }

    @Test
    public void anUpdateIsForcedOnlyWhereTheServerSaysNoneWhenNotNewerAndNoneWhileDownloading() throws Exception {
        AppHost.signIn("13800000001", "abc123");
        // The APK left by an earlier test is removed so the check does not take the
        // already-downloaded path.
        new File(AppPaths.packageDir, "lanvifen_race.apk").delete(); // not downloaded yet
        UserSettingAct settings = settings();
        settings.findViewById(R.id.item_update).performClick();
        waitFor(() -> dialog(R.id.message_tv) != null);
        Dialog forced = dialog(R.id.message_tv);
        // A forced update has no cancel button, and the back key does not dismiss it, so the test
        // dismisses it by hand.
        assertEquals(View.GONE, forced.findViewById(R.id.cancel_tv).getVisibility());
        forced.onBackPressed();
        assertTrue(forced.isShowing());
        forced.dismiss();
        // With this version code the server offers nothing, so only the up-to-date toast appears.
        installed().versionCode = 130;
        settings.findViewById(R.id.item_update).performClick();
        waitFor(() -> "当前版本为最新版本".equals(AppHost.toast()));
        assertNull(dialog(R.id.message_tv));

        installed().versionCode = 1;
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), DownService.class);
        // Listing DownService among running services makes the app treat a download as in
        // progress.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        settings.findViewById(R.id.item_update).performClick();
        // During a download, the update click shows nothing and cache clearing is refused with a
        // toast.
        settings.findViewById(R.id.item_clear_data).performClick();
        assertEquals("版本更新中，无法清除缓存", AppHost.toast());
        // Waits a fixed second with a condition that never holds, so an update dialog that arrived
        // late would still be caught.
        AppHost.await(() -> false, 1000);
        assertNull(dialog(R.id.message_tv));
    }

    @Test
    public void clearTheCacheOnceThenNothingIsLeftToClear() throws Exception {
        Glide.tearDown(); // Glide is a singleton: its disk cache is made again under this run's cache dir
        File sound = new File(AppPaths.soundDir, "s1.mp3"), image = new File(app().getCacheDir(), "image_manager_disk_cache/k1.0"), picture = new File(AppPaths.imageDir, "p1.png");
        for (File file : new File[]{sound, image, picture}) {
            file.getParentFile().mkdirs();
            // The picture gets 18823 bytes and the other two 2048 each, so the expected total
            // depends on which folders count.
            Files.write(file.toPath(), new byte[file == picture ? 18823 : 2048]);
        }
        UserSettingAct settings = settings();
        View clear = settings.findViewById(R.id.item_clear_data);
        // The shown size is the bytes of the cache folders' files, each counted once (the image folder lies inside the package folder).
        Set<Path> files = new HashSet<>();
        // Only the six AppPaths folders are walked, and paths are normalised into a set so
        // overlapping folders are counted once.
        for (String dir : new String[]{AppPaths.packageDir, AppPaths.soundDir, AppPaths.recordDir, AppPaths.imageDir, AppPaths.dbDir, AppPaths.webviewDir}) {
            if (new File(dir).exists()) try (Stream<Path> walk = Files.walk(Paths.get(dir))) {
                walk.filter(Files::isRegularFile).forEach(file -> files.add(file.normalize()));
            }
        }
        long total = 0;
        for (Path file : files) total += Files.size(file);
        // The row must show the same bytes through the app's own size formatter.
        assertEquals(FileUtil2.formatFileSize(total), text(clear, R.id.item_clear_data));
        clear.performClick();
        assertEquals("删除的数据将不可恢复", dialogText());
        AppHost.dialog().findViewById(R.id.ok_tv).performClick();
        // Right after confirming, the row reads as empty and the sound and picture files are
        // already gone, while the Glide disk cache file goes later and is awaited with the success
        // toast.
        assertEquals("无缓存", text(clear, R.id.item_clear_data));
        assertFalse(sound.exists() || picture.exists());
        waitFor(() -> "缓存清除成功!".equals(AppHost.toast()) && !image.exists());
        // A second clear finds nothing and only reports it.
        clear.performClick();
        assertEquals("已无缓存可清!", AppHost.toast());
    }

    @Test
    public void logOutOnlyAfterConfirming() {
        AppHost.signIn("13800000001", "abc123");
        UserSettingAct settings = settings();
        settings.findViewById(R.id.tv_exit).performClick();
        assertEquals("确定退出当前账号吗？", dialogText());
        // Cancel leaves the session and the settings screen untouched.
        AppHost.dialog().findViewById(R.id.cancel_tv).performClick();
        assertTrue(AppPrefs.getInstance().isLoggedIn() && !settings.isFinishing());
        settings.findViewById(R.id.tv_exit).performClick();
        AppHost.dialog().findViewById(R.id.ok_tv).performClick();
        AppHost.follow(StuLoginMainAct.class);
        assertTrue(settings.isFinishing());
        UserInfoEntity left = ProfileJobsTest.user(); // the empty entity logout saves, or none once its file is gone
        // Expected "false  true": logged out, a uid that prints as an empty string, and no stored
        // phone.
        assertEquals("false  true", AppPrefs.getInstance().isLoggedIn() + " " + EkwRaceApp.getInstance().getUid() + " " + (left == null || left.phone.isEmpty()));
    }
}
