package com.lanvifen.race.player;

/**
 * A span of the video, in milliseconds, during which a recorded fragment plays.
 */
public class TimeFragment {
    private final int start;
    private final int end;

    public TimeFragment(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
