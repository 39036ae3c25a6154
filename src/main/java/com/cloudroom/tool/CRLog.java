/*
 * Each level method passes its text through format and hands the result to the matching
 * android.util.Log call, so all three share the one tag.
 */
package com.cloudroom.tool;

import android.util.Log;

/**
 * The project's logging: a plain message, or a printf-style format with its arguments, written to
 * android.util.Log under one tag.
 */
public class CRLog {
    private final static String TAG = "CRLog";

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void w(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is logged as given, so a message such as "100%" is never
        // parsed as a format, where String.format would throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
