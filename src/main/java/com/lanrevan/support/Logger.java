/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package com.lanrevan.support;

import android.util.Log;

public class Logger {
    private static final String TAG = "LanreVan";

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
