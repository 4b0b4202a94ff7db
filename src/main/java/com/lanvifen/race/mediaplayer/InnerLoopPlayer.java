/*
 * Plays audio pieces that arrive as separate files as one continuous stream, or a single source
 * through playSource. handlePieceFiles queues each path. With no current player it starts the
 * piece at mIndex; otherwise it prepares the next piece in mNextPlayer and chains it with
 * setNextMediaPlayer, so the platform starts it when the current one ends. mFiles and mIndex
 * change under mLock. mStep goes from PREPARE to PROGRESS with onPlayStarted, and to FINISH with
 * onPlayCompleted, which needs the download to be marked finished.
 */
package com.lanvifen.race.mediaplayer;

import android.media.MediaPlayer;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InnerLoopPlayer {

    private static final int STEP_PREPARE = 0;
    private static final int STEP_PROGRESS = 2;
    private static final int STEP_FINISH = 3;

    private MediaPlayer mCurrentPlayer;
    private MediaPlayer mNextPlayer;
    private AudioPlayerCallback mCb;
    private Lock mLock = new ReentrantLock();
    /**
     * Runs when a player ends. The finished player is released, and mNextPlayer, already started
     * by the chaining, becomes current and gets this listener and a new successor. With no
     * successor, mCurrentPlayer stays null so the next handlePieceFiles call starts the queued
     * piece. If downloading is over, onPlayCompleted fires once, because mStep then leaves
     * PROGRESS.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
            mCurrentPlayer = mNextPlayer;
            mNextPlayer = null;
            if (mCurrentPlayer != null) {
                mCurrentPlayer.setOnCompletionListener(onCompletionListener);
                createNextMediaPlayer();
            } else if (mDownloadFinished && mStep == STEP_PROGRESS) {
                if (mCb != null) {
                    mCb.onPlayCompleted();
                    mStep = STEP_FINISH;
                }
            }
        }
    };

    private ArrayList<String> mFiles = new ArrayList<>();
    /**
     * Position in mFiles of the next piece to load; earlier entries are kept until release so
     * their files can be deleted.
     */
    private int mIndex = 0;
    /**
     * Set by release and cleared by reset; while true, handlePieceFiles drops new pieces.
     */
    private volatile boolean mReleasing = false;
    private volatile boolean mDownloadFinished = false;
    private int mStep = STEP_PREPARE;

    public void setCallBack(AudioPlayerCallback cb) {
        this.mCb = cb;
    }

    public void setPosition(int millis) {
        if (mCurrentPlayer != null) {
            mCurrentPlayer.seekTo(millis);
        }
    }

    public void playSource(String source, int startPosition) {
        mStep = STEP_PREPARE;
        // Marking the download finished lets the completion listener report onPlayCompleted for
        // this source, and makes the next handlePieceFiles start a fresh stream.
        mDownloadFinished = true;
        if (mCurrentPlayer == null) {
            mCurrentPlayer = new MediaPlayer();
        }
        try {
            mCurrentPlayer.setDataSource(source);
            mCurrentPlayer.prepare();
            if (startPosition > 0) {
                mCurrentPlayer.seekTo(startPosition);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mCurrentPlayer.release();
            mCurrentPlayer = null;
            return;
        }
        mCurrentPlayer.start();
        if (mCb != null) {
            if (mStep == STEP_PREPARE) {
                mCb.onPlayStarted();
                mStep = STEP_PROGRESS;
            }
            mCurrentPlayer.setOnCompletionListener(onCompletionListener);
        }
    }

    public void reset() {
        this.mReleasing = false;
    }

    public void release() {
        this.mReleasing = true;
        if (mCurrentPlayer != null) {
            mCurrentPlayer.stop();
            mCurrentPlayer.release();
            mCurrentPlayer = null;
        }
        if (mNextPlayer != null) {
            mNextPlayer.stop();
            mNextPlayer.release();
            mNextPlayer = null;
        }
        // Paths are copied out under the lock and deleted on a background thread after both
        // players are released.
        mLock.lock();
        final ArrayList<String> files = new ArrayList<>(mFiles);
        mFiles.clear();
        mIndex = 0;
        mLock.unlock();
        if (files.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String file : files) {
                        new File(file).delete();
                    }
                }
            }).start();
        }
    }

    public void downloadFinished() {
        this.mDownloadFinished = true;
    }

    public void handlePieceFiles(String file) {
        if (mReleasing) {
            // no more call!
            return;
        }
        // A finished earlier stream means this piece begins a new one, so the step is rewound and
        // onPlayStarted can fire again.
        if (mDownloadFinished) {
            mStep = STEP_PREPARE;
            mDownloadFinished = false;
        }
        addFile(file);
        if (mCurrentPlayer == null) {
            String outputFile = getFile();
            // The piece file may not exist yet; it stays at mIndex and is tried again on the next
            // call.
            if (outputFile == null || !new File(outputFile).exists()) {
                return;
            }
            try {
                mCurrentPlayer = new MediaPlayer();
                mCurrentPlayer.setDataSource(outputFile);
                mCurrentPlayer.prepare();
                mCurrentPlayer.start();
                if (mCb != null && mStep == STEP_PREPARE) {
                    mCb.onPlayStarted();
                    mStep = STEP_PROGRESS;
                }
                increaseIndex();
                mCurrentPlayer.setOnCompletionListener(onCompletionListener);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (mNextPlayer == null) {
            createNextMediaPlayer();
        }
    }

    /**
     * Prepares the piece at mIndex and chains it after mCurrentPlayer. setNextMediaPlayer needs
     * API 16 (JELLY_BEAN), so on older releases nothing is chained. There, a piece starts only
     * after the previous one has completed and another piece arrives.
     */
    private void createNextMediaPlayer() {
        if (mIndex >= mFiles.size()) {
            mNextPlayer = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                String outputFile = getFile();
                // The index advances only after a successful prepare, so a missing file is retried
                // later.
                if (outputFile == null || !new File(outputFile).exists()) {
                    return;
                }
                mNextPlayer = new MediaPlayer();
                mNextPlayer.setDataSource(outputFile);
                mNextPlayer.prepare();
                mCurrentPlayer.setNextMediaPlayer(mNextPlayer);
                mCurrentPlayer.setOnCompletionListener(onCompletionListener);
                increaseIndex();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the path at mIndex, or null once every queued piece has been loaded.
     */
    private String getFile() {
        String file = null;
        mLock.lock();
        if (mIndex < mFiles.size()) {
            file = mFiles.get(mIndex);
        }
        mLock.unlock();
        return file;
    }

    private void increaseIndex() {
        mLock.lock();
        mIndex++;
        mLock.unlock();
    }

    private void addFile(String file) {
        mLock.lock();
        mFiles.add(file);
        mLock.unlock();
    }
}
