/*
 * Drives the course screens under Robolectric: users sign in by phone, then the tests open the
 * main screen's course tab or a course detail screen, tap catalog rows and check the started
 * Intent, the row texts and the toasts. The helpers poll with waitFor and idle the main looper, so
 * server replies and RecyclerView layout settle before rows are read. Web screens (practice, pay)
 * are loaded by calling onPageFinished on the shadow WebView. Events are then sent through the
 * "jscomm" bridge, and the tests read back the last evaluated JavaScript. After each test, reset
 * clears the static pay flag and the LiveDataBus map, so no state carries into the next test.
 */
package com.lanvifen.race.activity.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanvifen.race.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alipay.sdk.app.PayTask;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.race.AppHost;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.login.LoginMainAct;
import com.lanvifen.race.activity.racehome.RaceChallengeAct;
import com.lanvifen.race.activity.racehome.RacePayAct;
import com.lanvifen.race.activity.userhome.ConfirmInfoActivity;
import com.lanvifen.race.activity.userhome.UserSearchSchoolAct;
import com.lanvifen.race.base.BaseLanvifenWebViewAct;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.entity.SchoolEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.LiveDataBus;
import com.lanvifen.race.utils.LocalFileUtils;
import com.lanvifen.view.ComposeEditTextView;
import com.superrecycleview.superlibrary.adapter.SuperBaseAdapter;
import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** Courses, their videos and practice, payment and the info a course asks for, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CourseJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the whole class, before any test or @Before method.
        AppHost.start();
    }

    @Before
    public void consent() {
        // Runs before every test, so each test starts from the consented state that AppHost sets
        // up.
        AppHost.consent();
    }

    /** The event bus and the pay flag outlive the test's application; the next test starts as a new process would. */
    @After
    public void reset() throws ReflectiveOperationException {
        // paySuccess is static, so a successful payment in one test would otherwise still read
        // true in buyACourse's assertFalse.
        AppConfig.paySuccess = false;
        // The map is private, so reflection reaches it by field name. If the field is renamed,
        // every test fails here with NoSuchFieldException. Clearing the map drops every event
        // channel and every observer registered by activities of the finished test.
        Field events = LiveDataBus.class.getDeclaredField("liveDataMap");
        events.setAccessible(true);
        ((Map<?, ?>) events.get(LiveDataBus.getInstance())).clear();
    }

    static void signIn(String phone) {
        // Every user shares the password "abc123"; only the phone number changes. Each number
        // picks a server user whose purchases and profile the tests rely on: 13800000001 owns C2,
        // 13800000004 does not, and 13800000005 has no class.
        AppHost.signIn(phone, "abc123");
    }

    static View row(RecyclerView list, int position) {
        // Idling first lets pending layout passes run. findViewHolderForAdapterPosition returns
        // null for a position that is not laid out, so reading itemView would throw
        // NullPointerException. In the course lists the first course is at position 1: a list with
        // getDataCount 1 still reads row 1.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Intent started() {
        // Each call pops one recorded start and returns null when none is left. Calling it twice
        // therefore sees two different intents, and a start the test never read is still queued
        // for the next call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent awaitStarted() throws InterruptedException {
        // A one-element array because a lambda can only capture effectively final locals. Use this
        // wherever the start happens asynchronously, such as after the practice audio download.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = started()) != null);
        return next[0];
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, postCreate and resume, and makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static CourseDetailActivity detail(String courseId) throws InterruptedException {
        CourseDetailActivity detail = open(CourseDetailActivity.class, new Intent().putExtra("courseID", courseId));
        // The catalog adapter is only set once the course data has arrived, so a non-null adapter
        // means the screen is filled.
        waitFor(() -> ((RecyclerView) detail.findViewById(R.id.detail_rv_catalog)).getAdapter() != null);
        return detail;
    }

    /** The course tab of the main screen, as a user picks it. */
    static CourseFragment courseTab() {
        MainActivity main = open(MainActivity.class, new Intent());
        // Clicking the radio button makes MainActivity add the fragment under the tag "course". A
        // different tag would make this return null.
        main.findViewById(R.id.rb_main_course).performClick();
        return (CourseFragment) main.getSupportFragmentManager().findFragmentByTag("course");
    }

    static View page(CourseFragment fragment, String name) throws ReflectiveOperationException {
        // The field name must be "mAllCourse" or "mMyCourse", the private page views of
        // CourseFragment.
        Field page = CourseFragment.class.getDeclaredField(name);
        page.setAccessible(true);
        return (View) page.get(fragment);
    }

    static SuperBaseAdapter<?> courses(View page) {
        return (SuperBaseAdapter<?>) ((RecyclerView) page.findViewById(R.id.rv)).getAdapter();
    }

    /** The activity's page, loaded (as the replacement server's page loads on a device). */
    static ShadowWebView web(Activity activity, int id) {
        // EkwX5WebView holds the Tencent WebView as child 0, and its getView gives the platform
        // WebView whose shadow records loads. Robolectric never finishes a page, so onPageFinished
        // is called by hand with the last loaded URL.
        EkwX5WebView view = activity.findViewById(id);
        android.webkit.WebView page = (android.webkit.WebView) ((WebView) view.getChildAt(0)).getView();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return shadowOf(page);
    }

    /** The page sends an event through the bridge, as its script does. */
    static void h5(ShadowWebView page, String event, String json) {
        ((EkwJsBridge) page.getJavascriptInterface("jscomm")).send(event, json);
        // Idling runs whatever the bridge handler posted to the main thread, so the caller sees
        // its effects at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String payResult(ShadowWebView page, String payType) throws InterruptedException {
        // The wait compares references, not text. Every new evaluation is a new String object, so
        // even a result with the same text counts as new.
        String before = page.getLastEvaluatedJavascript();
        h5(page, "pay", "{\"payType\":\"" + payType + "\",\"payDec\":\"全部课时\",\"relationId\":\"C2\",\"price\":\"99\",\"proType\":\"1\"}");
        waitFor(() -> page.getLastEvaluatedJavascript() != before && page.getLastEvaluatedJavascript().startsWith("pay_result"));
        // Order IDs differ from run to run, so "O" followed by digits is masked: "O12345" becomes
        // "O…" and the expected strings stay fixed.
        return page.getLastEvaluatedJavascript().replaceAll("O\\d+", "O…");
    }

    @Test
    public void browseCourses() throws Exception {
        CourseFragment tab = courseTab();
        View all = page(tab, "mAllCourse"), mine = page(tab, "mMyCourse");
        // Signed out, the all-courses page fills with 3 courses from the server; the banner shows
        // once its data arrives too.
        waitFor(() -> courses(all).getDataCount() == 3);
        View banner = tab.requireView().findViewById(R.id.v_banner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("自然拼读入门 免费", text(row(all.findViewById(R.id.rv), 1), R.id.course_tv_title) + " " + text(row(all.findViewById(R.id.rv), 1), R.id.course_tv_state));
        // Signed out, the my-courses page shows only its empty view. Its login button starts
        // LoginMainAct and sets switchToMyCourse.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.sv_empty).getVisibility());
        mine.findViewById(R.id.tv_course_login).performClick();
        assertEquals(LoginMainAct.class.getName(), started().getComponent().getClassName());
        assertTrue(AppConfig.switchToMyCourse);

        signIn("13800000001");
        // A new MainActivity is opened after sign-in; because switchToMyCourse was set, the pager
        // opens on item 1, the my-courses page.
        tab = courseTab();
        View signedIn = page(tab, "mMyCourse");
        assertEquals(1, ((ViewPager) tab.requireView().findViewById(R.id.vp_course)).getCurrentItem());
        waitFor(() -> courses(signedIn).getDataCount() == 1);
        View course = row(signedIn.findViewById(R.id.rv), 1);
        assertEquals("五年级口语提升 已购买", text(course, R.id.course_tv_title) + " " + text(course, R.id.course_tv_state));
        course.performClick();
        // Clicking a course row starts the detail screen with the course's id under "courseID".
        assertEquals("C2", started().getStringExtra("courseID"));
    }

    @Test
    public void courseDetail() throws Exception {
        // Not signed in: C3 shows its price without a former price, and buying sends the user to
        // login.
        View unbought = detail("C3").getWindow().getDecorView();
        assertEquals("初中英语听说 ￥129", text(unbought, R.id.detail_tv_title) + " " + text(unbought, R.id.detail_tv_price));
        assertEquals(View.GONE, unbought.findViewById(R.id.detail_tv_price_before).getVisibility());
        unbought.findViewById(R.id.detail_btn_buy).performClick();
        assertEquals(LoginMainAct.class.getName(), started().getComponent().getClassName());

        signIn("13800000001");
        // 13800000001 owns C2, so the price line becomes a bought notice and the bottom buy bar is
        // hidden.
        View bought = detail("C2").getWindow().getDecorView();
        assertEquals("您已购买，可随时学习", text(bought, R.id.detail_tv_price));
        assertEquals(View.GONE, bought.findViewById(R.id.bottom_fl_button).getVisibility());
        assertEquals("适合五年级学生 | 北京地区通用 | 适用英语", text(bought, R.id.detail_tv_description));
        RecyclerView catalog = bought.findViewById(R.id.detail_rv_catalog);
        assertEquals(3, catalog.getAdapter().getItemCount());
        // Catalog row 0 carries the unit order and first lesson; rows 1 and 2 are sections, row 2
        // titled "2.作业讲评".
        assertEquals("第一单元 第一讲 朗读技巧", text(row(catalog, 0), R.id.catalog_tv_order) + " " + text(row(catalog, 0), R.id.catalog_tv_first));
        assertEquals("2.作业讲评", text(row(catalog, 2), R.id.catalog_tv_title));
        assertEquals("王老师，口语竞赛指导教师。", text(row(bought.findViewById(R.id.detail_rv_teacher), 0), R.id.teacher_tv_intro));
        RecyclerView recommended = bought.findViewById(R.id.detail_rv_more);
        assertEquals("自然拼读入门", text(row(recommended, 1), R.id.course_tv_title));
        // The recommended row is clicked only after the long image has loaded, so the image load
        // does not fall after the next screen starts.
        waitFor(() -> ((SubsamplingScaleImageView) bought.findViewById(R.id.detail_iv_long)).hasImage());
        row(recommended, 1).performClick();
        assertEquals("C1", started().getStringExtra("courseID"));
    }

    @Test
    public void watchACourseVideo() throws Exception {
        signIn("13800000004");
        RecyclerView catalog = detail("C2").findViewById(R.id.detail_rv_catalog);
        // Two passes play section C2S1: idleFor(600 × percent ms) on a 60000 ms video is 30000 ms
        // for 50 and 57000 ms for 95. The 90 below only tells the two passes apart.
        for (int percent : new int[]{50, 95}) {
            row(catalog, 1).performClick();
            Intent video = started();
            assertEquals("C2S1 重音与语调", video.getStringExtra("section_id") + " " + video.getStringExtra("video_title"));
            // ShadowMediaPlayer needs media info for the path: here a 60000 ms duration and a 0 ms
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getStringExtra("video_path")), new ShadowMediaPlayer.MediaInfo(60000, 0));
            ActivityController<FullVideoAct> player = Robolectric.buildActivity(FullVideoAct.class, video).setup();
            // Just opening the player already turns the section "正在学习" in the still-open catalog.
            waitFor(() -> "正在学习".equals(text(row(catalog, 1), R.id.catalog_tv_state)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600 * percent));
            player.pause().stop().destroy();
            // After half the video, a freshly loaded detail still reports the section in progress;
            // only after the 95% pass does the first catalog show "已学习".
            if (percent < 90) assertEquals("正在学习", text(row(detail("C2").findViewById(R.id.detail_rv_catalog), 1), R.id.catalog_tv_state));
        }
        waitFor(() -> "已学习".equals(text(row(catalog, 1), R.id.catalog_tv_state)));
    }

    @Test
    public void coursePracticeAndItsRecord() throws Exception {
        signIn("13800000004");
        RecyclerView catalog = detail("C1").findViewById(R.id.detail_rv_catalog);
        // For C1, section 2 first shows a confirm dialog; its ok starts the practice only after
        // the section audio is stored, which the file check confirms.
        row(catalog, 2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv).performClick();
        Intent practice = awaitStarted();
        assertTrue(LocalFileUtils.isDubbingFileExists("https://cdn.app-host.example/course/C1/s2.mp3"));
        assertEquals(RaceChallengeAct.class.getName(), practice.getComponent().getClassName());
        assertEquals("https://mapi.example/page/app/competition/course/practice?sectionId=C1S2", practice.getStringExtra("url"));
        // The practice page's localRefresh from "coursePractise" makes the open catalog mark
        // section 2 as studied.
        h5(web(open(RaceChallengeAct.class, practice), R.id.exam_wv), "localRefresh", "{\"from\":\"coursePractise\"}");
        waitFor(() -> "已学习".equals(text(row(catalog, 2), R.id.catalog_tv_state)));

        // Once studied, the same row offers a dialog with a record entry, which opens /history,
        // and a practice-again entry, which opens /practice again.
        row(catalog, 2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_practice_record).performClick();
        assertEquals("https://mapi.example/page/app/competition/course/history?sectionId=C1S2", started().getStringExtra("url"));
        row(catalog, 2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_practice_again).performClick();
        assertEquals("https://mapi.example/page/app/competition/course/practice?sectionId=C1S2", started().getStringExtra("url"));
    }

    @Test
    public void buyACourse() throws Exception {
        signIn("13800000004");
        detail("C2").findViewById(R.id.detail_btn_buy).performClick();
        Intent buy = started();
        // The buy button builds the pay URL with "?&courseId=", so the check expects that exact
        // text.
        assertEquals("https://mapi.example/page/app/competition/pay/course?&courseId=C2", buy.getStringExtra("url"));
        ShadowWebView page = web(open(RacePayAct.class, buy), R.id.pay_wv);
        // The pay screen adds product=student to the URL it loads.
        assertTrue(page.getLastLoadedUrl().contains("courseId=C2&product=student"));
        // Pay type 1 comes back as payCode 2 with the user-cancel reason, and type 2 as payCode 3
        // because WeChat is not installed; neither sets paySuccess.
        assertEquals("pay_result({\"payType\":1,\"orderId\":\"O…\",\"payCode\":\"2\",\"payResult\":\"失败原因：用户取消\"})", payResult(page, "1"));
        assertEquals("pay_result({\"payType\":2,\"orderId\":\"O…\",\"payCode\":\"3\",\"payResult\":\"微信未安装\"})", payResult(page, "2"));
        assertFalse(AppConfig.paySuccess);
    }

    @Test
    public void completeTheInfoACourseNeeds() throws Exception {
        // 13800000005 lacks a class, so a section's confirm dialog leads to ConfirmInfoActivity
        // instead of the video.
        signIn("13800000005");
        RecyclerView catalog = detail("C2").findViewById(R.id.detail_rv_catalog);
        row(catalog, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_tv).performClick();
        Intent complete = started();
        assertEquals(ConfirmInfoActivity.class.getName(), complete.getComponent().getClassName());
        ConfirmInfoActivity confirm = open(ConfirmInfoActivity.class, complete);
        confirm.findViewById(R.id.tv_submit).performClick();
        assertEquals("请选择班级", AppHost.toast());
        // Index 1 of the class list is "2班", as the saved user info shows.
        chooseClass(confirm, 1);
        confirm.findViewById(R.id.tv_submit).performClick();
        waitFor(confirm::isFinishing);
        // On save the screen toasts, finishes with result code 133 and updates the locally held
        // user info.
        assertEquals("保存成功~ 133", AppHost.toast() + " " + shadowOf(confirm).getResultCode());
        assertEquals("2班", EkwRaceApp.getInstance().getUserInfoManager().getUserInfo().region.yxClassName);
        row(catalog, 1).performClick();
        // With the info complete, the same row now starts FullVideoAct directly.
        assertEquals(FullVideoAct.class.getName(), started().getComponent().getClassName());
    }

    /** The screen's own class dialog (another dialog may show later, so the latest one is not it). */
    static void chooseClass(ConfirmInfoActivity confirm, int index) throws Exception {
        // mDialog is assigned when the class picker opens, and that can happen after the click
        // returns, so the lambda waits for a showing dialog. IllegalAccessException is wrapped
        // because the lambda cannot throw checked exceptions.
        confirm.findViewById(R.id.cv_info_class).performClick();
        Field field = ConfirmInfoActivity.class.getDeclaredField("mDialog");
        field.setAccessible(true);
        waitFor(() -> {
            try {
                return field.get(confirm) != null && ((Dialog) field.get(confirm)).isShowing();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        // index is the adapter position in rv_class: 0 gives "1班" and 1 gives "2班" in these tests.
        row(((Dialog) field.get(confirm)).findViewById(R.id.rv_class), index).performClick();
    }

    @Test
    public void aSectionOpensOnlyWhenSignedInStartedAndBought() throws Exception {
        RecyclerView catalog = detail("C2").findViewById(R.id.detail_rv_catalog);
        // Signed out, any section row leads to login.
        row(catalog, 2).performClick();
        assertEquals(LoginMainAct.class.getName(), started().getComponent().getClassName());

        signIn("13800000004");
        // C3 has not started yet, so its section only shows a toast.
        row(detail("C3").findViewById(R.id.detail_rv_catalog), 1).performClick();
        assertEquals("课程尚未开始,请耐心等待", AppHost.toast());
        catalog = detail("C2").findViewById(R.id.detail_rv_catalog);
        // 13800000004 has not bought C2, so its paid section 2 shows a buy dialog, and that
        // dialog's buy entry opens RacePayAct.
        row(catalog, 2).performClick();
        Dialog buy = ShadowDialog.getLatestDialog();
        assertEquals("付费课时需要购买才能继续学习～", text(buy.getWindow().getDecorView(), R.id.message_tv));
        buy.findViewById(R.id.buy_tv).performClick();
        assertEquals(RacePayAct.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void onlyTheTestMakesAPaymentPaidAndThePageRefreshesCoursesAfterIt() throws Exception {
        signIn("13800000001");
        // 13800000001 already owns C2, so the server refuses the order and the screen toasts that
        // no purchase is needed.
        ShadowWebView refused = web(open(RacePayAct.class, new Intent().putExtra("url", "https://mapi.example/page/app/competition/pay/course?&courseId=C2")), R.id.pay_wv);
        h5(refused, "pay", "{\"payType\":\"1\",\"relationId\":\"C2\",\"price\":\"99\",\"proType\":\"1\"}");
        waitFor(() -> "该课程无需购买".equals(AppHost.toast()));

        signIn("13800000004");
        // The course tab is opened first so its all-courses page exists and can react to the later
        // refresh.
        CourseFragment tab = courseTab();
        View all = page(tab, "mAllCourse");
        waitFor(() -> courses(all).getDataCount() == 3);
        RecyclerView catalog = detail("C2").findViewById(R.id.detail_rv_catalog);
        // Tapping row 0 leaves the catalog with one item, so the final count of 3 can only come
        // from a reload.
        row(catalog, 0).performClick();
        assertEquals(1, catalog.getAdapter().getItemCount());
        Intent question = new Intent().putExtra("url", "https://mapi.contest.example/page/app/competition/service/question");
        // A page on another host asks through openView with type "pay", and that starts RacePayAct
        // with the given URL.
        h5(web(open(BaseLanvifenWebViewAct.class, question), R.id.common_xwv), "openView",
                "{\"type\":\"pay\",\"url\":\"https://mapi.example/page/app/competition/pay/course?&courseId=C2\"}");
        Intent pay = started();
        assertEquals(RacePayAct.class.getName(), pay.getComponent().getClassName());
        ShadowWebView page = web(open(RacePayAct.class, pay), R.id.pay_wv);
        // Alipay reports success as resultStatus "9000"; the result then carries payCode 1 and the
        // course title.
        PayTask.setNextResult(Collections.singletonMap("resultStatus", "9000"));
        assertEquals("pay_result({\"payType\":1,\"orderId\":\"O…\",\"payCode\":\"1\",\"payResult\":\"五年级口语提升\"})", payResult(page, "1"));
        assertTrue(AppConfig.paySuccess);
        // Emptying the list first means the awaited count of 3 proves that localRefresh from "pay"
        // reloaded both lists.
        courses(all).setDatas(new ArrayList<>());
        h5(page, "localRefresh", "{\"from\":\"pay\"}");
        waitFor(() -> courses(all).getDataCount() == 3 && catalog.getAdapter().getItemCount() == 3);
    }

    @Test
    public void theInfoFormNamesEachMissingFieldAndSavesThemAll() throws Exception {
        AppPrefs.getInstance().putString("yxClassId", "0"); // what CommonUtils.logout leaves for the next user
        signIn("13800000006");
        ConfirmInfoActivity confirm = open(ConfirmInfoActivity.class, new Intent());
        View submit = confirm.findViewById(R.id.tv_submit);
        // Each submit names the first missing field, in the order name, school, grade, class.
        submit.performClick();
        assertEquals("请输入名字", AppHost.toast());
        ((ComposeEditTextView) confirm.findViewById(R.id.et_info_name)).setText("钱七");
        submit.performClick();
        assertEquals("请选择学校", AppHost.toast());
        confirm.findViewById(R.id.cv_info_school).performClick();
        ShadowActivity.IntentForResult search = shadowOf(confirm).getNextStartedActivityForResult();
        assertEquals(UserSearchSchoolAct.class.getName(), search.intent.getComponent().getClassName());
        SchoolEntity school = new SchoolEntity();
        school.schoolId = "1001";
        school.schoolName = "海淀实验小学";
        // This mimics the school search screen's reply: its SCHOOL_RES_LOAD code and a
        // SchoolEntity under "school".
        shadowOf(confirm).receiveResult(search.intent, UserSearchSchoolAct.Companion.getSCHOOL_RES_LOAD(), new Intent().putExtra("school", school));
        submit.performClick();
        assertEquals("请选择年级", AppHost.toast());
        confirm.findViewById(R.id.cv_info_grade).performClick();
        // The grade picker's layout is ready once the dialog content's first child is a ViewGroup
        // with more than 2 children.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.content) != null
                && ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0) instanceof ViewGroup
                && ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0)).getChildCount() > 2);
        // Child 2 holds at index 1 the grade ListView, whose item 4 gives "五年级"; child 0's third
        // child confirms the pick.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) ((ViewGroup) picker.getChildAt(2)).getChildAt(1)).performItemClick(null, 4, 4);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
        submit.performClick();
        assertEquals("请选择班级", AppHost.toast());
        chooseClass(confirm, 0);
        submit.performClick();
        waitFor(confirm::isFinishing);
        UserInfoEntity saved = EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
        assertEquals("钱七 海淀实验小学 五年级 1班", saved.realName + " " + saved.region.schoolName + " " + saved.grade.gradeName + " " + saved.region.yxClassName);

        // After logout, 13800000016 lacks only a name; the save keeps the class the server already
        // has for that user, "2班".
        CommonUtils.logout(RuntimeEnvironment.getApplication(), false);
        signIn("13800000016"); // only the name is missing: the user's own class is kept
        ConfirmInfoActivity named = open(ConfirmInfoActivity.class, new Intent());
        ((ComposeEditTextView) named.findViewById(R.id.et_info_name)).setText("陈十二");
        named.findViewById(R.id.tv_submit).performClick();
        waitFor(named::isFinishing);
        saved = EkwRaceApp.getInstance().getUserInfoManager().getUserInfo();
        assertEquals("陈十二 2班", saved.realName + " " + saved.region.yxClassName);
    }
}
