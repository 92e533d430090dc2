/*
 * Writes tagged messages and exception stack traces to the Android log, both gated by one global
 * switch.
 */
package com.valrevio.dimension.log;

import android.util.Log;

public class Logger {

    /**
     * False makes both methods return without writing anything.
     */
    public static boolean loggingEnabled = true;

    public static void log(int priority, String tag, String message) {
        if (!loggingEnabled) {
            return;
        }
        Log.e(tag, message);
    }

    public static void logException(String tag, Exception e) {
        if (!loggingEnabled) {
            return;
        }
        Log.e(tag, Log.getStackTraceString(e));
    }
}
