/*
 * Receives page-load progress; EkwX5WebView forwards its client events here, with itself as
 * container.
 */
package com.lanvifen.ekwplugins.jsbridge;

import android.view.ViewGroup;

/**
 * 网页加载过程回调，container 为 EkwWebViewBase
 */
public interface EkwSimpleWebViewListener {

    /**
     * 由 loadURL / loadData 发起加载时
     */
    void onLoadStart(ViewGroup container, String url);

    /**
     * Fires for every navigation the engine starts, not only app-started loads.
     */
    void onPageStarted(ViewGroup container, String url);

    void onPageFinished(ViewGroup container, String url);

    void onProgressChanged(ViewGroup container, int newProgress);

    void onReceiveTitle(ViewGroup container, String title);

    void onReceivedError(ViewGroup container, int errorCode, String description, String failingUrl);
}
