/*
 * Wraps android.util.Log with one process-wide level threshold and prefixes every tag with
 * "Growthy/". The threshold starts at NONE, so nothing is logged until setLoggingLevel lowers it;
 * DEBUG, INFO and ERROR use the same numbers as Android's Log levels.
 */
package com.linecorp.common.android.growthy.util;

import android.util.Log;

public class GLog {

    public static final String GROWTHY_TAG = "Growthy/";

    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int ERROR = 6;
    public static final int NONE = 8;

    private static int mLoggingLevel = NONE;

    private GLog() {
    }

    /**
     * Any int is accepted; for example, 0 lets all three levels through, and NONE or higher blocks
     * them all.
     */
    public static void setLoggingLevel(final int LoggingLevel){
        mLoggingLevel = LoggingLevel;
    }

    public static int getLoggingLevel(){
        return mLoggingLevel;
    }

    /**
     * The tag plays no part; only the level is compared with the threshold.
     */
    public static boolean isLoggable(String tag, int level) {
        /*
         * DEBUG < INFO < ERROR < NONE. A message is logged when its level is
         * at or above mLoggingLevel, so NONE disables all logging.
         */
        return level >= mLoggingLevel;
    }

    /**
     * Returns Log's result when the message is logged and -1 when it is filtered. Example: tag
     * "UUIDManager" is logged as "Growthy/UUIDManager".
     */
    public static int d(String tag, String msg) {
        return isLoggable(tag, DEBUG) ? Log.d(GROWTHY_TAG + tag, msg) : -1;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return isLoggable(tag, DEBUG) ? Log.d(GROWTHY_TAG + tag, msg, tr) : -1;
    }

    public static int i(String tag, String msg) {
        return isLoggable(tag, INFO) ? Log.i(GROWTHY_TAG + tag, msg) : -1;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return isLoggable(tag, INFO) ? Log.i(GROWTHY_TAG + tag, msg, tr) : -1;
    }

    public static int e(String tag, String msg) {
        return isLoggable(tag, ERROR) ? Log.e(GROWTHY_TAG + tag, msg) : -1;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return isLoggable(tag, ERROR) ? Log.e(GROWTHY_TAG + tag, msg, tr) : -1;
    }
}
