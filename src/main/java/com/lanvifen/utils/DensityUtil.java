package com.lanvifen.utils;

import android.content.Context;

public class DensityUtil {
    /**
     * dp的单位 转成 px(像素)
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. 10 dp at
        // density 1.5 gives 15 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * sp的单位 转成 px(像素)
     */
    public static float spToPx(Context context, float spValue) {
        final float scaleSp = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. 10 sp at
        // 2.0 gives 20.
        return (int) (spValue * scaleSp + 0.5f);
    }
}
