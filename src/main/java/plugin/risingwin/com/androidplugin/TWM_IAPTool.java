/*
 * Connects a mobile billing SDK to Unity. Unity calls the static Pay and Logout methods, which
 * forward to one shared TWMGameCash instance using a single shared callback. That callback reports
 * each outcome to the Unity object "TWM_Connect" by message name, with a JSON summary of the bill
 * as the payload. Pay creates and registers the SDK instance on its first call, and Logout relies
 * on that instance already existing.
 */
package plugin.risingwin.com.androidplugin;

import com.solnonia.login.utils.LoginUtils;
import com.solnonia.pt.gamecashflow.TWMGameCash;
import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class TWM_IAPTool extends UnityPlayerActivity {
    /**
     * Set to true on the first Pay call so the SDK instance is built and registered only once.
     */
    private static Boolean isInit = false;
    public static TWMGameCash.GameCashCallback CallBack = new TWMGameCash.GameCashCallback() {
        @Override
        public void onComplete(BillItem billItem, Result result) {

            // Stays empty when billItem is null, so Unity then receives an empty string.
            String msg = "";
            if (billItem != null) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("userId", billItem.getUserId());
                    obj.put("contentId", billItem.getContentId());
                    obj.put("contentPrice", billItem.getContentPrice());
                    obj.put("paidPrice", billItem.getPaidPrice());
                    obj.put("trans_no", billItem.getTrans_no());
                    obj.put("payType", billItem.getPayType());
                    obj.put("extraInfo", billItem.getExtraInfo());
                    obj.put("status", billItem.getStatus());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                msg = obj.toString();
            }
            // A result that matches none of these branches sends nothing to Unity.
            if (result == Result.PAY_SUCCESS) {
                UnityPlayer.UnitySendMessage("TWM_Connect", "PaySuccess", msg);
            } else if (result == Result.CANCEL) {
                UnityPlayer.UnitySendMessage("TWM_Connect", "Cancel", msg);
            } else if (result == Result.NOTIFY_TRANS_NO) {
                UnityPlayer.UnitySendMessage("TWM_Connect", "NotifyTransNo", msg);
            } else if (result == Result.UNKNOWN) {
                UnityPlayer.UnitySendMessage("TWM_Connect", "Unknown", msg);
            } else if (result == Result.LOGOUT_SUCCESS) {
                // Logout is the only result that also shows a native alert, with the enum name as
                // both title and text.
                LoginUtils.showAlert(UnityPlayer.currentActivity, result.name(), result.name());
                UnityPlayer.UnitySendMessage("TWM_Connect", "LogoutSuccess", msg);
            }


        }

        @Override
        public void onError(String errCode, String error_description) {
            // The code and description are joined with a single space, both for the alert and for
            // Unity.
            LoginUtils.showAlert(UnityPlayer.currentActivity, "ERROR", errCode + " " + error_description);
            UnityPlayer.UnitySendMessage("TWM_Connect", "Error", errCode + " " + error_description);
        }
    };

    public static void Logout() {
        TWMGameCash.getGameCash().logout(UnityPlayer.currentActivity, CallBack);
    }

    public static void Pay(String contentID, String extraInfo) {
        if (!isInit) {
            isInit = true;
            TWMGameCash.setGameCash(new TWMGameCash(UnityPlayer.currentActivity));
            TWMGameCash.getGameCash().setStaging(false);
        }
        TWMGameCash.getGameCash().pay(UnityPlayer.currentActivity, contentID, extraInfo, CallBack);
    }

}
