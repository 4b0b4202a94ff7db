/*
 * Robolectric tests that drive the race screens of the app against a local server that AppHost
 * starts once for the class: signing in, the race list tab, the race detail page, practice and
 * ranking pages, the answering page with its recording, dubbing and video items, and face
 * collection. Each test signs in through AppHost, builds activities with Robolectric and waits on
 * conditions with await, which fails after 30 seconds. The page's side is played by sending
 * messages to the jscomm bridge and reading back the last JavaScript the web view evaluated. A
 * helper walks visible views to turn screens and dialogs into pipe-separated text, and the
 * assertions compare that text. Microphone input comes from a Robolectric audio source that
 * replays WAV files from test resources. The static loadedUrl is set by page(), and the volatile
 * fed counter is shared between the audio source and the waits in answer(), so page() must run
 * before the bridge is used and feed() before a recording starts.
 */
package com.lanvifen.race.activity.racehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.race.AppHost;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.activity.CommonWebAct;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.facecollect.FaceLivenessExpActivity;
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct;
import com.lanvifen.race.base.BaseLanvifenWebViewAct;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.entity.RaceCollectFaceEntity;
import com.lanvifen.race.http.okhttp.OkHttpUtils;
import com.lanvifen.race.http.okhttp.callback.StringCallback;
import com.lanvifen.race.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.Call;

/**
 * The race jobs from a signed-in start against the replacement server; the page's part is
 * played through the jscomm interface, the microphone is fed spoken WAVs (see RecordEngineTest).
 */
@RunWith(RobolectricTestRunner.class)
public class RaceJobsTest {
    /**
     * Expected URLs in the assertions are built by appending paths to these two bases, so their
     * trailing slashes are part of every expected string.
     */
    private static final String CDN = "https://cdn.app-host.example/", PAGES = "https://mapi.contest.example/page/app/competition/";
    /**
     * The reading sent in record requests and dubbing sentences, and also the text the screen
     * assertions expect to see; the score checks compare recordings of it from the test's speech
     * resources.
     */
    private static final String TEXT = "I like to read books in the morning.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written by the audio source as it hands out bytes and read by await lambdas on the test
     * thread; volatile makes each new count visible to the waiting side.
     */
    private volatile int fed;

    /**
     * The audio source is static Robolectric state, so it is cleared after each test to keep one
     * test's speech out of the next test's recordings.
     */
    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    @BeforeClass
    public static void server() throws Exception {
        AppHost.start();
    }

    /**
     * Fails the test when the condition is still false after 30000 ms; a true result returns at
     * once.
     */
    static void await(BooleanSupplier done) {
        assertTrue(AppHost.await(done, 30000));
    }

    /**
     * A callback that drops both the response and the error; tests using it check the effect
     * later, after idling the main looper.
     */
    private static final StringCallback IGNORE = new StringCallback() {
        public void onError(Call call, Exception e, int id) {
        }

        public void onResponse(String response, int id) {
        }
    };

    /**
     * The host is fixed and only the path varies; keys and values are paired by index, and the
     * parameters are built with the full URL, so the request goes through the same parameter
     * building the app uses.
     */
    private void post(String path, String[] keys, String[] values, StringCallback callback) {
        String url = "https://mapi.contest.example" + path;
        OkHttpUtils.post().url(url).params(CommonUtils.buildRequestParams(url, keys, values)).build().execute(callback);
    }

    /**
     * Consent is recorded before signing in, and every account shares the same password; the phone
     * number chooses which server account the test uses.
     */
    private void signIn(String phone) {
        AppHost.consent();
        AppHost.signIn(phone, "abc123");
    }

    /**
     * Collects text depth-first, appending each visible TextView's text followed by '|', and skips
     * a hidden view together with everything under it. For example, a visible layout holding a
     * visible "A" and a gone "B" gives "A|". Buttons extend TextView, so their labels appear too.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * The decor view is measured and laid out at 1080 by 1920 first, because a RecyclerView
     * creates and binds its rows only during layout; without this the rows and their text would be
     * missing.
     */
    static String texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return texts(root);
    }

    /** The last dialog still showing. */
    static Dialog shown() {
        // Dialogs are checked in the order they were shown, so a dismissed dialog is skipped and
        // the result is null when nothing is still showing.
        Dialog last = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) last = dialog;
        return last;
    }

    /**
     * Gives an empty string instead of null when no dialog shows, so assertions and waits can
     * compare plain strings.
     */
    static String dialog() {
        return shown() == null ? "" : texts(shown().getWindow().getDecorView());
    }

    /**
     * Clicks a view inside the dialog returned by shown(); with no dialog showing, or no view with
     * that id, the call throws and the test fails.
     */
    static void click(int id) {
        shown().findViewById(id).performClick();
    }

    /**
     * Waits until the race list has at least one card, then lays the screen out through texts() so
     * the card rows exist before a test clicks them or reads their children.
     */
    static RaceDetailNewAct detail(Intent intent) throws Exception {
        RaceDetailNewAct act = Robolectric.buildActivity(RaceDetailNewAct.class, intent).setup().get();
        RecyclerView cards = act.findViewById(R.id.rvRace);
        await(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() > 0);
        texts(act);
        return act;
    }

    /**
     * The detail screen is chosen by the race and stage ids passed as the two extras.
     */
    Intent detail(String race, String stage) {
        return new Intent(app, RaceDetailNewAct.class).putExtra("id_race", race).putExtra("id_stage", stage);
    }

    /**
     * Waits until an activity start is queued, then takes it off the queue, so the next call sees
     * the next start instead of the same one.
     */
    static Intent started(Activity from) throws Exception {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /** The web view's page once it has loaded (the web view reports the load finished). */
    static WebView page(View web) {
        // The passed view is a container whose first child is a wrapper web view; getView()
        // returns the platform WebView that Robolectric shadows and that the bridge is registered
        // on.
        WebView page = (WebView) ((com.tencent.smtt.sdk.WebView) ((ViewGroup) web).getChildAt(0)).getView();
        // The URL is saved before onPageFinished runs, because the finish handler loads a
        // javascript: URL of its own, which would replace the last loaded URL; the challenge test
        // checks both values.
        loadedUrl = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().onPageFinished(page, loadedUrl);
        return page;
    }

    /**
     * Written by each page() call, so it holds the URL of the most recently prepared page.
     */
    static String loadedUrl;

    /**
     * All whitespace is removed so the callback patterns can be matched without regard to
     * formatting; the shadow keeps only the latest evaluation, so each callback replaces the one
     * before it.
     */
    static String js(WebView page) {
        return String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).replaceAll("\\s+", "");
    }

    /** The page's calls into the native side, on the interface the bridge registered. */
    static EkwJsBridge jscomm(WebView page) {
        // Calling send(name, json) on this object stands in for the page calling the native side.
        return (EkwJsBridge) shadowOf(page).getJavascriptInterface("jscomm");
    }

    static byte[] speech(String name) throws Exception {
        // Resources come from the test classpath under /speech/.
        byte[] wav = Files.readAllBytes(Paths.get(RaceJobsTest.class.getResource("/speech/" + name).toURI()));
        // The first 44 bytes, the size of a canonical WAV header, are dropped, leaving the raw PCM
        // the recorder should hear.
        return Arrays.copyOfRange(wav, 44, wav.length);
    }

    /** Each recording (AudioRecord) hears the audio once, then silence. */
    private void feed(byte[] audio) {
        // Reset here so a wait on fed cannot be satisfied by the count left over from the previous
        // feed.
        fed = 0;
        // A one-element array because the callback cannot reassign a captured local; it remembers
        // which AudioRecord read last.
        Object[] current = {null};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // A read from a different AudioRecord starts the audio again from byte 0, which is
                // how each recording hears the audio once.
                if (current[0] != record) {
                    current[0] = record;
                    fed = 0;
                }
                // Clamped to what is left, so once the audio is used up n is 0 and reads return no
                // bytes. For example, 64000 bytes read in chunks of 3200 are used up after 20
                // reads, with fed at 64000.
                int n = Math.max(0, Math.min(size, audio.length - fed));
                System.arraycopy(audio, fed, buffer, offset, n);
                fed += n;
                return n;
            }
        });
    }

    private RaceChallengeAct challenge(Intent intent) {
        // Granted before the activity is built so it does not ask; tests that check the refusal
        // path deny the permission afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(RaceChallengeAct.class, intent).setup().get();
    }

    private Intent exam() {
        return new Intent(app, RaceChallengeAct.class).putExtra("id", "R1").putExtra("url", PAGES + "race/exam?stageId=S11&raceId=R1").putExtra("newJsGobackKey", false);
    }

    /** One answer as the page asks for it: startRecord, the reading, endRecord; gives what the page gets back. */
    private String answer(WebView page, byte[] audio, String text) throws Exception {
        // The source is installed before startRecord so the recording reads this audio from its
        // first byte.
        feed(audio);
        // The text is put into the JSON without escaping, so it must not contain a quote; the
        // engine-error test passes a single space.
        jscomm(page).send("startRecord", "{\"id\":\"q1\",\"model_id\":\"m1\",\"race_id\":\"R1\",\"stage_id\":\"S11\",\"engine_type\":0,\"answer_time\":20,\"text\":\"" + text + "\"}");
        // A recordErrorCb ends the answer at once and is returned as it is, with no endRecord
        // sent.
        await(() -> js(page).startsWith("startRecordCb") || js(page).startsWith("recordErrorCb"));
        if (js(page).startsWith("startRecordCb")) {
            // endRecord is held back until every byte has been read, so the score covers the whole
            // reading and not only a part of it.
            await(() -> fed >= audio.length);
            jscomm(page).send("endRecord", "{\"id\":\"q1\"}");
            await(() -> js(page).startsWith("endRecordCb"));
        }
        return js(page);
    }

    static int score(String endRecordCb) throws Exception {
        // Keeps the data object that sits just before ,"recordFilePath; the lazy match stops at
        // the first closing brace followed by that key. If the pattern fails, replaceAll returns
        // the callback unchanged and the JSON parse throws, failing the test.
        return new JSONObject(endRecordCb.replaceAll("^endRecordCb\\(\\{id:q1,data:(\\{.*?\\}),\"recordFilePath.*", "$1")).getInt("score");
    }

    @Test
    public void raceTabListsMyRacesAndOpensAStage() throws Exception {
        // This account is in a grade with races, so the list fills and the account confirmation
        // dialog appears.
        signIn("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RaceMainFragment tab = (RaceMainFragment) main.getSupportFragmentManager().findFragmentByTag("race");
        RecyclerView list = tab.getView().findViewById(R.id.recycle_view);
        // More than two rows are needed for the third-row click, and the wait skips past the
        // loading dialog so the next assertion sees the confirmation dialog that follows it.
        await(() -> list.getAdapter().getItemCount() > 2 && !dialog().equals("载入中..|"));
        assertEquals("请确认你的账号信息|张三|zhangsan|海淀实验小学|五年级3班|确认无误|", dialog());
        click(R.id.tv_ok);
        String rows = texts(main);
        assertTrue(rows, rows.matches(".*\\|春季英语口语竞赛\\|初赛\\|新\\|.*\\|开始测评\\|复赛\\|机房\\|新\\|.*\\|测评尚未开始\\|寒假英语朗读挑战\\|决赛\\|.*\\|查看榜单\\|.*"));

        // The active network is saved here so it can be restored after the offline click.
        android.net.ConnectivityManager network = main.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the row click is expected to show the no-network toast and start
        // nothing.
        shadowOf(network).setActiveNetworkInfo(null);
        list.getChildAt(2).performClick();
        assertEquals(app.getString(R.string.no_net_hint), AppHost.toast());
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(network).setActiveNetworkInfo(online);
        list.getChildAt(2).performClick();
        // Getting the next started activity also takes it off the queue, so later checks in this
        // test start from an empty queue.
        Intent stage = shadowOf(main).getNextStartedActivity();
        assertEquals("R1 S11", stage.getStringExtra("id_race") + " " + stage.getStringExtra("id_stage"));
        // The student goes on into the stage's exam page (its answering time starts: the stage is no longer new);
        // back on the race tab, the list is loaded again.
        Robolectric.buildActivity(RaceDetailNewAct.class, stage).setup().pause();
        // Requesting the exam page with the common parameters starts the stage's answering time on
        // the server; the result is ignored.
        OkHttpUtils.get().url(BaseLanvifenWebViewAct.addUrlCommonDefaultParam(app, PAGES + "race/exam?stageId=S11&raceId=R1", null, null)).build().execute(IGNORE);
        // Lets the response callback run before the tab is switched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Leaving the race tab and coming back makes the list load again.
        main.findViewById(R.id.rb_main_course).performClick();
        main.findViewById(R.id.rb_main_race).performClick();
        // After the answering time starts, the first-round row shows a date instead of the new
        // badge, which is what this pattern waits for.
        await(() -> texts(main).matches(".*\\|初赛\\|\\d{4}年.*"));

        // Null is passed for the refresh layout argument; refresh reloads the first page and load
        // more then reaches the end of the list.
        tab.onRefresh(null);
        tab.onLoadMore(null);
        await(() -> texts(main).contains("没有更多了"));
        assertTrue(texts(main).contains("|查看榜单|没有更多了|"));
    }

    /** A student whose grade has no race: the empty view (the grade is changed and put back on the server). */
    @Test
    public void noRaceShowsTheEmptyView() throws Exception {
        signIn("13800000004");
        // Moves the account to grade 3, which has no race; the finally block puts grade 4 back
        // because the server is shared with the other tests.
        post("/user/updateinfo", new String[]{"gradeId"}, new String[]{"3"}, IGNORE);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            RaceMainFragment tab = (RaceMainFragment) main.getSupportFragmentManager().findFragmentByTag("race");
            await(() -> texts(main).contains(app.getString(R.string.race_center_mine_no_list)));
            // With no races the list itself is gone, not just empty.
            assertEquals(View.GONE, tab.getView().findViewById(R.id.recycle_view).getVisibility());
        } finally {
            post("/user/updateinfo", new String[]{"gradeId"}, new String[]{"4"}, IGNORE);
            // Gives the restoring post time to finish before the next test signs in.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void detailFromTheListAndFromItsDeepLink() throws Exception {
        signIn("13800000001");
        RaceDetailNewAct act = detail(detail("R1", "S11"));
        // The pattern allows any practised count from 0 to 9 because other tests add practice
        // records on the shared server.
        assertTrue(texts(act), texts(act).matches("客服\\|春季英语口语竞赛\\|初赛\\|竞赛介绍\\|竞赛规则\\|练习册\\|进行中\\|.*\\|共3套试卷，含20道题\\|已练习：\\d/3套\\|开始练习\\|进行中\\|.*\\|开始测评\\|"));
        act.findViewById(R.id.raceIntroduction).performClick();
        assertEquals("竞赛介绍|面向五年级学生的英语口语竞赛，分初赛与复赛。|", dialog());
        act.findViewById(R.id.raceRules).performClick();
        assertEquals("竞赛规则|每题录音一次，按发音、流利度和完整度评分。|", dialog());
        act.findViewById(R.id.tvService).performClick();
        // The service button opens a web page; only its url extra is checked.
        assertEquals(PAGES + "service/question", started(act).getStringExtra("url"));

        // A deep link that carries only a race id; the detail screen still finds the race and its
        // final stage.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ekwingrace://race?raceId=R2")).setClass(app, RaceDetailNewAct.class);
        RaceDetailNewAct linked = detail(link);
        assertEquals("客服|寒假英语朗读挑战|决赛|竞赛介绍|竞赛规则|决赛|恭喜，您已上榜|95.00 分|", texts(linked));

        // A race the server doesn't know shows the failure with its reason; the rules wait for data.
        RaceDetailNewAct unknown = Robolectric.buildActivity(RaceDetailNewAct.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ekwingrace://race?raceId=R9")).setClass(app, RaceDetailNewAct.class)).setup().get();
        // R9 is not on the server; the failure text carries the server's reason.
        await(() -> texts(unknown).contains("竞赛不存在"));
        unknown.findViewById(R.id.raceRules).performClick();
        // Clicking the rules button before data has loaded opens nothing, and the screen shows
        // only the failure view, its reason on a second line of one TextView.
        assertEquals("客服|加载失败\n竞赛不存在|重新加载|", texts(unknown));

        // After logging out, the same deep link shows the sign-in prompt instead of the race.
        CommonUtils.logout(app, false);
        RaceDetailNewAct out = Robolectric.buildActivity(RaceDetailNewAct.class, link).setup().get();
        assertEquals("账号未登录，请先登录|去登录|", dialog());
        click(R.id.ok);
        assertEquals(StuLoginMainAct.class.getName(), started(out).getComponent().getClassName());
    }

    /** The cards' practice and ranking pages; the practice page starts a race of its own (startRace). */
    @Test
    public void practiseAndRankingOpenTheirPages() throws Exception {
        signIn("13800000001");
        RaceDetailNewAct act = detail(detail("R1", "S11"));
        act.findViewById(R.id.tv_practice_at_once).performClick();
        Intent practice = started(act);
        // Both flags must be set on the practice intent.
        assertTrue(practice.getBooleanExtra("newJsType", false) && practice.getBooleanExtra("needRefresh", false));
        CommonWebAct web = Robolectric.buildActivity(CommonWebAct.class, practice).setup().get();
        WebView page = page(web.findViewById(R.id.act_common_wv));
        // The practice URL gains the common parameters, ending with the session token.
        assertTrue(loadedUrl, loadedUrl.startsWith(PAGES + "race/practice?raceId=R1&stageId=S11&product=student&os=Android&v=1.2&token="));
        // The page asks for a race of its own; its audio under videoUrls is downloaded before the
        // exam opens, after the mobile-network reminder is confirmed.
        jscomm(page).send("startRace", "{\"url\":\"" + PAGES + "race/exam?stageId=S11\",\"id\":\"R1\",\"retain\":true,\"videoUrls\":[\"" + CDN + "race/R1/S11/practice.mp3\"]}");
        await(() -> dialog().startsWith("2g、3g、4g网络提醒"));
        click(R.id.ok_tv);
        Intent exam = started(web);
        assertEquals(RaceChallengeAct.class.getName() + " R1 " + PAGES + "race/exam?stageId=S11", exam.getComponent().getClassName() + " " + exam.getStringExtra("id") + " " + exam.getStringExtra("url"));
        // The downloaded file is named from the stage id followed by the last part of its URL.
        assertTrue(new File(AppPaths.soundDir + "S11practice.mp3").length() > 0);

        RaceDetailNewAct r2 = detail(detail("R2", "S21"));
        ((RecyclerView) r2.findViewById(R.id.rvRace)).getChildAt(0).performClick();
        // Clicking the first card of the R2 final opens the ranking page for that race and stage.
        assertEquals(PAGES + "race/rank?stageId=S21&raceId=R2", started(r2).getStringExtra("url"));
    }

    @Test
    public void challengeFromTheStageCardScoresTheReadingForThePage() throws Exception {
        signIn("13800000001");
        RaceDetailNewAct act = detail(detail("R1", "S11"));
        act.findViewById(R.id.tv_race_at_once).performClick();
        // Either entry text is accepted: the first one when this stage's countdown has not started
        // yet, the other when an earlier test on the shared server already started it.
        assertTrue(dialog(), dialog().matches("提示\\|(首次进入答题将启动答题倒计时，您有30分钟的答题时间|答题倒计时在首次进入答题时已启动，目前大约还剩(30|29)分钟答题时间)，确定进入？\\|取消\\|确定\\|"));
        click(R.id.ok_tv);
        assertTrue(dialog().startsWith("2g、3g、4g网络提醒"));
        click(R.id.ok_tv);
        // The exam intent started by the detail page goes straight into an answering activity with
        // the microphone granted.
        RaceChallengeAct race = challenge(started(act));
        WebView page = page(race.findViewById(R.id.exam_wv));
        assertTrue(loadedUrl.startsWith(PAGES + "race/exam?stageId=S11&raceId=R1&product=student"));
        // After the finish handler runs, the last loaded URL is the javascript: call that sets the
        // page's offline flag.
        assertEquals("javascript:window.offline=false;", shadowOf(page).getLastLoadedUrl());
        // Load type 0 is sent here; the offline-upload and time-out tests send 1.
        jscomm(page).send("raceType", "{\"loadType\":\"0\"}");
        // Three answers in sequence on the same page; each one installs its own audio, and the
        // silent answer is 64000 zero bytes.
        String good = answer(page, speech("good.wav"), TEXT), poor = answer(page, speech("poor.wav"), TEXT), silence = answer(page, new byte[64000], TEXT);
        assertTrue(good, good.matches("endRecordCb\\(\\{id:q1,data:\\{.*\"details\":\\[\\{\"score\":\"\\d+\",\"text\":\"I\"}.*\"model_id\":\"m1\".*\"_from\":\"singsound\"},.*"));
        // The good reading must reach 85, the poor one must score at least 30 points lower, and
        // silence must score 0.
        assertTrue(score(good) + " " + score(poor), score(good) >= 85 && score(poor) <= score(good) - 30 && score(silence) == 0);
    }

    @Test
    public void engineErrorCancelAndARefusedMicrophone() throws Exception {
        signIn("13800000001");
        RaceChallengeAct race = challenge(exam());
        WebView page = page(race.findViewById(R.id.exam_wv));
        // A reading text of a single space makes the scorer fail, and the page gets an error
        // callback with code Other.
        assertEquals("recordErrorCb({\"id\":\"q1\",\"error_code\":\"Other\",\"param\":\"评分失败，请联系客服处理\"})", answer(page, speech("poor.wav"), " "));

        feed(speech("good.wav"));
        jscomm(page).send("startRecord", "{\"id\":\"q2\",\"model_id\":\"m1\",\"engine_type\":0,\"text\":\"" + TEXT + "\"}");
        await(() -> js(page).startsWith("startRecordCb({id:q2"));
        // After cancelRecord, no endRecordCb may arrive: the main looper is idled, real time
        // passes for background threads, and the looper is idled again before the check.
        jscomm(page).send("cancelRecord", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js(page).startsWith("startRecordCb({id:q2"));

        // Denied after the activity exists, so the next startRecord asks through the app's own
        // dialog.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        jscomm(page).send("startRecord", "{\"id\":\"q3\",\"text\":\"" + TEXT + "\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("提示|您需要开启录音权限，保障题目作答流程正常|拒绝|同意|", dialog());
        // Refusing shows the open-permission toast and closes the answering page.
        click(R.id.cancel_tv);
        assertEquals(app.getString(R.string.is_open_permission_str), ShadowToast.getTextOfLatestToast());
        assertTrue(race.isFinishing());
    }

    static String practised(Activity detail) {
        // Takes the practised count from the card text; if the text is missing, the whole screen
        // text comes back and parseInt throws.
        return texts(detail).replaceAll(".*已练习：(\\d+)/3套.*", "$1");
    }

    @Test
    public void realRaceWithOfflineSpeakingUploadsTheAnswer() throws Exception {
        signIn("13800000001");
        int before = Integer.parseInt(practised(detail(detail("R1", "S11"))));
        // Set before the answering page is built so its recordings are scored offline.
        EkwRaceApp.getInstance().getConfigMgr().getSoundEngineCfg().isRaceSpokenOffline = true;
        RaceChallengeAct race = challenge(exam());
        WebView page = page(race.findViewById(R.id.exam_wv));
        jscomm(page).send("raceType", "{\"loadType\":\"1\"}");
        String sent = answer(page, speech("good.wav"), TEXT);
        // The answer is uploaded under a path built from race, stage, user, model and question
        // ids, and the callback marks it as offline.
        assertTrue(sent, sent.matches("endRecordCb\\(\\{id:q1,data:\\{.*\"audioUrl\":\"" + CDN + "raceapp/uans/v1/R1/S11/10001_m1_q1_\\d+\\.wav\",\"model_id\":\"m1\",\"recordId\":\"\",.*\"offline\":true,\"use_uni\":true,\"_client\":\"and\",\"_from\":\"ekscore\"},\"recordFilePath\":\".*\",\"recordFileSize\":\"\\d+\"}\\)"));
        // The answer WAV holds the header and what the microphone heard, once, not a whole buffer for every read.
        assertEquals(44 + speech("good.wav").length, Long.parseLong(sent.replaceAll(".*\"recordFileSize\":\"(\\d+)\".*", "$1")));
        // One uploaded answer adds one practised set on the detail card.
        assertEquals(String.valueOf(before + 1), practised(detail(detail("R1", "S11"))));
    }

    /**
     * The %d fills the timestamp and the %s fills the sentence list; the tests put 60000, 2500 or
     * 5000 there, and the two smaller values lead to the time-up dialog in their tests.
     */
    private static final String DUBBING = "{\"id\":\"V1\",\"model_type\":\"dub\",\"video\":\"" + CDN + "race/R1/S11/clip.mp4\",\"videoImg\":\"" + CDN + "race/R1/S11/clip.jpg\","
            + "\"videoBg\":\"" + CDN + "race/R1/S11/clipbg.mp3\",\"vedioPlayNum\":1,\"title\":\"趣味配音\",\"subTitle\":\"看视频配音\",\"curProcess\":\"2\",\"totalProcess\":\"5\","
            + "\"text\":\"Reading\",\"timestamp\":\"%d\",\"sentence\":[%s]}";
    /**
     * The %d makes sentence ids s1, s2 and so on; every sentence reads TEXT.
     */
    private static final String SENTENCE = "{\"id\":\"s%d\",\"model_id\":\"V1\",\"text\":\"" + TEXT + "\",\"translation\":\"我喜欢早上读书。\",\"start\":\"0\",\"duration\":\"1000\","
            + "\"wait_time\":\"500\",\"answer_time\":\"3000\",\"engine_type\":0}";

    /**
     * Robolectric's media player shadow needs registered info for a data source before it can play
     * it; here the file in soundDir named by the URL's tail is given the duration in ms.
     */
    private void playable(String url, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppPaths.soundDir + com.lanvifen.utils.CodeGenUtil.extractUrlTail(url)), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** startVideoRecord: the clip is watched, each sentence is read within its answer time, the scores go back as endVideoRecord. */
    @Test
    public void dubbingItemIsWatchedRecordedAndHandedBack() throws Exception {
        signIn("13800000001");
        playable(CDN + "race/R1/S11/clip.mp4", 1000);
        playable(CDN + "race/R1/S11/clipbg.mp3", 1000);
        RaceChallengeAct race = challenge(exam());
        WebView page = page(race.findViewById(R.id.exam_wv));
        feed(speech("good.wav"));
        // Two sentences, so two scored entries are expected in the handed-back list.
        jscomm(page).send("startVideoRecord", String.format(DUBBING, 60000, String.format(SENTENCE, 1) + "," + String.format(SENTENCE, 2)));
        await(() -> texts(race).contains("剩余时间："));
        // The native dubbing view shows title, progress 2 of 5, the sentence, its translation and
        // a countdown under ten seconds.
        assertTrue(texts(race), texts(race).matches("趣味配音\\|.*看视频配音\\|2\\|/5\\|Reading\\|" + TEXT + "\\|我喜欢早上读书。\\|剩余时间：00:0\\d\\|"));
        await(() -> js(page).startsWith("endVideoRecord"));
        // The pattern has to match the whole callback; otherwise the string is left as it is and
        // the JSON parse fails.
        JSONObject dubbed = new JSONObject(js(page).replaceAll("^endVideoRecord\\(\\{id:V1,data:(.*)}\\)$", "$1"));
        assertEquals("dub V1 s1 s2", dubbed.getString("model_type") + " " + dubbed.getString("model_id") + " "
                + dubbed.getJSONArray("ques_list").getJSONObject(0).getString("ques_id") + " " + dubbed.getJSONArray("ques_list").getJSONObject(1).getString("ques_id"));
        assertTrue(dubbed.toString(), dubbed.getJSONArray("ques_list").getJSONObject(0).getInt("score") >= 85 && dubbed.getJSONArray("ques_list").getJSONObject(1).getInt("score") >= 85);
        // The toast that ends the dubbing item.
        assertEquals("本题配音结束", AppHost.toast());
    }

    @Test
    public void realRaceAnswerTimeRunsOut() throws Exception {
        signIn("13800000001");
        RaceChallengeAct race = challenge(exam());
        WebView page = page(race.findViewById(R.id.exam_wv));
        jscomm(page).send("raceType", "{\"loadType\":\"1\"}");
        // Load type 1 with the 2500 value and one sentence leads to the time-up dialog.
        jscomm(page).send("startVideoRecord", String.format(DUBBING, 2500, String.format(SENTENCE, 1)));
        await(() -> texts(race).contains("|剩余1分钟|"));
        // Back during a real race asks for confirmation instead of leaving.
        race.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertEquals("提醒|退出后，将保存已完成题型的答题记录，确认退出吗？|取消|确定|", dialog());
        // Cancelling keeps the page, and the countdown carries on to the time-up dialog, whose
        // button closes the page.
        click(R.id.cancel_tv);
        await(() -> dialog().equals("时间已到|知道了|"));
        click(R.id.tv_ok);
        assertTrue(race.isFinishing());
    }

    /** A real race's second dubbing item gets its whole answer time: the first item's countdown is gone. */
    @Test
    public void secondDubbingItemKeepsItsAnswerTime() throws Exception {
        signIn("13800000001");
        playable(CDN + "race/R1/S11/clip.mp4", 1000);
        playable(CDN + "race/R1/S11/clipbg.mp3", 1000);
        RaceChallengeAct race = challenge(exam());
        WebView page = page(race.findViewById(R.id.exam_wv));
        jscomm(page).send("raceType", "{\"loadType\":\"1\"}");
        feed(speech("good.wav"));
        jscomm(page).send("startVideoRecord", String.format(DUBBING, 60000, String.format(SENTENCE, 1)));
        await(() -> js(page).startsWith("endVideoRecord"));
        // The second item is sent only once the web view is visible again, after the first item's
        // native view has finished.
        await(() -> race.findViewById(R.id.exam_wv).getVisibility() == View.VISIBLE);
        jscomm(page).send("startVideoRecord", String.format(DUBBING, 5000, String.format(SENTENCE, 2)));
        // No time-up dialog may show within 3000 ms of the second item; AppHost.await gives false
        // when the condition has not come true in that time.
        assertFalse(AppHost.await(() -> dialog().equals("时间已到|知道了|"), 3000));
        // The second item's own countdown still brings the dialog later.
        await(() -> dialog().equals("时间已到|知道了|"));
    }

    /**
     * playVideo: RaceVideoFrag plays the item and tells the page videoEnd, or videoError when it can't be played;
     * recordVideo: the reading over the muted item is scored and handed back as videoRecordEnd.
     */
    @Test
    public void nativeVideoItemPlaysOrIsReadAlong() throws Exception {
        signIn("13800000001");
        playable(CDN + "race/R1/S11/item.mp4", 1500);
        // An empty S11item.mp4, named from the stage id and the URL's tail, is placed in soundDir
        // before the page asks for the item.
        new File(AppPaths.soundDir).mkdirs();
        new File(AppPaths.soundDir + "S11item.mp4").createNewFile();
        RaceChallengeAct race = challenge(exam());
        WebView page = page(race.findViewById(R.id.exam_wv));
        // Two arguments: the item id, reused through %1$s as the record id, and the file stem in
        // the URL.
        String item = "{\"id\":\"%s\",\"title\":\"看视频\",\"url\":\"" + CDN + "race/R1/S11/%s.mp4\",\"text\":{\"title\":\"Watch it\",\"process\":{\"cur\":\"1\",\"total\":\"3\"}},"
                + "\"record\":{\"id\":\"%1$s\",\"model_id\":\"M2\",\"race_id\":\"R1\",\"stage_id\":\"S11\",\"text\":\"" + TEXT + "\"}}";
        jscomm(page).send("playVideo", String.format(item, "v1", "item"));
        await(() -> texts(race).contains("看视频|Watch it|1|/3|"));
        // When playback ends the page gets videoEnd and the native container is hidden.
        await(() -> js(page).equals("videoEnd({id:v1})"));
        assertEquals(View.GONE, race.findViewById(R.id.fl_container).getVisibility());
        // broken.mp4 has no registered media info, so playback fails and the page gets videoError.
        jscomm(page).send("playVideo", String.format(item, "v2", "broken"));
        await(() -> js(page).equals("videoError({id:v2})"));

        // The reading over the item needs a duration from the metadata retriever; 3500 ms is
        // registered for the local file.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(AppPaths.soundDir + "S11item.mp4"), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3500");
        feed(speech("good.wav"));
        jscomm(page).send("recordVideo", String.format(item, "v3", "item"));
        await(() -> js(page).startsWith("videoRecordEnd"));
        JSONObject read = new JSONObject(js(page).replaceAll("^videoRecordEnd\\(\\{id:v3,data:(.*)}\\)$", "$1"));
        // The result carries the record's model id, M2, and a score of at least 85.
        assertTrue(read.toString(), read.getString("model_id").equals("M2") && read.getInt("score") >= 85);
        assertEquals(View.GONE, race.findViewById(R.id.fl_container).getVisibility());
    }

    /** recordVideo on a first answer: the student agrees to the microphone and the reading is scored. */
    @Test
    public void readAlongAfterAgreeingToTheMicrophone() throws Exception {
        signIn("13800000001");
        playable(CDN + "race/R1/S11/item.mp4", 1500);
        new File(AppPaths.soundDir).mkdirs();
        new File(AppPaths.soundDir + "S11item.mp4").createNewFile();
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(AppPaths.soundDir + "S11item.mp4"), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "3500");
        RaceChallengeAct race = challenge(exam());
        // Denied after the activity is built, so the recordVideo request brings up the app's
        // permission dialog.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        WebView page = page(race.findViewById(R.id.exam_wv));
        feed(speech("good.wav"));
        jscomm(page).send("recordVideo", "{\"id\":\"v3\",\"title\":\"看视频\",\"url\":\"" + CDN + "race/R1/S11/item.mp4\",\"text\":{\"title\":\"Watch it\",\"process\":{\"cur\":\"1\",\"total\":\"3\"}},"
                + "\"record\":{\"id\":\"v3\",\"model_id\":\"M2\",\"race_id\":\"R1\",\"stage_id\":\"S11\",\"text\":\"" + TEXT + "\"}}");
        await(() -> dialog().equals("提示|您需要开启录音权限，保障题目作答流程正常|拒绝|同意|"));
        // Granted before Agree is clicked, so the recording can start at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(R.id.ok_tv);
        await(() -> js(page).startsWith("videoRecordEnd"));
        assertTrue(js(page), new JSONObject(js(page).replaceAll("^videoRecordEnd\\(\\{id:v3,data:(.*)}\\)$", "$1")).getInt("score") >= 85);
    }

    /** localVideoPlay: the sentences are composed over the background track and the dubbing plays. */
    @Test
    public void composedDubbingIsPlayed() throws Exception {
        signIn("13800000001");
        // The clip, the background track and the composed track each get 2500 ms of media info so
        // they can be prepared.
        for (String name : new String[]{"V9clip.mp4", "V9bg.mp3", "V9V9bg.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppPaths.soundDir + name), new ShadowMediaPlayer.MediaInfo(2500, 0));
        }
        CommonWebAct web = Robolectric.buildActivity(CommonWebAct.class, new Intent(app, CommonWebAct.class).putExtra("url", PAGES + "race/practice")).setup().get();
        WebView page = page(web.findViewById(R.id.act_common_wv));
        String video = "{\"id\":\"V9\",\"type\":\"2\",\"video\":\"" + CDN + "race/V9/clip.mp4\",\"videoBg\":\"" + CDN + "race/V9/bg.mp3\",\"videoImg\":\"" + CDN + "race/V9/cover.png\","
                + "\"sentence\":[{\"audioUrl\":\"" + CDN + "race/V9/s1.wav\",\"start\":\"200\",\"duration\":\"800\"},{\"audioUrl\":\"" + CDN + "race/V9/s2.wav\",\"start\":\"1500\",\"duration\":\"500\"}]}";
        jscomm(page).send("localVideoPlay", video);
        File composed = new File(AppPaths.soundDir + "V9V9bg.mp3");
        // A nonzero data size in the header is taken as the sign that the composed WAV has been
        // written and closed.
        await(() -> dataSize(composed) > 0);
        // The track ends with the last sentence (1500 + 500 ms), and that sentence starts at 1500 ms to the sample.
        assertEquals(2000 * 32 + " " + (44 + 2000 * 32), dataSize(composed) + " " + composed.length());
        // 32 bytes per ms as 16-bit samples gives 16 samples per ms; the PCM after the 44-byte
        // header is read as little-endian shorts.
        java.nio.ShortBuffer pcm = java.nio.ByteBuffer.wrap(Files.readAllBytes(composed.toPath()), 44, 2000 * 32).slice().order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Sample 24000 (1500 × 16) is where the second sentence starts: the sample just before it
        // is silent and the one just after it is not.
        assertTrue(pcm.get(1500 * 16 - 1) == 0 && pcm.get(1500 * 16 + 1) != 0);
        StringBuilder loud = new StringBuilder();
        // Twenty windows of 100 ms, each 1600 samples; a window counts as loud when its summed
        // amplitude exceeds 1,600,000, a mean of 1000 per sample.
        for (int ms = 0; ms < 2000; ms += 100) {
            long energy = 0;
            for (int i = ms * 16; i < (ms + 100) * 16; i++) energy += Math.abs(pcm.get(i));
            loud.append(energy > 100 * 16 * 1000 ? 1 : 0);
        }
        // Windows 2 to 9 hold the first sentence (200 ms plus 800 ms), windows 10 to 14 are the
        // gap, and windows 15 to 19 hold the second sentence (1500 ms to 2000 ms).
        assertEquals("00111111110000011111", loud.toString());
        // The dubbing plays in the fragment tagged fullframent.
        assertTrue(web.getFragmentManager().findFragmentByTag("fullframent").isVisible());
    }

    /** A WAV's data size from its header: 0 until the writer has closed the file. */
    static int dataSize(File wav) {
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(wav, "r")) {
            // Byte 40 is where a canonical 44-byte WAV header keeps the data chunk size.
            in.seek(40);
            // WAV fields are little-endian while readInt reads big-endian, so the bytes are
            // reversed.
            return Integer.reverseBytes(in.readInt());
        } catch (java.io.IOException e) {
            // A missing file or a file too short to reach byte 44 gives 0, which keeps the await
            // polling.
            return 0;
        }
    }

    private Intent raceFace() {
        // The result code the activity returns is the requestCode extra, 6; faceCb and the ids go
        // in the face entity.
        return new Intent(app, FaceLivenessExpActivity.class).putExtra("collectState", "2").putExtra("requestCode", 6)
                .putExtra("faceEntity", new RaceCollectFaceEntity("R1", "S11", "M1", "1", "", "faceCb")).putExtra("compareId", "C7").putExtra("stageId", "S11");
    }

    /**
     * The data card's face, from the me tab, is stored; then a race face (a mode nothing in this version
     * starts) is compared with it; Back is ignored in a race.
     */
    @Test
    public void faceForTheDataCardThenForARace() throws Exception {
        signIn("13800000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rb_main_me).performClick();
        main.findViewById(R.id.item_face_collect).performClick();
        Activity card = AppHost.follow(FaceLivenessExpActivity.class);
        // Face status 2 on the user info means the data card's face has been stored.
        await(() -> "2".equals(EkwRaceApp.getInstance().getUserInfoManager().getUserInfo().faceStatus));
        assertEquals("人脸上传成功|", texts(card));
        card.onBackPressed();
        // Back on the data card face screen finishes it with the requestCode extra as its result
        // code.
        assertTrue(card.isFinishing() && shadowOf(card).getResultCode() == card.getIntent().getIntExtra("requestCode", 0));
        Activity race = Robolectric.buildActivity(FaceLivenessExpActivity.class, raceFace()).setup().get();
        race.onBackPressed();
        // Back is ignored at first; the race face screen finishes later on its own, once the
        // comparison is done.
        assertFalse(race.isFinishing());
        await(race::isFinishing);
        Intent result = shadowOf(race).getResultIntent();
        assertEquals(6, shadowOf(race).getResultCode());
        // The uploaded face path is built from race, stage, user, model and the entity's fourth
        // field, with a numeric suffix.
        assertTrue(result.getStringExtra("faceOssUrl"), result.getStringExtra("faceOssUrl").matches(CDN + "raceapp/rface/v1/R1/S11/10001_1_M1_\\d+\\.jpg"));
        // isForbidden defaults to true here, so the check passes only when the activity sets it to
        // false.
        assertTrue(result.getStringExtra("coastTime").matches("\\d+") && !result.getBooleanExtra("isForbidden", true));
    }

    @Test
    public void raceFaceWithoutAStoredFaceFails() throws Exception {
        // This account has no stored face, so the comparison cannot succeed.
        signIn("13800000004");
        Activity race = Robolectric.buildActivity(FaceLivenessExpActivity.class, raceFace()).setup().get();
        await(race::isFinishing);
        // A failed comparison gives an empty face URL and no elapsed time.
        assertEquals("", shadowOf(race).getResultIntent().getStringExtra("faceOssUrl"));
        assertNull(shadowOf(race).getResultIntent().getStringExtra("coastTime"));
    }
}
