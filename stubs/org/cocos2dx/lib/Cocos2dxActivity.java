// Stand-in for the Cocos2d-x engine's activity (the engine can't be had): no GL view, the GL thread is the UI thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }

    /** Runs a task where the script engine lives; here on the UI thread. */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
