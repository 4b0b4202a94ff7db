/*
 * Builds a GET request by parsing the url and appending the params as query parameters.
 */
package com.lanvifen.race.http.okhttp.request;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The params are appended to the query string.
 */
public class GetRequest extends OkHttpRequest {

    public GetRequest(String url, Map<String, String> params, Map<String, String> headers, int id) {
        super(url, params, headers, id);
    }

    @Override
    protected Request.Builder buildRequest() {
        // HttpUrl.get throws IllegalArgumentException for a malformed url; addQueryParameter
        // percent-encodes values, so {q=a b} becomes ?q=a%20b.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(urlBuilder.build()).get();
    }
}
