/*
 * Sends one heartbeat through the context's ServerCommunicater as soon as start() is called, then
 * again every 60 seconds from a Timer thread until suspend() cancels it. start() and suspend() are
 * both synchronized on the scheduler, so they don't interleave on the single timer field.
 * Heartbeat results are only logged.
 */
package com.linecorp.common.android.growthy;

import com.linecorp.common.android.growthy.util.GLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends a heartbeat when started and then every HEARTBEAT_PERIOD_SECONDS until suspended.
 */
class HBScheduler {
    private static final String TAG = HBScheduler.class.getSimpleName();

    private static final long HEARTBEAT_PERIOD_SECONDS = 60;

    private GrowthyContext mContext;
    private Timer mTimer = null;

    HBScheduler(GrowthyContext context) {
        this.mContext = context;
    }

    /**
     * A second start restarts the period from now.
     */
    public synchronized void start() {
        // Cancelling first means a second start() replaces the running timer instead of leaving
        // two timers sending.
        suspend();
        sendHeartbeat();

        // A daemon timer thread does not keep the JVM alive on its own.
        mTimer = new Timer(true);
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, HEARTBEAT_PERIOD_SECONDS * 1000, HEARTBEAT_PERIOD_SECONDS * 1000);
    }

    public synchronized void suspend() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void sendHeartbeat() {
        mContext.getServerCommunicater().sendHeartbeat(new ServerCommunicater.Listener() {
            @Override
            public void onResultServer(InputStream data, int retCode, Exception e) {
                // Only HTTP 200 counts as success. Any other status, and the -1 given when the
                // request fails, logs NG.
                if (retCode == HttpURLConnection.HTTP_OK) {
                    GLog.i(TAG, "sendHeartbeat OK");
                } else {
                    GLog.e(TAG, "sendHeartbeat NG");
                }
            }
        });
    }
}
