/*
 * Detects and rewrites evaluation-engine error strings for display. Empty input becomes a timeout
 * message. The three text-error markers are replaced in place with a contact-support message, and
 * a device error is swapped entirely for the microphone-permission string resource. Only the first
 * matching marker, checked in that order, is handled.
 */
package com.lanvifen.race.utils;

import android.content.Context;
import android.text.TextUtils;

import com.lanvifen.race.R;

/**
 * 诊断评测引擎错误信息转换为中文
 */
public class EngineErrorUtils {
    /**
     * Null or empty keys are not text errors; the check matches the same three markers that
     * translateEngineError replaces.
     */
    public static boolean isTextError(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        return key.contains("TEXT VOC") || key.contains("TEXT EMPTY") || key.contains("TEXT TOO LONG");
    }

    /**
     * 将内部的评测错误码转换成相应的中文诊断输出
     */
    public static String translateEngineError(Context activity, String errorStr) {
        // errorStr must be non-null, since isEmpty is called on it directly. Input with no known
        // marker is returned unchanged.
        if (errorStr.isEmpty()) {
            errorStr = "评测网络超时(ENGINE ERR)";
        } else if (errorStr.contains("TEXT VOC")) {
            errorStr = errorStr.replace("TEXT VOC", "评分失败，请联系客服处理");
        } else if (errorStr.contains("TEXT EMPTY")) {
            errorStr = errorStr.replace("TEXT EMPTY", "评分失败，请联系客服处理");//文本空
        } else if (errorStr.contains("TEXT TOO LONG")) {
            errorStr = errorStr.replace("TEXT TOO LONG", "评分失败，请联系客服处理");//文本过长
        } else if (errorStr.contains("DEVICE ERR")) {
            // Unlike the text cases, this discards the whole original string rather than replacing
            // only the marker.
            errorStr = activity.getString(R.string.is_open_permission_str);//未打开权限麦克风
        }
        return errorStr;
    }

}
