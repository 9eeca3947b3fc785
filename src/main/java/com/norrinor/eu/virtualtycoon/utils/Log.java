/*
 * Wraps android.util.Log so that debug, error, verbose and warning messages are written only when
 * the package is flagged debuggable, with every tag prefixed by the app name.
 */
package com.norrinor.eu.virtualtycoon.utils;

/**
 * It is not a good idea to log everything in production
 *
 */
public class Log {

    /**
     * Each call asks Config.isDebuggable, which queries the package manager again.
     */
    public static void d(String tag, String msg) {
        if (Config.isDebuggable()) {
            android.util.Log.d("VirtualTycoon: " + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (Config.isDebuggable()) {
            android.util.Log.e("VirtualTycoon: " + tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (Config.isDebuggable()) {
            android.util.Log.v("VirtualTycoon: " + tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (Config.isDebuggable()) {
            android.util.Log.w("VirtualTycoon: " + tag, msg);
        }
    }
}
