/*
 * Robolectric tests for the online subtitle search and download of the playback screen, against a
 * SubtitleServer serving the files under stubs/test/subtitles. Each test starts a server with an
 * agent string, points the subtitle server preference at it and plays a local mkv path. It then
 * opens the subtitle overlay, searches and reads the result rows or downloads one. The tests that
 * expect results all use the same agent string, while the fault test uses a different one and gets
 * an empty list. Results come back asynchronously, so await polls while draining the main looper.
 */
package com.valrevio.dimension.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.common.AVVideoPlaybackActivity;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.FileUtils;
import com.valrevio.dimension.stubs.ShadowDiMEGstPlayer;
import com.valrevio.dimension.stubs.SubtitleServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchTest {
    private static final File CATALOGUE = new File("stubs/test/subtitles");
    private SubtitleServer server;
    private ActivityController<AVVideoPlaybackActivity> screen;

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus a looper idle, roughly five seconds. The idle
        // runs results posted to the main thread, and the final assert fails if the condition
        // never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the subtitle tracks overlay, presses "search online" and waits for the search to end. */
    private ListView searchOnline() throws InterruptedException {
        AVVideoPlaybackActivity activity = screen.get();
        activity.findViewById(R.id.btn_video_sub).performClick();
        // The idle lets the overlay appear before its search button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btnSearchOnline).performClick();
        View progress = activity.findViewById(R.id.id_progress_bar);
        await(() -> progress.getVisibility() == View.GONE);
        return activity.findViewById(R.id.lstSubDownloads);
    }

    /** Plays Some.Movie.mkv, the app having been started once (defaults set), against a server registering agent. */
    private ListView playAndSearch(String agent) throws Exception {
        server = new SubtitleServer(CATALOGUE, agent);
        AppPreferences.initDefaults();
        // Written after initDefaults, so the stored URL is the test server's whatever the defaults
        // set.
        AppPreferences.putString("pref_subtitle_server_url", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent play = new Intent(RuntimeEnvironment.getApplication(), AVVideoPlaybackActivity.class)
                .putExtra(ExtraKeys.playbackUrlKey, "file:///sdcard/Movies/Some.Movie.mkv");
        screen = Robolectric.buildActivity(AVVideoPlaybackActivity.class, play).setup();
        return searchOnline();
    }

    private static List<String> fileNames(ListView list) {
        List<String> names = new ArrayList<>();
        // Each row's text spans several lines, and its second line is taken as the file name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i).toString().split("\n")[1]);
        return names;
    }

    /** Downloads the row at pos and waits for the download to end. */
    private File download(ListView list, int pos) throws InterruptedException {
        // The click selects the row, and the download button then acts on that selection.
        list.performItemClick(null, pos, pos);
        screen.get().findViewById(R.id.btn_tv_sub_download).performClick();
        View progress = screen.get().findViewById(R.id.id_progress_bar);
        await(() -> progress.getVisibility() == View.GONE);
        // The saved file is named after the video, so the same path is returned whichever row was
        // downloaded.
        return new File(FileUtils.subtitlesDir, "Some.Movie.srt");
    }

    @Test
    public void searchListsMatchesByLanguageTrustedFirstWithoutSsa() throws Exception {
        ListView list = playAndSearch("YOUR_OPENSUBTITLES_USER_AGENT");
        // The expected order lists HDTV before BluRay within English, then French, with no SSA
        // entry.
        assertEquals(Arrays.asList("Some.Movie.HDTV.eng.srt", "Some.Movie.BluRay.eng.srt", "Some.Movie.fre.srt"), fileNames(list));
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("[ English ]   SRT"));
    }

    @Test
    public void downloadUnpacksPickedSubtitleAndSetsItOnPlayer() throws Exception {
        // Row 1 is the BluRay file, and its bytes must match the catalogue copy exactly.
        File file = download(playAndSearch("YOUR_OPENSUBTITLES_USER_AGENT"), 1);
        assertEquals(new String(Files.readAllBytes(new File(CATALOGUE, "Some.Movie.BluRay.eng.srt").toPath())),
                new String(Files.readAllBytes(file.toPath())));
        // The downloaded path must be handed to the player as its subtitle.
        assertEquals(file.getPath(), ShadowDiMEGstPlayer.latest().subtitleUri());
    }

    @Test
    public void faultFromServerEndsSearchWithEmptyList() throws Exception {
        assertEquals(0, playAndSearch("another agent").getAdapter().getCount());
    }

    @Test
    public void failedDownloadLeavesNothingAndDialogSearchesAgain() throws Exception {
        ListView list = playAndSearch("YOUR_OPENSUBTITLES_USER_AGENT");
        // Stopping the server before the download makes it fail. The file is left empty, the
        // player gets no subtitle, and a new search lists nothing.
        server.stop();
        assertEquals("", new String(Files.readAllBytes(download(list, 0).toPath())));
        assertNull(ShadowDiMEGstPlayer.latest().subtitleUri());
        screen.get().findViewById(R.id.btn_tv_sub_download_close).performClick();
        assertEquals(0, searchOnline().getAdapter().getCount());
    }
}
