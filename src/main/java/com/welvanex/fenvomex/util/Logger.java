/*
 * Sends debug messages to Logcat, gated by a compile-time flag.
 */
package com.welvanex.fenvomex.util;

import android.util.Log;

public class Logger {
    private static final boolean DEBUGGABLE = true;

    public static void log(String tag, String message) {
        if (DEBUGGABLE) {
            Log.d(tag, message);
        }
    }

}
