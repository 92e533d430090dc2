package com.valrevio.dimension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valrevio.dimension.common.AVVideoPlaybackActivity;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.VideoDBManager;
import com.valrevio.dimension.handset.AVHandsetActivity;
import com.valrevio.dimension.handset.fragment.FragmentFactory;
import com.valrevio.dimension.stubs.MediaStoreProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** A device with a few small video files, and what the app starts from them. */
public class Videos {
    /**
     * Makes Movies/ and Clips/ on the external storage (with width, height and a frame for the
     * decoder stand-in), registers the MediaStore stand-in over it and drops the static state an
     * earlier test's app left behind, as a new process would.
     */
    public static File make() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        video(root, "Movies/Beach Day.mp4", 640, 360);
        video(root, "Movies/Night.mkv", 1280, 720);
        video(root, "Clips/Jump.avi", 320, 240);
        video(root, "Clips/Old.mpeg4", 320, 240);
        Files.write(new File(root, "Clips/notes.txt").toPath(), "not a video".getBytes());
        MediaStoreProvider.register(root);
        Field instance = VideoDBManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FragmentFactory.clearCache();
        return root;
    }

    public static void video(File root, String name, int width, int height) throws Exception {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[width * height / 100]);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(width / 10, height / 10, Bitmap.Config.ARGB_8888));
    }

    /** The main screen, reached from the launcher as a user does, with all-files access granted. */
    public static ActivityController<AVHandsetActivity> mainScreen() {
        StartTest.setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        StartTest.launch();
        return StartTest.mainScreen();
    }

    /** The list shown by page i of the Home tab's pager, once the user has moved to it. */
    public static RecyclerView page(ViewPager pager, int i) {
        pager.setCurrentItem(i);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i);
        return page.getView().findViewById(R.id.recyclerGridMovies);
    }

    /** The next activity started, waiting for starts made from worker threads. */
    public static Intent nextStarted() throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /** The URL handed to the playback screen by the next start. */
    public static String played() throws InterruptedException {
        Intent next = nextStarted();
        assertEquals(AVVideoPlaybackActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra(ExtraKeys.playbackUrlKey);
    }
}
