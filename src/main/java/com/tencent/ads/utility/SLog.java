/*
 * Wraps android.util.Log for debug, error, info, verbose and warning output, and each call is
 * dropped unless the package-visible flag enableLog is true. Tags are AD_TAG followed by the
 * caller's tag, or AD_TAG alone in the forms without a tag, so all of this output can be filtered
 * by that prefix.
 */
package com.tencent.ads.utility;

import android.util.Log;

/**
 * debug工具类
 */
public class SLog {
    private static final String AD_TAG = "TENCENT_AD_";
    /**
     * Defaults to false and is not final; only code in this package can switch it, and the change
     * applies to every method at once.
     */
    static boolean enableLog = false;

    public static void d(String msg) {
        if (enableLog) {
            Log.d(AD_TAG, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (enableLog) {
            Log.d(AD_TAG + tag, msg);
        }
    }

    public static void e(String msg) {
        if (enableLog) {
            Log.e(AD_TAG, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (enableLog) {
            Log.e(AD_TAG + tag, msg);
        }
    }

    public static void e(String msg, Throwable tr) {
        if (enableLog) {
            Log.e(AD_TAG, msg, tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (enableLog) {
            Log.e(AD_TAG + tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (enableLog) {
            Log.i(AD_TAG + tag, msg);
        }
    }

    public static void i(String msg) {
        if (enableLog) {
            Log.i(AD_TAG, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (enableLog) {
            Log.v(AD_TAG + tag, msg);
        }
    }

    public static void v(String msg) {
        if (enableLog) {
            Log.v(AD_TAG, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (enableLog) {
            Log.w(AD_TAG + tag, msg);
        }
    }

    public static void w(String msg) {
        if (enableLog) {
            Log.w(AD_TAG, msg);
        }
    }

}
