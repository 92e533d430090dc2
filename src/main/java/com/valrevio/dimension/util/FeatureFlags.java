package com.valrevio.dimension.util;

import android.os.Build;

/**
 * Android version checks.
 */
public class FeatureFlags {

    /**
     * DocumentsContract, which FileUtils.getPathFromUri starts with, exists from KitKat (API 19).
     */
    public static boolean isPathResolutionEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Apps cannot read /proc/net/arp from Android 10 (API 29).
     */
    public static boolean isArpTableUnavailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Storage outside the app needs MANAGE_EXTERNAL_STORAGE (all-files access) from Android 11 (API 30).
     */
    public static boolean requiresManageStorage() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * ParcelFileDescriptor.getFd exists from API 12 (HONEYCOMB_MR1).
     */
    public static boolean isHoneycombMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }
}
