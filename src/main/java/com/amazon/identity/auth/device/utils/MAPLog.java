/*
 * Forwards every log call to android.util.Log at info, warning or error level.
 */
package com.amazon.identity.auth.device.utils;

import android.util.Log;

/**
 * The program's log. Formatted variants take String.format patterns.
 */
public final class MAPLog {
    private MAPLog() {
    }

    /**
     * The message is logged as it stands, so a '%' in it needs no escaping.
     */
    public static void i(final String tag, final String message) {
        Log.i(tag, message);
    }

    /**
     * String.format runs before logging, so a pattern that does not match its arguments throws
     * IllegalFormatException in the caller.
     */
    public static void i(final String tag, final String format, final Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void w(final String tag, final String message) {
        Log.w(tag, message);
    }

    /**
     * A call with one string and a Throwable binds here rather than to the varargs overload, so
     * the stack trace is logged.
     */
    public static void w(final String tag, final String message, final Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void w(final String tag, final String format, final Object... args) {
        Log.w(tag, String.format(format, args));
    }

    public static void e(final String tag, final String message) {
        Log.e(tag, message);
    }

    public static void e(final String tag, final String message, final Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void e(final String tag, final String format, final Object... args) {
        Log.e(tag, String.format(format, args));
    }
}
