/*
 * Reads device properties from Build and from the telephony service. Each getter caches its value
 * in a static field on first call, so later calls return that same string.
 */
package com.lanvifen.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo {
    public static final int[] commonHeights = {480, 540, 720, 1080, 1440, 1536};
    public static final int[] commonWidths = {854, 960, 1184, 1280, 1776, 1812, 1920,
            1950, 2560};
    private static String brand;
    private static String deviceId;
    private static String model;
    private static String deviceModelRaw;
    private static String osName;
    private static String osVersion;
    private static String product;
    private static String manufacturer;
    private static String cpuAbi;
    private static String cpuModel;
    private static int cachedDensity = -1;

    public static String getBrand() {
        if (brand == null)
            brand = Build.BRAND;
        return brand;
    }

    public static String getOsVersion() {
        if (osVersion == null)
            osVersion = Build.VERSION.RELEASE;
        return osVersion;
    }

    public static String getModel() {
        if (model == null) {
            model = Build.MODEL;
            // An empty model is replaced by "unKnow", which is then cached like a real value.
            if (StringUtils.isEmpty(model))
                model = "unKnow";
        }
        return model;
    }

    public static String getDeviceId2() {
        if (deviceId == null) {
            TelephonyManager telephonyManager;
            // Needs AppContext.init to have run. Any exception from that lookup or from the
            // telephony call is swallowed, and the blank result becomes "unknown". That fallback
            // is cached, so the id is not retried later.
            try {
                telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = telephonyManager.getDeviceId();
            } catch (Exception ignored) {
            }
            if (StringUtils.isBlank(deviceId)) {
                deviceId = "unknown";
            }
        }
        return deviceId;
    }
}
