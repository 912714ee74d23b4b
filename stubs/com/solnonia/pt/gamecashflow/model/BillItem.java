// Stand-in for the GameCash billing SDK, which can't be had here: a bill with the fields that the
// plug-in reads.
package com.solnonia.pt.gamecashflow.model;

public class BillItem {
    private final String userId, contentId, trans_no, payType, extraInfo, status;
    private final int contentPrice, paidPrice;

    public BillItem(String userId, String contentId, int contentPrice, int paidPrice, String trans_no,
                    String payType, String extraInfo, String status) {
        this.userId = userId;
        this.contentId = contentId;
        this.contentPrice = contentPrice;
        this.paidPrice = paidPrice;
        this.trans_no = trans_no;
        this.payType = payType;
        this.extraInfo = extraInfo;
        this.status = status;
    }

    public String getUserId() { return userId; }
    public String getContentId() { return contentId; }
    public int getContentPrice() { return contentPrice; }
    public int getPaidPrice() { return paidPrice; }
    public String getTrans_no() { return trans_no; }
    public String getPayType() { return payType; }
    public String getExtraInfo() { return extraInfo; }
    public String getStatus() { return status; }
}
