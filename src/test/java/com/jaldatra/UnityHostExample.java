/*
 * Runs the Android side of a Unity game under Robolectric as an example. It launches
 * ExtendedUnityPlayer, calls each plug-in the way the game's scripts would, and prints only the
 * Unity and analytics lines of the Android log. The steps run in order in one test, and the asset
 * steps block on TestHost.await for the bridge's messages. At the end the activity is taken
 * through its lifecycle to destruction.
 */
package com.jaldatra;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.jaldatra.BhvrMoviePlayerAndroid.MoviePlayerForUnity;
import com.jaldatra.ampsbridge.AmpsBridgeForUnity;
import com.jaldatra.androidsettings.AndroidSettings;
import com.jaldatra.dmoanalyticsbridge.DMOAnalyticsBridge;
import com.jaldatra.extendedunityplayer.ExtendedUnityPlayer;
import com.jaldatra.shutdowndetection.ShutdownBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.PrintStream;

/**
 * The start: plays the game's part. Android launches ExtendedUnityPlayer, the game's scripts call
 * the plug-ins, and every UnitySendMessage and analytics event is printed as it happens. The asset
 * server is the amps.server setting, the movie the movie.path setting (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Robolectric writes each android.util.Log call to this stream as one line, and this
        // println drops every line except info lines tagged Unity or DMOAnalytics.
        ShadowLog.stream = new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line.startsWith("I/Unity:") || line.startsWith("I/DMOAnalytics:")) super.println(line);
            }
        };
        ActivityController<ExtendedUnityPlayer> controller = TestHost.launch();
        ExtendedUnityPlayer activity = controller.get();
        TestHost.device(activity, 50000);

        AndroidSettings settings = new AndroidSettings();
        System.out.println("isAutoRotateOn() = " + settings.isAutoRotateOn());
        System.out.println("getScreenOrientation() = " + settings.getScreenOrientation());
        settings.setOnSystemUiVisibilityChangeListener();
        activity.getWindow().getDecorView().dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);

        new ShutdownBroadcastReceiver().RegisterReceiver(activity, "ShutdownManager", "OnShutdown");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER));

        DMOAnalyticsBridge.InitKey("example-key", "example-secret", true);
        // Keys and values are parallel lists split on |||, so level pairs with 3 and stats pairs
        // with the JSON text.
        DMOAnalyticsBridge.LogEvent("level_complete", "level|||stats", "3|||{\"score\":\"1200\",\"stars\":\"2\"}");
        DMOAnalyticsBridge.LogSimpleEvent("tutorial_done");

        MoviePlayerForUnity.instance.Init(false, true, false, false, 1f);
        // Without the movie.path setting the player is given the relative name intro.mp4.
        MoviePlayerForUnity.instance.PlayMovie(System.getProperty("movie.path", "intro.mp4"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The player's view is taken as the last child of the content frame, and its first child
        // as the VideoView; any other layout makes the cast fail with ClassCastException.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0));
        System.out.println("movie playing from " + video.getVideoPath());
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Robolectric plays no video, so the prepared and then the completion callbacks are called
        // by hand on a fresh MediaPlayer to walk playback from start to end.
        video.getOnPreparedListener().onPrepared(mediaPlayer);
        video.getOnCompletionListener().onCompletion(mediaPlayer);

        AmpsBridgeForUnity amps = AmpsBridgeForUnity.instance;
        amps.AmpsManager_Init("AmpsManager", false, "game", "en", "hd", "1.0", "android", "1080x1920", "1.0");
        amps.AmpsManager_CheckForUpdates(false);
        // Files are fetched only when the awaited message begins with the success name; any other
        // result skips the download and goes straight to shutdown.
        if (TestHost.await("AmpsManager.AmpsCheckForUpdate").startsWith("AmpsManager.AmpsCheckForUpdateSucceed")) {
            amps.AmpsManager_DownloadFiles();
            TestHost.await("AmpsManager.AmpsGlobalDownloadDidFinish");
        }

        // Pause, resume, pause, stop and destroy in that order exercise the activity's background,
        // foreground and teardown callbacks before the test ends.
        controller.pause().resume().pause().stop().destroy();
    }
}
