// Stand-in for the GameCash billing SDK, which can't be had here: the results that the plug-in names.
package com.solnonia.pt.gamecashflow.model;

public enum Result {
    PAY_SUCCESS, CANCEL, NOTIFY_TRANS_NO, UNKNOWN, LOGOUT_SUCCESS
}
