/*
 * Wraps a native speech-evaluation engine (SSound) for Android and manages its lifecycle from
 * setup through scoring to teardown. Callers set options, call buildInitJson and setInitCfg, then
 * init(); init picks a server URL directly or through an HTTP DNS lookup, and newEngine builds the
 * cloud, native and VAD sections of initCfg on a single background thread before calling
 * ssound_new. Once onReady fires, a session runs as setStartCfg, startWithCustomAudio, repeated
 * feedCustomAudio and then stopRecording or cancelRecording. Native results come back through
 * onCloudResult in subclasses. Errors and outcomes go to the EngineListener and the ResultCallback
 * through notifyEnd.
 */
package com.xs;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.constraint.AudioTypeEnum;
import com.constraint.AudioTypeForEvaEnum;
import com.constraint.CoreProvideTypeEnum;
import com.constraint.OffLineSourceEnum;
import com.constraint.QuestionTypeEnum;
import com.constraint.ResultBody;
import com.core.DnsCallback;
import com.core.storage.SdkPrefs;
import com.tt.SSound;
import com.xs.dns.HttpDnsResolver;
import com.xs.callback.ResultCallback;
import com.xs.vad.VadConfig;
import com.xs.util.FileUtils;
import com.xs.util.HashUtils;
import com.xs.util.LocalLog;
import com.xs.util.Logger;
import com.xs.util.NetworkChecker;
import com.xs.util.SilenceUtils;
import com.xs.record.AudioRecorder;
import com.xs.record.RecordManager;
import com.xs.record.StreamAudioPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "UnusedReturnValue", "BooleanMethodIsAlwaysInverted"})
public abstract class BaseSingEngine implements DnsCallback {
    // Used in the seed for a new device id and in error log lines written by notifyEnd.
    private final String version = "2.0.4";
    protected Context context;
    protected String wavPath;
    protected String audioPath;
    // Decides whether initCfg gets a cloud section, a native section or both, and whether init
    // goes through the DNS lookup. AUTO is resolved to one real type per session in
    // selectServerTypeWhenAuto.
    protected CoreProvideTypeEnum coreProvideType = CoreProvideTypeEnum.CLOUD;
    protected AudioTypeEnum audioType = AudioTypeEnum.WAV;
    protected AudioTypeForEvaEnum audioTypeForEva = AudioTypeForEvaEnum.WAV;
    protected OffLineSourceEnum offlineSource = OffLineSourceEnum.SOURCE_EN;
    protected ZipMD5Manager zipManager;
    protected AudioRecorder recorder = null;
    protected StreamAudioPlayer audioPlayer = null;
    protected String appKey;
    // initCfg must be set before init() because newEngine adds keys to it. startCfg must be set
    // before startWithCustomAudio because it is read and changed there and in processRecordData.
    protected JSONObject initCfg = null, startCfg = null;
    // Value of the provider type chosen for the current session. processRecordData applies its
    // per-question time limits only when this equals the cloud value.
    protected String selectedServerType;
    protected String defaultServerUrl = "wss://" + HttpDnsResolver.serverHosts[0];
    protected String trialServerUrl = "wss://" + HttpDnsResolver.serverHosts[6];
    protected String nativeResPath = null;
    protected String nativeDir = null;
    protected String resourceName;
    protected String vadResPath = null;
    protected String authenServer;
    protected String warrantId;
    // Compared in seconds with the current time in isWarrantTimeout, and only used when warrantId
    // is not empty.
    protected long warrantExpireTime;
    // Seconds before expiry when warrantTipListener is told the warrant is near its end.
    protected long warrantWarnThreshold = 900;
    // Seconds before expiry from which startWithCustomAudio refuses to start, with error 70017.
    protected long warrantTimeoutThreshold = 10;
    protected boolean errorLogEnable = false;
    protected ResultCallback resultCallback;
    protected EngineListener engineListener;
    protected boolean vadEnable = false;
    protected boolean vadResUpdate = false;
    protected boolean isOnline = false;
    protected boolean engineReady = false;
    protected boolean sendMuteAudio = false;
    protected boolean useWs = false;
    protected Callback eventCallback;
    // Handle returned by ssound_new. Zero means there is no engine; delete() sets it back to zero.
    protected long nativeHandle = 0;
    protected CustomDataListener dataListener;
    protected UserIdListener userIdListener;
    protected UrlListener urlListener;
    protected WarrantTipListener warrantTipListener;
    protected long startTime;
    // One worker thread, so engine builds queued by several DNS callbacks run one after another
    // and never overlap. newEngine does nothing once it is shut down.
    protected ExecutorService executor;
    // Milliseconds, turned into VAD frame counts in buildVadInitJson.
    protected long maxBeginSilMs = 2000;
    protected long rightMarginMs = 2000;
    protected long currentTime;
    protected long logEnable = 1;
    protected long logLevel = 3;
    protected HttpDnsResolver dnsResolver;
    protected int coreTypeFlag = 1;
    // With 2 bytes per sample and 1 channel, this gives the audio format sent in the start config
    // and the format of the silence made by createSilence.
    protected long sampleRate = 16000;
    protected int sampleBytes = 2;
    protected int channelCount = 1;
    protected long connectTimeout = 20L;
    protected long serverTimeout = 60L;
    protected int enableAsync = 0;
    protected int enableNativeRetry = 0;
    protected int soundIntensityEnable = 1;


    // Keeps only the application context, so the engine does not hold on to an Activity. Also sets
    // up file logging, points recordings at the app's record directory and creates crash.txt, the
    // file later named as the "prof" output in buildInitJson. Running out of space while unpacking
    // resources is reported as error 70013.
    protected BaseSingEngine(Context context) {
        Logger.info("BaseSingEngine", "BaseSingEngine Structure");
        this.context = context.getApplicationContext();
        initLocalLog(context);
        setWavPath(getRecordDir(context));
        FileUtils.createFile(FileUtils.getAppDir(context.getApplicationContext()).getPath() + "/" + "crash.txt");
        zipManager = new ZipMD5Manager(this.context);
        zipManager.setSpaceListener(new ZipMD5Manager.SpaceListener() {
            @Override
            public void onSpaceNotEnough() {
                onError(70013, "space is not enough");
            }
        });
        executor = Executors.newSingleThreadExecutor();
    }

    // Returns "<app dir>/record/" with a trailing slash, so a file name can be added straight to
    // it.
    public static String getRecordDir(Context context) {
        return FileUtils.getAppDir(context.getApplicationContext()).getPath() + "/" + "record" + "/";
    }

    protected void initLocalLog(Context context) {
        Logger.info("BaseSingEngine", "initLocalLog");
        LocalLog.setTag("singsound");
        LocalLog.setErrorTag("SSError");
        LocalLog.setOutput(false, true);
        LocalLog.setLogDir(FileUtils.getAppDir(context.getApplicationContext()).getPath());
    }

    public void setEngineListener(EngineListener listener) {
        engineListener = listener;
    }

    public void setServerType(CoreProvideTypeEnum serverType) {
        Logger.info("BaseSingEngine", "setServerType: " + serverType.getValue());
        coreProvideType = serverType;
    }


    // The resource name is stored in the shared static VadConfig field, which buildVadPath reads
    // later. Turning VAD off leaves the old name in place.
    public void setOpenVad(boolean isOpenVAD, String resourceName) {
        Logger.info("BaseSingEngine", "setOpenVad isOpenVAD: " + isOpenVAD + "  resourceName: " + resourceName);
        vadEnable = isOpenVAD;
        if (isOpenVAD) VadConfig.resourceName = resourceName;
    }

    public void setLogEnable(long logEnable) {
        Logger.info("BaseSingEngine", "setLogEnable: " + logEnable);
        this.logEnable = logEnable;
    }

    public void setLogLevel(long logLevel) {
        Logger.info("BaseSingEngine", "setLogLevel: " + logLevel);
        this.logLevel = logLevel;
    }

    public void setLogPrintEnable(boolean enable) {
        Logger.setPrintEnable(enable);
    }

    public void setWavPath(String wavPath) {
        Logger.info("BaseSingEngine", "setWavPath: " + wavPath);
        this.wavPath = wavPath;
    }

    // Missing keys are reported through onError with 60000, but the JSON is still built and
    // returned. The appKey is kept because init and checkAccount use its first letter to tell
    // trial accounts apart.
    public JSONObject buildInitJson(String appKey, String secretKey) throws JSONException {
        Logger.info("BaseSingEngine", "buildInitJson appKey: " + appKey);
        if (appKey == null || secretKey == null) {
            onError(60000, "please check your appKey,secretKey");
        }
        this.appKey = appKey;

        String crashPath = FileUtils.getAppDir(context.getApplicationContext()).getPath() + "/" + "crash.txt";
        JSONObject prof = new JSONObject();
        prof.put("enable", 1);
        prof.put("output", crashPath);

        JSONObject json = new JSONObject();

        json.put("appKey", appKey).put("secretKey", secretKey)
                .put("logEnable", logEnable).put("logLevel", logLevel).put("prof", prof);

        return json;
    }

    public void setInitCfg(JSONObject initJsonObject) {
        Logger.info("BaseSingEngine", "setNewCfg: " + initJsonObject);
        this.initCfg = initJsonObject;
    }

    @Override
    public void onDnsSuccess(String host) {
        Logger.info("BaseSingEngine", "httpDNSDataSuccess ip: " + host);
        try {
            newEngine(true, useWs ? "ws://" + host + ":8080" : "wss://" + host);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDnsFail() {
        Logger.info("BaseSingEngine", "httpDNSDataFail");
        try {
            newEngine(false, defaultServerUrl);
        } catch (JSONException ignored) {
        }
    }

    // An appKey starting with "t" counts as a trial account. The caller must make sure appKey is
    // not null.
    private boolean isTrialAccount() {
        return appKey.startsWith("t");
    }

    // Changes a null appKey to "" before the trial check so that startsWith cannot fail. Trial
    // keys always go to the trial URL. CLOUD and AUTO wait for the DNS callbacks. NATIVE builds at
    // once with the default URL, which is only used for the account check here.
    public void init() {
        try {
            if (TextUtils.isEmpty(appKey)) appKey = "";
            if (isTrialAccount()) {
                newEngine(false, trialServerUrl);
                return;
            }

            if ((coreProvideType == CoreProvideTypeEnum.AUTO || coreProvideType == CoreProvideTypeEnum.CLOUD)) {
                dnsResolver = new HttpDnsResolver(context, appKey, "187654");
                dnsResolver.setListener(this);
                if (dnsResolver != null) dnsResolver.start();
            } else {
                newEngine(false, defaultServerUrl);
            }
        } catch (JSONException ignored) {
        }
    }

    // Runs checkAccount and reports the URL to urlListener on the caller's thread. The JSON
    // building and ssound_new then run on the executor thread, so onReady and error 60001 are
    // reported from that thread. audioPlayer and engineReady are only set after a non-zero handle
    // comes back.
    private void newEngine(final boolean isOnline, final String url) throws JSONException {
        this.isOnline = isOnline;
        if (urlListener != null) {
            urlListener.onUrl(url);
        }
        Logger.info("BaseSingEngine", "newEngine");
        if (executor.isShutdown()) {
            return;
        }

        if (!checkAccount(url)) return;


        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // initCfg must not be null here, because buildEngineJson and buildVadInitJson
                    // write into it.
                    logInfo("before buildEngine");
                    buildEngineJson(url);
                    logInfo("after buildEngine and before buildAvd");

                    buildVadInitJson();
                    logInfo("after buildAvd and before ssound_new");

                    logInfo("NewCfg" + initCfg.toString());
                    nativeHandle = SSound.ssound_new(initCfg.toString(), context);
                    logInfo("after ssound_new");

                    if (nativeHandle != 0) {    //初始化成功
                        audioPlayer = StreamAudioPlayer.getInstance();
                        engineReady = true;
                        notifyReady();

                        logThread("ssound_new", Thread.currentThread().getId());
                    } else {              //初始化失败
                        onError(60001, " init fail, please check param");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Stops a trial key from reaching a non-trial URL and the other way round. The URL's "trial"
    // substring is the marker, and a mismatch gives 70016. For example, appKey "tx" with a URL
    // that does not contain "trial" is rejected. NATIVE mode and an empty appKey always pass.
    private boolean checkAccount(String url) {
        if (coreProvideType == CoreProvideTypeEnum.NATIVE) return true;

        if (!TextUtils.isEmpty(appKey) && !isTrialAccount()) {
            if (url.contains("trial")) {
                onError(70016, " The account does not match the environment");
                return false;
            }

        } else if (!TextUtils.isEmpty(appKey) && isTrialAccount()) {
            if (!url.contains("trial")) {
                onError(70016, " The account does not match the environment");
                return false;
            }
        }
        return true;
    }

    // A null userId becomes "guest" and spaces around it are removed. The caller's request object
    // is changed in place to ask for an audio URL. With a null request, org.json leaves no
    // "request" key in the result. warrantId is only added when it is set.
    public JSONObject buildStartJson(String userId, JSONObject request) throws JSONException {
        Logger.info("BaseSingEngine", "buildStartJson UserId: " + userId + "  request: " + request);
        userId = userId == null ? "guest" : userId;

        JSONObject json = new JSONObject();

        JSONObject audio = new JSONObject();
        JSONObject app = new JSONObject();

        app.put("userId", userId.trim());
        app.put("deviceId", getDeviceId());

        if (request != null) request.put("attachAudioUrl", 1);

        audio.put("audioType", audioTypeForEva.getValue()).put("sampleRate", sampleRate).put("sampleBytes", sampleBytes).put("channel", channelCount);
        if (!TextUtils.isEmpty(warrantId)) {
            app.put("warrantId", warrantId);
        }
        // enableNativeRetry goes out under the "enableContonative" key, and enableRetry is always
        // 1.
        json.put("coreProvideType", coreProvideType.getValue()).put("soundIntensityEnable", soundIntensityEnable).put("enableRetry", 1).put("enableContonative", enableNativeRetry).put("app", app).put("audio", audio).put("request", request);

        return json;
    }

    // Returns the id cached in SdkPrefs when there is one. Otherwise it hashes a one-time string
    // and stores the result, so later calls and later runs reuse the same id.
    private String getDeviceId() {
        String uid = SdkPrefs.getInstance(context).getUid();
        if (!TextUtils.isEmpty(uid)) return uid;
        Random rand = new Random();
        // nextInt(990000) + 10000 gives a number from 10000 to 999999.
        int temp = rand.nextInt(1000000 - 10000) + 10000;
        String tempUid = "Android" + version + appKey + System.currentTimeMillis() + temp;
        Logger.debug("BaseSingEngine", tempUid);
        String id = HashUtils.md5(tempUid);
        SdkPrefs.getInstance(context).setUid(id);
        return id;
    }

    public void setStartCfg(JSONObject startJsonObject) {
        Logger.info("BaseSingEngine", "setStartCfg: " + startJsonObject);
        this.startCfg = startJsonObject;
    }

    // Times are in seconds. With a warrant ending at now + 600, the warning check (now + 900 >=
    // end) is true and the error check (now + 10 >= end) is false. So the tip fires and the
    // session still starts. An empty warrantId always gives false.
    private boolean isWarrantTimeout(boolean error) {
        long thresholdTime = error ? warrantTimeoutThreshold : warrantWarnThreshold;
        boolean tipWarrantTimeout = (System.currentTimeMillis() / 1000 + thresholdTime >= warrantExpireTime) && !TextUtils.isEmpty(warrantId);
        Logger.info("BaseSingEngine", "isTipWarrantTimeout: " + tipWarrantTimeout);
        return tipWarrantTimeout;
    }

    private byte[] createSilence() {
        return SilenceUtils.create(sampleRate, sampleBytes, channelCount);
    }

    // Every chunk is fed to the engine. In cloud mode the length of the session so far is then
    // checked against a limit for the question type in startCfg.request.coreType. Once over the
    // limit, notifyRecordLengthOut fires again on each later chunk, because nothing here stops the
    // session.
    private void processRecordData(byte[] data, int nSize) {
        Logger.info("BaseSingEngine", "playR");
        if (selectedServerType != null && selectedServerType.equals(CoreProvideTypeEnum.CLOUD.getValue())) {
            // When the cloud type is selected and startCfg holds no "request" object, coreType is
            // null and the chunk is fed without limits.
            JSONObject request = startCfg.optJSONObject("request");
            String coreType = request != null ? request.optString("coreType") : null;
            // startTime is set by startWithCustomAudio only after a successful native start, so
            // the time measured here counts from that point.
            currentTime = System.currentTimeMillis();
            long millis = currentTime - startTime;
            if (coreType != null && coreType.equals(QuestionTypeEnum.EN_WORD_SCORE.getValue())) {
                feedAudio(data, nSize);
                // English word questions are limited to 18 seconds.
                if (millis >= 18000) {
                    logInfo("record timeout : en word");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.EN_SENT_SCORE.getValue())) {
                feedAudio(data, nSize);
                // English sentence questions are limited to 38 seconds.
                if (millis >= 38000) {
                    logInfo("record timeout : en sent");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.EN_PRED_SCORE.getValue())) {
                feedAudio(data, nSize);
                // English pred questions are limited to 295 seconds.
                if (millis >= 295000) {
                    logInfo("record timeout : en pred");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.CN_WORD_SCORE.getValue())) {
                feedAudio(data, nSize);
                // Chinese word questions are limited to 18 seconds.
                if (millis >= 18000) {
                    logInfo("record timeout : cn word");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.CN_SENT_SCORE.getValue())) {
                feedAudio(data, nSize);
                // Chinese sentence questions are limited to 295 seconds.
                if (millis >= 295000) {
                    logInfo("record timeout : cn sent");
                    notifyRecordLengthOut();
                }
            } else if (coreType != null && coreType.equals(QuestionTypeEnum.CN_PRED_SCORE.getValue())) {
                feedAudio(data, nSize);
                // Chinese pred questions are limited to 295 seconds.
                if (millis >= 295000) {
                    logInfo("record timeout : cn pred");
                    notifyRecordLengthOut();
                }
            } else {
                feedAudio(data, nSize);
            }
        } else {
            feedAudio(data, nSize);
        }
    }

    // Only stops the shared RecordManager recording. The native session is ended by stopRecording
    // or cancelRecording, which call ssound_stop or ssound_cancel.
    public void stop() {
        Logger.info("BaseSingEngine", "stop");
        Logger.debug("BaseSingEngine", "stop:  run  ");
        RecordManager.getInstance().stopRecording();
    }


    // The time ssound_stop takes is logged. A non-zero return is reported as 70002.
    private void stopNative() {
        Logger.info("BaseSingEngine", "stopNative");
        long start = System.currentTimeMillis();
        Logger.debug("BaseSingEngine", "stopNative: start   : " + start);
        int ssound_stop = SSound.ssound_stop(nativeHandle);
        Logger.debug("BaseSingEngine", "stopNative:  end    : " + (System.currentTimeMillis() - start));
        if (ssound_stop != 0) {
            onError(70002, "engine stop error");
        }
        logThread("ssound_stop", Thread.currentThread().getId());
    }

    private void cancelNative() {
        Logger.info("BaseSingEngine", "cancelNative");
        int code = SSound.ssound_cancel(nativeHandle);
        if (code != 0) {
            onError(70003, "cancel error");
        }
        logThread("ssound_cancel", Thread.currentThread().getId());
    }


    // Frees the native engine and clears the handle and the ready flag, so startWithCustomAudio
    // reports 60002 afterwards. It also detaches this object from the DNS resolver, so a late DNS
    // callback cannot start a new build. The listeners are cleared, so events after this reach
    // only resultCallback.
    public void delete() {
        Logger.info("BaseSingEngine", "delete");
        int ssound_delete = SSound.ssound_delete(nativeHandle);
        nativeHandle = 0;
        engineReady = false;
        if (ssound_delete != 0) onError(70010, "delete error");
        logThread("ssound_delete", Thread.currentThread().getId());
        if (dnsResolver != null) dnsResolver.setListener(null);
        engineListener = null;
        eventCallback = null;
        urlListener = null;
    }


    // Only plays paths containing ".wav", ".pcm" or ".m". Any exception is caught, including when
    // audioPlayer has not been set because the engine never became ready. Completion is passed on
    // as onPlayCompeleted.
    public void playback() {
        Logger.info("BaseSingEngine", "playback");
        try {
            if (audioPath != null && (audioPath.contains(".wav") || audioPath.contains(".pcm") || audioPath.contains(".m"))) {

                audioPlayer.play(audioPath, new StreamAudioPlayer.PlaybackCallback() {
                    @Override
                    public void onPlaybackCompleted() {
                        notifyPlayCompleted();
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Listeners get each chunk before the native engine does. If ssound_feed returns non-zero, the
    // recorder is stopped, but the native session is not.
    private void feedAudio(byte[] buffer, int length) {
        Logger.info("ssoundFeed", "end flag:   data: " + Arrays.toString(buffer));

        notifyRecordingBuffer(buffer, length);

        if (SSound.ssound_feed(nativeHandle, buffer, length) != 0) {
            stop();
        }
        logThread("ssound_feed", Thread.currentThread().getId());
    }


    // The native engine fills id with the session id. The callback passes only JSON messages,
    // decoded from the first length bytes, to onCloudResult and returns 0 for every message. A
    // failed start stops the recorder. Returns the native code, or -1 if an exception is thrown.
    private int startSsound(byte[] id) {
        Logger.info("BaseSingEngine", "SSoundStart");
        try {
            logThread("ssound_ssound_start_test", Thread.currentThread().getId());
            int start = SSound.ssound_start(nativeHandle, startCfg.toString(), id, new SSound.ssound_callback() {
                @Override
                public int run(byte[] context, int type, byte[] data, int length) {
                    logThread("ssound_ssound_start", Thread.currentThread().getId());
                    // Messages of other types are dropped.
                    if (type == SSound.SSOUND_MESSAGE_TYPE_JSON) {
                        String result = new String(data, 0, length).trim();
                        if (result.isEmpty()) SSound.ssound_log(nativeHandle, " empty result：" + result);
                        onCloudResult(result);
                    }
                    return 0;
                }
            }, context);

            if (start != 0) stop();
            return start;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    // Receives each JSON result text from the native callback thread. Subclasses can use
    // parseResult, handleError, handleResult and the notify methods to turn it into events.
    protected abstract void onCloudResult(String result);

    // AUTO gets both cloud and native sections, so that a session can later run either way without
    // rebuilding the engine.
    private void buildEngineJson(String url) throws JSONException {
        Logger.info("BaseSingEngine", "buildEngineJson");
        if (coreProvideType == CoreProvideTypeEnum.AUTO) {
            addCloudInitJson(url);
            addNativeInitJson();
        } else if (coreProvideType == CoreProvideTypeEnum.CLOUD) {
            addCloudInitJson(url);
        } else if (coreProvideType == CoreProvideTypeEnum.NATIVE) {
            addNativeInitJson();
        }
    }

    private void addNativeInitJson() throws JSONException {
        Logger.info("BaseSingEngine", "addNativeInitJson");
        initCfg.put("native", buildNativePath());
    }

    private void addCloudInitJson(String url) throws JSONException {
        Logger.info("BaseSingEngine", "addCloudInitJson");
        JSONObject cloud = new JSONObject();
        cloud.put("enable", 1).put("server", url)
                .put("connectTimeout", connectTimeout)
                .put("serverTimeout", serverTimeout)
                .put("enableAsync", enableAsync);

        initCfg.put("cloud", cloud);
    }

    // First tries to unpack the resource zip into the native resource directory. On failure it
    // clears nativeDir and tries the unpack that takes no directory. If that also fails, the
    // engine is deleted when it exists and error 70014 is reported. The flag sits in a one-element
    // array so the anonymous callback can set it. It is read right after unzipResource returns.
    private JSONObject buildNativePath() {
        Logger.info("BaseSingEngine", "buildNativePath");
        String nativeDir = getNativeResDir();
        final boolean[] firstFailed = {false};
        Object firstResult = zipManager.unzipResource(getResourceName(), nativeDir, offlineSource, new ZipMD5Manager.ResourceErrorCallback() {
            @Override
            public void onResourceError(Exception e) {
                firstFailed[0] = true;
                BaseSingEngine.this.nativeDir = "";
                Logger.debug("BaseSingEngine", "第一次解析zip资源失败 ： error_msg = " + e.getMessage() + " cause = " + e.getCause() + " LocalizedMessag = " + e.getLocalizedMessage());
                Object secondResult = zipManager.unzipResource(getResourceName(), offlineSource, new ZipMD5Manager.ResourceErrorCallback() {
                    @Override
                    public void onResourceError(Exception e) {
                        String message = e.getMessage();
                        Logger.debug("BaseSingEngine", "第二次解析zip资源失败 ： error_msg = " + message + " cause = " + e.getCause() + " LocalizedMessag = " + e.getLocalizedMessage());
                        if (nativeHandle != 0) delete();
                        onError(70014, message);
                    }
                });
                if (secondResult != null) nativeResPath = secondResult.toString();
            }
        });
        // If the first unpack failed, nativeResPath keeps whatever the second attempt set, or its
        // earlier value.
        if (!firstFailed[0]) nativeResPath = firstResult.toString();
        JSONObject jsonObject = buildNativeZipJson(nativeResPath);
        Logger.debug("BaseSingEngine", "buildNativePath: " + jsonObject.toString());
        return jsonObject;
    }

    // Uses nativeDir when set. Otherwise it takes the resource name without its last extension
    // inside the native directory, so "resource_en.zip" gives "<native dir>/resource_en".
    private String getNativeResDir() {
        return !TextUtils.isEmpty(nativeDir) ? nativeDir : new File(FileUtils.getNativeDir(context),
                getResourceName().replaceAll("\\.[^.]*$", "")).getPath();
    }

    // An explicit resourceName wins. Otherwise the name follows offlineSource: English gives
    // resource_en.zip, Chinese gives resource_cn.zip, and any other source gives resource.zip.
    public String getResourceName() {
        return !TextUtils.isEmpty(resourceName) ? resourceName : offlineSource == OffLineSourceEnum.SOURCE_EN ?
                "resource_en.zip" : offlineSource == OffLineSourceEnum.SOURCE_CH ? "resource_cn.zip" : "resource.zip";
    }

    // Lists the scoring model files found under nativePathDir for the offline source. SOURCE_BOTN
    // adds both the Chinese and English models, and unknown sources are treated like English.
    private JSONObject buildNativeZipJson(String nativePathDir) {
        JSONObject json = new JSONObject();
        try {
            json.put("shareType", offlineSource.getValue());
            if (!TextUtils.isEmpty(authenServer)) {
                json.put("authenServer", authenServer);
            }
            switch (offlineSource) {
                case SOURCE_BOTN:
                    addChnScoreRes(json, nativePathDir);
                    addEngScoreRes(json, nativePathDir);
                    break;

                case SOURCE_CH:
                    addChnScoreRes(json, nativePathDir);
                    break;

                case SOURCE_EN:
                    addEngScoreRes(json, nativePathDir);
                    break;

                default:
                    addEngScoreRes(json, nativePathDir);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.info("BaseSingEngine", "nativeZipJson: " + json);
        return json;
    }

    // Maps each "chn*" file in <dir>/eval/bin to a core type key taken from the second
    // dot-separated part of its name. For example, "chn.snt.bin" becomes "cn.sent.score",
    // "chn.wrd.bin" becomes "cn.word.score" and "chn.pred.bin" becomes "cn.pred.score". A missing
    // directory adds nothing, names without a dot are skipped, and a later file with the same key
    // replaces the earlier one.
    private void addChnScoreRes(JSONObject jsonObject, String nativePathDir) {
        try {
            File file = new File(nativePathDir + "/eval/bin");
            File[] files = file.listFiles();
            if (files == null)
                return;
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (name.startsWith("chn")) {
                    String[] split = name.split("\\.");
                    if (split.length >= 2) {
                        String second = split[1];
                        String key = TextUtils.equals("wrd", second) ? "cn.word.score" :
                                TextUtils.equals("snt", second) ? "cn.sent.score" : "cn." + second + ".score";
                        jsonObject.put(key, buildResJson(nativePathDir + "/eval/bin/" + name));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Same mapping as addChnScoreRes for "eng*" files with the "en." prefix, so "eng.wrd.bin"
    // becomes "en.word.score".
    private void addEngScoreRes(JSONObject jsonObject, String nativePathDir) {
        try {
            File file = new File(nativePathDir + "/eval/bin");
            File[] files = file.listFiles();
            if (files == null)
                return;
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (name.startsWith("eng")) {
                    String[] split = name.split("\\.");
                    if (split.length >= 2) {
                        String second = split[1];
                        String key = TextUtils.equals("wrd", second) ? "en.word.score" :
                                TextUtils.equals("snt", second) ? "en.sent.score" : "en." + second + ".score";
                        jsonObject.put(key, buildResJson(nativePathDir + "/eval/bin/" + name));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private JSONObject buildResJson(String res) {
        JSONObject json = new JSONObject();
        try {
            json.put("res", res);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    // The VAD settings are given in frames: maxBeginSil is milliseconds / 30 and rightMargin is
    // milliseconds / 50. With the 2000 ms defaults this gives 66 and 40, after integer division.
    private void buildVadInitJson() throws JSONException {
        Logger.info("BaseSingEngine", "buildAvdInitJson");
        if (vadEnable) {
            JSONObject vad = new JSONObject();
            vad.put("enable", 1);
            vad.put("res", buildVadPath());
            vad.put("maxBeginSil", maxBeginSilMs / 30);
            vad.put("rightMargin", rightMarginMs / 50);
            initCfg.put("vad", vad);
        }
    }

    // Looks the path up again when vadResUpdate is set. Otherwise it caches the first lookup, so a
    // later change to VadConfig.resourceName has no effect until vadResUpdate is set.
    private String buildVadPath() throws JSONException {
        Logger.info("BaseSingEngine", "buildAvdPath");
        if (vadResUpdate) {
            vadResPath = FileUtils.getResPath(context, VadConfig.resourceName);
        } else {
            if (vadResPath == null)
                vadResPath = FileUtils.getResPath(context, VadConfig.resourceName);
        }
        return vadResPath;
    }


    // Marks VAD as on for this session in startCfg, only when VAD was also set up at init time.
    private void buildVadStartJson() {
        Logger.info("BaseSingEngine", "buildAvdStartJson");
        try {
            if (vadEnable) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("vadEnable", 1);
                startCfg.put("vad", jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // CLOUD and NATIVE copy themselves into selectedServerType. AUTO checks the network at start
    // time and writes the chosen type into startCfg, so the native engine and processRecordData
    // agree on it.
    private void selectServerTypeWhenAuto() {
        Logger.info("BaseSingEngine", "selectServerTypeWhenAuto");
        try {
            if (coreProvideType == CoreProvideTypeEnum.CLOUD) {
                selectedServerType = CoreProvideTypeEnum.CLOUD.getValue();
            } else if (coreProvideType == CoreProvideTypeEnum.NATIVE) {
                selectedServerType = CoreProvideTypeEnum.NATIVE.getValue();
            } else {
                if (!NetworkChecker.getInstance().isAvailable(context)) {
                    startCfg.put("coreProvideType", CoreProvideTypeEnum.NATIVE.getValue());
                    selectedServerType = CoreProvideTypeEnum.NATIVE.getValue();
                } else {
                    startCfg.put("coreProvideType", CoreProvideTypeEnum.CLOUD.getValue());
                    selectedServerType = CoreProvideTypeEnum.CLOUD.getValue();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // The checks run in a fixed order: engine ready (60002), no session running (70012), then
    // warrant not expired (70017). Only after they pass is startCfg completed and the native
    // session started. The session id is reported even when the start fails. recording, startTime
    // and onBegin are only set on success.
    public void startWithCustomAudio() {
        Logger.info("BaseSingEngine", "startWithCustomAudio");
        if (!engineReady) {
            onError(60002, "Engine is reIniting.");
            return;
        }

        if (recording) {
            onError(70012, "Please try again later.");
            return;
        }

        if (isWarrantTimeout(true)) {
            onError(70017, "warrantId timeout");
            return;
        }

        if (isWarrantTimeout(false) && warrantTipListener != null) warrantTipListener.onWarrantTip();

        buildVadStartJson();

        selectServerTypeWhenAuto();

        logInfo("StartCfg" + startCfg.toString());

        // 64-byte buffer that the native start fills with the session id. Trailing zero bytes
        // decode to characters that trim() removes.
        byte[]idBuffer = new byte[64];

        int ret = startSsound(idBuffer);

        notifyUserId(new String(idBuffer).trim());

        notifyData(new String(idBuffer).trim());
        if (ret != 0) return;

        startTime = System.currentTimeMillis();

        recording = true;

        notifyBegin();

        // The optional silence is fed after onBegin and before any caller audio.
        writeMuteAudio();
    }

    // The recording flag is not checked here, so callers must only feed audio between a successful
    // start and stop or cancel.
    public void feedCustomAudio(byte[] bytes, int nSize) {
        processRecordData(bytes, nSize);
    }

    // Volatile because it is set and cleared from the caller's threads and checked in
    // startWithCustomAudio to reject a second start.
    protected volatile boolean recording;

    // Clears the flag before the native stop, so a new start is allowed even if stopping fails
    // with 70002.
    public void stopRecording() {
        recording = false;
        stopNative();
        notifyRecordStop();
    }

    public void cancelRecording() {
        recording = false;
        cancelNative();
        notifyRecordStop();
    }

    // Only runs when sendMuteAudio is set and the audio is WAV. The return code of this feed is
    // not checked.
    private void writeMuteAudio() {
        if (sendMuteAudio) {
            if (audioTypeForEva == AudioTypeForEvaEnum.WAV) {
                byte[] bytes = createSilence();
                int length = bytes.length;
                SSound.ssound_feed(nativeHandle, bytes, length);
                Logger.info("BaseSingEngine", "writing mute:   " + bytes + "  ,length: " + length);
            }
        }
    }

    // Every internal error goes through notifyEnd, so listeners see it as onEnd and resultCallback
    // gets an error-only ResultBody.
    protected void onError(int error, String message) {
        notifyEnd(error, message);
    }

    /**
     * 处理错误
     *
     * @param result 结果集字符串
     */
    protected void handleError(String result) {
        // Skipped in offline mode, where there is no DNS resolver to stop.
        if (!isOnline) return;
        ResultBody resultBody = parseResult(result);

        // For these five errIds the DNS resolver is stopped and the engine is marked not ready, so
        // later starts fail with 60002 until the engine is built again. When there is no resolver,
        // engineReady is left as it is.
        if (resultBody.getErrId() == 16385 || resultBody.getErrId()== 16386 || resultBody.getErrId() == 16387 || resultBody.getErrId() == 16388
                || resultBody.getErrId() == 16389) {
            if (dnsResolver != null) {
                dnsResolver.stop();
                engineReady = false;
            }
        }
    }

    /**
     * 处理结果，包含错误时也会进行处理
     *
     * @param result 结果集字符串
     */
    protected void handleResult(String result) {
        ResultBody resultBody = parseResult(result);
        notifyEnd(resultBody.getErrId(), resultBody.getError());
    }

    /**
     * 解析结果集JSON
     *
     * @param result json
     * @return set
     */
    protected ResultBody parseResult(String result) {
        // Fields default to empty strings and errId to -1, which is what is returned for text that
        // is not JSON. Valid JSON without "errId" gives 0 through optInt.
        String tokenId = "", applicationId = "", recordId = "";
        int errorId = -1;
        String errorMsg = "";
        String requestId = "";
        try {
            JSONObject json = new JSONObject(result);
            tokenId = json.optString("tokenId");
            applicationId = json.optString("applicationId");
            recordId = json.optString("recordId");
            errorId = json.optInt("errId");
            errorMsg = json.optString("error");

            // The request id is only read from params.request.request_id. A missing object at
            // either level leaves it empty.
            JSONObject params = json.optJSONObject("params");
            if (params != null) {
                JSONObject request = params.optJSONObject("request");
                if (request != null) {
                    requestId = request.optString("request_id");
                }
            }

        } catch (Exception ignored) {
        }
        ResultBody body = new ResultBody();
        body.setTokenId(tokenId);
        body.setApplicationId(applicationId);
        body.setRecordId(recordId);
        body.setErrId(errorId);
        body.setError(errorMsg);
        body.setRequestId(requestId);
        body.setRawResult(result);

        return body;
    }


    private void logInfo(String message) {
        Logger.debug("BaseSingEngine", message);
    }

    private void logThread(String tag, long threadId) {
        Logger.debug(tag, "线程ID：" + threadId);
    }

    private void notifyUserId(String data) {
        if (userIdListener != null) userIdListener.onUserId(data);
    }

    private void notifyData(String data) {
        if (dataListener != null) {
            dataListener.onCustomData(data);
        }
    }

    protected void notifyBegin() {
        if (engineListener != null) {
            engineListener.onBegin();
        }
    }

    protected void notifyResult(JSONObject result) {
        if (engineListener != null) {
            Logger.debug("BaseSingEngine", "notifyResult: ");
            engineListener.onResult(result);
        }
    }

    // Raw results only go to listeners that also implement RawResultListener.
    protected void notifyRawResult(JSONObject result) {
        if (engineListener != null && engineListener instanceof RawResultListener) {
            ((RawResultListener) engineListener).onRawResult(result);
        }
    }

    // When errorLogEnable is set, non-zero codes are written to the local log with both configs
    // and device details. Then both the listener and resultCallback are told, so a caller that
    // sets both gets two notifications.
    protected void notifyEnd(int error, String errorMessage) {
        if (errorLogEnable) {
            if (error != 0) {
                String logText = String.format("version:%s;\terrorCode:%d;\terrorMsg:%s;\tinitCfg:%s;" +
                                "\tstartCfg:%s;\tsystem:%s;\tmodel:%s"
                        , version, error, errorMessage, initCfg, startCfg, Build.VERSION.RELEASE, Build.MODEL);
                LocalLog.write("BaseSingEngine", logText);
            }
        }

        if (engineListener != null) {
            engineListener.onEnd(error, errorMessage);
        }
        if (resultCallback != null) {
            ResultBody body = new ResultBody();
            body.setErrId(error);
            body.setError(errorMessage);
            resultCallback.onResult(body);
        }
    }

    protected void notifyVolume(int volume) {
        if (engineListener != null) {
            engineListener.onUpdateVolume(volume);
        }
    }

    protected void notifyFrontVadTimeOut() {
        if (engineListener != null) {
            engineListener.onFrontVadTimeOut();
        }
    }

    protected void notifyBackVadTimeOut() {
        if (engineListener != null) {
            engineListener.onBackVadTimeOut();
        }
    }

    protected void notifyRecordingBuffer(byte[] buffer, int bufferSize) {
        if (engineListener != null) {
            engineListener.onRecordingBuffer(buffer, bufferSize);
        }
    }

    protected void notifyRecordLengthOut() {
        if (engineListener != null) {
            engineListener.onRecordLengthOut();
        }
    }

    protected void notifyReady() {
        if (engineListener != null) {
            engineListener.onReady();
        }
    }

    protected void notifyPlayCompleted() {
        if (engineListener != null) {
            engineListener.onPlayCompeleted();
        }
    }

    protected void notifyRecordStop() {
        if (engineListener != null) {
            engineListener.onRecordStop();
        }
    }

    public interface Callback {
    }

    public interface WarrantTipListener {
        void onWarrantTip();
    }

    public interface UrlListener {
        void onUrl(String url);
    }

    public interface CustomDataListener {
        void onCustomData(String data);
    }

    @Deprecated
    public interface UserIdListener {
        @Deprecated
        void onUserId(String userId);
    }

    public interface EngineListener {
        void onBegin();

        void onResult(JSONObject result);

        @Deprecated
        void onEnd(int errorCode, String errMessage);

        void onUpdateVolume(int volume);

        void onFrontVadTimeOut();

        void onBackVadTimeOut();

        void onRecordingBuffer(byte[] buffer, int bufferSize);

        void onRecordLengthOut();

        void onReady();

        void onPlayCompeleted();

        void onRecordStop();
    }

    // Add this to an EngineListener to also get the raw result JSON.
    public interface RawResultListener extends EngineListener {
        void onRawResult(JSONObject result);
    }

    // Nested enum that pairs each provider type with the text used in configs. It is separate from
    // the CoreProvideTypeEnum that the engine fields use.
    public enum coreProvideType {
        CLOUD("cloud"), NATIVE("native"),
        AUTO("auto");
        private String value;

        coreProvideType(String value) {
            setValue(value);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    // Nested enum that pairs the English word and sentence question types with their core type
    // strings.
    public enum coreType {
        enWord("en.word.score"),
        enSent("en.sent.score");
        private String value;

        coreType(String value) {
            setValue(value);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public String getVersion() {
        return version;
    }
}
