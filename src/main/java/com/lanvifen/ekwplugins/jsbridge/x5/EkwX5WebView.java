/*
 * Implements the page container on the X5 WebView, which fills the whole frame. Loads, reloads,
 * lifecycle calls and script evaluation are passed straight to the inner view. Engine callbacks
 * from its WebViewClient and WebChromeClient are forwarded to webViewListener, with this container
 * as the source. The bridge reaches the inner view only through the protected
 * addJavascriptInterface and evaluateJavascript overrides.
 */
package com.lanvifen.ekwplugins.jsbridge.x5;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.lanvifen.ekwplugins.jsbridge.EkwWebViewBase;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * X5 内核的网页容器；X5 内核不可用时 X5 WebView 自动使用系统 WebView
 */
public class EkwX5WebView extends EkwWebViewBase {

    private final WebView webView;

    public EkwX5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The inner view is created from the same context and sized MATCH_PARENT, so it fills this
        // frame.
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the bridge and for send to work; DOM storage enables
        // localStorage for pages.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // webViewListener is read on each callback, so the listener can be set or replaced
                // at any time, including after loading has begun.
                if (webViewListener != null) {
                    webViewListener.onPageStarted(EkwX5WebView.this, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (webViewListener != null) {
                    webViewListener.onPageFinished(EkwX5WebView.this, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (webViewListener != null) {
                    webViewListener.onReceivedError(EkwX5WebView.this, errorCode, description, failingUrl);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (webViewListener != null) {
                    webViewListener.onProgressChanged(EkwX5WebView.this, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (webViewListener != null) {
                    webViewListener.onReceiveTitle(EkwX5WebView.this, title);
                }
            }
        });
    }

    @Override
    public void loadURL(String url) {
        // The listener is notified before the load is handed to the engine.
        notifyLoadStart(url);
        webView.loadUrl(url);
    }

    @Override
    public void loadData(String data) {
        // Here the HTML text itself is what onLoadStart receives as its url.
        notifyLoadStart(data);
        // A null base URL and a null history URL are passed, with the content treated as UTF-8
        // HTML.
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    @Override
    public void reload() {
        webView.reload();
    }

    @Override
    public void stopLoad() {
        webView.stopLoading();
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    @Override
    public void onPause() {
        webView.onPause();
    }

    @Override
    public void clearData() {
        // Passing true also removes disk-cached files, not only the in-memory cache.
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
    }

    @Override
    public void onDestroy() {
        // The view is detached before it is destroyed; after this the container must not be used
        // again.
        removeView(webView);
        webView.destroy();
    }

    @Override
    protected void evaluateJavascript(String script) {
        // The script's return value is discarded because no result callback is passed.
        webView.evaluateJavascript(script, null);
    }

    @Override
    protected void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    protected void removeJavascriptInterface(String name) {
        webView.removeJavascriptInterface(name);
    }
}
