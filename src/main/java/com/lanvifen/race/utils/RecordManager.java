/*
 * Manages speech-evaluation recording engines. It keeps one engine per engine type in
 * enginesByType and remembers, for each question group, the engine last found ready in
 * enginesByIndex. EngineSetting maps a listening type through toEngineIndex to one of four slots
 * (word, sentence, paragraph, multi-answer), each naming an engine type and an online flag;
 * applySetting keeps or creates engines for the types that set needs. startRecord gets an engine
 * via getEngine, cancels any recording under way and stores currentEngine so cancelRecord or
 * stopRecord can end it. VAD times and the event callback are pushed to existing engines and
 * passed to each new one.
 */
package com.lanvifen.race.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvifen.engine.RecordCallback;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordEngineImp;
import com.lanvifen.engine.skegn.SkegnEngine;
import com.lanvifen.engine.altemex.AltemexEngine;
import com.lanvifen.race.config.SoundEngineCfgEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <br> ClassName:   RecordManager
 * <br> Description: 录音工具
 */
public class RecordManager {

    /**
     * True from a successful startRecord until cancelRecord or stopRecord; a new start cancels the
     * running session first.
     */
    private boolean recording = false;
    /**
     * Ordinal of kEngineCt, so arrays indexed by type ordinal have room for every type declared
     * before it.
     */
    private int engineTypeCount;
    private RecordEngineImp[] enginesByType;        // 不同引擎类型的实例列表，按RecordEngineType设置，可重复
    private RecordEngineImp[] enginesByIndex;       // 不同题型的实例列表，对应listeningType定义
    private Context context;
    private String userId;
    /**
     * Set by createEngine whenever a kSkegn engine is built; startRecord uses it directly for
     * offline slots.
     */
    private SkegnEngine skegnEngine;
    /**
     * Set by createEngine for kAltemex; getAltemexEngine builds it on first use.
     */
    private AltemexEngine altemexEngine;
    /**
     * The engine of the running session; cleared when that session is cancelled or stopped.
     */
    private RecordEngineImp currentEngine;
    private RecordCallback callback;            // 录音事件回调
    private float scale;
    private SoundEngineCfgEntity config;
    private boolean vadEnabled = false;        // 是否开启VAD
    private int sessionCount;                   // 录音使用次数
    private EngineSetting setting;              // 当前引擎配置

    /**
     * Fields are assigned before applySetting because it creates engines at once, and createEngine
     * reads context, scale, userId and config.
     */
    public RecordManager(Context context, SoundEngineCfgEntity config, String userId, float scale) {
        this.context = context;
        this.config = config;
        this.userId = userId;
        this.scale = scale;

        engineTypeCount = RecordEngineFactory.RecordEngineType.kEngineCt.ordinal();
        enginesByType = new RecordEngineImp[engineTypeCount];
        for (int i = 0; i < engineTypeCount; i++) {
            enginesByType[i] = null;
        }
        enginesByIndex = new RecordEngineImp[4];
        for (int i = 0; i < 4; i++) {
            enginesByIndex[i] = null;
        }

        applySetting(this.config);
    }

    /**
     * 设置userID
     *
     * @param userId 用户ID，为空或未变化时忽略
     */
    public void setUserId(String userId) {
        // Only engines created afterwards get the new id, since userId is read when createEngine
        // runs.
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        if (userId.equals(this.userId)) {
            return;
        }

        this.userId = userId;
    }

    /**
     * 清空所有评测引擎实例。
     */
    public void clearEngines() {
        // Drops references without cancelling anything; currentEngine, skegnEngine and
        // altemexEngine stay set, and getEngine recreates type engines on demand.
        for (int i = 0; i < engineTypeCount; ++i) {
            enginesByType[i] = null;
        }
        for (int t = 0; t < 4; ++t) {
            enginesByIndex[t] = null;
        }
    }

    /**
     * 设置入口回调函数
     *
     * @param callback 录音事件回调
     */
    public void setCallback(RecordCallback callback) {
        // Stored for engines created later and set on every existing type engine.
        this.callback = callback;

        for (int i = 0; i < engineTypeCount; ++i) {
            if (enginesByType[i] != null) {
                enginesByType[i].setListener(callback);
            }
        }
    }

    /**
     * 记录使用次数。
     */
    public void incrementSessionCount() {sessionCount++;}

    public void resetSessionCount() {sessionCount = 0;}

    public int getSessionCount() {return sessionCount;}

    /**
     * 设置是否使用VAD功能。
     *
     * @param useVad 自动评测时是否使用VAD
     */
    public void setVadEnabled(boolean useVad) {
        // Acts only on a real change. An existing kChivox engine is rebuilt, so it picks up the
        // new flag at creation; then every engine gets new VAD times, e.g. config times when
        // enabled, or -1 and -1 when disabled.
        if (vadEnabled != useVad) {
            vadEnabled = useVad;
            int index = RecordEngineFactory.RecordEngineType.kChivox.ordinal();

            // 已存在的kChivox引擎重新创建
            if (enginesByType[index] != null) {
                enginesByType[index] = createEngine(RecordEngineFactory.RecordEngineType.kChivox);
            }

            int startEndPointTimeS = vadEnabled ? config.vadBeforeMs : -1;
            int stopEndPointTimeS = vadEnabled ? config.vadAfterMs : -1;
            for (int i = 0; i < engineTypeCount; i++) {
                if (enginesByType[i] != null) {
                    enginesByType[i].setVadTime(startEndPointTimeS, stopEndPointTimeS);
                }
            }
        }
    }

    /**
     * 根据配置创建或切换评测引擎。
     */
    public void applySetting(SoundEngineCfgEntity config) {
        // 重新读取配置
        this.config = config;
        // Engines for types still in the new set are kept, missing ones are created, and types no
        // longer needed end up null in enginesByType.
        setting = new EngineSetting(config.whichSDK);

        // 根据需要创建新引擎
        RecordEngineImp[] engines = new RecordEngineImp[engineTypeCount];
        for (int i = 0; i < engineTypeCount; i++) {
            engines[i] = null;
        }
        Set<RecordEngineFactory.RecordEngineType> types = setting.getSupportedTypes();
        for (RecordEngineFactory.RecordEngineType type : types) {
            int index = type.ordinal();
            if (enginesByType[index] != null) {
                engines[index] = enginesByType[index];
            } else {
                engines[index] = createEngine(type);
            }
        }

        // 移除抛弃的旧引擎
        for (int i = 0; i < engineTypeCount; i++) {
            enginesByType[i] = engines[i];
        }

        // A config change starts the usage count over.
        sessionCount = 0;   // 重置次数
    }

    /**
     * createEngine assigns altemexEngine, so after the first call this returns the engine also
     * stored in enginesByType.
     */
    public AltemexEngine getAltemexEngine() {
        if (altemexEngine == null) {
            enginesByType[RecordEngineFactory.RecordEngineType.kAltemex.ordinal()]
                    = createEngine(RecordEngineFactory.RecordEngineType.kAltemex);
        }
        return altemexEngine;
    }

    /**
     * 开始录音
     *
     * @param wavPath      保存地址
     * @param evaluateText 参考答案
     * @param listeningType 评测状态,取决于EngineSetting
     * @param params1      备用参数
     */
    public void startRecord(String wavPath, String evaluateText, int listeningType, int params1) {
        // If no ready engine is found the caller gets onError with code 1000008 and nothing is
        // recorded.
        EngineSlot slot = setting.getSlot(listeningType);
        int index = slot.engineType.ordinal();

        RecordEngineImp engine = getEngine(listeningType);
        if (engine == null) {
            if (callback != null) {
                callback.onError("评分准备中，请稍候再试", 1000008, slot.engineType, listeningType);
            }
            return;
        }

        if (recording) {
            cancelRecord();
        }

        // Offline kSkegn slots start through skegnEngine's offline call; currentEngine is still
        // the engine getEngine returned, which later cancel or stop calls use.
        if (!slot.online && (index == RecordEngineFactory.RecordEngineType.kSkegn.ordinal())) {
            skegnEngine.startRecordOffLine(wavPath, evaluateText, listeningType, params1);
        } else {
            engine.startRecord(wavPath, evaluateText, listeningType, params1);
        }
        currentEngine = engine;

        recording = true;
    }

    /**
     * 开始录音
     *
     * @param params0       参考答案列表
     * @param wavPath       保存地址
     * @param listeningType 评测状态
     * @param params1       备用参数
     */
    public void startRecord(List<String> params0, String wavPath, int listeningType, int params1) {
        // List variant for several reference answers; it has no offline branch and always uses the
        // engine's own startRecord.
        EngineSlot slot = setting.getSlot(listeningType);
        RecordEngineImp engine = getEngine(listeningType);
        if (engine == null) {
            if (callback != null) {
                callback.onError("评分准备中，请稍候再试", 1000008, slot.engineType, listeningType);
            }
            return;
        }

        if (recording) {
            cancelRecord();
        }

        engine.startRecord(params0, wavPath, listeningType, params1);

        currentEngine = engine;
        recording = true;
    }

    /**
     * 取消录音
     */
    public synchronized void cancelRecord() {
        // Does nothing when no session is running, so calling it twice is harmless; the engine's
        // timeout runnable is cancelled as well.
        if (currentEngine != null && recording) {
            currentEngine.cancelRecord();
            currentEngine.cancelTimeoutRunnable();
            currentEngine = null;
            recording = false;
        }
    }

    /**
     * 停止录音
     *
     * @param mHandler 交给引擎的Handler
     */
    public synchronized void stopRecord(Handler mHandler) {
        // Passes the handler to the engine and clears the session; unlike cancelRecord it leaves
        // the timeout runnable alone.
        if (currentEngine != null && recording) {
            currentEngine.stopRecord(mHandler);
            currentEngine = null;
            recording = false;
        }
    }

    /**
     * 获取指定类型的已就绪评测引擎，失败返回null。
     *
     * @param recordType 评测状态
     * @return 已就绪的引擎或null
     */
    public RecordEngineImp getEngine(int recordType) {
        // A ready type engine is also saved as the group's fallback. If the type engine exists but
        // is not ready, the group's earlier ready engine is used. If it is missing it is created,
        // but its readiness is not checked in this call, so the result is the fallback or null and
        // startRecord reports that scoring is being prepared.
        EngineSlot slot = setting.getSlot(recordType);
        int typeIndex = slot.engineType.ordinal();
        int index = toEngineIndex(recordType);

        if (enginesByType[typeIndex] != null) {
            if (enginesByType[typeIndex].isReady()) {
                enginesByIndex[index] = enginesByType[typeIndex];
                return enginesByType[typeIndex];
            } else if (enginesByIndex[index] != null && enginesByIndex[index].isReady()) {
                // 按题型索引取已就绪的引擎
                return enginesByIndex[index];
            }
            return null;
        } else {
            enginesByType[typeIndex] = createEngine(slot.engineType);
        }

        if (enginesByIndex[index] != null && enginesByIndex[index].isReady()) {
            // 按题型索引取已就绪的引擎
            return enginesByIndex[index];
        }

        return null;
    }

    /**
     * Besides building the engine, this stores kSkegn and kAltemex instances in their own fields;
     * VAD times are set only when VAD is on, otherwise the engine keeps what the factory gave it.
     */
    private RecordEngineImp createEngine(RecordEngineFactory.RecordEngineType type) {
        RecordEngineImp engine;

        // Every type except kSkegn and kAltemex produces a kSingSound engine.
        switch (type) {
            case kSkegn:
                engine = RecordEngineFactory.createRecord(RecordEngineFactory.RecordEngineType.kSkegn,
                        context, scale, "YOUR_SKEGN_APP_KEY", userId, vadEnabled, callback);
                skegnEngine = (SkegnEngine) engine;
                break;
            case kAltemex:
                engine = RecordEngineFactory.createRecord(RecordEngineFactory.RecordEngineType.kAltemex,
                        context, scale, "YOUR_ALTEMEX_APP_KEY", userId, vadEnabled, callback);
                altemexEngine = (AltemexEngine) engine;
                break;
            default:
                engine = RecordEngineFactory.createRecord(RecordEngineFactory.RecordEngineType.kSingSound,
                        context, scale, "YOUR_SINGSOUND_APP_KEY", userId, vadEnabled, callback);
                break;
        }

        if (vadEnabled) {
            engine.setVadTime(config.vadBeforeMs, config.vadAfterMs);
        }
        return engine;
    }

    /**
     * Maps a listening type to a slot: 0 gives 1 (sentence), 1 gives 2 (paragraph), 5 to 7 give 3
     * (multi-answer), and any other value gives 0 (word), so the result is always a valid index
     * into the four-entry arrays.
     */
    private static int toEngineIndex(int recordType) {
        switch (recordType) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 5:
            case 6:
            case 7:
                return 3;
            default:
                return 0;
        }
    }

    //----------------------------------------------------------- 嵌套类 ------------------------------------------------------------------

    /**
     * 记录各种题型使用的评测引擎和便捷的获取接口。
     */
    public class EngineSetting {
        private EngineSlot[] slots;
        private Set<RecordEngineFactory.RecordEngineType> supportedTypes;

        public EngineSetting(SoundEngineCfgEntity.SoundEngineSetting cfg) {
            if (cfg == null) {
                cfg = new SoundEngineCfgEntity.SoundEngineSetting();
            }

            // 内部引擎索引
            slots = new EngineSlot[4];
            slots[0] = new EngineSlot(cfg.word);
            slots[1] = new EngineSlot(cfg.sentence);
            slots[2] = new EngineSlot(cfg.paragraph);
            slots[3] = new EngineSlot(cfg.multiAnswer);

            // 所需的引擎类型
            supportedTypes = new HashSet<>();
            // kAltemex is always required, whatever the slots say. The set removes duplicate
            // types.
            supportedTypes.add(RecordEngineFactory.RecordEngineType.kAltemex);
            supportedTypes.add(slots[0].engineType);
            supportedTypes.add(slots[1].engineType);
            supportedTypes.add(slots[2].engineType);
            supportedTypes.add(slots[3].engineType);
        }

        public EngineSlot getSlot(int listeningType) {
            // Any int is accepted, since toEngineIndex always returns 0 to 3; for example
            // listeningType 6 gives slots[3].
            int index = toEngineIndex(listeningType);
            return slots[index];
        }

        public Set<RecordEngineFactory.RecordEngineType> getSupportedTypes() {
            return supportedTypes;
        }

        @Override
        public String toString() {
            return "单词" + slots[0].toString() + " 句子" + slots[1].toString() + " 段落" + slots[2].toString() + " 多答案" + slots[3].toString();
        }
    }

    /**
     * 记录各题型的引擎配置。
     */
    private class EngineSlot {
        public RecordEngineFactory.RecordEngineType engineType;
        public boolean online;
        public String label;
        private String modeLabel;

        /**
         * 构造时解析配置值。
         *
         * @param val 配置值，个位为1表示离线
         */
        public EngineSlot(int val) {
            int baseVal0 = val % 10;
            int baseVal1 = val / 10;

            engineType = RecordEngineFactory.RecordEngineType.kSingSound;
            label = "先声";

            switch (baseVal0) {
                case 1:
                    online = false;
                    modeLabel = "离线";
                    break;
                case 0:
                default:
                    online = true;
                    modeLabel = "在线";
                    break;
            }
        }

        @Override
        public String toString() {
            return label + modeLabel;
        }
    }
}
