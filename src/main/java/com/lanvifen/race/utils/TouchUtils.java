package com.lanvifen.race.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lanvifen.race.datamanager.AppPrefs;

/**
 * Screen size, device and app information, and the touch and keyboard helpers of the screens.
 */
public class TouchUtils {
    /**
     * Screen size in pixels, as measured by init when the first screen was created.
     */
    public static int screenWidth, screenHeight;

    public static void init(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Nothing reads anything back from this call; the screens need no more than init.
     */
    public static void register(Activity activity) {
    }

    /**
     * ANDROID_ID, read only once privacy is accepted; an empty string before that.
     */
    public static String getDeviceId(Context context) {
        if (!AppPrefs.getInstance().isPrivacyAccepted()) {
            return "";
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * An int meta-data value of the manifest's application element; 0 when absent.
     */
    public static int getMetaDataInt(Context context, String key) {
        ApplicationInfo info = getApplicationInfo(context);
        return info == null || info.metaData == null ? 0 : info.metaData.getInt(key);
    }

    /**
     * The distribution channel, from the manifest meta-data CHANNEL.
     */
    public static String getChannel(Context context) {
        ApplicationInfo info = getApplicationInfo(context);
        return info == null || info.metaData == null ? "" : info.metaData.getString("CHANNEL", "");
    }

    private static ApplicationInfo getApplicationInfo(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Suffix of per-version preference keys: the version name, so a new version starts afresh.
     */
    public static String getKeySuffix(Context context) {
        return getVersionName(context);
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The width the view wants for its current content, whether or not it has been laid out.
     */
    public static int getViewWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }

    public static void callPhone(Activity activity, String phone) {
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    /**
     * Eleven digits starting with 1, the rule ComposeEditCodeView checks before sending a code.
     */
    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("^1\\d{10}$");
    }

    /**
     * Whether a point in screen coordinates (MotionEvent raw x and y) lies on one of the views.
     */
    public static boolean isTouchInView(float rawX, float rawY, View... views) {
        int[] location = new int[2];
        for (View view : views) {
            if (view == null) {
                continue;
            }
            view.getLocationOnScreen(location);
            if (rawX >= location[0] && rawX < location[0] + view.getWidth()
                    && rawY >= location[1] && rawY < location[1] + view.getHeight()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the soft keyboard of the view's window and takes the focus off the focused input.
     */
    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        View focused = view.getRootView().findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }
}
