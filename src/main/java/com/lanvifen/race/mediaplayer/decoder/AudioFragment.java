/*
 * Holds a file path, a start position and a duration; the two-argument constructor stores
 * ALL_FILE_DURATION (-1) as the duration.
 */
package com.lanvifen.race.mediaplayer.decoder;

public class AudioFragment {

    public String mFile;
    public int mPosition;
    public int mDuration;
    private static final int ALL_FILE_DURATION = -1;

    public AudioFragment(String file, int start, int duration) {
        mFile = file;
        mPosition = start;
        mDuration = duration;
    }

    public AudioFragment(String file, int start) {
        mFile = file;
        mPosition = start;
        mDuration = ALL_FILE_DURATION;
    }
}
