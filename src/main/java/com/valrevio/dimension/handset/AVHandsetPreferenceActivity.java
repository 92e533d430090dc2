/*
 * Hosts SettingsFragment under an up arrow with the settings title. Back and up first pop the
 * fragment back stack and restore the title, and leave the activity only when nothing was popped.
 */
package com.valrevio.dimension.handset;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.R;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.handset.fragment.SettingsFragment;

public class AVHandsetPreferenceActivity extends AppCompatActivity {

    private void showTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.txt_settings);
        }
    }
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.txt_settings);
        }
    }

    @Override
    public void onBackPressed() {
        // popBackStackImmediate returns true only when a fragment was popped; the title is then
        // set back to the settings text.
        if(getSupportFragmentManager().popBackStackImmediate()) {
            showTitle();
        }else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is set before super.onCreate so that it applies to this activity.
        int theme=AppPreferences.getThemeIndex();
        AppCompatDelegate.setDefaultNightMode(theme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handset_settings);
        setupActionBar();
        AVApp.getAppContext().getSharedPreferences("com.avplayer.pref", Context.MODE_PRIVATE);
        // On recreation the FragmentManager restores the fragment, so it is added only on first
        // creation to avoid a second copy.
        if (null == savedInstanceState) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            SettingsFragment fragment = new SettingsFragment();
            fragmentTransaction.replace(R.id.settings_fragment_container, fragment);
            fragmentTransaction.commit();
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        if(getSupportFragmentManager().popBackStackImmediate()) {
            showTitle();
        } else
            finish();
        return true;
    }
}
