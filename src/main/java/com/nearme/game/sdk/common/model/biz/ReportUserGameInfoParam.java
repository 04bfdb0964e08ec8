/*
 * Holds the player's role and realm, set once in the constructor. With no getters, outside code
 * reads them only by reflection, as GCInternal.toJson does with declared fields.
 */
package com.nearme.game.sdk.common.model.biz;

/** The player's role in the game, reported to the game centre. */
public class ReportUserGameInfoParam {
    private final String roleId;
    private final String roleName;
    private final int roleLevel;
    private final String realmId;
    private final String realmName;

    public ReportUserGameInfoParam(String roleId, String roleName, int roleLevel, String realmId, String realmName) {
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.realmId = realmId;
        this.realmName = realmName;
    }
}
