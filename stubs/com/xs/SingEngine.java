/* Stand-in for the SingSound speech-scoring SDK's concrete engine over its BaseSingEngine: a
 * message from the core with an error id goes out as an error (onEnd), any other one as the
 * result (onResult). */
package com.xs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SingEngine extends BaseSingEngine {
    public SingEngine(Context context) {
        super(context);
    }

    @Override
    protected void onCloudResult(String result) {
        if (parseResult(result).getErrId() != 0) {
            handleError(result);
            handleResult(result);
            return;
        }
        try {
            notifyResult(new JSONObject(result));
        } catch (JSONException e) {
            onError(70001, "result parse error");
        }
    }
}
