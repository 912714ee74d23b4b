// Stand-in for the GameCash billing SDK, which can't be had here: only the members that the
// plug-in calls. It takes no payment: every bill comes back unpaid and cancelled.
package com.solnonia.pt.gamecashflow;

import android.app.Activity;

import com.solnonia.pt.gamecashflow.model.BillItem;
import com.solnonia.pt.gamecashflow.model.Result;

import java.util.UUID;

public class TWMGameCash {
    public interface GameCashCallback {
        void onComplete(BillItem billItem, Result result);

        void onError(String errCode, String error_description);
    }

    private static TWMGameCash gameCash;

    public TWMGameCash(Activity activity) {
    }

    public static void setGameCash(TWMGameCash cash) {
        gameCash = cash;
    }

    public static TWMGameCash getGameCash() {
        return gameCash;
    }

    public void setStaging(boolean staging) {
        // The stand-in has no staging or production server to choose between.
    }

    public void pay(Activity activity, String contentId, String extraInfo, GameCashCallback callback) {
        if (contentId == null || contentId.isEmpty()) {
            callback.onError("INVALID_CONTENT", "contentId is empty");
            return;
        }
        String transNo = UUID.randomUUID().toString();
        callback.onComplete(new BillItem("", contentId, 0, 0, transNo, "", extraInfo, "UNPAID"), Result.CANCEL);
    }

    public void logout(Activity activity, GameCashCallback callback) {
        callback.onComplete(null, Result.LOGOUT_SUCCESS);
    }
}
