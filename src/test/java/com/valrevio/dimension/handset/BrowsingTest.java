/*
 * Robolectric tests of the handset browsing screens, run over a video tree that Videos.make
 * builds. They cover the home tab pages for each folder, the folder screen those pages open, the
 * folders tab with one tab per level and back navigation, the exclusion filter, the thumbnail
 * cache limit and the LAN tab with no network. Helpers find a pager page by its title and a
 * laid-out row by its text. Results are read from Videos.played() or from the next started intent.
 * idle runs the main looper, and loops that sleep and idle wait for work finished off the test
 * thread, such as thumbnail decoding and filtering.
 */
package com.valrevio.dimension.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.valrevio.dimension.R;
import com.valrevio.dimension.Videos;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.BitmapCache;
import com.valrevio.dimension.common.BitmapWorkerTask;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.handset.fragment.FileListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView page(ViewPager pager, String title) {
        // Walks page titles from 0 upward until one equals title. There is no upper bound, so the
        // title must exist.
        int i = 0;
        while (!title.equals(pager.getAdapter().getPageTitle(i))) i++;
        return Videos.page(pager, i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The shown row whose TextView id reads title. */
    private static View row(RecyclerView list, int id, String title) {
        // Only laid-out children are searched, not the whole adapter, so a row scrolled out of
        // view counts as not shown and throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), id))) return list.getChildAt(i);
        }
        throw new AssertionError(title + " not shown");
    }

    @Test
    public void homeTabListsFoldersAndVideosAndPlaysATappedOne() throws Exception {
        File root = Videos.make();
        AVHandsetActivity main = Videos.mainScreen().get();
        idle();
        TabLayout tabs = main.findViewById(R.id.video_tab_host);
        // There are three tabs with Home first, and the Movies page holds two videos.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText());
        ViewPager pager = main.findViewById(R.id.video_tab_viewpager);
        RecyclerView movies = page(pager, "Movies");
        assertEquals(2, movies.getAdapter().getItemCount());
        View first = movies.getChildAt(0);
        assertEquals("Beach Day.mp4", text(first, R.id.mediaItemTitle));
        // The description gives the video's size, 640x360.
        assertEquals("640x360", text(first, R.id.mediaItemDesc));
        ImageView thumbnail = first.findViewById(R.id.mediaItemThumbnail);
        // The thumbnail is an AsyncDrawable until its task ends. This polls up to 250 x 20 ms,
        // about 5 s, idling each pass so the result posted to the main thread gets set.
        for (int i = 0; i < 250 && thumbnail.getDrawable() instanceof BitmapWorkerTask.AsyncDrawable; i++) {
            Thread.sleep(20);
            idle();
        }
        Bitmap frame = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The decoded frame is sized to BitmapWorkerTask's thumbnail size, not to the video's
        // 640x360.
        assertEquals(BitmapWorkerTask.thumbnailWidth + "x" + BitmapWorkerTask.thumbnailHeight, frame.getWidth() + "x" + frame.getHeight());
        first.performClick();
        assertEquals("file://" + root + "/Movies/Beach Day.mp4", Videos.played());

        RecyclerView home = page(pager, "Home");
        // A folder row opens a folder screen instead of playing, and its intent carries the folder
        // path and title.
        row(home, R.id.mediaItemTitle, "Clips").performClick();
        Intent folder = shadowOf(main).getNextStartedActivity();
        assertEquals(root + "/Clips", folder.getStringExtra(ExtraKeys.parentFolderKey));
        assertEquals("Clips", folder.getStringExtra(ExtraKeys.activityTitleKey));
        AVHandsetHomeActivity clipsScreen = Robolectric.buildActivity(AVHandsetHomeActivity.class, folder).setup().get();
        RecyclerView list = clipsScreen.findViewById(R.id.recyclerGridHome);
        row(list, R.id.home_title, "Jump.avi").performClick();
        assertEquals("file://" + root + "/Clips/Jump.avi", Videos.played());
    }

    @Test
    public void aFolderPageListsOnlyThatFoldersVideos() throws Exception {
        // A folder named "Clips Drafts" sits beside Clips. The Clips page still holds two items,
        // so Take 2.mp4 is not counted by the shared name prefix.
        Videos.video(Environment.getExternalStorageDirectory(), "Clips Drafts/Take 2.mp4", 320, 240);
        Videos.make();
        AVHandsetActivity main = Videos.mainScreen().get();
        idle();
        assertEquals(2, page(main.findViewById(R.id.video_tab_viewpager), "Clips").getAdapter().getItemCount());
    }

    @Test
    public void foldersTabBrowsesFoldersPlaysAFileAndBackShowsThePreviousFolder() throws Exception {
        File root = Videos.make();
        AVHandsetActivity main = Videos.mainScreen().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation_bar)).setSelectedItemId(R.id.navigation_folders);
        idle();
        TabLayout tabs = main.findViewById(R.id.folder_tab_host);
        RecyclerView list = main.findViewById(R.id.recyclerGridFolder);
        assertEquals("Device", tabs.getTabAt(0).getText());
        // Opening the tree root and then Clips adds one tab per level after Device, so Clips is
        // the third tab.
        row(list, R.id.home_title, root.getName()).performClick();
        idle();
        row(list, R.id.home_title, "Clips").performClick();
        idle();
        assertEquals(3, tabs.getTabCount());
        assertEquals("Clips", tabs.getTabAt(2).getText());
        // Video files only, five-letter extensions included.
        assertEquals(2, list.getChildCount());
        row(list, R.id.home_title, "Jump.avi");
        row(list, R.id.home_title, "Old.mpeg4").performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("file://" + root + "/Clips/Old.mpeg4", play.getStringExtra(ExtraKeys.playbackUrlKey));

        // Back drops the last tab and lists the root level again.
        main.onBackPressed();
        idle();
        assertEquals(2, tabs.getTabCount());
        row(list, R.id.home_title, "Movies");
        row(list, R.id.home_title, "Clips");
    }

    @Test
    public void foldersTabRebuiltWithTheScreenStillGoesBack() throws Exception {
        File root = Videos.make();
        ActivityController<AVHandsetActivity> screen = Videos.mainScreen();
        ((BottomNavigationView) screen.get().findViewById(R.id.navigation_bar)).setSelectedItemId(R.id.navigation_folders);
        idle();
        // The activity is recreated while on the folders tab. Back after opening one folder must
        // still return to the single Device tab.
        AVHandsetActivity main = screen.recreate().get();
        idle();
        row(main.findViewById(R.id.recyclerGridFolder), R.id.home_title, root.getName()).performClick();
        idle();
        main.onBackPressed();
        idle();
        assertEquals(1, ((TabLayout) main.findViewById(R.id.folder_tab_host)).getTabCount());
    }

    @Test
    public void aFolderScreenRestoredBeforeTheVideosAreLoadedListsNothing() throws Exception {
        File root = Videos.make();
        // Only the folder extra is given, and the main screen never loaded videos, so the folder
        // screen has nothing to list.
        Intent folder = new Intent().putExtra(ExtraKeys.parentFolderKey, root + "/Clips");
        AVHandsetHomeActivity screen = Robolectric.buildActivity(AVHandsetHomeActivity.class, folder).setup().get();
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerGridHome)).getChildCount());
    }

    @Test
    public void clearedFilterOnAPageWhoseFolderWasExcludedListsNothing() throws Exception {
        File root = Videos.make();
        AVHandsetActivity main = Videos.mainScreen().get();
        idle();
        RecyclerView clips = page(main.findViewById(R.id.video_tab_viewpager), "Clips");
        // Excluded folders are stored as a comma-ended list, and the broadcast tells the screens
        // to apply it.
        AppPreferences.setExcludedDirectories(root + "/Clips,");
        main.sendBroadcast(new Intent("media_filter_updated"));
        idle();
        ((Filterable) clips.getAdapter()).getFilter().filter("");
        for (int i = 0; i < 250 && clips.getAdapter().getItemCount() > 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(0, clips.getAdapter().getItemCount());
    }

    @Test
    public void thumbnailCacheDropsTheOldestPastItsLimit() {
        BitmapCache.init();
        for (int i = 0; i < 100; i++) {
            // Each 128x128 ARGB_8888 bitmap holds 65536 bytes, so 100 of them total 6.25 MiB.
            // After the puts, the first key has been dropped and the last one kept.
            BitmapCache.put("t" + i, Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888));
        }
        assertNull(BitmapCache.get("t0"));
        assertNotNull(BitmapCache.get("t99"));
    }

    @Test
    public void lanTabWithoutANetworkIsRefusedWithAMessage() throws Exception {
        Videos.make();
        AVHandsetActivity main = Videos.mainScreen().get();
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        BottomNavigationView nav = main.findViewById(R.id.navigation_bar);
        // With no active network, selecting the LAN tab is refused. Selection falls back to Home,
        // a toast shows txt_no_network, and the file list fragment stays in place.
        nav.setSelectedItemId(R.id.navigation_lan);
        idle();
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        assertEquals(main.getString(R.string.txt_no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof FileListFragment);
    }
}
