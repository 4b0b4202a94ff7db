package com.lanvifen.race.utils;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Network speed sampler: once a second it posts this app's download speed in kB/s (a Long) to
 * the handler as message 1003. It runs on the handler, so removing the handler's callbacks stops
 * it.
 */
public class NetSpeedSampler implements Runnable {
    private static final int MSG_UPDATE_TEXT = 1003;
    private static final long PERIOD_MS = 1000;

    private final Handler handler;
    private final int uid;
    private long lastBytes, lastTime;

    public NetSpeedSampler(Context context, Handler handler) {
        this.handler = handler;
        this.uid = context.getApplicationInfo().uid;
    }

    /**
     * Starts sampling.
     */
    public void start() {
        lastBytes = TrafficStats.getUidRxBytes(uid);
        lastTime = SystemClock.elapsedRealtime();
        handler.postDelayed(this, PERIOD_MS);
    }

    @Override
    public void run() {
        long bytes = TrafficStats.getUidRxBytes(uid);
        long now = SystemClock.elapsedRealtime();
        long kbPerSecond = Math.max(0, bytes - lastBytes) * 1000 / Math.max(1, now - lastTime) / 1024;
        lastBytes = bytes;
        lastTime = now;
        handler.obtainMessage(MSG_UPDATE_TEXT, kbPerSecond).sendToTarget();
        handler.postDelayed(this, PERIOD_MS);
    }
}
