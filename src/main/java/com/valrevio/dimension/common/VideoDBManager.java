/*
 * Process-wide singleton, created by init, that lists every folder MediaStore reports as holding
 * videos. For each folder path it keeps a VideoCursorList of that folder's contents, and it keeps
 * a label list headed by a Home entry. The Home entry's key maps to a list of FOLDER items, one
 * per folder that is not excluded. Static accessors forward to the instance and return null or 0
 * before init. On Android Q and later, folder names come from bucket display names; earlier
 * versions read each folder's own row. A media filter broadcast closes every list and rebuilds the
 * lists from a fresh query.
 */
package com.valrevio.dimension.common;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.valrevio.dimension.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class VideoDBManager {

    private String                 TAG     = "AV/VideoDBManager";
    private        String              homeName       = "Home";
    private        String                          foldersKey     = "folders_path";
    Map<String, String>              folderPaths    = null;
    private HashMap<String, VideoCursorList> folderMap      = null;
    private ArrayList<LabelPair>            folderItems    = null;
    /**
     * Set once by init and never replaced, so the registered receiver and the loaded data live for
     * the rest of the process.
     */
    private static VideoDBManager           instance       = null;

    private VideoDBManager(Context context) {
        folderMap = new HashMap<>();
        folderItems = new ArrayList<>();
        // A changed folder filter reloads the folders, so their names stay available. The dropped
        // lists close their cursors.
        BroadcastReceiver filterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Cursors are closed before the maps are cleared; clearing first would lose the
                // only references to them.
                for (VideoCursorList list : folderMap.values())
                    list.close();
                folderItems.clear();
                folderMap.clear();
                loadFolders(c);
            }
        };
        IntentFilter filter = new IntentFilter("media_filter_updated");
        // From Android 13 a runtime receiver must declare whether it is exported; not exported
        // limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(filterReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(filterReceiver, filter);
    }

    public static Set<String> getAllFolderNames() {
        if (instance != null)
            return instance.getFolderNames();
        return null;
    }

    // Returns the item at a particular index position
    public static LabelPair getItem(int index) {
        if (instance != null)
            return instance.getItemAt(index);
        return null;
    }

    // Returns the total count of items
    public static int getItemCount() {
        if (instance != null)
            return instance.countItems();
        return 0;
    }

    // Returns the items within a particular directory
    public static VideoCursorList getFolderContents(String folderName) {
        if (instance != null)
            return instance.lookupFolder(folderName);
        return null;
    }

    // Method to initialize the DB instance
    public static boolean init(Context context) {
        // The first call builds the instance and returns whether any folder was found. Later calls
        // do not reload; they return whether the label list is non-empty.
        if (instance == null) {
            instance = new VideoDBManager(context);
            return instance.loadFolders(context);
        }
        if (instance.countItems() == 0)
            return false;
        return true;
    }

    public static boolean isInitialized() {
        if (instance != null)
            return true;
        return false;
    }

    private LabelPair getItemAt(int index) {
        try {
            // An out-of-range index gives null rather than an exception.
            if (index >= 0 && index < folderItems.size())
                return folderItems.get(index);
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
        return null;
    }

    private int countItems() {
        return folderItems.size();
    }

    private VideoCursorList lookupFolder(String folderName) {
        Logger.log(0, TAG, folderName);
        // An unknown or null name gives null, which VideoAdapter treats as an empty folder.
        if (folderMap.containsKey(folderName))
            return folderMap.get(folderName);
        return null;
    }

    private Map<String, String> queryFolderPaths(Context context) {
        ContentResolver mResolver = context.getContentResolver();
        Uri             queryUri  = MediaStore.Files.getContentUri("external");
        // Selects the distinct parent ids of all video rows; each id is the row of a folder that
        // holds videos.
        Cursor          mCursor   = mResolver.query(queryUri,
                new String[]{"DISTINCT parent"},
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO,
                null,
                null);
        int     mediaCount = 0;
        int[]   mediaIds   = null;
        if (mCursor != null) {
            mediaCount = mCursor.getCount();
            mediaIds = new int[mediaCount];
            int n = 0;
            while (mCursor.moveToNext()) {
                mediaIds[n] = mCursor.getInt(0);
                n = n + 1;
            }
            mCursor.close();

        }
        // A null cursor or zero parents returns null, which loadFolders treats as no folders.
        if (mediaCount > 0) {
            ArrayList<LabelPair> mediaFolders = new ArrayList<LabelPair>();
            String[]             mColumns     = new String[]{MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA};
            Map<String, String>  mapResult    = new HashMap<>();
            for (int n : mediaIds) {
                mCursor = mResolver.query(queryUri,
                        mColumns,
                        MediaStore.Files.FileColumns._ID + "=" + n,
                        null,
                        null);
                if (mCursor != null) {
                    if (mCursor.getCount() > 0) {
                        mCursor.moveToFirst();
                        String szTitle  = mCursor.getString(0);
                        String szFolder = mCursor.getString(1);
                        if (szTitle == null || szTitle.isEmpty()) {
                            // A folder row without a title takes the last path segment, e.g.
                            // "/sdcard/Movies" becomes "Movies"; a path whose only slash is at
                            // index 0 keeps a null or empty title.
                            int nLastFolder = szFolder.lastIndexOf("/");
                            if (nLastFolder > 0) {
                                szTitle = szFolder.substring(nLastFolder + 1);
                            }
                        }
                        mapResult.put(szFolder, szTitle);
                    }
                    mCursor.close();
                }
            }
            return mapResult;
        }
        return null;
    }

    private boolean loadFolders(Context context) {
        // Only folderPaths is reset here. folderItems and folderMap must already be empty, as they
        // are after construction or after the receiver clears them; otherwise entries and the Home
        // label are added twice.
        if (folderPaths != null) {
            folderPaths.clear();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Uses the static instance, so init must assign it before calling this.
            folderPaths = instance.queryBucketNames(context);
        } else {
            folderPaths = instance.queryFolderPaths(context);
        }
        int n = 0;
        if (folderPaths != null) {
            n = folderPaths.size();
            ArrayList<String> excludedFolders = new ArrayList<>();
            // The preference is a comma-separated list of exact folder paths, and entries are not
            // trimmed.
            String            extString       = AppPreferences.getExcludedDirectories();
            if (extString != null && !extString.isEmpty()) {
                String[] s = extString.split(",");
                Collections.addAll(excludedFolders, s);
            }
            ArrayList<VideoItem> folderItemMembers = new ArrayList<>();
            for (String fpath : folderPaths.keySet()) {
                Logger.log(4, TAG, fpath);
                if (excludedFolders.contains(fpath)) {
                    continue;
                }
                folderItems.add(new LabelPair(folderPaths.get(fpath), 0, fpath));
                folderItemMembers.add(
                        new VideoItem(0, VideoItem.ItemType.FOLDER, fpath, folderPaths.get(fpath), null, null, null));
                VideoCursorList folderContents = new VideoCursorList(context, fpath);
                folderMap.put(fpath, folderContents);
            }
            // Home is inserted at index 0 after the loop, so it is always first, even when every
            // folder is excluded.
            folderItems.add(0, new LabelPair(homeName, 0, foldersKey));
            VideoCursorList folderContents = new VideoCursorList(folderItemMembers);
            folderMap.put(foldersKey, folderContents);
        }
        // Counts every folder found, excluded ones included.
        return (n != 0);
    }

    /**
     * Returns the live key set of folderPaths, which includes excluded folders and changes when
     * folders reload.
     */
    public Set<String> getFolderNames() {
        if (folderPaths != null)
            return folderPaths.keySet();
        return null;
    }

    public Map<String, String> queryBucketNames(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Uri             queryUri        = MediaStore.Files.getContentUri("external");
        String[] videoColumns = {MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATA};
        String itemSelection =
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        Cursor cursor = context.getContentResolver().query(queryUri,
                videoColumns,
                itemSelection,
                null, null);

        // An empty result set is treated like a failed query and gives null.
        if (cursor != null && cursor.moveToFirst()) {

            Map<String, String> bucketNames = new HashMap<>();

            int dataColumnIndex = cursor.getColumnIndexOrThrow(
                    MediaStore.Video.Media.DATA);
            int bucketColumnIndex = cursor.getColumnIndexOrThrow(
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            do {
                String data       = cursor.getString(dataColumnIndex);
                // The folder is the video path up to its last slash: "/sdcard/Movies/a.mp4" gives
                // "/sdcard/Movies". The first video seen in a folder supplies that folder's bucket
                // name.
                String folderPath = data.substring(0, data.lastIndexOf('/'));
                if (!bucketNames.containsKey(folderPath)) {
                    String bucketName = cursor.getString(bucketColumnIndex);
                    bucketNames.put(folderPath, bucketName);
                }
            } while (cursor.moveToNext());
            cursor.close();
            return bucketNames;
        }
        if (cursor != null)
            cursor.close();
        return null;
    }
}
