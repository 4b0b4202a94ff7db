/*
 * Interceptor that writes two debug lines per call through LoggerUtils under the given tag: one
 * before the request proceeds and one after the response arrives.
 */
package com.lanvifen.race.http.okhttp.log;

import com.lanvifen.race.http.okhttp.utils.LoggerUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request line with its headers, and the status line of its response.
 */
public class LoggerInterceptor implements Interceptor {
    private final String tag;

    public LoggerInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        LoggerUtils.d(tag, request.method() + " " + request.url() + "\n" + request.headers());
        // Bodies are never read, so the response passes on unconsumed; if proceed throws, only the
        // first line gets logged.
        Response response = chain.proceed(request);
        LoggerUtils.d(tag, response.code() + " " + response.message() + " " + request.url());
        return response;
    }
}
