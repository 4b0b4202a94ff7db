/*
 * Receives download events: start, progress with percent and lengths, completion with the file
 * path, and failure with an error.
 */
package com.lanvifen.race.update;

public interface UpdateCallback {
    void onStart();

    void onProgress(int percent, int currentLen, String totalLen);

    void onComplete(int percent, String filePath);

    void onFailure(int percent, String error);
}
