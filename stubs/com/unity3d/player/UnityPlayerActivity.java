// Stand-in for Unity's UnityPlayerActivity: Unity is the engine that hosts this activity and is not
// rebuilt here. A plain Activity that lets GPS run.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty here; Unity's class starts its player.
 */
public class UnityPlayerActivity extends Activity
{
}
