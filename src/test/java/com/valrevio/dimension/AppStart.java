package com.valrevio.dimension;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valrevio.dimension.handset.AVHandsetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does, under Robolectric: the launcher intent, all-files access granted
 * when the launcher asks for it, then the main screen. Prints what the main screen shows.
 * Run with: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        StartTest.setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
        ActivityController<AVLauncherActivity> launcher = StartTest.launch();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Launcher asks: " + (asked == null ? "nothing" : asked.getAction()) + "; the user grants it.");
        StartTest.setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        launcher.pause().resume();
        AVHandsetActivity main = StartTest.mainScreen();
        Toolbar toolbar = main.findViewById(R.id.av_toolbar);
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", toolbar: " + toolbar.getTitle());
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.navigation_bar)).getMenu();
        for (int i = 0; i < tabs.size(); i++) {
            System.out.println("Tab: " + tabs.getItem(i).getTitle() + (tabs.getItem(i).isChecked() ? " (selected)" : ""));
        }
    }
}
