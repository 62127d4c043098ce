// Stand-in for the media SDK (com.tencent.avlab.sdk), which can't be had: only the members the
// code calls, logging through android.util.Log, never in debug mode.
package com.tencent.avlab.sdk;

import android.util.Log;

public final class Platform {
    private static final String TAG = "xcast";

    public static boolean isDebugBuild = false;

    public static boolean debug() {
        return false;
    }

    public static boolean isDebugLevel() {
        return false;
    }

    public static boolean isLogLevel(int level) {
        return false;
    }

    public static void log(int level, String msg) {
        Log.println(level, TAG, msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static String getTrace(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
