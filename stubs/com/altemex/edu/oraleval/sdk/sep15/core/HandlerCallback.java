/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.core): handles the
 * messages of a handler made by a HandlerFactory. */
package com.altemex.edu.oraleval.sdk.sep15.core;

import android.os.Message;

public interface HandlerCallback {
    void handleMessage(Message msg);
}
