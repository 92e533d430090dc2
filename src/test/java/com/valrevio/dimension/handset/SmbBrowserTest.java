/*
 * Robolectric tests that drive the SMB node browser against a local Samba server shared by the
 * whole class. Before each test, the credential store singleton is cleared and the browser is
 * opened for localhost at 127.0.0.1. Tests then log in through the form, wait for listings to
 * settle, tap entries, and check the tab strip, stored credentials and started activities. The
 * helpers read all state back from views. names turns the grid adapter into a sorted, space-joined
 * string, tabs joins the tab titles, and listing polls until the progress view is gone and the
 * names match.
 */
package com.valrevio.dimension.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valrevio.dimension.R;
import com.valrevio.dimension.SambaServer;
import com.valrevio.dimension.common.AVVideoPlaybackActivity;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.FileEntry;
import com.valrevio.dimension.common.LanAdapter;
import com.valrevio.dimension.network.SmbCredentialStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmbBrowserTest {
    /**
     * As a JUnit class rule, the one server is set up before the first test and torn down after
     * the last, so every test talks to the same shares and files.
     */
    @ClassRule
    public static final SambaServer SAMBA = new SambaServer();

    private AVHandsetNetworkNodeBrowserActivity browser;

    @Before
    public void openBrowserForHostWithNoStoredCredentials() throws Exception {
        Field store = SmbCredentialStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        Intent intent = new Intent().putExtra(ExtraKeys.hostNameKey, "localhost").putExtra(ExtraKeys.hostIpKey, "127.0.0.1");
        // setup() takes the activity through create, start and resume, so the login view is laid
        // out and clickable when a test begins.
        browser = Robolectric.buildActivity(AVHandsetNetworkNodeBrowserActivity.class, intent).setup().get();
    }

    /**
     * The login outcome arrives asynchronously, so callers must wait on a progress view or on
     * listing before checking results.
     */
    private void login(String password) {
        ((EditText) browser.findViewById(R.id.input_user)).setText(SambaServer.USER);
        ((EditText) browser.findViewById(R.id.input_password)).setText(password);
        browser.findViewById(R.id.btn_login).performClick();
    }

    /** The listed names, sorted, once the listing has ended. */
    private String listing(String expected) throws InterruptedException {
        // Both conditions are needed: the progress can hide before the entries are posted, and the
        // names can match while a later listing is still running.
        RecyclerView list = browser.findViewById(R.id.recyclerGrid);
        SambaServer.until(() -> browser.findViewById(R.id.enum_progress).getVisibility() == View.GONE
                && names(list).equals(expected));
        return names(list);
    }

    /**
     * Sorting makes the result independent of server order. For entries clip.mkv and Movies/,
     * String ordering puts the uppercase 'M' first, giving "Movies/ clip.mkv".
     */
    private static String names(RecyclerView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((FileEntry) ((LanAdapter) list.getAdapter()).getItem(i)).path);
        }
        Collections.sort(names);
        return String.join(" ", names);
    }

    /**
     * Clicks the first row whose path equals name, or fails with an AssertionError when no row
     * matches. The row must already have a bound view holder, so call this only after listing has
     * settled.
     */
    private void tap(String name) {
        RecyclerView list = browser.findViewById(R.id.recyclerGrid);
        LanAdapter adapter = (LanAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((FileEntry) adapter.getItem(i)).path.equals(name)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private String tabs() {
        TabLayout tabs = browser.findViewById(R.id.smb_tab_host);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) s.append(i == 0 ? "" : " ").append(tabs.getTabAt(i).getText());
        return s.toString();
    }

    @Test
    public void withoutCredentialsLoginShowsAndWrongPasswordShowsReason() throws Exception {
        assertEquals(View.VISIBLE, browser.findViewById(R.id.login_view).getVisibility());
        login("wrong");
        TextView status = browser.findViewById(R.id.smb_connection_status);
        // The status text is only checked once the connection progress has gone, because it is set
        // when the login attempt ends.
        SambaServer.until(() -> browser.findViewById(R.id.conn_progress).getVisibility() == View.GONE);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Logon failure"));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.login_view).getVisibility());
        // A failed login must leave nothing stored for the host.
        assertFalse(SmbCredentialStore.hasCredentials("127.0.0.1"));
    }

    @Test
    public void rightPasswordListsSharesAsFirstTabAndStoresCredentials() throws Exception {
        login(SambaServer.PASSWORD);
        // The share list is the root: one tab titled with the host address and a slash.
        assertEquals("videos/", listing("videos/"));
        assertEquals("127.0.0.1/", tabs());
        assertEquals(View.GONE, browser.findViewById(R.id.login_view).getVisibility());
        assertTrue(SmbCredentialStore.hasCredentials("127.0.0.1"));
    }

    @Test
    public void foldersOpenAsTabsEarlierTabGoesBackAndBackLeaves() throws Exception {
        login(SambaServer.PASSWORD);
        listing("videos/");
        tap("videos/");
        listing("Movies/ clip.mkv");
        tap("Movies/");
        assertEquals("trailer.mp4", listing("trailer.mp4"));
        assertEquals("127.0.0.1/ videos/ Movies/", tabs());
        ((TabLayout) browser.findViewById(R.id.smb_tab_host)).getTabAt(0).select();
        assertEquals("videos/", listing("videos/"));
        assertEquals("127.0.0.1/", tabs());
        tap("videos/");
        listing("Movies/ clip.mkv");
        browser.onBackPressed();
        assertEquals("videos/", listing("videos/"));
        assertEquals("127.0.0.1/", tabs());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void earlierTabChosenWhileFolderListsShowsOnlyItsOwnEntries() throws Exception {
        login(SambaServer.PASSWORD);
        listing("videos/");
        tap("videos/");
        ((TabLayout) browser.findViewById(R.id.smb_tab_host)).getTabAt(0).select();
        listing("videos/");
        // the folder's listing, started first, may still post its entries: give it time
        Thread.sleep(500);
        // The late entries of the abandoned folder listing must not mix into the root listing.
        assertEquals("videos/", listing("videos/"));
    }

    @Test
    public void tappingVideoOpensPlaybackWithItsSmbUrl() throws Exception {
        login(SambaServer.PASSWORD);
        listing("videos/");
        tap("videos/");
        listing("Movies/ clip.mkv");
        tap("clip.mkv");
        // Robolectric records started intents rather than launching them, so the playback intent
        // is read from the shadow and must carry the file's SMB URL.
        Intent play = shadowOf(browser).getNextStartedActivity();
        assertEquals(AVVideoPlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(SambaServer.CLIP, play.getStringExtra(ExtraKeys.playbackUrlKey));
    }
}
