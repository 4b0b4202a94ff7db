/*
 * Embeds a local-file video player built on an ijk media view, with a cover image, a controller
 * bar (seek bar, time labels, play and screen-switch buttons), two back buttons and a circular
 * download indicator. Alongside the video it can run up to two extra audio tracks through
 * MediaUtils and MediaUtilsAnother. One Handler drives everything timed: UPDATE_TIME refreshes
 * position every 500 ms and, in fragment mode, mutes the video inside listed time ranges;
 * HIDE_CONTROLLER hides the bar after 3 seconds. Segment playback seeks to a start, plays, and a
 * Timer posts a full pause after end minus start milliseconds. Rotation requests go to the
 * Activity, and the actual resize happens in onConfigurationChanged.
 */
package com.lanvifen.race.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.race.R;
import com.lanvifen.race.utils.CommonUtils;
import com.lanvifen.race.utils.LogUtils2;
import com.lanvifen.race.utils.TouchUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CustomVVP extends FrameLayout {

    private static final String TAG = "CustomVVP";
    /**
     * Message `what` codes handled by the handler below; TIME_SHOW_CONTROLLER is the auto-hide
     * delay in milliseconds.
     */
    private static final int HIDE_CONTROLLER = 2;
    private static final int UPDATE_TIME = 1;
    private static final int TIME_SHOW_CONTROLLER = 3000;
    /**
     * Host Activity resolved from the constructor context; used for orientation requests,
     * runOnUiThread and the window decor view.
     */
    private Activity mContext;
    private View view;
    private CustomVVIJK vv_player;
    private ImageView iv_cover;
    private CircleProgressBarTutor progressbar_download;
    private ImageView iv_download_result;
    private ImageView iv_back;
    private ImageView iv_back2;

    private RelativeLayout rl_controller;
    private TextView tv_title;
    private TextView tv_total_time;
    private ImageView iv_play;
    private TextView tv_current_time;
    private ImageView iv_screen_switch;
    private SeekBar sb_play;
    private PlayerCallback mPlayerCallback;
    /**
     * In fragment mode this acts as a gate: true lets the UPDATE_TIME tick look for a fragment to
     * mute, false means a fragment is already muted or fragment muting is switched off, as
     * playVideoAndAudio does.
     */
    boolean isChange = true;//用于判断是否改变了视频的状态
    /**
     * When true, hiding the controller or starting playback does not bring iv_back back; set
     * together with iv_back2's visibility in setImgBack2Hide.
     */
    boolean isHideBack = false;

    public CustomVVP(Context context) {
        super(context);
        initView(context);
    }

    public CustomVVP(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomVVP(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Activity must be tested first because an Activity is itself a ContextWrapper. Any context
     * that is not an Activity, and does not directly wrap one, makes the cast throw
     * ClassCastException.
     */
    private void initView(Context context) {
        if (context == null) {
            return;
        }
        if (context instanceof Activity) {
            mContext = (Activity) context;
        } else if (context instanceof ContextWrapper) {
            mContext = (Activity) ((ContextWrapper) context).getBaseContext();
        } else {
            mContext = (Activity) context;
        }
        // Native libraries are loaded once per process; a load failure is only logged and the view
        // is still built.
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibraries error——>" + e.toString());
        }
        // Order matters: initListener must create the listener objects before initEvent registers
        // them on vv_player, otherwise null listeners would be set.
        findViews();
        initListener();
        initEvent();
    }

    private void findViews() {
        // Inflating with this as root attaches the layout's children directly into this
        // FrameLayout.
        view = View.inflate(mContext, R.layout.custom_videoview_ijk, this);
        vv_player = (CustomVVIJK) view.findViewById(R.id.vv_player);
        iv_cover = (ImageView) view.findViewById(R.id.iv_cover);
        progressbar_download = (CircleProgressBarTutor) view.findViewById(R.id.progressbar_download);
        iv_download_result = (ImageView) view.findViewById(R.id.iv_download_result);
        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back2 = (ImageView) view.findViewById(R.id.iv_back2);
        rl_controller = (RelativeLayout) view.findViewById(R.id.rl_controller);
        // This id comes from another module's R class, not this app's.
        tv_title = (TextView) view.findViewById(com.xiaoneng.xnchatui.R.id.tv_title);
        iv_play = (ImageView) view.findViewById(R.id.iv_play);
        tv_current_time = (TextView) view.findViewById(R.id.tv_current_time);
        tv_total_time = (TextView) view.findViewById(R.id.tv_total_time);
        sb_play = (SeekBar) view.findViewById(R.id.sb_play);
        iv_screen_switch = (ImageView) view.findViewById(R.id.iv_screen_switch);
        // handler is a field initializer, so it already exists here even though initView runs from
        // the constructor.
        mediaUtils = new MediaUtils(handler, mContext);
        mediaUtilsAnother = new MediaUtilsAnother(mContext);
    }

    private void initListener() {
        // UI and audio are reset by playCompletion before the host is notified.
        ijkOnCompletionListener = new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                playCompletion();
                if (mPlayerCallback != null) mPlayerCallback.onCompleted();

            }
        };
        // Errors take the same reset path as completion, and the error is reported back to the
        // player as handled.
        ijkOnErrorListener = new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                playCompletion();
                if (mPlayerCallback != null) mPlayerCallback.onError();
                return true;
            }
        };
    }

    /**
     * Rewinds video and seek bar to zero; the current-time label is left as it was.
     */
    public void setSeekProgress() {
        vv_player.seekTo(0);//调整进度
        sb_play.setProgress(0);
    }

    private IMediaPlayer.OnCompletionListener ijkOnCompletionListener;
    private IMediaPlayer.OnErrorListener ijkOnErrorListener;

    public void setCoverView(View view1, boolean autoPlay) {
        if (vv_player != null) {
            vv_player.setCoverView(view1, autoPlay);
        }
    }


    private void initEvent() {
        iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClick();
                TrackUtils.trackViewOnClick(v);
            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
                TrackUtils.trackViewOnClick(v);
            }
        });
        iv_back2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
                TrackUtils.trackViewOnClick(v);
            }
        });
        iv_screen_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchScreen();
                TrackUtils.trackViewOnClick(v);
            }
        });
        sb_play.setOnSeekBarChangeListener(new seekBarChangeListener());
        // Every touch is consumed. Only ACTION_DOWN acts: it dismisses the download result icon
        // and toggles the controller.
        vv_player.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (iv_download_result.getVisibility() == VISIBLE) {
                            iv_download_result.setVisibility(View.GONE);
                        }
                        showOrHideController();
                        break;
                }
                return true;
            }
        });
        vv_player.setOnCompletionListener(ijkOnCompletionListener);
        vv_player.setOnErrorListener(ijkOnErrorListener);
    }

    /**
     * Null or empty paths are ignored. The duration in milliseconds becomes the seek bar max, so
     * progress values match getCurrentPosition. Any failure is logged and the path is not set.
     */
    public void setVideoPath(String path) {
        try {
            if (path == null || path.equals("")) return;
            setVideoCoverByThumbnailUtils(path);
            mMaxTime = getTotalPlayTime(path);
            sb_play.setMax(mMaxTime);
            updateTextViewWithTimeFormat(tv_current_time, 0);
            updateTextViewWithTimeFormat(tv_total_time, mMaxTime);
            vv_player.setVideoPath(path);
        } catch (Exception e) {
            LogUtils2.logError(TAG, e.toString());
        }
    }

    protected MediaUtils mediaUtils;
    protected MediaUtilsAnother mediaUtilsAnother;

    /**
     * Plays the clip from start to end (milliseconds). accSound starts at the same offset and
     * audioSound from its beginning; isAcc mutes the video's own sound. isChange=false disables
     * fragment muting. setSilence must follow playStart, which always restores full volume.
     * Example: start 2000, end 5000 pauses everything after 3000 ms. A negative start skips both
     * the seek and the auto-pause.
     */
    public void playVideoAndAudio(String videoPath, int start, int end, boolean isAcc, String audioSound, String accSound) {
        if (vv_player != null && isExistPath(videoPath)) {
            if (accSound != null) {
                //播放跟读的声音
                mediaUtilsAnother.playDataSource(accSound, start);
            }
            if (audioSound != null)
                playDubbingSound(audioSound);
            iv_cover.setVisibility(View.GONE);
            if (vv_player.isPlaying()) {
                playPause();
            }
            if (start >= 0) vv_player.seekTo(start);//调整进度
            // Drops an unmute left over from an earlier fragment run so it cannot unmute this
            // clip.
            cancelPendingUnmute();
            isChange = false;
            playStart();
            setSilence(isAcc);
            delayPause(start, end);
        }

    }

    /**
     * Continues from the current position with no seek and no auto-pause timer; accSound always
     * starts at 0 and video sound stays on.
     */
    public void playVideoAndRecord(String videoPath, String audioSound, String accSound) {
        if (vv_player != null && isExistPath(videoPath)) {
            if (accSound != null) {
                //播放跟读的声音
                mediaUtilsAnother.playDataSource(accSound, 0);
            }
            if (audioSound != null)
                playDubbingSound(audioSound);
            iv_cover.setVisibility(View.GONE);
            if (vv_player.isPlaying()) {
                playPause();
            }
            playStart();
            setSilence(false);
        }

    }

    public void setAudioSource(String path) {
        mediaUtilsAnother.setDataSource(path);
    }

    /**
     * Set only by playVideoAndAudioFragment and kept afterwards; whether it is used depends on
     * isChange.
     */
    private List<TimeFragment> timeFragmentList = null;
    /**
     * Last unmute scheduled by the UPDATE_TIME tick, kept so it can be cancelled.
     */
    private Runnable mUnmuteRunnable;

    private void cancelPendingUnmute() {
        if (mUnmuteRunnable != null) {
            handler.removeCallbacks(mUnmuteRunnable);
            mUnmuteRunnable = null;
        }
    }

    /**
     * Like playVideoAndAudio, but the video keeps its sound except inside the given fragments,
     * where the UPDATE_TIME tick mutes it; isChange=true arms that check.
     */
    public void playVideoAndAudioFragment(String videoPath, int start, int end, String accSound, List<TimeFragment> timeFragmentList) {
        if (vv_player != null && isExistPath(videoPath)) {
            if (accSound != null) {
                //播放跟读的声音
                mediaUtilsAnother.playDataSource(accSound, start);
            }
            iv_cover.setVisibility(View.GONE);
            if (vv_player.isPlaying()) {
                playPause();
            }
            if (start >= 0) vv_player.seekTo(start);//调整进度
            this.timeFragmentList = timeFragmentList;
            cancelPendingUnmute();
            isChange = true;
            playStart();
            delayPause(start, end);
        }

    }

    /**
     * Timer for the current segment's auto-pause; compared by identity in the task so a replaced
     * timer cannot act.
     */
    private Timer mTimer;

    private void cancelDelayPause() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    // 在 end - start 毫秒后暂停视频和音频
    private void delayPause(int start, final int end) {
        // Each call replaces any earlier timer, so only the latest segment's pause can fire.
        cancelDelayPause();
        if (start >= 0 && end > start) {

            try {
                // The task posts to handler so the pause runs on the handler's thread. The mTimer
                // == timer check stops a task that already fired from pausing after its timer was
                // cancelled or replaced.
                final Timer timer = new Timer();
                mTimer = timer;
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mTimer == timer) playPauseVideoAndAudio();
                            }
                        });
                    }
                }, end - start);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public void playDubbingSound(String dubbingPath) {
        //播放配音
        mediaUtils.playyzsRecord(dubbingPath);
    }

    public void setVideoCoverByUrl(String coverUrl) {
        // Loads the URL only while the cover is hidden; setVideoCoverShowByUrl below always shows
        // and loads.
        if (iv_cover != null & iv_cover.getVisibility() == GONE) {
            iv_cover.setVisibility(VISIBLE);
            ImageLoader.getInstance().displayImage(coverUrl, iv_cover);
        }
    }

    public void setVideoCoverShowByUrl(String coverUrl) {
        if (iv_cover != null) {
            iv_cover.setVisibility(VISIBLE);
            ImageLoader.getInstance().displayImage(coverUrl, iv_cover);
        }
    }

    public void setVideoCoverByThumbnailUtils(String videoPath) {
        // Same visibility condition as setVideoCoverByUrl; the frame comes from the video file
        // itself.
        if (iv_cover != null & iv_cover.getVisibility() == GONE) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            Bitmap resize = bitmap;
            if (bitmap != null) {
                int specialWidth = 300;
                // Scales to a height of 300 while keeping aspect: a 640x360 frame becomes
                // 300*640/360 = 533 wide. If no frame is produced, the cover is still shown with a
                // null bitmap.
                int width = specialWidth * bitmap.getWidth() / bitmap.getHeight();
                int specialHeight = specialWidth;
                resize = Bitmap.createScaledBitmap(bitmap, width, specialHeight, true);
            }
            iv_cover.setVisibility(VISIBLE);
            iv_cover.setImageBitmap(resize);
        }
    }

    /**
     * seekBarVisible only enables or disables dragging, and the bar stays visible.
     * thumbVisible=false removes the thumb drawable.
     */
    public void setControllerState(boolean seekBarVisible, boolean playVisible, boolean screenSwitch, boolean thumbVisible,
                                   boolean infoVisibile) {
        sb_play.setEnabled(seekBarVisible);
        iv_play.setVisibility(playVisible ? View.VISIBLE : View.GONE);
        iv_screen_switch.setVisibility(screenSwitch ? View.VISIBLE : View.GONE);
        sb_play.setThumb(thumbVisible ? getResources().getDrawable(R.mipmap.ic_player_progress_thumb) : null);
        tv_title.setVisibility(infoVisibile ? View.VISIBLE : View.GONE);
    }

    /**
     * Playback methods go through this, so they only run for existing local files.
     */
    public boolean isExistPath(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        return file.exists();
    }

    public void setImgBackVisible(boolean flag) {
        if (flag) {
            iv_back.setVisibility(View.VISIBLE);
        } else {
            iv_back.setVisibility(View.GONE);
        }
    }

    public void setImgBack2Hide(boolean flag) {
        isHideBack = flag;
        if (flag) {
            iv_back2.setVisibility(View.GONE);
        } else{
            iv_back2.setVisibility(View.VISIBLE);
        }

    }

    /**
     * In landscape, back returns to portrait and notifies onSwitchScreenOriginal; only in any
     * other orientation does it report onBack.
     */
    public void back() {
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mPlayerCallback != null) mPlayerCallback.onSwitchScreenOriginal();
            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//切成竖屏
        } else {
            if (mPlayerCallback != null) mPlayerCallback.onBack();
        }
    }

    public void setCover(boolean visible) {
        if (iv_cover != null) {
            iv_cover.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }


    /**
     * isAcc=true sets the video player's volume to zero; false restores 1.0. Failures, such as no
     * player being available, are only logged.
     */
    public void setSilence(boolean isAcc) {

        if (vv_player == null) return;
        try {
            IMediaPlayer player = vv_player.getMediaPlayer();
            if (isAcc) {
                player.setVolume(0.0f, 0.0f);
            } else {
                player.setVolume(1.0f, 1.0f);
            }
        } catch (Exception e) {
            LogUtils2.logError(TAG, e.toString());
        }
    }

    //显示或者隐藏控制器
    private void showOrHideController() {
        if (rl_controller.getVisibility() == View.VISIBLE) {
            hideController();
        } else {
            showController();
        }
    }

    /**
     * INVISIBLE keeps the bar's layout space. Any pending auto-hide is cancelled first.
     */
    public void hideController() {
        if (handler.hasMessages(HIDE_CONTROLLER)) {
            handler.removeMessages(HIDE_CONTROLLER);
        }
        rl_controller.setVisibility(View.INVISIBLE);
        if (!isHideBack)iv_back.setVisibility(VISIBLE);
    }

    /**
     * Shows the bar without scheduling HIDE_CONTROLLER, so it stays until hidden explicitly.
     */
    public void alwayShowController() {
        rl_controller.setVisibility(View.VISIBLE);
        iv_back.setVisibility(View.GONE);
    }

    //展示控制器
    private void showController() {
        // iv_back is hidden while the bar shows and restored when hideController runs 3000 ms
        // later.
        rl_controller.setVisibility(View.VISIBLE);
        iv_back.setVisibility(View.GONE);
        handler.sendEmptyMessageDelayed(HIDE_CONTROLLER, TIME_SHOW_CONTROLLER);
    }

    //播放和暂停
    private void playClick() {
        // The button does not start or pause by itself; the host decides through the callback and
        // must call playStart or playPause.
        if (vv_player.isPlaying()) {
            if (mPlayerCallback != null) mPlayerCallback.onPlayPause();
        } else {
            if (mPlayerCallback != null) mPlayerCallback.onPlayStart();
        }
    }

    /**
     * Caches the position in mCurrentTime, which videoRestart later seeks back to.
     */
    public int getCurrentPlayTime() {
        if (vv_player != null) {
            mCurrentTime = vv_player.getCurrentPosition();
        }
        return mCurrentTime;
    }

    private int mMaxTime;
    private MediaMetadataRetriever mmr;

    /**
     * One retriever is reused across calls. It returns the metadata duration in milliseconds, or 0
     * when the value is missing or unparsable, per the default argument. The 30 is returned only
     * when an exception is thrown.
     */
    public int getTotalPlayTime(String url) {
        int result = 30;
        try {
            if (null == mmr)
                mmr = new MediaMetadataRetriever();
            mmr.setDataSource(url);
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return CommonUtils.toIntOrDefault(duration, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Restores full volume, hides the cover and controller, starts the video and begins the 500 ms
     * UPDATE_TIME loop.
     */
    public void playStart() {
        setSilence(false);
        if (iv_cover.getVisibility() == View.VISIBLE) {
            iv_cover.setVisibility(View.GONE);
        }
        if (rl_controller.getVisibility() == View.VISIBLE) {
            rl_controller.setVisibility(View.INVISIBLE);
            if (!isHideBack)iv_back.setVisibility(VISIBLE);
            else iv_back.setVisibility(View.GONE);
        }
        Log.e("playVideoAndRecord", "======16-7========");
        vv_player.start();//开始播放
        iv_play.setImageResource(R.mipmap.ic_player_mp_back);
        handler.sendEmptyMessage(UPDATE_TIME);

    }

    public void playPause() {
        // Pausing also cancels the segment timer so it cannot fire later. The saved position feeds
        // videoRestart, and removing UPDATE_TIME stops the tick loop.
        if (vv_player != null && vv_player.canPause()) {
            vv_player.pause();//暂停播放
            try {
                if (mTimer != null) {
                    mTimer.purge();
                    mTimer.cancel();
                    mTimer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // playPause may be called off the UI thread, so the icon change is
            // posted to the UI thread.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    iv_play.setImageResource(R.mipmap.video_big_play_normal);
                }
            });
            //获取当前的播放时长
            getCurrentPlayTime();
            if (handler.hasMessages(UPDATE_TIME)) {
                handler.removeMessages(UPDATE_TIME);
            }
        }
    }

    public void videoPauseOnly() {
        // Unlike playPause, this leaves the auto-pause timer and both audio tracks running, and it
        // sets the icon directly, so it must be called on the UI thread.
        if (vv_player != null && vv_player.canPause()) {
            vv_player.pause();//暂停播放
            iv_play.setImageResource(R.mipmap.video_big_play_normal);
            if (handler.hasMessages(UPDATE_TIME)) {
                handler.removeMessages(UPDATE_TIME);
            }
        }
    }

    /**
     * The full stop used by the segment timer: pauses the video, then stops both audio players.
     */
    public void playPauseVideoAndAudio() {
        playPause();
        //停止播放配音
        mediaUtils.stop();
        //停止播放跟读的声音
        mediaUtilsAnother.stop();
    }

    /**
     * Releases the player and clears the timer, the tick loop and both audio tracks; the
     * controller-hide message is left alone.
     */
    public void stopVideoAndAudio() {
        vv_player.releaseWithoutStop();
        cancelDelayPause();
        handler.removeMessages(UPDATE_TIME);
        mediaUtils.stop();
        mediaUtilsAnother.stop();
    }

    public void toggleRender(int render) {
        vv_player.setRender(render);
    }

    /**
     * Seeks back to the position saved by the last pause without starting playback, and re-enters
     * immersive mode in landscape.
     */
    public void videoRestart() {
        if (vv_player.canSeekForward()) {
            vv_player.seekTo(mCurrentTime);
        }
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            setSystemUiHide();

    }

    /**
     * Returns the UI to its initial state, with the cover shown and time zero, and stops both
     * audio tracks so nothing outlives the video.
     */
    public void playCompletion() {
        iv_play.setImageResource(R.mipmap.video_big_play_normal);
        iv_cover.setVisibility(VISIBLE);
        if (vv_player != null && sb_play != null) sb_play.setProgress(0);
        setSilence(false);
        updateTextViewWithTimeFormat(tv_current_time, 0);
        vv_player.pause();
        if (handler.hasMessages(UPDATE_TIME)) {
            handler.removeMessages(UPDATE_TIME);
        }
        if (mediaUtils != null)
            mediaUtils.stop();
        if (mediaUtilsAnother != null)
            mediaUtilsAnother.stop();
    }

    /**
     * Only requests the orientation and swaps the icon. Resizing happens in
     * onConfigurationChanged, which this view receives only when the Activity is not recreated on
     * rotation.
     */
    private void switchScreen() {
        LogUtils2.logError(TAG, "switchScreen—screen—>orientation=" + getResources().getConfiguration().orientation);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mPlayerCallback != null) mPlayerCallback.onSwitchScreenOriginal();
            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//切成竖屏
            iv_screen_switch.setImageResource(R.drawable.selector_player_screen);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {//切成全屏
            if (mPlayerCallback != null) mPlayerCallback.onSwitchScreenFull();
            mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//切成横屏
            iv_screen_switch.setImageResource(R.drawable.selector_player_miniscreen);
        }
    }

    /**
     * Host hooks: onPlayStart and onPlayPause come from the play button, onCompleted and onError
     * from the player, and onBack and the two switch events from the back and screen buttons.
     */
    public interface PlayerCallback {
        void onPlayStart();

        void onPlayPause();

        void onCompleted();

        void onError();

        void onBack();

        void onSwitchScreenFull();

        void onSwitchScreenOriginal();
    }

    private void setSystemUiHide() {
        // Immersive sticky fullscreen, applied only from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            View decorView = mContext.getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void setSystemUiVisible() {
        View decorView = mContext.getWindow().getDecorView();
        // For the three activities named here, API levels above 22 keep the layout-fullscreen
        // flags with the bars shown; every other case clears all flags, and for other activities
        // that happens only from API 19.
        if (mContext.getClass().getSimpleName().equals("MovieClipsAct") ||
                mContext.getClass().getSimpleName().equals("HwFunnyDubbingSubmitVideoAct") ||
                mContext.getClass().getSimpleName().equals("FunnyDubbingSubmitVideoAct")) {
            if (Build.VERSION.SDK_INT > 22) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 19) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
    }

    /**
     * Resizes both this view and the inner player view; layout params must already exist, so the
     * view has to be attached.
     */
    private void setVideoViewScale(int width, int height) {
        LogUtils2.logError(TAG, "setVideoViewScale—screen—>width=" + width + "——>height=" + height);
        android.view.ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = width;
        lp.height = height;
        setLayoutParams(lp);
        ViewGroup.LayoutParams layoutParams = vv_player.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        vv_player.setLayoutParams(layoutParams);
    }

    /**
     * Landscape passes (height, width), so it fills the screen only when TouchUtils holds portrait
     * values: 1080x1920 becomes 1920 wide and 1080 high. Portrait uses 16:9 of the width, with
     * 1080 giving 1080*9/16 = 607 after integer division.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int width = TouchUtils.screenWidth;
        int height = TouchUtils.screenHeight;
        LogUtils2.logError(TAG, "onConfigurationChanged—screen—>width=" + width + "——>height=" + height);
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {//横屏
            setSystemUiHide();
            setVideoViewScale(height, width);
            iv_screen_switch.setImageResource(R.drawable.selector_player_screen);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {//竖屏
            if (isSpecialWidth) {
                setVideoViewScale(SpecialWidth, SpecialWidth * 9 / 16);
                LogUtils2.logError(TAG, "onConfigurationChanged—screen—>isSpecialWidth=" + isSpecialWidth + "——>SpecialWidth=" + SpecialWidth + "——>SpecialHeight=" + SpecialWidth * 9 / 16);
            } else {
                setVideoViewScale(width, width * 9 / 16);
                LogUtils2.logError(TAG, "onConfigurationChanged—screen—>isSpecialWidth=" + isSpecialWidth + "——>width=" + width + "——>height=" + width * 9 / 16);
            }
            iv_screen_switch.setImageResource(R.drawable.selector_player_miniscreen);
            setSystemUiVisible();
        }
    }

    /**
     * Portrait sizing override; SpecialWidth defaults to TouchUtils.screenWidth as read when the
     * view is constructed.
     */
    private boolean isSpecialWidth = false;
    private int SpecialWidth = TouchUtils.screenWidth;

    /**
     * Only affects portrait sizing: 720 gives a 720x405 player.
     */
    public void setOriginalScreenPramas(boolean isSpecialWidth, int SpecialWidth) {
        this.isSpecialWidth = isSpecialWidth;
        this.SpecialWidth = SpecialWidth;
    }

    /**
     * Created without a Looper, so it binds to the constructing thread's looper, normally the main
     * thread, where all its UI work runs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_CONTROLLER:
                    hideController();
                    break;
                case UPDATE_TIME:
                    //更新时间
                    mCurrentTime = vv_player.getCurrentPosition();
                    updateTextViewWithTimeFormat(tv_current_time, mCurrentTime);
                    sb_play.setProgress(mCurrentTime);
                    // Fragment matching uses strict bounds and a 500 ms tick, so muting may start
                    // up to half a second into a fragment. Example: fragment 3000–6000, position
                    // 3400 means mute now and unmute after 2600 ms. isChange=false stops later
                    // fragments from matching until the unmute runs.
                    if (isChange && timeFragmentList != null && timeFragmentList.size() > 0) {//说明片段播放
                        for (int i = 0; i < timeFragmentList.size(); i++) {
                            int startTime = timeFragmentList.get(i).getStart();
                            int endTime = timeFragmentList.get(i).getEnd();
                            if (isChange && mCurrentTime > startTime && mCurrentTime < endTime) {
                                isChange = false;
                                setSilence(true);
                                handler.postDelayed(mUnmuteRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // If the tick loop has stopped, for example after a pause,
                                        // the unmute does nothing and isChange stays false.
                                        if (!handler.hasMessages(UPDATE_TIME)) {
                                            return;
                                        }
                                        isChange = true;
                                        setSilence(false);
                                    }
                                }, endTime - mCurrentTime);
                            }
                        }
                    }
                    handler.sendEmptyMessageDelayed(UPDATE_TIME, 500);
                    break;
            }
        }
    };
    private int mCurrentTime = 0;

    /**
     * Milliseconds to mm:ss, or hh:mm:ss from one hour: 65000 gives 01:05, and 3725000 gives 3725
     * s, which is 01:02:05.
     */
    private void updateTextViewWithTimeFormat(TextView tv_time, int time) {
        int seconds = time / 1000;
        int hh = seconds / 3600;
        int mm = seconds % 3600 / 60;
        int ss = seconds % 60;
        String timeFormat = null;
        if (hh != 0) {
            timeFormat = String.format("%02d:%02d:%02d", hh, mm, ss);
        } else {
            timeFormat = String.format("%02d:%02d", mm, ss);
        }
        tv_time.setText(timeFormat);
    }

    private class seekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        // 当进度发生改变时回调的方法
        // progress:改变到的进度 fromUser：是否是用户手动触发的进度改变
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek the video; programmatic setProgress calls from the tick are
            // ignored here.
            if (fromUser) {
                if (iv_cover.getVisibility() == VISIBLE) {
                    iv_cover.setVisibility(GONE);
                }
                vv_player.seekTo(progress);//同步视频进度
                updateTextViewWithTimeFormat(tv_current_time, progress);
            }
        }

        // 开始进行拖动回调的方法
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the tick loop so it does not pull the thumb back during a drag, and starts
            // paused playback so seeking shows frames.
            if (handler.hasMessages(UPDATE_TIME)) {
                handler.removeMessages(UPDATE_TIME);
            }
            if (!vv_player.isPlaying()) {
                iv_play.setImageResource(R.mipmap.ic_player_mp_pause);
                vv_player.start();//改变播放状态
            }

        }

        // 停止进行拖动回调的方法
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Restarts the tick loop that the drag start removed.
            handler.sendEmptyMessage(UPDATE_TIME);
            TrackUtils.trackViewOnClick(seekBar);
        }
    }

    /**
     * The seek bar itself moves on the next UPDATE_TIME tick, and only if the loop is running.
     */
    public void setSeekTo(int starTime) {
        vv_player.seekTo(starTime);//调整进度
        updateTextViewWithTimeFormat(tv_current_time, starTime);
    }

    public void setProgressbarDownloadVisible(boolean flag) {
        if (progressbar_download != null) {
            progressbar_download.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    public void setDownloadProgress(final float progress) {
        // Posted to the UI thread so download code can call it from any thread; the value is
        // truncated, so 42.9 shows 42.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressbar_download != null) {
                    progressbar_download.setProgress((int) progress);
                }
            }
        });
    }

    public void setIvDownloadResultVisible(boolean flag) {
        if (iv_download_result != null) {
            iv_download_result.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }

    public void setIvDownloadResultRes(boolean isDownloadSuccess) {
        // Picks the success or failure icon; visibility is controlled separately by
        // setIvDownloadResultVisible.
        iv_download_result.setImageResource(isDownloadSuccess ? R.mipmap.ic_player_down_success : R.mipmap.ic_player_down_falure);
    }

    public void setPlayerCallback(PlayerCallback playerCallback) {
        // Null is ignored, so an existing callback cannot be cleared through this method.
        if (playerCallback != null) this.mPlayerCallback = playerCallback;
    }
}
