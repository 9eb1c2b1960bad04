// Stand-in for the Unity engine's UnityPlayerActivity: not the engine. Like Unity's player, it
// makes the starting activity the current one; it shows nothing.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
