/* Stand-in for the altemex oral-eval SDK's voice activity detector, com.altemex.jni.UniVadnn
 * (native in the SDK), written in Java as an energy VAD over 10 ms frames (320 bytes of 16 kHz
 * 16-bit mono): a frame is voice when its RMS, as a share of full scale, reaches the threshold
 * (param 5, default 0.01). process() gives -1 when voice starts (3 voiced frames in a row), 1001
 * when none came within beforeMs, 1 when voice was followed by the silence time (param 4, default
 * afterMs) of silence, and 0 otherwise. */
package com.altemex.jni;

import android.content.Context;

public class UniVadnn {
    private static final int FRAME_MS = 10;
    private final int beforeMs;
    private int silenceMs;
    private float threshold = 0.01f;
    private int frames, voicedRun, silentRun;
    private boolean speaking;

    public UniVadnn(Context context, int beforeMs, int afterMs) {
        this.beforeMs = beforeMs;
        this.silenceMs = afterMs;
    }

    public void setParam(int key, Object value) {
        if (key == 4) silenceMs = ((Number) value).intValue();
        else if (key == 5) threshold = ((Number) value).floatValue();
    }

    public int process(byte[] frame) {
        double sum = 0;
        for (int i = 0; i + 1 < frame.length; i += 2) {
            double sample = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8)) / 32768.0;
            sum += sample * sample;
        }
        boolean voiced = Math.sqrt(sum / Math.max(1, frame.length / 2)) >= threshold;
        frames++;
        voicedRun = voiced ? voicedRun + 1 : 0;
        silentRun = voiced ? 0 : silentRun + 1;
        if (!speaking) {
            if (voicedRun >= 3) {
                speaking = true;
                return -1;
            }
            return frames * FRAME_MS > beforeMs ? 1001 : 0;
        }
        return silentRun * FRAME_MS >= silenceMs ? 1 : 0;
    }

    public void release() {
        frames = voicedRun = silentRun = 0;
        speaking = false;
    }
}
