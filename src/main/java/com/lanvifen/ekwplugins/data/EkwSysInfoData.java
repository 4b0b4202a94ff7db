/*
 * Builds the system-information object handed back through the JS bridge: generateSysInfoData
 * first fills the OS version, network, device and token fields from DeviceInfo, DeviceInfoUtils
 * and the bridge's CommonData, then reads a space-separated request string and fills only the
 * optional fields it names. Optional fields that were not requested stay null.
 */
package com.lanvifen.ekwplugins.data;

import android.content.Context;
import android.media.AudioManager;

import com.lanvifen.ekwplugins.jsbridge.EkwJsBridge;
import com.lanvifen.ekwplugins.utils.DeviceInfoUtils;
import com.lanvifen.utils.DeviceInfo;

/**
 * 系统信息数据
 */
public class EkwSysInfoData {
    public String platform = "Android";
    public String osVersion = null;
    public String network = null;
    public String agent = null;
    public String token = null;
    public String device = null;

    //按请求项填充的字段
    public String IMEI = null;
    public String uid = null;
    public String ram = null;
    public String cpu = null;
    public String screenWidth = null;
    public String screenHeight = null;
    public String volume = null;

    public class Request {
        public String request = null;
        public String callBack = "";
    }

    public static EkwSysInfoData generateSysInfoData(String request, Context context, EkwJsBridge.CommonData data) {
        EkwSysInfoData sysInfoData = new EkwSysInfoData();
        sysInfoData.osVersion = DeviceInfo.getOsVersion();
        sysInfoData.network = DeviceInfoUtils.getNetworkString(context);
        sysInfoData.device = DeviceInfo.getBrand() + " - " + DeviceInfo.getModel();
        sysInfoData.token = data.token;
        int[] screenSize = DeviceInfoUtils.getScreenSize(context);
        // A null request returns only the base fields; an empty string splits into one empty token
        // that matches no case.
        if (request == null) return sysInfoData;
        // Tokens match case-sensitively and unknown ones are ignored, so "cpu ram foo" fills only
        // cpu and ram; a double space yields an empty token, also ignored, and a repeated name
        // just recomputes the same field.
        String[] strings = request.split(" ");
        for (String string : strings) {
            switch (string) {
                case "IMEI":
                    sysInfoData.IMEI = DeviceInfo.getDeviceId2();
                    break;
                case "uid":
                    sysInfoData.uid = data.uid;
                    break;
                case "ram":
                    // Integer division by 1024 happens before the suffix is appended, so a
                    // getMemSize of 2097152 becomes "2048MB".
                    sysInfoData.ram = (DeviceInfoUtils.getMemSize() / 1024L) + "MB";
                    break;
                case "cpu":
                    sysInfoData.cpu = DeviceInfoUtils.getCpuType();
                    break;
                case "screenWidth":
                    // screenSize is read once before the loop and shared by the width and height
                    // cases, index 0 for width and 1 for height.
                    sysInfoData.screenWidth = String.valueOf(screenSize[0]);
                    break;
                case "screenHeight":
                    sysInfoData.screenHeight = String.valueOf(screenSize[1]);
                    break;
                case "volume":
                    // Without a context the volume field stays null.
                    if (context != null) {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Volume as a whole percentage of the music stream's maximum; integer
                        // division truncates, so 7 of 15 gives 700 / 15 = "46".
                        sysInfoData.volume = String.valueOf((currentVolume * 100 / maxVolume));
                    }
                    break;
            }
        }
        return sysInfoData;
    }
}
