package com.lanvifen.race.utils;

import android.content.Context;

import com.lanvifen.utils.DensityUtil;

/**
 * DensityUtil under the app's name, with dp2px as the short form of dpToPx.
 */
public class DensityUtils extends DensityUtil {

    public static int dp2px(Context context, float dpValue) {
        return dpToPx(context, dpValue);
    }
}
