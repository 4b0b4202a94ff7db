/*
 * Entry point for the SDK. init stores the application, gathers device info and registers the
 * lifecycle listener that drives page events, so it must run before any page is reported.
 * trackEvent builds the event payload and passes it to the configured sink and to the logger.
 */
package com.lanvifen.autotrack

import android.app.Activity
import android.app.Application
import com.lanvifen.autotrack.lifecycle.ActivityLifecycleListener
import com.lanvifen.autotrack.store.DeviceInfoHolder
import com.lanvifen.autotrack.util.formatJson
import com.lanvifen.autotrack.util.mergeJson
import org.json.JSONObject
import java.lang.ref.WeakReference

object TrackSdk {
    private val TAG = TrackSdk::class.java.simpleName
    private lateinit var application: Application
    private val lifecycleListener = ActivityLifecycleListener()
    var currentActivity: WeakReference<Activity>? = null

    fun init(app: Application) {
        application = app
        DeviceInfoHolder.init(app)
        application.registerActivityLifecycleCallbacks(lifecycleListener)
    }

    /**
     * 通过EventSink将事件交给接入方处理，同时输出日志。
     */
    fun trackEvent(eventName: String, properties: JSONObject) {
        try {
            val eventJson = JSONObject()
            eventJson.put("event", eventName)
            // eventJson already holds the event name when mergeJson receives it along with
            // properties. The sink and the log both receive eventJson.
            mergeJson(properties, eventJson, true)
            TrackConfig.eventListener?.track(eventName, eventJson)
            TrackLogger.log(TAG, formatJson(eventJson.toString()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
