/*
 * Lets the user walk device storage through a row of breadcrumb tabs and tick folders, then stores
 * the ticked absolute paths as one comma-joined preference string. onPostCreate loads the saved
 * paths and adds the root tab. Selecting that tab lists storage roots via loadSources, and tapping
 * a row adds a tab holding that folder, whose selection lists its visible subfolders via
 * listDirectory. Before any list is replaced, collectExcluded folds the checkbox states of the
 * shown rows into excludedPaths, and Back or the home item runs it once more before saveExcluded
 * writes the result.
 */
package com.valrevio.dimension.handset;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.tabs.TabLayout;
import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.FileUtils;
import com.valrevio.dimension.common.StorageEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AVHandsetSubtitleBrowserActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static String LOG_TAG = "AVHandsetSubtitleBrowserActivity";
    private ListView listView;
    private static SharedPreferences prefs;
    /**
     * Rows currently shown. The list is shared by reference with folderAdapter, so it is mutated
     * in place and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<SelectableFolder> folderEntries;
    /**
     * Backs pathAdapter. listDirectory appends one entry per listing, and nothing here removes
     * them.
     */
    private ArrayList<SelectableFolder> parentPaths;


    private ExcludeAdapter folderAdapter;
    private PathTabAdapter pathAdapter;
    /**
     * Ticked paths collected across every level visited. It outlives the row lists, so marks on
     * folders not currently shown are kept.
     */
    private ArrayList<String> excludedPaths;
    private TabLayout tabLayout = null;

    private void loadSources() {
        // keep the checks of the list that is about to be replaced
        collectExcluded();
        // Roots come from two sources: mount points, and the external-files result treated as a
        // comma-separated list. The two are concatenated without removing duplicates.
        ArrayList<String> mounts = FileUtils.getMountPoints();
        String storages = FileUtils.listExternalFiles();

        ArrayList<String> deviceStorages = new ArrayList<>(Arrays.asList(storages.split(",")));

        if (mounts != null) {

            deviceStorages.addAll(mounts);
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        fillList(listView, this, deviceStorages);
    }

    private void fillList(ListView lstView, Context ctx, final ArrayList<String> storages) {
        folderEntries.clear();
        folderAdapter.notifyDataSetChanged();
        int len = storages.size();
        for (int x = 0; x < len; x++) {
            String folder = storages.get(x);
            // A row starts checked only when its exact path string is already in excludedPaths.
            SelectableFolder folderEntry = new SelectableFolder(folder, excludedPaths.contains(folder));
            folderEntries.add(folderEntry);
        }
        folderAdapter.notifyDataSetChanged();
        lstView.setAdapter(folderAdapter);
    }


    private void addSourceTab(StorageEntry folder) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(folder.getName());
        // The StorageEntry tag tells onTabSelected to list this folder rather than the storage
        // roots. Selecting the new tab triggers that at once.
        tab.setTag(folder);
        tabLayout.addTab(tab, true);
    }

    private void addTextTab(String name) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(name);
        // A String tag marks the root tab. onTabSelected checks only the tag's type, so any String
        // would do.
        tab.setTag("");
        tabLayout.addTab(tab, true);
    }

    private void listDirectory(String storage) {
        try {
            Logger.log(1, LOG_TAG, "listing path:" + storage);
            // Marks from the current rows must be gathered before the rows are cleared below.
            collectExcluded();

            folderEntries.clear();
            folderAdapter.notifyDataSetChanged();
            File parentFile = new File(storage);
            // listFiles returns null for an unreadable path or a non-directory. Iterating it then
            // throws, the catch logs it, and the list stays empty because it was already cleared.
            File[] files = parentFile.listFiles();
            for (File file : files) {
                Logger.log(1, LOG_TAG, "Searching:" + file.getName());
                if (!file.isHidden() && file.isDirectory()) {
                    SelectableFolder folder = new SelectableFolder(file.getAbsolutePath(), excludedPaths.contains(file.getAbsolutePath()));

                    folderEntries.add(folder);
                }
            }
            folderAdapter.notifyDataSetChanged();
            // The listed folder itself is appended as a breadcrumb entry on every call, including
            // when a tab is selected again.
            SelectableFolder selectable = new SelectableFolder(parentFile.getPath(), false);
            parentPaths.add(selectable);
            pathAdapter.notifyDataSetChanged();


            Logger.log(1, LOG_TAG, "ParentList:" + parentFile.getName());

        } catch (Exception ex) {
            Logger.logException(LOG_TAG, ex);
        }

    }

    /**
     * Only the shown rows are touched: each path is removed and added back only when its row is
     * checked, so unticking drops it and ticking adds it once. Example: excludedPaths [/a, /b]
     * with row /a unchecked and row /c checked becomes [/b, /c].
     */
    private void collectExcluded() {
        int length = folderEntries.size();
        Logger.log(1, LOG_TAG, "Excluded size 1:" + excludedPaths.size());
        for (int x = 0; x < length; x++) {
            SelectableFolder folder = folderEntries.get(x);
            Logger.log(1, LOG_TAG, "Pos:" + x + " Path:" + folder.getPath());
            excludedPaths.remove(folder.getPath());
            if (folder.isChecked() && !excludedPaths.contains(folder.getPath())) {
                excludedPaths.add(folder.getPath());
                Logger.log(1, LOG_TAG, "Excluded path 2:" + folder.getPath());
            }

        }
    }

    /**
     * Show the up button in the action bar
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public boolean onSupportNavigateUp() {

        Logger.log(1, LOG_TAG, "onSupportNaigateUp clicked");
        // Finishes without collecting or saving. The home item is also handled in
        // onOptionsItemSelected, which does save.
        finish();
        return true;
    }

    private void saveExcluded() {
        String excluded = "";
        int length = excludedPaths.size();
        for (int x = 0; x < length; x++) {
            String path = excludedPaths.get(x);
            // Each path gets a trailing comma, so [/a, /b] becomes "/a,/b,". String.split in
            // onPostCreate drops the trailing empty piece when the value is read back.
            excluded += path + ",";
        }
        if (excluded != null) {
            try {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("pref_search_sub_directories", excluded);
                Logger.log(1, LOG_TAG, "Included folders:" + excluded);
                // commit writes synchronously, so the value is stored before the activity
                // finishes.
                editor.commit();
            } catch (Exception ex) {
                Logger.logException(LOG_TAG, ex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        Logger.log(1, LOG_TAG, "onBackPressed clicked:");
        // Collect before saving so that checks made on the visible list since the last relist are
        // included.
        collectExcluded();
        saveExcluded();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The night mode is applied before super.onCreate so the activity is created with that
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppPreferences.getThemeIndex());
        super.onCreate(savedInstanceState);
        // Lists and adapters are built before the layout so that listeners and tab callbacks can
        // use them. excludedPaths is replaced again in onPostCreate.
        parentPaths = new ArrayList<>();
        pathAdapter = new PathTabAdapter(this, parentPaths);
        folderEntries = new ArrayList<>();
        folderAdapter = new ExcludeAdapter(this, folderEntries);
        excludedPaths = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setContentView(R.layout.activity_avhandset_subtitle_browser);


        setupActionBar();
        listView = findViewById(R.id.lstSubBrowser);
        listView.setOnItemSelectedListener(this);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The position indexes folderEntries directly, which matches the adapter because both
        // share the same list.
        SelectableFolder folder = folderEntries.get(i);
        StorageEntry entry = new StorageEntry(folder.getAbsolutePath());
        // The new tab is selected at once, so onTabSelected lists this folder. Because the tab is
        // last, no tabs after it are trimmed.
        addSourceTab(entry);

    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {


    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A long press toggles the row's checkbox and copies its state into the model, which
        // matches a direct tap on the checkbox.
        CheckBox checkBox = view.findViewById(R.id.chBox);
        if (checkBox != null) {
            SelectableFolder folder = folderEntries.get(i);
            checkBox.toggle();
            folder.setChecked(checkBox.isChecked());
        }
        // Returning true consumes the long press, so no item click is delivered for it.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Logger.log(1, LOG_TAG, "onOptionsItemSelected clicked:" + item.toString());
        switch (itemId) {
            case android.R.id.home:
                collectExcluded();
                saveExcluded();
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // listView and its listeners are bound again here, and the tab bar from the inflated
        // layout is looked up.
        listView = findViewById(R.id.lstSubBrowser);
        listView.setOnItemSelectedListener(this);
        listView.setOnItemClickListener(this);
        tabLayout = findViewById(R.id.sub_folder_tab_host);
        tabLayout.setClickable(true);
        tabLayout.setFocusable(true);

        // When the tab bar's first child is the LinearLayout strip of tabs, a 2-pixel grey divider
        // is drawn between tabs.
        View child = tabLayout.getChildAt(0);
        if (child != null && child instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) child;

            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(this.getResources().getColor(android.R.color.darker_gray));
            drawable.setSize(2, 1);
            layout.setDividerPadding(10);
            layout.setDividerDrawable(drawable);
        }

        tabLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.log(0, LOG_TAG, "Clicked:" + v.getClass().toString());

            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Logger.log(0, LOG_TAG, "Reselected:" + tab.getText().toString());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    Logger.log(0, LOG_TAG, "Selected:" + tab.getText().toString());

                    // The root tab (String tag) lists storage roots. Any other tab carries the
                    // StorageEntry to list.
                    if (tab.getTag() instanceof String) {
                        loadSources();

                    } else {
                        StorageEntry folder = (StorageEntry) tab.getTag();
                        listDirectory(folder.getAbsolutePath());
                    }
                    // Tabs after the selected one are removed from the end, which turns the bar
                    // back into a breadcrumb. Example: 4 tabs with pos 1 removes indexes 3 and 2,
                    // leaving 2 tabs.
                    int length = tabLayout.getTabCount();
                    int pos = tab.getPosition();
                    Logger.log(0, LOG_TAG, "Count:" + length + " pos:" + pos);
                    int x = pos + 1;
                    while (x < length) {
                        tabLayout.removeTabAt(length - 1);
                        length = tabLayout.getTabCount();
                    }
                } catch (Exception ex) {
                    Logger.logException(LOG_TAG, ex);
                }

            }
        });
        // Saved paths must be loaded before the root tab is added, because selecting that tab
        // fills the list and sets each row's initial check from excludedPaths.
        String savedPaths = AppPreferences.getString("pref_search_sub_directories");
        if (savedPaths != null) {
            String[] folders = savedPaths.split(",");
            excludedPaths = new ArrayList<>(Arrays.asList(folders));
            Logger.log(1, LOG_TAG, "Sub Included size:" + excludedPaths.size());
        } else {
            excludedPaths = new ArrayList<String>();
        }
        // Adding the tab with selection fires onTabSelected, which performs the first listing.
        addTextTab("Device");
    }

    /**
     * Renders a folder as its name followed by " / " in a single-text row, with a LabelHolder
     * caching the label view.
     */
    public class PathTabAdapter extends ArrayAdapter<SelectableFolder> {

        private LayoutInflater inflater;

        public PathTabAdapter(Context context, List<SelectableFolder> folders) {

            super(context, R.layout.exclude_folder_item_details, R.id.txtBox, folders);
            inflater = LayoutInflater.from(context);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                SelectableFolder entry = getItem(position);
                LabelHolder holder = null;
                if (convertView == null) {
                    holder = new LabelHolder();
                    convertView = inflater.inflate(R.layout.text_view_single_item, null);
                    holder.label = convertView.findViewById(R.id.txtView);
                    convertView.setTag(holder);
                } else {
                    holder = (LabelHolder) convertView.getTag();
                }
                String text = entry.getName() + " / ";
                holder.label.setText(text);
            } catch (Exception ex) {
                Logger.log(1, LOG_TAG, "Exception occured");
                ex.printStackTrace();
            } finally {
                // Returning from finally hands back convertView even when binding throws. The
                // exception is printed, not rethrown.
                return convertView;
            }
        }

    }

    /**
     * Binds each folder to a row with a label and a checkbox. The class is static, so it holds no
     * reference to the activity.
     */
    private static class ExcludeAdapter extends ArrayAdapter<SelectableFolder> {

        private LayoutInflater inflater;

        public ExcludeAdapter(Context context, List<SelectableFolder> folders) {
            super(context, R.layout.exclude_folder_item_details, R.id.txtBox, folders);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SelectableFolder entry = getItem(position);
            CheckBox checkBox;
            TextView textEntry = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.exclude_folder_item_details, null);
                textEntry = convertView.findViewById(R.id.txtBox);
                checkBox = convertView.findViewById(R.id.chBox);
                convertView.setTag(new CheckBoxHolder(textEntry, checkBox));

                // One listener is created per inflated row. It reads the entry from the checkbox
                // tag, so it follows whichever folder the recycled row now shows.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox) v;
                        SelectableFolder selectable = (SelectableFolder) checkBox.getTag();
                        selectable.setChecked(checkBox.isChecked());
                        Logger.log(1, LOG_TAG, "CheckBox clicked");
                    }
                });

            } else {
                CheckBoxHolder holder = (CheckBoxHolder) convertView.getTag();
                checkBox = holder.getCheckBox();
                textEntry = holder.getLabel();
            }

            // The tag and checked state are reset on every bind, so a recycled row never shows or
            // edits the previous folder's state.
            checkBox.setTag(entry);
            checkBox.setChecked(entry.isChecked());
            textEntry.setText(entry.getName());
            return convertView;
        }


    }

    private static class CheckBoxHolder {
        private CheckBox checkBox;
        private TextView label;

        public CheckBoxHolder() {

        }

        public CheckBoxHolder(TextView lbl, CheckBox chBox) {
            checkBox = chBox;
            label = lbl;
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getLabel() {
            return label;
        }
    }

    /**
     * A storage entry with an in-memory checked flag. getPath returns the absolute path used as
     * the key in excludedPaths, and toString returns the folder name.
     */
    private static class SelectableFolder extends StorageEntry {

        private boolean checked = false;

        @Override
        public String getName() {
            return super.getName();
        }

        public String getPath() {
            return super.getAbsolutePath();
        }

        public SelectableFolder(String path, boolean selected) {
            super(path);
            checked = selected;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean value) {
            checked = value;
        }

        @Override
        public String toString() {
            return super.getName();
        }
    }

    public class LabelHolder {

        public TextView label;
    }

}
