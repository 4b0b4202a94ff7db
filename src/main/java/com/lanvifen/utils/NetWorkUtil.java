/*
 * Reports whether an active Wi-Fi or mobile network is connected, and holds a ping task that
 * checks whether one host can be reached, off the calling thread. pingTask reads the static
 * context and pingHandler. It starts a ping thread when no ping is in flight, the network is up
 * and the handler's context is still reachable. The outcome is recorded in pingSuccess.
 */
package com.lanvifen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.lang.ref.WeakReference;

public class NetWorkUtil {
    /**
     * Volatile because the ping thread writes these flags while other threads read them.
     */
    private static volatile boolean pingSuccess = true;
    private static volatile boolean pinging = false;
    private static Context context;
    private static PingHandler pingHandler;
    private static final Runnable pingTask = new Runnable() {
        @Override
        public void run() {
            if (!pinging && isNetworkConnected(context) && pingHandler.isContextAlive()) {
                synchronized (context) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pinging = true;
                            Runtime runtime = Runtime.getRuntime();
                            try {
                                // Sends a single echo request. Exit code 0 counts as reachable;
                                // any other code, or an exception, counts as unreachable.
                                Process ping_site = runtime.exec("/system/bin/ping -c 1 mapi.example");
                                int isSuccess = ping_site.waitFor();
                                if (isSuccess == 0) {
                                    pingSuccess = true;
                                } else {
                                    pingSuccess = false;
                                }
                            } catch (Exception e) {
                                pingSuccess = false;
                            }
                            // On failure this thread body itself is posted with a 60-second delay.
                            // The retry therefore runs on the handler's thread and skips the outer
                            // checks.
                            if (!pingSuccess && pingHandler != null)
                                pingHandler.postDelayed(this, 60000);
                            pinging = false;
                        }
                    }).start();

                }
            }
        }
    };

    public static boolean isNetworkConnected(Context context) {
        // True when either check passes. An active network of any other type, such as Ethernet,
        // counts as disconnected.
        return !(!isWifiConnected(context) && !isMobileConnected(context));
    }

    /**
     * 判断Wifi是否连接状态
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * 判断移动网络是否连接状态
     */
    public static boolean isMobileConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * 以弱引用持有 Context
     */
    private static class PingHandler extends Handler {
        /**
         * The weak reference lets the context be collected while the handler lives, and
         * isContextAlive turns false after that.
         */
        private final WeakReference<Context> contextRef;

        public PingHandler(Context context) {
            contextRef = new WeakReference<>(context);
        }

        public boolean isContextAlive() {
            return contextRef.get() != null;
        }
    }
}
