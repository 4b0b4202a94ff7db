/*
 * Copies the encoded samples of a file's first video track into the muxer without re-encoding. It
 * finds the first track whose MIME type starts with "video/", registers that format with the
 * muxer, and then reads samples one by one into a single reused 500 KB buffer. Reusing the buffer
 * works because addMuxerData writes each sample before returning. Reading stops at end of data or
 * after exit, and the video track is then reported finished; a file that cannot be opened or has
 * no video track reports VIDEO_ERR.
 */
package com.lanvifen.race.mediaplayer.muxer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class VideoRunnable extends Thread {

    private volatile boolean mQuit = false;
    private WeakReference<EkwMp4MuxerRunnable> mMuxer;
    private String mFilePath;
    private MediaExtractor mExtractor;

    public VideoRunnable(EkwMp4MuxerRunnable muxer, String filePath) {
        mMuxer = new WeakReference<>(muxer);
        mFilePath = filePath;
    }

    @Override
    public void run() {
        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(mFilePath);
        } catch (IOException e) {
            mExtractor.release();
            reportError(EkwMp4MuxerRunnable.VIDEO_ERR);
            return;
        }
        MediaFormat videoFormat = null;
        int trackCount, videoTrackIndex = -1;
        trackCount = mExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            videoFormat = mExtractor.getTrackFormat(i);
            if (videoFormat.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                Log.d("ttt", "video format=" + videoFormat.toString());
                videoTrackIndex = i;
                break;
            }
        }
        if (videoTrackIndex < 0) {
            mExtractor.release();
            reportError(EkwMp4MuxerRunnable.VIDEO_ERR);
            return;
        }
        EkwMp4MuxerRunnable muxer = mMuxer.get();
        if (muxer != null) {
            muxer.setFormat(videoFormat, EkwMp4MuxerRunnable.TRACK_VIDEO);
        }
        mExtractor.selectTrack(videoTrackIndex);
        // One 512000-byte buffer is cleared and refilled for every sample.
        ByteBuffer videoBuf = ByteBuffer.allocate(500 * 1024);
        MediaCodec.BufferInfo videoInfo;
        long lastTime = -1;
        while (!mQuit) {
            videoBuf.clear();
            videoInfo = new MediaCodec.BufferInfo();
            int readSize = mExtractor.readSampleData(videoBuf, 0);
            if (readSize < 0)
                break;
            long thisTime = mExtractor.getSampleTime();
            // Keeps timestamps from going backwards: a sample at 33000 µs after one at 40000 µs is
            // stamped 40000.
            if (thisTime >= lastTime)
                lastTime = thisTime;
            videoInfo.presentationTimeUs = lastTime;
            videoInfo.flags = mExtractor.getSampleFlags();
            videoInfo.size = readSize;
            videoInfo.offset = 0;
            muxer = mMuxer.get();
            if (muxer != null) {
                muxer.addMuxerData(new EkwMp4MuxerRunnable.MuxerData(EkwMp4MuxerRunnable.TRACK_VIDEO, videoBuf, videoInfo));
            }
            mExtractor.advance();
        }
        // setFinished is called both after normal end of data and after exit.
        mExtractor.release();
        muxer = mMuxer.get();
        if (muxer != null) {
            muxer.setFinished(EkwMp4MuxerRunnable.TRACK_VIDEO);
        }
    }

    public void exit() {
        mQuit = true;
    }

    private void reportError(@EkwMp4MuxerRunnable.ErrorCode int error) {
        EkwMp4MuxerRunnable runnable = mMuxer.get();
        if (runnable != null)
            runnable.reportError(error);
    }

}
