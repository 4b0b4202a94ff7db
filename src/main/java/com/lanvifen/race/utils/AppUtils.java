package com.lanvifen.race.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppUtils {

    /**
     * "13812345678" becomes "138 1234 5678". Anything that is not 11 digits is returned without
     * spaces. The digits stay readable: ComposeEditCodeView reads them back with the spaces removed.
     */
    public static String formatPhoneNumber(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = phone.replace(" ", "");
        if (digits.length() != 11) {
            return digits;
        }
        return digits.substring(0, 3) + " " + digits.substring(3, 7) + " " + digits.substring(7);
    }

    /**
     * True when the package is installed with a version code of at least minVersionCode.
     */
    public static boolean isAppVersionAtLeast(Context context, String packageName, int minVersionCode) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode >= minVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a link, such as another app's deep link, with whatever app handles it.
     */
    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
