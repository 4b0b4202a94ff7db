/* Stand-in for the 7moor customer-service SDK's chat entry KfStartHelper (not served): there is no
 * chat service here, so starting a chat opens nothing and only records the start in the log. */
package com.m7.imkfsdk;

import android.app.Activity;
import android.util.Log;

public class KfStartHelper {
    private final Activity activity;

    public KfStartHelper(Activity activity) {
        this.activity = activity;
    }

    public void initSdkChat(String accessId, String userName, String userId) {
        Log.d("KfStartHelper", "start customer-service chat from " + activity.getLocalClassName() + ": " + accessId + " " + userName + " " + userId);
    }
}
