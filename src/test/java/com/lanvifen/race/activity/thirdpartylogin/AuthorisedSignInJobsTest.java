/*
 * Robolectric tests that drive the student sign-in screens end to end. Each test gives consent
 * through AppHost, builds or follows activities, types into fields and taps views, then waits with
 * AppHost helpers for the next activity, a toast or a dialog. Links back from the student app are
 * built as VIEW intents, with an auth code fetched by calling /user/fastlogin. The student app is
 * made to look installed through the shadow package manager. Sign-in is judged by the user that
 * AppPrefs and the user-info manager end up holding.
 */
package com.lanvifen.race.activity.thirdpartylogin;

import static com.lanvifen.race.activity.login.LoginJobsTest.call;
import static com.lanvifen.race.activity.login.LoginJobsTest.code;
import static com.lanvifen.race.activity.login.LoginJobsTest.tapSays;
import static com.lanvifen.race.activity.login.LoginJobsTest.type;
import static com.lanvifen.race.AppHost.TIMEOUT;
import static com.lanvifen.race.AppHost.await;
import static com.lanvifen.race.AppHost.dialog;
import static com.lanvifen.race.AppHost.follow;
import static com.lanvifen.race.AppHost.texts;
import static com.lanvifen.race.AppHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.lanvifen.race.AppHost;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.WelAct;
import com.lanvifen.race.activity.userhome.ConfirmInfoActivity;
import com.lanvifen.race.activity.userhome.UserSearchSchoolAct;
import com.lanvifen.race.customview.dialog.ClassChooseDialog;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.LocationEntity;
import com.lanvifen.race.entity.UserInfoEntity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** School pickers and the same-name chooser, sign-in authorised by the student app, phone binding and its forgotten password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AuthorisedSignInJobsTest {
    /**
     * Robolectric's application: its shadow grants permissions and reports started activities, and
     * its package manager is where studentApp installs the student app.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs once before the first test of the class, not before each, so a test that needs consent
     * calls AppHost.consent itself.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.start();
    }

    /**
     * Depth-first search for the first shown TextView whose text equals text exactly; a node is
     * checked before its children, and null comes back when nothing matches. Because isShown must
     * hold, a matching label inside a hidden layout is passed over.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        // The instanceof test sits in the loop condition, so a plain view ends the search at once
        // without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the row (the nearest clickable view around the text) once it shows. */
    private static void tapRow(Activity activity, String text) {
        // Waits first because lists fill in after their data loads; the message is the text
        // itself, so a timeout names what never appeared.
        assertTrue(text, await(() -> find(activity.getWindow().getDecorView(), text) != null, TIMEOUT));
        // The matched label need not be clickable itself, so the loop walks up from it to the
        // first view, itself or an ancestor, that has a click listener, and clicks that.
        View row = find(activity.getWindow().getDecorView(), text);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    private static void shows(Activity activity, String text) {
        // The failure message lists every text on screen, to show what was there instead.
        assertTrue(texts(activity), await(() -> texts(activity).contains(text), TIMEOUT));
    }

    /**
     * Registers a package under the student app's name with the given version code, so the sign-in
     * screens' checks on the student app find it installed at that version.
     */
    private void studentApp(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.lanvifen.students";
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** What the student app opens once its student has authorised this app (an auth code from its own sign-in). */
    private static Intent fromStudentApp(String link, String student) throws Exception {
        // A null student gives an empty code, which only matters for links holding CODE; the
        // refusal links below have none. For auth?code=10001&authCode=CODE and zhangsan, the
        // upper-case CODE is replaced by the code in the fast-login reply while code=10001 stays,
        // since replace is case-sensitive.
        String code = student == null ? "" : call("/user/fastlogin", "username", student, "password", "stu123").getString("code");
        // Prefixing the app's own scheme makes the intent look like the student app opening this
        // app.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("ekwingrace://" + link.replace("CODE", code)));
    }

    /** The student app's link to a race for its signed-in student 张三. */
    private static void drainage() throws Exception {
        // setup takes the activity through create, start and resume; where it goes next is read by
        // the caller with follow.
        Robolectric.buildActivity(StuDrainageMidAct.class, fromStudentApp("drainage?raceId=R1&uid=50001&code=CODE", "zhangsan")).setup();
    }

    private static UserInfoEntity signedIn() {
        // Waits for the login flag, a user and its bind_info together, so the returned user always
        // carries bind_info for the ekUid checks.
        assertTrue(await(() -> AppPrefs.getInstance().isLoggedIn() && EkwRaceApp.getInstance().getUserInfoManager().getUserInfo() != null
                && EkwRaceApp.getInstance().getUserInfoManager().getUserInfo().bind_info != null, TIMEOUT));
        return EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
    }

    @Test
    public void schoolByDistrictThenTheSameNameChooserThenSkipBinding() throws Exception {
        AppHost.consent();
        StuLoginMainAct login = Robolectric.buildActivity(StuLoginMainAct.class).setup().get();
        // The permission and a location fix are in place before the school row is tapped, so the
        // county picker opens with a location known.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationEntity fix = new LocationEntity();
        fix.province = "北京市";
        fix.city = "北京市";
        fix.district = "海淀区";
        EkwRaceApp.getInstance().setLocation(fix);
        login.findViewById(R.id.tv_login_school).performClick();

        StuSelectCountyAct county = follow(StuSelectCountyAct.class);
        GridView districts = county.findViewById(R.id.gvDistrict);
        // Waiting on 朝阳区 makes sure the district grid has its items before one is looked up.
        shows(county, "朝阳区");
        // The label sits inside a grid cell; climbing to the grid's direct child gives the cell.
        // Its child index is then used as the item position, which equals the adapter position
        // only while the grid shows its first item at the top.
        View haidian = find(districts, "海淀区");
        while (haidian.getParent() != districts) haidian = (View) haidian.getParent();
        districts.performItemClick(haidian, districts.indexOfChild(haidian), 0);
        StuSelectSchoolAct schools = follow(StuSelectSchoolAct.class);
        tapRow(schools, "海淀实验小学");
        StuLoginMainAct picked = follow(StuLoginMainAct.class);
        // 刘洋 with stu123 at this school matches more than one student, so sign-in leads to the
        // same-name chooser rather than straight to the main screen.
        type(picked, R.id.et_login_name, "刘洋");
        type(picked, R.id.et_login_pwd, "stu123");
        picked.findViewById(R.id.tv_login).performClick();

        SelectSameNameAct same = follow(SelectSameNameAct.class);
        // The chooser lists each match with its class; liuyang2 is tapped by its account name.
        shows(same, "五年级1班");
        tapRow(same, "liuyang2");
        LoginPhoneCodeAct bind = follow(LoginPhoneCodeAct.class);
        // The title's right-hand button skips phone binding and still ends signed in, as the user
        // for ekUid 50005 shows.
        bind.findViewById(R.id.title_tv_rigth).performClick();
        follow(MainActivity.class);
        UserInfoEntity user = signedIn();
        assertEquals("50005", user.bind_info.ekUid);
        assertEquals("刘洋", user.realName);
    }

    @Test
    public void schoolPickersWithoutLocationBySearchAndTheSignInChecks() throws Exception {
        AppHost.consent();
        StuLoginMainAct login = Robolectric.buildActivity(StuLoginMainAct.class).setup().get();
        // Signing in before a school is picked is refused with the school hint.
        tapSays(login, R.id.tv_login, R.string.stu_login_school_hint);
        login.findViewById(R.id.tv_login_school).performClick();
        // Denying the location request still opens the county picker, which then shows the
        // no-location panel and hides the current district.
        login.onRequestPermissionsResult(152, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        StuSelectCountyAct county = follow(StuSelectCountyAct.class);
        assertEquals(View.VISIBLE, county.findViewById(R.id.llNoLocation).getVisibility());
        assertEquals(View.GONE, county.findViewById(R.id.llCurDistrict).getVisibility());

        // The input box opens the school search instead of being typed into.
        county.findViewById(R.id.etInput).performClick();
        UserSearchSchoolAct search = follow(UserSearchSchoolAct.class);
        shows(search, "最近举办竞赛的学校");
        // Typing a key swaps the recent-schools list for search results, and clearing the box
        // brings the recent list back.
        type(search, R.id.etStuSearch, "朝阳");
        shows(search, "搜索结果");
        type(search, R.id.etStuSearch, "");
        shows(search, "最近举办竞赛的学校");
        ((RecyclerView) search.findViewById(R.id.search_recycle_view)).findViewHolderForAdapterPosition(2).itemView.performClick(); // a recent school, not the result
        StuLoginMainAct picked = follow(StuLoginMainAct.class);
        assertTrue(texts(picked).contains("朝阳外国语小学"));
        // Checks come in order: name, then password, and only with both filled does the server
        // answer with the wrong account-or-password message.
        tapSays(picked, R.id.tv_login, R.string.stu_login_name_hint);
        type(picked, R.id.et_login_name, "刘洋");
        tapSays(picked, R.id.tv_login, R.string.password_empty);
        type(picked, R.id.et_login_pwd, "stu123");
        tapSays(picked, R.id.tv_login, "账号或密码错误");
    }

    @Test
    public void signInAuthorisedByTheStudentApp() throws Exception {
        AppHost.consent();
        LoginOnlyStuAct only = Robolectric.buildActivity(LoginOnlyStuAct.class).setup().get();
        // Without the student app installed, the authorise button only warns that the latest
        // student app is needed.
        tapSays(only, R.id.tv_auth_login, R.string.str_warn_stu_latest_app);
        studentApp(350);
        only.findViewById(R.id.tv_auth_login).performClick();
        // Once version 350 is installed, the tap hands off to the student app through its auth
        // link.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("ekwingstudent://auth?"));

        // The reply carries code 10001 and a fresh auth code; ThirdLaunchActivity signs in with it
        // and lands on the main screen.
        Intent back = fromStudentApp("auth?code=10001&authCode=CODE", "zhangsan");
        ThirdLaunchActivity launch = Robolectric.buildActivity(ThirdLaunchActivity.class, back).setup().get();
        follow(MainActivity.class);
        assertEquals("10001", EkwRaceApp.getInstance().getUid());
        assertEquals("50001", signedIn().bind_info.ekUid);
        // The from_ekw_stu flag marks the session as begun from the student app, and both the
        // launch screen and the earlier sign-in screen finish.
        assertTrue(AppPrefs.getInstance().getBoolean("from_ekw_stu", false));
        assertTrue(launch.isFinishing() && only.isFinishing());

        // Each row pairs a reply link without an auth code with the toast it must raise: codes
        // 10002 and 1 both fail, and 10003 is a cancel. Each time, the launch screen finishes.
        Object[][] answers = {{"auth?code=10002", "授权失败"}, {"auth?code=10003", "授权已取消"}, {"auth?code=1", "授权失败"}};
        for (Object[] answer : answers) {
            ThirdLaunchActivity refused = Robolectric.buildActivity(ThirdLaunchActivity.class, fromStudentApp((String) answer[0], null)).setup().get();
            assertEquals(answer[1], toast());
            assertTrue(refused.isFinishing());
        }
        // Replaying the first reply reuses an auth code already spent, so it is refused with an
        // invalid-code toast; the check is awaited because the toast and the finish come only
        // after the code is tried.
        ThirdLaunchActivity again = Robolectric.buildActivity(ThirdLaunchActivity.class, back).setup().get();
        assertTrue(await(() -> "授权码无效".equals(toast()) && again.isFinishing(), TIMEOUT));
    }

    @Test
    public void drainageLinkFromTheStudentApp() throws Exception {
        // With no consent yet, the drainage link goes to the welcome screen.
        drainage();
        follow(WelAct.class);
        AppHost.consent();
        // After consent but with no student app installed, it goes to the sign-in screen.
        drainage();
        follow(StuLoginMainAct.class);

        studentApp(350);
        // With the student app present, the link asks the user to confirm signing in as the linked
        // student.
        drainage();
        OAuthConfirmAct confirm = follow(OAuthConfirmAct.class);
        assertTrue(texts(confirm).contains("张三"));
        // Switching accounts finishes the confirm screen and opens the ordinary sign-in screen;
        // the confirm screen is then rebuilt from the same intent to take the other path.
        confirm.findViewById(R.id.tvSwitch).performClick();
        assertTrue(confirm.isFinishing());
        follow(StuLoginMainAct.class);
        confirm = Robolectric.buildActivity(OAuthConfirmAct.class, confirm.getIntent()).setup().get();
        // Confirming signs in as the link's student and opens the main screen with a success
        // toast.
        confirm.findViewById(R.id.btnOAth).performClick();
        follow(MainActivity.class);
        assertEquals("登录成功", toast());
        assertEquals("50001", signedIn().bind_info.ekUid);

        // A second link after signing in still goes through the confirm screen.
        drainage();
        follow(OAuthConfirmAct.class);
    }

    @Test
    public void bindANewPhoneAfterAuthorising() throws Exception {
        AppHost.consent();
        // lisi's authorisation leads to phone binding, with the phone shown grouped as 3, 4 and 4
        // digits.
        Robolectric.buildActivity(ThirdLaunchActivity.class, fromStudentApp("auth?code=10001&authCode=CODE", "lisi")).setup();
        LoginPhoneCodeAct bind = follow(LoginPhoneCodeAct.class);
        assertTrue(texts(bind).contains("138 0000 0002"));
        // Rows are phone, code and expected message: empty phone, a number that is not a valid
        // mobile, a missing code, then a wrong code that only the server rejects.
        Object[][] mistakes = {{"", "", R.string.lib_phone_non_empty}, {"2380000000", "", R.string.lib_phone_non_right_new},
                {"13800000002", "", R.string.lib_code_non_empty},
                {"13800000002", "12345", "验证码错误"}};
        for (Object[] mistake : mistakes) {
            type(bind, R.id.cetv_phone, (String) mistake[0]);
            type(bind, R.id.cev_code, (String) mistake[1]);
            // The button's enabled state follows whether both fields hold text; in the first three
            // rows at least one is empty, so it is off.
            assertEquals(!mistake[0].equals("") && !mistake[1].equals(""), bind.findViewById(R.id.btn_login).isEnabled());
            tapSays(bind, R.id.btn_login, mistake[2]);
        }
        type(bind, R.id.cetv_phone, "");
        // Asking for a code with no phone raises the same empty-phone message.
        tapSays(bind, R.id.tv_capture, R.string.lib_phone_non_empty);
        type(bind, R.id.cetv_phone, "13800000002");
        // code requests a code with the capture button and returns it, so the right code for this
        // phone is typed in.
        type(bind, R.id.cev_code, code(bind, R.id.tv_capture, "13800000002"));
        bind.findViewById(R.id.btn_login).performClick();

        // This phone leads on to setting a password for the new binding.
        LoginRegisterBindAct password = follow(LoginRegisterBindAct.class);
        // Rows are the password and its message: empty, five characters, and six digits without a
        // letter; abc123 then passes.
        Object[][] passwords = {{"", R.string.password_empty}, {"abc12", R.string.lib_psw_failure}, {"123456", R.string.lib_psw_combination_letters_number}};
        for (Object[] mistake : passwords) {
            type(password, R.id.cetv_bind_psw, (String) mistake[0]);
            tapSays(password, R.id.tv_btn_ok, mistake[1]);
        }
        type(password, R.id.cetv_bind_psw, "abc123");
        password.findViewById(R.id.tv_btn_ok).performClick();
        follow(MainActivity.class);
        UserInfoEntity user = signedIn();
        assertEquals("13800000002", user.phone);
        assertEquals("50002", user.bind_info.ekUid);
    }

    @Test
    public void bindAnAccountWithAPasswordAfterResettingIt() throws Exception {
        AppHost.consent();
        // liuyang1 authorises, and two phones are tried in turn.
        Robolectric.buildActivity(ThirdLaunchActivity.class, fromStudentApp("auth?code=10001&authCode=CODE", "liuyang1")).setup();
        LoginPhoneCodeAct bind = follow(LoginPhoneCodeAct.class);
        for (String phone : new String[]{"13800000004", "13800000003"}) {
            type(bind, R.id.cetv_phone, phone);
            type(bind, R.id.cev_code, code(bind, R.id.tv_capture, phone));
            bind.findViewById(R.id.btn_login).performClick();
            // The phone ending in 4 is met with a notice dialog, dismissed with its acknowledge
            // button, and the page stays for the next phone; the phone ending in 3 goes on to the
            // password page.
            if (phone.endsWith("4")) {
                assertTrue(await(() -> dialog() != null && dialog().findViewById(R.id.tv_isknow) != null, TIMEOUT));
                dialog().findViewById(R.id.tv_isknow).performClick();
            }
        }
        LoginRegisterBindAct password = follow(LoginRegisterBindAct.class);
        type(password, R.id.cetv_bind_psw, "abc999");
        // A wrong password for this phone's account is refused, and the forgotten-password page is
        // opened.
        tapSays(password, R.id.tv_btn_ok, "账号或密码错误");
        password.findViewById(R.id.tv_forget_psw).performClick();

        LoginBindForgetPswAct forgot = follow(LoginBindForgetPswAct.class);
        // Rows are code, new password and message: no code, no password, a three-letter password,
        // an all-digit one, then a well-formed pair whose code the server rejects.
        Object[][] mistakes = {{"", "", R.string.lib_code_non_empty},
                {"123456", "", R.string.lib_psw_forget_empty}, {"123456", "abc", R.string.lib_psw_failure}, {"123456", "123456", R.string.lib_psw_failure},
                {"123456", "abc456", "验证码错误"}};
        for (Object[] mistake : mistakes) {
            type(forgot, R.id.cecv_code, (String) mistake[0]);
            type(forgot, R.id.cetv_forget_psw, (String) mistake[1]);
            tapSays(forgot, R.id.btn_login, mistake[2]);
        }
        // A real code is requested for 13800000003, and its success toast is awaited before the
        // new password is typed.
        type(forgot, R.id.cecv_code, code(forgot, R.id.tv_capture, "13800000003"));
        assertTrue(await(() -> "验证码发送成功".equals(toast()), TIMEOUT));
        type(forgot, R.id.cetv_forget_psw, "abc456");
        forgot.findViewById(R.id.btn_login).performClick();
        follow(MainActivity.class);
        UserInfoEntity user = signedIn();
        assertEquals("13800000003", user.phone);
        assertEquals("50004", user.bind_info.ekUid);
        // Besides the phone and ekUid 50004, a student access token must have been stored.
        assertFalse(AppPrefs.getInstance().getStudentAccessToken().isEmpty());

        ConfirmInfoActivity confirm = Robolectric.buildActivity(ConfirmInfoActivity.class).setup().get();
        assertTrue(texts(confirm).contains("海淀实验小学")); // the bound student's school, in place of the account's 朝阳外国语小学
        confirm.findViewById(R.id.cv_info_class).performClick();
        // The class list fills after the dialog opens, so both the dialog and a first row are
        // awaited before that row is clicked.
        assertTrue(await(() -> dialog() instanceof ClassChooseDialog && ((RecyclerView) dialog().findViewById(R.id.rv_class)).getChildCount() > 0, TIMEOUT));
        ((RecyclerView) dialog().findViewById(R.id.rv_class)).getChildAt(0).performClick();
        confirm.findViewById(R.id.tv_submit).performClick();
        // Submitting finishes the confirm screen once the save is done.
        assertTrue(await(confirm::isFinishing, TIMEOUT));
        assertEquals("1001 5", signedIn().region.schoolId + " " + signedIn().grade.gradeId); // the shown school and grade are the ones saved
    }
}
