/*
 * Browses storage in a RecyclerView shown as a one-column list or a multi-column grid, with a tab
 * bar acting as a breadcrumb. onViewCreated builds the adapter, layout manager and tab bar, then
 * adds the root tab. Selecting the root tab lists storage paths, and selecting a folder tab lists
 * that folder's readable subfolders and video files. Tapping a folder adds a tab for it, tapping a
 * file starts the playback activity, and navigateUp pops the last tab. Every other method relies
 * on the adapter and tab bar, so none may run before onViewCreated.
 */
package com.valrevio.dimension.handset.fragment;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.AVVideoPlaybackActivity;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.FileUtils;
import com.valrevio.dimension.common.FolderAdapter;
import com.valrevio.dimension.common.StorageEntry;
import com.valrevio.dimension.util.DeviceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FolderFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    private static String LOG_TAG = "AV/HandsetFolderFragment";
    private TabLayout tabLayout = null;

    private FolderAdapter folderAdapter = null;

    public FolderFragment() {
        super();
    }

    public FolderFragment(int vType) {
        super(vType);
    }

    private RecyclerView recyclerView;

    private void openFolder(StorageEntry entry) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(entry.getName());
        // The StorageEntry tag makes onTabSelected list this folder. Selecting the new tab
        // triggers that at once.
        tab.setTag(entry);
        tabLayout.addTab(tab, true);
    }

    private void addTextTab(String name) {
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(name);
        // A String tag marks the root tab, which lists storage paths instead of a folder.
        tab.setTag("");
        tabLayout.addTab(tab, true);
    }

    private void listFolder(String pathName, boolean dirOnly) {


        try {
            File rootPath = new File(pathName);
            // listFiles returns null for an unreadable path or a non-directory. The adapter is
            // still cleared, then the loop throws into the catch, so the view ends up empty.
            File[] files = rootPath.listFiles();
            folderAdapter.clear();
            folderAdapter.notifyDataSetChanged();
            for (File file : files) {
                Logger.log(4, LOG_TAG, file.getName());
                // Keeps readable entries that are either not plain files, such as folders, or
                // files whose name FileUtils accepts as video.
                if (file.canRead() && (file.isFile() == false || FileUtils.isVideoFile(file.getName()))) {

                    StorageEntry entry = new StorageEntry(file.getPath());
                    folderAdapter.addItem(entry);
                    folderAdapter.notifyDataSetChanged();
                }
            }

        } catch (Exception ex) {
            Logger.log(4, LOG_TAG, ex.getMessage());
            Logger.logException(LOG_TAG, ex);
        }


    }


    private void loadRootPaths() {
        folderAdapter.clear();

        // Each storage path becomes a root entry. A null or empty result adds nothing.
        ArrayList<String> paths = FileUtils.getStoragePaths();
        if (paths != null && paths.size() > 0) {

            Iterator<String> iterator = paths.iterator();
            while (iterator.hasNext()) {

                String location = iterator.next();

                Logger.log(0, LOG_TAG, location);
                StorageEntry entry = new StorageEntry(location);
                folderAdapter.addItem(entry);
                folderAdapter.notifyDataSetChanged();
            }
        }
    }

    private void playVideo(String videoPath) {
        Intent intent = new Intent(getActivity(), AVVideoPlaybackActivity.class);
        if (videoPath.startsWith("/") == true) {
            videoPath = "file://" + videoPath;
        }
        intent.putExtra(ExtraKeys.playbackUrlKey, videoPath);
        // Single-top reuses a player instance already at the top of the task instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 121);

    }

    @Override
    public void navigateUp() {
        try {
            // drop the last path tab, the root tab stays
            int length = tabLayout.getTabCount();
            if (length > 1) {
                int last = length - 1;
                // The last tab is selected first, then removed. Removing the selected tab makes
                // TabLayout select the tab before it, and that tab's listener relists its folder.
                // With only the root tab left, nothing happens.
                tabLayout.getTabAt(last).select();
                tabLayout.removeTabAt(last);
            }
        } catch (Exception ex) {
            Logger.logException(LOG_TAG, ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_av_handset_folder, container, false);
    }

    @Override
    public void onClick(View v) {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try {

            StorageEntry entry = (StorageEntry) folderAdapter.getItem(position);
            // Folders open as a new tab. Anything else is treated as a video and played.
            if (entry.isNotFile()) {

                openFolder(entry);

            } else {
                playVideo(entry.getAbsolutePath());
                Logger.log(4, LOG_TAG, "Launch videoplayback");
            }
        } catch (Exception ex) {

            Logger.logException(LOG_TAG, ex);

        }


    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returning true consumes the long press without taking any action.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The adapter is built with viewType, which also selects the layout manager below.
        folderAdapter = new FolderAdapter(getContext(), viewType);


        recyclerView = view.findViewById(R.id.recyclerGridFolder);
        recyclerView.setClickable(true);
        recyclerView.setFocusable(true);
        recyclerView.setPadding(0, 0, 0, 0);

        // Any view type other than grid uses a one-column grid, which behaves as a list.
        if (viewType != ExtraKeys.IntConstants.gridLayout) {
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), 1);
            recyclerView.setLayoutManager(layoutManager);
        } else {

            recyclerView.measure(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED);

            recyclerView.getLayoutParams();


            DisplayMetrics metrics = DeviceUtil.getDisplayMetrics(getContext());
            int thumbWidth = (int) getResources().getDimension(R.dimen.video_thumbnail_grid_width);
            Logger.log(0, LOG_TAG, "GridColumn:Width/thumbWidth" + metrics.widthPixels + ":" + thumbWidth + ":" + metrics.widthPixels / thumbWidth);
            // Columns are the screen width divided by the thumbnail width, rounded down. For
            // example, 1080 px over 300 px gives 3 columns.
            int cols = metrics.widthPixels / thumbWidth;
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), cols);
            recyclerView.setLayoutManager(layoutManager);
        }
        recyclerView.setAdapter(folderAdapter);
        folderAdapter.setOnItemClickListener(this);
        folderAdapter.setOnItemLongClickListener(this);

        tabLayout = view.findViewById(R.id.folder_tab_host);
        tabLayout.setClickable(true);
        tabLayout.setFocusable(true);

        // When the tab bar's first child is the LinearLayout strip of tabs, a 2-pixel grey divider
        // is drawn between the tabs.
        View child = tabLayout.getChildAt(0);
        if (child != null && child instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) child;

            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(this.getResources().getColor(android.R.color.darker_gray));
            drawable.setSize(2, 1);
            layout.setDividerPadding(5);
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
                    // A String tag marks the root tab, so storage paths are listed. Otherwise the
                    // tag is the folder to list.
                    if (tab.getTag() instanceof String) {
                        loadRootPaths();
                    } else {
                        StorageEntry root = (StorageEntry) tab.getTag();
                        Logger.log(0, LOG_TAG, "Populating:" + root.getAbsolutePath());
                        listFolder(root.getAbsolutePath(), false);
                    }

                    // Tabs after the selected one are removed from the end to keep the bar a
                    // breadcrumb. Example: 5 tabs with pos 2 removes indexes 4 and 3.
                    int length = tabLayout.getTabCount();
                    int pos = tab.getPosition();
                    Logger.log(0, LOG_TAG, "Count:" + length + " pos:" + pos);
                    int nextPos = pos + 1;
                    while (nextPos < length) {
                        tabLayout.removeTabAt(length - 1);
                        length = tabLayout.getTabCount();
                    }
                } catch (Exception ex) {
                    Logger.logException(LOG_TAG, ex);
                }

            }
        });
        // Added last because selecting it lists root paths through folderAdapter, which must
        // already exist and be attached.
        addTextTab("Device");
    }
}
