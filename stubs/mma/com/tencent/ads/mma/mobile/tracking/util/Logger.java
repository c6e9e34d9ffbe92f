package com.tencent.ads.mma.mobile.tracking.util;

/**
 * Stand-in for the MMA tracking SDK's logger, which no registry serves: only the member that the
 * library calls.
 */
public class Logger {
    public static boolean DEBUG_LOG = false;
}
