/*
 * Decodes an MP3 file frame by frame with JLayer into 16 kHz mono 16-bit PCM in native byte order.
 * Each read fills the caller's buffer from index 0 with up to offset bytes. Bytes left over from
 * the previous frame come first, then whole frames are decoded, and any surplus of the last frame
 * is kept in mBuffer for the next read.
 */
package com.lanvifen.race.mediaplayer.decoder;

import java.nio.ByteOrder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class Mp3Decoder extends BaseDecoder {

    private Bitstream mBitStream;
    private Decoder mDecoder;
    private byte[] mBuffer;
    private boolean mFinished;
    private boolean mBigEndian = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    public Mp3Decoder(String file) {
        super(file);
        mBitStream = new Bitstream(mFile);
        mDecoder = new Decoder();
    }

    @Override
    public void close() {
        super.close();
        try {
            mBitStream.close();
        } catch (BitstreamException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int read(byte[] buffer, int offset) {
        if (mFinished) return 0;
        byte[] temp = null;
        int i;
        int writeStart = 0;
        // Example: 1000 leftover bytes and offset 640 copy 640 into buffer, keep the other 360 in
        // temp and return 640 without decoding. With 300 leftover bytes, temp stays null and
        // decoding continues at writeStart 300.
        if (mBuffer != null && mBuffer.length > 0) {
            int tempLen = mBuffer.length;
            if (tempLen > offset) {
                temp = new byte[tempLen - offset];
            }
            for (i = 0; i < tempLen; i++) {
                if (i < offset) {
                    buffer[i] = mBuffer[i];
                } else {
                    temp[i - offset] = mBuffer[i];
                }
            }
            writeStart = i;
        }
        mBuffer = null;
        if (writeStart >= offset) {
            mBuffer = temp;
            return offset;
        }
        try {
            // Stops once the request is full or no frame is left; a short count, then 0 on later
            // calls, marks the end.
            while (writeStart < offset && !mFinished) {
                Header header = mBitStream.readFrame();
                if (header == null) {
                    mFinished = true;
                } else {
                    SampleBuffer out = (SampleBuffer) mDecoder.decodeFrame(header, mBitStream);
                    byte[] bytes = shorts2Bytes(to16kHzMono(out.getBuffer(), out.getBufferLength(), out.getSampleFrequency(), out.getChannelCount()), mBigEndian);
                    int outLen = bytes.length;
                    int tempLen = writeStart + outLen;
                    int index = 0;
                    int bufferIndex = 0;
                    if (tempLen > offset) {
                        mBuffer = new byte[tempLen - offset];
                    }
                    // bytes that don't fit into the caller's buffer are kept for the next read
                    while (index < outLen) {
                        if (writeStart < offset) {
                            buffer[writeStart++] = bytes[index++];
                        } else {
                            mBuffer[bufferIndex++] = bytes[index++];
                        }
                    }
                }
                // Releases the frame so the next readFrame advances.
                mBitStream.closeFrame();
            }
        } catch (BitstreamException | DecoderException e) {
            e.printStackTrace();
            mBitStream.closeFrame();
            mFinished = true;
        }
        return writeStart;
    }

    /**
     * Keeps one input sample per output sample: the input at index n * channelCount * ratio,
     * rounded down and then up to a channel boundary, so only the first channel is kept. Example:
     * 44100 Hz stereo with size 2304 gives ratio 2.75625 and 417 outputs; n = 1 gives index 5,
     * moved to 6, the first channel of the fourth frame.
     */
    private static short[] to16kHzMono(short[] in, int size, int sampleRateHz, int channelCount) {
        final float inputOutputSampleCountRatio = sampleRateHz / 16000.0f;
        final int outputSampleCount = (int) (size / (inputOutputSampleCountRatio * channelCount));
        final short[] out = new short[outputSampleCount];
        for (int n = 0; n < outputSampleCount; n++) {
            int idx = (int) (n * channelCount * inputOutputSampleCountRatio);
            while ((idx % channelCount) != 0) {
                idx++;
            }
            // Rounding up can pass the end of the input; that output sample then stays 0.
            if (idx < size) {
                out[n] = in[idx];
            }
        }
        return out;
    }

    /**
     * Each sample becomes two bytes in the given order, e.g. 0x1234 as 34 12 little-endian.
     */
    private static byte[] shorts2Bytes(short[] shorts, boolean bigEndian) {
        int shortLen = shorts.length;
        byte[] bytes = new byte[shortLen * 2];
        int temp = 0;
        for (int i = 0; i < shortLen; i++) {
            byte[] b = getBytes(shorts[i], bigEndian);
            System.arraycopy(b, 0, bytes, temp, b.length);
            temp += 2;
        }
        return bytes;
    }

    private static byte[] getBytes(short s, boolean bigEndian) {
        byte[] buf = new byte[2];
        if (bigEndian) {
            buf[1] = (byte) (s & 0xff);
            buf[0] = (byte) ((s >> 8) & 0xff);
        } else {
            buf[0] = (byte) (s & 0xff);
            buf[1] = (byte) ((s >> 8) & 0xff);
        }
        return buf;
    }

}
