package com.nearme.game.sdk.common.model.biz;

/** Asks for a signed-in player's info by the token and ssoid that sign-in gave. */
public class ReqUserInfoParam {
    private final String token;
    private final String ssoid;

    public ReqUserInfoParam(String token, String ssoid) {
        this.token = token;
        this.ssoid = ssoid;
    }
}
