/*
 * A process-wide singleton holds one HttpClient: request forwards each call to it, and release
 * calls the client's release and drops it. Before initClient, or after release, request fails at
 * once through the callback with code -1 on the caller's thread.
 */
package com.lanvifen.http.common;

import java.util.Map;

/**
 * 网络请求代理：H5 通过 JS 桥发起的请求经此交给 initClient 设置的客户端
 */
public class HttpProxy {

    public interface HttpClient {
        /**
         * @param method GET 时参数拼在地址上，其他方法以表单提交
         */
        void request(String method, String url, Map<String, String> headers, Map<String, String> params, HttpCallback callback);

        void release();
    }

    /**
     * 在请求线程回调
     */
    public interface HttpCallback {
        void onSuccess(int code, String body);

        /**
         * @param code HTTP 状态码，网络错误时为 -1
         */
        void onFailure(int code, String msg);
    }

    private static final HttpProxy instance = new HttpProxy();
    private HttpClient client;

    public static HttpProxy getInstance() {
        return instance;
    }

    public void initClient(HttpClient client) {
        this.client = client;
    }

    public void request(String method, String url, Map<String, String> headers, Map<String, String> params, HttpCallback callback) {
        if (client == null) {
            // Using -1, the network-error code, lets callers handle a missing client like a failed
            // connection.
            callback.onFailure(-1, "HttpProxy: no client");
        } else {
            client.request(method, url, headers, params, callback);
        }
    }

    public void release() {
        if (client != null) {
            client.release();
            client = null;
        }
    }
}
