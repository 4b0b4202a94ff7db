/*
 * Turns activity lifecycle moments into page-enter and page-exit events. Each function skips null
 * activities and pages whose simple class name is in TrackConfig.ignoredPages. It then looks up a
 * display name in TrackConfig.classNameMap and passes a JSON payload to TrackSdk.trackEvent.
 */
package com.lanvifen.autotrack

import android.app.Activity
import com.lanvifen.autotrack.device.getClassCorrespondName
import com.lanvifen.autotrack.util.millisToSeconds
import org.json.JSONObject

fun reportPageEnter(activity: Activity?) {
    activity ?: return
    try {
        val fileName = activity.javaClass.simpleName
        if (isIgnoredPage(fileName)) return
        val jsonObject = JSONObject()
        val name = activity.getClassCorrespondName()
        jsonObject.put("into_page_name", name)
        // An unmapped class gives null here, so this function reports only activities registered
        // through addClassNameMap.
        if (name.isNullOrEmpty()) return
        TrackSdk.trackEvent("【" + name + "】" + "页面访问", jsonObject)
    } catch (e: Exception) {
        e.printStackTrace()
    }

}

fun reportPageExit(activity: Activity?, exitPageStayTime: Long) {
    activity ?: return
    try {
        val fileName = activity.javaClass.simpleName
        if (isIgnoredPage(fileName)) return

        val jsonObject = JSONObject()
        val name = activity.getClassCorrespondName()
        // The stay time arrives in milliseconds and goes through millisToSeconds before it is
        // stored.
        jsonObject.put("exit_page_stay_time", millisToSeconds(exitPageStayTime))
        jsonObject.put("exit_page_name", name)
        if (name.isNullOrEmpty()) return
        TrackSdk.trackEvent("【" + name + "】" + "退出页面", jsonObject)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun isIgnoredPage(name: String): Boolean {
    return name in TrackConfig.ignoredPages
}
