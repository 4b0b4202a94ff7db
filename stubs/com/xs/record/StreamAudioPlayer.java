/* Stand-in for the SingSound speech-scoring SDK (com.xs.record): plays a recorded file with
 * MediaPlayer and reports its end. */
package com.xs.record;

import android.media.MediaPlayer;

import java.io.IOException;

public class StreamAudioPlayer {
    private static final StreamAudioPlayer instance = new StreamAudioPlayer();
    private MediaPlayer player;

    public interface PlaybackCallback {
        void onPlaybackCompleted();
    }

    public static StreamAudioPlayer getInstance() {
        return instance;
    }

    public synchronized void play(String path, final PlaybackCallback callback) throws IOException {
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setDataSource(path);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                callback.onPlaybackCompleted();
            }
        });
        player.prepare();
        player.start();
    }
}
