/*
 * Caches the device info map and Android ID that init gathers once, and TrackSdk.init calls init.
 * Until then both fields hold empty defaults.
 */
package com.lanvifen.autotrack.store

import android.app.Application
import com.lanvifen.autotrack.device.getDeviceId as getAndroidId
import com.lanvifen.autotrack.device.getDeviceInfo

object DeviceInfoHolder {
    private var deviceInfo: Map<String, Any> = mapOf()
    private var deviceId: String = ""

    fun init(app: Application){
        deviceInfo = app.getDeviceInfo()
        deviceId = app.getAndroidId()
    }
}
