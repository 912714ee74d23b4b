/*
 * Shows a one-button alert from any thread by posting the dialog's creation to the activity's UI
 * thread, where runOnUiThread runs it at once if the caller is already on that thread.
 */
package com.solnonia.login.utils;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 登入程式庫的畫面工具.
 */
public final class LoginUtils {

    private LoginUtils() {
    }

    /**
     * 在 activity 的 UI thread 顯示有 OK 按鈕的 AlertDialog; 可從任何 thread 呼叫.
     */
    public static void showAlert(final Activity activity, final String title, final String message) {
        // The dialog must be built on the UI thread, and the null listener on OK just dismisses
        // it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
