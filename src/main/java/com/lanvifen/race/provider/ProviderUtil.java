/*
 * Builds FileProvider authority strings by appending a fixed suffix to the app's package name,
 * giving one authority per provider.
 */
package com.lanvifen.race.provider;

import android.content.Context;

/**
 * description: 适配fileProvider 工具类
 */

public class ProviderUtil {

    /**
     * 获取FileProvider名称
     */
    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".provider";
    }

    public static String getApkProviderName(Context context) {
        // DownService passes this authority to ApkProvider.getUriForFile when it builds the
        // installer URI.
        return context.getPackageName() + ".apkprovider";
    }

}
