package com.jaldatra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;

import com.jaldatra.extendedunityplayer.ExtendedUnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/** The host's part, as Android and the device give it: shared by the tests and the example. */
final class TestHost {

    private TestHost() { }

    /** Starts the activity that the manifest declares as the launcher, as Android would. */
    static ActivityController<ExtendedUnityPlayer> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(ExtendedUnityPlayer.class, launcher).setup();
    }

    /** A connected wifi network, and the given number of free 4 KiB blocks in the files folder. */
    static void device(Context context, int freeBlocks) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowStatFs.registerStats(context.getFilesDir(), freeBlocks * 2, freeBlocks, freeBlocks);
    }

    /** Every UnitySendMessage so far, as object.method("data"). */
    static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /** Waits, at most 10 s, for a message that starts with the given text; returns it. */
    static String await(String start) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            for (String message : messages()) {
                if (message.startsWith(start)) return message;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No message " + start + " in " + messages());
    }
}
