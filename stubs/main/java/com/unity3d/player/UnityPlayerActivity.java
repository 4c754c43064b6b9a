// Stand-in for Unity's player activity (the engine, not rebuilt here): a plain Activity that lets
// the plugin's MainActivity start.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty in this stub, unlike Unity's, which creates and shows its player in onCreate.
 */
public class UnityPlayerActivity extends Activity {
}
