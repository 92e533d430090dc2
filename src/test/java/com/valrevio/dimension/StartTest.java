/*
 * Drives the launcher under Robolectric with the all-files-access app op set per test, then builds
 * the activity it started. setAllFilesAccess must run before launch. mainScreen consumes the
 * launcher's started intent, so it must come after launch and before any other read of that queue.
 * Other tests open the about screen from the toolbar menu and check that each main screen's crash
 * handler calls the earlier handler just once.
 */
package com.valrevio.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valrevio.dimension.common.AVAboutActivity;
import com.valrevio.dimension.handset.AVHandsetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static void setAllFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the MANAGE_EXTERNAL_STORAGE app op for this app's uid and package; with
        // MODE_DEFAULT access stays ungranted and the launcher asks for it.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    static ActivityController<AVLauncherActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(AVLauncherActivity.class, intent).setup();
    }

    /** The started main screen, built the way the host would from the launcher's intent. */
    static ActivityController<AVHandsetActivity> mainScreen() {
        // Takes the next started intent off the queue, so each call consumes one start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AVHandsetActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(AVHandsetActivity.class, next).setup();
    }

    @Test
    public void startWithAccessShowsMainScreenWithToolbarAndTabs() {
        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // With access, the launcher finishes at once after starting the main screen.
        assertTrue(launch().get().isFinishing());
        AVHandsetActivity main = mainScreen().get();
        assertTrue(main.getSupportActionBar() != null);
        Toolbar toolbar = main.findViewById(R.id.av_toolbar);
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle().toString());
        BottomNavigationView nav = main.findViewById(R.id.navigation_bar);
        assertEquals("Home", nav.getMenu().getItem(0).getTitle().toString());
        assertEquals("Folders", nav.getMenu().getItem(1).getTitle().toString());
        assertEquals("LAN", nav.getMenu().getItem(2).getTitle().toString());
    }

    @Test
    public void startWithoutAccessAsksForItOnceThenGoesOnOnceGranted() {
        setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
        ActivityController<AVLauncherActivity> launcher = launch();
        assertFalse(launcher.get().isFinishing());
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.getAction());
        // A second empty read shows the settings screen was started only once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Back without granting: not asked again.
        launcher.pause().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // Resuming after the grant, as on return from settings, makes the launcher finish and
        // start the main screen.
        launcher.pause().resume();
        assertTrue(launcher.get().isFinishing());
        mainScreen();
    }

    @Test
    public void aboutFromToolbarShowsNameAndVersion() {
        AVHandsetActivity main = Robolectric.buildActivity(AVHandsetActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.toolbar_about);
        Intent about = shadowOf(main).getNextStartedActivity();
        AVAboutActivity screen = Robolectric.buildActivity(AVAboutActivity.class, about).setup().get();
        TextView text = (TextView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The expected text is the label, a newline and the version name, which is 1.0 in this
        // test build.
        assertEquals(main.getString(R.string.app_name) + "\n1.0", text.getText().toString());
    }

    @Test
    public void crashHandlerInstalledByMainScreenHandsOnToPreviousHandlerOnce() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final int[] calls = {0};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> calls[0]++);
        try {
            // The two setups install two CrashHandlers. The second takes over the first one's
            // saved handler instead of wrapping it, so one uncaught exception reaches the counting
            // handler once.
            Robolectric.buildActivity(AVHandsetActivity.class).setup();
            Robolectric.buildActivity(AVHandsetActivity.class).setup();
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
            assertEquals(1, calls[0]);
        } finally {
            // Restores the process-wide default handler so later tests run without the counter.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
