/*
 * Plays one path at a time through a single IjkMediaPlayer inside a FrameLayout. mCurrentState
 * records what the player has reached and mTargetState what the caller last asked for. This way
 * start and seek calls made during preparation are stored and replayed by the prepared callback.
 * setVideoPath drops any old player and builds a new one in openVideo, which routes player
 * callbacks to the caller's listeners. The SurfaceHolder callbacks attach and detach the display
 * without touching playback.
 */
package com.lanvifen.ekplayer.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view over IjkMediaPlayer: opens the path given, keeps the player's state, and draws into a
 * SurfaceView (render 1) or into nothing (render 0, the sound goes on).
 */
public class IjkVideoView extends FrameLayout implements SurfaceHolder.Callback {
    /**
     * States in order of progress; isInPlaybackState counts only PREPARED and later, short of
     * ERROR, as playable.
     */
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;
    private static final int RENDER_SURFACE_VIEW = 1;
    private static final int MEDIA_ERROR_UNKNOWN = 1;

    private String mVideoPath;
    private IjkMediaPlayer mMediaPlayer;
    private SurfaceView mRenderView;
    private SurfaceHolder mSurfaceHolder;
    private int mCurrentState = STATE_IDLE;
    private int mTargetState = STATE_IDLE;
    /**
     * Milliseconds to seek to once prepared; 0 means none, so a stored seek to the very start is
     * never replayed.
     */
    private int mSeekWhenPrepared;
    private int mCurrentBufferPercentage;

    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRender(RENDER_SURFACE_VIEW);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setRender(int render) {
        // Detaches the player from the old surface and removes that view; a new surface reaches
        // the player only when surfaceCreated fires.
        if (mRenderView != null) {
            releaseWithoutStop();
            mSurfaceHolder = null;
            removeView(mRenderView);
            mRenderView = null;
        }
        if (render == RENDER_SURFACE_VIEW) {
            mRenderView = new SurfaceView(getContext());
            mRenderView.getHolder().addCallback(this);
            addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    public void setVideoPath(String path) {
        mVideoPath = path;
        // Cleared so a seek stored for the previous video isn't applied to this one.
        mSeekWhenPrepared = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    private void openVideo() {
        // release(false) keeps mTargetState, so a start() made before the path was set still plays
        // the new video once prepared.
        release(false);
        mMediaPlayer = new IjkMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mp -> {
            // State is set before the caller's listener runs, so that listener can already start
            // or seek directly.
            mCurrentState = STATE_PREPARED;
            if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
            // The stored seek goes in before start, so playback begins from it; seekTo then clears
            // it.
            if (mSeekWhenPrepared != 0) seekTo(mSeekWhenPrepared);
            if (mTargetState == STATE_PLAYING) start();
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            onError(what, extra);
            // Returning true marks the error handled, so the player does not follow it with a
            // completion callback.
            return true;
        });
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra));
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> mCurrentBufferPercentage = percent);
        mCurrentBufferPercentage = 0;
        try {
            mMediaPlayer.setDataSource(mVideoPath);
            // An existing surface is attached now; otherwise surfaceCreated attaches it later.
            if (mSurfaceHolder != null) mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.prepareAsync();
            mCurrentState = STATE_PREPARING;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Setup failures take the same path as player errors, with the failed player still
            // passed on.
            onError(MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void onError(int what, int extra) {
        // Both states become ERROR: start, pause and seek then only record targets and getDuration
        // gives -1 until a new path is opened.
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        if (mOnErrorListener != null) mOnErrorListener.onError(mMediaPlayer, what, extra);
    }

    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
    }

    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        // Recorded even when the player can't start yet; the prepared callback acts on it.
        mTargetState = STATE_PLAYING;
    }

    public void pause() {
        // The player is paused only while it really plays; otherwise only the target changes.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
        }
        mTargetState = STATE_PAUSED;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            // Stored until prepared: seekTo(30000) while PREPARING makes the prepared callback
            // jump to 30 s.
            mSeekWhenPrepared = msec;
        }
    }

    public int getDuration() {
        // -1 tells callers no duration is known yet, e.g. while preparing or after an error.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
    }

    /** Only the rate reaches the player: MediaPlayer has no counterpart for the mode. */
    public void setSpeed(float speed, int mode) {
        if (mMediaPlayer != null) mMediaPlayer.setSpeed(speed);
    }

    public IMediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void stopPlayback() {
        if (mMediaPlayer != null) {
            // stop() runs before release() here, and both states are cleared, unlike
            // release(false).
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    public void release(boolean clearTargetState) {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            if (clearTargetState) mTargetState = STATE_IDLE;
        }
    }

    /** Takes the picture off the player and lets it go on playing. */
    public void releaseWithoutStop() {
        if (mMediaPlayer != null) mMediaPlayer.setDisplay(null);
    }

    public boolean isBackgroundPlayEnabled() {
        return false;
    }

    public void enterBackground() {
        releaseWithoutStop();
    }

    public void stopBackgroundPlay() {
        stopPlayback();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so a player created later can be given the surface in openVideo.
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so openVideo won't attach the destroyed surface; the player keeps playing.
        mSurfaceHolder = null;
        releaseWithoutStop();
    }
}
