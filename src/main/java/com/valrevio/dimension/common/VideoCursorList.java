/*
 * Presents video entries as an indexed list filled on demand, either from a given list or from a
 * MediaStore query sorted by display name. The count is fixed when the list is built; getItem
 * reads cursor rows in order through readNext until the requested index is loaded, keeping every
 * row read. readNext closes the cursor after its last row, and close ends loading early. When a
 * query returns null, count stays 0 and getItem returns null.
 */
package com.valrevio.dimension.common;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.valrevio.dimension.log.Logger;

import java.util.ArrayList;

public class VideoCursorList {
    private String logTag = "AV/AVArrayList";
    private ArrayList<Object> items = null;
    private Cursor cursor = null;
    private int count = 0;

/**
 * Wraps a ready list with no cursor; the count is the list's size at this point.
 */
VideoCursorList(ArrayList arrayList) {
    items = arrayList;
    count = items.size();
}

VideoCursorList(Context context, String parentPath) {
    cursor = queryVideos(context, parentPath);
    if (cursor != null) {
        // readNext reads the current row, so the cursor must start on row 0.
        cursor.moveToFirst();
        items = new ArrayList<Object>();
        count = cursor.getCount();
    }
}

VideoCursorList(Context context, String parentPath, String query) {
    cursor = queryVideosByName(context, parentPath, query);
    if (cursor != null) {
        cursor.moveToFirst();
        items = new ArrayList<Object>();
        count = cursor.getCount();
    }
}

private Cursor queryVideos(Context context, String path) {
    String[] columns = new String[]{BaseColumns._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.SIZE};
    // Matches any DATA path that contains path followed by "/", so the folder as a whole path
    // segment. A % or _ inside path also acts as a LIKE wildcard.
    // Results are sorted by display name (columns[2]).
    String[] args = new String[]{"%" + path + "/%"};
    return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Video.Media.DATA + " like?", args, columns[2]);
}

private Cursor queryVideosByName(Context context, String path, String filename) {
    String[] columns = new String[]{BaseColumns._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.RESOLUTION, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.SIZE};
    // Unlike queryVideos the path has no trailing slash, so /Movies also matches /Movies2/a.mp4;
    // the name may appear anywhere in DISPLAY_NAME.
    String[] args = new String[]{"%" + path + "%", "%" + filename + "%"};
    return context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Video.Media.DATA + " like? and " + MediaStore.Video.Media.DISPLAY_NAME + " like? ", args, columns[2]);
}

// Reads the cursor's current row into the list and advances; the cursor is closed once exhausted
private boolean readNext() {
    if (cursor != null) {
        try {
            // Column indexes follow the projection order; columns 0 to 5 are read here.
            VideoItem avItem = new VideoItem(cursor.getInt(0), VideoItem.ItemType.FILE, cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
            // Moving on before the add lets the last row close the cursor in the same call that
            // stores it.
            if (!cursor.moveToNext()) {
                cursor.close();
                cursor = null;
            }
            items.add(avItem);
            return true;
        } catch (CursorIndexOutOfBoundsException e) {
            cursor.close();
            cursor = null;
        }
    }
    return false;
}

// For a list dropped before its last row is read; later reads past the loaded rows give null.
public void close() {
    if (cursor != null) {
        cursor.close();
        cursor = null;
    }
}

public int getCount() {
    return count;
}

public Object getItem(int index) {
    Object result = null;
    try {
        if (index >= 0 && index < count) {
            // Rows load in order, so a first getItem(5) reads rows 0 to 5 and a later getItem(3)
            // comes straight from items.
            while (index >= items.size()) {
                if (!readNext()) {
                    break;
                }
            }
            // Fails when reading stopped early, and then null is returned.
            if (index < items.size()) {
                result = items.get(index);
            }
        }
    } catch (Exception e) {
        Logger.logException(logTag, e);
    }
    return result;
}
}
