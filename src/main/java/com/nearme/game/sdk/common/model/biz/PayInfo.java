/*
 * Order and amount are fixed at construction. type and the renewal terms are set through optional
 * setters and default to 0 or null. The accessor names keep the m prefix of their fields, as in
 * getmRenewPrice.
 */
package com.nearme.game.sdk.common.model.biz;

/** One payment: the game's order and amount, and for a renewal its terms. */
public class PayInfo {
    private final String order;
    /**
     * This class does not check amount; a zero or negative value is stored as given.
     */
    private final int amount;
    /**
     * Stays 0 until setType is called.
     */
    private int type;
    private int mRenewPrice;
    private int mRenewCycle;
    private String mWithholdProcudtId;
    private String mSignCallbackUrl;

    public PayInfo(String order, int amount) {
        this.order = order;
        this.amount = amount;
    }

    public String getOrder() {
        return order;
    }

    public int getAmount() {
        return amount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getmRenewPrice() {
        return mRenewPrice;
    }

    public void setmRenewPrice(int renewPrice) {
        mRenewPrice = renewPrice;
    }

    public int getmRenewCycle() {
        return mRenewCycle;
    }

    public void setmRenewCycle(int renewCycle) {
        mRenewCycle = renewCycle;
    }

    public String getmWithholdProcudtId() {
        return mWithholdProcudtId;
    }

    public void setmWithholdProcudtId(String withholdProductId) {
        mWithholdProcudtId = withholdProductId;
    }

    public String getmSignCallbackUrl() {
        return mSignCallbackUrl;
    }

    public void setmSignCallbackUrl(String signCallbackUrl) {
        mSignCallbackUrl = signCallbackUrl;
    }
}
