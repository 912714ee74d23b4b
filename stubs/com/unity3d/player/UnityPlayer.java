// Stand-in for the Unity engine's UnityPlayer, which can't be had here: only the members that the
// plug-in calls. A message to a GameObject is logged as Unity would hand it to the object's method.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
