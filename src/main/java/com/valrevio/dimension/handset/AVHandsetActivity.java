/*
 * Hosts the handset main screen, where a toolbar menu and a bottom navigation bar swap tab
 * fragments from FragmentFactory into a single placeholder. Each fragment is requested by tab
 * index (0, 1 or 2) and the current layout type. The fragment shown at start comes from
 * onPostResume, not onCreate: onPostCreate picks the navigation id, either saved or Home.
 * onPostResume then rebuilds the database and caches if needed and shows a fragment whenever
 * currentFragment is null. The navigation listener, the layout toggle and the filter receiver all
 * share currentFragment and FragmentFactory's cache, and setting currentFragment to null is how a
 * rebuild on the next resume is requested.
 */
package com.valrevio.dimension.handset;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valrevio.dimension.R;
import com.valrevio.dimension.common.AVAboutActivity;
import com.valrevio.dimension.common.BitmapCache;
import com.valrevio.dimension.common.CrashHandler;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.NetworkManager;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.VideoDBManager;
import com.valrevio.dimension.common.VideoLauncher;
import com.valrevio.dimension.handset.fragment.BaseFragment;
import com.valrevio.dimension.handset.fragment.FragmentFactory;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.util.MessageUtils;

import java.util.List;

public class AVHandsetActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private static String TAG = "AV/HandsetActivity";
    private Menu menu = null;
    /**
     * The fragment in the placeholder; back presses go to it, and null means onPostResume must
     * create one from selectedNavId.
     */
    private BaseFragment currentFragment = null;
    private BottomNavigationView bottomNavigation = null;
    /**
     * Bottom-bar item id set by the navigation listener and by onPostCreate, and read by
     * createFragment when onPostResume has to rebuild.
     */
    private int selectedNavId = 0;
    /**
     * Layout mode loaded from AppPreferences and passed to every FragmentFactory call, so tabs
     * match the chosen layout; the toolbar toggle cycles it.
     */
    private int layoutType = 0;
    // A changed folder filter rebuilds the shown tab on the next resume, so the Home tab drops
    // the excluded folders.
    private final BroadcastReceiver filterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both steps are needed: clearing only the cache would leave currentFragment set, and
            // onPostResume creates a fragment only when it is null.
            FragmentFactory.clearCache();
            currentFragment = null;
        }
    };
    /**
     * Each tab id maps to a FragmentFactory index (Home 0, Folders 1, LAN 2); returning true lets
     * the bar mark the item selected, while false keeps the previous item highlighted.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
            // Recorded before the switch, so even a refused LAN tap updates selectedNavId.
            selectedNavId = menuItem.getItemId();
            switch (menuItem.getItemId()) {
                case R.id.navigation_home:
                    currentFragment = FragmentFactory.getFragment(0, layoutType);
                    showFragment(currentFragment);
                    return true;
                case R.id.navigation_folders:
                    currentFragment = FragmentFactory.getFragment(1, layoutType);
                    showFragment(currentFragment);
                    return true;
                case R.id.navigation_lan:
                    // The LAN tab opens only while NetworkManager reports a connection; otherwise
                    // a message is shown and false keeps the bar on the current tab.
                    if ( NetworkManager.isConnected()){
                        currentFragment = FragmentFactory.getFragment(2, layoutType);
                        showFragment(currentFragment);
                        return true;
                    }
                    else{
                        MessageUtils.showMessageRes(R.string.txt_no_network);
                        return false;
                    }
            }
            return false;
        }
    };

    /**
     * Maps a navigation id to a fragment and also stores it in currentFragment. An unknown id
     * returns currentFragment unchanged.
     */
    private BaseFragment createFragment(int navId){
        switch (navId){
            case R.id.navigation_folders:
                currentFragment = FragmentFactory.getFragment(1, layoutType);
                break;
            case R.id.navigation_home:
                currentFragment = FragmentFactory.getFragment(0, layoutType);
                break;
            case R.id.navigation_lan:
                currentFragment = FragmentFactory.getFragment(2, layoutType);
                break;
        }
        return currentFragment;
    }
    @Override
    public void onBackPressed() {
        // Back is routed to the fragment's navigateUp and super.onBackPressed is not called, so
        // this method does not itself finish the activity; with no fragment the press is ignored.
        if( currentFragment != null){
            currentFragment.navigateUp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set before super.onCreate so the activity is created with the chosen theme
        // instead of being recreated afterwards.
        AppCompatDelegate.setDefaultNightMode(AppPreferences.getThemeIndex());
        super.onCreate(savedInstanceState);
        layoutType = AppPreferences.getLayoutType();
        setContentView(R.layout.activity_handset_main);
        // A failure while setting up the toolbar is only logged, so the rest of onCreate still
        // runs.
        try {
            Toolbar tbar = findViewById(R.id.av_toolbar);
            setSupportActionBar(tbar);

        }
        catch(Exception e){
            Logger.logException(TAG, e);
        }

        // Installs CrashHandler as the process-wide handler for uncaught exceptions on any thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        Logger.log(1, TAG, "Layout Type:" + layoutType );
        BottomNavigationView navigationBar = findViewById(R.id.navigation_bar);
        navigationBar.setOnNavigationItemSelectedListener(navigationListener);
        bottomNavigation = navigationBar;
        // From API 33 a runtime receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app, and onDestroy unregisters
        // it.
        IntentFilter filter = new IntentFilter("media_filter_updated");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(filterReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(filterReceiver, filter);
    }


    /**
     * Opens this app's store page: if an activity from the Play Store package resolves the market
     * URI, the intent is pinned to that component; otherwise, including when nothing resolves it,
     * the web page opens.
     */
    public static void  openPlayStore(Context context){
        final String packageName= context.getPackageName();
        Intent intent=new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+packageName));
        boolean marketFound=false;
        //find all applications able to handle our intent
        final List<ResolveInfo> otherApps=context.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo otherApp: otherApps)
        {
            //look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending"))
            {

                ActivityInfo otherAppActivity= otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                //make sure it does NOT open in the stack of your activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                //task reparenting if needed
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                //if the Google Play was already open in a search result
                //this make sure it still go to the app page you requested
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                //this make sure only the Google Play app is allowed to
                //intercept the intent
                intent.setComponent(componentName);
                context.startActivity(intent);
                marketFound = true;
                break;
            }
        }
        //if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id="+packageName));
            // The caller passes the application context, and starting an activity from a
            // non-activity context needs FLAG_ACTIVITY_NEW_TASK, as in the market branch.
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.handset_main_toolbar, menu);
        this.menu = menu;
        // set initial layout icon
        int id = layoutType == ExtraKeys.IntConstants.listLayout? R.mipmap.ic_menu_grid : R.mipmap.ic_menu_list;
        menu.getItem(0).setIcon(id);
        return true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pairs with the registerReceiver in onCreate so the receiver does not outlive the
        // activity.
        unregisterReceiver(filterReceiver);
        Logger.log(0, TAG,"onDestroy");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_about:
                Intent intent = new Intent(this, AVAboutActivity.class);
                this.startActivity(intent);
                return true;
            case R.id.toolbar_preferences:
                this.startActivity(new Intent(this, AVHandsetPreferenceActivity.class));
                return true;
            case R.id.toolbar_enter_url:
                showUrlInputDialog();
                return true;
            case R.id.toolbar_feedback:
                openPlayStore(this.getApplicationContext());
                return true;

            case R.id.toolbar_change_layout:
                // Cycles through 0 to layoutCount-1 and wraps back to 0. The icon is binary:
                // listLayout shows the grid icon, and any other value shows the list icon.
                layoutType = (layoutType + 1 )% ExtraKeys.IntConstants.layoutCount;
                AppPreferences.setLayoutType(layoutType);
                int resId = layoutType == ExtraKeys.IntConstants.listLayout ? R.mipmap.ic_menu_grid : R.mipmap.ic_menu_list;
                item.setIcon(resId);
                // Cached fragments were built for the old layout, so the cache is cleared and the
                // current tab, taken from FragmentFactory.getCurrentType(), is created again with
                // the new layout.
                FragmentFactory.clearCache();
                currentFragment =  FragmentFactory.getFragment(FragmentFactory.getCurrentType(), layoutType);
                showFragment(currentFragment);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private void showFragment(BaseFragment fragment) {
        // A null fragment, such as createFragment returning null for an unknown id before any tab
        // was shown, is ignored.
        if( fragment == null ) return;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace removes whatever fragment occupies the placeholder, so only one tab is attached
        // there at a time.
        ft.replace(R.id.fragment_placeholder, fragment);
        // commit is asynchronous, so the count logged next may not yet include this transaction.
        ft.commit();
        List<Fragment> list = fragmentManager.getFragments();
        Logger.log(0, TAG,"Fragments count:" + Integer.toString( list.size()));

    }
    private void showUrlInputDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final int dialogLayout = R.layout.url_input;
        // Inflated with a null root because the dialog supplies its own parent for the view.
        View dialogView = inflater.inflate(dialogLayout, null);
        final EditText editText = dialogView.findViewById(R.id.edtUrl);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.txt_play, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is read when Play is pressed and passed as-is to VideoLauncher with the
                // activity as context.
                String url = editText.getText().toString();
                Logger.log(1,TAG, url);
                VideoLauncher.getInstance().play(AVHandsetActivity.this, url);
            }
        });

        // The empty listener still gives a Cancel button that dismisses the dialog without doing
        // anything else.
        dialogBuilder.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialogBuilder.setTitle(R.string.txt_url);
        dialogBuilder.setCancelable(true);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // AlertDialog creates its buttons only once shown, so getButton is called after show() to
        // apply the accent colour.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));


    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default behaviour; the query
        // is not used here.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     *
     * Gets called everytime activity comes in to the screen.
     */
    @Override
    public void onResume(){
        // Fragment setup is left to onPostResume, which runs after this.
        super.onResume();

    }

    /**
     * Called by the android system; restores the selected navigation id from the saved instance state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);

        // check if memory trimming occurred and a restore occurred
       if( savedInstanceState != null && savedInstanceState.containsKey(ExtraKeys.navigationIdKey)) {
           selectedNavId = savedInstanceState.getInt(ExtraKeys.navigationIdKey);
       }
       else{
           selectedNavId = R.id.navigation_home;
       }
        Logger.log(0, TAG,"onPostCreate. Nav id:" + Integer.toString(selectedNavId));
    }

    /**
     * called by the android system after onResume. Recreate infrastructure if memory trimming has occurred
     */
    @Override
    public void onPostResume(){
        super.onPostResume();
        Logger.log(0, TAG,"onPostResume");
        // check if memory trimming has occurred and restore infrastructure
        if( !VideoDBManager.isInitialized()){
            // memory trimmed
            Logger.log(0, TAG,"Memory trimmed. Reinitializing video db");
            VideoDBManager.init(getApplicationContext());
            BitmapCache.init();
            FragmentFactory.clearCache();
            currentFragment = null;
        }
        // Also runs on the first resume after onCreate, when no fragment exists yet, and after the
        // filter receiver has cleared it.
        if( currentFragment == null ) {
            // need to reinitialize fragment after memory trim
            currentFragment = createFragment(selectedNavId);
            showFragment(currentFragment);
        }
    }

    /**
     * Called by android system to store instance state in case of memory trimming
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        // Saves the id the bar actually shows, which can differ from selectedNavId after a refused
        // LAN tap.
        int selectedNav = bottomNavigation.getSelectedItemId();
        outState.putInt(ExtraKeys.navigationIdKey, selectedNav);
        super.onSaveInstanceState(outState);
    }

}
