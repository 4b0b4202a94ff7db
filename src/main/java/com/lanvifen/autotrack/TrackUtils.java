/*
 * Turns hooked view clicks and fragment visibility into events sent through TrackSdk. The three
 * click hooks meet in trackClick and the fragment hooks in trackOnHiddenChanged. Both resolve the
 * page through pageName, keyed by simple class name, and put it in 【】 brackets ahead of a fixed
 * suffix.
 */
package com.lanvifen.autotrack;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.lanvifen.autotrack.device.DeviceUtilsKt;

import org.json.JSONObject;

/**
 * Hooks the views and fragments call. Like the page events, they are sent only for pages named in
 * TrackConfig.classNameMap and not ignored.
 */
public class TrackUtils {

    public static void trackViewOnClick(View view) {
        trackClick(view, null);
    }

    public static void trackListView(AdapterView<?> parent, View view, int position) {
        trackClick(view, position);
    }

    public static void trackRadioGroup(RadioGroup group, int checkedId) {
        trackClick(group, null);
    }

    /** Fragments that resume hidden behind another are not on screen, so they are not counted. */
    public static void trackFragmentResume(Object fragment) {
        // AndroidX and framework fragments are both checked; any other object counts as visible.
        boolean hidden = fragment instanceof Fragment ? ((Fragment) fragment).isHidden()
                : fragment instanceof android.app.Fragment && ((android.app.Fragment) fragment).isHidden();
        trackOnHiddenChanged(fragment, hidden);
    }

    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        // Only a fragment becoming visible is counted; becoming hidden sends nothing.
        if (hidden || fragment == null) return;
        String name = pageName(fragment.getClass());
        if (name == null) return;
        try {
            JSONObject properties = new JSONObject();
            properties.put("into_page_name", name);
            TrackSdk.INSTANCE.trackEvent("【" + name + "】" + "页面访问", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void trackClick(View view, Integer position) {
        if (view == null) return;
        // The page is the Activity hosting the view, even for a view inside a fragment; no
        // Activity means no event.
        Activity activity = DeviceUtilsKt.getActivityFromView(view);
        String name = activity == null ? null : pageName(activity.getClass());
        if (name == null) return;
        // Failures while building or sending are printed and swallowed, so the hooked click goes
        // on.
        try {
            JSONObject properties = new JSONObject();
            properties.put("page_name", name);
            properties.put("element_type", view.getClass().getSimpleName());
            properties.put("element_content", DeviceUtilsKt.getElementContent(view));
            // org.json drops a key put with null, so element_position is absent for clicks from
            // the two non-list hooks.
            properties.put("element_position", position);
            TrackSdk.INSTANCE.trackEvent("【" + name + "】" + "点击", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String pageName(Class<?> page) {
        // The ignore check runs first, so a class both ignored and mapped sends nothing; a missing
        // or empty mapping also gives null.
        if (PageTrackerKt.isIgnoredPage(page.getSimpleName())) return null;
        String name = TrackConfig.INSTANCE.getClassNameMap().get(page.getSimpleName());
        return name == null || name.isEmpty() ? null : name;
    }
}
