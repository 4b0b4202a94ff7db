/*
 * Hosts a web answering page and, when the page asks for a video dubbing question, switches to a
 * native player that plays the clip a set number of times, then replays each sentence, waits,
 * records the learner and gathers a result per sentence before handing the combined results back
 * to the page. The page drives the native side through customizedLocalEvent and receives outcomes
 * through webView.send callbacks. Recording goes either through the local recorder followed by an
 * upload, when the race is real and offline speaking is configured, or through the scoring engine.
 * Both paths end in handleRecordResult or showRecordError. Shared fields such as currentEntity,
 * sentenceIndex, playState and videoMode tie these steps together, and a one-second timer feeds
 * the remaining-time label for real races.
 */
package com.lanvifen.race.activity.racehome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.ekwplugins.jsbridge.EkwWebViewBase;
import com.lanvifen.ekwplugins.jsbridge.x5.EkwX5WebView;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.engine.altemex.AltemexEngine;
import com.lanvifen.plugins.utils.GsonUtils;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.R;
import com.lanvifen.race.base.BaseLanvifenWebViewAct;
import com.lanvifen.race.base.NetWorkAct;
import com.lanvifen.race.base.RaceBaseFragment;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.customview.PlayerProgressBar;
import com.lanvifen.race.customview.dialog.CommonDialog;
import com.lanvifen.race.customview.dialog.SwitchDialog;
import com.lanvifen.race.entity.RaceDubbingEntity;
import com.lanvifen.race.entity.RaceSwitchNative;
import com.lanvifen.race.entity.RaceVideoEntity;
import com.lanvifen.race.entity.Record;
import com.lanvifen.race.entity.SubmitRecordEntity;
import com.lanvifen.race.entity.TempEntity;
import com.lanvifen.race.entity.WordsDetailEntity;
import com.lanvifen.race.http.OraltrainingDownLoadDialog;
import com.lanvifen.race.http.okhttp.NetWorkRequest;
import com.lanvifen.race.http.okhttp.NetWorkUtil;
import com.lanvifen.race.mediaplayer.ComposeUtil;
import com.lanvifen.race.mediaplayer.decoder.AudioFragment;
import com.lanvifen.race.player.CustomVVP;
import com.lanvifen.race.player.PlayerCallbackImp;
import com.lanvifen.race.player.TimeFragment;
import com.lanvifen.race.provider.XmlParseUtil;
import com.lanvifen.race.utils.AudioRecordUtil;
import com.lanvifen.race.utils.SoundPoolUtil;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.EngineErrorUtils;
import com.lanvifen.race.utils.KeyboardMonitor;
import com.lanvifen.race.utils.LocalFileUtils;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.race.utils.OssUploader;
import com.lanvifen.race.utils.RecordUtils;
import com.lanvifen.race.utils.TimeUtils;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.race.utils.ZhugeTracker;
import com.lanvifen.utils.CodeGenUtil;
import com.lanvifen.utils.JsonUtil;
import com.lanvifen.utils.StringUtils;
import com.lanvifen.utils.ToastUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 在线答题页面：加载网页，
 * 切换到视频配音题时显示客户端原生页面。
 * </p>
 */
public class RaceChallengeAct extends BaseLanvifenWebViewAct implements AltemexEngine.AltemexAsyncCb, NetWorkAct.NetCallback, RaceBaseFragment.FragmentHostCallback, NetWorkRequest.OSSUploadCallback {
    /**
     * Sample payload in the shape setLocalCache parses: top-level video, cover, background audio
     * and progress fields, plus a sentence array whose start, duration, wait_time and answer_time
     * values are in milliseconds, the unit that CountDownTimer and postDelayed take when they
     * receive them.
     */
    public static final String json =
            "{\"id\":\"2342\",\"video\":\"http://cdn.app-host.example/acpf/data/upload/base/2016/12/01/583fe066afe1c.mp4\","
                    + "\"videoImg\":\"http://cdn.app-host.example/acpf/data/upload/base/2016/12/01/583fe066afe1c.jpg\","
                    + "\"videoBg\":\"http://cdn.app-host.example/acpf/data/upload/expand/2016/12/01/583fe286329d9.mp3\","
                    + "\"vedioPlayNum\":1,\"title\":\"灰太狼\",\"subTitle\":\"趣味配音\",\"curProcess\":\"22\",\"totalProcess\":\"50\",\"barHeight\":\"64\",\"introAudio\":\"http:\","
                    + "\"text\":\"Mr. Peabody & Sherman\","
                    + "\"translation\":\"天才眼镜狗\","
                    + "\"waitTime\":\"4000\","
                    + "\"timestamp\":\"123434243242\","
                    + "\"sentence\":["
                    + "{\"id\":\"3058667\","
                    + "\"model_id\":\"344702\","
                    + "\"text\":\"So without a family of my own, I dedicated myself to the pursuit of knowledge, culture, and athletics.\","
                    + "\"translation\":\"因为没有家人，所以我开始追求知识，文化，运动\","
                    + "\"url\":\"\","
                    + "\"start\":\"380\","
                    + "\"duration\":\"8300\","
                    + "\"wait_time\":\"4000\","
                    + "\"type\":\"1\","
                    + "\"orders\":\"1\","
                    + "\"real_txt\":\"So without a family of my own, I dedicated myself to the pursuit of knowledge, culture, and athletics.\","
                    + "\"answer_time\":\"8300\","
                    + "\"desc_pic\":\"\"},"
                    + "{\"id\":\"3058668\","
                    + "\"model_id\":\"344702\","
                    + "\"text\":\"I received my degree at Harvard.\","
                    + "\"translation\":\"我拿到了哈佛文凭\","
                    + "\"url\":\"\","
                    + "\"start\":\"10600\","
                    + "\"duration\":\"1880\","
                    + "\"type\":\"1\","
                    + "\"orders\":\"2\","
                    + "\"real_txt\":\"I received my degree at Harvard.\","
                    + "\"wait_time\":\"4000\","
                    + "\"answer_time\":\"1880\","
                    + "\"desc_pic\":\"\"},"
                    + "{\"id\":\"3058669\","
                    + "\"model_id\":\"344702\","
                    + "\"text\":\"And then I devoted myself to helping mankind. I pioneered new techniques in alternative energy.\","
                    + "\"translation\":\"然后我致力于帮助人类，我是研究可替代能源技术方面的先驱人物\","
                    + "\"url\":\"\","
                    + "\"start\":\"15580\","
                    + "\"duration\":\"5720\","
                    + "\"type\":\"1\","
                    + "\"orders\":\"3\","
                    + "\"real_txt\":\"And then I devoted myself to helping mankind. I pioneered new techniques in alternative energy.\","
                    + "\"wait_time\":\"4000\","
                    + "\"answer_time\":\"5720\","
                    + "\"desc_pic\":\"\"},"
                    + "{\"id\":\"3058670\","
                    + "\"model_id\":\"344702\","
                    + "\"text\":\"Resolve geo-political conflicts around the globe.\","
                    + "\"translation\":\"解决全球地缘政治争端\","
                    + "\"url\":\"\","
                    + "\"start\":\"24900\","
                    + "\"duration\":\"2820\","
                    + "\"type\":\"1\","
                    + "\"orders\":\"4\","
                    + "\"real_txt\":\"Resolve geo-political conflicts around the globe.\","
                    + "\"wait_time\":\"4000\","
                    + "\"answer_time\":\"2820\","
                    + "\"desc_pic\":\"\"},"
                    + "{\"id\":\"3058671\","
                    + "\"model_id\":\"344702\","
                    + "\"text\":\"And in my spare time, I invented the fist bump, planking, tear away pants.\","
                    + "\"translation\":\"空余时间   我发明了击拳 平板支撑 撕裂裤子\","
                    + "\"audio\":\"\","
                    + "\"start\":\"30960\","
                    + "\"duration\":\"3680\","
                    + "\"type\":\"1\","
                    + "\"orders\":\"5\","
                    + "\"real_txt\":\"And in my spare time, I invented the fist bump, planking, tear away pants.\","
                    + "\"wait_time\":\"4000\","
                    + "\"answer_time\":\"3680\","
                    + "\"desc_pic\":\"\"}"
                    + "]}";

    /**
     * Parsed dubbing question, set only in getLocalCache; its id, model_type, cover image and
     * timestamp are read later by getComposeParams, postPaymentResult, playNextStep and the
     * real-race timer.
     */
    private RaceSwitchNative raceSwitch;

    private RelativeLayout h5Layout;
    private RelativeLayout nativeLayout;
    private RelativeLayout recordLayout;
    private RelativeLayout extraLayout;
    private RelativeLayout uploadLayout;

    private ImageView ivTopIcon;
    private ImageView uploadStateIcon;

    private TextView subTitleText;
    private TextView sentenceCountText;
    private TextView sentenceText;
    private TextView totalCountText;
    private TextView curCountText;
    private TextView timeLeftText;

    private PlayerProgressBar playerProgress;
    private CustomVVP videoPlayer;
    private PlayerCallbackImp playerCallback;

    //视频答题fragment
    private FrameLayout fragmentContainer;
    private RaceVideoFrag videoFragment;

    private LinearLayout recordContent;
    private RelativeLayout jumpLayout;
    private TextView jumpTimeText;
    private TextView jumpText;
    private TextView uploadStatusText;
    private ProgressBar loadingProgress;
    private TextView dubbingEnText;
    private TextView dubbingZhText;

    /**
     * Holds the video URL and then the background audio URL, in the order setLocalCache adds them,
     * and is handed whole to downloadVideoFiles.
     */
    private ArrayList<String> urlList;
    /**
     * Sentences parsed from the payload's "sentence" array; in video mode each entry collects its
     * own recording result, and postPaymentResult reports every entry.
     */
    private ArrayList<TempEntity> sentences;
    private ArrayList<TimeFragment> timeFragments;
    private List<AudioFragment> audioFragments;

    private CountDownTimer countDownTimer;
    private AudioManager audioManager;

    //网页传过来的数据
    private String switchId = "";
    private String title = "";
    private String subTitle = "";
    private String totalProcess = "";
    private String curProcess = "";
    /**
     * The question whose recording or upload is in progress, set by startSentenceRecord or
     * showVideoFragment; its ids build upload keys, trace reports and the payloads of the web
     * callbacks.
     */
    private TempEntity currentEntity;

    /**
     * True between showVideoFragment and closeVideoFragment; onKeyDown checks it so that Back then
     * opens the exit confirmation instead of leaving the page.
     */
    private boolean fragmentShowing;
    private String videoUrl = "";
    private String localVideoPath = "";
    private String bgAudioUrl = "";
    private String bgAudioPath = "";
    /**
     * Path and byte size reported by the local recorder in onRecordFinish; endRecordCb echoes both
     * to the page, and the path is replaced by the renamed file after a successful upload.
     */
    private String recordFilePath = "";
    private String ossKey;
    private long recordFileSize;

    /**
     * Set by showErrorDialog; the next tap on the progress bar clears it and restarts recording of
     * the sentence at sentenceIndex.
     */
    private boolean needRetry;
    /**
     * True from getLocalCache until showWebView; while set, errors open native dialogs and results
     * are stored per sentence instead of being sent straight to the page.
     */
    private boolean videoMode;
    /**
     * True from record start until a result or error arrives, and also while dubbing is paused;
     * the real-race timer only writes the countdown into the title when this is false.
     */
    private boolean recordActive;
    /**
     * 0 while the whole video plays playTotal times, 1 during sentence-by-sentence dubbing;
     * onCompleted moves it to 1 and showNativePlayer puts it back to 0.
     */
    private int playState;
    /**
     * Index into sentences of the sentence being dubbed; handleRecordResult advances it and it can
     * reach sentenceCount once the last sentence is done.
     */
    private int sentenceIndex;
    private int sentenceCount;
    /**
     * playTotal is the payload's play count; playNextStep increments playedCount before each full
     * play, so with playTotal 2 the video plays at counts 1 and 2 and completion at count 2 starts
     * dubbing.
     */
    private int playTotal;
    private int playedCount;
    /**
     * Copied from the sentence's answer_time and passed to CountDownTimer, which reads it as
     * milliseconds, so 8300 gives an 8.3 second answer window.
     */
    private int answerSeconds;

    /**
     * Event names whose payloads are also sent to the analytics tracker; addLogToZhuGe replaces
     * the list with its comma-separated names.
     */
    private List<String> logEvents = new ArrayList<>();
    private Animation rotateAnim;

    private AudioRecordUtil recordManager = AudioRecordUtil.Companion.getInstance();
    private SoundPoolUtil soundPlayer = new SoundPoolUtil();
    private OssUploader ossUploader;

    /**
     * The recordVideo event sets it to "type_imitate_reading" so that the next result is sent as
     * videoRecordEnd and the fragment closes; after that result it becomes "type_others".
     */
    private String recordType;
    private OraltrainingDownLoadDialog composeDialog;
    private SwitchDialog tipDialog;
    private String intentUrl;
    private String composedPath;
    private CommonDialog exitDialog;
    private boolean freeSimulate = false;
    private String raceId;
    private KeyboardMonitor keyboardHelper;
    /**
     * Set when the page asks for the keyboard height while the keyboard is closed; the keyboard
     * listener sends the height on the next open and clears it.
     */
    private boolean keyboardPending;
    private NetWorkRequest netRequest;
    /**
     * X position of the last ACTION_DOWN on the native views; handleSwipe measures the horizontal
     * swipe distance from it.
     */
    private float touchStartX;

    public void showSpeechPro(TextView title_speak, boolean isShow) {
    }

    public static final String STATE_ON_PICFILE = "state_onPicFile";
    public static final String STATE_OSS = "state_oss";
    public static final String STATE_COLLECT = "state_collect";
    public static final String STATE_LOGIN_FAIL = "login_fail";
    public static final String STATE_BEGIN = "state_begin";
    public static final String STATE_END = "state_end";
    public static final String STATE_GETKEY = "state_getkey";

    //RenderView 设置
    public static final int RENDER_NONE = 0;
    //使用SurfaceView
    public static final int RENDER_SURFACE_VIEW = 1;

    //模拟答题
    public static final String RACE_TYPE_SIMULATE = "0";
    //正式互动答题
    public static final String RACE_TYPE_REAL = "1";
    //是否正式考试
    private boolean isRealRace = false;
    //每题配音过程中，是否离线
    private boolean offlineSpoken = false;
    //页面传入的类型，正式考试是1，模拟是0
    private String raceType = RACE_TYPE_SIMULATE;

    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Used as both the first delay and the period of the timer, so each tick counts one second of
     * elapsedTicks.
     */
    private long timerPeriod = 1 * 1000;
    //计时器是否已运行
    private boolean timerRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils2.logError(simpleName, "savedInstanceState" + "    " + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initProgressDialog() {
        super.initProgressDialog();
        setContentView(R.layout.act_race_challenge);
    }

    @Override
    protected void initViews() {
        // The order matters: extras come first, views are found next, and the listeners are bound
        // last because they attach to those views and to recordManager.
        super.initViews();
        readIntentExtras();
        findViews();
        bindListeners();
    }

    private void bindListeners() {
        // The native layout and the fragment container both feed handleTouch; returning true
        // consumes ACTION_DOWN, which is what lets ACTION_UP reach the same listener to finish a
        // swipe.
        nativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouch(event);
                return true;
            }
        });

        fragmentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handleTouch(event);
                return true;
            }
        });
        playerProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts after showErrorDialog has set needRetry, so ordinary taps on the
                // progress bar do nothing beyond tracking.
                if (needRetry) {
                    needRetry = false;
                    openRecordWithPermission(sentences.get(sentenceIndex));
                }
                TrackUtils.trackViewOnClick(v);
            }
        });
        jumpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the rest of the wait: onFinish is called by hand so the next step runs at
                // once, and the timer is then cancelled and dropped so that step cannot run a
                // second time.
                if (countDownTimer != null) {
                    countDownTimer.onFinish();
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                TrackUtils.trackViewOnClick(v);
            }
        });
        // Callbacks from the local recorder, used when buildCommonData is true. UI work is posted
        // with runOnUiThread, while the tracker event and the trace report are sent directly from
        // the callback.
        recordManager.setListener(new AudioRecordUtil.RecordCallback2() {
            @Override
            public void onRecordStart(String path) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyRecordStart();
                    }
                });
                //上报录音开始信息
                ZhugeTracker.getInstance().trackWithProperties(RaceChallengeAct.this, "Log_Record_Start",
                        new String[]{"rid", "sid", "localFilePath"},
                        new String[]{currentEntity.getRace_id(), currentEntity.getStage_id(), path});
                reqPostParams(AppPaths.traceReportUrl, new String[]{"rid", "sid", "type", "msg"},
                        new String[]{currentEntity.getRace_id(), currentEntity.getStage_id(), "trace-and",
                                "record start filePath=" + path}, 1, RaceChallengeAct.this, false);
            }

            @Override
            public void onRecordFinish(String filePath, long fileSize) {
                recordFilePath = filePath;
                recordFileSize = fileSize;
                LogUtils2.logError("AudioRecordUtil", "filePath=" + recordFilePath + " fileSize=" + recordFileSize + " raceId=" + currentEntity.getRace_id() + "   modelId=" + currentEntity.getModel_id());
                //上报录音成功信息
                ZhugeTracker.getInstance().trackWithProperties(RaceChallengeAct.this, "Log_Record_Success",
                        new String[]{"rid", "sid", "localFilePath", "fileSize"},
                        new String[]{currentEntity.getRace_id(), currentEntity.getStage_id(), filePath, String.valueOf(fileSize)});
                reqPostParams(AppPaths.traceReportUrl, new String[]{"rid", "sid", "type", "msg"},
                        new String[]{currentEntity.getRace_id(), currentEntity.getStage_id(), "trace-and",
                                "record success filePath=" + filePath + " fileSize=" + fileSize}, 1, RaceChallengeAct.this, false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Files under 100 bytes count as an empty recording and are reported as a
                        // retryable error instead of being uploaded.
                        if (fileSize < 100) {
                            showRecordError("Record", "录音异常，请重试（FILE IS NULL）");
                        } else if (currentEntity != null) {
                            // Tells the page the upload has begun, shows the spinning upload state
                            // and starts the upload; the outcome returns through onSuccess or
                            // onFailure with request code 154.
                            webView.send("startUploadCb", "{\"id\":\"" + currentEntity.getId() + "\" ,\"isUploading\": \"true\"}");
                            handleErrorJson("oss_uploading");
                            uploadAnswerAudio();
                        } else {
                            showRecordError("Record", "录音异常，请重试（ID IS NULL）");
                        }

                    }
                });
            }

            @Override
            public void onRecordError(String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showRecordError("Record", errorMsg);
                    }
                });
                //上报录音失败信息
                ZhugeTracker.getInstance().trackWithProperties(RaceChallengeAct.this, "Log_Record_Error",
                        new String[]{"rid", "sid", "errMsg"},
                        new String[]{currentEntity.getRace_id(), currentEntity.getStage_id(), errorMsg});
                reqPostParams(AppPaths.traceReportUrl, new String[]{"rid", "sid", "type", "msg"},
                        new String[]{currentEntity.getRace_id(), currentEntity.getStage_id(), "trace-and",
                                "record error: " + errorMsg}, 1, RaceChallengeAct.this, false);
            }
        });

        //键盘高度回调
        keyboardHelper = new KeyboardMonitor(this);
        // Only sends the height when the page asked for it while the keyboard was closed, and
        // clears keyboardPending so that later openings send nothing.
        keyboardHelper.setKeyboardListener(new KeyboardMonitor.KeyboardListener() {
            @Override
            public void onKeyboardStateChanged(boolean open) {
                if (open && keyboardPending) {
                    int keyBoardHeight = keyboardHelper.getKeyboardHeight();
                    webView.send("keyBoardHeightCb", "{\"keyBoardHeight\":\"" + keyBoardHeight + "\","
                            + "\"screenHeight\":\"" + TouchUtils.getScreenHeight(activity) + "\"}");
                    keyboardPending = false;
                }
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // If the "type" extra is absent, raceType becomes null and startRace can then only
            // return false when loadType is neither "1" nor "0".
            intentUrl = intent.getStringExtra("url");
            raceId = intent.getStringExtra("id");
            raceType = intent.getStringExtra("type");
            freeSimulate = intent.getBooleanExtra("isFreeSimulate", false);
        }
    }

    private void findViews() {
        rotateAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.icon_rorate);

        //Native和WebView
        h5Layout = (RelativeLayout) findViewById(R.id.rl_h5);
        nativeLayout = (RelativeLayout) findViewById(R.id.rl_native);
        recordLayout = (RelativeLayout) findViewById(R.id.rl_record);
        extraLayout = (RelativeLayout) findViewById(R.id.extra_layout);
        uploadLayout = (RelativeLayout) findViewById(R.id.upload);

        ivTopIcon = (ImageView) findViewById(R.id.iv_topIcon);
        uploadStateIcon = (ImageView) findViewById(R.id.iv_uploadState);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        subTitleText = (TextView) findViewById(R.id.tv_subTitle);
        sentenceCountText = (TextView) findViewById(R.id.tv_sentenceCount);
        sentenceText = (TextView) findViewById(R.id.tv_sentence);
        totalCountText = (TextView) findViewById(R.id.tv_totalCount);
        curCountText = (TextView) findViewById(R.id.tv_currentCount);
        playerProgress = (PlayerProgressBar) findViewById(R.id.playerProbar);
        timeLeftText = (TextView) findViewById(R.id.tv_timeLeft);

        //fragments
        fragmentContainer = (FrameLayout) findViewById(R.id.fl_container);

        recordContent = (LinearLayout) findViewById(R.id.ll_record_content);
        dubbingEnText = (TextView) findViewById(R.id.tv_race_dubing_en);
        dubbingZhText = (TextView) findViewById(R.id.tv_race_dubing_zh);
        jumpLayout = (RelativeLayout) findViewById(R.id.rl_jump);
        jumpTimeText = (TextView) findViewById(R.id.tv_jump_time);
        jumpText = (TextView) findViewById(R.id.tv_jump);

        //上传
        uploadStatusText = (TextView) findViewById(R.id.tv_upload_status);

        //网页和顶部导航栏
        webView = (EkwWebViewBase) findViewById(R.id.exam_wv);
        loadingView = findViewById(R.id.exam_loading_view);
        reloadView = findViewById(R.id.exam_again_loading_view);
        loadingImage = (ImageView) findViewById(R.id.loading_iv);
        reloadText = (TextView) findViewById(R.id.again_loading_tv);
        titleBar = findViewById(R.id.title_bg);
        titleText = (TextView) findViewById(R.id.title_text);
        backButton = (ImageView) findViewById(R.id.back_im);
        rightTitleText = (TextView) findViewById(R.id.title_tv_rigth);
        // The back arrow shows the exit confirmation instead of finishing directly, the same path
        // the hardware Back key takes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initWebListeners();
                TrackUtils.trackViewOnClick(v);
            }
        });

        // Hidden while the web page is shown; showNativePlayer makes it visible for the dubbing
        // screen.
        titleBar.setVisibility(View.GONE);
    }

    @Override
    protected void initData() {
        // The handler is created before anything else in initData because playback, recording
        // delays, composing and the real-race timer all post through it.
        initHandler();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        //初始化播放器
        loadInitialPage();
        // The page URL gets a type=1 parameter through addUrlCommonDefaultParam, and
        // onPageLoadStopped later injects the offline flag that readOfflineConfig loads here.
        pageUrl = addUrlCommonDefaultParam(activity, intentUrl, new String[]{"type"}, new String[]{"1"});
        //是否离线
        readOfflineConfig();
    }

    private void initHandler() {
        // Holds the activity through a weak reference, so messages that arrive after the activity
        // is collected are dropped.
        handler = new MessageHandler(this);
    }

    /**
     * 时间已到dialog
     */
    private void showTimeUpDialog() {
        // Returns early while a dialog is already showing, so repeated timer ticks at or below
        // zero remaining seconds do not stack time-up dialogs.
        if (tipDialog != null && tipDialog.isShowing()) {
            return;
        }
        countdownLabel = "00:00:00";
        videoPlayer.playPause();
        videoPlayer.setSeekProgress();
        // The dialog cannot be cancelled or dismissed by touching outside it; its only button
        // closes the page.
        tipDialog = new SwitchDialog(this, "时间已到", "知道了", new SwitchDialog.ButtonListener() {
            @Override
            public void onAction() {
                tipDialog.dismiss();
                finish();
            }
        });
        tipDialog.setCanceledOnTouchOutside(false);
        tipDialog.setCancelable(false);
        if (!isFinishing()) {
            tipDialog.show();
            pausePlayback();
        }
    }

    protected void uploadAnswerAudio() {
        // Example key: race 5, stage 7, user 9, model 11, question 13 at 1000 seconds gives
        // "raceapp/uans/v1/5/7/9_11_13_1000.wav"; sPrefix is that key without the model, question
        // and time part.
        String sPrefix = "raceapp/uans/v1/" + currentEntity.getRace_id() + "/" + currentEntity.getStage_id() + "/" + EkwRaceApp.getInstance().getUid() + "_";
        ossKey = "raceapp/uans/v1/" + currentEntity.getRace_id() + "/" + currentEntity.getStage_id() + "/" + EkwRaceApp.getInstance().getUid() + "_" + currentEntity.getModel_id() + "_" + currentEntity.getId() + "_" + System.currentTimeMillis() / 1000 + ".wav";
        ossUploader = new OssUploader(activity, this);
        // Request code 154 marks an answer-audio upload, which is how onSuccess and onFailure tell
        // it apart from the composed-audio upload using 144.
        ossUploader.upload(recordFilePath, 154, sPrefix, "answer_audio", currentEntity.getStage_id(), ossKey, true);
    }

    @Deprecated
    private void uploadComposedAudio() {
        // Uses request code 144, so its success runs playLocalVideo with the uploaded result.
        mNetWorkReq.ossUpload("https://common.app-host.example/getPass?", composedPath, 2, 144, this);
    }

    @Override
    public void onSuccess(String reqUrl, String result, int reqCode) {
        // Code 144 is the composed-audio upload: the progress dialog shown in onStart closes and
        // the dubbing result is sent with what the server returned.
        if (reqCode == 144) {
            dismissProgressDialog(144);
            try {
                playLocalVideo(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (reqCode == 154) {
                ZhugeTracker.getInstance().trackWithProperties(this, "Log_Upload_Record",
                        new String[]{"reqUrl", "status", "result"},
                        new String[]{reqUrl, "Success", result});
                try {
                    // The remote address parsed from the upload response becomes the audio URL of
                    // an offline result, so handleRecordResult builds its submission without an
                    // engine score.
                    String remoteUrl = XmlParseUtil.parseAvatar(result);
                    handleRecordResult(true, null, remoteUrl, null, null);
                    handleErrorJson("oss_upload_success");
                    //上传成功后将录音文件改名，并复制到音频目录
                    String tail = LocalFileUtils.getShortFileName(ossKey);
                    String oldName = recordFilePath;
                    String newName = AppPaths.recordDir + tail;
                    LocalFileUtils.renameFile(oldName, newName);
                    recordFilePath = AppPaths.recordDir + tail;
                    LocalFileUtils.copyFile(recordFilePath, AppPaths.soundDir + tail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void playLocalVideo(String url) {
        // Builds the dubbing submission from every sentence with the given compound audio, which
        // is empty on most paths, and sends it to the page as endVideoRecord keyed by the question
        // id.
        RaceDubbingEntity raceDubbingEntity = postPaymentResult(url);
        LogUtils2.logError("playVideoAndRecord", "=====1000=raceDubbingEntity=====:" + JsonUtil.toJson(raceDubbingEntity));
        webView.send("endVideoRecord", " {id:" + raceDubbingEntity.model_id + " ,data: " + GsonUtils.toJson(raceDubbingEntity) + "}");
        ToastUtil.getInstance().showCustomToast(activity, "本题配音结束", true);
        videoPlayer.setSeekProgress();
        // The web page returns one second later, which gives the "dubbing finished" toast time to
        // show before showWebView stops and clears the player.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoPlayer.setSeekProgress();
                showWebView();
            }
        }, 1000);
    }

    @Override
    public void onFailure(String reqUrl, String result, int reqCode) {
        if (reqCode == 154) {
            // A login failure reaches showRecordError under its own state, so the video-mode
            // dialog offers re-login instead of a retry.
            if (STATE_LOGIN_FAIL.equals(result)) {
                showRecordError(STATE_LOGIN_FAIL, "");
                ZhugeTracker.getInstance().trackWithProperties(this, "Log_Upload_Record",
                        new String[]{"reqUrl", "status", "errMsg"},
                        new String[]{reqUrl, "Failure", "login_fail " + result});
            } else {
                showRecordError("oss_upload", "上传失败，请重试");
                ZhugeTracker.getInstance().trackWithProperties(this, "Log_Upload_Record",
                        new String[]{"reqUrl", "status", "errMsg"},
                        new String[]{reqUrl, "Failure", "上传失败 " + result});
            }
        } else {
            // Any other failing request, including the composed-audio upload, still finishes the
            // question by sending the result with empty compound audio.
            playLocalVideo("");
        }
    }

    @Override
    public void onStart(int reqCode) {
        // Only the composed-audio upload shows the blocking "uploading" dialog; answer-audio
        // uploads show the inline upload state instead.
        if (reqCode == 144) {
            if (progressDialog != null) {
                progressDialog.setMessage("上传中...");
            }
            showProgressDialog(144);
        }
    }

    @Override
    public void onLoading(float down, int reqCode) {
    }

    @Override
    public void onReqSuccess(String results, int reqCode) {
    }

    @Override
    public void onReqFailure(int reqCode, String result, int stateCode) {
    }

    @Override
    public void onOssOrder(String str, int reqCode) {
    }


    private void readOfflineConfig() {
        // Offline speaking comes from the sound engine config; together with isRealRace it
        // decides, through buildCommonData, whether the local recorder and upload are used.
        offlineSpoken = EkwRaceApp.getInstance().getConfigMgr().getSoundEngineCfg().isRaceSpokenOffline;//离线录音状态
    }

    protected void initWebListeners() {
        try {
            String tip = "";
            // The wording depends on whether the race is real: a simulated race warns that nothing
            // is saved, a real one that finished question types are kept.
            if (!isRealRace) {
                tip = "退出后，将不保存答题记录，是否退出？";
            } else {
                tip = "退出后，将保存已完成题型的答题记录，确认退出吗？";
            }
            exitDialog = new CommonDialog(this, "提醒", tip, "确定", "取消", new CommonDialog.DialogClickListener() {
                @Override
                public void onDialogClick() {
                    exitDialog.dismiss();
                    // The page is told to update its time before the activity finishes, so it can
                    // store elapsed answering time.
                    webView.send("UPDATE_DO_TIME");
                    finish();
                }
            }, new CommonDialog.DialogClickListener() {
                @Override
                public void onDialogClick() {
                    exitDialog.dismiss();
                }
            });
            exitDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is only intercepted on the native dubbing screen or while the video fragment is
            // showing; on the plain web page it falls through to the base handling.
            if (nativeLayout.getVisibility() == View.VISIBLE || fragmentShowing) {
                initWebListeners();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPageLoadStarted(String url) {
        super.onPageLoadStarted(url);
    }


    @Override
    public void onPageLoadStopped(String url) {
        super.onPageLoadStopped(url);
        // After every load the page gets window.offline set from offlineSpoken, so the page knows
        // which recording mode the native side will use.
        webView.loadURL(String.format("javascript:" + "window.offline=" + offlineSpoken + ";"));
    }

    /**
     * 初始化视频播放器
     */
    protected void loadInitialPage() {
        // Sets up the player and its callbacks; the startVideoRecord event calls this again, which
        // creates a fresh PlayerCallbackImp for the same player.
        videoPlayer = (CustomVVP) findViewById(R.id.vvp);
        int mScreenWidth = TouchUtils.screenWidth;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) videoPlayer.getLayoutParams();
        // Keeps a 16:9 frame at full screen width, e.g. width 1080 gives height 1080 * 9 / 16 =
        // 607 after integer division.
        lp.height = mScreenWidth * 9 / 16;
        videoPlayer.setLayoutParams(lp);

        //设置隐藏控制面板按钮
        videoPlayer.setControllerState(false, false, false, false, false);
        videoPlayer.setImgBackVisible(false);
        videoPlayer.setImgBack2Hide(true);
        playerCallback = new PlayerCallbackImp(RaceChallengeAct.this, videoPlayer) {
            @Override
            public void onBack() {
                LogUtils2.logError("playerCallBack", "====onBack=======================");
            }

            @Override
            public void onCompleted() {
                super.onCompleted();
                LogUtils2.logError("playerCallBack", "=onCompleted==========================");
                // Completion only drives the flow in playState 0; in dubbing each sentence clip
                // ends without moving on, because that step comes from startRecordRunnable.
                if (playState == 0) {
                    // Fewer plays than playTotal replays the video; reaching playTotal switches to
                    // dubbing, resets to the first sentence and starts that sentence's wait
                    // countdown before showing it.
                    if (playedCount < playTotal) {
                        videoPlayer.setSeekProgress();
                        playNextStep();
                    } else if (playedCount == playTotal) {
                        ToastUtil.getInstance().showCustomToast(RaceChallengeAct.this, "播放完毕\n马上进入趣味配音", false);
                        jumpLayout.setVisibility(View.VISIBLE);
                        recordLayout.setVisibility(View.GONE);
                        uploadLayout.setVisibility(View.GONE);
                        playState = 1;
                        sentenceIndex = 0;
                        int waitTime = (int) sentences.get(sentenceIndex).getWait_time();
                        // Ticks at one hundredth of the wait, e.g. a 4000 ms wait updates the
                        // label every 40 ms; a wait below 100 ms gives a tick interval of zero.
                        countDownTimer = new CountDownTimer(waitTime, waitTime / 100) {
                            @Override
                            public void onTick(long l) {
                                jumpTimeText.setText(TimeUtils.formatMinuteSecond(l));
                            }

                            @Override
                            public void onFinish() {
                                jumpTimeText.setText("00:00");
                                jumpLayout.setVisibility(View.GONE);
                                recordLayout.setVisibility(View.GONE);
                                showNextSentence();
                            }
                        }.start();
                    }
                }
            }

            @Override
            public void onError() {
                super.onError();
                LogUtils2.logError("playerCallBack", "=onError==========================");
                // The toast appears only for failures during whole-video playback in native mode;
                // sentence clip errors are logged only.
                if (videoMode && playState == 0) {
                    ToastUtil.getInstance().showCustomToast(activity, "视频播放失败，请退出并清除缓存后重新下载视频", false);
                }
            }

            @Override
            public void onPlayPause() {
                super.onPlayPause();
                LogUtils2.logError("playerCallBack", "==onPlayPause=========================");
            }

            @Override
            public void onPlayStart() {
                super.onPlayStart();
                LogUtils2.logError("playerCallBack", "===onPlayStart========================");
            }

            @Override
            public void onSwitchScreenFull() {
                super.onSwitchScreenFull();
                LogUtils2.logError("playerCallBack", "==onSwitchScreenFull=========================");
            }

            @Override
            public void onSwitchScreenOriginal() {
                super.onSwitchScreenOriginal();
                LogUtils2.logError("playerCallBack", "===onSwitchScreenOriginal========================");
            }
        };
        videoPlayer.setPlayerCallback(playerCallback);//设置播放器回调
    }

    /**
     * 显示视频答题fragment
     */
    private void showVideoFragment(final String type, final String data) {
        // Builds the fragment on the UI thread, while the question ids are parsed from the same
        // JSON on the calling thread, so currentEntity can be set before the fragment is attached.
        jsBridge.resetMedia();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fragmentContainer.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                videoFragment = new RaceVideoFrag();
                bundle.putString("raceId", raceId);
                bundle.putString("data", data);
                bundle.putString("type", type);
                videoFragment.setArguments(bundle);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.fl_container, videoFragment);
                // commitAllowingStateLoss lets the transaction go through even when the activity
                // state has already been saved, instead of throwing.
                transaction.commitAllowingStateLoss();
                fragmentShowing = true;
            }
        });

        try {
            RaceVideoEntity entity1 = GsonUtils.fromJson(data, RaceVideoEntity.class);
            // Only the record ids are copied into a new currentEntity, enough for upload keys and
            // error callbacks; a parse failure leaves the previous currentEntity in place.
            Record record = entity1.getRecord();
            currentEntity = new TempEntity();
            currentEntity.setId(record.getId());
            currentEntity.setModel_id(record.getModel_id());
            currentEntity.setRace_id(record.getRace_id());
            currentEntity.setStage_id(record.getStage_id());
            // curProcess holds the question's position as text; switchSentence reads it and
            // refuses to go back when it is "1".
            curProcess = entity1.getText().getProcess().getCur();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 显示下一句话
     */
    private void showNextSentence() {
        // Shows the English text of the current sentence, parsed as HTML, with its translation,
        // then plays that sentence's clip; a null text is shown as empty.
        if (sentences == null) {
            return;
        }
        TempEntity tempEntity = sentences.get(sentenceIndex);
        if (tempEntity != null) {
            recordContent.setVisibility(View.VISIBLE);
            Spanned temp;
            // From Android N the flag-taking form of Html.fromHtml is used; older versions only
            // have the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                temp = tempEntity.getText() == null ? Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(tempEntity.getText(), Html.FROM_HTML_MODE_LEGACY);
            } else {
                temp = tempEntity.getText() == null ? Html.fromHtml("") : Html.fromHtml(tempEntity.getText());
            }
            dubbingEnText.setText(temp);
            dubbingZhText.setText(tempEntity.getTranslation());
        }
        playNextStep();
    }

    @Override
    protected void onRecordStarted() {
        super.onRecordStarted();
        // The engine path reports its start here, the offline engine through onStartAsy and the
        // local recorder through onRecordStart; all three meet in notifyRecordStart.
        notifyRecordStart();
    }

    @Override
    protected void onRecordResult(RecordResult recordResult, String usedEngineIp, String audioPath, String xmlPath) {
        super.onRecordResult(recordResult, usedEngineIp, audioPath, xmlPath);
        // An online engine result: isOffline is false and the RecordResult carries score, audio
        // URL and word details.
        handleRecordResult(false, "", "", recordResult, usedEngineIp);
    }

    @Override
    protected void onRecordError(String msg) {
        super.onRecordError(msg);
        LogUtils2.logError(simpleName, "onRecordError: --------------------->" + msg);
        showRecordError("Other", msg);
    }

    @Override
    public void onAsyncResult(final String audioPath, final String xmlPath, final String usedEngineIp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An offline engine result: the xml path is passed as msg1 and the audio path as
                // msg2, so handleRecordResult stores them as result and audio URLs.
                handleRecordResult(true, xmlPath, audioPath, null, usedEngineIp);
            }
        });
    }

    @Override
    public void onError(final String cause, final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRecordError("Other", cause);
            }
        });
    }

    @Override
    public void onStartAsy() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyRecordStart();
            }
        });
    }

    /**
     * Runs after a sentence clip has played for its duration, shows the wait countdown, then opens
     * the recording layout and starts recording that same sentence.
     */
    private Runnable startRecordRunnable = new Runnable() {
        @Override
        public void run() {
            final TempEntity tempEntity = sentences.get(sentenceIndex);
            int waitTime = (int) tempEntity.getWait_time();
            jumpLayout.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.GONE);
            // Same timing as the first wait: one hundred ticks over wait_time, so a 4000 ms wait
            // updates the label every 40 ms.
            countDownTimer = new CountDownTimer(waitTime, waitTime / 100) {
                @Override
                public void onTick(long l) {
                    jumpTimeText.setText(TimeUtils.formatMinuteSecond(l));
                }

                @Override
                public void onFinish() {
                    jumpTimeText.setText("00:00");
                    jumpLayout.setVisibility(View.GONE);
                    recordLayout.setVisibility(View.VISIBLE);
                    openRecordWithPermission(tempEntity);
                }
            }.start();
        }
    };

    /**
     * 处理录音结果
     */
    private void handleRecordResult(boolean isOffline, String msg1, String msg2, RecordResult recordResult, String usedEngineIp) {
        // Three outcomes: an imitate-reading result goes to the fragment flow, a result outside
        // video mode goes straight to the page as endRecordCb, and a dubbing result is stored on
        // the current sentence before moving to the next one.
        try {
            if (isRealRace) {
                // A real race restores the countdown text in the title, any other race restores
                // the question title.
                hideSpeechPro(titleText, countdownLabel);
            } else {
                hideSpeechPro(titleText, title);
            }
            stopCountDown();
            if ("type_imitate_reading".equals(recordType)) {
                SubmitRecordEntity entity;
                // Without an engine result an offline submission is built with score "0" and the
                // given audio URL, so the page still receives an answer for the question.
                if (recordResult != null) {
                    entity = RecordUtils.toSubmitRecord(currentEntity.getModel_id(), recordResult);
                } else {
                    entity = new SubmitRecordEntity();
                    entity.set_from("ekscore");
                    entity.setAudioUrl(msg2);
                    entity.setOffline(true);
                    entity.setUse_uni(true);
                    entity.setModel_id(currentEntity.getModel_id());
                    entity.setScore("0");
                    entity.setQues_id(currentEntity.getId());
                    entity.setResultUrl("");
                    entity.setOffline(true);
                    entity.setRecordId("");
                }
                webView.send("videoRecordEnd", "{id:" + currentEntity.getId() + " ,data: " + (GsonUtils.toJson(entity)) + "}");
                closeVideoFragment();
                recordType = "type_others";
            } else {
                if (!videoMode)
                {
                    SubmitRecordEntity entity;
                    if (isOffline) {
                        entity = new SubmitRecordEntity();
                        entity.set_from("ekscore");
                        entity.setAudioUrl(msg2);
                        entity.setRecordId("");//离线时记录id置空
                        entity.setModel_id(currentEntity.getModel_id());
                        entity.setOffline(true);
                        entity.setUse_uni(true);
                    } else {
                        // buildSubmitEntity returns null when recordResult is null, in which case
                        // the page receives data: null.
                        entity = buildSubmitEntity(recordResult);
                    }
                    webView.send("endRecordCb", " {id:" + currentEntity.getId() + " ,data: " + GsonUtils.toJson(entity) + " ,\"recordFilePath\": \"" + recordFilePath + "\" ,\"recordFileSize\": \"" + recordFileSize + "\"}");
                } else {
                    // Guards against results arriving after the last sentence, which would
                    // otherwise read past the end of sentences.
                    if (sentenceIndex >= sentenceCount) {
                        return;
                    }
                    TempEntity tempEntity = sentences.get(sentenceIndex);
                    tempEntity.setOffline(isOffline);
                    tempEntity.setLocalRecord(usedEngineIp);
                    //配音离线情况
                    if (isOffline) {
                        tempEntity.set_from(RecordEngineFactory.RecordEngineType.kAltemex);
                        tempEntity.setResultUrl(msg1);
                        tempEntity.setAudioUrl(msg2);
                        tempEntity.setRecordId("");
                    } else  //在线-解析
                    {
                        tempEntity.setResult(recordResult);
                        tempEntity.setAudioUrl(recordResult.getAudioUrl());
                        tempEntity.set_from(recordResult.getFrom());
                        tempEntity.setFluency(recordResult.getFluency());
                        tempEntity.setIntegrity(recordResult.getIntegrity());
                        tempEntity.setPronunciation(recordResult.getPronunciation());
                        tempEntity.setScore(String.valueOf(recordResult.getScore()));
                        tempEntity.setRecordId(recordResult.getId());
                    }
                    // Advancing past the last sentence ends dubbing: e.g. with 5 sentences, index
                    // 4 becomes 5 and playLocalVideo sends the collected answers.
                    sentenceIndex++;
                    if (sentenceIndex < sentenceCount) {
                        jumpTimeText.setText("00:00");
                        jumpLayout.setVisibility(View.GONE);
                        recordLayout.setVisibility(View.GONE);
                        uploadLayout.setVisibility(View.GONE);
                        showNextSentence();
                    } else {
                        playLocalVideo("");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared after every path, including the early return and any exception, so the real-race
        // timer can write the title again.
        recordActive = false;
    }

    Runnable composeRunnable = new Runnable() {
        @Override
        public void run() {
            getComposeParams();
            // Length of the local video in whole seconds, or 0 when no player exists, passed as
            // the length of the composed track.
            long duration = videoPlayer == null ? 0
                    : videoPlayer.getTotalPlayTime(localVideoPath) / 1000;
            // Composition reports back through the handler with ComposeUtil.FLAG_COMPOSE, which
            // MessageHandler turns into an upload or a result.
            ComposeUtil.getInstance().composeAudio(activity, audioFragments, bgAudioPath, composedPath, duration, false, handler);
        }
    };

    public void getComposeParams() {
        if (sentences == null) {
            return;
        }
        audioFragments = new ArrayList<>();
        timeFragments = new ArrayList<>();
        // The output name is the question id plus the tail of the background audio URL, with
        // ".mp3" appended when the tail does not already end with it.
        composedPath = AppPaths.soundDir + raceSwitch.getId() + CodeGenUtil.extractUrlTail(bgAudioUrl);
        if (!composedPath.endsWith(".mp3")) {
            composedPath += ".mp3";
        }
        for (int index = 0; index < sentences.size(); index++) {
            TempEntity temp = sentences.get(index);
            String fileName = temp.getLocalRecord();
            // Bad or missing numbers become 0, e.g. start "380" with duration "8300" gives a
            // fragment from 380 to 8680 ms.
            int start = CommonUtils.toIntOrDefault(temp.getStart(), 0);
            int duration = CommonUtils.toIntOrDefault(temp.getDuration(), 0);
            AudioFragment audioFragment = new AudioFragment(fileName, start, duration);
            audioFragments.add(audioFragment);
            TimeFragment timeFragment = new TimeFragment(start, start + duration);
            timeFragments.add(timeFragment);
        }
    }

    private void notifyRecordStart() {
        recordActive = true;
        // In video mode and for imitate reading the page is not told, because those flows keep
        // their own record UI.
        if (videoMode || "type_imitate_reading".equals(recordType)) {
            return;
        }
        if (currentEntity != null) {
            webView.send("startRecordCb", "{id:" + currentEntity.getId() + " ,answer_time: " + currentEntity.getAnswer_time() + "}");
        }
    }

    private void showRecordError(String state, String errMsg) {
        try {
            hideSpeechPro(titleText, title);
            stopCountDown();
            // A non-empty message is passed through EngineErrorUtils.translateEngineError; an empty
            // one is shown unchanged.
            String tip = !TextUtils.isEmpty(errMsg) ? EngineErrorUtils.translateEngineError(this, errMsg) : errMsg;
            // An empty state is reported as "Other", which showErrorDialog treats as a plain
            // retry.
            String error_code = TextUtils.isEmpty(state) ? "Other" : state;
            // Errors go to the fragment as a local broadcast while it is attached, to a native
            // dialog in video mode, and otherwise to the page as recordErrorCb.
            if (videoFragment != null && videoFragment.isAdded()) {//fragment错误处理
                Intent intent = new Intent();
                intent.setAction("broadcast_record_or_upload_failure");
                intent.putExtra("error_code", error_code);
                intent.putExtra("error_msg", tip);
                LocalBroadcastManager.getInstance(RaceChallengeAct.this).sendBroadcast(intent);
            } else {
                if (videoMode) {
                    showErrorDialog(error_code, tip);
                } else {
                    webView.send("recordErrorCb", "{\"id\":\"" + currentEntity.getId()
                            + "\" ,\"error_code\": \"" + error_code
                            + "\",\"param\":\"" + tip
                            + "\"}");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        recordActive = false;
    }

    private void showErrorDialog(String state, String errMsg) {
        // After the last sentence the index equals the count, e.g. 5 of 5, so it is pulled back to
        // 4 for the retry to re-record the last sentence.
        if (sentenceIndex >= sentenceCount) {
            sentenceIndex = sentenceCount - 1;
        }
        videoPlayer.playPause();
        // Set before any dialog is shown, so even after dismissing, a tap on the progress bar can
        // still restart recording.
        needRetry = true;
        // Upload errors switch the inline upload state to its retry look, login loss sends the
        // user to re-login, and any other error offers to record the sentence again.
        if ("oss_upload".equals(state)) {
            handleErrorJson("oss_upload_failure");
            tipDialog = new SwitchDialog(RaceChallengeAct.this, errMsg, "好", new SwitchDialog.ButtonListener() {
                @Override
                public void onAction() {
                    tipDialog.dismiss();
                }
            });
        } else if (STATE_LOGIN_FAIL.equals(state)) {
            tipDialog = new SwitchDialog(RaceChallengeAct.this, "检测到账号已掉线，请重新登录。登录成功后，请重新进入答题页继续作答", "重新登录", new SwitchDialog.ButtonListener() {
                @Override
                public void onAction() {
                    handleExpired();
                }
            });
        } else {
            tipDialog = new SwitchDialog(RaceChallengeAct.this, errMsg, "重新录音", new SwitchDialog.ButtonListener() {
                @Override
                public void onAction() {
                    tipDialog.dismiss();
                    if (sentences != null) {
                        TempEntity tempEntity = sentences.get(sentenceIndex);
                        openRecordWithPermission(tempEntity);
                    }
                }
            });
        }
        tipDialog.show();
    }

    /**
     * Builds one submission per sentence from the results stored by handleRecordResult; the
     * compound audio is the uploaded mix, or empty when no mix was uploaded.
     */
    private RaceDubbingEntity postPaymentResult(String composeAudio) {
        RaceDubbingEntity dubbingEntity = new RaceDubbingEntity();
        if (raceSwitch != null) {
            dubbingEntity.model_id = raceSwitch.getId();
        }
        dubbingEntity.compoundAudio = composeAudio;  // 配音合成音频
        dubbingEntity.model_type = raceSwitch.getModel_type();
        ArrayList<SubmitRecordEntity> records = new ArrayList<>();
        if (sentences != null) {
            for (TempEntity tempEntity : sentences) {
                SubmitRecordEntity submitRecordEntity = new SubmitRecordEntity();
                submitRecordEntity.setQues_id(tempEntity.getId());//题id
                submitRecordEntity.setModel_id(tempEntity.getModel_id());//模块id
                submitRecordEntity.set_from(tempEntity.get_from());
                submitRecordEntity.setAudioUrl(tempEntity.getAudioUrl());
                submitRecordEntity.setResultUrl(tempEntity.getResultUrl());
                submitRecordEntity.setFluency(tempEntity.getFluency());
                submitRecordEntity.setIntegrity(tempEntity.getIntegrity());
                submitRecordEntity.setPronunciation(tempEntity.getPronunciation());
                submitRecordEntity.setOffline(tempEntity.isOffline());
                submitRecordEntity.setScore(tempEntity.getScore());
                submitRecordEntity.setRecordId(tempEntity.getRecordId());
                //离线配音情况
                if (buildCommonData()) {
                    submitRecordEntity.set_from("ekscore");
                    submitRecordEntity.setResultUrl("");
                    submitRecordEntity.setScore("0");
                    submitRecordEntity.setUse_uni(true);
                }
                // Word-level details are attached only for sentences that have an online
                // RecordResult; offline sentences carry none.
                if (!tempEntity.isOffline()) {
                    if (tempEntity.getResult() != null) {
                        ArrayList<WordsDetailEntity> wordsDetailEntities = new ArrayList<>();
                        ArrayList<RecordResult.WordResult> wordResults = tempEntity.getResult().words;
                        if (wordResults != null && !wordResults.isEmpty()) {
                            for (RecordResult.WordResult result : wordResults) {
                                WordsDetailEntity detailEntity = new WordsDetailEntity();
                                detailEntity.setScore(String.valueOf(result.score));
                                detailEntity.setText(result.text);
                                wordsDetailEntities.add(detailEntity);
                            }
                        }
                        submitRecordEntity.setDetails(wordsDetailEntities);
                    }
                }
                records.add(submitRecordEntity);
            }
        }
        dubbingEntity.ques_list = records;
        return dubbingEntity;
    }

    private SubmitRecordEntity buildSubmitEntity(RecordResult recordResult) {
        // Returns null for a missing result; otherwise any exception while copying fields still
        // returns the partly filled entity.
        if (recordResult == null) {
            return null;
        }
        SubmitRecordEntity entity = new SubmitRecordEntity();
        try {
            entity.set_from(recordResult.getFrom());
            entity.setAudioUrl(recordResult.audioUrl);
            entity.setScore(String.valueOf(recordResult.score));
            entity.setModel_id(currentEntity.getModel_id());
            entity.setRecordId(recordResult.id);
            entity.setFluency(recordResult.fluency);
            entity.setIntegrity(recordResult.integrity);
            entity.setPronunciation(recordResult.pronunciation);
            ArrayList<WordsDetailEntity> WordsDetailEntitys = new ArrayList<>();
            ArrayList<RecordResult.WordResult> wordResults = recordResult.words;
            if (wordResults != null && !wordResults.isEmpty()) {
                for (RecordResult.WordResult result : wordResults) {
                    WordsDetailEntity wordsDetailEntity = new WordsDetailEntity();
                    wordsDetailEntity.setScore(String.valueOf(result.score));
                    wordsDetailEntity.setText(result.text);
                    WordsDetailEntitys.add(wordsDetailEntity);
                }
            }
            entity.setDetails(WordsDetailEntitys);
        } catch (Exception e) {

        }
        return entity;
    }

    public void openRecordWithPermission(final TempEntity entity) {
        // Already-granted permission records at once; if the user agrees to the prompt, the
        // runtime microphone request follows; a denial at either step shows a toast and closes the
        // page.
        checkPermissions(new PermissionCallback() {
            @Override
            public void onGranted() {
                startSentenceRecord(entity);
            }

            @Override
            public void onAgree() {
                AndPermission.with(RaceChallengeAct.this).runtime().permission("android.permission.RECORD_AUDIO").onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> strings) {
                        ToastUtil.getInstance().showStringResCancelling(activity, R.string.race_common_message_storage_permission_rationale_record);
                        finish();
                    }
                }).onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> strings) {
                        startSentenceRecord(entity);
                    }
                }).start();
            }

            @Override
            public void onReject() {
                ToastUtil.getInstance().showStringResCancelling(activity, R.string.is_open_permission_str);
                finish();
            }
        });
    }

    @Override
    public void openRecord(final String json) {
        checkPermissions(new PermissionCallback() {
            @Override
            public void onGranted() {
                startSentenceRecord(GsonUtils.fromJson(json, TempEntity.class));
            }

            @Override
            public void onAgree() {
                AndPermission.with(RaceChallengeAct.this.activity).runtime().permission("android.permission.RECORD_AUDIO").onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> strings) {
                        finish();
                        ToastUtil.getInstance().showStringResCancelling(activity, R.string.race_common_message_storage_permission_rationale_record);
                    }
                }).onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> strings) {
                        startSentenceRecord(GsonUtils.fromJson(json, TempEntity.class));
                    }
                }).start();
            }

            @Override
            public void onReject() {
                ToastUtil.getInstance().showStringResCancelling(activity, R.string.is_open_permission_str);
                finish();
            }
        });
    }

    @Override
    public void endRecord(String json) {
        super.endRecord(json);
        // After the base handling, the recording is stopped, so a result or error follows through
        // the usual callbacks.
        resumeRecord();
    }

    @Override
    public boolean customizedLocalEvent(String event, final String json) {
        // Events named in logEvents are first sent to the analytics tracker with their JSON
        // payload; a payload that is not a JSON object is skipped with a printed stack trace.
        if (logEvents != null && logEvents.size() > 0) {
            for (String item : logEvents) {
                if (event.equals(item)) {
                    try {
                        ZhugeTracker.getInstance().trackWithJson(activity, "Log_" + item, new JSONObject(json));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }
        }
        switch (event) {
            case "cancelRecord":
                cancelRecord();
                break;
            case "startVideoRecord":
                LogUtils2.logError("videoImg", "startVideoRecord-json===========>" + json);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first startVideoRecord while not in video mode loads the native
                        // dubbing screen; repeats during dubbing are ignored.
                        if (!videoMode) {
                            loadInitialPage();
                            getLocalCache(json);
                        }
                    }
                });
                break;
            case "playVideo":
                // Type "1" opens the video fragment for watching; "recordVideo" opens it with type
                // "2" and marks the next result as imitate reading.
                showVideoFragment("1", json);
                break;
            case "recordVideo":
                recordType = "type_imitate_reading";
                showVideoFragment("2", json);
                break;
            case "raceType":
                isRealRace = startRace(json);
                break;
            case "retryUpload":
                uploadAnswerAudio();
                break;
            case "keyBoardHeight":
                sendKeyboardHeight();
                break;
            case "addLogToZhuGe":
                // The list is fixed-size from Arrays.asList and is only read afterwards, by the
                // loop at the top of this method.
                logEvents = Arrays.asList(json.split(","));
                break;
            default:
                break;
        }
        // Every event, handled here or not, is also passed to the base class, and its answer is
        // returned.
        return super.customizedLocalEvent(event, json);
    }

    private void sendKeyboardHeight() {
        // With the keyboard already open the height goes out now; otherwise the request is parked
        // until the keyboard listener sees it open.
        if (keyboardHelper.isKeyboardVisible()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int keyBoardHeight = keyboardHelper.getKeyboardHeight();
                    webView.send("keyBoardHeightCb", "{\"keyBoardHeight\":\"" + keyBoardHeight + "\","
                            + "\"screenHeight\":\"" + TouchUtils.getScreenHeight(activity) + "\"}");
                }
            });
        } else {
            keyboardPending = true;
        }
    }

    //确定是否正式考试
    private boolean startRace(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // loadType "1" means a real race and "0" a simulation; any other value falls back to
            // the intent's type, and a missing loadType or bad JSON gives false.
            if (object.has("loadType")) {
                String loadType = object.getString("loadType");
                if (RACE_TYPE_REAL.equals(loadType)) {//loadType为1表示正式考试
                    return true;
                } else if (RACE_TYPE_SIMULATE.equals(loadType)) {
                    return false;
                } else//否则由页面传入的类型决定
                {
                    if (RACE_TYPE_REAL.equals(raceType)) {
                        return true;
                    } else if (RACE_TYPE_SIMULATE.equals(raceType)) {
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    protected void startEngineRecord(int engineType, String json, ArrayList<String> words, String path) {
        // When the local recorder is used the engine type, text and word list are ignored and only
        // the raw recording starts.
        if (buildCommonData()) {
            recordManager.startRecording();
        } else {
            switch (engineType) {
                case 0:
                    // Types 0 to 4 score against the text, types 5 to 7 against the word list; all
                    // pass 6 as the last argument.
                    recorder.startRecord(json, path, 0, 6);
                    break;
                case 1:
                    recorder.startRecord(json, path, 1, 6);
                    break;
                case 2:
                    recorder.startRecord(json, path, 2, 6);
                    break;
                case 3:
                    recorder.startRecord(json, path, 3, 6);
                    break;
                case 4:
                    recorder.startRecord(json, path, 4, 6);
                    break;
                case 5:
                    recorder.startRecord(words, path, 5, 6);
                    break;
                case 6:
                    recorder.startRecord(words, path, 6, 6);
                    break;
                case 7:
                    recorder.startRecord(words, path, 7, 6);
                    break;
                default:
                    // An unknown type picks by the first word-list item: a valid host uses type 6,
                    // anything else type 5, and an empty list scores the text with type 1.
                    if (words != null && words.size() > 0) {
                        String serverIp = words.get(0);
                        if (CommonUtils.isValidHost(serverIp)) {
                            recorder.startRecord(words, path, 6, 6);
                        } else {
                            recorder.startRecord(words, path, 5, 6);
                        }
                    } else {
                        recorder.startRecord(json, path, 1, 6);
                    }
                    break;
            }
        }
    }

    public boolean isOnlineCandidatePanNan() {
        return isRealRace;
    }

    protected boolean buildCommonData() {
        // True only for a real race with offline speaking configured; the non-short-circuit &
        // gives the same result as && for two booleans.
        return isRealRace & offlineSpoken;
    }

    private void handleTouch(MotionEvent ev) {
        float mPointX;
        switch (ev.getAction()) {
            // Only the down and up positions matter; moves in between are ignored, so the swipe is
            // judged by where the finger lifts.
            case MotionEvent.ACTION_DOWN:
                touchStartX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                mPointX = ev.getX();
                handleSwipe(mPointX);
                break;
        }
    }

    private void handleSwipe(float mPointX) {
        // A swipe must cover a third of the screen width, e.g. 360 px on a 1080 px screen: right
        // goes to the previous question, left to the next.
        if (mPointX - touchStartX > TouchUtils.screenWidth / 3) {
            switchSentence(0);
        } else if (mPointX - touchStartX < -TouchUtils.screenWidth / 3) {
            switchSentence(1);
        }
    }

    private void switchSentence(int action) {
        if (action == 0) {
            // Going back is refused on the first question; going forward is always offered.
            if ("1".equals(curProcess)) {
                ToastUtil.getInstance().showCustomToast(activity, "已经是第一题了.", true);
            } else {
                confirmSwitch(0);
            }
        } else {
            confirmSwitch(1);
        }
    }

    private void confirmSwitch(final int action) {
        String tip = "";
        if (action == 0) {
            tip = "本题还没完成，确认切换到上一题吗？";
        } else {
            tip = "本题还没完成，确认切换到下一题吗？";
        }
        // Confirming pauses the video, returns to the page, asks it for the previous or next
        // question and closes any video fragment.
        tipDialog = new SwitchDialog(RaceChallengeAct.this, tip, new SwitchDialog.ButtonListener() {
            @Override
            public void onAction() {
                tipDialog.dismiss();
                videoPlayer.playPause();
                showWebView();
                if (action == 0) {
                    webView.send("EXAM_PREV");
                    closeVideoFragment();
                } else {
                    webView.send("EXAM_NEXT");
                    closeVideoFragment();
                }
            }
        }, new SwitchDialog.ButtonListener() {
            @Override
            public void onAction() {
                tipDialog.dismiss();
            }
        });
        tipDialog.show();
    }

    private void showWebView() {
        // Hands the screen back to the page and fully resets the player: render off, playback
        // completed, video and audio stopped, path cleared and the web view used as cover; it also
        // stops the real-race timer.
        h5Layout.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        nativeLayout.setVisibility(View.GONE);
        recordLayout.setVisibility(View.GONE);
        jumpLayout.setVisibility(View.GONE);
        uploadLayout.setVisibility(View.GONE);
        titleBar.setVisibility(View.GONE);
        videoPlayer.toggleRender(RENDER_NONE);
        videoPlayer.playCompletion();
        videoPlayer.stopVideoAndAudio();
        videoPlayer.setVideoPath("");
        videoPlayer.setCoverView((EkwX5WebView) webView, true);
        videoMode = false;
        stopTimer();
    }

    private void showNativePlayer() {
        // Turns the surface render on and loads the local video path, then restarts the flow at
        // the first whole-video play by resetting sentenceIndex, playState and playedCount.
        videoPlayer.toggleRender(RENDER_SURFACE_VIEW);
        titleBar.setVisibility(View.VISIBLE);
        setTitleBarColor(Color.rgb(245, 245, 245));
        setTitleIcon(true, R.drawable.back_selector);
        videoPlayer.setVideoPath(localVideoPath);
        videoPlayer.setCoverView((EkwX5WebView) webView, false);
        webView.setVisibility(View.GONE);
        h5Layout.setVisibility(View.GONE);
        nativeLayout.setVisibility(View.VISIBLE);
        sentenceIndex = 0;
        playState = 0;
        playedCount = 0;
    }

    //    解析webview传参
    private RaceSwitchNative setLocalCache(String json) {
        RaceSwitchNative temp = new RaceSwitchNative();
        try {
            // A parse failure is swallowed after whatever fields were already set, so title, URLs
            // or sentences may hold a mix of new and old values.
            temp = JsonUtil.fromJson(json, RaceSwitchNative.class);
            urlList = new ArrayList<>();
            title = temp.getTitle();
            subTitle = temp.getSubTitle();
            totalProcess = String.valueOf(temp.getTotalProcess());
            curProcess = String.valueOf(temp.getCurProcess());
            videoUrl = temp.getVideo();
            bgAudioUrl = temp.getVideoBg();
            urlList.add(videoUrl);
            urlList.add(bgAudioUrl);
            switchId = temp.getId();
            JSONObject object = new JSONObject(json);
            // The sentence list is read again from the raw JSON with GsonUtils and written back
            // into the parsed object; sentenceCount only changes when that list is not null.
            if (object.has("sentence")) {
                sentences = (ArrayList<TempEntity>) GsonUtils.fromJsonList(object.getString("sentence"), TempEntity.class);
                if (sentences != null) {
                    sentenceCount = sentences.size();
                }
                temp.setSentence(sentences);
            }
        } catch (Exception ex) {

        }
        return temp;
    }

    private void getLocalCache(final String json) {
        // Set before the UI work is posted, so a second startVideoRecord arriving meanwhile is
        // already ignored.
        videoMode = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RaceSwitchNative nativeCache = setLocalCache(json);
                if (nativeCache != null) {
                    raceSwitch = nativeCache;
                    if (isRealRace) {
                        elapsedTicks = 0;
                        // The payload's timestamp is read as milliseconds left, e.g. 90000 gives
                        // 90 seconds, and the timer counts elapsedTicks up toward it.
                        totalSeconds = raceSwitch.getTimestamp() / 1000;
                        startTimer();
                    }
                    showNativePlayer();
                    setTitleText(true, title);
                    recordLayout.setVisibility(View.GONE);
                    sentenceCountText.setVisibility(View.GONE);
                    sentenceText.setVisibility(View.VISIBLE);
                    subTitleText.setText(subTitle);
                    sentenceText.setText(nativeCache.getText());
                    totalCountText.setText("/" + totalProcess);
                    videoPlayer.setVideoCoverShowByUrl(raceSwitch.getVideoImg());
                    curCountText.setText(curProcess);
                    recordContent.setVisibility(View.GONE);
                    playTotal = nativeCache.getVedioPlayNum();
                    if (!TextUtils.isEmpty(videoUrl)) {
                        // Local paths are derived from the URLs by RecordUtils.buildAudioUrl; the
                        // player reads these paths, not the URLs.
                        localVideoPath = RecordUtils.buildAudioUrl(videoUrl);
                    }
                    if (!TextUtils.isEmpty(nativeCache.getVideoBg())) {
                        bgAudioPath = RecordUtils.buildAudioUrl(bgAudioUrl);
                    }
                    // The first play starts only after the download succeeds, through
                    // downloadCallback.onSuccess calling playNextStep.
                    downloadVideoFiles(urlList);
                }
            }
        });
    }

    private void playNextStep() {
        if (playState == 0) {//播放视频片段
            playedCount++;
            // Counts up before playing, so playing stops once playedCount passes playTotal;
            // onCompleted moves to dubbing when they are equal.
            if (playedCount <= playTotal) {
                ToastUtil.getInstance().showCustomToast(RaceChallengeAct.this, "\n正在播放第" + playedCount + "/" + playTotal + "遍\n", false);
                videoPlayer.setVideoCoverShowByUrl(raceSwitch.getVideoImg());
                videoPlayer.setVideoPath(localVideoPath);
                videoPlayer.setAudioSource(bgAudioPath);
                videoPlayer.playStart();
            }
        } else {//初始化录音
            if (sentenceIndex >= sentenceCount) {
                return;
            }
            TempEntity entity = sentences.get(sentenceIndex);
            int start = entity.getStart();
            int duration = entity.getDuration();
            // Plays only this sentence's part of the video, e.g. start 380 and duration 8300 play
            // from 380 to 8680 ms, and schedules the wait and recording for when that part ends.
            videoPlayer.playVideoAndAudio(localVideoPath, start, start + duration, false, null, null);
            handler.postDelayed(startRecordRunnable, duration);
        }
    }

    private void downloadVideoFiles(ArrayList<String> fileUrls) {
        if (raceSwitch == null) {
            return;
        }
        String videoCover = raceSwitch.getVideoImg();
        LogUtils2.logError("videoImg", "videoImge===========>" + videoCover);
        if (!StringUtils.isEmpty(videoCover)) {
            videoPlayer.setVideoCoverShowByUrl(videoCover);
        }
        // Without a network the download is skipped with a toast, and playback does not start.
        if (!NetWorkUtil.checkNetWork(RaceChallengeAct.this)) {
            ToastUtil.getInstance().showStringRes(RaceChallengeAct.this, R.string.no_net_hint);
            return;
        }
        netRequest = new NetWorkRequest(this);
        // Both files are fetched into the sound folder in one batch; results come back through
        // downloadCallback.
        netRequest.downBatchFile(fileUrls, true, NetWorkRequest.METHOD_BATCH_SOUND, AppPaths.soundDir, true, downloadCallback);
    }

    NetWorkRequest.NetWorkFileCallBack downloadCallback = new NetWorkRequest.NetWorkFileCallBack() {
        @Override
        public void onFileStart() {
            videoPlayer.setProgressbarDownloadVisible(true);
            videoPlayer.setIvDownloadResultVisible(false);
        }

        @Override
        public void onLoading(float rate) {
            videoPlayer.setDownloadProgress(rate);
        }

        @Override
        public void onSuccess(String filePath) {
            videoPlayer.setProgressbarDownloadVisible(false);
            videoPlayer.setIvDownloadResultVisible(true);
            videoPlayer.setIvDownloadResultRes(true);
            videoPlayer.setIvDownloadResultVisible(false);
            // Success starts the first whole-video play; a failure only shows a toast and the
            // screen stays on the cover.
            playNextStep();
        }

        @Override
        public void onFailure(Bundle errBundle, String errMsg) {
            videoPlayer.setProgressbarDownloadVisible(false);
            videoPlayer.setIvDownloadResultVisible(true);
            videoPlayer.setIvDownloadResultRes(false);
            ToastUtil.getInstance().showCustomToast(RaceChallengeAct.this, "视频加载失败！", true);
        }
    };

    /**
     * Time of the last accepted call to startSentenceRecord, used to ignore repeats.
     */
    private long lastClickTime;

    /**
     * Native类型开始答题
     *
     * @param entity
     */
    protected void startSentenceRecord(final TempEntity entity) {
        try {
            if (entity == null) {
                return;
            }
            // 防止快速点击
            if (System.currentTimeMillis() - lastClickTime > 500) {
                lastClickTime = System.currentTimeMillis();
            } else {
                return;
            }
            needRetry = false;
            currentEntity = entity;
            soundPlayer.load(activity, R.raw.ding);
            // Recording starts 600 ms after the cue sound is loaded; the text to score is
            // real_text, or text when real_text is empty.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String mText = currentEntity.getReal_text();
                    if (TextUtils.isEmpty(mText)) {
                        mText = currentEntity.getText();
                    }
                    if (mText != null) {
                        // Recording path is the record folder plus race id plus question id, with
                        // no separator between the two ids.
                        String audioPath = AppPaths.recordDir + raceId + currentEntity.getId();
                        ArrayList<String> parts = CommonUtils.parseStringArray(mText);
                        startEngineRecord(currentEntity.getEngine_type(), mText, parts, audioPath);
                        if (videoMode) {
                            answerSeconds = currentEntity.getAnswer_time();
                            int start = currentEntity.getStart();
                            int duration = currentEntity.getDuration();
                            timeLeftText.setText("剩余时间：" + TimeUtils.formatMinuteSecond(answerSeconds));
                            videoPlayer.playVideoAndAudio(localVideoPath, start, start + duration, false, null, null);
                            // In video mode the sentence clip plays muted while the learner speaks
                            // over it.
                            videoPlayer.setSilence(true);
                            playerProgress.startCountDown(handler, answerSeconds, false);
                            // When the answer time runs out the recording is stopped, which leads
                            // to a result or an error callback.
                            countDownTimer = new CountDownTimer(answerSeconds, answerSeconds / 100) {
                                @Override
                                public void onTick(long l) {
                                    timeLeftText.setText("剩余时间：" + TimeUtils.formatMinuteSecond(l));
                                }

                                @Override
                                public void onFinish() {
                                    showSpeechPro(titleText, true);
                                    resumeRecord();
                                }
                            }.start();
                        }
                    }
                }
            }, 600);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideSpeechPro(TextView view, String titleText) {
        // Hides the centre icon of the title bar and puts the given text back as the title.
        hideTitleCenterIcon(false);
        view.setText(titleText);
    }

    private void stopCountDown() {
        // Stops both the sentence countdown and the progress bar countdown, so neither can stop a
        // recording that has already ended.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        playerProgress.stopCountDown();
    }

    protected void startLoadTimer() {
        // Cancels whichever recorder buildCommonData selects, so no result follows.
        if (buildCommonData()) {
            recordManager.cancelRecording();
        } else if (recorder != null) {
            recorder.cancelRecord();
        }
    }

    protected void resumeRecord() {
        // Stops whichever recorder buildCommonData selects; a stopped recording goes on to produce
        // its result.
        if (buildCommonData()) {
            recordManager.stopRecording();
        } else if (recorder != null) {
            recorder.stopRecord(handler);
        }
    }

    private void cancelRecord() {
        // The local-recorder path also cancels a running upload, so no upload result arrives for
        // the abandoned answer.
        if (buildCommonData()) {
            recordManager.cancelRecording();
            if (ossUploader != null) {
                ossUploader.cancel();
            }
        } else if (recorder != null) {
            recorder.cancelRecord();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On return in video mode the whole video restarts in state 0, while in dubbing the
        // current sentence clip is played again from its start.
        if (videoMode) {
            recordActive = false;
            if (playState == 0) {
                videoPlayer.setVideoPath(localVideoPath);
                videoPlayer.videoRestart();
                videoPlayer.playStart();
            } else {
                playNextStep();
            }
        }
        // A free simulation reloads the page each time the activity comes back.
        if (freeSimulate) {
            webView.reload();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        pausePlayback();
    }

    private void pausePlayback() {
        if (videoMode) {
            // Pausing during dubbing drops the pending wait, cancels recording and upload and
            // hides the record UI; recordActive stays true, so the timer leaves the title alone
            // until onResume clears it.
            if (playState == 0)//播放视频片段
            {
                videoPlayer.playPause();
            } else {//初始化录音
                videoPlayer.playPause();
                videoPlayer.setSeekProgress();
                jumpLayout.setVisibility(View.GONE);
                recordLayout.setVisibility(View.GONE);
                uploadLayout.setVisibility(View.GONE);
                handler.removeCallbacks(startRecordRunnable);
                if (buildCommonData()) {
                    recordManager.cancelRecording();
                    if (ossUploader != null) {
                        ossUploader.cancel();
                    }
                } else {
                    recorder.cancelRecord();
                }
                recordActive = true;
                stopCountDown();
            }
        } else {
            stopCountDown();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dialogs are closed and dropped on stop so that none stays attached to a window that is
        // no longer shown.
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog.cancel();
            exitDialog = null;
        }
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog.cancel();
            tipDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Playback is paused and reset, the real-race timer stopped and the local recorder
        // released when the activity ends.
        videoPlayer.playPause();
        videoPlayer.setSeekProgress();
        stopTimer();
        recordManager.releaseRecorder();
    }

    @Override
    public void onRemoveFragment() {
        // The fragment asks the host to close it through the same path used after imitate reading
        // and question switching.
        closeVideoFragment();
    }

    @Override
    public void onSendMsg(String type, String content) {
        //推送消息到web端
        webView.send(type, content);
    }

    public void onSendMsg(String type) {
        // Sends an event without data to the page.
        webView.send(type);
    }

    @Override
    public void exit() {
        initWebListeners();
    }

    private void closeVideoFragment() {
        // Clears the flag and hides the container even when no fragment is attached, so Back
        // returns to normal handling.
        fragmentShowing = false;
        fragmentContainer.setVisibility(View.GONE);
        if (videoFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(videoFragment).commitAllowingStateLoss();
            videoFragment = null;
        }
    }

    private void handleErrorJson(String feedback) {
        // Three display states: uploading with a spinning icon, failure with a tappable retry, and
        // any other value hides the upload area.
        if ("oss_uploading".equals(feedback)) {
            uploadLayout.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.GONE);
            uploadStateIcon.setImageResource(R.mipmap.oss_uploading);
            uploadStateIcon.setAnimation(rotateAnim);
            uploadStatusText.setText("正在上传");
            uploadStatusText.setTextColor(Color.parseColor("#666666"));
        } else if ("oss_upload_failure".equals(feedback)) {
            uploadStateIcon.setAnimation(null);
            uploadStateIcon.setImageResource(R.mipmap.oss_upload_error);
            uploadLayout.setVisibility(View.VISIBLE);
            recordLayout.setVisibility(View.GONE);
            uploadStatusText.setText("重试");
            uploadStatusText.setTextColor(Color.parseColor("#05c3f9"));
            // Retry shows the uploading state again and repeats the upload with the same
            // recordFilePath and currentEntity.
            uploadStatusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleErrorJson("oss_uploading");
                    uploadAnswerAudio();
                    TrackUtils.trackViewOnClick(v);
                }
            });
        } else {
            uploadStateIcon.setAnimation(null);
            uploadLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles compose results and the timer's once-a-second messages on the UI thread, through the
     * activity held weakly.
     */
    class MessageHandler extends Handler {
        WeakReference<RaceChallengeAct> weakReference;

        public MessageHandler(RaceChallengeAct activity) {
            weakReference = new WeakReference<RaceChallengeAct>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final RaceChallengeAct activity = weakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case ComposeUtil.FLAG_COMPOSE:
                    boolean isSuccess = (boolean) msg.obj;
                    // A successful mix with its dialog open shows success, then after one second
                    // closes the dialog and uploads the mix; a successful mix without a dialog
                    // sends the result with empty audio, and a failed mix does nothing here.
                    if (isSuccess) {
                        if (activity.composeDialog != null) {
                            activity.composeDialog.showOraltrainingCompose(OraltrainingDownLoadDialog.COMPOSE_SUCCESS, activity.getString(R.string.compose_audio));
                            activity.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity != null && activity.composeDialog != null) {
                                        activity.composeDialog.oraltrainingDLWindowDismiss(activity);
                                        uploadComposedAudio();
                                    }
                                }
                            }, 1000L);
                        } else {
                            playLocalVideo("");
                        }
                    }
                    break;
                case 30000: {
                    // One call per second: e.g. totalSeconds 90 gives 89 left after the first
                    // tick, and at the 90th tick the time-up dialog opens.
                    elapsedTicks++;
                    long remain = (totalSeconds - elapsedTicks);
                    if (remain > 0) {
                        countdownLabel = "剩余" + TimeUtils.formatMinutesCeil(remain) + "钟";
                    } else if (remain <= 0) {
                        showTimeUpDialog();
                    }
                    // The title shows the countdown only in a real race, in video mode, and while
                    // no recording is active.
                    if (isRealRace && !recordActive && videoMode) {
                        titleText.setText(countdownLabel);
                    }
                }
                break;
            }
        }
    }

    //剩余总秒数
    private long totalSeconds;
    //计时器运行累计秒数，按1秒自增
    private long elapsedTicks;
    //当前倒计时显示字串，由计时器定时更新
    private String countdownLabel = "";

    /**
     * 启动计时器, 无暂停功能。
     */
    protected void startTimer() {
        // Only starts when no timer exists, so repeated calls do not schedule a second task; after
        // stopTimer a new timer and task are created.
        try {
            if (timer == null) {
                if (timerTask == null) {
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Once stopTimer clears timerRunning, the task posts nothing, so the
                            // countdown stops advancing.
                            if (!timerRunning) {
                                return;
                            }
                            handler.sendEmptyMessage(30000);
                        }
                    };
                }
                // A daemon timer does not keep the process alive; its task only posts messages, so
                // the countdown work runs on the UI thread.
                timer = new Timer(true);
                timer.schedule(timerTask, timerPeriod, timerPeriod);
                timerRunning = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        // The elapsed count is reset, so a later startTimer counts from zero against whatever
        // totalSeconds is then.
        elapsedTicks = 0;
        timerRunning = false;
    }
}
