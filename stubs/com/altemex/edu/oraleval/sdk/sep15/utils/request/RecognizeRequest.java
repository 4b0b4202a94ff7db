/* Stand-in for the altemex oral-eval SDK (com.altemex.edu.oraleval.sdk.sep15.utils.request): one
 * evaluation request, sent as the query of the HTTP session. */
package com.altemex.edu.oraleval.sdk.sep15.utils.request;

import android.net.Uri;

import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

public class RecognizeRequest {
    public final int connectTimeout, readTimeout;
    private final String query;

    private RecognizeRequest(int connectTimeout, int readTimeout, String query) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.query = query;
    }

    public static RecognizeRequest create(int connectTimeout, int readTimeout, String userId, String uuid, String text,
                                          String audioFormat, String sessionId, String language, OralEvalEnum kind) {
        String query = new Uri.Builder().appendQueryParameter("userId", userId).appendQueryParameter("uuid", uuid)
                .appendQueryParameter("text", text).appendQueryParameter("audioFormat", audioFormat)
                .appendQueryParameter("sessionId", sessionId).appendQueryParameter("language", language)
                .appendQueryParameter("kind", String.valueOf(kind)).build().getEncodedQuery();
        return new RecognizeRequest(connectTimeout, readTimeout, query);
    }

    public String getQuery() {
        return query;
    }
}
