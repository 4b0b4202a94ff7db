/*
 * Collects device facts: network type, screen pixels, total memory and primary ABI.
 */
package com.lanvifen.ekwplugins.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.lanvifen.race.http.okhttp.NetWorkUtil;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 设备信息，供 getSysInfo 使用
 */
public class DeviceInfoUtils {

    public static String getNetworkString(Context context) {
        return NetWorkUtil.getNetworkString(context);
    }

    /**
     * @return {宽, 高}，单位像素
     */
    public static int[] getScreenSize(Context context) {
        // The size comes from the current display metrics, so width and height swap with
        // orientation.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * @return 总内存，单位KB（/proc/meminfo 的 MemTotal），读取失败为0
     */
    public static long getMemSize() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("MemTotal:")) {
                    // Strips every non-digit: "MemTotal:  3923456 kB" gives 3923456. A missing
                    // line or a read error gives 0.
                    return Long.parseLong(line.replaceAll("\\D+", ""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getCpuType() {
        // Returns the first, preferred ABI, and falls back to CPU_ABI only when the list is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }
}
