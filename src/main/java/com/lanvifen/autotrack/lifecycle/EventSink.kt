package com.lanvifen.autotrack.lifecycle

import org.json.JSONObject

/**
 * Receives every event the SDK builds; the app hands it on to its analytics service.
 */
fun interface EventSink {
    fun track(eventName: String, properties: JSONObject)
}
