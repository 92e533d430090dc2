package com.valrevio.dimension.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.valrevio.dimension.AVApp;

public class DeviceUtil {

    /**
     * True when the system runs in television UI mode. Before AVApp.onCreate the service is
     * null and the answer is false.
     */
    public static boolean isTvDevice() {
        UiModeManager uiModeManager = (UiModeManager) AVApp.getService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Whether this app may change system settings such as the brightness mode (WRITE_SETTINGS).
     */
    public static boolean canWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }
}
