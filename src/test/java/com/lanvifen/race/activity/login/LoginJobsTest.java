/*
 * Drives the consent, legal, splash, sign-in, registration and password-reset screens under
 * Robolectric: launching through AppHost, answering the consent dialog, following started
 * activities, typing into fields and awaiting toasts. call and Server.smsCode reach the server
 * directly, so a test can act as a second client or read the SMS code that the app asked for.
 * Every wait goes through AppHost.await with TIMEOUT, and each test asserts that the wait returned
 * true.
 */
package com.lanvifen.race.activity.login;

import static java.nio.charset.StandardCharsets.UTF_8;
import static com.lanvifen.race.AppHost.TIMEOUT;
import static com.lanvifen.race.AppHost.await;
import static com.lanvifen.race.AppHost.dialog;
import static com.lanvifen.race.AppHost.follow;
import static com.lanvifen.race.AppHost.texts;
import static com.lanvifen.race.AppHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.race.AppHost;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.BaseAndroidWebViewAct;
import com.lanvifen.race.activity.CommonWebAct;
import com.lanvifen.race.activity.FlushActivity;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.PrivacyPolicyAct;
import com.lanvifen.race.activity.thirdpartylogin.LoginOnlyStuAct;
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LoginEntity;
import com.lanvifen.race.entity.LoginSelectGradeEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.DesUtil;
import com.lanvifen.race.utils.Md5Utils;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Scanner;

import javax.imageio.ImageIO;

import server.Server;

/** Refusing consent, a newer policy, the legal pages, the ad splash, the privacy page, phone sign-in, registration, a forgotten password and an expired session, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class LoginJobsTest {
    /**
     * The shadow of this application records the activities the screens start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        AppHost.start();
    }

    /** A call to the server from elsewhere (the student app, another device); returns its data. */
    public static JSONObject call(String path, String... pairs) throws Exception {
        // pairs alternate name and value. An odd count throws ArrayIndexOutOfBoundsException, and
        // zero pairs make substring(1) throw on the empty form. The leading '&' is dropped by
        // substring(1): ("phone","1","type","x") gives "phone=1&type=x".
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        URLConnection connection = new URL("https://api.example" + path).openConnection();
        // Writing a body turns the request into a POST. The whole reply is read through the "\\A"
        // delimiter, and a reply without "data" throws JSONException.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.substring(1).getBytes(UTF_8));
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("data");
    }

    /** Taps the get-code button and returns the SMS code the server then sends to the phone. */
    public static String code(Activity activity, int button, String phone) throws Exception {
        // The last code is read before the tap so that a code the phone already had is not taken
        // for the new one; the IOException from the lookup is wrapped for the lambda.
        String last = Server.smsCode(phone), code[] = {null};
        activity.findViewById(button).performClick();
        assertTrue(await(() -> {
            try {
                return (code[0] = Server.smsCode(phone)) != null && !code[0].equals(last);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, TIMEOUT));
        return code[0];
    }

    public static void type(Activity activity, int id, String text) {
        editText(activity.findViewById(id)).setText(text);
    }

    private static EditText editText(View view) {
        // Depth first, returning the first EditText found, because a form field may wrap its
        // EditText in a compound view. Returns null when there is none, and type then throws
        // NullPointerException.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /** Taps the view and waits for the toast: a string resource's text, or the server's message. */
    public static void tapSays(Activity activity, int id, Object toast) {
        // An Integer is read as a string resource; anything else must be a String or the cast
        // fails. Resetting first keeps an older toast from satisfying the wait, and the failure
        // message shows expected / actual.
        String text = toast instanceof Integer ? activity.getString((Integer) toast) : (String) toast;
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        assertTrue(text + " / " + toast(), await(() -> text.equals(toast()), TIMEOUT));
    }

    private static String loaded(Class<? extends Activity> type, Intent intent, int id) {
        // The activity is torn down after its URL is read, so it does not stay resumed into the
        // next step.
        ActivityController<? extends Activity> page = Robolectric.buildActivity(type, intent).setup();
        EkwX5WebView view = page.get().findViewById(id);
        String url = shadowOf((android.webkit.WebView) ((WebView) view.getChildAt(0)).getView()).getLastLoadedUrl();
        page.pause().stop().destroy();
        return url;
    }

    @Test
    public void refuseClosesTheAppAndANewerPolicyAsksAgain() throws Exception {
        Activity splash = AppHost.launch();
        // On first launch the consent dialog appears; the back key is consumed and the dialog
        // stays.
        assertTrue(await(() -> dialog() != null, TIMEOUT));
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        dialog().findViewById(R.id.tv_cancel).performClick();
        // Refusing finishes the splash without accepting the policy or starting any screen.
        assertTrue(splash.isFinishing());
        assertFalse(AppPrefs.getInstance().isPrivacyAccepted());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The stored policy version still becomes 1 after a refusal, so the test waits for it
        // before faking an older version.
        assertTrue(await(() -> AppPrefs.getInstance().getPrivacyVersion() == 1, TIMEOUT));
        AppHost.consent();
        // Version 0 makes the stored version older, so each launch asks again: refusing keeps 0,
        // agreeing stores 1, and both finish the splash.
        AppPrefs.getInstance().setPrivacyVersion(0);
        for (boolean agree : new boolean[]{false, true}) {
            Activity again = AppHost.launch();
            assertTrue(await(() -> dialog() != null, TIMEOUT));
            assertTrue(texts(again).contains("隐私政策更新提醒"));
            dialog().findViewById(agree ? R.id.tv_confirm : R.id.tv_cancel).performClick();
            assertTrue(again.isFinishing());
            assertEquals(agree ? 1 : 0, AppPrefs.getInstance().getPrivacyVersion());
        }
        // After agreement the student login screen follows; once a user is signed in, a launch
        // leads to MainActivity.
        follow(StuLoginMainAct.class);
        AppHost.signIn("13800000001", "abc123");
        AppHost.launch();
        follow(MainActivity.class);
    }

    @Test
    public void legalPagesFromTheConsentDialogAndTheRegisterPage() throws Exception {
        AppHost.launch();
        assertTrue(await(() -> dialog() != null, TIMEOUT));
        TextView content = dialog().findViewById(R.id.tv_content);
        // The dialog text carries one ClickableSpan per legal page, in the order privacy, terms,
        // children's privacy, and each opens BaseAndroidWebViewAct with its URL.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        String[] urls = {AppPaths.privacyUrl, AppPaths.termsUrl, AppPaths.childrenPrivacyUrl};
        assertEquals(urls.length, links.length);
        Intent page = null;
        for (int i = 0; i < links.length; i++) {
            links[i].onClick(content);
            page = shadowOf(app).getNextStartedActivity();
            assertEquals(BaseAndroidWebViewAct.class.getName(), page.getComponent().getClassName());
            assertEquals(urls[i], page.getStringExtra("url"));
        }
        assertTrue(loaded(BaseAndroidWebViewAct.class, page, R.id.common_wv).startsWith(AppPaths.childrenPrivacyUrl));

        dialog().findViewById(R.id.tv_confirm).performClick();
        LoginRegisterAct register = Robolectric.buildActivity(LoginRegisterAct.class).setup().get();
        register.findViewById(R.id.tvUserProtocol).performClick();
        // The register page's protocol link opens CommonWebAct on the terms page.
        assertTrue(loaded(CommonWebAct.class, follow(CommonWebAct.class).getIntent(), R.id.act_common_wv).startsWith(AppPaths.termsUrl));
    }

    /** The ad splash (nothing starts it in this version): a loaded ad opens its target, a failed one skips at once. */
    @Test
    public void theAdOpensItsTargetAndAFailedAdSkips() throws Exception {
        AppHost.consent();
        File ad = new File(app.getCacheDir(), "ad.png");
        // An 8 × 6 PNG in the cache stands as the ad image; "addr" is the target the tap opens.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", ad);
        Intent intent = new Intent(app, FlushActivity.class).putExtra("picUrl", Uri.fromFile(ad).toString()).putExtra("addr", AppPaths.termsUrl);
        ShadowChoreographer.setPaused(true); // frames (the 3 s timer's animation) as the clock goes, not all at once
        FlushActivity flush = Robolectric.buildActivity(FlushActivity.class, intent).setup().get();
        assertTrue(await(() -> ((ImageView) flush.findViewById(R.id.iv_flush)).getDrawable() != null, TIMEOUT));
        flush.findViewById(R.id.iv_flush).performClick();
        // Tapping the ad opens LoginOnlyStuAct, passing the target under "flush".
        assertEquals(AppPaths.termsUrl, follow(LoginOnlyStuAct.class).getIntent().getStringExtra("flush"));

        long start = SystemClock.uptimeMillis();
        // picUrl now names a file that does not exist, and the next screen must follow within 3000
        // ms of uptime.
        Robolectric.buildActivity(FlushActivity.class, intent.putExtra("picUrl", Uri.fromFile(new File(app.getCacheDir(), "none.png")).toString())).setup();
        follow(LoginOnlyStuAct.class);
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
    }

    /** The stand-alone privacy page (nothing starts it in this version): agreeing starts what the consent dialog starts. */
    @Test
    public void agreeingOnThePrivacyPage() throws Exception {
        PrivacyPolicyAct page = Robolectric.buildActivity(PrivacyPolicyAct.class).setup().get();
        // With the box unchecked, the begin button only toasts the tip.
        tapSays(page, R.id.tvBegin, R.string.privacy_protocol_tip);
        ((CheckBox) page.findViewById(R.id.ckAgree)).setChecked(true);
        page.findViewById(R.id.tvBegin).performClick();
        Thread.setDefaultUncaughtExceptionHandler(AppHost.PRINT);
        follow(LoginOnlyStuAct.class);
        assertTrue(AppPrefs.getInstance().isPrivacyAccepted());
        // Agreeing also creates the user info manager, which can happen after the next screen has
        // started.
        assertTrue(await(() -> EkwRaceApp.getInstance().getUserInfoManager() != null, TIMEOUT));
    }

    @Test
    public void phoneSignInAndASessionEndedElsewhere() throws Exception {
        AppHost.launch();
        assertTrue(await(() -> dialog() != null, TIMEOUT));
        dialog().findViewById(R.id.tv_confirm).performClick();
        follow(StuLoginMainAct.class).findViewById(R.id.tv_phone_login).performClick();
        LoginMainAct login = follow(LoginMainAct.class);
        // Each row is phone, password and expected toast. "1380000000" has 10 digits and fails the
        // phone check, and the wrong password gets the server's message.
        Object[][] mistakes = {{"", "abc123", R.string.account_empty}, {"1380000000", "abc123", R.string.phone_wrong},
                {"13800000004", "", R.string.password_empty}, {"13800000004", "abc999", "账号或密码错误"}};
        for (Object[] mistake : mistakes) {
            type(login, R.id.et_login_phone, (String) mistake[0]);
            type(login, R.id.et_login_pwd, (String) mistake[1]);
            tapSays(login, R.id.tv_login, mistake[2]);
        }
        assertFalse(AppPrefs.getInstance().isLoggedIn());
        type(login, R.id.et_login_pwd, "abc123");
        login.findViewById(R.id.tv_login).performClick();
        assertTrue(await(() -> {
            UserInfoEntity info = EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
            return info != null && "13800000004".equals(info.phone);
        }, TIMEOUT));
        assertTrue(login.isFinishing());
        // The server gives this phone's user the uid "10003".
        assertEquals("10003", EkwRaceApp.getInstance().getUid());
        String stored = BinaryFile.readObject(login, LoginEntity.class).password; // keyed by this device's id, not by a fixed key
        // The stored password must be non-empty and must not contain the DES text made with the
        // fixed key "12345678".
        assertFalse(stored.isEmpty() || stored.contains(DesUtil.encryptDes("abc123", "12345678").substring(1)));

        // Signing the same account in from another client ends this session; the app's next call
        // then sends the user to the student login with the expired toast, signed out.
        call("/user/login", "username", "13800000004", "password", Md5Utils.md5String("abc123"));
        ShadowToast.reset();
        follow(MainActivity.class);
        follow(StuLoginMainAct.class);
        assertEquals("登录已过期，请重新登录", toast());
        assertFalse(AppPrefs.getInstance().isLoggedIn());
    }

    @Test
    public void registerThenPickAGrade() throws Exception {
        AppHost.consent();
        ActivityController<LoginMainAct> main = Robolectric.buildActivity(LoginMainAct.class).setup();
        main.get().findViewById(R.id.tv_register).performClick();
        LoginRegisterAct register = follow(LoginRegisterAct.class);
        // Main is paused and stopped as it would be behind the register screen.
        main.pause().stop();
        // The phone is typed with spaces, while the code is awaited for the digits-only number, so
        // the app sends the number without spaces.
        type(register, R.id.et_register_phone, "139 0000 0011");
        type(register, R.id.et_register_code, code(register, R.id.tv_capture, "13900000011"));
        type(register, R.id.et_register_pwd, "abc123");
        ((CheckBox) register.findViewById(R.id.ckRegisterAgree)).setChecked(true);
        register.findViewById(R.id.tv_register).performClick();

        LoginSelectGradeAct grades = follow(LoginSelectGradeAct.class);
        assertTrue(AppPrefs.getInstance().isLoggedIn());
        GridView grid = grades.findViewById(R.id.grid_view_grade);
        assertTrue(await(() -> texts(grades).contains("五年级"), TIMEOUT));
        // Commit stays disabled until a grade is picked, and back is consumed on this screen.
        assertFalse(grades.findViewById(R.id.btn_commit).isEnabled());
        assertTrue(grades.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        int fifth = 0;
        while (!"五年级".equals(((LoginSelectGradeEntity) grid.getAdapter().getItem(fifth)).gradeName)) fifth++;
        grid.performItemClick(grid.getChildAt(fifth), fifth, fifth);
        grades.findViewById(R.id.btn_commit).performClick();
        assertTrue(await(grades::isFinishing, TIMEOUT));
        assertTrue(await(() -> {
            UserInfoEntity info = EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
            return info != null && "五年级".equals(info.grade.gradeName) && "13900000011".equals(info.phone);
        }, TIMEOUT));
        // Resuming the login screen after the grade is saved moves on to MainActivity.
        main.restart().start().resume();
        follow(MainActivity.class);
    }

    @Test
    public void registerAndResetRefuseMistakes() throws Exception {
        AppHost.consent();
        LoginRegisterAct register = Robolectric.buildActivity(LoginRegisterAct.class).setup().get();
        // Each row is phone, code, password and expected toast, checked in this order. "123" is
        // too short a code, the all-digit "123456" fails the password pattern, and the unchecked
        // agree box gives protocol_tip.
        Object[][] mistakes = {{"", "", "", R.string.account_empty}, {"12000000000", "", "", R.string.phone_wrong},
                {"13900000012", "", "", R.string.lib_code_non_empty}, {"13900000012", "123", "", R.string.lib_code_length_wrong},
                {"13900000012", "123456", "", R.string.password_empty}, {"13900000012", "123456", "123456", R.string.password_pattern},
                {"13900000012", "123456", "abc123", R.string.protocol_tip}};
        for (Object[] mistake : mistakes) {
            type(register, R.id.et_register_phone, (String) mistake[0]);
            type(register, R.id.et_register_code, (String) mistake[1]);
            type(register, R.id.et_register_pwd, (String) mistake[2]);
            tapSays(register, R.id.tv_register, mistake[3]);
        }
        ((CheckBox) register.findViewById(R.id.ckRegisterAgree)).setChecked(true);
        // Every local check passes now, so the server rejects the made-up code.
        tapSays(register, R.id.tv_register, "验证码错误");
        type(register, R.id.et_register_phone, "13800000001");
        tapSays(register, R.id.tv_capture, "该手机号已注册");
        // A refused code request leaves the get-code button enabled.
        assertTrue(register.findViewById(R.id.tv_capture).isEnabled());

        LoginForgetPwdVerifyAct reset = Robolectric.buildActivity(LoginForgetPwdVerifyAct.class).setup().get();
        // The reset form checks the same fields: "abcdef" fails the password pattern, and "123456"
        // is an unknown code to the server.
        Object[][] resets = {{"", "", "", R.string.account_empty}, {"13900000012", "", "", R.string.lib_code_non_empty},
                {"13900000012", "123456", "", R.string.password_empty}, {"13900000012", "123456", "abcdef", R.string.password_pattern},
                {"13900000012", "123456", "abc123", "验证码错误"}};
        for (Object[] mistake : resets) {
            type(reset, R.id.et_forget_phone, (String) mistake[0]);
            type(reset, R.id.et_forget_code, (String) mistake[1]);
            type(reset, R.id.et_forget_pwd, (String) mistake[2]);
            tapSays(reset, R.id.tv_modify, mistake[3]);
        }
        tapSays(reset, R.id.tv_capture, "该手机号未注册");
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        AppHost.consent();
        // The user is registered straight through the server, with a code that the server issued
        // to that phone.
        call("/public/getcode", "phone", "13900000013", "type", "register");
        String first = Server.smsCode("13900000013");
        call("/user/register", "phone", "13900000013", "code", first, "password", Md5Utils.md5String("abc123"));
        LoginMainAct login = Robolectric.buildActivity(LoginMainAct.class).setup().get();
        login.findViewById(R.id.tv_forget_pwd).performClick();
        LoginForgetPwdVerifyAct reset = follow(LoginForgetPwdVerifyAct.class);
        type(reset, R.id.et_forget_phone, "13900000013");
        type(reset, R.id.et_forget_code, code(reset, R.id.tv_capture, "13900000013"));
        type(reset, R.id.et_forget_pwd, "xyz789");
        reset.findViewById(R.id.tv_modify).performClick();
        follow(LoginOnlyStuAct.class);
        // A successful reset opens LoginOnlyStuAct and finishes both the reset and the login
        // screens; the new password then signs in.
        assertTrue(reset.isFinishing() && login.isFinishing());
        AppHost.signIn("13900000013", "xyz789");
    }
}
