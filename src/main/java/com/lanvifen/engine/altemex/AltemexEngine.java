/*
 * Reuses SingSoundEngine's recording and scoring path unchanged. The constructor only passes
 * kAltemex as the engine type, which SingSoundEngine copies into each result's from field and into
 * the onPrepared callback.
 */
package com.lanvifen.engine.altemex;

import android.content.Context;

import com.lanvifen.engine.RecordCallback;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.singsound.SingSoundEngine;

/**
 * Altemex 引擎：同样经由先声SDK录音评分。
 */
public class AltemexEngine extends SingSoundEngine {

    /**
     * 异步评测回调（录音文件、结果文件、所用引擎地址）
     */
    public interface AltemexAsyncCb {
        void onAsyncResult(String audioPath, String xmlPath, String usedEngineIp);

        void onError(String cause, int errorCode);

        void onStartAsy();
    }

    public AltemexEngine(Context context, float scale, String appKey, String userId, RecordCallback callback) {
        super(RecordEngineFactory.RecordEngineType.kAltemex, context, scale, appKey, userId, callback);
    }
}
