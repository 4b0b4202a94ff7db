/*
 * Holds the sound-engine configuration, first from the JSON cached in AppPrefs and later from a
 * server fetch. The constructor loads the cache. fetchConfig posts to the common config endpoint
 * and parses the data part of the response. If it yields an object, fetchConfig swaps the
 * in-memory config and rewrites the cache before notifying the listener. The requesting flag stops
 * a second fetch while one is in flight.
 */
package com.lanvifen.race.datamanager;

import android.content.Context;
import android.text.TextUtils;

import com.lanvifen.plugins.utils.EkwCommonJsonParser;
import com.lanvifen.plugins.utils.GsonUtils;
import com.lanvifen.race.config.SoundEngineCfgEntity;
import com.lanvifen.race.http.okhttp.NetWorkRequest;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.LogUtils2;

import java.util.Map;

public class ConfigDataManager {

    private Context context;
    private SoundEngineCfgEntity soundEngineCfg;

    /**
     * Set in onStart and cleared once success or failure handling ends. While it is true,
     * fetchConfig returns at once.
     */
    private boolean requesting;

    public interface ConfigListener {

        /**
         * 请求成功
         */
        void onConfigSuccess();

        /**
         * 请求失败
         */
        void onConfigFailure();

    }

    public ConfigDataManager(Context context) {
        this.context = context;
        soundEngineCfg = loadSoundEngineCfg();
    }

    public SoundEngineCfgEntity getSoundEngineCfg() {
        // The fallback instance is kept in the field, so later calls return the same object until
        // a fetch replaces it. Callers never get null.
        if (soundEngineCfg == null) {
            soundEngineCfg = new SoundEngineCfgEntity();
        }
        return soundEngineCfg;
    }

    /**
     * 从本地缓存加载配置
     */
    public SoundEngineCfgEntity loadSoundEngineCfg(){
        // The cache is only read while the field is null, so after a successful fetch this returns
        // the fetched object. A parse exception is caught and leaves the field as it was.
        try {
            if (soundEngineCfg == null) {
                String json = AppPrefs.getInstance().getConfigCache();
                soundEngineCfg = GsonUtils.fromJson(json,SoundEngineCfgEntity.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return soundEngineCfg;
    }

    /**
     * 更新 config 配置
     */
    public void fetchConfig(final ConfigListener listener) {
        // A call made during an active request returns silently, and its listener gets neither
        // callback.
        if (requesting) {
            return;
        }
        Map<String,String> params = CommonUtils.buildRequestParams("", null, null);
        new NetWorkRequest(context).reqPostParams("https://api.contest.example/comm/getcommonconf", params, 0, new NetWorkRequest.NetWorkCallBack() {
            @Override
            public void onStart(int requestCode) {
                requesting = true;
            }

            @Override
            public void onSuccess(String url, String result, int requestCode) {
                try {
                    String json = EkwCommonJsonParser.parseData(result);
                    LogUtils2.logError("config","data======="+json);
                    if (!TextUtils.isEmpty(json)) {
                        SoundEngineCfgEntity cfg = GsonUtils.fromJson(json,SoundEngineCfgEntity.class);
                        // Only data that parses replaces the previous cache for the next launch.
                        if (cfg != null) {
                            soundEngineCfg = cfg;
                            AppPrefs.getInstance().setConfigCache(json);
                        }
                        // Success is reported whenever the parsed data string is non-empty, even
                        // when it fails to map to a config object and the old config stays in
                        // place.
                        if (listener != null) {
                            listener.onConfigSuccess();
                        }
                    } else if (listener != null) {
                        listener.onConfigFailure();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onConfigFailure();
                    }
                }
                // Cleared only after the listener has run, on both the normal path and the
                // exception path.
                requesting = false;
            }

            @Override
            public void onFailure(String url, String erroString, int requestCode) {
                // Cleared before the listener runs, so the listener can start a new fetchConfig
                // straight away.
                requesting = false;
                if (listener != null) {
                    listener.onConfigFailure();
                }
            }

            @Override
            public void onReqFinish(int requestCode) {

            }
        });
    }

}
