/*
 * Builds a tabbed video browser with one tab and one VideoGroupFragment page for each group that
 * VideoDBManager reports. Each page shows that group's items as a list or grid. onViewCreated
 * reads the group count and creates a page for each index, using the group's secondary label as
 * its parent id and its primary label as its title. It then hands the pages to a VideoPagerAdapter
 * on the child fragment manager and links the pager to the TabLayout. Each page builds its
 * VideoAdapter in its own onViewCreated: a folder click opens a new home activity on that folder,
 * and any other item is played.
 */
package com.valrevio.dimension.handset.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valrevio.dimension.R;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.LabelPair;
import com.valrevio.dimension.common.VideoAdapter;
import com.valrevio.dimension.common.VideoDBManager;
import com.valrevio.dimension.common.VideoItem;
import com.valrevio.dimension.common.VideoLauncher;
import com.valrevio.dimension.handset.AVHandsetHomeActivity;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends BaseFragment {

    private static String TAG="AV/HandsetVideoFragment";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Page last chosen through a tab; it is set only by the tab listener in onViewCreated.
     */
    private BaseFragment currentFragment;
    /**
     * One pager page showing the items under parentId; its adapter is built in onViewCreated, and
     * the page itself receives the adapter's click and long-click callbacks.
     */
    public static class VideoGroupFragment extends BaseFragment implements
            AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener {
        private String TAG = "AV/VideoGroupFragment";
        private VideoAdapter adapter = null;
        private RecyclerView recyclerView = null;
        /**
         * Group key handed to VideoAdapter; it is set by newInstance or read back from saved
         * state.
         */
        private String parentId;

        public VideoGroupFragment(){}
        public VideoGroupFragment(int viewMode) {
            super(viewMode);
        }

        /**
         * Factory used by the pager: stores the view mode through the BaseFragment constructor and
         * the group key through setParentId, both before the view exists.
         */
        public static VideoGroupFragment newInstance(String parentId, int viewMode) {
            VideoGroupFragment videoGroupFragment = new VideoGroupFragment(viewMode);
            videoGroupFragment.setParentId(parentId);
            return videoGroupFragment;
        }
        private void setParentId(String parentId){
            this.parentId = parentId;
        }

        /**
         * Switches list or grid mode at runtime. Before onViewCreated the adapter is null, so only
         * viewType changes and is used when the adapter is built. Afterwards the recycler drops
         * its laid-out children and the adapter rebinds every row.
         */
        public void setViewMode(int viewMode) {
            viewType = viewMode;
            if (adapter != null){
                recyclerView.invalidate();
                recyclerView.getLayoutManager().removeAllViews();
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Logger.log(0, TAG, "onCreate");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Logger.log(0, TAG, "onCreateView");
            return inflater.inflate(R.layout.video_item_container, container, false);
        }

        /**
         * Folders open another AVHandsetHomeActivity, with the folder path as the parent-folder
         * extra and the item title for its bar; any other item type goes to VideoLauncher with the
         * file path.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.log(0, view.getClass().toString(), Integer.toString(position));
            VideoItem item = adapter.getItem(position);
            Logger.log(0, view.getClass().toString(), "Click Path:" + item.getPath());
            if (item.getType() == VideoItem.ItemType.FOLDER) {
                Intent intent = new Intent(getActivity(), AVHandsetHomeActivity.class);
                intent.putExtra(ExtraKeys.parentFolderKey, item.getPath());
                intent.putExtra(ExtraKeys.activityTitleKey, item.getTitle());

                startActivity(intent);
            } else {
                //play
                VideoLauncher.getInstance().play(getContext(), item.getPath());
            }
        }

        /**
         * Only logs the item; returning true consumes the long press.
         */
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.log(0, view.getClass().toString(), Integer.toString(position));
            VideoItem item = adapter.getItem(position);
            Logger.log(0, view.getClass().toString(), "Long Click Path:" + item.getPath());
            return true;
        }
        /**
         * The keys "parentId" and "viewType" must match the ones read back in onViewCreated.
         */
        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            outState.putString("parentId", parentId);
            outState.putInt("viewType", viewType);
            super.onSaveInstanceState(outState);

        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // A page rebuilt by the system comes through the no-argument constructor, so parentId
            // and viewType are then known only from the saved state.
            if (savedInstanceState != null) {
                Logger.log(0, TAG, "onViewCreated: resume");
                parentId = savedInstanceState.getString("parentId");
                viewType = savedInstanceState.getInt("viewType");
            }
            // Built after the restore above, so a rebuilt page lists the same group in the same
            // mode.
            adapter = new VideoAdapter(getContext(), viewType, parentId);
            RecyclerView recyclerView = view.findViewById(R.id.recyclerGridMovies);
            recyclerView.setClickable(true);
            recyclerView.setFocusable(true);
            view.setPadding(0,0,0,0);
            // Any mode other than gridLayout gets a one-column list.
            if (this.viewType != ExtraKeys.IntConstants.gridLayout) {
                GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
                manager = new GridLayoutManager(getContext(), 1);
                recyclerView.setLayoutManager(manager);
            }
            else {
                recyclerView.measure(0, 0);
                recyclerView.getLayoutParams();
                DisplayMetrics displayMetrics = DeviceUtil.getDisplayMetrics(getContext());
                int gridViewWidth = (int) getResources().getDimension(R.dimen.video_thumbnail_grid_width);
                Logger.log(0, FileListFragment.TAG,
                        "GridColumn:Width/thumbWidth"+
                                displayMetrics.widthPixels+":"+
                                gridViewWidth+":"+
                                displayMetrics.widthPixels/gridViewWidth);
                // Columns are the screen width in pixels divided by the thumbnail width in pixels,
                // truncated: a 1080 px screen with 320 px thumbnails gives 3 columns.
                int spanCount = displayMetrics.widthPixels / gridViewWidth;
                GridLayoutManager manager = new GridLayoutManager(getContext(), spanCount);
                recyclerView.setLayoutManager(manager);
            }
            recyclerView.setAdapter(adapter);
            // Kept in the field so setViewMode can reach the layout manager later.
            this.recyclerView = recyclerView;
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
        }
    }
    /**
     * Pager adapter over a list of pages and a list of titles; addFragment appends to both, so the
     * same index gives a page and its title.
     */
    class VideoPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public VideoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            try {
                fragments.add(fragment);
                titles.add(title);
            }
            catch (Exception e) {
        Logger.logException(TAG, e);
       }
        }
        /**
         * Pushes a mode into every page added so far, casting each one to VideoGroupFragment, the
         * only page type onViewCreated adds.
         */
        public void applyViewMode(int viewMode) {
            for (Fragment f : fragments) {
                VideoGroupFragment gf = (VideoGroupFragment)f;
                gf.setViewType(viewMode);
                gf.setViewMode(viewMode);
            }

        }
        @Override
        public int getCount() {
            try{
                return fragments.size();
            }
            catch (Exception e) {
                Logger.logException(TAG, e);
                return 0;
            }
        }

        /**
         * An out-of-range position is logged and yields null instead of throwing.
         */
        @Override
        public Fragment getItem(int position) {
            try{
                return fragments.get(position);
            }
            catch (Exception e) {
                Logger.logException(TAG, e);
                return null;
            }        }

        /**
         * POSITION_NONE makes the ViewPager treat every page as changed, so notifyDataSetChanged
         * rebuilds all pages rather than keeping cached ones.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        /**
         * Titles become the tab labels once setupWithViewPager links the tabs; an unknown position
         * gives an empty title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            try {
                return titles.get(position);
            }
            catch (Exception e) {
                Logger.logException(TAG, e);
                return "";
            }        }
    }
    public FileListFragment() {}
    public FileListFragment(int viewMode) {
        super(viewMode);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_av_handset_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Logger.log(0, TAG, "onViewCreated: Resume:"+this.getClass().toString());
        }
        viewPager = view.findViewById(R.id.video_tab_viewpager);
        tabLayout = view.findViewById(R.id.video_tab_host);

        // The number of groups decides the number of tabs and pages; zero leaves the pager without
        // an adapter.
        int groupCount = VideoDBManager.getItemCount();
        Logger.log(0, TAG, "Folders Count:"+ Integer.toString(groupCount));
        if (groupCount > 0) {
            try {
                // Child manager, so the pages live inside this fragment and are restored along
                // with it.
                FragmentManager manager = getChildFragmentManager();
                Logger.log(0, TAG, "Pager Fragment count:"+manager.getFragments().size());

                VideoPagerAdapter pagerAdapter = new VideoPagerAdapter(manager);
                pagerAdapter.applyViewMode(this.viewType);
                for (int count = 0; count < groupCount; count++) {

                    // The primary label is shown on the tab and used as the page title; the
                    // secondary label becomes the page's parent id.
                    LabelPair pair = VideoDBManager.getItem(count);
                    TabLayout.Tab tab = tabLayout.newTab();
                    tab.setText(pair.getPrimary());
                    tab.setTag(pair);
                    tabLayout.addTab(tab, count);
                    pagerAdapter.addFragment(VideoGroupFragment.newInstance(pair.getSecondary(), this.viewType), pair.getPrimary());
                }
                Logger.log(0, TAG, "PagerAdapter count:" + pagerAdapter.getCount());

                BaseFragment f = (BaseFragment) pagerAdapter.getItem(0);
                // The adapter is set only after every page is added, so the pager sees the full
                // count at once. Any exception in this block is logged, and the pager then stays
                // empty.
                viewPager.setAdapter(pagerAdapter);
            }
            catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        // When the pager has an adapter, TabLayout fills its tabs from the adapter's page titles
        // and keeps tab and page selection in step.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.invalidate();
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Mirrors the tab choice into the pager and remembers the page now shown.
                viewPager.setCurrentItem(tab.getPosition());
                currentFragment = (BaseFragment) ((VideoPagerAdapter)viewPager.getAdapter()).getItem(tab.getPosition());
            }
        });
    }

}
