/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15): why a recording
 * ended. */
package com.altemex.edu.oraleval.sdk.sep15;

public interface IOralEvalSDK {
    enum EndReason {
        UserAction, InputStreamEnd, NoVoice, VoiceEnd
    }
}
