/*
 * Static logging helpers that send debug and error messages to Android's Log under the single tag
 * TWMLogin.
 */
package com.solnonia.login.utils;

import android.util.Log;

/**
 * 登入程式庫的 log.
 */
public final class L {

    private static final String TAG = "TWMLogin";

    private L() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
