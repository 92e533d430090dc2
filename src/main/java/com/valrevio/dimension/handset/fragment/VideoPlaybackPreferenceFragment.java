/*
 * Video-playback settings page: applies the saved night mode, inflates pref_handset_video_playback
 * and titles the action bar.
 */
package com.valrevio.dimension.handset.fragment;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceFragmentCompat;

import com.valrevio.dimension.R;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.handset.AVHandsetPreferenceActivity;

public class VideoPlaybackPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * The title is set only when the host AVHandsetPreferenceActivity has an action bar; any other
     * host activity makes the cast fail.
     */
    private void updateTitle() {
        ActionBar actionBar = ((AVHandsetPreferenceActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pref_video_playback_settings);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Night mode is set before the preferences are inflated.
        AppCompatDelegate.setDefaultNightMode(AppPreferences.getThemeIndex());
        setPreferencesFromResource(R.xml.pref_handset_video_playback, rootKey);
        setHasOptionsMenu(true);
        updateTitle();
    }



}
