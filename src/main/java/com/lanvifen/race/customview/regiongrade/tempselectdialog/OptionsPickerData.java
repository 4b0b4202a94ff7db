package com.lanvifen.race.customview.regiongrade.tempselectdialog;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen metrics the picker sizes its wheels by: the first level is the screen width, the second
 * the screen height, in pixels.
 */
public class OptionsPickerData {
    private final int firstLevel;
    private final int secondLevel;

    public OptionsPickerData(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        firstLevel = metrics.widthPixels;
        secondLevel = metrics.heightPixels;
    }

    public int getFirstLevel() {
        return firstLevel;
    }

    public int getSecondLevel() {
        return secondLevel;
    }
}
