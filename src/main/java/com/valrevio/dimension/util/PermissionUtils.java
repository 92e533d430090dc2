/*
 * Checks and requests storage access for an activity, using FeatureFlags.requiresManageStorage()
 * to choose the mechanism. When the flag is true, the check reads the all-files-access app op and
 * the request opens the system settings screen. Otherwise the check tests WRITE_EXTERNAL_STORAGE
 * and the request shows the runtime permission dialog. hasStoragePermission and
 * requestStoragePermission each choose the branch from the same flag, so a check and a request
 * always use the same mechanism.
 */
package com.valrevio.dimension.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
	
    /**
     * The app-op name that checkAppOpsPermission queries for all-files access.
     */
    static private String storageOpName = "android:manage_external_storage";

    public static Boolean hasStoragePermission(AppCompatActivity activity){
        if(FeatureFlags.requiresManageStorage()){
            return checkAppOpsPermission(activity);
        }else{
            return checkWritePermission(activity);
        }
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public static Boolean checkWritePermission(AppCompatActivity activity){
        return ContextCompat.checkSelfPermission(
                activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static Boolean checkAppOpsPermission(AppCompatActivity activity) {
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // unsafeCheckOpNoThrow returns a mode instead of throwing. Only MODE_ALLOWED counts as
        // granted, so MODE_DEFAULT, MODE_IGNORED or MODE_ERRORED all read as denied.
        int mode = appOps.unsafeCheckOpNoThrow(storageOpName, activity.getApplicationInfo().uid,
                activity.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    public static void requestStoragePermission(AppCompatActivity activity){
        if(FeatureFlags.requiresManageStorage()){
            requestAllFilesAccess(activity);
        }else{
            requestWritePermissions(activity);
        }

    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    public static void requestWritePermissions(AppCompatActivity activity){
        // The same dialog also asks for MODIFY_AUDIO_SETTINGS and WRITE_SETTINGS. Request code 2
        // identifies the answer in the activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        android.Manifest.permission.WRITE_SETTINGS},
                2);
    }

    /**
     * Opens the system screen where the user grants all-files access to this app. Coming back
     * resumes the launcher, whose onResume checks again.
     */
    public static void requestAllFilesAccess(AppCompatActivity activity){
        // The package: URI opens this app's own entry rather than the list of every app.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
