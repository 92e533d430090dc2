/*
 * Shows the videos of one folder in a RecyclerView, and plays a tapped video through
 * VideoLauncher. The folder name and the title arrive as intent extras. onCreate only sets theme,
 * toolbar and extras; the adapter and layout manager are rebuilt on every onResume, so the list is
 * reloaded each time the activity returns. Back and the toolbar up arrow both end the activity
 * with finish().
 */
package com.valrevio.dimension.handset;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.HomeAdapter;
import com.valrevio.dimension.common.VideoItem;
import com.valrevio.dimension.common.VideoLauncher;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.util.DeviceUtil;

public class AVHandsetHomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private String logTag = "AV/HandsetHomeActivity";
    /**
     * Folder extra handed to HomeAdapter in onResume; null when the launching intent lacks it.
     */
    private String folderName = null;
    private String title = null;
    private HomeAdapter adapter = null;
    /**
     * Compared with gridLayout in onResume to choose a multi-column grid or a single column; this
     * class does not load it from preferences.
     */
    private int layoutType = 0;

    /**
     * Shows the up arrow and the title; a missing action bar is skipped and exceptions are only
     * logged.
     */
    private void setupActionBar(String title) {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(title);
            }
        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish() after super ends the activity even if the default back handling did not.
        finish();
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(AppPreferences.getThemeIndex());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avhandset_home);
        try {
            Toolbar tbar = findViewById(R.id.av_toolbar_home);
            setSupportActionBar(tbar);

        } catch (Exception e) {
            Logger.logException(logTag, e);
        }
        // Extras are read only here; without an intent, folderName and title stay null.
        Intent intent = getIntent();
        if (intent != null) {
            folderName = intent.getStringExtra(ExtraKeys.parentFolderKey);
            title = intent.getStringExtra(ExtraKeys.activityTitleKey);
            setupActionBar(title);
        }
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.log(0, logTag, "Item clicked:" + view.getClass().toString());
        // position indexes the adapter directly, and the item is cast to VideoItem for its file
        // path; the launcher gets the application context.
        VideoItem video = (VideoItem) adapter.getItem(position);
        VideoLauncher.getInstance().play(this.getApplicationContext(), video.getPath());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unhandled.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in setupActionBar closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter on each resume reloads the folder contents.
        adapter = new HomeAdapter(this.folderName, 0);
        RecyclerView recyclerView = findViewById(R.id.recyclerGridHome);
        recyclerView.setClickable(true);
        recyclerView.setFocusable(true);
        RecyclerView.LayoutManager layoutManager;
        if( layoutType == ExtraKeys.IntConstants.gridLayout) {
            recyclerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            ViewGroup.LayoutParams lyParam = recyclerView.getLayoutParams();
            DisplayMetrics dMetrics = DeviceUtil.getDisplayMetrics(this);
            int thumbWidth = (int) getResources().getDimension(R.dimen.video_thumbnail_grid_width);
            Logger.log(0, logTag, "GridColumn:Width/thumbWidth" + dMetrics.widthPixels + ":" + thumbWidth + ":" + dMetrics.widthPixels / thumbWidth);

            // one column per thumbnail width that fits on the screen
            int columnCount = dMetrics.widthPixels / thumbWidth;
            layoutManager = new GridLayoutManager(this, columnCount);
        }
        else{
            // A single span gives a plain vertical list.
            layoutManager = new GridLayoutManager(this, 1);

        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Taps reach this activity's onItemClick and onItemLongClick through the adapter.
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
    }
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

}
