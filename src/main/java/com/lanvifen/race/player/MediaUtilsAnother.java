/*
 * Drives one MediaPlayer kept in a static field, so all instances share it and each new instance
 * releases the previous player. Callers first call setDataSource and then playDataSource, which
 * prepares asynchronously, seeks to the given millisecond offset and starts. stop and pause halt
 * playback, and getAudioCurrentPosition reads the offset. If stop or pause throws, asynCode swaps
 * in a fresh idle player for every instance.
 */
package com.lanvifen.race.player;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanvifen.race.utils.LogUtils2;

public class MediaUtilsAnother {

    /**
     * Static, so construction, release and replacement by any instance affect all others.
     */
    public static MediaPlayer mediaPlayer;
    private static final String TAG = "MediaUtilsAnother";

    private Context mcontext;
    private boolean mIshint = true;

    int num = 0;
    public MediaUtilsAnother(Context paramContext) {
        if (paramContext==null){
            return;
        }
        try {
            mcontext=paramContext;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                mediaPlayer=new MediaPlayer();
            }catch (Exception e){
                mediaPlayer=new MediaPlayer();
            }
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    try {
                        if (mIshint){
                            LogUtils2.logError(TAG,"mIshint——>"+mIshint);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    return false;
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * reset first lets a source be set from any prior state. Failures are only logged, so the next
     * prepareAsync throws and playDataSource's retry takes over.
     */
    public void setDataSource(String path){
        if(mediaPlayer == null){
            return;
        }
        try {
            mediaPlayer.reset();
            LogUtils2.logError(TAG,"setDataSource——>path="+path);
            mediaPlayer.setDataSource(path);
            LogUtils2.logError(TAG,"setDataSource——>path over");
        }catch (Exception e){
            LogUtils2.logError(TAG,"setDataSource——>e="+e.toString());
        }
    }

    /**
     * Expects setDataSource to have been called with the same path; once prepared, playback seeks
     * to start milliseconds before starting.
     */
    public void playDataSource(final String path, final int start) {
        try {
            mediaPlayer.prepareAsync();
            LogUtils2.logError(TAG,"playDataSource——>prepareAsync over");
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtils2.logError(TAG,"playDataSource——>setOnPreparedListener start="+start);
                    mediaPlayer.seekTo(start);
                    mediaPlayer.start();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    LogUtils2.logError(TAG,"playDataSource——>setOnCompletionListener");
                }
            });

        }catch (Exception e){
            // num counts failures over the instance's whole life and is never reset. Failures 1 to
            // 4 each retry, and after the fifth no call on this instance retries again.
            num++;
            LogUtils2.logError(TAG,"playDataSource——>e="+e.toString()+"——>num="+num);
            if (num < 5) {
                setDataSource(path);
                playDataSource(path, start);
            }
        }
    }

    /**
     * Requires a non-null shared player; it returns milliseconds from the start.
     */
    public int getAudioCurrentPosition(){
        return mediaPlayer.getCurrentPosition();
    }

    public void stop(){
        if(mediaPlayer == null){
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                LogUtils2.logError(TAG,"stop——>over");
            }

        } catch (Exception e) {
            asynCode();
            LogUtils2.logError(TAG,"stop——>asynCode");
        }
    }

    public void pause(){
        if(mediaPlayer == null){
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                LogUtils2.logError(TAG,"pause——>over");
            }
        } catch (Exception e) {
            asynCode();
            LogUtils2.logError(TAG,"pause——>asynCode");
        }
    }

    /**
     * Because the field is static, the replacement player is seen by every instance.
     */
    private void asynCode(){
        mediaPlayer.release();
        mediaPlayer = null;
        mediaPlayer=new MediaPlayer();
    }
}
