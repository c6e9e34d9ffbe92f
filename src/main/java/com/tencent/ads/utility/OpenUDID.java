/*
 * syncContext loads the id from preferences or, on first use, makes one from a random UUID with
 * the dashes removed (32 hex characters) and saves it. getOpenUDIDInContext returns null until
 * syncContext has run.
 */
package com.tencent.ads.utility;

import java.util.UUID;

/**
 * An id made once on the device and kept in the library's preferences, so that every later call
 * and start gives the same one.
 */
public class OpenUDID {
    private static final String PREF_KEY = "openudid";
    private static String openUDID = null;

    /**
     * Synchronized so that two first calls cannot create two different ids.
     */
    public static synchronized void syncContext() {
        if (openUDID == null) {
            openUDID = Utils.getPreference(PREF_KEY, null);
        }
        if (openUDID == null) {
            openUDID = UUID.randomUUID().toString().replace("-", "");
            Utils.putPreference(PREF_KEY, openUDID);
        }
    }

    public static String getOpenUDIDInContext() {
        return openUDID;
    }
}
