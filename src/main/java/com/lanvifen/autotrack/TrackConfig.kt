/*
 * Holds process-wide tracking settings that the page reporters and TrackSdk read; names and
 * ignored pages are keyed by an activity's simple class name.
 */
package com.lanvifen.autotrack

import com.lanvifen.autotrack.lifecycle.EventSink

object TrackConfig {
    /**
     * 页面名称映射表
     */
    val classNameMap = hashMapOf<String, String>()

    /**
     * 屏蔽的页面
     */
    val ignoredPages: ArrayList<String> by lazy {
        arrayListOf<String>()
    }

    var eventListener: EventSink? = null

    /**
     * HashMap.putAll lets new entries overwrite existing keys.
     */
    fun addClassNameMap(map : HashMap <String, String>){
        classNameMap.putAll(map)
    }
}
