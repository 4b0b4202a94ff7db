/*
 * Application subclass holding app-wide state: a static instance, the user and config managers,
 * the recorder, the login uid and token, and registries of open pages. onCreate does minimal
 * setup, and only in the main process. The rest (HTTP clients, crash reporting, the X5 web core,
 * tracking, and a background thread that builds the managers and recorder) runs in
 * afterAgreePrivacy, so getters can return null until that thread finishes. The page registries
 * change under synchronized(this), and a lifecycle callback counts started activities to switch
 * eye protection off in the background and restore it on return.
 */
package com.lanvifen.race;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.lanvifen.autotrack.TrackConfig;
import com.lanvifen.autotrack.TrackSdk;
import com.lanvifen.ekwplugins.utils.EkCacheManager;
import com.lanvifen.engine.RecordEngineImp;
import com.lanvifen.http.common.HttpProxy;
import com.lanvifen.http.okgoclient.OkGoWrapper;
import com.lanvifen.race.activity.MainActivity;
import com.lanvifen.race.activity.login.LoginForgetPswChangeAct;
import com.lanvifen.race.activity.login.LoginForgetPwdVerifyAct;
import com.lanvifen.race.activity.login.LoginMainAct;
import com.lanvifen.race.activity.login.LoginRegisterAct;
import com.lanvifen.race.activity.thirdpartylogin.LoginOnlyStuAct;
import com.lanvifen.race.activity.thirdpartylogin.OAuthConfirmAct;
import com.lanvifen.race.activity.thirdpartylogin.StuLoginMainAct;
import com.lanvifen.race.activity.thirdpartylogin.ThirdLaunchActivity;
import com.lanvifen.race.base.BaseActivity;
import com.lanvifen.race.config.AppConfig;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.config.SoundEngineCfgEntity;
import com.lanvifen.race.datamanager.AppPrefs;
import com.lanvifen.race.datamanager.ConfigDataManager;
import com.lanvifen.race.datamanager.UserInfoManager;
import com.lanvifen.race.entity.LocationEntity;
import com.lanvifen.race.entity.LoginEntity;
import com.lanvifen.race.entity.UserInfoEntity;
import com.lanvifen.race.http.okhttp.OkHttpUtils;
import com.lanvifen.race.http.okhttp.cookie.CookieJarImpl;
import com.lanvifen.race.http.okhttp.cookie.store.MemoryCookieStore;
import com.lanvifen.race.http.okhttp.https.HttpsUtils;
import com.lanvifen.race.http.okhttp.log.LoggerInterceptor;
import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.EyeProtectionUtils;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.race.utils.RecordManager;
import com.lanvifen.race.utils.TouchUtils;
import com.lanvifen.race.utils.WebViewUtil;
import com.lanvifen.race.utils.ZhugeTracker;
import com.lanvifen.utils.SslConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

/**
 * 应用级别上下文
 */
public class EkwRaceApp extends MultiDexApplication implements ConfigDataManager.ConfigListener, UserInfoManager.UserInfoListener {

    /**
     * Set only in the main process's onCreate, so getInstance returns null in any other process
     * and before onCreate.
     */
    private static EkwRaceApp instance;
    private String version;
    private EkCacheManager cacheManager;
    private String deviceSystemVersion;
    private String deviceId;

    private Context appContext;

    private UserInfoManager userInfoManager;
    private ConfigDataManager configManager;
    private LocationEntity location;
    private RecordManager recorder;

    /**
     * Zero until getScoreAdjust runs on the background thread; after that it is always at least
     * 0.6.
     */
    private float scoreAdjust;
    private boolean checkedRecordPermission;
    private int refreshRace;

    /**
     * 当前活动的页面
     */
    private Set<BaseActivity> baseActivities = new HashSet<>();

    /**
     * Web pages in the order they were added; removeWebHistory treats the last entry as the
     * current page.
     */
    private ArrayList<Activity> webActivities = new ArrayList<>();
    /**
     * An empty uid or token means not yet loaded, and the getters then read them from the stored
     * LoginEntity.
     */
    private String token = "";
    private String uid = "";
    public static final String IDENTITY_STU = "identity_stu";
    public static final String IDENTITY_PUBLIC = "identity_public";
    public static final String IDENTITY_UNKOWN = "identity_unkoen";
    private SslConfig sslCertPasser;
    /**
     * Starts true and is replaced on the background thread, staying true only when the RELEASE
     * metadata value is 0.
     */
    private boolean debugMode = true;
    public static EkwRaceApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Other processes of the app skip all setup, so the instance, caches and managers stay
        // null there.
        if (isMainProcess()) {
            instance = this;
            appContext = getApplicationContext();
            cacheManager = EkCacheManager.getInstance(appContext);
            registerLifecycleCallbacks();
            initImageLoader(this);
            // Network, tracking and background setup wait for privacy acceptance;
            // afterAgreePrivacy is public, so it can also be run later.
            if (AppPrefs.getInstance().isPrivacyAccepted()) {
                afterAgreePrivacy();
            }
        }
    }

    /**
     * Starts the remaining services in order: WebView, both HTTP clients, a background thread for
     * directories, managers and recorder, then crash reporting, the X5 web core and tracking. It
     * returns before the background thread ends, so userInfoManager, configManager and recorder
     * may still be null.
     */
    public void afterAgreePrivacy() {
        WebViewUtil.init(this);
        initOkHttp();
        initHttpClient();
        startBackgroundInit();
        initCrashReport();
        noOp();
        initX5();
        ZhugeTracker.getInstance().init(getApplicationContext());
        registerAutoTrack();
    }

    private void registerAutoTrack() {
        // Each auto-tracked event is forwarded with its name and payload to ZhugeTracker.
        TrackConfig.INSTANCE.setEventListener((name, obj) -> ZhugeTracker.getInstance().trackWithJson(appContext, name, obj));
        HashMap<String, String> map = new HashMap<>();
        // Maps class names to page labels handed to the auto-track config.
        map.put("MainActivity", "主页");
        map.put("RaceMainFragment", "测评列表页");
        map.put("UserHomeMainFragment", "个人中心页");
        map.put("UserInfoAct", "个人信息页");
        map.put("UserModifyPswAct", "用户修改密码页");
        map.put("RaceDetailNewAct", "测评详情页");
        map.put("LoginOnlyStuAct", "授权登录页");
        map.put("OAuthConfirmAct", "授权确认页");
        map.put("StuLoginMainAct", "账号密码登录页");
        map.put("UserSearchSchoolAct", "用户搜索学校页");
        TrackConfig.INSTANCE.addClassNameMap(map);
        TrackSdk.INSTANCE.init(this);
    }

    private void initHttpClient() {
        HttpProxy.getInstance().initClient(new OkGoWrapper(this));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        HttpProxy.getInstance().release();
    }

    public boolean isDebugMode() {
        // Logs at error level on every call.
        Log.e("isDebugMode", "=========isDebugMode===========>" + debugMode);
        return debugMode;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before onCreate, so that classes in
        // secondary dex files can load.
        MultiDex.install(this);
    }

    public void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // The disk cache holds up to 50 MB (50 * 1024 * 1024 bytes) under MD5-hashed file names,
        // and LIFO ordering serves the most recently queued image first.
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    // 当前进程是否为主进程
    private boolean isMainProcess() {
        // The main process is the one whose pid matches ours and whose name equals the package
        // name; the app's other processes carry different names.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        String packageName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.pid == myPid && packageName.equals(info.processName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Cached after the first non-empty result; an empty result is looked up again on the next
     * call.
     */
    public String getAppDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = TouchUtils.getDeviceId(getApplicationContext());
        }
        return deviceId;
    }

    private String uid_langrui = "";

    /**
     * 准备引擎配置数据
     * 1. 初始化目录
     * 2. new UserInfoManager
     * 3. new ConfigDataManager
     * 4. 计算得分系数并创建 RecordManager
     */
    private void startBackgroundInit() {
        // Order matters here: getScoreAdjust reads both managers, so they are created first, and
        // the recorder takes the factor just computed. The uid field is passed as it stands,
        // without the lazy load in getUid.
        new Thread() {
            @Override
            public void run() {
                debugMode = TouchUtils.getMetaDataInt(appContext,"RELEASE") == 0;
                createDirectories();

                userInfoManager = new UserInfoManager(appContext);
                configManager = new ConfigDataManager(appContext);
                getScoreAdjust();
                recorder = new RecordManager(appContext, configManager.getSoundEngineCfg(), uid, scoreAdjust);
            }
        }.start();
    }

    /**
     * Picks the score factor for the user's school period from the sound engine config. An unknown
     * or missing period gives 1.6, and any factor below 0.6 is replaced by 1.6, so middle 0.5
     * becomes 1.6 while middle 1.2 stays 1.2. Any exception, such as a manager that is still null,
     * also gives 1.6.
     */
    public float getScoreAdjust() {
        float adjust;

        try {
            UserInfoEntity userInfoEntity = userInfoManager.getUserInfo();
            String period = userInfoEntity != null ? userInfoEntity.grade.periodName : "";
            SoundEngineCfgEntity.ScoreAdjusts stuCfg = configManager.getSoundEngineCfg().getScoreAdjusts();
            switch (period) {
                case "小学":
                    adjust = stuCfg.primary;
                    break;
                case "初中":
                    adjust = stuCfg.middle;
                    break;
                case "高中":
                    adjust = stuCfg.high;
                    break;
                default:
                    adjust = 1.6f;
                    break;
            }
            adjust = adjust < 0.6f ? 1.6f : adjust;
        } catch (Exception e) {
            e.printStackTrace();
            adjust = 1.6f;
        }
        setScoreAdjust(adjust);

        return scoreAdjust;
    }

    /**
     * Plain assignment; the comparison only skips writing the same value again.
     */
    public void setScoreAdjust(float number) {
        if (number != scoreAdjust) { // 新老得分系数比较 不相等就更新
            scoreAdjust = number;
        }
    }

    public boolean isCheckedRecordPermission() {
        return checkedRecordPermission;
    }

    public void setCheckedRecordPermission(boolean checkedRecordPermission) {
        this.checkedRecordPermission = checkedRecordPermission;
    }

    /**
     * Creates each missing directory; failures are only printed, so startup continues without
     * them.
     */
    private void createDirectories() {
        try {
            final File soundDir = new File(AppPaths.soundDir);
            final File packageDir = new File(AppPaths.packageDir);
            final File imageDir = new File(AppPaths.imageDir);
            final File recordDir = new File(AppPaths.recordDir);

            final File dbDir = new File(AppPaths.dbDir);
            final String state = Environment.getExternalStorageState();
            Environment.MEDIA_MOUNTED.equals(state);
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }
            if (!soundDir.exists()) {
                soundDir.mkdirs();
            }
            if (!packageDir.exists()) {
                packageDir.mkdirs();
            }
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            if (!recordDir.exists()) {
                recordDir.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the OkHttpUtils client with 30 s connect, read and write timeouts, cookies kept only
     * in memory for this process, request logging, and hostname checks handed to the platform
     * default verifier. Any exception is printed and leaves OkHttpUtils without this client.
     */
    private void initOkHttp() {
        try {
            HttpsUtils.SSLParams sslParams = HttpsUtils.getSslSocketFactory(null, null, null);
            CookieJarImpl cookieJar1 = new CookieJarImpl(new MemoryCookieStore());
            OkHttpUtils.initClient(new OkHttpClient.Builder()
                    .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                    .readTimeout(30000L, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000L, TimeUnit.MILLISECONDS)
                    //其他配置
                    .addInterceptor(new LoggerInterceptor("TAG"))
                    .cookieJar(cookieJar1)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                        }
                    })
                    .sslSocketFactory(sslParams.sSLSocketFactory, sslParams.trustManager)
                    .build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getRefreshRace() {
        return refreshRace;
    }

    public void setRefreshRace(int refreshRace) {
        this.refreshRace = refreshRace;
    }

    /**
     * 获取用户数据管理器
     *
     * @return UserInfoManager
     */
    public UserInfoManager getUserInfoManager() {
        return userInfoManager;
    }

    /**
     * 获取系统配置数据管理器
     *
     * @return ConfigDataManager
     */
    public ConfigDataManager getConfigMgr() {
        return configManager;
    }

    /**
     * 获取H5.JS加载缓存管理器
     *
     * @return EkCacheManager
     */
    public EkCacheManager getH5CacheManager() {
        return cacheManager;
    }

    /**
     * Requires the background thread to have built the recorder, which is null before that.
     */
    public RecordEngineImp getRecordAsync() {
        LogUtils2.logError("RaceChallenge", "===initEngineData====2===================");
        return recorder.getAltemexEngine();
    }

    public RecordManager getRecorder() {
        return recorder;
    }

    /**
     * 重新获取远程配置表
     */
    public void refreshConfig() {
        // Passes this app as the ConfigListener, whose onConfigSuccess applies new sound engine
        // settings to the recorder.
        configManager.fetchConfig(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Null in processes other than the main one, because onCreate skips setup there.
        if (cacheManager != null) {
            cacheManager.clearMemoryCache();
        }
    }

    /**
     * 获取系统应用程序版本号
     *
     * @return String
     */
    public String getVersion() {
        if (TextUtils.isEmpty(version)) {
            version = TouchUtils.getVersionName(getApplicationContext());
        }
        return version;
    }

    /**
     * 获取设备系统版本
     *
     * @return String
     */
    public String getDeviceSystemVersion() {
        if (TextUtils.isEmpty(deviceSystemVersion)) {
            deviceSystemVersion = TouchUtils.getSystemVersion();
        }
        return deviceSystemVersion;
    }

    /**
     * X5内核预加载
     */
    private void initX5() {
        // These callbacks only log the X5 core's init, download and install progress.
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {
                LogUtils2.logWarn("X5WebView", " onViewInitFinished: " + b);
            }

            @Override
            public void onCoreInitFinished() {
                LogUtils2.logWarn("X5WebView", "===> onCoreInitFinished");
            }
        };
        QbSdk.setTbsListener(new TbsListener() {

            @Override
            public void onDownloadFinish(int i) {
                LogUtils2.logWarn("X5WebView", "onDownloadFinish===>" + i);
            }

            @Override
            public void onInstallFinish(int i) {
                LogUtils2.logWarn("X5WebView", "onInstallFinish===>" + i);
            }

            @Override
            public void onDownloadProgress(int i) {
                LogUtils2.logWarn("X5WebView", "onDownloadProgress===>" + i);
            }
        });
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }

    /**
     * 初始化腾讯崩溃报告
     */
    private void initCrashReport() {
        // Crash reports are tagged with the app's channel name, which comes from TouchUtils.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        String platform = TouchUtils.getChannel(this);
        CrashReport.setAppChannel(this, platform);
    }

    /**
     * 将活动放到集合当中
     */
    public void addActivity(Activity activity) {
        // The cast throws for activities that are not BaseActivity; the exception is printed and
        // such activities are not registered.
        try {
            synchronized (this) {
                baseActivities.add((BaseActivity) activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 从集合中移除活动
     */
    public void removeActivity(Activity activity) {
        // Requests a garbage collection only when the activity was actually registered.
        synchronized (this) {
            if (baseActivities.remove(activity)) {
                System.gc();
            }
        }
    }

    /**
     * 中止集合内活动页面
     */
    public void finishAll() {
        // Finishes every registered page, empties the set and clears the in-memory uid and token.
        synchronized (this) {
            for (Activity activity : baseActivities) {
                activity.finish();
            }
            baseActivities.clear();
            resetLogin();
        }
    }

    /**
     * 中止集合内活动页面  保留首页
     */
    public void finishAllExceptMain() {
        // Finished pages stay in the set until they are removed through removeActivity.
        synchronized (this) {
            for (Activity activity : baseActivities) {
                if (!(activity instanceof MainActivity)) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * 中止集合内的登录相关页面
     */
    public void finishRealLogin() {
        // Finishes only the login, password and third-party login pages; like finishAllExceptMain,
        // it leaves them in the set.
        synchronized (this) {
            for (Activity activity : baseActivities) {
                if (activity instanceof LoginMainAct
                        || activity instanceof LoginForgetPwdVerifyAct
                        || activity instanceof LoginForgetPswChangeAct
                        || activity instanceof LoginRegisterAct
                        || activity instanceof LoginOnlyStuAct
                        || activity instanceof StuLoginMainAct
                        || activity instanceof OAuthConfirmAct
                        || activity instanceof ThirdLaunchActivity
                ) {
                    activity.finish();
                }

            }
        }
    }

    /**
     * 将网页活动放到集合当中
     */
    public void addActivityWeb(Activity activity) {
        // Unlike addActivity, any Activity type is accepted.
        try {
            synchronized (this) {
                webActivities.add(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭当前页之前的若干个网页页面
     */
    public void removeWebHistory(int num) {
        // Finishes up to num pages just below the top one and always keeps the last entry. For
        // example, [A, B, C, D] with num 2 finishes C and then B, leaving [A, D]; num 0 or a
        // single page does nothing.
        synchronized (this) {
            if (webActivities.size() <= 1) {
                //不执行任何操作
            } else {
                while (webActivities.size() >= 2 && num >= 1) {
                    num--;
                    Activity activity = webActivities.get(webActivities.size() - 2);
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    }
                    // Removing pages even when they are already finishing shrinks the list on each
                    // pass, so the loop ends.
                    webActivities.remove(activity);
                }
            }
        }
    }

    /**
     * 从集合中移除网页活动
     *
     * @param activity : webView
     */
    public void removeWebAct(Activity activity) {
        synchronized (this) {
            // Same rule as removeActivity: a garbage collection only after an actual removal.
            if (webActivities.remove(activity)) {
                System.gc();
            }
        }
    }

    /**
     * 初始化使用系统默认 SSL 证书验证的 客户端配置
     */
    public void initPassSSLCert() {
        // The config is built on a new thread, so destroyPassSSLCert called before that thread
        // finishes finds null and does nothing.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sslCertPasser = new SslConfig();
                    sslCertPasser.setTrustAllCerts(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 销毁 SSL 客户端配置
     */
    public void destroyPassSSLCert() {
        if (sslCertPasser != null) {
            sslCertPasser.restoreDefaultSsl();
        }
    }

    /**
     * 获取用户标识
     *
     * @return
     */
    public String getUid() {
        // Lazily loads the uid from the stored LoginEntity while the field is empty; if nothing is
        // stored, it stays empty.
        if (TextUtils.isEmpty(uid)) {
            LoginEntity entity = BinaryFile.readObject(getApplicationContext(), LoginEntity.class);
            if (entity != null) {
                uid = entity.uid;
            }
        }
        return uid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(String uid) {
        // Only a non-null, changed uid is stored and passed to the recorder, which must exist by
        // then. User info and config are requested again on every call, even when the uid is
        // unchanged.
        if (uid != null && !uid.equals(this.uid)) {
            this.uid = uid;
            recorder.setUserId(this.uid);
        }

        userInfoManager.requestUserInfo(this);
        refreshConfig();
    }

    /**
     * @return the token
     */
    public String getToken() {
        // Same lazy load as getUid; because isEmpty treats null as empty, setToken(null) also
        // makes the next call reload from storage.
        if (TextUtils.isEmpty(token)) {
            LoginEntity entity = BinaryFile.readObject(getApplicationContext(), LoginEntity.class);
            if (entity != null) {
                token = entity.token;
            }
        }
        return token;
    }

    /**
     * @param token
     */
    public void setToken(String token) {
        if (this.token != token) {
            this.token = token;
        }
    }

    /**
     * Unknown only when no user info is loaded and AppConfig.identityFlag is false. Otherwise the
     * result is student when the user info has bind info with a non-empty ekUid, and public in
     * every other case.
     */
    public String getIdentity() {
        UserInfoEntity userInfoEntity = getUserInfoManager().getUserInfo();
        String identity;
        if (userInfoEntity == null && !AppConfig.identityFlag) {
            identity = IDENTITY_UNKOWN;
        } else {
            if (userInfoEntity == null || userInfoEntity.bind_info == null || userInfoEntity.bind_info.ekUid.isEmpty()) {
                identity = IDENTITY_PUBLIC;
            } else {
                identity = IDENTITY_STU;
            }
        }
        return identity;
    }

    /**
     * Clears only the in-memory values; getUid and getToken reload them from a stored LoginEntity
     * if one still exists.
     */
    public void resetLogin() {
        uid = "";
        token = "";
    }

    /**
     * Pushes the updated user info to every registered page.
     */
    @Override
    public void dataChanged(UserInfoManager userInfo) {
        for (Activity activity : baseActivities) {
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).refresh(userInfo);
            }
        }
    }

    @Override
    public void dataChangedFailure() {

    }

    public LocationEntity getLocation() {
        return location;
    }

    /**
     * A null entity keeps the previous location.
     */
    public void setLocation(LocationEntity entity) {
        if (entity != null) {
            location = entity;
        }
    }

    @Override
    public void dataNull() {
        // Called on the user info manager's thread, so the set is read under the lock that guards
        // its changes on the main thread.
        synchronized (this) {
            for (Activity activity : baseActivities) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).refreshNull();
                }
            }
        }
    }

    @Override
    public void onConfigSuccess() {
        // Before the background thread builds the recorder, new settings are not applied here; the
        // recorder reads the config when it is created.
        if (recorder != null)
            recorder.applySetting(configManager.getSoundEngineCfg());
    }

    @Override
    public void onConfigFailure() {

    }

    private void registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // A start after the app went to the background reapplies the saved eye protection
                // preference.
                activityStartCount++;
                if (needMediaReset) {
                    EyeProtectionUtils.toggleEyeProtection(EkwRaceApp.this, AppPrefs.getInstance().isEyeShieldEnabled());
                    needMediaReset = false;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                activityStartCount--;
                // A count of 0 means no activity is started, so the app has left the foreground;
                // eye protection is switched off and the next start restores it.
                if (activityStartCount == 0) {
                    needMediaReset = true;
                    EyeProtectionUtils.toggleEyeProtection(EkwRaceApp.this, false);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Count of started minus stopped activities, changed only by the lifecycle callbacks.
     */
    private int activityStartCount = 0;
    /**
     * True at launch, so the first started activity applies the saved eye protection setting.
     */
    private boolean needMediaReset = true;

    private void noOp() {
    }
}
