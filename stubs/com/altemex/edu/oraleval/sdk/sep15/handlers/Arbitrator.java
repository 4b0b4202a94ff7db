/* Stand-in for the altemex oral-eval SDK's event hub (com.altemex.edu.oraleval.sdk.sep15.handlers
 * .Arbitrator): audio from the VoiceSource goes to the Store for OnlineHTTP; the end of the voice
 * asks OnlineHTTP for the result; an error stops both; the result is logged (no session listener
 * is named by any caller). */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import com.altemex.edu.oraleval.sdk.sep15.utils.SdkLog;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;

import java.util.HashMap;

public class Arbitrator {
    public static Arbitrator instance = new Arbitrator();

    public enum ExternalEvents {
        exVoiceSourceError, exVoiceSourceEnd, exOpusData, exVoiceData, exOnlineHttpError, exOnlineHttpResult
    }

    public void postEvent(ExternalEvents event, HashMap<String, Object> data) {
        handleExternalEvent(event, data);
    }

    public synchronized void handleExternalEvent(ExternalEvents event, HashMap<String, Object> data) {
        switch (event) {
            case exVoiceData:
            case exOpusData:
                Store.instance.opus.add((byte[]) data.get("voiceData"));
                break;
            case exVoiceSourceEnd:
                if (OnlineHTTP.instance != null) OnlineHTTP.instance.handleExternalEvent(OnlineHTTP.ExternalEvents.eGetResult, data);
                break;
            case exVoiceSourceError:
            case exOnlineHttpError:
                SdkLog.logger.error("Arbitrator", event + ": " + data.get("error"));
                if (VoiceSource.instance != null) VoiceSource.instance.quit();
                if (OnlineHTTP.instance != null) OnlineHTTP.instance.stop();
                break;
            case exOnlineHttpResult:
                SdkLog.logger.info("Arbitrator", "result " + data.get("result") + " audio " + data.get("url"));
                if (VoiceSource.instance != null) VoiceSource.instance.quit();
                break;
        }
    }
}
