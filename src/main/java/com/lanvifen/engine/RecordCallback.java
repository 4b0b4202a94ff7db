/*
 * Receives recording and scoring events from an evaluation engine; the base engine delivers
 * onError through reportError.
 */
package com.lanvifen.engine;

/**
 * 录音评测回调：引擎在录音开始、音量变化、评测开始、出结果和出错时调用（可能在录音线程上）。
 */
public interface RecordCallback {
    void onStartRecord();

    void onStatistical_Skegn(String message, RecordResult result);

    void onStartEvaluate(String info, boolean success);

    void onUploadFinished(RecordResult result, String tag, long startTime, long endTime);

    /**
     * On timeout, code is CODE_TIMEOUT; the engine type and the current listeningType are always
     * supplied.
     */
    void onError(String error, int code, RecordEngineFactory.RecordEngineType type, int listeningType);

    void onPrepared(RecordEngineFactory.RecordEngineType type, long requestStamp);

    /**
     * @param tag          本地录音文件路径
     * @param requestStamp 开始录音的时间戳
     * @param requestId    评测请求id
     * @param rank         分制
     */
    void onResult(RecordResult result, String tag, String requestStamp, String requestId, int rank);

    void onVolume(int volume);
}
