/*
 * Stand-in for the Kiwi SDK, the maker's analytics, billing and promotions library, which can
 * not be had: only the members the app calls, with the data kept on the device.
 */
package com.drabeza.kiwi.sdk.util.log;

import android.util.Log;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Logs a MessageFormat pattern under the tag, prefixed with the calling class. A Throwable given as
 * the last argument is logged with the line instead of being formatted.
 */
public final class KLog {

    private KLog() {
    }

    public static void i(Object source, String tag, String pattern, Object... args) {
        log(Log.INFO, source, tag, pattern, args);
    }

    public static void d(Object source, String tag, String pattern, Object... args) {
        log(Log.DEBUG, source, tag, pattern, args);
    }

    public static void w(Object source, String tag, String pattern, Object... args) {
        log(Log.WARN, source, tag, pattern, args);
    }

    public static void e(Object source, String tag, String pattern, Object... args) {
        log(Log.ERROR, source, tag, pattern, args);
    }

    private static void log(int priority, Object source, String tag, String pattern, Object[] args) {
        Throwable throwable = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String message = "[" + source.getClass().getSimpleName() + "] " + MessageFormat.format(pattern, args);
        if (throwable != null) {
            message += "\n" + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, message);
    }
}
