/*
 * Plays a short sound effect through a SoundPool. The constructor builds a pool of up to ten music
 * streams, load queues a raw resource and plays it as soon as loading completes, and release stops
 * and frees the pool. Playback volume follows the device's current music-stream volume as a
 * fraction of its maximum. Each instance owns its pool, so release belongs in the owner's
 * teardown.
 */
package com.lanvifen.race.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

/**
 * SoundPool播放音频
 */
public class SoundPoolUtil {
    /**
     * Holds the id returned by the most recent load call; release passes this value to stop.
     */
    int streamId;
    private SoundPool soundPool;


    public SoundPoolUtil() {
        // SoundPool.Builder and AudioAttributes exist from API 21 on; older devices fall back to
        // the constructor that takes a stream type.
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            //传入最多播放10个音频
            builder.setMaxStreams(10);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            //设置音效池的属性
            attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            builder.setAudioAttributes(attrBuilder.build());
            soundPool = builder.build();
        } else {
            /**
             * 第一个参数：int maxStreams：SoundPool对象的最大并发流数
             * 第二个参数：int streamType：AudioManager中描述的音频流类型
             *第三个参数：int srcQuality：采样率转换器的质量。 目前没有效果。 使用0作为默认值。
             */
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        }
    }

    public void load(final Context context, int resource) {
        if (context == null) {
            return;
        }
        streamId = soundPool.load(context, resource, 1);
        // The listener replaces any earlier one on this pool and runs for each sample that
        // finishes loading, so every load plays its sound once when it is ready.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                float volume = getVolume(context);
                int result;
                if (volume != -1) {
                    //获取双通道音频的音量
                    result = SoundPoolUtil.this.soundPool.play(sampleId, volume, volume, 0, 0, 1.0f);
                } else {
                    result = SoundPoolUtil.this.soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
                }
                LogUtils2.logError("SoundPoolUtil", "play------------soundplay-----u--------->" + result);
            }
        });
    }

    /**
     * Returns current over maximum music volume, e.g. 7 of 15 gives about 0.467; -1 signals that
     * no AudioManager was available, and the caller then plays at full volume.
     */
    private float getVolume(Context context) {
        //实例化AudioManager对象
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float audioCurrentVolume;
        //返回当前AudioManager对象的音量值
        if (am != null) {
            float audioMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioCurrentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            return audioCurrentVolume / audioMaxVolume;
        }
        return -1;

    }

    /**
     * 释放SoundPool，避免内存泄露
     */
    public void release() {
        try {
            if (soundPool != null) {
                soundPool.stop(streamId);
                soundPool.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
