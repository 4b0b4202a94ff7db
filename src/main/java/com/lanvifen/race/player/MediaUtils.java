/*
 * Wraps one MediaPlayer per instance and reports playback events to a caller-supplied Handler.
 * playyzsRecord resets the player, picks a local copy or the given path, and prepares
 * asynchronously. It then posts 0x258 with the duration once playback starts, and
 * WORDS_PLAY_FINISH on completion. The pause and stop methods toggle or halt playback, and stop
 * and stopPlay also post 601. If a player call throws in those methods, asynCode replaces the
 * player with a fresh idle one. destory drops pending handler messages and releases the player,
 * leaving mediaPlayer null.
 */
package com.lanvifen.race.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvifen.race.R;
import com.lanvifen.race.config.AppPaths;
import com.lanvifen.race.utils.LocalFileUtils;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.utils.CodeGenUtil;
import com.lanvifen.utils.ToastUtil;

import java.util.ArrayList;

public class MediaUtils {

    public MediaPlayer mediaPlayer;
    private ProgressBar pb;
    private TextView currentTv;
    private TextView longTv;
    private Handler handler;

    private boolean isPlayEnd = false;
    private boolean isPlayRecording = false;
    private boolean isOnlinePlay = false;
    private boolean isPlayYzsRecord = false;
    private boolean isRecord;
    private int record_duration;
    private static final String TAG = "MediaUtils";

    /**
     * Message codes for handlers; of these, this class itself sends only WORDS_PLAY_FINISH, on
     * completion.
     */
    public static final int WORDS_CONFIRM_LISTEN = 55;
    public static final int WORDS_START = 56;
    public static final int WORDS_PLAY_FINISH = 0x299;
    public static final int WORDS_PLAY_FINISH2 = 0x29a;

    private int mDuration;
    private boolean mDalay;
    private int mStart;
    private Thread mThread;
    private ArrayList<String> writeLists;
    private int index;
    private Context mcontext;
    private boolean mIshint = true;

    /**
     * With a null context the constructor returns early and mediaPlayer and handler stay null, so
     * the null-checked methods do nothing.
     */
    public MediaUtils(Handler paramHandler,Context paramContext) {
        LogUtils2.logError(TAG, "init=====================================");
        if (paramContext==null){
            return;
        }
        try {
            handler=paramHandler;
            mcontext=paramContext;
            try {
                mediaPlayer=new MediaPlayer();
            }catch (Exception e){
                mediaPlayer=new MediaPlayer();
            }
            // Returning false makes MediaPlayer go on to call the completion listener, so an error
            // during playyzsRecord still ends with WORDS_PLAY_FINISH. The toast appears unless
            // setHideErrorHint(false) was called.
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtils2.logError(TAG,"playyzsRecord：setOnErrorListener---------------->");
                    try {
                        if (mIshint){
                            LogUtils2.logError(TAG,"mIshint——>"+mIshint);
                            ToastUtil.getInstance().showStringRes(mcontext,R.string.no_voice);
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

    public static final int FINISH = 0x237;
    private int end;

    private String tid;

    public void setRecordDuration(int durCation){
        this.record_duration = durCation;
    }

    public void setEnd(int durCation){
        this.end = durCation;
    }

    public void setView(ProgressBar pb,TextView longTv, TextView currentTv){
        this.pb = pb;
        this.longTv = longTv;
        this.currentTv = currentTv;
    }

    /**
     * Passing false suppresses the error toast; it defaults to true.
     */
    public void setHideErrorHint(boolean paramIshint){
        mIshint=paramIshint;
    }

    public void playyzsRecord(String path) {
        try {
            isPlayYzsRecord = true;
            mediaPlayer.reset();
            // For any path containing "http", the file name from CodeGenUtil.extractUrlTail is
            // looked up in the dubbing directory. If it is found there, AppPaths.soundDir plus
            // that name is played instead of the remote path.
            if (path.contains("http")) {
                String filename = CodeGenUtil.extractUrlTail(path);
                if (LocalFileUtils.isFileInDubbingDir(filename)) {
                    LogUtils2.logError(TAG, "本地--true-->" + LocalFileUtils.isFileInDubbingDir(filename));
                    mediaPlayer.setDataSource(AppPaths.soundDir +filename);
                } else {
                    LogUtils2.logError(TAG, "网络--true-->" + LocalFileUtils.isFileInDubbingDir(path));
                    mediaPlayer.setDataSource(path);
                }
            } else {
                LogUtils2.logError(TAG, "playyzsRecord：path-->" + path);
                mediaPlayer.setDataSource(path);
            }
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starts as soon as preparation finishes, then posts 0x258 with getDuration
                    // (milliseconds) in arg1.
                    mediaPlayer.start();
                    Message message = Message.obtain();
                    message.what = 0x258;
                    message.arg1 = mediaPlayer.getDuration();
                    handler.sendMessage(message);
                    LogUtils2.logError(TAG, "playyzsRecord：setOnPreparedListener---------------->");
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.sendEmptyMessage(WORDS_PLAY_FINISH);
                    LogUtils2.logError(TAG, "playyzsRecord：setOnCompletionListener---------------->");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // When the failure message contains "setDataSource failed", 0x258 is still posted,
            // with arg1 set to 10 instead of a real duration. Other exceptions are only logged.
            if(e.getMessage() != null){
                if (e.getMessage().contains("setDataSource failed")){
                    Message message = Message.obtain();
                    message.what = 0x258;
                    message.arg1 = 10;
                    handler.sendMessage(message);
                }
            }
            LogUtils2.logError(TAG, "playyzsRecord：Exception-->" + e.toString());
        }
    }

    /**
     * Pauses if playing and starts otherwise. If either call throws, asynCode swaps in an
     * unprepared player, so a new source must be set before it can play again.
     */
    public void pauseOrPlay() {
        LogUtils2.logError(TAG, "pauseOrPlay------------------------------>");
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }catch (Exception e){
            asynCode();
        }
    }

    public void pauseOrPlay(String videoUrlToUse) {
        LogUtils2.logError(TAG, "pauseOrPlay------------------------------>");
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }catch (Exception e){
            asynCode();
        }
    }

    /**
     * Any exception from isPlaying is swallowed and reported as not playing.
     */
    public boolean isPlaying() {
        boolean playing = false;
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                playing = true;
            }
        } catch (Exception e) {
        }
        return playing;
    }


    /**
     * Unlike stop, this only clears mDalay and mThread and posts nothing to the handler.
     */
    public void playTextStop(){
        mDalay = false;
        if(mediaPlayer != null){
            try {
                if(mediaPlayer.isPlaying()){
                    mediaPlayer.stop();
                }
            }catch (Exception e){
                asynCode();
            }
        }
        if(mThread != null){
            mThread = null;
        }
    }

    /**
     * stop halts only a playing player, whereas stopPlay calls stop unconditionally. Both post 601
     * whenever the player is non-null, even after an exception.
     */
    public void stop(){
        if(mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception e) {
                asynCode();
            }
            handler.sendEmptyMessage(601);
        }
    }


    public void stopPlay(){
        if(mediaPlayer != null ) {
            try {
                mediaPlayer.stop();
            }catch (Exception e){
                asynCode();
            }
            handler.sendEmptyMessage(601);
        }
    }

    /**
     * The replacement starts idle with no listeners attached, so the constructor's error listener
     * and toast no longer apply to it.
     */
    private void asynCode(){
        mediaPlayer.release();
        mediaPlayer = null;
        mediaPlayer=new MediaPlayer();
    }

    /**
     * Passing null removes every pending callback and message on the handler, including 0x258,
     * WORDS_PLAY_FINISH and 601. Afterwards mediaPlayer is null, so the null-checked methods
     * become no-ops.
     */
    public void destory() {
        LogUtils2.logError(TAG, "destory=====================================");
        try {
            mDalay = false;
            if(handler != null){
                handler.removeCallbacksAndMessages(null);
            }

            if(mediaPlayer != null){
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if(mThread != null){
                mThread = null;
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
