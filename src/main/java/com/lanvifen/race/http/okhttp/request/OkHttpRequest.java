/*
 * Base shared by GetRequest and PostFormRequest: it holds the url, params, headers and id, and
 * turns them into an OkHttp Request once a subclass supplies the method and body.
 */
package com.lanvifen.race.http.okhttp.request;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.Request;

public abstract class OkHttpRequest {
    protected final String url;
    protected final Map<String, String> params;
    protected final Map<String, String> headers;
    protected final int id;

    protected OkHttpRequest(String url, Map<String, String> params, Map<String, String> headers, int id) {
        this.url = url;
        this.params = params;
        this.headers = headers;
        this.id = id;
    }

    protected abstract Request.Builder buildRequest();

    public Request generateRequest() {
        Request.Builder builder = buildRequest();
        if (headers != null) {
            // Headers.of replaces any headers the subclass builder had set, and it rejects a null
            // name or value in the map.
            builder.headers(Headers.of(headers));
        }
        return builder.build();
    }

    public RequestCall build() {
        return new RequestCall(this);
    }

    public int getId() {
        return id;
    }
}
