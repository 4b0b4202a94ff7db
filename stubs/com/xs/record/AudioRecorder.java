/* Stand-in for the SingSound speech-scoring SDK (com.xs.record): its own microphone recorder. The
 * app feeds its audio itself (BaseSingEngine.startWithCustomAudio/feedCustomAudio), so the type is
 * only named, never used. */
package com.xs.record;

public class AudioRecorder {
}
