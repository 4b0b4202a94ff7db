/*
 * Implements HttpProxy.HttpClient on one OkHttpClient with 30-second connect, read and write
 * timeouts and a 10 MB response cache in the okgo folder of the app cache directory. request
 * builds a GET with query parameters, or any other method with a form body, adds the headers and
 * enqueues the call, so outcomes reach the callback on OkHttp's worker thread. release cancels
 * queued and running calls but keeps the client, so later requests still run.
 */
package com.lanvifen.http.okgoclient;

import android.content.Context;

import com.lanvifen.http.common.HttpProxy;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HttpProxy 的 okhttp 实现，响应缓存在应用缓存目录
 */
public class OkGoWrapper implements HttpProxy.HttpClient {

    private final OkHttpClient client;

    public OkGoWrapper(Context context) {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .cache(new Cache(new File(context.getCacheDir(), "okgo"), 10 * 1024 * 1024))
                .build();
    }

    @Override
    public void request(String method, String url, Map<String, String> headers, Map<String, String> params, final HttpProxy.HttpCallback callback) {
        Request.Builder builder = new Request.Builder();
        HttpUrl httpUrl = HttpUrl.parse(url);
        // An unparseable URL fails at once with -1 on the caller's thread, before anything is
        // queued.
        if (httpUrl == null) {
            callback.onFailure(-1, "bad url: " + url);
            return;
        }
        // The method is compared without case: "get" puts params in the query string, while "post"
        // or "put" sends them as form fields, with the method upper-cased for OkHttp.
        if ("GET".equalsIgnoreCase(method)) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            builder.url(urlBuilder.build()).get();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            builder.url(httpUrl).method(method.toUpperCase(), form.build());
        }
        // header() replaces an earlier value of the same name, so each map entry sets rather than
        // adds a header.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Connection failures and calls cancelled by release arrive here with -1; a null
                // message becomes the text "null".
                callback.onFailure(-1, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so failing responses pass their body
                // as the message.
                String body = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful()) {
                    callback.onSuccess(response.code(), body);
                } else {
                    callback.onFailure(response.code(), body);
                }
                response.close();
            }
        });
    }

    @Override
    public void release() {
        client.dispatcher().cancelAll();
    }
}
