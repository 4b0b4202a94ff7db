/*
 * Declares hooks for the start and the completion of playback.
 */
package com.lanvifen.race.mediaplayer;

public interface AudioPlayerCallback {
    void onPlayStarted();
    void onPlayCompleted();
}
