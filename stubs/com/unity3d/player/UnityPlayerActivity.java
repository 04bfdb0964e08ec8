// Stand-in for Unity's player activity (the engine can't be had): a plain activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
