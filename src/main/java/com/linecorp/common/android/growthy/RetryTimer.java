package com.linecorp.common.android.growthy;

import com.linecorp.common.android.growthy.util.GLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a retry task after a delay in seconds that grows with each retry, up to maxDelay, and
 * stops scheduling after maxRetries tasks until cancel() starts it over.
 */
class RetryTimer {
    private static final String TAG = RetryTimer.class.getSimpleName();

    enum IncreaseMode {
        ADD, MUL
    }

    private final int mInitialDelay;
    private final int mIncrease;
    private final IncreaseMode mMode;
    private final int mMaxDelay;
    private final int mMaxRetries;

    private int mDelay;
    private int mRetries = 0;
    private Timer mTimer = null;

    RetryTimer(int delay, int increase, IncreaseMode mode, int maxDelay, int maxRetries) {
        mInitialDelay = delay;
        mIncrease = increase;
        mMode = mode;
        mMaxDelay = maxDelay;
        mMaxRetries = maxRetries;
        mDelay = delay;
    }

    /**
     * Schedules the task once after the current delay, then grows the delay.
     */
    public synchronized void setRetryTask(TimerTask task) {
        if (mRetries >= mMaxRetries) {
            GLog.e(TAG, "No more retries after " + mRetries);
            return;
        }

        if (mTimer == null) {
            mTimer = new Timer(true);
        }
        GLog.d(TAG, "retry " + (mRetries + 1) + " in " + mDelay + "s");
        mTimer.schedule(task, mDelay * 1000L);
        mRetries++;

        mDelay = (mMode == IncreaseMode.ADD) ? mDelay + mIncrease : mDelay * mIncrease;
        if (mDelay > mMaxDelay) {
            mDelay = mMaxDelay;
        }
    }

    /**
     * Drops the pending task and resets the delay and the retry count.
     */
    public synchronized void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mDelay = mInitialDelay;
        mRetries = 0;
    }
}
