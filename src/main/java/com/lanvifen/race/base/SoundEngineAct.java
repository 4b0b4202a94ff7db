/*
 * Extends the network base activity with a recorder obtained from the application object and a
 * RecordCallback that relays recording events to overridable hooks on the UI thread. Setup runs in
 * onCreate only when the launching intent's need_initial extra is true or absent, and the
 * initialized flag then gates the resume hook, the sound pool and recorder cancellation. Errors
 * are counted on the recorder, and once the count reaches the configured limit a config refetch is
 * requested with this activity as the listener. A successful result resets the count.
 */
package com.lanvifen.race.base;

import android.os.Bundle;

import com.lanvifen.engine.RecordCallback;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.RecordResult;
import com.lanvifen.race.EkwRaceApp;
import com.lanvifen.race.datamanager.ConfigDataManager;
import com.lanvifen.race.utils.EngineErrorUtils;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.race.utils.RecordManager;
import com.lanvifen.race.utils.SoundPoolUtil;

public abstract class SoundEngineAct extends NetWorkAct implements ConfigDataManager.ConfigListener {
    protected SoundPoolUtil speechTimer;
    protected RecordManager recorder;
    protected boolean speechEnabled = false;
    protected boolean offlineMode = false;
    protected boolean initialized = false;

    @Override
    public void onConfigSuccess() {
        // Reached after a refetch started from onError; it applies the newly fetched sound engine
        // settings without clearing the engines first.
        recorder = EkwRaceApp.getInstance().getRecorder();
        recorder.applySetting(EkwRaceApp.getInstance().getConfigMgr().getSoundEngineCfg());
    }

    @Override
    public void onConfigFailure() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent data is read before the check below, so a subclass overriding initIntentData can
        // decide needInitial before the recorder is set up.
        initIntentData();
        if (needInitial) {
            initRecorder();
        }
    }

    protected boolean needInitial;

    protected void initIntentData() {
        // Defaults to true, so an intent without the extra still sets up the recorder.
        needInitial = getIntent().getBooleanExtra("need_initial", true);
    }

    private void initRecorder() {
        // false keeps the recorder's current engines and settings; only the voice activity flag
        // and the callback are set.
        setupRecorder(false);
        initialized = true;
    }

    private void setupRecorder(boolean reSetup) {
        recorder = EkwRaceApp.getInstance().getRecorder();
        // Voice activity detection follows offlineMode, which is false unless it is changed before
        // onCreate reaches this point.
        recorder.setVadEnabled(offlineMode);
        recorder.setCallback(recordCallback);
        if (reSetup) {
            // A re-setup clears the engines before applying the current config, so the settings
            // are rebuilt from scratch.
            recorder.clearEngines();
            recorder.applySetting(EkwRaceApp.getInstance().getConfigMgr().getSoundEngineCfg());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResumeReady runs before speechTimer is recreated below, so the hook cannot rely on the
        // sound pool from this resume.
        if (initialized) {
            onResumeReady();//调用子类方法
        }
        if (initialized) {
            // A fresh pool on each resume pairs with the release in onPause.
            speechTimer = new SoundPoolUtil();
        }
    }

    protected void onResumeReady() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The recorder is cancelled only when the activity is actually finishing, not on an
        // ordinary pause.
        if (isFinishing()) {
            releaseRecorder();
        }
        if (initialized && speechTimer != null) {
            speechTimer.release();
        }
    }

    protected void releaseRecorder() {
        if (handler != null) {
            // A null token matches everything, so all pending callbacks and messages on the
            // inherited handler are removed before the recording is cancelled.
            handler.removeCallbacksAndMessages(null);
        }
        if (initialized && recorder != null) {
            recorder.cancelRecord();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected RecordCallback recordCallback = new RecordCallback() {
        @Override
        public void onStartRecord() {
            // Hooks are posted with runOnUiThread so subclasses can update views from them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRecordStarted();
                }
            });
        }

        @Override
        public void onStatistical_Skegn(String message, RecordResult genernateResultJson) {

        }

        @Override
        public void onStartEvaluate(String info, boolean success) {
            evaluateStartTime = System.currentTimeMillis();
        }

        @Override
        public void onUploadFinished(RecordResult result, String tag, long startTime, long endTime) {
        }

        @Override
        public void onError(final String error, final int i, final RecordEngineFactory.RecordEngineType type, final int uploadTime) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtils2.logError("recordResult", "type===================>" + type.toString());
                    //handle error
                    EkwRaceApp.getInstance().getRecorder().incrementSessionCount();
                    try {
                        ConfigDataManager configMgr = EkwRaceApp.getInstance().getConfigMgr();
                        int maxErrorCount = configMgr.getSoundEngineCfg().getMax_speechErrorNum();
                        // A limit of zero or less falls back to 5. With a limit of 5, the fifth
                        // consecutive error and every one after it request a refetch unless the
                        // error is a text error.
                        if (maxErrorCount <= 0) {
                            maxErrorCount = 5;
                        }
                        if (EkwRaceApp.getInstance().getRecorder().getSessionCount() >= maxErrorCount) {
                            if (!EngineErrorUtils.isTextError(error)) {
                                configMgr.fetchConfig(SoundEngineAct.this);
                            }
                        }
                        // Only this exact error message makes the recorder clear its engines and
                        // reapply the current config.
                        if ("评测网络超时(ENGINE ERR)".equals(error)) {
                            setupRecorder(true);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    onRecordError(error);
                    RecordResult recResult = new RecordResult();
                    recResult.from = type;
                }
            });
        }

        @Override
        public void onPrepared(RecordEngineFactory.RecordEngineType engineType, long requestStamp) {

        }

        @Override
        public void onResult(final RecordResult result, final String tag, final String requestStamp, final String requestId, final int rank) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A result ends the error streak before the subclass sees it.
                    EkwRaceApp.getInstance().getRecorder().resetSessionCount();
                    onRecordResult(result, tag, requestStamp, requestId);
                }
            });
        }

        @Override
        public void onVolume(int i) {

        }
    };

    /**
     * Empty hooks for subclasses; onRecordResult, onRecordError and onRecordStarted are all called
     * on the UI thread.
     */
    protected void onRecordResult(RecordResult result, String tag, String requestStamp, String requestId) {

    }

    protected void onRecordError(String error) {

    }

    private long evaluateStartTime;

    protected void onRecordStarted() {

    }
}
