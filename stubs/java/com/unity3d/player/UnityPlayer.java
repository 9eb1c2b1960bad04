// Stand-in for the Unity engine's UnityPlayer: not the engine. It holds the current activity and
// writes each message meant for a Unity GameObject to the Android log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String data) {
        Log.i("Unity", gameObject + "." + method + "(\"" + data + "\")");
    }
}
