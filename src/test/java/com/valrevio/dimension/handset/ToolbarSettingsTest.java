/*
 * Robolectric tests for the main screen's toolbar actions and the settings screens. A custom
 * runner turns Runtime.exit inside SettingsFragment into a call that just returns, so the theme
 * restart can be checked without ending the JVM. Toolbar tests build a media tree with
 * Videos.make, fire a menu item by id, and check stored preferences, layout managers, started
 * intents or the played URL. Settings tests walk the preference pages, drive the number picker and
 * list dialogs, and read back what was stored. Menu actions, fragment transactions and dialogs are
 * posted, so idle drains the main looper between steps.
 */
package com.valrevio.dimension.handset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.shawnlin.numberpicker.NumberPicker;
import com.valrevio.dimension.AVLauncherActivity;
import com.valrevio.dimension.R;
import com.valrevio.dimension.Videos;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.GestureKeys;
import com.valrevio.dimension.handset.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.Function;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(ToolbarSettingsTest.NoExitRunner.class)
public class ToolbarSettingsTest {
    /** Robolectric, with Runtime.exit in SettingsFragment made to return, so its restart does not end the test JVM. */
    public static class NoExitRunner extends RobolectricTestRunner {
        public NoExitRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass(SettingsFragment.class.getName()).build();
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // NoExit is appended to the default interceptors rather than replacing them, so
            // Robolectric's own interceptions stay in place.
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            all.add(new NoExit());
            return all;
        }
    }

    /** Replaces calls to Runtime.exit with nothing. */
    public static class NoExit extends Interceptor {
        public NoExit() {
            // Matches calls by class and method name, here Runtime.exit.
            super(new MethodRef("java.lang.Runtime", "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // For the void exit, the default value amounts to a call that returns nothing.
            return returnDefaultValue(signature);
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) {
            // constant(Void.class, null) is a no-argument handle, and asType to void discards its
            // null. dropArguments then prepends every parameter type of the intercepted call, so a
            // call such as exit with its int status is accepted and ignored.
            MethodHandle nothing = MethodHandles.constant(Void.class, null).asType(MethodType.methodType(void.class));
            return MethodHandles.dropArguments(nothing, 0, type.parameterArray());
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted UI work finishes before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toolbar(AVHandsetActivity main, int id) {
        // Idling first lets pending work from building the screen finish before the menu is used;
        // idling after lets the action's posted effects land.
        idle();
        ((Toolbar) main.findViewById(R.id.av_toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static SharedPreferences prefs() {
        // This is the same default store that the tests read raw keys from, such as the layout
        // type and the subtitle font size.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void changeLayoutStoresGridAndRebuildsTheTabAsAGrid() throws Exception {
        Videos.make();
        AVHandsetActivity main = Videos.mainScreen().get();
        toolbar(main, R.id.toolbar_change_layout);
        // Reading with default 0 makes the check fail if nothing was written; the toggle must
        // store 1.
        assertEquals(1, prefs().getInt("pref_ui_key_media_layout_type", 0));
        RecyclerView videos = main.findViewById(R.id.recyclerGridMovies);
        // A two-column grid is what the rebuilt tab must use.
        assertEquals(2, ((GridLayoutManager) videos.getLayoutManager()).getSpanCount());
    }

    @Test
    public void changeLayoutOnTheFoldersTabRebuildsItAsAGrid() throws Exception {
        Videos.make();
        AVHandsetActivity main = Videos.mainScreen().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation_bar)).setSelectedItemId(R.id.navigation_folders);
        toolbar(main, R.id.toolbar_change_layout);
        RecyclerView folders = main.findViewById(R.id.recyclerGridFolder);
        assertEquals(2, ((GridLayoutManager) folders.getLayoutManager()).getSpanCount());
    }

    private static String enterUrl(String url) throws Exception {
        Videos.make();
        toolbar(Videos.mainScreen().get(), R.id.toolbar_enter_url);
        // getLatestDialog returns the dialog shown most recently, which is the one opened by the
        // enter-URL item.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtUrl)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The typed text is confirmed with the positive button, and whatever Videos.played reports
        // is returned.
        return Videos.played();
    }

    @Test
    public void enteredUrlPlays() throws Exception {
        assertEquals("http://127.0.0.1:8080/clip.mp4", enterUrl("http://127.0.0.1:8080/clip.mp4"));
    }

    @Test
    public void emptyUrlIsHandedToThePlayerAsTyped() throws Exception {
        // Empty input is not rejected; the player gets the empty string.
        assertEquals("", enterUrl(""));
    }

    @Test
    public void preferencesOpensTheSettingsScreen() throws Exception {
        Videos.make();
        AVHandsetActivity main = Videos.mainScreen().get();
        toolbar(main, R.id.toolbar_preferences);
        assertEquals(AVHandsetPreferenceActivity.class.getName(), Videos.nextStarted().getComponent().getClassName());
    }

    @Test
    public void feedbackOpensTheStoreAppOrElseTheWebPage() throws Exception {
        Videos.make();
        AVHandsetActivity main = Videos.mainScreen().get();
        toolbar(main, R.id.toolbar_feedback);
        // With nothing registered to resolve the market intent, feedback falls back to the store's
        // web page.
        assertEquals("https://play.google.com/store/apps/details?id=com.valrevio.dimension", Videos.nextStarted().getDataString());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "Store";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        // The chained assignment sets the same package on both the activity info and its
        // application info.
        store.activityInfo.applicationInfo.packageName = store.activityInfo.packageName = "com.android.vending";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valrevio.dimension"));
        // From here on, the package manager resolves the market URI to this entry, so the second
        // click must open it in that package.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(market, store);
        toolbar(main, R.id.toolbar_feedback);
        Intent opened = Videos.nextStarted();
        assertEquals(market.getData(), opened.getData());
        assertEquals("com.android.vending", opened.getComponent().getPackageName());
    }

    private static PreferenceFragmentCompat page(AVHandsetPreferenceActivity settings) {
        idle();
        // The idle commits pending fragment transactions, so after a category click this returns
        // the newly shown page.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_fragment_container);
    }

    private static Preference titled(PreferenceFragmentCompat page, int title) {
        // Only the screen's top-level preferences are searched, matching on the title string. A
        // missing title fails with that title as the message.
        for (int i = 0; i < page.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = page.getPreferenceScreen().getPreference(i);
            if (page.getString(title).equals(p.getTitle())) return p;
        }
        throw new AssertionError(page.getString(title));
    }

    /** Opens a preference's number picker, picks value and confirms. */
    private static void pick(AVHandsetPreferenceActivity settings, Preference preference, int value) {
        // The click shows the preference's dialog fragment, and idling lets it be added before
        // confirm looks it up.
        preference.performClick();
        idle();
        confirm(settings, preference.getKey(), value);
    }

    /** Picks value in the shown number picker of the preference key and confirms. */
    private static void confirm(AVHandsetPreferenceActivity settings, String key, int value) {
        // The dialog fragment is found by the preference key as its tag. That is also how the
        // fragment restored after a recreate is found.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag(key)).getDialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void playbackAndNetworkPagesStoreUnderTheKeysTheCodeReads() {
        AVHandsetPreferenceActivity settings = Robolectric.setupActivity(AVHandsetPreferenceActivity.class);
        page(settings).findPreference("pref_video_playback_category").performClick();
        PreferenceFragmentCompat playback = page(settings);
        // The action bar title follows the open page, so it checks that the category click
        // switched pages.
        assertEquals(settings.getString(R.string.pref_video_playback_settings), settings.getSupportActionBar().getTitle());
        playback.findPreference("pref_video_sw_decoder").performClick();
        playback.findPreference(GestureKeys.seekKey).performClick();
        assertTrue(AppPreferences.isVideoSoftwareDecoder());
        // Reading with default true makes this fail unless the click actually wrote false under
        // that key.
        assertEquals(false, AppPreferences.getBoolean(GestureKeys.seekKey, true));

        // Back pops the playback page and returns to the root page, where the network category can
        // be opened.
        settings.onBackPressed();
        page(settings).findPreference("pref_network_category").performClick();
        PreferenceFragmentCompat network = page(settings);
        assertEquals(settings.getString(R.string.pref_title_network), settings.getSupportActionBar().getTitle());
        pick(settings, network.findPreference("network_speed"), 35);
        // Default 20 is read back only if nothing was stored; the picked 35 must be there.
        assertEquals(35, AppPreferences.getInt("network_speed", 20));
    }

    @Test
    public void subtitleFontSizePickerStoresTheNumberAndShowsIt() {
        AVHandsetPreferenceActivity settings = Robolectric.setupActivity(AVHandsetPreferenceActivity.class);
        Preference size = page(settings).findPreference("sub_font_size");
        pick(settings, size, 30);
        assertEquals(30, prefs().getInt("sub_font_size", 0));
        // The summary is updated to show the picked number as text.
        assertEquals("30", size.getSummary());
    }

    @Test
    public void numberPickerShownAcrossARotationStillStoresThePick() {
        ActivityController<AVHandsetPreferenceActivity> settings = Robolectric.buildActivity(AVHandsetPreferenceActivity.class).setup();
        page(settings.get()).findPreference("sub_font_size").performClick();
        idle();
        // recreate rebuilds the activity and its fragments while the picker is showing. Confirming
        // on the new activity must still store the value.
        confirm(settings.recreate().get(), "sub_font_size", 30);
        assertEquals(30, prefs().getInt("sub_font_size", 0));
    }

    @Test
    public void themeChoiceIsStoredAndTheAppRestarts() {
        AVHandsetPreferenceActivity settings = Robolectric.setupActivity(AVHandsetPreferenceActivity.class);
        page(settings).findPreference("com.avplayer.theme").performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        // Clicking the third row (index 2) must store the string "2".
        shadowOf(dialog.getListView()).performItemClick(2);
        idle();
        assertEquals("2", prefs().getString("com.avplayer.theme", null));
        // The restart is a fresh launcher task with FLAG_ACTIVITY_CLEAR_TASK, and the settings
        // screen finishes. The runner's no-op exit keeps the JVM alive past this point.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AVLauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());
    }

    /** The excluded folders screen, opened from Settings. */
    private static AVHandsetPathFilterActivity pathFilter() {
        AVHandsetPreferenceActivity settings = Robolectric.setupActivity(AVHandsetPreferenceActivity.class);
        titled(page(settings), R.string.pref_title_excluded_folders).performClick();
        // Robolectric only records the started intent, so the filter activity is built from that
        // intent by hand.
        Intent open = shadowOf(settings).getNextStartedActivity();
        return Robolectric.buildActivity(AVHandsetPathFilterActivity.class, open).setup().get();
    }

    @Test
    public void pathFilterSavesCheckedFoldersAndTheHomeTabDropsThem() throws Exception {
        File root = Videos.make();
        ActivityController<AVHandsetActivity> main = Videos.mainScreen();
        AVHandsetPathFilterActivity filter = pathFilter();
        ListView folders = filter.findViewById(R.id.lstBlockPath);
        // Checking the Clips row and leaving with home saves the choice as a comma-terminated
        // list.
        shadowOf(folders).clickFirstItemContainingText(root + "/Clips");
        shadowOf(filter).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(root + "/Clips,", AppPreferences.getExcludedDirectories());

        // The pause and resume make the main screen reload its tabs, and with Clips excluded its
        // tab is gone.
        main.pause().resume();
        idle();
        TabLayout tabs = main.get().findViewById(R.id.video_tab_host);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Movies", tabs.getTabAt(1).getText());
    }

    @Test
    public void pathFilterOpenedAgainShowsAndKeepsTheSavedChoice() throws Exception {
        File root = Videos.make();
        Videos.mainScreen();
        AVHandsetPathFilterActivity filter = pathFilter();
        shadowOf((ListView) filter.findViewById(R.id.lstBlockPath)).clickFirstItemContainingText(root + "/Clips");
        shadowOf(filter).clickMenuItem(android.R.id.home);
        idle();
        filter = pathFilter();
        ListView folders = filter.findViewById(R.id.lstBlockPath);
        // Reopening shows two rows, and leaving again without clicks keeps the saved value
        // unchanged.
        assertEquals(2, folders.getCount());
        shadowOf(filter).clickMenuItem(android.R.id.home);
        idle();
        assertEquals(root + "/Clips,", AppPreferences.getExcludedDirectories());
    }

    @Test
    public void subtitleFolderBrowserSavesCheckedFolders() throws Exception {
        File root = Videos.make();
        AVHandsetPreferenceActivity settings = Robolectric.setupActivity(AVHandsetPreferenceActivity.class);
        titled(page(settings), R.string.pref_title_subtitle_folders).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        AVHandsetSubtitleBrowserActivity browser = Robolectric.buildActivity(AVHandsetSubtitleBrowserActivity.class, open).setup().get();
        ListView folders = browser.findViewById(R.id.lstSubBrowser);
        // Clicking the checkbox inside the Clips row marks it, and home saves it as the subtitle
        // search folders.
        shadowOf(folders).findItemContainingText("Clips").findViewById(R.id.chBox).performClick();
        shadowOf(browser).clickMenuItem(android.R.id.home);
        assertEquals(root + "/Clips,", AppPreferences.getSearchSubDirectories());
    }
}
