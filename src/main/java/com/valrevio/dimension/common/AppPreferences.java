/*
 * Wraps the app's default SharedPreferences, reached through AVApp's application context, with
 * typed get and put helpers. initDefaults writes first-run values once, guarded by the "2.0.0"
 * flag, and then loads the theme index and layout type into static fields. getThemeIndex and
 * getLayoutType read only those cached copies, so initDefaults must run before them for stored
 * values to show. Writes commit synchronously, and their exceptions are logged, not thrown.
 */
package com.valrevio.dimension.common;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.log.Logger;

import java.util.Locale;

public class AppPreferences {
    /**
     * Cached theme choice, set by initDefaults to the stored theme string minus one; it is 2 until
     * then.
     */
    private static int themeIndex = 2;
    private static int layoutType = 0;
    public static String TAG = "AV/PreferenceManager";
    private static String LAYOUT_TYPE = "pref_ui_key_media_layout_type";
    /**
     * Returns the value cached by initDefaults or setLayoutType without reading preferences.
     */
    public static int getLayoutType() {
        return layoutType;
    }    public static int getThemeIndex() {
        // Passes -1, 0 and 1 through and turns any other value into 2, so a stored theme of "7"
        // (index 6) still gives 2.
        if (themeIndex == -1) {
            return -1;
        } else if (themeIndex == 0) {
            return 0;
        } else if (themeIndex == 1) {
            return 1;
        }
        return 2;
    }

    public static void initDefaults() {
        String defaultLanguage = null;
        // The "2.0.0" flag marks the defaults as written; it is set true at the end of this block,
        // so later calls skip to loading the cached values and keep the user's changes.
        if (AppPreferences.getBoolean("2.0.0", false) == false) {
            Logger.log(1, TAG, "Initialiing Default Preference values");
            putInt(LAYOUT_TYPE, 0);
            putString("com.avplayer.theme", "3");
            putBoolean("pref_audio_sw_decoder", true);
            putBoolean("pref_video_sw_decoder", false);
            // getISO3Language gives a three-letter code, for example "eng" for an English locale.
            defaultLanguage = Locale.getDefault().getISO3Language();
            if (defaultLanguage != null) {
               putString("pref_lang_code", defaultLanguage);
               Logger.log(1, TAG, "Default Language:" + defaultLanguage);
            }
            putBoolean("2.0.0", true);
        }
        String selectedTheme = getString("com.avplayer.theme");
        if (selectedTheme != null && selectedTheme.length() > 0) {
            // Stored themes count from 1, so the default "3" yields index 2; a non-numeric value
            // makes Integer.valueOf throw NumberFormatException out of this method.
            themeIndex = Integer.valueOf(selectedTheme) - 1;
        };
        layoutType = AppPreferences.getInt(LAYOUT_TYPE, 0);
    }

    public static void setLayoutType(int type) {
        // The cache is updated before persisting, so getLayoutType returns the new value even if
        // the commit fails and is only logged.
        layoutType = type;
        putInt(LAYOUT_TYPE, layoutType);
    }

    public static boolean isAudioSoftwareDecoder() {
        return getBoolean("pref_audio_sw_decoder", true);
    }

    public static Boolean getBoolean(String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(AVApp.getAppContext()).getBoolean(key, def);
    }

    public static String getExcludedDirectories() {
        return getString("exclude_directories");
    }

    public static int getInt(String key, int def) {
        // Every read is logged at level 0 with its key and value.
        int retVal = PreferenceManager.getDefaultSharedPreferences(AVApp.getAppContext()).getInt(key, def);
        Logger.log(0, TAG, "Key:" + key + ", Value:" + retVal);
        return retVal;
    }

    public static String getString(String key) {
        // A missing key gives null, and the string getters below pass that null on to their
        // callers.
        return PreferenceManager.getDefaultSharedPreferences(AVApp.getAppContext()).getString(key, null);
    }

    public static String getLanguageCode() {
        return getString("pref_lang_code");
    }

    public static String getSearchSubDirectories() {
        return getString("pref_search_sub_directories");
    }

    public static boolean isTextSub() {
        return getBoolean("pref_text_sub", false);
    }

    public static boolean isVideoSoftwareDecoder() {
        return getBoolean("pref_video_sw_decoder", false);
    }

    public static void putBoolean(String key, boolean val) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AVApp.getAppContext());
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean(key, val);
            editor.commit();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public static void setExcludedDirectories(String directories) {
        putString("exclude_directories", directories);
    }

    public static void putInt(String key, int val) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AVApp.getAppContext());
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(key, val);
            editor.commit();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public static void putString(String key, String val) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AVApp.getAppContext());
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, val);
            editor.commit();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }
}
