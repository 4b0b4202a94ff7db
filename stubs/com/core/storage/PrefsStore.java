/* Stand-in for the SingSound speech-scoring SDK (com.core.storage): its key-value store, kept in
 * the SharedPreferences file named by getInstance, a key being "namespace/key" and every value
 * kept as text (the SDK stores strings). */
package com.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    private static PrefsStore instance;
    private final SharedPreferences prefs;

    private PrefsStore(Context context, String file) {
        prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context, String file) {
        if (instance == null) {
            instance = new PrefsStore(context, file);
        }
        return instance;
    }

    public Object get(String namespace, String key, Object defaultValue) {
        Object value = prefs.getAll().get(namespace + "/" + key);
        return value != null ? value : defaultValue;
    }

    public void put(String namespace, String key, Object value) {
        prefs.edit().putString(namespace + "/" + key, String.valueOf(value)).apply();
    }
}
