/*
 * Runs one MP4 mux at a time through a static instance. Its thread creates the MediaMuxer and then
 * starts a video thread and an audio thread. Each worker registers its track through setFormat,
 * and the muxer is started only after both tracks exist; addMuxerData blocks writers on mWriteLock
 * until then, or until exit or release. Track registration and sample writes are serialized on the
 * class lock. setFinished combines the finished track bits, stops the muxer and reports onFinished
 * once both are set, or onFailed if a track finished without ever registering.
 */
package com.lanvifen.race.mediaplayer.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

public class EkwMp4MuxerRunnable extends Thread {
    //错误码
    public static final int LOW_OS = -1;
    public static final int LOW_DISK = -2;
    public static final int VIDEO_ERR = -3;
    public static final int AUDIO_ERR = -4;
    public static final int AUDIO_CODEC_ERR = -5;
    public static final int OUTPUT_FILE_ERR = -6;

    /**
     * Track values are distinct bits so setFinished can OR them: 1 | 2 = 3 means both are done.
     */
    public static final int TRACK_VIDEO = 1;
    public static final int TRACK_AUDIO = 2;

    private MediaMuxer mMuxer;
    private final Object mWriteLock = new Object();
    private VideoRunnable mVideoThread;
    private AudioRunnable mAudioThread;
    private volatile boolean mMuxerStart;
    private volatile int mVideoTrackIndex = -1;
    private volatile int mAudioTrackIndex = -1;
    private int mFinished = 0;
    private boolean mExit = false;
    private MuxerListener mListener;
    private String mDesFile;

    private static EkwMp4MuxerRunnable sInstance = null;

    private EkwMp4MuxerRunnable(String videoTemp, String audioSrc, String destination, MuxerListener listener) {
        mListener = listener;
        mFinished = 0;
        mDesFile = destination;
        mMuxerStart = false;
        mVideoThread = new VideoRunnable(this, videoTemp);
        mAudioThread = new AudioRunnable(this, audioSrc);
    }

    public static void startMux(String videoTemp, String audioSrc, String destination, MuxerListener listener) {
        // MediaMuxer needs API level 18, so earlier systems fail immediately with LOW_OS.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (listener != null)
                listener.onFailed(LOW_OS);
            return;
        }
        // A running mux is stopped and its thread joined before a new one is created.
        if (sInstance != null) {
            stopMux();
        }
        synchronized (EkwMp4MuxerRunnable.class){
            if (sInstance == null) {
                sInstance = new EkwMp4MuxerRunnable(videoTemp, audioSrc, destination, listener);
                sInstance.start();
            }
        }
    }

    public static void stopMux() {
        if (sInstance != null) {
            sInstance.exit();
            try {
                sInstance.join();
            } catch (InterruptedException e) {/* Nothing to do */}
            sInstance = null;
        }
    }

    public void setFormat(MediaFormat format, int trackIndex) {
        if(format == null)
            return;
        if (trackIndex == TRACK_VIDEO) {
            synchronized (EkwMp4MuxerRunnable.class) {
                // Video track registration also forwards the video duration, converted from µs to
                // ms, so the audio thread pads to the same length.
                mVideoTrackIndex = mMuxer.addTrack(format);
            }
            long duration = format.getLong(MediaFormat.KEY_DURATION);   //单位us
            if(mAudioThread != null)
                mAudioThread.setVideoDuration(duration / 1000);
        } else {
            synchronized (EkwMp4MuxerRunnable.class) {
                mAudioTrackIndex = mMuxer.addTrack(format);
            }
        }
        // Double-checked start: the first caller to see both tracks starts the muxer, then wakes a
        // writer waiting in addMuxerData.
        if (!mMuxerStart && (mVideoTrackIndex >= 0 && mAudioTrackIndex >= 0)) {
            synchronized (EkwMp4MuxerRunnable.class){
                if(!mMuxerStart) {
                    mMuxer.start();
                    mMuxerStart = true;
                    synchronized (mWriteLock) {
                        mWriteLock.notify();
                    }
                }
            }
        }
    }

    public void setFinished(int finishedTrack) {
        synchronized (EkwMp4MuxerRunnable.class){
            mFinished |= finishedTrack;
            // Both bits set means both tracks finished, so the file is finalized.
            if(mFinished >= (TRACK_VIDEO | TRACK_AUDIO)) {
                stopMuxer();
                if (mListener != null)
                    mListener.onFinished(mDesFile);
            }else{
                // A track that finished before registering its format, e.g. an encoder that never
                // emitted one, fails the whole mux.
                if(finishedTrack == EkwMp4MuxerRunnable.TRACK_AUDIO && mAudioTrackIndex < 0){
                    stopMuxer();
                    if (mListener != null)
                        mListener.onFailed(AUDIO_ERR);
                } else if(finishedTrack == EkwMp4MuxerRunnable.TRACK_VIDEO && mVideoTrackIndex < 0){
                    stopMuxer();
                    if (mListener != null)
                        mListener.onFailed(VIDEO_ERR);
                }
            }
        }
    }

    /**
     * Called from worker threads. exit skips joining the caller's own thread, so this does not
     * deadlock.
     */
    public void reportError(@ErrorCode int error) {
        if (mListener != null)
            mListener.onFailed(error);
        exit();
    }

    public void addMuxerData(MuxerData data) {
        if (data == null || mMuxer == null)
            return;
        synchronized (mWriteLock) {
            // Waits until the muxer starts, exit is requested, or stopMuxer clears mMuxer; both
            // exit and stopMuxer call notifyAll to release waiters.
            while (!mMuxerStart && !mExit && mMuxer != null) {
                try {
                    mWriteLock.wait();
                } catch (InterruptedException e) {/* Nothing to do */}
            }
        }
        synchronized (EkwMp4MuxerRunnable.class) {
            // TRACK_VIDEO maps to the video index, and any other value maps to the audio index.
            int trackIndex = data.mTrackIndex == TRACK_VIDEO ? mVideoTrackIndex : mAudioTrackIndex;
            // Samples are dropped when the track is not registered or the muxer is not running.
            if (trackIndex < 0 || !mMuxerStart || mMuxer == null)
                return;
            mMuxer.writeSampleData(trackIndex, data.mByteBuf, data.mBufferInfo);
        }
    }

    private void exit() {
        // Setting mExit under the lock and waking all waiters lets blocked writers return, so the
        // join calls below can finish.
        synchronized (mWriteLock) {
            mExit = true;
            mWriteLock.notifyAll();
        }
        if(mVideoThread != null) {
            mVideoThread.exit();
            if (mVideoThread != Thread.currentThread()) {
                try {
                    mVideoThread.join();
                } catch (InterruptedException e) {/* Nothing to do */}
            }
        }
        if(mAudioThread != null) {
            mAudioThread.exit();
            if (mAudioThread != Thread.currentThread()) {
                try {
                    mAudioThread.join();
                } catch (InterruptedException e) {/* Nothing to do */}
            }
        }
    }

    private void stopMuxer() {
        // Errors from stop and release are only printed. mMuxer is then cleared, so later
        // addMuxerData calls return at once.
        if (mMuxer != null) {
            try {
                mMuxer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mMuxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMuxer = null;
            synchronized (mWriteLock) {
                mWriteLock.notifyAll();
            }
        }
    }

    @Override
    public void run() {
        try {
            // Any existing output is deleted, and missing parent directories are created before
            // the muxer is built.
            File desFile = new File(mDesFile);
            if (desFile.exists())
                desFile.delete();
            File desDir = desFile.getParentFile();
            if (desDir == null || (!desDir.exists() && !desDir.mkdirs())) { //创建路径
                if (mListener != null)
                    mListener.onFailed(OUTPUT_FILE_ERR);
                return;
            }
            mMuxer = new MediaMuxer(mDesFile, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            if (mListener != null)
                mListener.onFailed(LOW_DISK);
            return;
        }
        // Workers start only after mMuxer exists, because setFormat calls addTrack on it. Any
        // failure above returns without starting them.
        mVideoThread.start();
        mAudioThread.start();
    }

    //合成回调
    public interface MuxerListener {
        void onFinished(String des);
        void onFailed(@ErrorCode int error);
    }

    public static class MuxerData {
        /**
         * Stores the given references as-is; the writer relies on the buffer staying unchanged
         * until addMuxerData returns.
         */
        ByteBuffer mByteBuf;
        MediaCodec.BufferInfo mBufferInfo;
        int mTrackIndex;

        public MuxerData(final int track, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
            mTrackIndex = track;
            mByteBuf = byteBuf;
            mBufferInfo = bufferInfo;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {}
}
