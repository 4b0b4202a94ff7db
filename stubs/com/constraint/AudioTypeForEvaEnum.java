/* Stand-in for the SingSound speech-scoring SDK (com.constraint): the audio type sent to scoring. */
package com.constraint;

public enum AudioTypeForEvaEnum {
    WAV("wav");
    private final String value;

    AudioTypeForEvaEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
