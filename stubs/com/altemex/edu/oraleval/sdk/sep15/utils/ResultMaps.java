/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.utils): the event
 * payload maps its handlers pass on. */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;

import java.util.HashMap;

public class ResultMaps {
    public static HashMap<String, Object> of(Object value, String key) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static HashMap<String, Object> fromError(SDKError error, String key) {
        return of(error, key);
    }

    public static HashMap<String, Object> fromResult(String result, String key) {
        return of(result, key);
    }
}
