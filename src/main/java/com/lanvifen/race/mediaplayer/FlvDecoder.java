/*
 * Pulls audio payloads out of a stream of FLV tags. It writes them to one whole file and to
 * numbered piece files of at least 128 KiB, under the app's external audio cache. Calls go
 * prepare(name), then handleBytes per buffer in order, then finish. The parser keeps its position
 * across calls, so a tag may span buffers, and each closed file is announced through the callback.
 */
package com.lanvifen.race.mediaplayer;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FlvDecoder {

    private final static int STEP_TAG_HEADER = 0;
    private final static int STEP_TAG_BODY = 1;

    /**
     * Covers the 4-byte previous-tag size, the 11-byte tag header and the first body byte, which
     * is the sound-format byte for FLV audio.
     */
    private final static int HEADER_SIZE = 16;
    private final static int AUDIO_TYPE = 8;
    private final static int MIN_FILE_SIZE =  128 * 1024;

    private int mDataType;
    private int mIndex;
    private FlvDecoderCallBack mCb;

    private byte[] mTagHeader;

    private long mDataSize;
    private int mStep = STEP_TAG_HEADER;
    private int mCurrentSize = 0;

    private File mDir;
    private FileOutputStream mPieceOutStream, mWholeOutStream;
    private File mPieceFile;
    private String mWholeFileName;
    private int mWriteSize;
    private File mWholeFile;

    public interface FlvDecoderCallBack {
        void onPieceFileReady(String filePath);

        void onWholeFileReady(String filePath);
    }

    public FlvDecoder(Context ctx, FlvDecoderCallBack cb) {
        mTagHeader = new byte[HEADER_SIZE];

        String dir = ctx.getApplicationContext().getPackageName() + "/files/audio/cache";
        String storageDir = Environment.getExternalStorageDirectory() + "/Android/data/" + dir;
        mDir = new File(storageDir);
        mDir.mkdirs();
        mCb = cb;
    }

    /**
     * Resets the piece index and replaces flv_<name>.mp3 with an empty file. If opening fails,
     * only pieces are written.
     */
    public void prepare(String fileName) {
        mWholeFileName = fileName;
        mIndex = 0;
        String wholeName = "flv_" + mWholeFileName + ".mp3";
        mWholeFile = new File(mDir, wholeName);
        if (mWholeFile.exists()) {
            mWholeFile.delete();
        }
        try {
            mWholeOutStream = new FileOutputStream(mWholeFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void handleBytes(byte[] data, int len, int offset) {
        int i = offset;
        while (i < len) {
            if (mStep == STEP_TAG_HEADER) {
                mTagHeader[mCurrentSize++] = data[i++];

                if (mCurrentSize >= HEADER_SIZE) {
                    mStep = STEP_TAG_BODY;
                    mCurrentSize = 0;
                    // Bytes 4 and 5–7 of the buffered header hold the tag type and the 24-bit
                    // big-endian body size.
                    mDataType = byte2int(mTagHeader, 4, 1);
                    mDataSize = byte2int(mTagHeader, 5, 3);
                    //The DataSize value include TagHeader last byte
                    //This one compensate for it
                    mDataSize -= 1;
                    continue;
                }
            } else if (mStep == STEP_TAG_BODY) {
                // A piece opens at the first body byte after the previous piece closed, whatever
                // the tag type.
                if (mPieceOutStream == null) {
                    createFileAndOutStream();
                }
                // Takes the smaller of what is left in the buffer and what is left in the tag.
                // With 317 body bytes left and 100 in the buffer, it takes 100 and 217 carry over.
                long read = len - i;
                read = (read > mDataSize) ? mDataSize : read;
                if (read > Integer.MAX_VALUE) {
                    read = Integer.MAX_VALUE;
                }
                // Only audio tags are written. Other tags are skipped but still advance the
                // position.
                if (mDataType == AUDIO_TYPE) {
                    try {
                        if (mPieceOutStream != null) {
                            mPieceOutStream.write(data, i, (int) read);
                        }
                        if (mWholeOutStream != null) {
                            mWholeOutStream.write(data, i, (int)read);
                        }
                        mWriteSize += read;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mCurrentSize += read;
                i += read;
                mDataSize -= read;
                if (mDataSize <= 0) {
                    mStep = STEP_TAG_HEADER;
                    mCurrentSize = 0;
                    // Pieces rotate only at tag boundaries, so a piece can pass 128 KiB by up to
                    // one tag.
                    if (mWriteSize >= MIN_FILE_SIZE) {
                        mWriteSize = 0;
                        mIndex++;
                        closeFileAndOutStream();
                    }
                }
            }
        }
    }

    /**
     * Closes both streams. Only when succeed is true does it announce the open piece, if any, and
     * then the whole file, so prepare must have run first.
     */
    public void finish(boolean succeed) {
        mStep = STEP_TAG_HEADER;
        mCurrentSize = 0;
        try {
            if (mPieceOutStream != null) {
                mPieceOutStream.close();
            }
            if (mWholeOutStream != null) {
                mWholeOutStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mWriteSize = 0;
        if (mCb != null && succeed) {
            if (mPieceFile != null) {
                mCb.onPieceFileReady(mPieceFile.getAbsolutePath());
            }
            mCb.onWholeFileReady(mWholeFile.getAbsolutePath());
        }
        mPieceOutStream = null;
        mPieceFile = null;
    }

    /**
     * Reads len bytes as a big-endian unsigned number, so 00 01 02 gives 258. len counts down, so
     * the first byte gets the highest shift.
     */
    public static int byte2int(byte[] bytes, int start, int len) {
        int sum = 0;
        int end = start + len;
        for (int i = start; i < end; i++) {
            int n = ((int) bytes[i]) & 0xff;
            n <<= (--len) * 8;
            sum += n;
        }
        return sum;
    }

    private void createFileAndOutStream() {
        // Names the piece flv_<name>_<index>.mp3 and deletes any leftover file of that name first.
        String name = "flv_" + mWholeFileName + "_" + mIndex + ".mp3";
        mPieceFile = new File(mDir, name);
        if (mPieceFile.exists()) {
            mPieceFile.delete();
        }
        try {
            mPieceOutStream = new FileOutputStream(mPieceFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Announces the closed piece and clears the fields so the next body byte opens the next index.
     */
    private void closeFileAndOutStream() {
        try {
            if (mPieceOutStream != null) {
                mPieceOutStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mCb != null && mPieceFile != null) {
            mCb.onPieceFileReady(mPieceFile.getAbsolutePath());
        }
        mPieceOutStream = null;
        mPieceFile = null;
    }
}
