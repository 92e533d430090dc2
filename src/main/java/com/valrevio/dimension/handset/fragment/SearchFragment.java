/*
 * Scans the local network for hosts, lists them and opens a host browser for the host tapped. The
 * fragment is its own ScanListener: a NetworkScanTask reports the start, each host found and the
 * finish, and each report is posted to the UI thread to toggle the progress bar or add the host to
 * the LanAdapter. onViewCreated picks a list or grid layout, and onResume attaches the adapter and
 * starts a scan only when the adapter holds no hosts. startScan never launches a second task while
 * one is running, and onDestroy cancels the task with thread interruption.
 */
package com.valrevio.dimension.handset.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.R;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.FileEntry;
import com.valrevio.dimension.common.LanAdapter;
import com.valrevio.dimension.common.NetworkManager;
import com.valrevio.dimension.handset.AVHandsetNetworkNodeBrowserActivity;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.network.NetworkScanTask;
import com.valrevio.dimension.network.ScanListener;
import com.valrevio.dimension.util.DeviceUtil;

public class SearchFragment extends BaseFragment implements
        ScanListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private static String TAG = "AV/AVHandsetLanFragment";

    /**
     * Created once in onResume and kept, so hosts already found survive the view being rebuilt.
     */
    private LanAdapter adapter = null;
    /**
     * The current scan, or null before the first scan or after stopScan.
     */
    private NetworkScanTask scanTask = null;

    private ProgressBar progressBar = null;
    private RecyclerView recyclerView = null;
    public SearchFragment() {}
    public SearchFragment(int viewMode) {
        super(viewMode);
    }

    /**
     * Scan callbacks may arrive off the UI thread, so view changes are posted with runOnUiThread;
     * a detached fragment has no activity, and the update is skipped.
     */
    @Override
    public void onScanFinished() {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.GONE);
                        } catch (Exception e1) {
                            Logger.logException(TAG, e1);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    @Override
    public void onScanStarted() {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressBar.setVisibility(View.VISIBLE);
                        } catch (Exception e1) {
                            Logger.logException(TAG, e1);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Each host is appended and the whole list refreshed on the UI thread; failures, such as a
     * missing activity, are only logged.
     */
    @Override
    public void onHostFound(final FileEntry entry) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        adapter.addItem(entry);
                        adapter.notifyDataSetChanged();
                        Logger.log(0, TAG, "onHostFound:" + entry.hostId);
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                    }
                }
            });
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }
    /**
     * A running task is left alone, and a finished or cancelled one is discarded, since an
     * AsyncTask instance can execute only once. A new task starts only while NetworkManager
     * reports a connection, and it is prepared with the application context.
     */
    public void startScan() {
        try {
            if ( scanTask != null &&
                    scanTask.getStatus() == AsyncTask.Status.RUNNING ) {
                return;
            }
            if ( scanTask != null &&
                    scanTask.getStatus() != AsyncTask.Status.RUNNING ) {
                scanTask = null;
            }
            if (NetworkManager.isConnected() == true ) {
                scanTask = new NetworkScanTask(this);
                scanTask.prepare(AVApp.getAppContext());
                scanTask.execute();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }
    /**
     * cancelScan(false) cancels the task and stops its running engine without interrupting the
     * scan thread. Only a running task is affected.
     */
    public void stopScan() {
        try {
                if (scanTask != null  &&
                        scanTask.getStatus() == AsyncTask.Status.RUNNING) {
                    scanTask.cancelScan(false);
                    scanTask = null;
                }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the rescan and stop actions.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.menu_smb, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_av_handset_lan, container, false);
    }

    /**
     * cancelScan(true) also interrupts the scan thread, since the fragment is going away. Any
     * exception is logged so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            scanTask.cancelScan(true);
        } catch(Exception e) {
            Logger.logException(TAG, e);
        }
        super.onDestroy();
    }

    /**
     * Opens the host browser with the entry's path as the host name and hostId as the host
     * address; CLEAR_TOP removes a browser already above it in the task.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileEntry item = (FileEntry)adapter.getItem(position);
        Logger.log(0, TAG, item.hostId);
        Intent intent = new Intent(getActivity(), AVHandsetNetworkNodeBrowserActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(ExtraKeys.hostNameKey, item.path);
        intent.putExtra(ExtraKeys.hostIpKey, item.hostId);
        startActivity(intent);
    }

    /**
     * Long presses are not consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {

            case R.id.toolbar_smb_rescan:
                startScan();
                return true;

            case R.id.toolbar_smb_stop:
                stopScan();
                return true;

            case R.id.toolbar_smb_clear:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs after onViewCreated, so recyclerView is already set. An empty adapter triggers a scan;
     * a filled one only redraws.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter == null) {
            adapter = new LanAdapter(getContext(), viewType);
            adapter.setOnItemClickListener(this);
            adapter.setOnItemLongClickListener(this);
        }
        recyclerView.setAdapter(adapter);
        if (adapter.getItemCount() <= 0 ) {
            startScan();
        }
        else {
            adapter.notifyDataSetChanged();
        }
        Logger.log(0, TAG, "onResume:"+Integer.toString(adapter.getItemCount()));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The progress bar shown and hidden by the scan callbacks.
        progressBar = view.findViewById(R.id.scanProgress);
        recyclerView = view.findViewById(R.id.recyclerGridItems);
        recyclerView.setClickable(true);
        recyclerView.setFocusable(true);
        view.setPadding(0,0,0,0);
        // Any mode other than gridLayout gets a one-column list. gridLayout gets a grid.
        if (viewType != ExtraKeys.IntConstants.gridLayout) {
            GridLayoutManager manager = new GridLayoutManager(getContext(), 1);
            recyclerView.setLayoutManager(manager);
        }
        else {

            recyclerView.measure(0, 0);
            recyclerView.getLayoutParams();
            DisplayMetrics displayMetrics = DeviceUtil.getDisplayMetrics(getContext());
            int gridViewWidth = (int) getResources().getDimension(R.dimen.video_thumbnail_grid_width);
            Logger.log(0, TAG, "GridColumn:Width/thumbWidth"+displayMetrics.widthPixels+":"+gridViewWidth+":"+displayMetrics.widthPixels/gridViewWidth);
            // Columns are the screen width in pixels divided by the thumbnail width, truncated:
            // 1440 px over 360 px gives 4.
            int spanCount = displayMetrics.widthPixels / gridViewWidth;
            GridLayoutManager manager = new GridLayoutManager(getContext(), spanCount);
            recyclerView.setLayoutManager(manager);
        }
        Logger.log(0, TAG, "Fragment created");

    }

}
