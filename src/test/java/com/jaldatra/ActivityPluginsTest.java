/*
 * Tests launch an ExtendedUnityPlayer under Robolectric and check what reaches its plugin
 * callbacks. Lifecycle and key events go to Recorder objects, which append "name event" strings to
 * the shared calls list, so one assertEquals checks both which listeners fired and in what order.
 * The shutdown and settings tests instead read the Unity messages that TestHost.messages collects
 * from the "Unity" log tag. Each test runs against a freshly launched activity, because JUnit
 * builds a new instance of this class per test.
 */
package com.jaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.jaldatra.androidsettings.AndroidSettings;
import com.jaldatra.extendedunityplayer.ExtendedUnityPlayer;
import com.jaldatra.extendedunityplayer.IExtendedUnityPlayerKeyListener;
import com.jaldatra.extendedunityplayer.IExtendedUnityPlayerListener;
import com.jaldatra.shutdowndetection.ShutdownBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 1 to 7: the activity's forwarding, shutdown detection and device settings. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPluginsTest {

    /**
     * Shared by every Recorder of a test, so its order is the order of the callbacks across all
     * listeners.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * setup() takes the activity through create, start and resume, so the first pause() in a test
     * is a real transition.
     */
    private final ActivityController<ExtendedUnityPlayer> controller = TestHost.launch();
    private final ExtendedUnityPlayer activity = controller.get();

    /**
     * Implements both listener interfaces, so the same object can be registered for lifecycle
     * events and for keys.
     */
    private class Recorder implements IExtendedUnityPlayerListener, IExtendedUnityPlayerKeyListener {
        private final String name;
        Recorder(String name) { this.name = name; }
        public void onUnityPlayerPause() { calls.add(name + " pause"); }
        public void onUnityPlayerResume() { calls.add(name + " resume"); }
        public void onUnityPlayerDestroy() { calls.add(name + " destroy"); }
        public void onKeyDown(int keyCode, KeyEvent event) { calls.add(name + " down " + keyCode); }
        public void onKeyLongPress(int keyCode, KeyEvent event) { calls.add(name + " long " + keyCode); }
    }

    @Test
    public void lifecycleReachesEachListenerOnceInOrderUntilRemoved() {
        Recorder first = new Recorder("a");
        Recorder second = new Recorder("b");
        // AddListener returns true for a new listener and false for one that is already
        // registered.
        assertTrue(activity.AddListener(first));
        assertTrue(activity.AddListener(second));
        assertFalse(activity.AddListener(first));
        // Both listeners see pause and then resume, in registration order, which gives the first
        // four expected entries.
        controller.pause().resume();
        // Only the first RemoveListener succeeds; after it, only "a" receives events.
        assertTrue(activity.RemoveListener(second));
        assertFalse(activity.RemoveListener(second));
        // The stop step adds no entry because the listener interface has no stop callback, leaving
        // six entries in all.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("a pause", "b pause", "a resume", "b resume", "a pause", "a destroy"), calls);
    }

    @Test
    public void keysReachEveryListenerButPowerOnlyTheFirstAndIsConsumed() {
        activity.AddKeyListener(new Recorder("a"));
        activity.AddKeyListener(new Recorder("b"));
        KeyEvent power = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_POWER, power));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Reuses the power ACTION_DOWN event as the long press.
        activity.onKeyLongPress(KeyEvent.KEYCODE_POWER, power);
        // 26 is KeyEvent.KEYCODE_POWER and 24 is KEYCODE_VOLUME_UP.
        assertEquals(Arrays.asList("a down 26", "a down 24", "b down 24", "a long 26", "b long 26"), calls);
    }

    @Test
    public void activityResultsReachEveryResultListener() {
        Intent data = new Intent("done");
        List<Intent> received = new ArrayList<Intent>();
        // Each result listener gets the request code, the result code and the Intent.
        activity.AddOnResultListner((requestCode, resultCode, intent) -> {
            calls.add(requestCode + " " + resultCode);
            received.add(intent);
        });
        Intent ask = new Intent("ask");
        activity.startActivityForResult(ask, 7);
        // The shadow delivers the result for the request started above with request code 7.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, data);
        assertEquals(Arrays.asList("7 " + Activity.RESULT_OK), calls);
        // assertSame shows that the listener gets the very Intent object that was passed as the
        // result.
        assertSame(data, received.get(0));
    }

    @Test
    public void shutdownIsSentOnPowerKeysAndCloseDialogsUntilUnregistered() {
        ShutdownBroadcastReceiver receiver = new ShutdownBroadcastReceiver();
        receiver.RegisterReceiver(activity, "Game", "OnShutdown");
        KeyEvent power = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER);
        // A volume key is pressed first to show that keys other than power send nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, TestHost.messages().size());
        activity.onKeyDown(KeyEvent.KEYCODE_POWER, power);
        activity.onKeyLongPress(KeyEvent.KEYCODE_POWER, power);
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // Runs the main looper so that the broadcast is delivered before the messages are counted.
        shadowOf(activity.getMainLooper()).idle();
        // Power down, power long press and the ACTION_CLOSE_SYSTEM_DIALOGS broadcast each send one
        // Game.OnShutdown message with empty data.
        assertEquals(Arrays.asList("Game.OnShutdown(\"\")", "Game.OnShutdown(\"\")", "Game.OnShutdown(\"\")"), TestHost.messages());

        receiver.UnregisterReceiver(activity);
        activity.onKeyDown(KeyEvent.KEYCODE_POWER, power);
        activity.onKeyLongPress(KeyEvent.KEYCODE_POWER, power);
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        shadowOf(activity.getMainLooper()).idle();
        // After UnregisterReceiver, the same three triggers add nothing, so the count stays at 3.
        assertEquals(3, TestHost.messages().size());
    }

    @Test
    public void autoRotateIsOneZeroOrMinusOneWhenAbsent() {
        AndroidSettings settings = new AndroidSettings();
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(1, settings.isAutoRotateOn());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        assertEquals(0, settings.isAutoRotateOn());
        // Storing null leaves no integer value, for which isAutoRotateOn is expected to return -1.
        Settings.System.putString(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, null);
        assertEquals(-1, settings.isAutoRotateOn());
    }

    @Test
    public void screenOrientationIsTheDisplayRotation() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // The result is compared with the Surface.ROTATION_270 constant itself, not with a number
        // of degrees.
        assertEquals(Surface.ROTATION_270, new AndroidSettings().getScreenOrientation());
    }

    @Test
    public void statusBarVisibilityIsTrueOnlyWithoutFlags() {
        new AndroidSettings().setOnSystemUiVisibilityChangeListener();
        View decor = activity.getWindow().getDecorView();
        // Any set flag, such as FULLSCREEN, reports "false"; a zero visibility then reports
        // "true".
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(Arrays.asList("AndroidSettingsManagerSingleton.StatusBarVisibilityChanged(\"false\")",
                "AndroidSettingsManagerSingleton.StatusBarVisibilityChanged(\"true\")"), TestHost.messages());
    }
}
