/*
 * Builds a 16 kHz, 16-bit, mono PCM WAV file by laying the input fragments, sorted by start
 * position, over a background decoder. run writes a 44-byte header with zero sizes, then streams
 * byte-counted chunks in one pass: background alone up to the first fragment's start, then each
 * fragment mixed with background, then background alone up to the next fragment's start. When the
 * background runs out before a target, it is replaced with a new PcmDecoder(null) that fills the
 * rest of the gap and stays as the background afterwards. closeWavFile then patches both size
 * fields and closes the file, so run can be called only once per instance.
 */
package com.lanvifen.race.mediaplayer.decoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * 采样率：16K 量化精度：16bit 声道：mono(单声道)
 */
public class WavGenerator {
    /**
     * Chunk length in bytes, used both for decoder reads and for the buffers handed to
     * PcmDataMixer.
     */
    private static final int CHUNK_SIZE = 2304;
    public static final int FREQUENCY = 16000;
    public static final int BITS = 16;
    public static final int CHANNELS = 1;
    /**
     * Output bytes per millisecond: 16000 * 16 * 1 / 8 / 1000 = 32, used to turn millisecond
     * positions and durations into byte offsets.
     */
    public static final int BYTE_PER_MS = FREQUENCY * BITS * CHANNELS / 8 / 1000;
    public static final byte EMPTY_BYTE = 0;  //空白byte

    private boolean mBigEndian;
    private RandomAccessFile mDesFile;

    private BaseDecoder mBgm;
    private List<AudioFragment> mInput;

    public WavGenerator(List<AudioFragment> input, BaseDecoder bgm, String desPath) {
        mBgm = bgm;
        //时序排序
        this.mInput = input;
        // Sorts the caller's list in place, ascending by mPosition, because run writes the output
        // strictly in order and looks ahead only at fragment i + 1.
        Collections.sort(mInput, new Comparator<AudioFragment>() {
            @Override
            public int compare(AudioFragment o1, AudioFragment o2) {
                return o1.mPosition - o2.mPosition;
            }
        });
        //判断系统的大小端
        mBigEndian = (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
        try {
            mDesFile = new RandomAccessFile(desPath, "rw");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A null file makes run return false without writing anything.
            mDesFile = null;
        }
    }

    public boolean run() {
        // Nothing is written for an empty fragment list, but a file that did open is still closed
        // before returning false.
        if (mDesFile == null || mInput.size() == 0) {
            if (mDesFile != null) {
                try {
                    mDesFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        // Header sizes are placeholders until closeWavFile rewrites them from the final file
        // length.
        writeWavHeader(mDesFile);
        int fragSize = mInput.size();
        byte[] bgmBuf = new byte[CHUNK_SIZE];
        byte[] pcmBuf = new byte[CHUNK_SIZE];
        long bgmPosition = 0;
        //处理音频开头
        if (mInput.get(0).mPosition > 0) {
            // Byte offset where the first fragment starts, e.g. mPosition 500 gives 500 * 32 =
            // 16000.
            long bgmTarget = mInput.get(0).mPosition * BYTE_PER_MS;
            try {
                // No read goes past the target, so the background stays where the output is. With a
                // target of 16000 the seventh read asks for 16000 - 13824 = 2176 bytes.
                for (int len; (len = mBgm.read(bgmBuf, (int) Math.min(CHUNK_SIZE, bgmTarget - bgmPosition))) > 0; ) {
                    bgmPosition += len;
                    mDesFile.write(PcmDataMixer.mix(bgmBuf, null, mBigEndian), 0, len);
                }
                // The replacement decoder also stays in mBgm, so later fragments mix with it
                // instead of the exhausted background.
                if (bgmPosition < bgmTarget) {  //背景音较音效短
                    mBgm = new PcmDecoder(null);
                    for (int len; (len = mBgm.read(bgmBuf, (int) Math.min(CHUNK_SIZE, bgmTarget - bgmPosition))) > 0; ) {
                        bgmPosition += len;
                        mDesFile.write(PcmDataMixer.mix(bgmBuf, null, mBigEndian), 0, len);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // A first fragment at position 0 or earlier starts immediately, with no
            // background-only lead-in.
            bgmPosition = 0;
        }

        //处理音频位置
        for (int i = 0; i < fragSize; i++) {
            AudioFragment cur = mInput.get(i);
            BaseDecoder curDecoder = SoundFormatDetector.getDecoder(cur.mFile);
            // Byte limit of this fragment, e.g. mDuration 100 gives 3200. A negative duration
            // removes the limit, so the fragment plays until its decoder runs dry.
            long curEnd = cur.mDuration * BYTE_PER_MS;
            if (cur.mDuration < 0)
                curEnd = Long.MAX_VALUE;
            // Byte offset of the next fragment in the output. The last fragment gets
            // Long.MAX_VALUE, so the trailing background loop runs until the background stops
            // returning data.
            long nextStart = i < fragSize - 1 ? mInput.get(i + 1).mPosition * BYTE_PER_MS : Long.MAX_VALUE;
            try {
                long curPosition = 0;
                //播背景音
                try {
                    for (int len; (len = curDecoder.read(pcmBuf, CHUNK_SIZE)) > 0;) {
                        // The background read's count is ignored while bgmPosition still advances
                        // by len, so clearing first makes a short background read mix zeros rather
                        // than the previous chunk.
                        Arrays.fill(bgmBuf, (byte) 0);
                        curPosition += len;
                        // The chunk crossing the limit is cut. With curEnd 3200 the second
                        // 2304-byte read reaches 4608, so dataRemain = 2304 - 1408 = 896 bytes are
                        // written. A chunk ending exactly on the limit is written whole and ends
                        // the fragment.
                        if (curPosition < curEnd) {
                            mBgm.read(bgmBuf, len);
                            bgmPosition += len;
                            mDesFile.write(PcmDataMixer.mix(pcmBuf, bgmBuf, mBigEndian), 0, len);
                            Arrays.fill(pcmBuf, (byte) 0);
                        } else {
                            //音频穿过文件边界
                            curDecoder.close();
                            int dataRemain = len - (int) (curPosition - curEnd);
                            if (dataRemain > 0) {
                                mBgm.read(bgmBuf, dataRemain);
                                bgmPosition += dataRemain;
                                mDesFile.write(PcmDataMixer.mix(pcmBuf, bgmBuf, mBigEndian), 0, dataRemain);
                            }
                            Arrays.fill(pcmBuf, (byte) 0);
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {
                curDecoder.close();
            }
            //只播背景音
            if (mBgm.isEmpty() && i == fragSize - 1)
                break;
            // Bytes left until the next fragment, clamped to 0..CHUNK_SIZE, e.g. nextStart 16000
            // and bgmPosition 15000 give 1000. Output is sequential, so a fragment that ran past
            // nextStart gives 0 here and simply delays the next fragment.
            int toRead = (int) Math.max(0, Math.min(CHUNK_SIZE, nextStart - bgmPosition));
            try {
                if(toRead > CHUNK_SIZE)
                    toRead = CHUNK_SIZE;
                for (int len; (len = mBgm.read(bgmBuf, toRead)) > 0; ) {
                    bgmPosition += len;
                    // Recomputed after each read so the final read stops exactly at nextStart.
                    toRead = (int) Math.max(0, Math.min(CHUNK_SIZE, nextStart - bgmPosition));
                    if(toRead > CHUNK_SIZE)
                        toRead = CHUNK_SIZE;
                    mDesFile.write(PcmDataMixer.mix(bgmBuf, null, mBigEndian), 0, len);
                }
                // Padding applies only before a following fragment; after the last one the file
                // simply ends with the background.
                if(bgmPosition < nextStart && i < fragSize - 1) {   //背景音较音效短
                    mBgm = new PcmDecoder(null);
                    for (int len; (len = mBgm.read(bgmBuf, (int) Math.min(CHUNK_SIZE, nextStart - bgmPosition))) > 0; ) {
                        bgmPosition += len;
                        mDesFile.write(PcmDataMixer.mix(bgmBuf, null, mBigEndian), 0, len);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Errors while finalizing are only printed, and run still reports success.
            closeWavFile(mDesFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 写头文件
     *
     * @param desFile
     */
    private static void writeWavHeader(RandomAccessFile desFile) {
        // RandomAccessFile writes numbers big-endian, so each numeric field except the zero
        // placeholders is byte-reversed into the little-endian order WAV uses. The header totals
        // 44 bytes, which closeWavFile relies on.
        try {
            desFile.writeBytes("RIFF");
            desFile.writeInt(0); // Final file size not known yet, write 0
            desFile.writeBytes("WAVE");
            desFile.writeBytes("fmt ");
            desFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
            desFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
            desFile.writeShort(Short.reverseBytes((short) CHANNELS));// Number of channels, 1 for mono, 2 for stereo
            desFile.writeInt(Integer.reverseBytes(FREQUENCY)); // Sample rate
            desFile.writeInt(Integer.reverseBytes(FREQUENCY * CHANNELS * BITS / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
            desFile.writeShort(Short.reverseBytes((short) (CHANNELS * BITS / 8))); // Block align, NumberOfChannels*BitsPerSample/8
            desFile.writeShort(Short.reverseBytes((short) BITS)); // Bits per sample
            desFile.writeBytes("data");
            desFile.writeInt(0); // Data chunk size not known yet, write 0
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改头文件信息
     *
     * @param desFile
     * @throws IOException
     */
    private static void closeWavFile(RandomAccessFile desFile) throws IOException {
        // RIFF size is length - 8 at offset 4, and data size is length - 44 at offset 40; a
        // 16044-byte file gives 16036 and 16000. The finally block closes the file even if a seek
        // or write fails.
        try {
            desFile.seek(4); // Write size to RIFF header
            desFile.writeInt(Integer.reverseBytes((int) (desFile.length() - 8)));
            desFile.seek(40); // Write size to Subchunk2Size field
            desFile.writeInt(Integer.reverseBytes((int) (desFile.length() - 44)));
        } finally {
            desFile.close();
        }
    }
}
