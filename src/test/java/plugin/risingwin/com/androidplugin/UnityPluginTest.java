/*
 * Robolectric tests of the Unity plug-in. Before each test the TWM_IAPTool activity is set up;
 * VibrateTool, Pay, Logout and the billing callback are then driven directly and checked through
 * what Unity would receive, read back from the log under UnityPlayer.TAG, and through the latest
 * alert dialog. A message arrives as GameObject.method(message), which lastUnityMessage and bill
 * take apart. The tests expect Pay with a content id to end in Cancel with an unpaid bill, and an
 * empty id to end in an error.
 */
package plugin.risingwin.com.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Vibrator;

import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {

    @Before
    public void startAsUnityDoes() {
        Robolectric.buildActivity(TWM_IAPTool.class).setup();
    }

    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Returns only the last message, and fails with an index error if nothing has been sent
        // yet.
        return logs.get(logs.size() - 1).msg;
    }

    private static JSONObject bill(String message) throws Exception {
        // Takes the text between the first ( and the final character, so TWM_Connect.Cancel({...})
        // yields the {...} JSON; this relies on the message ending with ).
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
    }

    private static void assertAlert(String title, String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must still be showing, and both its title and message must match.
        assertTrue(alert.isShowing());
        assertEquals(title, shadowOf(alert).getTitle());
        assertEquals(message, shadowOf(alert).getMessage());
    }

    private static ShadowVibrator vibrator() {
        return shadowOf(UnityPlayer.currentActivity.getSystemService(Vibrator.class));
    }

    @Test
    public void vibrateTakesSecondsAsTruncatedMilliseconds() {
        // 0.2509 s is 250.9 ms, which must be truncated to 250 rather than rounded to 251.
        VibrateTool.Vibrate(0.2509f);

        assertTrue(vibrator().isVibrating());
        assertEquals(250, vibrator().getMilliseconds());
    }

    @Test
    public void vibrationUnderOneMillisecondDoesNothing() {
        // 0.0009 s is 0.9 ms, which truncates to 0, so the expected result is no vibration at all
        // rather than a zero-length one.
        VibrateTool.Vibrate(0.0009f);

        assertFalse(vibrator().isVibrating());
        assertEquals(0, vibrator().getMilliseconds());
    }

    @Test
    public void payHandsTheUnpaidBillToUnityAsCancel() throws Exception {
        // Pay must report before it returns, since the Cancel message is read right after the
        // call.
        TWM_IAPTool.Pay("gem100", "order-7");

        String message = lastUnityMessage();
        assertTrue(message, message.startsWith("TWM_Connect.Cancel("));
        JSONObject bill = bill(message);
        assertEquals("gem100", bill.getString("contentId"));
        assertEquals("order-7", bill.getString("extraInfo"));
        // A paidPrice of 0 together with a non-empty trans_no means the bill is unpaid but still
        // has a transaction number.
        assertEquals(0, bill.getInt("paidPrice"));
        assertFalse(bill.getString("trans_no").isEmpty());
    }

    @Test
    public void payReusesTheSharedGameCash() {
        // Two Pay calls must leave the same TWMGameCash in the shared slot, so the second call
        // reuses the first one's instance.
        TWM_IAPTool.Pay("gem100", "");
        TWMGameCash first = TWMGameCash.getGameCash();
        TWM_IAPTool.Pay("gem200", "");

        assertNotNull(first);
        assertSame(first, TWMGameCash.getGameCash());
    }

    @Test
    public void billingErrorIsShownAndSentToUnity() {
        TWM_IAPTool.Pay("", "order-7");

        // The error code and description are joined by one space, both in the alert and in the
        // Unity message.
        assertAlert("ERROR", "INVALID_CONTENT contentId is empty");
        assertEquals("TWM_Connect.Error(INVALID_CONTENT contentId is empty)", lastUnityMessage());
    }

    @Test
    public void logoutIsShownAndSentToUnity() {
        TWM_IAPTool.Pay("gem100", ""); // the shared TWMGameCash comes from the first Pay
        TWM_IAPTool.Logout();

        assertAlert("LOGOUT_SUCCESS", "LOGOUT_SUCCESS");
        assertEquals("TWM_Connect.LogoutSuccess()", lastUnityMessage());
    }

    @Test
    public void eachResultReachesUnityUnderItsOwnName() throws Exception {
        // Built directly so each Result can be fed to the callback without Pay; the argument order
        // is userId, contentId, contentPrice, paidPrice, trans_no, payType, extraInfo, status.
        BillItem paid = new BillItem("u1", "gem100", 100, 100, "T1", "CARD", "order-7", "PAID");

        // PAY_SUCCESS maps to the PaySuccess method, with the bill sent as JSON.
        TWM_IAPTool.CallBack.onComplete(paid, Result.PAY_SUCCESS);
        assertTrue(lastUnityMessage().startsWith("TWM_Connect.PaySuccess("));
        JSONObject bill = bill(lastUnityMessage());
        assertEquals("u1", bill.getString("userId"));
        assertEquals(100, bill.getInt("paidPrice"));
        assertEquals("T1", bill.getString("trans_no"));
        assertEquals("CARD", bill.getString("payType"));
        assertEquals("PAID", bill.getString("status"));

        // NOTIFY_TRANS_NO maps to NotifyTransNo and also carries the bill JSON, which is checked
        // here only by its opening brace.
        TWM_IAPTool.CallBack.onComplete(paid, Result.NOTIFY_TRANS_NO);
        assertTrue(lastUnityMessage().startsWith("TWM_Connect.NotifyTransNo({"));

        // A null bill must give empty parentheses, as with LogoutSuccess, rather than a failure.
        TWM_IAPTool.CallBack.onComplete(null, Result.UNKNOWN);
        assertEquals("TWM_Connect.Unknown()", lastUnityMessage());
    }
}
