/*
 * Merges audio fragments into one output file through WavGenerator, with a decoder chosen by
 * SoundFormatDetector from ffmpegPath, and reports the outcome to a Handler. The single instance
 * is created eagerly.
 */
package com.lanvifen.race.mediaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanvifen.race.mediaplayer.decoder.AudioFragment;
import com.lanvifen.race.mediaplayer.decoder.SoundFormatDetector;
import com.lanvifen.race.mediaplayer.decoder.WavGenerator;
import com.lanvifen.race.utils.LogUtils2;

import java.util.List;

public class ComposeUtil {

    private static final String TAG = "playVideoAndRecord";
    public static final int FLAG_COMPOSE = 1001; //合成结束msg.what标识
    public static final int FLAG_SHARE = 1002;

    private static ComposeUtil mInstance = new ComposeUtil();

    private ComposeUtil() {

    }

    public static ComposeUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ComposeUtil();
        }
        return mInstance;
    }

    /**
     * 音频合成
     */
    public void composeAudio(Context context, List<AudioFragment> audios, String ffmpegPath, String outputUrl, long withDuration,
                             boolean exit_when_downloading, Handler handler) {
        long time = System.currentTimeMillis();
        // run() is called directly on the calling thread, and its boolean becomes the result.
        boolean result = new WavGenerator(audios, SoundFormatDetector.getDecoder(ffmpegPath), outputUrl).run();
        LogUtils2.logError(TAG, "ComposeVideo——>Duration=" + (System.currentTimeMillis() - time) / 1000);
        // When set, the result is only logged and the handler gets no message.
        if (exit_when_downloading) {
            LogUtils2.logError(TAG, "ComposeAudio——>exit_when_downloading=" + exit_when_downloading);
            return;
        }
        // The handler receives what = FLAG_COMPOSE with the result as a Boolean in obj.
        Message msg = new Message();
        msg.obj = result;
        msg.what = FLAG_COMPOSE;
        LogUtils2.logError(TAG, "ComposeAudio——>composeResult=" + result);
        handler.sendMessage(msg);
        LogUtils2.logError(TAG, "ComposeAudio——>msg.what=" + msg.what);
    }
}
