/*
 * Robolectric tests for the overlays opened over the playback screen: the audio and subtitle track
 * lists, the subtitle file browser, the MVC radio grids, the AV offset and playback rate panels
 * from the options menu, and an overlay reopened after the player is rebuilt. Each test opens a
 * video with PlaybackTest.open, drives views through the click, key and pick helpers, and reads
 * the outcome back from the newest shadow player. DialogManager is emptied before each test and
 * the VideoLauncher MVC values are put back after it, because both outlive a single test.
 */
package com.valrevio.dimension.common;

import static com.valrevio.dimension.common.PlaybackTest.click;
import static com.valrevio.dimension.common.PlaybackTest.idle;
import static com.valrevio.dimension.common.PlaybackTest.key;
import static com.valrevio.dimension.common.PlaybackTest.open;
import static com.valrevio.dimension.common.PlaybackTest.player;
import static com.valrevio.dimension.common.PlaybackTest.text;
import static com.valrevio.dimension.common.PlaybackTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.dialog.DialogBaseView;
import com.valrevio.dimension.dialog.DialogManager;
import com.valrevio.dimension.stubs.ShadowDiMEGstPlayer;
import com.valrevio.dimension.widget.AVRadioGridGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackOverlaysTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs before every test so each test starts with no overlay that DialogManager built earlier.
     */
    @Before
    public void clearDialogs() {
        DialogManager.clearAll();
    }

    /**
     * The MVC test stores 3 and 2 on the VideoLauncher singleton. Putting back 4 and 1 keeps later
     * tests, which expect a fresh player at MVC input 4, independent of test order.
     */
    @After
    public void restoreMvc() {
        VideoLauncher.getInstance().setMvcInput(4);
        VideoLauncher.getInstance().setMvcOutput(1);
    }

    /**
     * Reads the adapter item rather than the row view, so the text is the item's toString and
     * needs no layout.
     */
    static String row(ListView list, int i) {
        return list.getAdapter().getItem(i).toString();
    }

    /**
     * Clicks child i with position and id also i. This is right only while the list is scrolled to
     * the top and row i is laid out. The idle call then runs whatever the click posted.
     */
    static void pick(ListView list, int i) {
        list.performItemClick(list.getChildAt(i), i, i);
        idle();
    }

    /** The options menu (R.array.playback_menu) opened with its button, then entry i. */
    static void menu(Activity a, int i) {
        click(a, R.id.tv_btn_options);
        pick(a.findViewById(R.id.lstMenuOptions), i);
    }

    /** The radio button tagged tag inside group. */
    static View tagged(Activity a, int group, String tag) {
        // findViewWithTag compares with equals, so the tag passed must match the stored tag's
        // type; these tests pass Strings such as "3".
        return ((ViewGroup) a.findViewById(group)).findViewWithTag(tag);
    }

    @Test
    public void audioTracksListAndChoose() throws Exception {
        // At one millisecond per byte, a 100000-byte file plays for 100 s.
        Activity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        click(a, R.id.btn_video_audio);
        ListView list = a.findViewById(R.id.lstAudioTracks);
        assertEquals(1, list.getCount());
        assertEquals("Audio 0", row(list, 0));
        // The shadow player lists one audio track, and picking its row must reach the player as
        // index 0.
        pick(list, 0);
        assertEquals(0, player().audioIndex());
    }

    @Test
    public void subtitleTracksChooseHideAndBrowseForAFile() throws Exception {
        File f = video(tmp.getRoot(), "movie.mkv", 100000);
        // The video has movie.srt beside it. The search folder holds other.srt and notes.doc, and
        // the preference points the browser at that folder.
        new File(tmp.getRoot(), "movie.srt").createNewFile();
        File subs = tmp.newFolder("subs");
        File other = new File(subs, "other.srt");
        other.createNewFile();
        new File(subs, "notes.doc").createNewFile();
        AppPreferences.putString("pref_search_sub_directories", subs.getPath());
        Activity a = open(f).get();
        // Right after open no subtitle track is chosen, which reads as -1.
        assertEquals(-1, player().subtitleIndex());

        click(a, R.id.btn_video_sub);
        ListView tracks = a.findViewById(R.id.listView);
        assertEquals("movie.srt", row(tracks, 0));
        pick(tracks, 0);
        assertEquals(0, player().subtitleIndex());
        click(a, R.id.cbHide);
        assertFalse(player().subtitleOn());

        click(a, R.id.btnBrowse);
        ListView files = a.findViewById(R.id.lstSubDownloads);
        assertTrue(files.isShown());
        // Only one of the folder's two files is listed: notes.doc is left out and other.srt is
        // shown.
        assertEquals(1, files.getCount());
        assertEquals("other.srt", row(files, 0));
        pick(files, 0);
        assertEquals(other.getPath(), player().subtitleUri());
    }

    @Test
    public void dpadSetsTheBrowsedSubtitleFileItPressesNotThoseItMovesOver() throws Exception {
        File subs = tmp.newFolder("subs");
        new File(subs, "one.srt").createNewFile();
        new File(subs, "two.srt").createNewFile();
        AppPreferences.putString("pref_search_sub_directories", subs.getPath());
        Activity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        click(a, R.id.btn_video_sub);
        click(a, R.id.btnBrowse);
        ListView files = a.findViewById(R.id.lstSubDownloads);
        // Focus goes to the list so the keys dispatched to the activity reach it.
        files.requestFocus();
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        // Moving the selection down a row must not set a subtitle.
        assertNull(player().subtitleUri());
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        // Center sets the file under the selection, row 1. The expected name is read from the
        // adapter, so the check does not rest on the listing's order.
        assertEquals(new File(subs, row(files, 1)).getPath(), player().subtitleUri());
    }

    @Test
    public void mvcGridsSetThePlayerAndAreKept() throws Exception {
        Activity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        assertEquals(4, player().mvcInput());
        click(a, R.id.btn_video_mvc);
        tagged(a, R.id.rdGroupInput, "3").performClick();
        tagged(a, R.id.rdGroupOutput, "2").performClick();
        // Each click reaches the player and is also stored on VideoLauncher, so the choice is kept
        // beyond this player.
        assertEquals(3, player().mvcInput());
        assertEquals(2, player().mvcOutput());
        assertEquals(3, VideoLauncher.getInstance().getMvcInput());
        assertEquals(2, VideoLauncher.getInstance().getMvcOutput());

        AVRadioGridGroup group = a.findViewById(R.id.rdGroupOutput);
        List<Integer> told = new ArrayList<>();
        // checkByTag(1) must notify the listener exactly once.
        group.setOnCheckedChangeListener((g, id) -> told.add(id));
        group.checkByTag(1);
        assertEquals(1, told.size());
    }

    @Test
    public void subtitleTracksShowBeforeAPlayerIsSet() {
        // Dialog 1 is built on the application context and shown with no playback activity and no
        // player; it must still become visible.
        DialogBaseView tracks = DialogManager.getDialog(1, RuntimeEnvironment.getApplication());
        tracks.show();
        assertEquals(View.VISIBLE, tracks.getVisibility());
    }

    @Test
    public void avOffsetStepsAndPlaybackRateFromTheOptionsMenu() throws Exception {
        Activity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        // Entry 3 of the options menu opens the AV offset panel, whose field starts at "0".
        menu(a, 3);
        assertEquals("0", text(a, R.id.edtAudioSync));
        click(a, R.id.btnAVPlus);
        // Each plus or minus click moves the offset by 100. One plus gives 100, then two minuses
        // give 100 - 200 = -100, shown as "-100".
        assertEquals(100, player().avSync());
        click(a, R.id.btnAVMinus);
        click(a, R.id.btnAVMinus);
        assertEquals(-100, player().avSync());
        assertEquals("-100", text(a, R.id.edtAudioSync));
        TextView typed = a.findViewById(R.id.edtAudioSync);
        typed.setText("250");
        // A typed value applies on the Done editor action. Here 250 replaces -100 rather than
        // being added to it.
        typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(250, player().avSync());

        // This time the MENU key opens the list instead of the button; entry 4 is the playback
        // rate panel.
        key(a, KeyEvent.KEYCODE_MENU);
        pick(a.findViewById(R.id.lstMenuOptions), 4);
        SeekBar rate = a.findViewById(R.id.seekbar_playback_rate);
        // The key goes straight to the seek bar's onKeyDown, so no focus is needed. One right step
        // leaves the rate at 1.1, shown as "1.1".
        rate.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(1.1, player().rate(), 1e-9);
        assertEquals("1.1", text(a, R.id.txt_playback_rate));
    }

    @Test
    public void overlayOpenedAfterARebuildDrivesTheNewPlayer() throws Exception {
        Activity a = open(video(tmp.getRoot(), "a.mp4", 100000)).get();
        click(a, R.id.btn_video_audio);
        // The audio overlay is opened and closed once so that it already exists before the
        // rebuild.
        click(a, R.id.btn_tv_audio_track_done);
        // This error text makes the screen replace its player. Idle lets the replacement happen,
        // after which player() returns the new instance.
        player().player().onError("Internal data stream error.");
        idle();
        ShadowDiMEGstPlayer rebuilt = player();
        click(a, R.id.btn_video_audio);
        pick(a.findViewById(R.id.lstAudioTracks), 0);
        // The reopened overlay must drive the rebuilt player, not the first one.
        assertEquals(0, rebuilt.audioIndex());
    }
}
