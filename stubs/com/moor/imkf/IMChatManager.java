/* Stand-in for the 7moor customer-service SDK's IMChatManager (not served): a chat service; the
 * app only leaves it on logout. */
package com.moor.imkf;

import android.util.Log;

public class IMChatManager {
    private static final IMChatManager INSTANCE = new IMChatManager();

    public static IMChatManager getInstance() {
        return INSTANCE;
    }

    public void quitSDk() {
        Log.d("IMChatManager", "quit customer-service chat");
    }
}
