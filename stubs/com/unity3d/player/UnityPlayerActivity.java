// Stand-in for the Unity engine's UnityPlayerActivity, which can't be had here: it only makes
// itself UnityPlayer.currentActivity, as Unity's does when it starts.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
