package com.nearme.game.sdk.callback;

/** Told when the game should exit. */
public interface GameExitCallback {
    void exitGame();
}
