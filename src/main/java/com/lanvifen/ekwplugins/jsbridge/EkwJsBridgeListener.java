package com.lanvifen.ekwplugins.jsbridge;

/**
 * 页面事件先交给 customizedLocalEvent，返回 false 时由 EkwJsBridge 自己处理
 */
public interface EkwJsBridgeListener {

    boolean customizedLocalEvent(String event, String data);

    /**
     * @param result       回给页面的 JSON
     * @param responseBody 服务器返回的原文
     * @param parseTime    请求耗时，毫秒
     */
    void onNetProxySuccess(String url, String result, String responseBody, long parseTime);

    void onNetProxyFailed(String url, String result, int visitMax, String msg, long parseTime);
}
