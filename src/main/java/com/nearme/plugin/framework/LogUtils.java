package com.nearme.plugin.framework;

import android.util.Log;

/**
 * The SDK's logging, silent unless logInit switched debug on.
 */
public final class LogUtils {
    public static boolean sDebug = false;
    private static String sTag;

    public static void logInit(boolean debug, String tag) {
        sDebug = debug;
        sTag = tag;
    }

    public static void log(String tag, String msg) {
        if (sDebug) {
            Log.d(sTag, tag + ": " + msg);
        }
    }
}
