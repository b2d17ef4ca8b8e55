/*
 * Writes the keyboard's errors, with their stack traces, and its warnings to the Android log under
 * one fixed tag.
 */
package com.talrera.inputmethod.latin;

import android.util.Log;

public class LatinImeLogger {
    private static final String TAG = "OpenSplitKeyboard:LatinImeLogger";

    public static void logOnException(String metaData, Throwable e) {
        Log.e(TAG, metaData, e);
    }

    public static void logOnWarning(String warning) {
        Log.w(TAG, warning);
    }
}
