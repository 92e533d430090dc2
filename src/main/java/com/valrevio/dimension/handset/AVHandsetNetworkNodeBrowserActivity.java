/*
 * Lets the user browse one SMB host's shares and folders through jcifs, showing folders and video
 * files in a RecyclerView and each opened folder as a tab. onResume reads the host from the intent
 * and shows the login view when no credentials are stored for it; the login button runs connectSmb
 * on a worker thread, which checks the credentials, stores them, keeps the context and adds the
 * root tab. Adding or selecting a tab lists that folder on a worker and drops every later tab, and
 * clicking a folder entry adds a tab. Clicking a file entry opens the playback activity.
 * cifsContext is shared by the UI and worker threads and is closed in onDestroy.
 */
package com.valrevio.dimension.handset;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.network.SmbCredentialStore;
import com.valrevio.dimension.common.AVVideoPlaybackActivity;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.FileEntry;
import com.valrevio.dimension.common.FileUtils;
import com.valrevio.dimension.common.HorizontalListAdapter;
import com.valrevio.dimension.common.LanAdapter;
import com.valrevio.dimension.util.DeviceUtil;
import com.valrevio.dimension.util.MessageUtils;

import java.net.MalformedURLException;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbFile;

public class AVHandsetNetworkNodeBrowserActivity extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Log tag passed to every Logger call in this activity.
     */
    private String tag = "AV/HandsetNetworkNodeBrowserActivity";
    /**
     * Authenticated context reused by every listing and folder tab. connectSmb sets it after a
     * login, or listSmbFiles builds it from stored credentials, and onDestroy closes it and sets
     * it back to null.
     */
    private CIFSContext cifsContext = null;
    private String title = null, host = null;
    private LanAdapter fileAdapter = null;
    private HorizontalListAdapter pathAdapter = null;
    /**
     * Layout type read from preferences in onCreate; it is passed to LanAdapter and picks the
     * layout manager in onPostCreate.
     */
    private int gridMode = 0;
    private TabLayout pathTabs= null;
    /**
     * Most recent listing worker; posted entry additions compare against it so that results from a
     * superseded listing are dropped.
     */
    private Thread listingThread = null;

    /**
     * Posts to the UI thread, so listing workers can call it directly.
     */
    private void showProgress(final boolean enable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.enum_progress).setVisibility(enable?View.VISIBLE:View.GONE);
            }
        });
    }
    /**
     * The list is emptied on the calling thread before the worker starts, and only the latest
     * worker adds to it, so the old folder's entries never mix with the new listing. The SMB
     * listing itself must stay off the main thread.
     */
    private void reloadPath(final String path, final boolean isUp) {
        fileAdapter.clearItems();
        fileAdapter.notifyDataSetChanged();
        listingThread = new Thread(new Runnable(){
            public void run(){
                listSmbFiles(path, isUp);
            }
        });
        listingThread.start();
    }
    private void openVideo(String url) {
        Intent intent=new Intent(AVHandsetNetworkNodeBrowserActivity.this, AVVideoPlaybackActivity.class);
        if(url.startsWith("/")) url= "file://"+url;
        intent. putExtra(ExtraKeys.playbackUrlKey,  url);
        intent.putExtra(ExtraKeys.hostIpKey, host);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, 121);
    }
    /**
     * The tag holds the path that onTabSelected lists. Adding with select set to true fires
     * onTabSelected, so adding a tab also loads its listing.
     */
    private void addPathTab(String name, String path) {
        TabLayout.Tab tab=pathTabs.newTab();
        tab.setText(name);
        tab.setTag(path);
        pathTabs.addTab(tab, true);
    }
    /**
     * Like addPathTab, but takes the label and path from the SmbFile. Only its strings are kept,
     * so the file is closed before the tab is added.
     */
    private void addSmbTab(SmbFile sFile) {
        TabLayout.Tab tab=pathTabs.newTab();
        tab.setText(sFile.getName());
        tab.setTag(sFile.getPath());
        sFile.close();
        pathTabs.addTab(tab, true);
    }
    /**
     * Runs on the worker started by the login button. The context is built from empty properties,
     * so jcifs defaults apply. Listing the root with the typed user and password is the test;
     * success hides the login view, stores the authenticator for the host, keeps the context and
     * adds the root tab.
     */
    private void connectSmb() {
        final EditText userInput=findViewById(R.id.input_user), passwordInput=findViewById(R.id.input_password);
        String user=userInput.getText().toString(), password=passwordInput.getText().toString();
        String path= "smb://"+host+"/";
        String message="";
        CIFSContext baseContext=null;
        try{
            final SmbFile sFile;
            Properties p = new Properties( );
            baseContext= new BaseContext(new PropertyConfiguration(p));
            NtlmPasswordAuthenticator auth=new NtlmPasswordAuthenticator(user, password);
            CIFSContext authContext = baseContext.withCredentials(auth);
            sFile = new SmbFile(path, authContext);
            // listing the share root verifies the credentials
            sFile.listFiles();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoginView(false);
                }
            });
            SmbCredentialStore.storeAuthenticator(host, auth);
            // Assigned before the root tab is posted, because selecting that tab starts a listing
            // that reads cifsContext.
            cifsContext = authContext;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addSmbTab(sFile);
                }
            });
            sFile.close();
            return;
        }catch(CIFSException ce) {
            Logger.logException(tag, ce);
            // The exception text, with that prefix removed, becomes the status line under the
            // login fields.
            message= ce.getLocalizedMessage().replace("0.0.0.0<00>/", "");
        }catch(MalformedURLException me) {
            Logger.logException(tag, me);
            message= me.getLocalizedMessage().replace("0.0.0.0<00>/", "");
        }
        // The failed login's context is closed with the connections it opened.
        if(baseContext!=null) {
            try {
                baseContext.close();
            }catch (CIFSException ce) {
                Logger.logException(tag, ce);
            }
        }
        // Final copy so the posted Runnable can read the message.
        final String msg=message;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((TextView)findViewById(R.id.smb_connection_status)).setText(msg);
                // Only the failure path hides conn_progress here; on success the login view itself
                // is hidden.
                findViewById(R.id.conn_progress).setVisibility(View.GONE);
            }
        });
    }
    /**
     * Runs off the main thread. A context is built from the host's stored credentials only when
     * none exists yet, for example when the host already had credentials and no login ran here.
     * Each kept entry is added on the UI thread, unless a later listing has started since. The
     * spinner is hidden after success and after both caught failures.
     */
    private void listSmbFiles(String smbPath, final boolean isGoUp){
        // Starts true, so only reaching the end of the try block marks the listing as successful.
        boolean isError=true;
        String message="";
        // Captured so that each posted addition can tell whether this worker is still the latest
        // listing.
        final Thread self = Thread.currentThread();
        SmbFile sFile=null;
        try{
            if(cifsContext==null) {
                Properties p = new Properties();
                CIFSContext baseContext = new BaseContext(new PropertyConfiguration(p));
                cifsContext=baseContext.withCredentials(SmbCredentialStore.getAuthenticator(host));
            }
            showProgress(true);
            sFile=new SmbFile(smbPath, cifsContext);
            SmbFile[] rootFiles=sFile.listFiles();
            for(SmbFile f: rootFiles) {
                // Named pipes and the "Admin$/" share are never listed.
                if(f.getType()== SmbFile.TYPE_NAMED_PIPE || f.getName().equals("Admin$/")) continue;
                // Folders are always kept, and files only when FileUtils.isVideoFile accepts their
                // path.
                if(!f.isFile() || FileUtils.isVideoFile(f.getPath())) {//only directories or file with video extension
                    FileEntry fEntry = new FileEntry();
                    // path holds the bare name and label holds the full smb URL. onItemClick uses
                    // label both to open a video and to build the SmbFile for a folder tab.
                    fEntry.type = f.isFile()?FileEntry.FileType.TYPE_FILE:FileEntry.FileType.TYPE_FOLDER;
                    fEntry.hostId = host;
                    fEntry.path = f.getName();
                    fEntry.label = f.getPath();
                    runOnUiThread(new Runnable(){
                        public void run(){
                            if (listingThread != self) return;
                            fileAdapter.addItem(fEntry);
                            fileAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            // The children are closed after the loop, because the entries keep only their strings.
            for (SmbFile f: rootFiles) f.close();
            isError=false;
        }catch(CIFSException ce) {
            Logger.logException(tag, ce);
            message= ce.getLocalizedMessage();
        }catch(MalformedURLException me) {
            Logger.logException(tag, me);
            message= me.getLocalizedMessage();
        }
        // The folder handle is closed on both the success and the failure path. The message is
        // shown only when isError is still set, and the spinner is hidden either way.
        if(sFile!=null) sFile.close();
        message=message.replace("0.0.0.0<00>/", "");
        if(isError) MessageUtils.showMessage(message);
        showProgress(false);
    }
    private void setActionBarTitle(final String title) {
        try{
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }catch (Exception e) {
            Logger.logException(tag, e);
        }
    }
    private void enableHomeUp() {
        try{
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    /**
     * When shown, focus moves to the guest check box.
     */
    private void showLoginView(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        findViewById(R.id.login_view).setVisibility(visibility);
        if(show) {
            View v = findViewById(R.id.guest_check_box);
            v.requestFocus();
        }
    }
    /**
     * Removes the last folder tab. If that tab was selected, TabLayout selects the tab before it,
     * which fires onTabSelected and lists that folder. With one tab or none left, the activity
     * finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            int tabCount = pathTabs.getTabCount();
            if(tabCount > 1) {
                pathTabs.removeTabAt(tabCount-1);
            } else {
                finish();
            }
        }catch (Exception e) {
            // Any exception is logged and the back press is ignored.
            Logger.logException(tag, e);
            return;
        }
    }

    @Override
    public void onClick(View view) {
        final int id=view.getId();
        switch(id) {
            case R.id.btn_cancel:
                showLoginView(false);
                break;
            // The SMB login does network work, so it runs on a new thread after the spinner and
            // "Connecting" status are shown.
            case R.id.btn_login:
                findViewById(R.id.conn_progress).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.smb_connection_status)).setText("Connecting");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        connectSmb();
                    }
                }).start();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so that it applies while the activity is
        // created.
        int theme=AppPreferences.getThemeIndex();
        AppCompatDelegate.setDefaultNightMode(theme);
        super.onCreate(savedInstanceState);

        gridMode = AppPreferences.getLayoutType();

        setContentView(R.layout.activity_avhandset_network_node_browser);
        try{
            Toolbar toolbar=findViewById(R.id.av_toolbar_smb);
            setSupportActionBar(toolbar);
        }catch(Exception e) {
            Logger.logException(tag, e);
        }
        enableHomeUp();
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Both adapters report clicks to this activity, so onItemClick serves file entries and
        // path items alike.
        fileAdapter = new LanAdapter(this, gridMode);
        fileAdapter.setOnItemClickListener(this);
        fileAdapter.setOnItemLongClickListener(this);

        pathAdapter = new HorizontalListAdapter();
        pathAdapter.setOnItemClickListener(this);
        pathAdapter.setOnItemLongClickListener(this);

        //Initialize credential store
        SmbCredentialStore.init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the shared context releases its connections; nulling it makes a later listing
        // build a new one.
        if(cifsContext!=null) {
            try {
                cifsContext.close();
            }catch (CIFSException ce) {
                Logger.logException(tag, ce);
            }
            cifsContext=null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // A file entry opens playback with its full URL. A folder entry becomes a new tab, and
        // selecting that tab lists it. Any exception is logged and the click is ignored.
        FileEntry fEntry=(FileEntry) fileAdapter.getItem(i);
        try{
            if(fEntry.type== FileEntry.FileType.TYPE_FILE) {
                openVideo(fEntry.label);
            }else {
                addSmbTab(new SmbFile(fEntry.label, cifsContext));
            }
        }catch(MalformedURLException me) {
            Logger.logException(tag, me);
        }catch (Exception e) {
            Logger.logException(tag, e);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning false leaves the long click unhandled.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            // Clear, rescan and stop are consumed without doing anything; home finishes the
            // activity.
            case R.id.toolbar_smb_clear:
                return true;
            case R.id.toolbar_smb_rescan:
                return true;
            case R.id.toolbar_smb_stop:
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        RecyclerView recyclerView;
        recyclerView = findViewById(R.id.recyclerGrid);
        recyclerView.setClickable(true);
        recyclerView.setFocusable(true);
        // Any mode other than gridLayout gets a one-column grid. In grid mode, columns = screen
        // width / thumbnail width with integer division. For example, 1080 px / 320 px gives 3
        // columns.
        if(gridMode!= ExtraKeys.IntConstants.gridLayout) { //LINEAR VIEW
            recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        } else {
            recyclerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            recyclerView.getLayoutParams();
            DisplayMetrics displayMetrics=DeviceUtil.getDisplayMetrics(this);
            int thumbWidth = (int)getResources().getDimension(R.dimen.video_thumbnail_grid_width);
            Logger.log(0, tag, "GridColumn:Width/thumbWidth"+displayMetrics.widthPixels+":"+thumbWidth+":"+displayMetrics.widthPixels/thumbWidth);
            int columnCount = displayMetrics.widthPixels / thumbWidth;
            recyclerView.setLayoutManager(new GridLayoutManager(this, columnCount));
        }

        Logger.log(0, tag, "Fragment created");
        recyclerView.setAdapter(fileAdapter);

        // Horizontal strip that shows pathAdapter.
        recyclerView = findViewById(R.id.recyclerHorizontalView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(pathAdapter);
        recyclerView.setClickable(true);
        recyclerView.setFocusable(true);

        pathTabs = findViewById(R.id.smb_tab_host);
        // The first child of the TabLayout is its tab strip; when it is a LinearLayout, 2 by 1 px
        // primary-dark dividers with 10 px padding are drawn between tabs.
        View ctabView=pathTabs.getChildAt(0);
        if(ctabView!=null && ctabView instanceof LinearLayout ) {
            LinearLayout tabLayout=(LinearLayout)ctabView;
            tabLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getResources().getColor(R.color.design_default_color_primary_dark));
            drawable.setSize(2, 1);
            tabLayout.setDividerPadding(10);
            tabLayout.setDividerDrawable(drawable);
        }
        pathTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab's tag is its smb path, so selecting a tab lists that folder.
                String selectedPath = tab.getTag().toString();
                int tabCount = pathTabs.getTabCount(), selectedIndex=tab.getPosition();
                Logger.log(0, tag , "Path:"+selectedPath);
                reloadPath(selectedPath, false);
                // drop every tab after the selected one
                while(selectedIndex+1 < tabCount) {
                    pathTabs.removeTabAt(--tabCount);
                    tabCount = pathTabs.getTabCount();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The host is read again on every resume. The root tab is added only when no tabs exist,
        // so returning from playback keeps the current folder.
        Intent intent=getIntent();
        if(intent != null) {
            title = intent.getStringExtra(ExtraKeys.hostNameKey);
            host = intent.getStringExtra(ExtraKeys.hostIpKey);
            setActionBarTitle(title);
            Logger.log(0, tag, title);
            if (!SmbCredentialStore.hasCredentials(host))
                showLoginView(true);
            else {
                if (pathTabs.getTabCount() <= 0)
                    addPathTab(title, "smb://" + host + "/");
            }
        }
    }

    @Override
    public void onUserInteraction() {
    }

    @Override
    public void onUserLeaveHint() {
    }

}
