/*
 * Abstract page container that a subclass backs with a concrete web engine. The bridge registers
 * itself through addJavascriptInterface and replies through send, which builds a call to a page
 * function and runs it on the main thread. Load events reach webViewListener, and notifyLoadStart
 * filters the app-started loads.
 */
package com.lanvifen.ekwplugins.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.json.JSONObject;

/**
 * 带 JS 桥的网页容器。send(name, data) 调用页面的全局函数 name：
 * data 为对象或数组字面量时原样传入，其他文本作为字符串传入，为空时不带参数。
 */
public abstract class EkwWebViewBase extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected EkwSimpleWebViewListener webViewListener;

    public EkwWebViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void loadURL(String url);

    /**
     * 加载 HTML 文本
     */
    public abstract void loadData(String data);

    public abstract void reload();

    public abstract void stopLoad();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void clearData();

    public abstract void onDestroy();

    protected abstract void evaluateJavascript(String script);

    protected abstract void addJavascriptInterface(Object object, String name);

    protected abstract void removeJavascriptInterface(String name);

    public void setWebViewListener(EkwSimpleWebViewListener listener) {
        webViewListener = listener;
    }

    public void send(String event) {
        send(event, "");
    }

    /**
     * 可在任意线程调用，在主线程执行
     */
    public void send(String event, String data) {
        // Examples: data {"a":1} gives cb({"a":1}); data hello gives cb("hello"); null or blank
        // data gives cb().
        String arg = data == null ? "" : data.trim();
        if (!arg.isEmpty() && !arg.startsWith("{") && !arg.startsWith("[")) {
            // Quoting turns plain text into a JavaScript string literal, with quotes and line
            // breaks escaped.
            arg = JSONObject.quote(data);
        }
        final String script = event + "(" + arg + ")";
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script);
            }
        };
        // On the main thread the script runs at once; from other threads it is posted, so calls
        // from one thread keep their order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * 由应用发起的加载（不含 javascript: 和空地址）通知 onLoadStart
     */
    protected void notifyLoadStart(String url) {
        // javascript: URLs run script instead of loading a page, so they are not reported.
        if (webViewListener != null && !TextUtils.isEmpty(url) && !url.startsWith("javascript:")) {
            webViewListener.onLoadStart(this, url);
        }
    }
}
