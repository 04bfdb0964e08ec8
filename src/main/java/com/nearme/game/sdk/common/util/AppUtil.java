/*
 * Process helpers for the game: one ends it, the other tells whether it is in the foreground.
 */
package com.nearme.game.sdk.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public final class AppUtil {
    private AppUtil() {
    }

    /** Ends the game: finishes the activity and kills the game's process. */
    public static void exitGameProcess(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
        // Runs whether or not an activity was finished; killing the own pid ends the process, so
        // code after this call should not be expected to run.
        Process.killProcess(Process.myPid());
    }

    /** True while the game's process is the one in the foreground. */
    public static boolean isGameForeground(Context context) {
        // A null context, like a null process list from the system, answers false.
        if (context == null) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches the process named after the package, the app's main process by default;
                // the first match decides, and no match returns false.
                if (context.getPackageName().equals(process.processName)) {
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }
}
