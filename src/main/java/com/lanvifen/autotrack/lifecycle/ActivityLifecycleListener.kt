/*
 * Drives page tracking from activity callbacks. Resume records the activity and start time and
 * reports entry, pause computes how long the page stayed, and stop reports the exit with that
 * duration. The time fields are shared by all activities, and each stop reads the value saved at
 * the latest pause.
 */
package com.lanvifen.autotrack.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.lanvifen.autotrack.TrackSdk
import com.lanvifen.autotrack.reportPageEnter
import com.lanvifen.autotrack.reportPageExit
import java.lang.ref.WeakReference
import kotlin.math.abs

class ActivityLifecycleListener : Application.ActivityLifecycleCallbacks {
    private var resumeTimeMillis: Long = 0
    private var pageStayMillis: Long = 0
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
        TrackSdk.currentActivity = WeakReference(activity)
        resumeTimeMillis = System.currentTimeMillis()
        reportPageEnter(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // For example, resumed at 10000 ms and paused at 13500 ms gives 3500 ms; abs keeps the
        // value non-negative if the wall clock moves backwards.
        pageStayMillis = abs(System.currentTimeMillis() - resumeTimeMillis)
    }

    override fun onActivityStopped(activity: Activity) {
        reportPageExit(activity, pageStayMillis)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }
}
