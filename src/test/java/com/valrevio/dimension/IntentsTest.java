package com.valrevio.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.valrevio.dimension.handset.AVHandsetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

/** Intents other apps send to the launcher. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
    /** Another app's provider: it hands out its files by descriptor and tells no path. */
    public static class SharedFiles extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the URI's path as a local read-only file, so a content URI built from an
            // absolute path maps onto that file.
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Returns no cursor, so the app cannot get a path or name from this provider and has
            // only the descriptor.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "video/avi";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void launch(Intent intent) {
        // Access is granted first; without it the launcher starts the settings request, as
        // StartTest shows.
        StartTest.setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        Robolectric.buildActivity(AVLauncherActivity.class, intent).setup();
    }

    private static String play(Intent intent) throws Exception {
        launch(intent);
        return Videos.played();
    }

    @Test
    public void viewOfAFileOrMediaStoreUriPlaysTheFile() throws Exception {
        File root = Videos.make();
        File beach = new File(root, "Movies/Beach Day.mp4");
        assertEquals("file://" + beach, play(new Intent(Intent.ACTION_VIEW, Uri.fromFile(beach))));

        Cursor night = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media._ID}, MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[]{"Night.mkv"}, null);
        night.moveToFirst();
        Uri media = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, night.getLong(0));
        assertEquals("file://" + root + "/Movies/Night.mkv", play(new Intent(Intent.ACTION_VIEW, media)));
    }

    @Test
    public void viewOfAnotherAppsContentUriPlaysItsDescriptor() throws Exception {
        File root = Videos.make();
        Robolectric.setupContentProvider(SharedFiles.class, "org.example.files");
        String played = play(new Intent(Intent.ACTION_VIEW, Uri.parse("content://org.example.files" + root + "/Clips/Jump.avi")));
        assertTrue(played, played.matches("fd://[0-9]+"));
    }

    @Test
    public void sendOfATextUrlPlaysIt() throws Exception {
        Videos.make();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:8080/shared.mp4");
        // Does what the platform does to an intent before delivering it.
        send.migrateExtraStreamToClipData(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1:8080/shared.mp4", play(send));
    }

    @Test
    public void sendWithoutTextOpensTheMainScreen() throws Exception {
        Videos.make();
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        // nextStarted polls, because the start may come from a worker thread.
        assertEquals(AVHandsetActivity.class.getName(), Videos.nextStarted().getComponent().getClassName());
    }
}
