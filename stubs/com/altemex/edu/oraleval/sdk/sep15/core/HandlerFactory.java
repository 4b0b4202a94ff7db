/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.core): what the SDK
 * session gives its handlers: message handlers, the context, ids and the evaluation config. */
package com.altemex.edu.oraleval.sdk.sep15.core;

import android.content.Context;
import android.os.Handler;

import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

public interface HandlerFactory {
    Handler createHandler(String name, HandlerCallback callback);

    Context getContext();

    String getHcode();

    String getDefaultUserId();

    String getUuid();

    Config getConfig();

    interface Config {
        int getConnectTimeout();

        int getTimeout();

        String getUserId();

        String getUuidSuffix();

        String getText();

        String getAudioFormat();

        String getLanguage();

        OralEvalEnum getOralEvalEnum();

        boolean isVadEnabled();

        int getVadBeforeMs();

        int getVadAfterMs();

        int getVadSilenceTime();

        float getVadSilenceThreshold();
    }
}
