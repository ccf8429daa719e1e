/*
 * Thin wrappers over Log.d: the one-argument and exception forms always use the fixed "mobilebg"
 * tag, while the two-string form lets the caller choose the tag.
 */
package com.landadex.mobilebg.android.utility;

import android.util.Log;

/**
 * Debug logging, written to android.util.Log.
 */
public class Logcat {
    private static final String TAG = "mobilebg";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String message, Exception e) {
        Log.d(TAG, message, e);
    }
}
