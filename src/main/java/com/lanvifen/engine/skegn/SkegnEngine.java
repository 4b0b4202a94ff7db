/*
 * Runs SingSoundEngine unchanged under the kSkegn type. startRecordOffLine forwards its arguments
 * to startRecord, so offline and online recording take one path.
 */
package com.lanvifen.engine.skegn;

import android.content.Context;

import com.lanvifen.engine.RecordCallback;
import com.lanvifen.engine.RecordEngineFactory;
import com.lanvifen.engine.singsound.SingSoundEngine;

/**
 * Skegn 引擎：经由先声SDK录音评分，评分核心在本机运行，离线录音与在线相同。
 */
public class SkegnEngine extends SingSoundEngine {
    public SkegnEngine(Context context, float scale, String appKey, String userId, RecordCallback callback) {
        super(RecordEngineFactory.RecordEngineType.kSkegn, context, scale, appKey, userId, callback);
    }

    public void startRecordOffLine(String text, String path, int listeningType, int params1) {
        startRecord(text, path, listeningType, params1);
    }
}
