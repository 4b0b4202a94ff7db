/*
 * Collects the url, params, headers and id through the inherited fluent setters and turns them
 * into a GET RequestCall.
 */
package com.lanvifen.race.http.okhttp.builder;

import com.lanvifen.race.http.okhttp.request.GetRequest;
import com.lanvifen.race.http.okhttp.request.RequestCall;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    @Override
    public RequestCall build() {
        return new GetRequest(url, params, headers, id).build();
    }
}
