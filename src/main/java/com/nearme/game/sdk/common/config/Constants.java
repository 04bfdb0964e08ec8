package com.nearme.game.sdk.common.config;

public final class Constants {
    /** This SDK's version: from 210 on, a single game's pay result comes with the pay answer itself. */
    public static final int SDK_JAR_VERSION = 210;

    private Constants() {
    }
}
