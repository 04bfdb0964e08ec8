/*
 * Public mutable fields hold the game's settings. The constructor sets six of them; pkgName,
 * appType, versionCode and versionName keep null or 0 until assigned directly.
 */
package com.nearme.game.sdk.common.model.biz;

/** The game's settings, read from its manifest at init. */
public class GameCenterSettings {
    public boolean isSingleGame;
    public String appKey;
    public String appSecret;
    /**
     * GCInternal copies this into LogUtils.sDebug when it is constructed.
     */
    public boolean isDebug;
    public boolean isPortrait;
    public int gameMode;
    public String pkgName;
    public int appType;
    public int versionCode;
    public String versionName;

    public GameCenterSettings(boolean isSingleGame, String appKey, String appSecret, boolean isDebug,
                              boolean isPortrait, int gameMode) {
        this.isSingleGame = isSingleGame;
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.isDebug = isDebug;
        this.isPortrait = isPortrait;
        this.gameMode = gameMode;
    }
}
