/*
 * Vibrates the device for a given number of seconds, converted to milliseconds, so 0.25 seconds
 * becomes 250.
 */
package plugin.risingwin.com.androidplugin;

import android.app.Service;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class VibrateTool extends UnityPlayerActivity {
	public static void Vibrate(float seconds) {
		// The cast truncates, so 0.0015 seconds becomes 1 millisecond.
		long milliseconds = (long)(seconds*1000);
		Vibrator myVibrator = (Vibrator) UnityPlayer.currentActivity.getApplication().getSystemService(Service.VIBRATOR_SERVICE);
		myVibrator.vibrate(milliseconds);
	}
}
