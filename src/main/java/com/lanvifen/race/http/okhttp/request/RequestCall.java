/*
 * Pairs an OkHttpRequest with the OkHttp Call created for it, so the same object can be executed
 * and later cancelled.
 */
package com.lanvifen.race.http.okhttp.request;

import com.lanvifen.race.http.okhttp.OkHttpUtils;
import com.lanvifen.race.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.Request;

public class RequestCall {
    private final OkHttpRequest okHttpRequest;
    private Call call;

    public RequestCall(OkHttpRequest okHttpRequest) {
        this.okHttpRequest = okHttpRequest;
    }

    /**
     * onBefore runs on the calling thread before the request is queued.
     */
    public void execute(Callback callback) {
        Request request = okHttpRequest.generateRequest();
        // A new Call is created on each execute, so cancel() affects only the most recent one.
        call = OkHttpUtils.getInstance().getOkHttpClient().newCall(request);
        callback.onBefore(request, okHttpRequest.getId());
        OkHttpUtils.getInstance().execute(this, callback);
    }

    public Call getCall() {
        return call;
    }

    public OkHttpRequest getOkHttpRequest() {
        return okHttpRequest;
    }

    /**
     * Before execute runs there is no call yet, so cancelling does nothing.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
