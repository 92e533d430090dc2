package com.valrevio.dimension;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.view.Menu;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valrevio.dimension.handset.AVHandsetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does, under Robolectric, on a device with a few video files (see Videos):
 * the launcher intent, all-files access granted when the launcher asks for it, then the main screen.
 * Prints what the main screen shows, the Home tab's pages included.
 * Run with: mvn -B -ntp test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("Videos on the device: " + Videos.make());
        StartTest.setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
        ActivityController<AVLauncherActivity> launcher = StartTest.launch();
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("Launcher asks: " + (asked == null ? "nothing" : asked.getAction()) + "; the user grants it.");
        StartTest.setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        launcher.pause().resume();
        AVHandsetActivity main = StartTest.mainScreen().get();
        Toolbar toolbar = main.findViewById(R.id.av_toolbar);
        System.out.println("Screen: " + main.getClass().getSimpleName() + ", toolbar: " + toolbar.getTitle());
        Menu tabs = ((BottomNavigationView) main.findViewById(R.id.navigation_bar)).getMenu();
        for (int i = 0; i < tabs.size(); i++) {
            System.out.println("Tab: " + tabs.getItem(i).getTitle() + (tabs.getItem(i).isChecked() ? " (selected)" : ""));
        }
        ViewPager pager = main.findViewById(R.id.video_tab_viewpager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            RecyclerView rows = Videos.page(pager, i);
            StringBuilder shown = new StringBuilder();
            for (int r = 0; r < rows.getChildCount(); r++) {
                shown.append(" [").append(((TextView) rows.getChildAt(r).findViewById(R.id.mediaItemTitle)).getText())
                        .append(" ").append(((TextView) rows.getChildAt(r).findViewById(R.id.mediaItemDesc)).getText()).append("]");
            }
            System.out.println("Home tab " + pager.getAdapter().getPageTitle(i) + ":" + shown);
        }
    }
}
