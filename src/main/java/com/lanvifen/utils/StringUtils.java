/*
 * Null-safe emptiness checks. The CharSequence versions defer to Android's TextUtils, the
 * Collection version treats null as empty, and isBlank uses CodeGenUtil's rule.
 */
package com.lanvifen.utils;

import android.text.TextUtils;

import java.util.Collection;

public class StringUtils {

    public static boolean isEmpty(CharSequence str) {
        return TextUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !TextUtils.isEmpty(str);
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * Same rule as CodeGenUtil.isBlank: null, "" and "null" are blank.
     */
    public static boolean isBlank(String str) {
        return CodeGenUtil.isBlank(str);
    }
}
