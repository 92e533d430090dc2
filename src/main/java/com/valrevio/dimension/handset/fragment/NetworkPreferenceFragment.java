/*
 * Network settings page: inflates pref_handset_network, titles the action bar, opens number-picker
 * preferences in NumberPickerDialogFragment and logs clicks on the speed and buffer-size entries.
 */
package com.valrevio.dimension.handset.fragment;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.valrevio.dimension.R;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.handset.AVHandsetPreferenceActivity;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.widget.DiMENumberPickerPreference;
import com.valrevio.dimension.widget.NumberPickerDialogFragment;

public class NetworkPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Assumes the host is AVHandsetPreferenceActivity; the cast fails under any other activity.
     */
    private void updateTitle() {
        ActionBar actionBar = ((AVHandsetPreferenceActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pref_title_network);
        }
    }
    public  static String TAG = "AV/HansetPreferenceFragmentNetwork";

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Night mode is applied before super.onCreate, so the page is created under the chosen
        // theme.
        AppCompatDelegate.setDefaultNightMode(AppPreferences.getThemeIndex());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        updateTitle();
        setPreferencesFromResource(R.xml.pref_handset_network, rootKey);
        setHasOptionsMenu(true);
    }
    /**
     * DiMENumberPickerPreference items get a picker bounded by their min and max and starting at
     * their default. The target fragment lets the dialog reach this page, and the preference key
     * serves as the dialog tag. Other preference types use the stock dialogs.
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

    /**
     * Returns true for the two known keys so the click counts as handled; other keys return false
     * and get default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference == null || preference.getKey() == null) { return false;}
        switch(preference.getKey()) {
            case "network_speed":
                // Reads the stored speed, or 20 when none is saved, only to log it.
                int value = AppPreferences.getInt("network_speed", 20);
                Logger.log(1, TAG, "Network speed:"+value);
                break;
            case "network_buffer_size":
                Logger.log(1, TAG, "Network Buffer Size clicked");
                break;

            default:
                Logger.log(1, TAG, "Default key pressed");
                return false;
        }
        return true;
    }
}
