/*
 * Streams clip.mkv from a live Samba server by two routes. One goes through the playback screen,
 * where play() stores the host's login and fires the surface callback. The other drives
 * SmbDownloader directly with a Player callback that records what it is fed. The tests compare the
 * fed bytes with CLIP after seeks, pauses and closes, and ask smbstatus whether the file is still
 * held open. Waits go through SambaServer.until, which also runs the main looper.
 */
package app.smb.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.SambaServer;
import com.valrevio.dimension.common.AVVideoPlaybackActivity;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.network.SmbCredentialStore;
import com.valrevio.dimension.stubs.ShadowDiMEGstPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

import jcifs.smb.NtlmPasswordAuthenticator;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class SmbStreamTest {
    @ClassRule
    public static final SambaServer SAMBA = new SambaServer();

    /**
     * Matches clip.mkv on the server, since clip() seeds Random with a fixed value; the length is
     * 3 * 65536 + 1234 = 197842.
     */
    private static final byte[] CLIP = SambaServer.clip();

    private static NtlmPasswordAuthenticator login() {
        return new NtlmPasswordAuthenticator(SambaServer.USER, SambaServer.PASSWORD);
    }

    /** Opens playback the way the SMB browser does, with the host's credentials stored by its login. */
    private static ActivityController<AVVideoPlaybackActivity> play() throws Exception {
        SmbCredentialStore.init();
        SmbCredentialStore.storeAuthenticator("127.0.0.1", login());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AVVideoPlaybackActivity.class)
                .putExtra(ExtraKeys.playbackUrlKey, SambaServer.CLIP).putExtra(ExtraKeys.hostIpKey, "127.0.0.1");
        ActivityController<AVVideoPlaybackActivity> c = Robolectric.buildActivity(AVVideoPlaybackActivity.class, intent).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) c.get().findViewById(R.id.video_surface)).getFakeSurfaceHolder();
        // Calls surfaceCreated on every callback the fake holder carries, as a shown surface
        // would, before waiting for the player's first end mark.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        SambaServer.until(() -> ShadowDiMEGstPlayer.latest().ends() == 1);
        assertEquals("appsrc://", ShadowDiMEGstPlayer.latest().uri());
        return c;
    }

    private static byte[] from(byte[] b, int offset) {
        return Arrays.copyOfRange(b, offset, b.length);
    }

    /** A player on the callback's side: keeps the bytes and end marks it is fed, and may act on the first call. */
    static class Player implements SmbCallback {
        final ByteArrayOutputStream fed = new ByteArrayOutputStream();
        volatile int calls, ends, firstLength;
        Consumer<SmbDownloader> first = d -> { };
        SmbDownloader downloader;
        String url = SambaServer.CLIP;

        Player start() {
            downloader = new SmbDownloader(url, login(), this);
            assertTrue(downloader.connect());
            downloader.startFeeding();
            return this;
        }

        @Override
        public void onData(byte[] data, int length) {
            synchronized (fed) {
                // A positive length carries bytes and zero or less counts as an end mark; both
                // touch fed under its lock, which bytes() shares.
                if (length > 0) fed.write(data, 0, length);
                else ends++;
            }
            // Only the first call records its length and runs first, which lets a test pause, seek
            // or stall the downloader from inside its own callback.
            if (calls++ == 0) {
                firstLength = length;
                first.accept(downloader);
            }
        }

        byte[] bytes() {
            synchronized (fed) {
                return fed.toByteArray();
            }
        }
    }

    @Test
    public void playingOverSmbFeedsThePlayerTheWholeFileInOrder() throws Exception {
        play();
        assertArrayEquals(CLIP, ShadowDiMEGstPlayer.latest().fed());
    }

    @Test
    public void seekDataRestartsTheBytesAtThatOffset() throws Exception {
        play();
        ShadowDiMEGstPlayer.latest().player().seekData(150000);
        SambaServer.until(() -> ShadowDiMEGstPlayer.latest().ends() == 2);
        // After the seek the player holds the whole clip and then the bytes from 150000 on, 197842
        // + 47842 = 245684 in all; dropping the first 197842 leaves what the seek produced.
        assertArrayEquals(from(CLIP, 150000), from(ShadowDiMEGstPlayer.latest().fed(), CLIP.length));
    }

    @Test
    public void stoppingClosesTheStream() throws Exception {
        ActivityController<AVVideoPlaybackActivity> c = play();
        assertTrue(SambaServer.openFiles().contains("clip.mkv"));
        c.pause().stop().destroy();
        // Polls until smbstatus reports no locked files, because the handle may be released after
        // destroy returns.
        SambaServer.until(() -> {
            try {
                return SambaServer.openFiles().contains("No locked files");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void slowPlayerStillGetsTheTailAfterTheReaderHasEnded() throws Exception {
        Player p = new Player();
        // Stalls the first callback for 500 ms so the player lags behind the reader; every byte
        // must still arrive.
        p.first = d -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        p.start();
        SambaServer.until(() -> p.ends == 1);
        assertArrayEquals(CLIP, p.bytes());
    }

    @Test
    public void pauseHoldsTheBytesUntilResume() throws Exception {
        Player p = new Player();
        p.first = SmbDownloader::pause;
        p.start();
        SambaServer.until(() -> p.calls == 1);
        Thread.sleep(300);
        assertEquals(p.firstLength, p.bytes().length);
        p.downloader.resume();
        SambaServer.until(() -> p.ends == 1);
        assertArrayEquals(CLIP, p.bytes());
    }

    @Test
    public void seekWhileFeedingRestartsThereWithoutTheOldBytes() throws Exception {
        Player p = new Player();
        p.first = d -> d.seek(150000);
        p.start();
        SambaServer.until(() -> p.ends == 1);
        Thread.sleep(300);
        int n = p.firstLength;
        // The expected bytes are the first call's n bytes from the start of CLIP, followed by CLIP
        // from 150000. copyOf takes CLIP's first n + 47842 bytes, and arraycopy overwrites them
        // from index n. A single end mark shows the abandoned pass ended nothing.
        byte[] expected = Arrays.copyOf(CLIP, n + CLIP.length - 150000);
        System.arraycopy(CLIP, 150000, expected, n, CLIP.length - 150000);
        assertArrayEquals(expected, p.bytes());
        assertEquals(1, p.ends);
    }

    @Test
    public void closeWhileFeedingClosesTheStream() throws Exception {
        Player p = new Player();
        p.url = "smb://127.0.0.1/videos/Movies/trailer.mp4";
        p.first = SmbDownloader::pause;
        p.start();
        SambaServer.until(() -> p.calls == 1);
        assertTrue(SambaServer.openFiles().contains("trailer.mp4"));
        p.downloader.close();
        // This check runs right after close with no wait, so close must release the server's
        // handle before it returns.
        assertFalse(SambaServer.openFiles().contains("trailer.mp4"));
    }

    /** One buffer holds the reader mid-file; the server then drops the client and the file is gone for its reopen. */
    @Test
    public void aReadErrorEndsTheStream() throws Exception {
        int count = StreamConfig.bufferCount;
        File clip = new File("target/samba/share/clip.mkv"), away = new File("target/samba/share/away.mkv");
        // With one buffer, the paused reader stops partway through the 197842-byte clip with the
        // file still open.
        StreamConfig.bufferCount = 1;
        try {
            Player p = new Player();
            p.first = SmbDownloader::pause;
            p.start();
            SambaServer.until(() -> p.calls == 1);
            assertTrue(clip.renameTo(away));
            // The rename and the dropped connection make both the pending read and any reopen
            // fail; the test passes once an end mark arrives.
            new ProcessBuilder("smbcontrol", "-s", "target/samba/smb.conf", "smbd", "kill-client-ip", "127.0.0.1").start().waitFor();
            p.downloader.resume();
            SambaServer.until(() -> p.ends == 1);
        } finally {
            // Restores the file and the static buffer count for the later tests in this class.
            away.renameTo(clip);
            StreamConfig.bufferCount = count;
        }
    }
}
