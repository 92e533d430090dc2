/*
 * Entry activity that works out what to open from its starting intent, makes sure storage
 * permission is granted, then starts the app. onCreate resolves a shared text or a data URI into
 * pendingPath. onResume either asks for permission once or calls startLaunch, which sets up shared
 * singletons, finishes this activity and runs launchTarget. launchTarget plays pendingPath if
 * there is one and otherwise opens the handset activity in a fresh task.
 */
package com.valrevio.dimension;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.network.SmbCredentialStore;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.BitmapCache;
import com.valrevio.dimension.common.FileUtils;
import com.valrevio.dimension.common.NetworkManager;
import com.valrevio.dimension.common.VideoDBManager;
import com.valrevio.dimension.common.VideoLauncher;
import com.valrevio.dimension.util.FeatureFlags;
import com.valrevio.dimension.util.PermissionUtils;
import com.valrevio.dimension.handset.AVHandsetActivity;

public class AVLauncherActivity extends AppCompatActivity
{
	private static String TAG = "AV/LauncherActivity";
	private int permissionRequestCode = 2;
	private String pendingPath = null;
	private Thread launchThread;
	// Set once access has been asked for, so a refusal is not asked again on every resume.
	private boolean permissionRequested = false;

	/**
	 * Only two intent shapes give a path. For ACTION_SEND with a MIME type, the first clip item
	 * counts, and only when it holds text and no URI. For any other intent, its data URI is used.
	 * Every other intent yields null.
	 */
	private String resolveIntentPath() {
		String resolvedPath = null;
		Intent intent  = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			Logger.log(1, TAG, "Intent SEND:" + type);
			ClipData clipData = intent.getClipData();
			ClipData.Item item = null;
			if (clipData != null && clipData.getItemCount() > 0) {
				item = clipData.getItemAt(0);
			}
			if (item == null) {
				return resolvedPath;
			}
			// A shared item that carries a URI is not used, so it leaves the path null and the
			// method returns early.
			if (item.getUri() == null && item.getText() != null) {
				resolvedPath = Uri.parse(item.getText().toString()).toString();
			}
			if (resolvedPath == null) {
				return resolvedPath;
			}
			Logger.log(1, TAG, "Retrived path [0]:" + resolvedPath);

		} else if (intent.getData() != null) {
			Logger.log(1, TAG, "Intent data is not null");
			if (FeatureFlags.isPathResolutionEnabled())
			{
				resolvedPath = FileUtils.getPathFromUri(this, intent.getData());
				if (resolvedPath != null && resolvedPath.startsWith("/")) {
					resolvedPath = "file://" + resolvedPath;
				}
			}
			if (resolvedPath == null) {
				Uri intentUri = FileUtils.resolveIntentUri(intent);
				if (intentUri != null) {
					resolvedPath = intentUri.toString();
					Logger.log(1, TAG, "Retrived path [1]:" + resolvedPath);
				}
			}
			Logger.log(1, TAG, "Retrived path [2]:" + resolvedPath);
			return resolvedPath;
		}

		return resolvedPath;
	}

	/**
	 * The network, bitmap cache, video database and SMB credential store are set up before
	 * anything can play. The activity is finished without a transition, and launchTarget then runs
	 * on a new thread. join makes the calling (UI) thread wait until launchTarget returns.
	 */
	private void startLaunch() {
		NetworkManager.refreshDhcpInfo();
		BitmapCache.init();
		VideoDBManager.init(getApplicationContext());
		SmbCredentialStore.init();
		finish();
		overridePendingTransition(0, 0);
		try {
			launchThread = new Thread(new Runnable() {
				@Override
				public void run() {
					launchTarget();
				}
			});
			launchThread.start();
			launchThread.join();
		} catch (Exception  e) {
			Logger.logException(TAG, e);
		}

	}

	private void launchTarget()
	{
		// A null or empty path means there is nothing to play, so the main handset screen is
		// opened instead.
		if (pendingPath != null && !pendingPath.isEmpty()) {
			VideoLauncher.getInstance().play(AVApp.getAppContext(), pendingPath);
		} else {
			Intent mainIntent = new Intent(this, AVHandsetActivity.class);
			// Started from the Application context, so NEW_TASK is required. CLEAR_TASK starts the
			// handset activity in a fresh task with nothing left behind it.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			this.getApplication().startActivity(mainIntent);
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Defaults are loaded and the night mode is set before super.onCreate, so the chosen theme
		// is in place when the activity is created.
		AppPreferences.initDefaults();
		AppCompatDelegate.setDefaultNightMode(AppPreferences.getThemeIndex());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		// The path is read once here. onResume and later launches use this stored value.
		pendingPath = resolveIntentPath();
		Logger.log(0, TAG, "onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log(0, TAG, "onDestroy");
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		Logger.log(0, TAG, "onPostCreate");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
		super.onRequestPermissionsResult(requestCode, permissions, results);

		// Only the first result is checked. A denial does nothing, and because permissionRequested
		// is already true, onResume will not ask again.
		if (requestCode == permissionRequestCode && results.length > 0) {
			if (results[0] == PackageManager.PERMISSION_GRANTED) {
				Logger.log(0, TAG, "Permission granted");
				startLaunch();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log(0, TAG, "onResume");
		// Each resume with permission already granted goes straight to startLaunch. Without
		// permission, the request is made only on the first resume.
		if (!PermissionUtils.hasStoragePermission(this)) {
			if (!permissionRequested) {
				permissionRequested = true;
				PermissionUtils.requestStoragePermission(this);
			}
		} else {
			startLaunch();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.log(0, TAG, "onStart");
	}
}
