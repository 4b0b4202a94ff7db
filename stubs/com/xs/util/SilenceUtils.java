/* Stand-in for the SingSound speech-scoring SDK (com.xs.util): 200 ms of silent PCM in the given
 * format. */
package com.xs.util;

public class SilenceUtils {
    public static byte[] create(long sampleRate, int sampleBytes, int channels) {
        return new byte[(int) (sampleRate / 5) * sampleBytes * channels];
    }
}
