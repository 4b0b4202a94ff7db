/* Stand-in for the SingSound speech-scoring SDK (com.constraint): the recorded audio type. */
package com.constraint;

public enum AudioTypeEnum {
    WAV
}
