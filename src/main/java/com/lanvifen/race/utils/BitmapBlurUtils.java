/*
 * Only keeps the Context given to its constructor; it declares no other members.
 */
package com.lanvifen.race.utils;

import android.content.Context;

public class BitmapBlurUtils {
    private Context context;

    public BitmapBlurUtils(Context context) {
        this.context = context;
    }
}
