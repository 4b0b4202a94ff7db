/*
 * Shared engine base. It holds the listener and VAD times, and makes sure a recording reports one
 * outcome even when a late result races the timeout. expectOutcome arms a recording,
 * startTimeoutRunnable schedules the timeout, and settle lets exactly one caller report.
 * reportError cancels the timeout before notifying the listener.
 */
package com.lanvifen.engine;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 评测引擎基类：回调、VAD时间和停止录音后等待结果的超时。
 */
public abstract class RecordEngineImp {
    public static final String ERROR_TIMEOUT = "评测网络超时(ENGINE ERR)";
    public static final int CODE_TIMEOUT = 1000009;
    public static final int CODE_DEVICE = 1000010;
    protected static final long RESULT_TIMEOUT_MS = 15000;

    protected final RecordEngineFactory.RecordEngineType type;
    protected volatile RecordCallback listener;
    protected volatile int listeningType;
    /** 开始/结束端点时间(ms)，-1 为关闭VAD */
    protected volatile int vadBeforeMs = -1, vadAfterMs = -1;
    /** 本次录音还在等结果或错误 */
    private final AtomicBoolean pending = new AtomicBoolean();
    private Handler timeoutHandler;
    /**
     * Reports the timeout only if settle() wins. If a result already settled, or expectOutcome was
     * never called, it does nothing.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (settle()) reportError(ERROR_TIMEOUT, CODE_TIMEOUT);
        }
    };

    protected RecordEngineImp(RecordEngineFactory.RecordEngineType type, RecordCallback listener) {
        this.type = type;
        this.listener = listener;
    }

    public void setListener(RecordCallback listener) {
        this.listener = listener;
    }

    public void setVadTime(int startMs, int stopMs) {
        vadBeforeMs = startMs;
        vadAfterMs = stopMs;
    }

    public abstract boolean isReady();

    /**
     * @param text 参考文本
     * @param path 录音保存地址(WAV)
     */
    public abstract void startRecord(String text, String path, int listeningType, int params1);

    public abstract void startRecord(List<String> answers, String path, int listeningType, int params1);

    public abstract void cancelRecord();

    /**
     * 停止录音并评分；结果在 RESULT_TIMEOUT_MS 内未到则以 ERROR_TIMEOUT 报错。
     */
    public abstract void stopRecord(Handler handler);

    /**
     * Removes the callback from the last handler used. Synchronized with startTimeoutRunnable so
     * the handler reference is read consistently.
     */
    public synchronized void cancelTimeoutRunnable() {
        if (timeoutHandler != null) timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Posting again without a cancel schedules a second timeout, although settle still lets only
     * one of them report.
     */
    protected synchronized void startTimeoutRunnable(Handler handler) {
        timeoutHandler = handler;
        handler.postDelayed(timeoutRunnable, RESULT_TIMEOUT_MS);
    }

    protected void expectOutcome() {
        // Clears any timeout left from an earlier recording before marking this one as pending.
        cancelTimeoutRunnable();
        pending.set(true);
    }

    /**
     * @return true 时本次录音的结果或错误由调用方报告（只有一次为true）
     */
    protected boolean settle() {
        // Atomic check-and-clear: the first caller after expectOutcome gets true, and every later
        // caller gets false.
        return pending.compareAndSet(true, false);
    }

    protected void reportError(String error, int code) {
        cancelTimeoutRunnable();
        // The listener is read once into a local, so a concurrent setListener(null) cannot clear
        // it between the check and the call.
        RecordCallback callback = listener;
        if (callback != null) callback.onError(error, code, type, listeningType);
    }
}
