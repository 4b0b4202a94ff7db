/*
 * Wraps one process-wide OkHttpClient and runs RequestCall objects on it, handing the outcome back
 * through a Callback. The GetBuilder and PostFormBuilder returned by get() and post() build a
 * RequestCall, whose execute calls back into execute here. On OkHttp's response thread the body is
 * parsed with parseNetworkResponse, then onResponse and onAfter are posted to the main-thread
 * handler. Network failures, non-2xx codes, parse errors and calls cancelled during parsing all
 * end in sendFailResultCallback, which chooses between onCancel and onError.
 */
package com.lanvifen.race.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.lanvifen.race.http.okhttp.builder.GetBuilder;
import com.lanvifen.race.http.okhttp.builder.PostFormBuilder;
import com.lanvifen.race.http.okhttp.callback.Callback;
import com.lanvifen.race.http.okhttp.request.RequestCall;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * One shared OkHttpClient. Requests run on OkHttp's threads; every callback except onBefore and
 * parseNetworkResponse is delivered on the main thread.
 */
public class OkHttpUtils {
    private static volatile OkHttpUtils instance;
    private final OkHttpClient okHttpClient;
    /**
     * Bound to the main looper, so every Runnable posted here runs on the UI thread; FileCallBack
     * posts its progress updates through it too.
     */
    private final Handler delivery = new Handler(Looper.getMainLooper());

    private OkHttpUtils(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient == null ? new OkHttpClient() : okHttpClient;
    }

    /**
     * The first call wins: a client passed in later is ignored and the existing instance is
     * returned. Passing null, or arriving here first through getInstance, gives a default
     * OkHttpClient.
     */
    public static synchronized OkHttpUtils initClient(OkHttpClient okHttpClient) {
        if (instance == null) {
            instance = new OkHttpUtils(okHttpClient);
        }
        return instance;
    }

    public static OkHttpUtils getInstance() {
        return initClient(null);
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public Handler getDelivery() {
        return delivery;
    }

    public void execute(RequestCall requestCall, final Callback callback) {
        // Read once before enqueueing, so every callback of this request receives the same id.
        final int id = requestCall.getOkHttpRequest().getId();
        requestCall.getCall().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendFailResultCallback(call, e, callback, id);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException so that it takes the error path; a
                    // 404, for example, reaches onError as "HTTP 404 " followed by the server's
                    // reason text.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + response.message());
                    }
                    final Object result = callback.parseNetworkResponse(response, id);
                    // Checked after parsing because cancel() can arrive while the body is being
                    // read; throwing here sends the call to sendFailResultCallback, which then
                    // reports onCancel.
                    if (call.isCanceled()) {
                        throw new IOException("Canceled");
                    }
                    delivery.post(() -> {
                        callback.onResponse(result, id);
                        callback.onAfter(id);
                    });
                } catch (Exception e) {
                    sendFailResultCallback(call, e, callback, id);
                } finally {
                    // Closed on every path, including after a successful parse, because the body
                    // is no longer needed once parseNetworkResponse has returned.
                    response.close();
                }
            }
        });
    }

    private void sendFailResultCallback(final Call call, final Exception e, final Callback callback, final int id) {
        delivery.post(() -> {
            // Cancellation is checked when the result is delivered, so a call cancelled after an
            // I/O failure is reported as cancelled; onAfter runs in either case.
            if (call.isCanceled()) {
                callback.onCancel(call.request(), id);
            } else {
                callback.onError(call, e, id);
            }
            callback.onAfter(id);
        });
    }
}
