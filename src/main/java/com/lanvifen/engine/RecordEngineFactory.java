/*
 * Creates a scoring engine for the requested type, passing the shared constructor arguments
 * through.
 */
package com.lanvifen.engine;

import android.content.Context;

import com.lanvifen.engine.altemex.AltemexEngine;
import com.lanvifen.engine.singsound.SingSoundEngine;
import com.lanvifen.engine.skegn.SkegnEngine;

/**
 * 评测引擎工厂
 */
public class RecordEngineFactory {

    /**
     * 引擎类型；kEngineCt 必须在最后，它的序号是引擎类型数。
     */
    public enum RecordEngineType {
        /**
         * With five constants, kEngineCt.ordinal() is 4, the number of real engine types.
         */
        kChivox, kSkegn, kSingSound, kAltemex, kEngineCt
    }

    /**
     * @param scale      得分系数
     * @param vadEnabled 是否开启VAD；开启时由调用方再设置 setVadTime
     * @param callback   回调，可为null（之后 setListener）
     */
    public static RecordEngineImp createRecord(RecordEngineType type, Context context, float scale, String appKey,
                                               String userId, boolean vadEnabled, RecordCallback callback) {
        // kSkegn and kAltemex get their own engines; every other value, including kChivox and
        // kEngineCt, gets a SingSoundEngine.
        switch (type) {
            case kSkegn:
                return new SkegnEngine(context, scale, appKey, userId, callback);
            case kAltemex:
                return new AltemexEngine(context, scale, appKey, userId, callback);
            default:
                return new SingSoundEngine(context, scale, appKey, userId, callback);
        }
    }
}
