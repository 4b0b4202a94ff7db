/*
 * Encoder thread that reads PCM from a file in 2304-byte chunks and feeds it to an AAC encoder (16
 * kHz mono, 64 kbit/s), handing each encoded buffer to the muxer as a TRACK_AUDIO sample.
 * Timestamps are derived from the number of bytes queued, not from the encoder. When input ends,
 * silence is encoded until the length set by setVideoDuration is reached, and then end of stream
 * is queued. The muxer is held weakly, exit makes every later encode call a no-op, and run reports
 * the audio track finished whenever the muxer is still reachable.
 */
package com.lanvifen.race.mediaplayer.muxer;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.lanvifen.race.mediaplayer.decoder.BaseDecoder;
import com.lanvifen.race.mediaplayer.decoder.SoundFormatDetector;
import com.lanvifen.race.mediaplayer.decoder.WavGenerator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AudioRunnable extends Thread {
    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int TIMEOUT_USEC = 10000;    // 10[msec]
    private static final byte EMPTY_BYTE = 0;  //空白byte，用于补齐静音
    private static final int CHUNK_SIZE = 2304;

    private volatile boolean mQuit = false;
    private WeakReference<EkwMp4MuxerRunnable> mMuxer;
    private MediaCodec mMediaCodec;
    private MediaCodec.BufferInfo mBufferInfo;
    private String mFilePath;
    private long mPrevOutputPTSUs = 0;
    /**
     * -1 disables silence padding until setVideoDuration supplies a positive length.
     */
    private long mTotalLength = -1;
    private long mWrittenLength = 0;

    public AudioRunnable(EkwMp4MuxerRunnable muxer, String pcmPath) {
        mMuxer = new WeakReference<EkwMp4MuxerRunnable>(muxer);
        mFilePath = pcmPath;

        final MediaFormat audioFormat = MediaFormat.createAudioFormat(MIME_TYPE, WavGenerator.FREQUENCY, WavGenerator.CHANNELS);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, WavGenerator.FREQUENCY);
        try {
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mBufferInfo = new MediaCodec.BufferInfo();
        } catch (IOException e) {
            // With no encoder, run skips encoding but still calls setFinished for the audio track.
            mMediaCodec = null;
            reportError(EkwMp4MuxerRunnable.AUDIO_CODEC_ERR);
        }
    }

    /**
     * 同步视音频时长
     *
     * @param duration 毫秒
     */
    public void setVideoDuration(long duration) {
        // Converts milliseconds to bytes, e.g. 10000 ms gives 320000. Non-positive durations leave
        // the previous target.
        if(duration > 0)
            mTotalLength = duration * WavGenerator.BYTE_PER_MS;
    }

    @Override
    public void run() {
        if (mMediaCodec != null) {
            BaseDecoder decoder = SoundFormatDetector.getDecoder(mFilePath);
            byte[] chunkBytes = new byte[CHUNK_SIZE];
            mMediaCodec.start();
            while (true) {
                int readBytes = decoder.read(chunkBytes, CHUNK_SIZE);
                if (readBytes > 0) {
                    encode(ByteBuffer.wrap(chunkBytes, 0, readBytes), readBytes, getPTSUs(readBytes));
                    mWrittenLength += readBytes;
                    // mQuit is checked only after a chunk, but encode itself already returns early
                    // once it is set.
                    if (mQuit)
                        break;
                } else {
                    if (!mQuit) {
                        // Pads with zero bytes, trimming the last chunk. With a target of 320000
                        // and 318000 written, the next step reaches 320304, so 2304 - 304 = 2000
                        // bytes are queued.
                        while (mWrittenLength < mTotalLength) {
                            Arrays.fill(chunkBytes, EMPTY_BYTE);
                            mWrittenLength += CHUNK_SIZE;
                            if (mWrittenLength > mTotalLength) {
                                readBytes = (int) (CHUNK_SIZE - (mWrittenLength - mTotalLength));
                                mWrittenLength = mTotalLength;
                            } else {
                                readBytes = CHUNK_SIZE;
                            }
                            encode(ByteBuffer.wrap(chunkBytes, 0, readBytes), readBytes, getPTSUs(readBytes));
                        }
                        // A zero length marks end of stream, so encode waits indefinitely for an
                        // input buffer and drains until the end-of-stream output.
                        encode(null, 0, getPTSUs(0));
                    }
                    break;
                }
            }
            mMediaCodec.stop();
            mMediaCodec.release();
        }
        EkwMp4MuxerRunnable muxer = mMuxer.get();
        if (muxer != null)
            muxer.setFinished(EkwMp4MuxerRunnable.TRACK_AUDIO);
    }

    /**
     * 终止编码器
     */
    public void exit() {
        mQuit = true;
        mWrittenLength = 0;
    }

    /**
     * 硬编pcm
     *
     * @param buffer
     * @param length
     * @param presentationTimeUs
     */
    private void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        // Data chunks wait up to TIMEOUT_USEC for an input buffer. If none frees up, that chunk is
        // not queued, although getPTSUs has already advanced the clock for it.
        if (mQuit)
            return;
        final ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        final int inputBufferIndex = mMediaCodec.dequeueInputBuffer(length <= 0 ? -1 : TIMEOUT_USEC);
        boolean eosQueued = false;
        if (inputBufferIndex >= 0) {
            final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            if (buffer != null) {
                // Copies the wrapped bytes, which run limits to readBytes.
                inputBuffer.put(buffer);
            }
            if (length <= 0) {
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                eosQueued = true;
            } else {
                mMediaCodec.queueInputBuffer(inputBufferIndex, 0, length, presentationTimeUs, 0);
            }
        }
        ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
        int outputBufferIndex;
        EkwMp4MuxerRunnable muxer = mMuxer.get();
        // Without a reachable muxer the encoder output is left undrained.
        if (muxer == null)
            return;
        // Any negative index ends this drain, including a buffer or format change, unless end of
        // stream was queued, in which case it runs until the end-of-stream buffer. Output still
        // pending is collected on the next call.
        do {
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mMediaCodec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Registering the audio format may be the step that starts the muxer, once the
                // video track is also added.
                muxer.setFormat(mMediaCodec.getOutputFormat(), EkwMp4MuxerRunnable.TRACK_AUDIO);
            } else if (outputBufferIndex >= 0) {
                final ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec-config buffers are zeroed so they are not written as samples; the
                    // muxer gets that data through the output format instead.
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0) {
                    // 使用按字节数计算的时间戳
                    mBufferInfo.presentationTimeUs = presentationTimeUs;
                    // The sample references the codec's output buffer and the shared mBufferInfo,
                    // so the buffer is released only after addMuxerData returns, which may block
                    // until the muxer starts.
                    muxer.addMuxerData(new EkwMp4MuxerRunnable.MuxerData(EkwMp4MuxerRunnable.TRACK_AUDIO, outputBuffer, mBufferInfo));
                }
                mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
        } while (outputBufferIndex >= 0
                || (eosQueued && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0));
    }

    private void reportError(@EkwMp4MuxerRunnable.ErrorCode int error) {
        EkwMp4MuxerRunnable runnable = mMuxer.get();
        if (runnable != null)
            runnable.reportError(error);
    }

    /**
     * 按已编码的字节数换算时间戳(us)，返回本段的起始时间
     *
     * @param length
     * @return
     */
    private long getPTSUs(int length) {
        // Returns the start time of this chunk and advances the clock by its duration: 2304 bytes
        // add 1000 * 2304 / 32 = 72000 µs.
        long result = mPrevOutputPTSUs;
        if (result < 0) {   //解码异常情况判定
            result = mPrevOutputPTSUs = 0;
        } else {
            mPrevOutputPTSUs += 1000 * length / WavGenerator.BYTE_PER_MS;
        }
        return result;
    }
}
