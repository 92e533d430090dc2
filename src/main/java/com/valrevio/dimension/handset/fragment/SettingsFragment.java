/*
 * Main settings page. It inflates settings_handset and routes clicks: the video-playback and
 * network categories swap in their own preference fragments on the back stack, and a change of the
 * theme list is saved to AppPreferences before the whole app restarts. Number-picker preferences
 * open NumberPickerDialogFragment.
 */
package com.valrevio.dimension.handset.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.R;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.widget.DiMENumberPickerPreference;
import com.valrevio.dimension.widget.NumberPickerDialogFragment;

public class SettingsFragment extends PreferenceFragmentCompat {

    public  static String TAG = "AV/HansetPreferenceFragmentGeneral";

    /**
     * Starts the launcher activity in a fresh task, finishes this activity and ends the process,
     * so the app comes back up with nothing kept in memory.
     */
    private void restartApp() {
        Intent restartIntent = Intent.makeRestartActivityTask(
                AVApp.getAppContext().getPackageManager()
                        .getLaunchIntentForPackage(
                                AVApp.getAppContext().getPackageName()).getComponent());
        AVApp.getAppContext().startActivity(restartIntent);
        getActivity().finish();
        Runtime.getRuntime().exit(0);
    }
    /**
     * Replaces the settings container with the sub-page and puts the transaction on the back
     * stack, so Back returns to this list.
     */
    private void showSubPage(PreferenceFragmentCompat fragment) {
        FragmentActivity activity = getActivity();

        activity.getSupportFragmentManager().
                beginTransaction().
                replace(R.id.settings_fragment_container, fragment).
                addToBackStack("main").
                commit();
    }

    private void init() {
    }
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        init();
        setPreferencesFromResource(R.xml.settings_handset, rootKey);
        setHasOptionsMenu(true);
    }

    /**
     * Same number-picker routing as the network page; other preference types use the stock
     * dialogs.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        String key = preference.getKey();
        if (preference instanceof DiMENumberPickerPreference) {
            DiMENumberPickerPreference pickerPreference = (DiMENumberPickerPreference) preference;
            NumberPickerDialogFragment fragment = NumberPickerDialogFragment.newInstance(pickerPreference.getMinValue(),
                    pickerPreference.getMaxValue(),
                    pickerPreference.getDefaultValue(),
                    key);
            fragment.setTargetFragment(this, 0);
            fragment.show(getFragmentManager(), key);
        }
        else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference == null || preference.getKey() == null) {
            return false;
        }
        Logger.log(1, TAG, "Key clicked:" + preference.getKey());
        switch (preference.getKey()){
            case "pref_video_playback_category":
                PreferenceFragmentCompat fragment = new VideoPlaybackPreferenceFragment();
                showSubPage(fragment);
                break;
            case "pref_network_category":
                fragment = new NetworkPreferenceFragment();
                showSubPage(fragment);
                break;
            // The change listener is attached when the theme item is clicked, before a value is
            // picked in its dialog.
            case "com.avplayer.theme":
                Logger.log(1, TAG, "theme clicked");
                if (preference instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) preference;
                    listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        // Stores the new value both in the list and in AppPreferences before
                        // restarting; returning true accepts the change.
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Logger.log(0, TAG, "Theme Changed.");
                            listPref.setValue(newValue.toString());
                            AppPreferences.putString(preference.getKey(), newValue.toString());
                            restartApp();
                            return true;
                        }
                    });
                }

                break;
            // Unknown keys return false so the default click handling runs.
            default:
                return false;
        }
        return true;
    }
}
