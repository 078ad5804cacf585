/*
 * Forwards to android.util.Log. log writes at debug level and info and error at their own levels,
 * and the one-argument log uses the fixed tag.
 */
package com.zennolix.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. Messages without a tag go under TAG.
 */
public class Logger {

    private static final String TAG = "Logger";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
