/* Stand-in for the SingSound speech-scoring SDK (com.xs.record): the owner of its own recorder.
 * With custom audio (the only mode used here) that recorder never runs, so stopping it only logs;
 * the app's recorder ends on the engine's own error report. */
package com.xs.record;

import com.xs.util.Logger;

public class RecordManager {
    private static final RecordManager instance = new RecordManager();

    public static RecordManager getInstance() {
        return instance;
    }

    public void stopRecording() {
        Logger.debug("RecordManager", "stopRecording: the SDK recorder is not running");
    }
}
