/*
 * Carries game-recommend parameters, filled through the two-argument constructor (origin and
 * secret) or through setters for the package names and order id. Any field left unset stays null.
 */
package com.nearme.game.sdk.common.model.biz;

/** Game-recommend parameters: where the player came from, or the games and order involved. */
public class GRParams {
    private String origin;
    private String secret;
    private String masterPkgName;
    private String slavePkgName;
    private String orderId;

    public GRParams() {
    }

    public GRParams(String origin, String secret) {
        this.origin = origin;
        this.secret = secret;
    }

    public void setMasterPkgName(String masterPkgName) {
        this.masterPkgName = masterPkgName;
    }

    public void setSlavePkgName(String slavePkgName) {
        this.slavePkgName = slavePkgName;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
