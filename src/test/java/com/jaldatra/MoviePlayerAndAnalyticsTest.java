/*
 * Tests the movie player singleton and the analytics bridge on a launched activity. play() calls
 * Init and PlayMovie, then runs the main looper, and returns the group that the player added last
 * to the content view. Its child 0 is the VideoView. A finished movie is checked as exactly one
 * FINISHED message, with the group and both of its children GONE. The analytics tests read the
 * "event: " lines logged under the DMOAnalytics tag, while the activity's lifecycle is driven
 * through the controller.
 */
package com.jaldatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.jaldatra.BhvrMoviePlayerAndroid.MoviePlayerForUnity;
import com.jaldatra.dmoanalyticsbridge.DMOAnalyticsBridge;
import com.jaldatra.extendedunityplayer.ExtendedUnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 8 to 11, the movie player, and 12 to 14, the analytics bridge. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerAndAnalyticsTest {

    /**
     * Sent once each time a movie ends, however it ends.
     */
    private static final String FINISHED = "BhvrMoviePlayer.BhvrMoviePlayerDidFinished(\"\")";

    private final ActivityController<ExtendedUnityPlayer> controller = TestHost.launch();
    private final ExtendedUnityPlayer activity = controller.get();
    /**
     * A static instance, shared by every test.
     */
    private final MoviePlayerForUnity player = MoviePlayerForUnity.instance;
    /**
     * Only the first test creates this file; the others just pass its path.
     */
    private final File movie = new File(activity.getFilesDir(), "intro.mp4");

    /** Init then PlayMovie; returns the movie's group of views. */
    private ViewGroup play(boolean skipOnClick) {
        // The second argument is skipOnClick and the last is the volume, 0.5, which is checked in
        // the first test.
        player.Init(true, skipOnClick, false, false, 0.5f);
        player.PlayMovie(movie.getPath());
        // Runs the work that was posted to the UI thread, so that the views exist before they are
        // looked up.
        shadowOf(activity.getMainLooper()).idle();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    private static ShadowVideoView video(ViewGroup group) {
        return shadowOf((VideoView) group.getChildAt(0));
    }

    private void assertHiddenAndFinishedOnce(ViewGroup group) {
        shadowOf(activity.getMainLooper()).idle();
        for (View view : new View[] {group, group.getChildAt(0), group.getChildAt(1)}) {
            assertEquals(View.GONE, view.getVisibility());
        }
        // Exactly one message, and nothing else, has been sent.
        assertEquals(Arrays.asList(FINISHED), TestHost.messages());
    }

    private static boolean touch(View view) {
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN at (10, 10), with its down time and event time both now.
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** A touch at the given position that must not skip; returns whether it was consumed. */
    private boolean touchWithoutSkip(VideoView view, int positionMs) {
        view.seekTo(positionMs);
        boolean consumed = touch(view);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(TestHost.messages().isEmpty());
        assertEquals(View.VISIBLE, view.getVisibility());
        return consumed;
    }

    @Test
    public void moviePlaysWhenPreparedAndFinishesOnCompletion() throws Exception {
        // The file starts as rw------- so that the test can show the player adds read access for
        // group and others.
        Files.createFile(movie.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        ViewGroup group = play(false);
        ShadowVideoView video = video(group);
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals(View.VISIBLE, group.getChildAt(0).getVisibility());
        assertEquals(movie.getPath(), video.getVideoPath());
        // Others may read the movie, as the media player must, but not change it.
        assertEquals("r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(movie.toPath())).substring(3));

        MediaPlayer mediaPlayer = new MediaPlayer();
        // The prepared listener is called by hand; this is what starts playback and sets the
        // volume.
        video.getOnPreparedListener().onPrepared(mediaPlayer);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(0.5f, shadowOf(mediaPlayer).getLeftVolume(), 0);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(TestHost.messages().isEmpty());

        video.getOnCompletionListener().onCompletion(mediaPlayer);
        assertHiddenAndFinishedOnce(group);
    }

    @Test
    public void touchSkipsFromThirtyMillisecondsOnly() {
        ViewGroup group = play(true);
        VideoView view = (VideoView) group.getChildAt(0);
        // At 29 ms the touch is consumed but does not skip.
        assertTrue(touchWithoutSkip(view, 29));

        // From 30 ms on, a touch stops the video and finishes it.
        view.seekTo(30);
        touch(view);
        assertEquals(ShadowVideoView.STOP, video(group).getCurrentVideoState());
        assertHiddenAndFinishedOnce(group);
    }

    @Test
    public void touchDoesNotSkipWithoutSkipOnClick() {
        ViewGroup group = play(false);
        touchWithoutSkip((VideoView) group.getChildAt(0), 5000);
    }

    /**
     * Resuming after a pause seeks back 1000 ms: 4500 gives 3500, while 600 is clamped to 0.
     */
    @Test
    public void resumeRewindsOneSecondButNotBelowZero() throws Exception {
        ViewGroup group = play(false);
        VideoView view = (VideoView) group.getChildAt(0);
        view.seekTo(4500);
        player.PauseMovie(true);
        assertEquals(ShadowVideoView.SUSPEND, video(group).getCurrentVideoState());
        player.PauseMovie(false);
        assertEquals(3500, view.getCurrentPosition());
        assertEquals(ShadowVideoView.RESUME, video(group).getCurrentVideoState());

        view.seekTo(600);
        player.PauseMovie(true);
        player.PauseMovie(false);
        assertEquals(0, view.getCurrentPosition());

        // Unity calls from its own thread; the VideoView is touched on the UI thread only.
        Thread unity = new Thread(() -> player.PauseMovie(true));
        unity.start();
        unity.join();
        // Right after the other thread ends, the state is still RESUME; it only changes to SUSPEND
        // once the looper runs, which shows the call is posted.
        assertEquals(ShadowVideoView.RESUME, video(group).getCurrentVideoState());
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(ShadowVideoView.SUSPEND, video(group).getCurrentVideoState());
    }

    @Test
    public void stopFinishesOnce() {
        ViewGroup group = play(false);
        player.StopMovie();
        assertEquals(ShadowVideoView.STOP, video(group).getCurrentVideoState());
        assertHiddenAndFinishedOnce(group);
    }

    @Test
    public void playerErrorFinishesOnce() {
        ViewGroup group = play(false);
        // onError returns true, so the error counts as handled.
        assertTrue(video(group).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertHiddenAndFinishedOnce(group);
    }

    private static List<String> analytics() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DMOAnalytics")) {
            // Removes the 7-character "event: " prefix, leaving the name and any JSON.
            if (item.msg.startsWith("event: ")) events.add(item.msg.substring(7));
        }
        return events;
    }

    @Test
    public void analyticsSessionFollowsTheActivity() {
        // The third argument is true here; the session then logs app_start, background on each
        // pause, foreground on resume and app_end on destroy, while stop adds nothing.
        DMOAnalyticsBridge.InitKey("key", "secret", true);
        controller.pause().resume().pause().stop().destroy();
        assertEquals(Arrays.asList("app_start", "app_background", "app_foreground", "app_background", "app_end"), analytics());
    }

    @Test
    public void eventPairsKeysWithValuesAndNestsJsonValues() {
        DMOAnalyticsBridge.InitKey("key", "secret", false);
        // Keys and values are split on "|||" and paired in order, and a value that is a JSON
        // object is nested as an object.
        DMOAnalyticsBridge.LogEvent("purchase", "k1|||k2", "v1|||{\"a\":\"1\",\"b\":\"2\"}");
        // Two keys with one value log nothing, which is why "mismatch" is absent from the expected
        // list.
        DMOAnalyticsBridge.LogEvent("mismatch", "k1|||k2", "v1");
        assertEquals(Arrays.asList("app_start", "purchase {\"k1\":\"v1\",\"k2\":{\"a\":\"1\",\"b\":\"2\"}}"), analytics());
    }

    @Test
    public void simpleEventIsRecordedAndNothingIsSentBeforeInitKey() {
        // Clears the static manager left by earlier tests, so that both calls below come before
        // any InitKey.
        DMOAnalyticsBridge.sharedManager = null;
        DMOAnalyticsBridge.LogEvent("early", "k", "v");
        DMOAnalyticsBridge.LogSimpleEvent("early");
        assertTrue(analytics().isEmpty());

        DMOAnalyticsBridge.InitKey("key", "secret", false);
        DMOAnalyticsBridge.LogSimpleEvent("level_up");
        assertEquals(Arrays.asList("app_start", "level_up"), analytics());
    }
}
