/*
 * Static pass-throughs to android.util.Log: each method hands its tag, message and any throwable
 * unchanged to the Log method of the same level, and the private constructor keeps the class from
 * being instantiated.
 */
package com.qualcomm.qti.xrwifi;

import android.util.Log;

/**
 * Logging for the service, written to android.util.Log.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
