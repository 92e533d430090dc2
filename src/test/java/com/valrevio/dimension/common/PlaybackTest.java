/*
 * Robolectric tests of the playback screen, together with the helpers that PlaybackOverlaysTest
 * imports. video makes a sparse file whose length the shadow player takes as its duration. open
 * starts playback through VideoLauncher and builds the activity from the intent that results.
 * click, key, swipe and tap feed input and then run the main looper with idle or idleFor, which
 * also moves the test clock. player returns ShadowDiMEGstPlayer.latest(), which the error tests
 * use to reach the replacement after a rebuild. The tests cover opening, play/pause and 30-second
 * steps, trick play, seek and gesture swipes, control hiding, rotation and aspect, release on
 * leaving, subtitles, player events and error recovery.
 */
package com.valrevio.dimension.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.dialog.DialogManager;
import com.valrevio.dimension.stubs.ShadowDiMEGstPlayer;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void clearDialogs() {
        DialogManager.clearAll();
    }

    /** A video file of the given size: the stand-in plays one millisecond per byte. */
    static File video(File dir, String name, long bytes) throws Exception {
        File f = new File(dir, name);
        // setLength sizes the file without writing content. At one millisecond per byte, 100000
        // bytes play for 100 s and 3723000 bytes for 01:02:03.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(bytes); }
        return f;
    }

    /**
     * Runs the main-looper tasks that are due now without moving the clock, so UI work posted by a
     * click, key or player callback is done before the next assert.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Moves the clock ms forward and runs each task that falls due on the way. This is how the
     * tests reach progress updates, hide timers and subtitle expiry.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); idle(); }

    static void key(Activity a, int code) {
        // Both down and up are sent, so a handler acting on either sees a full press; idle then
        // runs what they posted.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    static void swipe(Activity a, float... xy) {
        // All events share down time t, and the point at index i is stamped t + i*10. For example,
        // swipe(a, 400, 300, 400, 250, 400, 154) sends DOWN at t, MOVE at t+20 and t+40, then UP
        // at t+60 on the last point. The array must hold x,y pairs; an odd length reads past its
        // end.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
        }
        int n = xy.length;
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + n * 10, MotionEvent.ACTION_UP, xy[n - 2], xy[n - 1], 0));
        idle();
    }

    static void tap(Activity a) {
        // A single point gives DOWN and UP at (100, 300) with no movement. idleFor(400) then lets
        // any delayed work from the tap run before the caller checks.
        swipe(a, 100, 300);
        idleFor(400);
    }

    static ShadowDiMEGstPlayer player() { return ShadowDiMEGstPlayer.latest(); }

    /** Starts playback as the app does (VideoLauncher.play), then the host creates the surface. */
    static ActivityController<AVVideoPlaybackActivity> open(File file) throws Exception {
        // The started intent is polled for in real time, up to 300 tries 10 ms apart (about 3 s),
        // so a launch made off the test thread is still caught; if none comes, intent stays null.
        VideoLauncher.getInstance().play(RuntimeEnvironment.getApplication(), file.getPath());
        Intent intent = null;
        for (int i = 0; i < 300 && intent == null; i++) {
            Thread.sleep(10);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // setup takes the activity through create, start and resume. The surface is then reported
        // as created to every callback on the video surface's fake holder, as the host would after
        // layout.
        ActivityController<AVVideoPlaybackActivity> c = Robolectric.buildActivity(AVVideoPlaybackActivity.class, intent).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) c.get().findViewById(R.id.video_surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        idle();
        return c;
    }

    static int iconOf(Activity a, int id) {
        // Returns the resource id the button's bitmap was decoded from. It fails with a
        // ClassCastException if the drawable is not a BitmapDrawable.
        return shadowOf(((BitmapDrawable) ((ImageButton) a.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    @Test
    public void openPreparesAndPlaysWithTheChosenDecoders() throws Exception {
        // Software decoding is on for video and off for audio; decoders()[0] and [1] report them
        // in that order.
        AppPreferences.putBoolean("pref_video_sw_decoder", true);
        AppPreferences.putBoolean("pref_audio_sw_decoder", false);
        File f = video(tmp.getRoot(), "movie.mkv", 3723000);
        AVVideoPlaybackActivity a = open(f).get();
        // 3723000 bytes play as 3723000 ms = 1 h 2 min 3 s, shown as 01:02:03, and the title drops
        // the .mkv extension. State 3 is what a fresh open leaves, and the pause icon shows.
        assertEquals("file://" + f.getPath(), player().uri());
        assertEquals(3, player().state());
        assertEquals(true, player().decoders()[0]);
        assertEquals(false, player().decoders()[1]);
        assertEquals("movie", text(a, R.id.txtTitle));
        assertEquals("01:02:03", text(a, R.id.video_tv_duration));
        assertEquals(R.mipmap.pause_new, iconOf(a, R.id.btn_video_play));
        // After 2.5 s the progress reads 00:00:02, so part seconds are dropped.
        idleFor(2500);
        assertEquals("00:00:02", text(a, R.id.video_tv_progress));
        assertEquals(0xB0343B3A, ((ColorDrawable) a.findViewById(R.id.playbackSeekBar).getBackground()).getColor());
    }

    @Test
    public void playPauseAndThirtySecondStepsByButtonAndKey() throws Exception {
        AVVideoPlaybackActivity a = open(video(tmp.getRoot(), "a.mp4", 50000)).get();
        // Play/pause toggles state 3 to 2 and shows the play icon; the media key toggles it back.
        click(a, R.id.btn_video_play);
        assertEquals(2, player().state());
        assertEquals(R.mipmap.play_new, iconOf(a, R.id.btn_video_play));
        key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(3, player().state());

        // Steps are 30000 ms and clamp at the ends of the 50000 ms file. 0 + 30000 = 30000. 30000
        // + 30000 = 60000 clamps to 49500, 500 ms short of the end. 49500 - 30000 = 19500. 19500 -
        // 30000 = -10500 clamps to 0.
        click(a, R.id.tv_btn_video_forward);
        assertEquals(30000, player().positionMs());
        key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(49500, player().positionMs());
        click(a, R.id.btn_video_backward);
        assertEquals(19500, player().positionMs());
        key(a, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, player().positionMs());
    }

    @Test
    public void trickPlayByLongPressThenPlayResumesThere() throws Exception {
        AVVideoPlaybackActivity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        // A long press on forward enters trick play with state 2.
        a.findViewById(R.id.tv_btn_video_forward).performLongClick();
        idle();
        assertEquals(2, player().state());
        // Trick play advances in real time, so this sleeps for up to 100 x 10 ms until the
        // reported time reaches 10000 ms. Play then leaves trick mode with state 3 and keeps the
        // position reached.
        for (int i = 0; i < 100 && player().player().GetCurrentPlayingTime() < 10000; i++) Thread.sleep(10);
        click(a, R.id.btn_video_play);
        assertEquals(3, player().state());
        assertFalse(player().player().IsTrickPlayMode());
        assertTrue(player().positionMs() >= 10000);
    }

    @Test
    public void seekBarAndHorizontalSwipeSeek() throws Exception {
        AVVideoPlaybackActivity a = open(video(tmp.getRoot(), "a.mp4", 7200000)).get();
        SeekBar bar = a.findViewById(R.id.d3_seekBar);
        // A press and lift at the bar's middle seeks to half of the 7200000 ms file, 3600000 ms.
        float mid = bar.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mid, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, mid, 5, 0));
        idle();
        assertEquals(3600000, player().positionMs());

        // A 220 px drag in the lower half is 3.49 cm at 160 dpi: a 24793 ms jump, set on lift.
        long t0 = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 40, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 10, MotionEvent.ACTION_MOVE, 260, 300, 0));
        // While the finger is down only the label changes. It shows the target 3600000 + 24793 =
        // 3624793 ms as "1h 24s ", with no minutes part and part seconds dropped, and the player
        // stays at 3600000.
        assertEquals("1h 24s ", text(a, R.id.seek_textinfo));
        assertEquals(3600000, player().positionMs());
        a.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20, MotionEvent.ACTION_UP, 260, 300, 0));
        idle();
        // The jump is applied on lift, and the label is hidden.
        assertEquals(3624793, player().positionMs());
        assertEquals(View.GONE, a.findViewById(R.id.seek_textinfo).getVisibility());
    }

    /** Playback of a.mp4 with manual screen brightness 102 of 255 and music volume 5. */
    private AVVideoPlaybackActivity gestureScreen() throws Exception {
        // Manual mode makes the stored 102 the screen's level: 102 / 255 = 0.4.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        AVVideoPlaybackActivity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        a.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        return a;
    }

    @Test
    public void verticalSwipesSetVolumeOnTheRightAndBrightnessOnTheLeft() throws Exception {
        AVVideoPlaybackActivity a = gestureScreen();
        AudioManager audio = a.getSystemService(AudioManager.class);
        // On the right half (x = 400), an upward swipe of 300 - 154 = 146 px raises music volume
        // from 5 to 9, and the gesture text shows 60.
        swipe(a, 400, 300, 400, 250, 400, 154);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("60", text(a, R.id.gesture_text));
        // Steps under one unit add up: after the first step, two of 20 px give +0.94 each.
        swipe(a, 400, 300, 400, 280, 400, 260, 400, 240);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // On the left half (x = 100), a 164 px upward swipe takes brightness from 0.4 to 0.6, also
        // shown as 60.
        swipe(a, 100, 300, 100, 250, 100, 200, 100, 136);
        assertEquals(0.6f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals("60", text(a, R.id.gesture_text));
    }

    @Test
    public void gesturesTurnedOffInThePreferencesDoNothing() throws Exception {
        // All four gesture preferences are turned off before the screen opens.
        for (String k : new String[] {"gesture_volume", "gesture_brightness", "gesture_seek", "gesture_screen_lock"}) AppPreferences.putBoolean(k, false);
        AVVideoPlaybackActivity a = gestureScreen();
        AudioManager audio = a.getSystemService(AudioManager.class);
        swipe(a, 400, 300, 400, 250, 400, 154);
        swipe(a, 100, 300, 100, 250, 100, 200, 100, 136);
        swipe(a, 40, 300, 260, 300);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // -1 is the window's default brightness, meaning no override was applied. The seek swipe
        // left the position at 0, and with screen lock off its button is gone.
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(0, player().positionMs());
        assertEquals(View.GONE, a.findViewById(R.id.btn_video_screen_lock).getVisibility());
    }

    @Test
    public void lockStopsGesturesUntilAnUpperHalfSwipe() throws Exception {
        AVVideoPlaybackActivity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        click(a, R.id.btn_video_screen_lock);
        // While the screen is locked, the lower-half drag that seeks elsewhere does nothing.
        swipe(a, 40, 300, 260, 300);
        assertEquals(0, player().positionMs());
        // The same drag in the upper half (y = 100) unlocks without seeking. The lower-half drag
        // after it then jumps 24793 ms, as in seekBarAndHorizontalSwipeSeek.
        swipe(a, 40, 100, 260, 100);
        swipe(a, 40, 300, 260, 300);
        assertEquals(24793, player().positionMs());
    }

    @Test
    public void tapShowsControlsWhichHideAfterFiveSecondsAndStayUpAtTheEnd() throws Exception {
        // The file lasts 10000 ms. tap returns about 400 ms in, and 6000 ms later the controls
        // have hidden. The next 5000 ms reach about 11400 ms, past the end, where the controls
        // show again and stay up through another 6000 ms.
        AVVideoPlaybackActivity a = open(video(tmp.getRoot(), "a.mp4", 10000)).get();
        View controls = a.findViewById(R.id.video_playback_ctrl_view);
        tap(a);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idleFor(6000);
        assertEquals(View.GONE, controls.getVisibility());
        idleFor(5000);
        assertEquals(View.VISIBLE, controls.getVisibility());
        idleFor(6000);
        assertEquals(View.VISIBLE, controls.getVisibility());
    }

    @Test
    public void controlsShownJustBeforeTheEndStayUpAfterIt() throws Exception {
        AVVideoPlaybackActivity a = open(video(tmp.getRoot(), "a.mp4", 10000)).get();
        // The tap lands near 8600 ms, so its hide, five seconds on, would fall after the end at
        // 10000 ms. The controls must still be up at about 15000 ms.
        idleFor(8600);
        tap(a);
        idleFor(6000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.video_playback_ctrl_view).getVisibility());
    }

    @Test
    public void rotateAndAspect() throws Exception {
        AVVideoPlaybackActivity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        // With the display at 90 degrees, the rotate button requests sensor portrait.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        click(a, R.id.btn_video_rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        // Each click on the screen button flips the aspect flag.
        click(a, R.id.btn_video_screen);
        assertTrue(player().aspect());
        click(a, R.id.btn_video_screen);
        assertFalse(player().aspect());
    }

    @Test
    public void backAndLeavingReleaseThePlayer() throws Exception {
        File f = video(tmp.getRoot(), "a.mp4", 100000);
        ActivityController<AVVideoPlaybackActivity> c = open(f);
        // Trick play is running when back is pressed.
        c.get().findViewById(R.id.tv_btn_video_forward).performLongClick();
        c.get().onBackPressed();
        assertTrue(player().destroyed());
        assertTrue(c.get().isFinishing());
        // Trick play ends with it and reports no more positions.
        long at = player().player().GetCurrentPlayingTime();
        Thread.sleep(500);
        assertFalse(player().player().IsTrickPlayMode());
        assertEquals(at, player().player().GetCurrentPlayingTime());
        // A second open makes a new player, and the leave-hint path releases it and finishes the
        // activity in the same way.
        c = open(f);
        c.userLeaving();
        assertTrue(player().destroyed());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void subtitleBesideTheVideoOrInASearchFolderIsSetOnOpen() throws Exception {
        File f = video(tmp.getRoot(), "movie.mkv", 100000);
        File beside = new File(tmp.getRoot(), "movie.srt");
        beside.createNewFile();
        open(f);
        assertEquals("file://" + beside.getPath(), player().subtitleUri());
        File subs = tmp.newFolder("subs");
        File found = new File(subs, "movie.en.srt");
        found.createNewFile();
        AppPreferences.putString("pref_search_sub_directories", subs.getPath());
        // The search folder holds movie.en.srt while movie.srt is still beside the video, and the
        // search-folder file is the one set.
        open(f);
        assertEquals("file://" + found.getPath(), player().subtitleUri());
    }

    @Test
    public void playerEventsShowBufferingAndSubtitles() throws Exception {
        AVVideoPlaybackActivity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        // Buffering below 100 shows the panel with the percent as "40 %"; reaching 100 hides it.
        player().player().onBufferingState(40);
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.downloadView).getVisibility());
        assertEquals("40 %", text(a, R.id.tvDownloadProgress));
        player().player().onBufferingState(100);
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.downloadView).getVisibility());

        // Markup is stripped and the line break kept. The text clears once its 2000 ms have
        // passed.
        player().player().onSubtitle("Hello\n<i>there</i>", 2000);
        idle();
        assertEquals("Hello\nthere", text(a, R.id.tvSubtitle));
        idleFor(2100);
        assertEquals("", text(a, R.id.tvSubtitle));
    }

    @Test
    public void dataStreamErrorRebuildsOnceWithSoftwareDecodersThenMessageBox() throws Exception {
        ActivityController<AVVideoPlaybackActivity> c = open(video(tmp.getRoot(), "a.mp4", 100000));
        AVVideoPlaybackActivity a = c.get();
        // The first error comes after 3500 ms of play. The replacement keeps the URI, switches
        // both decoders to software and plays with state 3 from 3000 ms.
        idleFor(3500);
        ShadowDiMEGstPlayer first = player();
        first.player().onError("Internal data stream error.");
        idle();
        assertTrue(first.destroyed());
        ShadowDiMEGstPlayer second = player();
        assertEquals(first.uri(), second.uri());
        assertEquals(true, second.decoders()[0]);
        assertEquals(true, second.decoders()[1]);
        assertEquals(3000, second.positionMs());
        assertEquals(3, second.state());

        // A second data stream error is not rebuilt again; the message box is shown instead.
        // Cancel hides it and keeps the player.
        second.player().onError("Internal data stream error.");
        idle();
        View box = a.findViewById(R.id.txt_msg);
        assertEquals("Playback Error", text(a, R.id.txt_msg));
        assertTrue(box.isShown());
        click(a, R.id.btn_cancel);
        assertFalse(box.isShown());
        assertFalse(second.destroyed());

        // A different error text also brings the box up, and Yes releases the player and finishes
        // the activity.
        second.player().onError("Could not open resource for reading.");
        idle();
        assertTrue(box.isShown());
        click(a, R.id.btn_yes);
        assertTrue(second.destroyed());
        assertTrue(a.isFinishing());
    }
}
