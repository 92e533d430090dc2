/*
 * Shows every folder name from VideoDBManager as a multiple-choice list and checks those found in
 * the comma-separated exclusion preference. Navigating up writes the checked names back to that
 * preference, broadcasts "media_filter_updated" and finishes. onCreate sets up the list before
 * onPostCreate fills it.
 */
package com.valrevio.dimension.handset;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.VideoDBManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AVHandsetPathFilterActivity extends AppCompatActivity {

    private static String tag="AVHandsetPathFilterActivity";
    private ListView listView;
    /**
     * Copies the set into a list in iteration order, so a row position equals a list index and
     * indexOf maps each excluded name to its row. An empty set leaves the list without an adapter.
     */
    private void populateList(Set<String> allDirs, String excludedDirs[]) {
        List<String> list = new ArrayList<String>();
        Iterator<String> it = allDirs.iterator();
        while(it.hasNext()) { list.add(it.next());}
        final boolean[] chkList = new boolean[list.size()];
        if(allDirs.size()>0) {
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.single_item_check_box, list);
            listView.setAdapter(dataAdapter);
            dataAdapter.notifyDataSetChanged();

            // Every row is unchecked first, so only the stored exclusions end up checked.
            int count=listView.getCount();
            for(int i=0;i<count;i++)
                listView.setItemChecked(i,false);

            // Excluded names that are no longer among the folders are skipped.
            if(excludedDirs!=null) {
                for(String dir: excludedDirs) {
                    int i=list.indexOf(dir);
                    if(i>=0) listView.setItemChecked(i, true);
                }
            }
        }
    }
    private void loadExcludedPaths() {
        Set<String> allDirs= VideoDBManager.getAllFolderNames();
        String excludedDirs=AppPreferences.getExcludedDirectories();
        Logger.log(1, tag, "Excluded:"+ excludedDirs);
        String dirs[]=null;
        // Splitting the saved form "a,b," gives ["a","b"], because String.split drops trailing
        // empty strings.
        if(excludedDirs!=null && !excludedDirs.isEmpty()) dirs=excludedDirs.split(",");
        if(allDirs!=null) {
            populateList(allDirs, dirs);
        }
    }

    private void enableHomeUp() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Builds names joined with a trailing comma, for example "a,b,". With nothing checked it
     * stores "", which loadExcludedPaths reads as no exclusions.
     */
    void saveExcludedPaths() {
        String excludedPaths="";
        int i=0;
        int count=listView.getCount();
        for(i=0;i<count;i++)
            if(listView.isItemChecked(i)) {
                excludedPaths+=listView.getItemAtPosition(i).toString();
                excludedPaths+=",";
            }
        AppPreferences.setExcludedDirectories(excludedPaths);
        Logger.log(4, tag, "excluded path:"+excludedPaths);
        sendBroadcast(new Intent("media_filter_updated"));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme=AppPreferences.getThemeIndex();
        AppCompatDelegate.setDefaultNightMode(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avhandset_path_filter);
        listView = findViewById(R.id.lstBlockPath);
        // Multiple choice mode keeps the per-row checked state that setItemChecked and
        // isItemChecked use.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        enableHomeUp();
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        loadExcludedPaths();
    }

    @Override
    public boolean onSupportNavigateUp() {
        saveExcludedPaths();
        finish();
        return true;
    }
}
