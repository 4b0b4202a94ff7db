/*
 * Plays audio from a local path or a URL. Every request runs as a task on one single-thread
 * executor, so requests execute in submission order. A URL is first looked up in a persisted
 * url-to-file map, and a hit plays the cached file. On a miss the URL is streamed through
 * FlvDecoder, whose callbacks hand piece files or the finished file to the inner player and record
 * the file in the map.
 */
package com.lanvifen.race.mediaplayer;

import android.content.Context;
import android.os.Build;

import com.lanvifen.race.utils.BinaryFile;
import com.lanvifen.race.utils.LogUtils2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AudioPlayer {
    private static final int BUFF_SIZE = 1024 * 16;

    private InnerLoopPlayer mPlayer;
    private Context mAppCtx;
    private String mUrl;
    private boolean mHasAudio;
    private boolean mIsFlv;
    private Future mLongRunningTaskFuture;
    private ExecutorService mPlayThread;
    /**
     * Set by stop() and cleared when a download starts. It is volatile so the loop on the executor
     * thread sees the change.
     */
    private volatile boolean mInterrupted;
    private FlvDecoder mDecode;
    private FlvCacheData mCache;
    /**
     * True on API 16 or newer. It decides whether pieces go to the player as they appear, or only
     * the whole file is played.
     */
    private boolean mIsSupportNextPlayer;

    public AudioPlayer(Context ctx) {
        mAppCtx = ctx.getApplicationContext();
        mPlayThread = Executors.newSingleThreadExecutor();
        mInterrupted = false;
        mPlayer = new InnerLoopPlayer();
        mIsSupportNextPlayer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? true : false;
    }

    public void setPlayCallback(AudioPlayerCallback cb) {
        mPlayer.setCallBack(cb);
    }

    /**
     * A path that exists plays at offsetMs. Otherwise the path is looked up as a cached URL. On a
     * miss it falls through to play(url), which starts from 0.
     */
    public void play(final String path, final int offsetMs) {
        mLongRunningTaskFuture = mPlayThread.submit(new Runnable() {
            @Override
            public void run() {
                File tmp = new File(path);
                if (tmp.exists()) {
                    mPlayer.playSource(path, offsetMs);
                } else {
                    if (mCache == null) {
                        mCache = BinaryFile.readObject(mAppCtx, FlvCacheData.class);
                    }
                    if (mCache != null) {
                        String name = mCache.findUrl(path);
                        if (name != null && new File(name).exists()) {
                            mPlayer.playSource(name, offsetMs);
                            return;
                        }
                    }
                    play(path);
                }
            }
        });
    }

    public void play(final String url) {
        // Ends any running decode without callbacks, releases the player and cancels the previous
        // task before this one is queued.
        stop();
        mPlayer.reset();

        mLongRunningTaskFuture = mPlayThread.submit(new Runnable() {
            @Override
            public void run() {
                if (mCache == null) {
                    mCache = BinaryFile.readObject(mAppCtx, FlvCacheData.class);
                }
                if (mCache == null) {
                    mCache = new FlvCacheData();
                }
                // A cache entry whose file has vanished is removed so the URL is downloaded again.
                String name = mCache.findUrl(url);
                if (name != null) {
                    LogUtils2.logDebug("ttt", "cache file name=" + name);
                    File file = new File(name);
                    if (file.exists()) {
                        mPlayer.playSource(name, 0);
                        return;
                    } else {
                        mCache.removeUrl(url);
                    }
                }
                try {
                    mIsFlv = false;
                    mHasAudio = true;
                    mUrl = url;
                    downloadAudioIncrement(url);
                } catch (IOException e) {
                    LogUtils2.logError("AudioPlayer", "Unable to initialize the MediaPlayer for fileUrl=" + url + "--->e:" + e);
                }

                // Data that is not FLV is handed to the player as the URL itself. FLV playback is
                // driven from the decoder callbacks.
                if (!mIsFlv) {
                    mPlayer.playSource(url, 0);
                }
            }
        });
    }

    public void stop() {
        mInterrupted = true;
        if (mDecode != null) {
            mDecode.finish(false);
        }
        if (mPlayer != null) {
            mPlayer.release();
        }

        if (mLongRunningTaskFuture != null) {
            mLongRunningTaskFuture.cancel(true);
        }
    }

    /**
     * @param mediaUrl The mediaUrl parameter can be a URL to an audio file.
     * @throws IOException of socket error happen
     */
    private void downloadAudioIncrement(String mediaUrl) throws IOException {
        URL url = new URL(mediaUrl);
        URLConnection cn = url.openConnection();
        cn.connect();
        InputStream stream = cn.getInputStream();
        try {
            if (stream == null) {
                LogUtils2.logError("AudioPlayer", "Unable to create InputStream for mediaUrl:" + mediaUrl);
            }
            // The decoder's base name lies between the last '/' and the last '.', or runs to the
            // end when no dot follows. So ".../song.flv" gives "song" and ".../stream" gives
            // "stream".
            int startIndex = mediaUrl.lastIndexOf("/");
            int endIndex = mediaUrl.lastIndexOf(".");
            if (endIndex <= startIndex) {
                endIndex = mediaUrl.length();
            }

            byte[] buffer = new byte[BUFF_SIZE];
            int readBytes;
            int index = 0;

            mDecode = new FlvDecoder(mAppCtx, mCb);
            mDecode.prepare(mediaUrl.substring(startIndex + 1, endIndex));
            mInterrupted = false;
            // Stops at end of stream, at an FLV with no audio, at data that is not FLV, or on
            // interruption.
            while ((readBytes = stream.read(buffer)) > 0) {
                if (!mHasAudio) {
                    break;
                }
                testMediaBuffer(buffer, readBytes, index);
                if (!mIsFlv) {
                    mDecode.finish(false);
                    break;
                }
                index++;
                if (!validateNotInterrupted()) {
                    break;
                }
            }
            mDecode.finish(true);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Checks both the flag set by stop() and the thread interrupt raised by Future.cancel(true).
     */
    private boolean validateNotInterrupted() {
        if (mInterrupted || Thread.currentThread().isInterrupted()) {
            return false;
        } else {
            return true;
        }
    }

    private FlvDecoder.FlvDecoderCallBack mCb = new FlvDecoder.FlvDecoderCallBack() {
        @Override
        public void onPieceFileReady(String filePath) {
            LogUtils2.logDebug("ttt", "onPieceFileReady " + filePath);
            if (mIsSupportNextPlayer) {
                mPlayer.handlePieceFiles(filePath);
            }
        }

        @Override
        public void onWholeFileReady(String filePath) {
            LogUtils2.logDebug("ttt", "onWholeFileReady " + filePath);
            // Saves url to file and persists the map, so a later play of this URL hits the cache.
            // On older APIs, playback starts only here.
            mCache.addFiles(mUrl, filePath);
            BinaryFile.saveObject(mAppCtx, mCache);
            if (mIsSupportNextPlayer) {
                mPlayer.downloadFinished();
            } else {
                mPlayer.playSource(filePath, 0);
            }
        }
    };

    /**
     * Only the first buffer holds the FLV file header, so only there is the header parsed and tag
     * data fed from the returned offset. Later buffers are fed from 0.
     */
    private void testMediaBuffer(byte[] buffer, int readBytes, int index) throws IOException {
        int offset = 0;
        if (index == 0) {
            offset = parseHeader(buffer);
            if (mHasAudio) {
                if (mIsFlv) {
                    mDecode.handleBytes(buffer, readBytes, offset);
                }
            } else {
                return;
            }
        } else {
            if (mIsFlv) {
                mDecode.handleBytes(buffer, readBytes, offset);
            }
        }
    }

    /**
     * Checks the FLV signature. The flags byte's 0x04 bit marks audio, and bytes 5–8 give the
     * header length, big-endian. Other data counts as plain audio with offset 0.
     */
    private int parseHeader(byte[] buffer) {
        int headerLen = 0;
        if (buffer[0] == (byte) 'F' && buffer[1] == (byte) 'L' && buffer[2] == (byte) 'V') {
            mIsFlv = true;
            int version = buffer[3];
            int flag = buffer[4] & 0x04;
            mHasAudio = (flag > 0);

            headerLen = FlvDecoder.byte2int(buffer, 5, 4);
        } else {
            mIsFlv = false;
            mHasAudio = true;
        }
        return headerLen;
    }
}
