/*
 * Runnable demo that plays Unity's side against the plug-in under Robolectric. It sets up the
 * TWM_IAPTool activity, vibrates for the seconds property, calls Pay once for each comma-separated
 * content id and then Logout. After each call it prints the Unity messages and the alert that call
 * produced. printedLogs counts the log lines already printed and printedAlert keeps the last
 * dialog shown, so only new output appears.
 */
package plugin.risingwin.com.androidplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part and no more, with Robolectric as the Android host. An empty content
 * id takes the error path.
 * mvn -q test -Dtest=UnityHostExample -Dseconds=0.25 -Dcontent=gem100,,gem200 -Dextra=order-7
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private int printedLogs;
    private AlertDialog printedAlert;

    @Test
    public void run() {
        // After setup, UnityPlayer.currentActivity is the activity that the calls below use.
        Robolectric.buildActivity(TWM_IAPTool.class).setup();

        VibrateTool.Vibrate(Float.parseFloat(System.getProperty("seconds", "0.25")));
        Vibrator vibrator = UnityPlayer.currentActivity.getSystemService(Vibrator.class);
        System.out.println("Vibrate: the device vibrated " + shadowOf(vibrator).getMilliseconds() + " ms");

        // Limit -1 keeps empty entries, so gem100,,gem200 calls Pay with an empty id in the
        // middle; the default makes one call with gem100.
        for (String contentID : System.getProperty("content", "gem100").split(",", -1)) {
            System.out.println("Pay(" + contentID + ")");
            TWM_IAPTool.Pay(contentID, System.getProperty("extra", ""));
            printWhatUnityGot();
        }
        System.out.println("Logout()");
        TWM_IAPTool.Logout();
        printWhatUnityGot();
    }

    private void printWhatUnityGot() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printedLogs < logs.size(); printedLogs++) {
            System.out.println("  UnitySendMessage " + logs.get(printedLogs).msg);
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog keeps returning the same dialog until a new one is shown, so
        // comparing with printedAlert prints each dialog only once.
        if (alert != null && alert != printedAlert) {
            printedAlert = alert;
            System.out.println("  alert [" + shadowOf(alert).getTitle() + "] " + shadowOf(alert).getMessage());
        }
    }
}
