/*
 * Wraps an IjkVideoView in a FrameLayout with its own overlay UI: a top bar, a bottom controller
 * with play, progress, time, speed, volume and screen buttons, a reload panel, a loading spinner
 * with network speed, and center panels for swipe gestures. A main-looper Handler is the shared
 * clock: it repeats progress sync every 500 ms while playing and not dragging, applies gesture
 * seeks, hides the gesture panels and shows speed readings. Callers set a path with setVideoPath,
 * then call startPlay once prepared; the prepared listener restores any resume position.
 * Full-screen changes and reload requests go to OnVideoCallback, and releasePlay ends the
 * lifecycle.
 */
package com.lanvifen.race.player;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvifen.autotrack.TrackUtils;
import com.lanvifen.ekplayer.utils.PlayerUtils;
import com.lanvifen.ekplayer.utils.VideoFrameUtils;
import com.lanvifen.ekplayer.manger.VolumeChangeObserver;
import com.lanvifen.ekplayer.widget.media.IjkVideoView;
import com.lanvifen.race.R;
import com.lanvifen.race.utils.NetSpeedSampler;

import java.text.DecimalFormat;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CustomVideoView extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

    /**
     * Log tag for the player's lifecycle, error and info messages.
     */
    private static final String TAG = "CustomVideoView";

    private Context mContext;

    private LinearLayout llTopbar;
    private ImageView ivBack;
    private TextView tvTitle;
    private ImageView ivThumb;
    private IjkVideoView mVideoView;
    private LinearLayout llController;
    private ImageView ivPlay;

    /**
     * Auto-hide timer for the controller. It is armed when playback starts or the controller is
     * shown, and disarmed while the progress bar is dragged or the controller is hidden.
     */
    private AutoFullRunnable autoFullRunnable = new AutoFullRunnable();

    /**
     * The autoRun flag keeps start from posting twice. If the timer is stopped before it fires,
     * run sees autoRun false and does nothing.
     */
    private class AutoFullRunnable implements Runnable {

        private static final int AUTO_DELAY = 3000;

        private boolean autoRun = false;

        public void start() {
            if (!autoRun) {
                autoRun = true;
                mHandler.removeCallbacks(this);
                mHandler.postDelayed(this, AUTO_DELAY);
            }
        }

        public void stop() {
            if (autoRun) {
                autoRun = false;
                removeCallbacks(this);
            }
        }

        @Override
        public void run() {
            // stop is called first so that autoRun is false again and a later start can re-arm the
            // timer. The controller is hidden only if playback is running and the controller is
            // still visible.
            if (autoRun) {
                stop();
                if (!mVideoView.isPlaying()) { // 如果视频未播放，不自动隐藏
                    return;
                }
                if (!hasHidedController) {
                    toggleController();
                }
            }
        }
    }

    private SeekBar seekBarProgress;
    private TextView tvTime;
    private TextView tvSpeed;
    private ImageView ivScreen;

    private ImageView ivSeekVolume;

    private LinearLayout llReload;

    private TextView tvFailureHint;
    private TextView tvFailureHelp;

    private SeekBar seekBarVolume;

    private View llVolume;
    private ImageView ivVolume;
    private TextView tvVolume;

    private View llBrightness;
    private TextView tvBrightness;

    private View llProgress;
    private TextView tvProgressDelta;
    private TextView tvProgressInfo;

    private LinearLayout llLoading;
    private ImageView ivLoading;
    private TextView tvNetSpeed; // 显示网络速度

    /**
     * True while the top bar and controller are slid off screen; toggleController flips it after
     * each animation starts.
     */
    private boolean hasHidedController;
    private boolean isFullScreen;
    private boolean isLive;

    /**
     * Set by the prepared listener. Until then, play taps trigger a reload and toggleFullScreen
     * and tap-to-toggle-controller are ignored.
     */
    private boolean isPrepared;
    /**
     * True while the user holds the progress SeekBar; the sync loop stops rescheduling itself
     * while it is true.
     */
    private boolean isDragging;

    private String mVideoPath;
    /**
     * Total length in ms as read in onPrepared; it stays 0 until then, so seekbar time math gives
     * 0 before preparation.
     */
    private long mDuration;
    /**
     * Resume position in ms. It is set by setVideoPath, pausePlay and getCurrentPosition, and it
     * is used once in onPrepared.
     */
    private int mCurrPosition;

    private float currSpeed = 1f;

    private OnVideoCallback mVideoCallback;

    private AudioManager mAudioManager;
    private int mMaxVolume;

    private UploadStateListener mUploadStateListener;

    private static final int MSG_SYNC_PROGRESS = 1000;
    private static final int MSG_SEEK_PROGRESS = 1001;
    private static final int MSG_HIDE_CENTER_INFO = 1002;
    private static final int MSG_UPDATE_TEXT = 1003;

    /**
     * Delay in ms between progress refreshes and before the first refresh after a start or seek.
     */
    private static final int DELAY_SYNC_PROGRESS = 500;

    private OnControllerListener mOnControllerListener;

    /**
     * Screen size in pixels, captured once in init. Swipe distances are divided by it, so a
     * full-width swipe maps to the whole duration.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * 滑动开始时的亮度
     */
    private float mDownBrightness;
    /**
     * 手指按下时的x,y轴坐标
     */
    private float mDownX;
    private float mDownY;
    /**
     * 是否改变声音
     */
    private boolean mChangeVolume;

    /**
     * 开始滑动时的音量
     */
    private int mDownVolume;
    /**
     * 拖动进度
     */
    private int mTargetPosition = -1;
    /**
     * 是否改变进度
     */
    private boolean mChangePosition;
    /**
     * 拖动开始时的进度
     */
    private int mDownPosition;
    /**
     * 是否改变亮度
     */
    private boolean mChangeBrightness;

    /**
     * Wraps the system volume. Its reported volume drives seekBarVolume, and seekBarVolume drags
     * write back through it.
     */
    private VolumeChangeObserver volumeObserver;

    /**
     * 是否开启进度拖动
     */
    private boolean mSettingChangePosition = true;

    /**
     * 滑动距离超过阈值才起效
     **/
    private int mThreshold = 80;

    /**
     * Each constructor runs after the field initializers, so mHandler, animation and
     * autoFullRunnable already exist when init uses them.
     */
    public CustomVideoView(Context context) {
        super(context);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Setup order matters: screen metrics and the audio stream maximum are read first, then native
     * libraries are loaded, then the views are inflated and wired, and only then is the volume bar
     * seeded.
     */
    private void init(Context context) {
        mContext = context;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        Log.i(TAG, "init: ====> mScreenWidth=" + mScreenWidth + " mScreenHeight=" + mScreenHeight);

        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Registered here and unregistered only in releasePlay.
        volumeObserver = new VolumeChangeObserver(mContext);
        volumeObserver.register();

        /** 加载 soLib库文件 **/
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Throwable e) {
            Log.e(TAG, "loadLibraries error", e);
        }

        // The sampler is given mHandler; MSG_UPDATE_TEXT expects a Long rate in kB/s as its obj.
        new NetSpeedSampler(context, mHandler).start();

        initViews();

        initListeners();

        setupData();
    }

    private void initViews() {
        // With a non-null root, View.inflate attaches the layout to this view and returns this
        // view, so the touch listener below is set on CustomVideoView itself.
        View root = View.inflate(mContext, R.layout.layout_custom_video_view, this);
        root.setOnTouchListener(this);
        root.setFocusable(true);
        root.setClickable(true);
        llTopbar = (LinearLayout) root.findViewById(R.id.ll_topbar);
        ivBack = (ImageView) root.findViewById(R.id.iv_back);
        tvTitle = (TextView) root.findViewById(R.id.tv_title);
        ivThumb = (ImageView) root.findViewById(R.id.iv_thumb);
        mVideoView = (IjkVideoView) root.findViewById(R.id.ijk_video_view);
        llController = (LinearLayout) root.findViewById(R.id.ll_controller);
        ivPlay = (ImageView) root.findViewById(R.id.iv_play);
        seekBarProgress = (SeekBar) root.findViewById(R.id.seek_bar_progress);
        tvTime = (TextView) root.findViewById(R.id.tv_time);
        tvSpeed = (TextView) root.findViewById(R.id.tv_speed);
        ivSeekVolume = (ImageView) root.findViewById(R.id.iv_seek_volume);
        seekBarVolume = (SeekBar) root.findViewById(R.id.seek_bar_volume);
        ivScreen = (ImageView) root.findViewById(R.id.iv_screen);
        llReload = (LinearLayout) root.findViewById(R.id.ll_reload);
        tvFailureHint = (TextView) root.findViewById(R.id.tv_failure);
        tvFailureHelp = (TextView) root.findViewById(R.id.tv_failure_help);

        llVolume = root.findViewById(R.id.ll_volume);
        ivVolume = (ImageView) root.findViewById(R.id.iv_volume);
        tvVolume = (TextView) root.findViewById(R.id.tv_volume);

        llBrightness = root.findViewById(R.id.ll_brightness);
        tvBrightness = (TextView) root.findViewById(R.id.tv_brightness);

        llProgress = root.findViewById(R.id.ll_progress);
        tvProgressDelta = (TextView) root.findViewById(R.id.tv_progress_delta);
        tvProgressInfo = (TextView) root.findViewById(R.id.tv_progress_info);

        llLoading = (LinearLayout) root.findViewById(R.id.ll_loading);
        ivLoading = (ImageView) root.findViewById(R.id.iv_loading);
        tvNetSpeed = (TextView) root.findViewById(R.id.tv_down_speed);

        // The spinner shows from construction until onPrepared or a buffering-end event hides it.
        showLoading(true);
    }

    /**
     * Showing the spinner restarts the rotate animation each time; hiding only sets the container
     * to GONE.
     */
    private void showLoading(boolean show) {
        if (show) {
            llLoading.setVisibility(VISIBLE);
            ivLoading.startAnimation(animation);
        } else {
            llLoading.setVisibility(GONE);
        }
    }

    /**
     * Initialized with the other fields before init runs, so showLoading in initViews already has
     * it.
     */
    private Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.icon_rorate);

    private void initListeners() {
        ivBack.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        ivScreen.setOnClickListener(this);
        llReload.setOnClickListener(this);
        tvSpeed.setOnClickListener(this);

        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                Log.i(TAG, "===>onPrepared");
                isPrepared = true;
                showLoading(false);
                // The duration is cached here and later used by the seekbar handlers to turn
                // progress into time.
                mDuration = mVideoView.getDuration();

                // The resume path: seek to the saved position, draw that frame as a thumbnail, and
                // fill the bar and time text before play starts. For example, 30000 ms of 120000
                // ms with a max of 1000 gives progress 250. The long cast keeps the product from
                // overflowing an int.
                if (mCurrPosition > 0) {
                    mVideoView.seekTo(mCurrPosition);

                    initVideoThumb(mVideoPath, mCurrPosition);

                    if (mDuration > 0) {
                        int progress = (int) ((long) mCurrPosition * seekBarProgress.getMax() / mDuration);
                        seekBarProgress.setProgress(progress);
                    }
                    String currTime = PlayerUtils.formatTime(mCurrPosition);
                    String totalTime = PlayerUtils.formatTime(mDuration);
                    tvTime.setText(String.format("%s/%s", currTime, totalTime));
                }
            }
        });

        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                // The sync loop is stopped before rewinding so that a pending tick cannot move the
                // bar back to the end. One manual sync then shows the 0 position.
                mHandler.removeMessages(MSG_SYNC_PROGRESS);
                mVideoView.seekTo(0);
                syncProgress();
                updateImagePlay();
                // This flips the controller's visibility from whatever state it was in when
                // playback ended.
                toggleController();
                if (mUploadStateListener != null) {
                    mUploadStateListener.upLoad();
                }
                Log.i(TAG, "===>onCompletion");
            }
        });

        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                // Errors are only logged here; the UI change for a failure comes from
                // showReloadView.
                Log.w(TAG, "onError===> i=" + i + " i1=" + i1);
                return false;
            }
        });

        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                // Only the buffering start and end codes are handled, by showing and hiding the
                // spinner; other info codes are ignored.
                switch (what) {
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                        showLoading(true);
                        break;
                    case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                        showLoading(false);
                        break;
                }
                return false;
            }
        });

        seekBarProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag only the time text follows the thumb; the seek happens on release.
                // mDuration is a long, so the product cannot overflow.
                if (fromUser) {
                    int currTime = (int) (mDuration * progress / seekBar.getMax());
                    String currStr = PlayerUtils.formatTime(currTime);
                    String totalStr = PlayerUtils.formatTime(mDuration);
                    tvTime.setText(String.format("%s/%s", currStr, totalStr));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // This freezes auto-hide and progress sync so neither moves the bar or hides the
                // controller under the user's finger.
                isDragging = true;

                if (autoFullRunnable != null) {
                    autoFullRunnable.stop();
                }

                mHandler.removeMessages(MSG_SYNC_PROGRESS);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDragging = false;

                mHandler.removeMessages(MSG_SYNC_PROGRESS);
                // The progress is converted back to ms. For example, progress 250 of max 1000 on
                // 200000 ms gives a seek to 50000. Sync resumes 500 ms later to give the seek time
                // to take effect.
                int seekTime = (int) (mDuration * seekBar.getProgress() * 1f / seekBar.getMax());
                mVideoView.seekTo(seekTime);
                mHandler.sendEmptyMessageDelayed(MSG_SYNC_PROGRESS, DELAY_SYNC_PROGRESS);

                if (autoFullRunnable != null) {
                    autoFullRunnable.start();
                }
                TrackUtils.trackViewOnClick(seekBar);
            }
        });

        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the volume. The observer callback below sets progress from
                // code with fromUser false, so it does not loop back here.
                if (fromUser) {
                    if (volumeObserver != null) {
                        volumeObserver.setVolume(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                TrackUtils.trackViewOnClick(seekBar);
            }
        });

        volumeObserver.setOnVolumeChangeListener(new VolumeChangeObserver.OnVolumeChangeListener() {
            @Override
            public void onVolumeChanged(int volume) {
                seekBarVolume.setProgress(volume);
            }
        });
    }

    private void setupData() {
        // Seeds the volume bar once from the current system volume; later changes arrive through
        // the observer listener.
        seekBarVolume.setProgress(volumeObserver.getCurrentVolume());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back and screen buttons both just flip the full-screen state.
            case R.id.iv_back:
            case R.id.iv_screen:
                toggleFullScreen();
                break;
            case R.id.iv_play:
                if (isPrepared) {
                    if (mVideoView.isPlaying()) {
                        pausePlay();
                    } else {
                        startPlay();
                    }
                    updateImagePlay();
                } else {
                    if (mVideoCallback != null) {
                        llReload.setVisibility(GONE);
                        mVideoCallback.onVideoReload();
                    }
                }
                break;
            case R.id.ll_reload:
                llReload.setVisibility(GONE);
                if (mVideoCallback != null) {
                    mVideoCallback.onVideoReload();
                }
                break;
            case R.id.tv_speed:
                // Speed steps by 0.25 and wraps modulo 2, and a result of 0 becomes 2. From 1.0
                // the steps are 1.25, 1.5, 1.75 and 2.0, then 0.25, 0.5 and so on, so the range is
                // 0.25 to 2.0.
                currSpeed = (currSpeed + 0.25f) % 2;
                currSpeed = (currSpeed == 0) ? 2f : currSpeed;
                setSpeed(currSpeed);
                tvSpeed.setText(String.format("%s倍", Float.toString(currSpeed)));
                break;
        }
        TrackUtils.trackViewOnClick(v);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setSpeed(float speed) {
        // The speed is passed to IjkVideoView together with a second argument of 1.
        mVideoView.setSpeed(speed, 1);
    }

    /**
     * Only the controls' look and the flag change here; resizing or rotating is left to
     * onToggleVideoScreen.
     */
    public void toggleFullScreen() {
        if (!isPrepared) {
            return;
        }
        isFullScreen = !isFullScreen;
        if (isFullScreen) {
            ivBack.setVisibility(VISIBLE);
            llController.setBackgroundResource(R.color.bg_video_dark);
            llTopbar.setBackgroundResource(R.color.bg_video_dark);
            ivScreen.setImageResource(R.mipmap.video_screen);
        } else {
            ivBack.setVisibility(GONE);
            llController.setBackgroundResource(R.drawable.video_controller_bg);
            llTopbar.setBackgroundResource(R.drawable.video_topbar_bg);
            ivScreen.setImageResource(R.mipmap.video_screen_full);
        }
        if (mVideoCallback != null) {
            mVideoCallback.onToggleVideoScreen(isFullScreen);
        }
    }

    /**
     * An empty path is stored but nothing is loaded. A positive currTime is a resume position,
     * drawn and sought to in onPrepared; otherwise the first frame is drawn now as the thumbnail.
     */
    public void setVideoPath(String videoPath, int currTime) {
        mVideoPath = videoPath;
        if (TextUtils.isEmpty(mVideoPath)) {
            return;
        }
        mCurrPosition = currTime;
        mVideoView.setVideoPath(mVideoPath);
        if (mCurrPosition <= 0) {
            initVideoThumb(videoPath, 0);
        }
    }

    /**
     * The thumbnail is set only when a frame could be read; otherwise ivThumb keeps its previous
     * state.
     */
    private void initVideoThumb(String videoPath, long currTime) {
        Bitmap frame = VideoFrameUtils.getFrameAtTime(videoPath, currTime);
        if (frame != null) {
            ivThumb.setImageBitmap(frame);
            ivThumb.setVisibility(VISIBLE);
        }
    }

    /**
     * Two-decimal format used for the network speed text.
     */
    private DecimalFormat showFloatFormat = new DecimalFormat("0.00");
    public void setVideoPath(String videoPath) {
        mVideoPath = videoPath;
        if (TextUtils.isEmpty(mVideoPath)) {
            return;
        }
        // A new video starts from its beginning, not from the last one's paused position.
        mCurrPosition = 0;

        mVideoView.setVideoPath(mVideoPath);
    }

    /**
     * The thumbnail is hidden, the progress loop starts after 500 ms, and auto-hide is armed.
     */
    public void startPlay() {
        mVideoView.start();
        ivThumb.setVisibility(GONE);
        mHandler.sendEmptyMessageDelayed(MSG_SYNC_PROGRESS, DELAY_SYNC_PROGRESS);
        if (autoFullRunnable != null) {
            autoFullRunnable.start();
        }
    }

    public void pausePlay() {
        mVideoView.pause();
        // The paused position is cached in mCurrPosition.
        mCurrPosition = getCurrentPosition();
    }

    public void stopPlay() {
        // With background play enabled the player is only moved to the background; otherwise it is
        // stopped and released. The profile end pairs with native_profileBegin in init.
        if (mVideoView.isBackgroundPlayEnabled()) {
            mVideoView.enterBackground();
        } else {
            mVideoView.stopPlayback();
            mVideoView.release(true);
            mVideoView.stopBackgroundPlay();
        }
        IjkMediaPlayer.native_profileEnd();
    }

    public void releasePlay() {
        // After stopping, queued handler work is dropped so no sync, seek or hide message runs,
        // and the observer registered in init is unregistered.
        stopPlay(); // 先停止播放
        mContext = null; // help gc
        mVideoCallback = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (volumeObserver != null) {
            volumeObserver.unregister();
        }
    }

    /**
     * This also overwrites mCurrPosition, so a swipe that reads its start position here also
     * updates the stored resume position.
     */
    public int getCurrentPosition() {
        mCurrPosition = (int) mVideoView.getCurrentPosition();
        return mCurrPosition;
    }

    public int getDuration() {
        return (int) mVideoView.getDuration();
    }

    /**
     * Bound to the main looper so that every message can touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SYNC_PROGRESS:
                    syncProgress();
                    // During a drag the loop is not rescheduled, so it ends; onStopTrackingTouch
                    // restarts it.
                    if (!isDragging) {
                        sendMessageDelayed(obtainMessage(MSG_SYNC_PROGRESS), DELAY_SYNC_PROGRESS);
                        updateImagePlay();
                    }
                    break;
                case MSG_SEEK_PROGRESS:
                    // A value of -1 means no gesture seek is pending; it is reset after each seek
                    // so the same target is not applied twice.
                    if (mTargetPosition >= 0) {
                        mVideoView.seekTo(mTargetPosition);
                        mTargetPosition = -1;
                    }
                    break;
                case MSG_HIDE_CENTER_INFO:
                    llProgress.setVisibility(GONE);
                    llBrightness.setVisibility(GONE);
                    llVolume.setVisibility(GONE);
                    break;
                case MSG_UPDATE_TEXT:
                    int there = 1024;
                    // The value is in kB/s and switches to MB/s at 1024. For example, 1536 shows
                    // as 1.50MB/s and 512 as 512.00kB/s.
                    Long fKbs = (Long) msg.obj;
                    String speed;
                    if (fKbs >= there) {
                        speed = showFloatFormat.format(fKbs / (double) there) + "MB/s";
                    } else {
                        speed = showFloatFormat.format(fKbs) + "kB/s";
                    }
                    tvNetSpeed.setText(speed);
                    break;
            }
        }
    };

    /**
     * The bar is on a 0-1000 scale. For example, 45000 ms of 180000 ms gives 250. A buffer above
     * 94 percent is shown as full, and percent times 10 matches the scale. With a duration of 0
     * the bars stay unchanged but the time text is still set.
     */
    private void syncProgress() {
        int currPosition = (int) mVideoView.getCurrentPosition();
        int duration = (int) mVideoView.getDuration();
        int percent = mVideoView.getBufferPercentage();
        if (duration > 0) {
            long pos = (long) (1000L * currPosition / duration);
            seekBarProgress.setProgress((int) pos);
            if (percent > 94) {
                percent = 100;
            }
            seekBarProgress.setSecondaryProgress(percent * 10);
        }
        tvTime.setText(String.format("%s/%s", PlayerUtils.formatTime(currPosition), PlayerUtils.formatTime(duration)));
    }

    /**
     * The icon shown is chosen only from isPlaying, so it must be called after every start, pause
     * or completion.
     */
    private void updateImagePlay() {
        if (mVideoView.isPlaying()) {
            ivPlay.setImageResource(R.mipmap.video_play);
        } else {
            ivPlay.setImageResource(R.mipmap.video_pause);
        }
    }

    /**
     * Shows the failure panel with the given text; showAnswer controls only the help line. The
     * panel is hidden again by a reload tap.
     */
    public void showReloadView(String errorTip, boolean showAnswer) {
        tvFailureHint.setText(errorTip);
        llReload.setVisibility(VISIBLE);
        if (showAnswer) {
            tvFailureHelp.setVisibility(VISIBLE);
        } else {
            tvFailureHelp.setVisibility(GONE);
        }
    }

    /**
     * Hiding slides the top bar up and the controller down by their own heights; showing slides
     * them back to 0. Auto-hide is re-armed on show and cancelled on hide, then the flag flips.
     */
    private void toggleController() {
        if (hasHidedController) {
            transYAnim(llTopbar, -llTopbar.getHeight(), 0);
            transYAnim(llController, llController.getHeight(), 0);
            if (autoFullRunnable != null) {
                autoFullRunnable.start();
            }

            if (mOnControllerListener != null) {
                mOnControllerListener.show();
            }
        } else {
            transYAnim(llTopbar, 0, -llTopbar.getHeight());
            transYAnim(llController, 0, llController.getHeight());
            if (autoFullRunnable != null) {
                autoFullRunnable.stop();
            }

            if (mOnControllerListener != null) {
                mOnControllerListener.hide();
            }
        }
        hasHidedController = !hasHidedController;
    }

    public interface OnControllerListener {
        void show();

        void hide();
    }

    public void setControllerListener(OnControllerListener onControllerListener) {
        this.mOnControllerListener = onControllerListener;
    }

    public interface OnVideoCallback {
        void onToggleVideoScreen(boolean isFullScr);

        void onVideoReload();
    }

    public void setVideoCallback(OnVideoCallback videoCallback) {
        mVideoCallback = videoCallback;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    public interface UploadStateListener {
        void upLoad();
    }

    public void setUploadStateListener(UploadStateListener uploadStateListener) {
        this.mUploadStateListener = uploadStateListener;
    }

    /**
     * showCollect controls both the volume icon and the volume bar.
     */
    public void setControllerState(boolean showSpeed, boolean showTool, boolean showCollect, boolean showScreen) {
        tvSpeed.setVisibility(showSpeed ? VISIBLE : GONE);
        ivSeekVolume.setVisibility(showCollect ? VISIBLE : GONE);
        seekBarVolume.setVisibility(showCollect ? VISIBLE : GONE);
        ivScreen.setVisibility(showScreen ? VISIBLE : GONE);
    }

    /**
     * Each call starts a new 300 ms translationY animation from fromY to toY.
     */
    private void transYAnim(View view, int fromY, int toY) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", fromY, toY);
        animator.setDuration(300);
        animator.start();
    }

    // 视频拖动
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A gesture picks one mode per touch: horizontal seek, left-half brightness or right-half
        // volume. It returns false, so the touch still reaches the view's own handling.
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The origin is stored, and all mode flags are cleared so each new touch chooses
                // its mode afresh.
                mDownX = event.getX();
                mDownY = event.getY();
                mChangePosition = false;
                mChangeVolume = false;
                mChangeBrightness = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = x - mDownX;
                float deltaY = y - mDownY;
                float absDeltaX = Math.abs(deltaX);
                float absDeltaY = Math.abs(deltaY);
                // The mode is locked only once, after either axis passes 80 px, and the larger
                // axis wins. A mode then holds until the next ACTION_DOWN, even if the finger
                // changes direction.
                if (!mChangePosition && !mChangeVolume && !mChangeBrightness) {
                    //滑动距离超过阈值才会去判定滑动
                    if (absDeltaX > mThreshold || absDeltaY > mThreshold) {
                        if (absDeltaX > absDeltaY) {
                            mChangePosition = true;
                            mDownPosition = getCurrentPosition();
                        } else {
                            //如果y轴滑动距离超过设置的处理范围，那么进行滑动事件处理
                            if (mDownX < mScreenWidth / 2) {//左侧改变亮度
                                mChangeBrightness = true;
                                Activity activity = PlayerUtils.getActivity(mContext);
                                if (activity != null) {
                                    // A negative screenBrightness means the window follows the
                                    // system setting, so any value of 0 or less starts the swipe
                                    // from 0.5.
                                    mDownBrightness = activity.getWindow().getAttributes().screenBrightness;
                                }
                                if (mDownBrightness <= 0f) {//未设置亮度时取默认值
                                    mDownBrightness = 0.5f;
                                } else if (mDownBrightness < 0.01f) {
                                    mDownBrightness = 0.01f;
                                }
                            } else {//右侧改变声音
                                mChangeVolume = true;
                                mDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            }
                        }
                    }
                }
                if (mChangePosition && mSettingChangePosition) {
                    int totalTimeDuration = getDuration();
                    // The horizontal offset scales to the whole duration. For example, 540 px on a
                    // 1080 px screen with 600000 ms adds 300000 ms, clamped to 0..duration. If
                    // mSettingChangePosition is off, the target stays -1 and no seek happens.
                    mTargetPosition = mDownPosition + (int) (totalTimeDuration * deltaX / mScreenWidth);
                    if (mTargetPosition > totalTimeDuration) mTargetPosition = totalTimeDuration;
                    else if (mTargetPosition < 0) mTargetPosition = 0;
                    String seekTime = PlayerUtils.formatTime(mTargetPosition);
                    String seekTimeDuration = PlayerUtils.formatTime(totalTimeDuration);
                    tvProgressInfo.setText(String.format(Locale.getDefault(), "%s/%s", seekTime, seekTimeDuration));
                    llProgress.setVisibility(VISIBLE);
                }
                if (mChangeBrightness) {
                    Activity activity = PlayerUtils.getActivity(mContext);
                    if (activity != null) {
                        // An upward swipe gives a negative deltaY, so the sign flips and is
                        // tripled. For example, 200 px up on a 1920 px screen adds 0.3125: from
                        // 0.5 to 0.8125, shown as 81%. Only one mode is set per gesture, so this
                        // in-place change never reaches the volume branch.
                        deltaY = -deltaY * 3;
                        float deltaBrightness = deltaY / mScreenHeight;
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        float newBrightness = mDownBrightness + deltaBrightness;
                        newBrightness = newBrightness > 1 ? 1 : newBrightness;
                        // 0.01 进行拉伸(防止太黑)
                        newBrightness = newBrightness < 0.01f ? 0.01f : newBrightness;
                        lp.screenBrightness = newBrightness;
                        tvBrightness.setText(String.format(Locale.getDefault(), "%d%%", (int) (newBrightness * 100)));
                        llBrightness.setVisibility(VISIBLE);
                        /*
                         * 亮度最大值为1.0f，最小值为0.01f
                         */
                        activity.getWindow().setAttributes(lp);
                    }
                }
                if (mChangeVolume) {
                    deltaY = -deltaY * 3;
                    //音量变化的步长
                    float deltaV = mMaxVolume * deltaY / mScreenHeight;
                    //要设置的音量值
                    int newVolume = mDownVolume + (int) deltaV;
                    if (newVolume > mMaxVolume)
                        newVolume = mMaxVolume;
                    else if (newVolume < 0)
                        newVolume = 0;
                    float volumePercent = newVolume * 100f / mMaxVolume;//当前音量百分比
                    if ((int) volumePercent == 0) {
                        tvVolume.setText("off");
                        ivVolume.setImageResource(R.mipmap.player_volume_off);
                    } else {
                        ivVolume.setImageResource(R.mipmap.player_volume);
                        tvVolume.setText(String.format(Locale.getDefault(), "%d%%", (int) volumePercent));
                    }
                    llVolume.setVisibility(VISIBLE);
                    // Flags 0 set the stream volume without the system volume panel.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_UP:
                // Every release toggles the controller once prepared, including the end of a
                // swipe.
                endGesture();
                if (isPrepared) {
                    toggleController();
                }
                break;
        }
        return false;
    }

    /**
     * 滑动结束进行的UI变化调整
     */
    protected void endGesture() {
        // A pending target is sought at once, replacing any queued seek. The center panels are
        // hidden 500 ms later, and each new release restarts that delay.
        if (mHandler == null)
            return;
        //修改进度
        if (mTargetPosition >= 0) {
            mHandler.removeMessages(MSG_SEEK_PROGRESS);
            mHandler.sendEmptyMessage(MSG_SEEK_PROGRESS);
        }
        mHandler.removeMessages(MSG_HIDE_CENTER_INFO);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CENTER_INFO, 500);
    }

    /**
     * Turns both swipe seeking and the progress SeekBar on or off together.
     */
    public void setSettingChangePosition(boolean settingChangePosition) {
        mSettingChangePosition = settingChangePosition;
        seekBarProgress.setEnabled(settingChangePosition);
    }
}
