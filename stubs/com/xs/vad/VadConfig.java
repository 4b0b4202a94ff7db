/* Stand-in for the SingSound speech-scoring SDK (com.xs.vad): the name of the VAD resource file. */
package com.xs.vad;

public class VadConfig {
    public static String resourceName;
}
