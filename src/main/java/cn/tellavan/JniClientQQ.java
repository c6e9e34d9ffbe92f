/*
 * Loads a native library when the class initializes and declares one native method backed by it.
 */
package cn.tellavan;

import android.content.Context;

public class JniClientQQ {

    public static int version = 1;

    static {
        // A failed load is swallowed here, so a later MDString call throws UnsatisfiedLinkError
        // instead of the class failing to load.
        try {
            System.loadLibrary("QQMMANDKSignature");
        } catch (Throwable e) {

        }
    }

    public static native String MDString(String url, Context context, String timeout);

}
