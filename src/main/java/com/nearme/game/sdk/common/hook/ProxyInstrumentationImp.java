/*
 * A single listener instance is registered on the Application; install removes it before adding
 * it, so installing twice leaves one registration. Each started activity whose intent carries the
 * boolean extra key_launch_from_ogc set to true sets a static flag, which startFromOgc reports.
 * Nothing here clears the flag, so once set it stays true for the process, even after uninstall.
 * Both install and uninstall do nothing unless the application context is an Application.
 */
package com.nearme.game.sdk.common.hook;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Watches the game's activities as they start and notes whether one was launched by the game centre,
 * for single games, whose SDK calls get no launch intent.
 */
public final class ProxyInstrumentationImp implements Application.ActivityLifecycleCallbacks {
    private static final ProxyInstrumentationImp INSTANCE = new ProxyInstrumentationImp();
    private static boolean sStartFromOgc;

    public static void install(Context context) {
        if (context.getApplicationContext() instanceof Application) {
            Application application = (Application) context.getApplicationContext();
            application.unregisterActivityLifecycleCallbacks(INSTANCE);
            application.registerActivityLifecycleCallbacks(INSTANCE);
        }
    }

    public static void uninstall(Context context) {
        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(INSTANCE);
        }
    }

    public static boolean startFromOgc() {
        return sStartFromOgc;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        // A missing intent or extra counts as false and leaves the flag as it was.
        if (intent != null && intent.getBooleanExtra("key_launch_from_ogc", false)) {
            sStartFromOgc = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
