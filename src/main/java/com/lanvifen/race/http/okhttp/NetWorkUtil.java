/*
 * Keeps a static flag telling whether the internet is reachable and, after a reported failure,
 * checks again by running the system ping once on a background thread. handleNetworkResult is the
 * entry point: success sets the flag and drops the handler and any pending probe, while failure
 * clears the flag, creates a PingHandler if needed and posts a probe at most once per
 * PING_INTERVAL. A failed probe posts itself again after PING_INTERVAL until one succeeds or a
 * success report removes it. mAppContext is set on the first call to handleNetworkResult or
 * isInternetConnected and serves as the lock shared with the probe. Other helpers describe the
 * connection type, bucket response times and spot network exceptions in error text.
 */
package com.lanvifen.race.http.okhttp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;

public class NetWorkUtil {
    private static final String PING_ADDRESS = "mapi.app.example";
    /**
     * Millisecond thresholds used by CaluDuration.
     */
    public static final long ONE_SECONDS = 1000;
    public static final long HALF_SECONDS = 500;
    public static final long ALMOST_FIFTEEN_SECONDS = 14000;
    /**
     * In milliseconds; the minimum gap between probes started by handleNetworkResult and the delay
     * before a failed probe retries.
     */
    private static final int PING_INTERVAL = 60000;//ping检查的时间间隔

    /**
     * Written by caller threads and read by the ping thread, hence volatile. mIsPinging keeps
     * probes from overlapping.
     */
    private static volatile PingHandler mHandler;//ping的handler
    private static volatile boolean mIsPinging;//是否正在ping
    private static long mLastPingTime;//最后一次ping的时间
    /**
     * Starts true, so isInternetConnected reports a connection until a failure is reported.
     */
    private static volatile boolean mIsInternetAvailable = true;//判断网络是否可用

    private static Context mAppContext;//记录上下文，防止传入的activity被杀死,导致无法重ping后内部类无法运行


    //定义ping请求线程
    private static final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // A probe runs only if none is running, the device has a connected Wi-Fi or mobile
            // network, and the handler's context has not been garbage collected; otherwise the
            // task ends without posting again.
            if (!mIsPinging && NetWorkUtil.checkNetWork(mAppContext) && mHandler.isContextExist()) {
                synchronized (mAppContext) {
                    // The ping runs on its own thread because waitFor blocks until the process
                    // exits.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mIsPinging = true;
                            Runtime runtime = Runtime.getRuntime();
                            Process p = null;
                            try {
                                // "-c 1" sends a single packet; an exit status of 0 counts as
                                // reachable and any other status as unreachable.
                                p = runtime.exec("/system/bin/ping -c 1 " + PING_ADDRESS);
                                int status = p.waitFor();
                                if (status == 0) {
                                    mIsInternetAvailable = true;
                                } else {
                                    mIsInternetAvailable = false;
                                }
                            } catch (Exception e) {
                                // Any failure to start or wait for the process counts as
                                // unreachable.
                                mIsInternetAvailable = false;
                            } finally {
                                if (p != null) {
                                    p.destroy();
                                }
                            }
                            // On failure the ping task is posted to the handler again after
                            // PING_INTERVAL. A success stops the retries.
                            if (!mIsInternetAvailable) {
                                // A local copy is used because handleNetworkResult(true) can set
                                // mHandler to null at the same time.
                                PingHandler handler = mHandler;
                                if (handler != null) {
                                    handler.postDelayed(mRunnable, PING_INTERVAL);
                                }
                            }
                            mIsPinging = false;
                        }
                    }).start();
                }
            }
        }
    };


    /**
     * 检查网络环境
     */
    public static boolean checkNetWork(Context context) {
        // True only when the active network is a connected Wi-Fi or mobile network; any other
        // network type gives false.
        return isWifi(context) || isMobile(context);
    }

    /**
     * 判断是否是WiFi网络
     */
    public static boolean isWifi(Context context) {
        boolean isWifi = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which the check below
        // handles.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWifi = activeNetInfo.isConnected();
        }
        return isWifi;
    }

    /**
     * 判断网络是否是手机网络
     */
    public static boolean isMobile(Context context) {
        boolean isMobile = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            isMobile = activeNetInfo.isConnected();
        }
        return isMobile;
    }

    /**
     * get AvtiveNetworkInfo
     *
     * @param context 活动对象
     * @return 当前网络类型
     */
    public static String getNetworkString(
            Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null || !activeNetInfo.isConnected()
                || !activeNetInfo.isAvailable()) {
            return "No network";
        }

        if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            int subType = activeNetInfo.getSubtype();
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_GPRS: // 联通2g
                case TelephonyManager.NETWORK_TYPE_EDGE: // 移动2g
                    return "联通/移动2G " + subType;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case 15:
                    return "联通3G " + subType;
                case TelephonyManager.NETWORK_TYPE_LTE: // LTE是3g到4g的过渡，是3.9G的全球标准
                    return "联通/移动4G " + subType;
                case TelephonyManager.NETWORK_TYPE_CDMA: // 电信2g
                    return "电信2G " + subType;
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // 电信3g
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case 12:
                    return "电信3G " + subType;
                default:
                    return "Mobile Network: " + subType;

            }// end switch
        }
        return "network " + activeNetInfo.getType();
    }

    /**
     * 整理网络的结果
     *
     * @param ret 网络结果
     */
    public static void handleNetworkResult(Context context, boolean ret) {
        // The first context seen is kept as its application context and is never replaced.
        if (mAppContext == null) {
            mAppContext = context.getApplicationContext();
        }
        if (ret) {
            mIsInternetAvailable = true;
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnable);
                mHandler = null;
            }
        } else {
            mIsInternetAvailable = false;
            // A handler whose weak context has been collected is replaced, since the probe would
            // otherwise skip itself.
            if (mHandler == null || !mHandler.isContextExist()) {
                mHandler = new PingHandler(context);
            }

            long currentT = System.currentTimeMillis();
            // mLastPingTime starts at 0, so the first failure always probes. A failure at 100000
            // after a probe at 50000 sees a gap of 50000, which is under 60000, so no new probe is
            // posted.
            if (currentT - mLastPingTime >= PING_INTERVAL) {//只有时间间隔符合一定规范才进行重新连接
                mLastPingTime = currentT;
                mHandler.removeCallbacks(mRunnable);//消除上一次任务
                mHandler.post(mRunnable);//发送当前任务
            }
        }
    }

    /**
     * 获取网络状态
     *
     * @return True有网络
     */
    public static boolean isInternetConnected(Context context) {
        if (mAppContext == null) {
            mAppContext = context.getApplicationContext();
        }
        synchronized (mAppContext) {
            return mIsInternetAvailable;
        }
    }

    //计算网络请求的时间段
    public static String CaluDuration(int resp_time) {
        if (resp_time <= HALF_SECONDS) {
            return "0-0.5s";
        } else if (resp_time <= ONE_SECONDS) {
            return "0.5-1s";
        } else if (resp_time > ALMOST_FIFTEEN_SECONDS) {
            return "15s+";
        } else {
            int start = resp_time / (int) ONE_SECONDS;
            int end = start + 1;
            return Integer.toString(start) + "-" + Integer.toString(end) + "s";
        }
    }

    //判断异常中是否包含网络错误
    public static boolean isNetworkError(String errMessage) {
        boolean isNetworkErr = false;
        if (errMessage.contains("SocketTimeoutException")) {
            isNetworkErr = true;
        }

        if (errMessage.contains("SocketException")) {
            isNetworkErr = true;
        }
        if (errMessage.contains("UnknownHostException")) {
            isNetworkErr = true;
        }
        return isNetworkErr;
    }


    /**
     * Holds the context only weakly, so a pending probe does not keep it alive; isContextExist
     * reports whether it has been collected.
     */
    private static class PingHandler extends Handler {

        private final WeakReference<Context> mContext;

        public PingHandler(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        public boolean isContextExist() {
            return mContext.get() != null;
        }
    }
}
