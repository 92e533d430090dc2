package com.valrevio.dimension.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for Android's MediaStore provider (authority "media") under Robolectric. When created
 * it scans a folder the way the media scanner does: one Files row per folder and file (path, name,
 * size, parent row, media type from the extension's MIME type, video size and duration from
 * MediaMetadataRetriever). Queries on .../file and .../video/media (with an optional row id) run
 * as given against an in-memory SQLite table of those rows.
 */
public class MediaStoreProvider extends ContentProvider {
    private static File root;
    private SQLiteDatabase db;

    /** Registers the provider for the "media" authority over the files under folder. */
    public static void register(File folder) {
        root = folder;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " _size INTEGER, date_modified INTEGER, mime_type TEXT, media_type INTEGER, parent INTEGER,"
                + " bucket_display_name TEXT, resolution TEXT, duration INTEGER, width INTEGER, height INTEGER)");
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type=3");
        scan(root, 0);
        return true;
    }

    private void scan(File dir, long parent) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isHidden()) continue;
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String mime = f.isDirectory() || dot < 0 ? null
                    : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            ContentValues row = new ContentValues();
            row.put("_data", f.getAbsolutePath());
            row.put("_display_name", name);
            row.put("title", dot > 0 && !f.isDirectory() ? name.substring(0, dot) : name);
            row.put("_size", f.length());
            row.put("date_modified", f.lastModified() / 1000);
            row.put("mime_type", mime);
            row.put("media_type", mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2
                    : mime.startsWith("video/") ? 3 : 0);
            row.put("parent", parent);
            row.put("bucket_display_name", dir.getName());
            if (mime != null && mime.startsWith("video/")) readMetadata(f, row);
            long id = db.insert("files", null, row);
            if (f.isDirectory()) scan(f, id);
        }
    }

    private static void readMetadata(File f, ContentValues row) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(f.getAbsolutePath());
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            row.put("width", w);
            row.put("height", h);
            row.put("resolution", w == null || h == null ? null : w + "x" + h);
            row.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
        } catch (Exception e) {
            // Not a readable video: the row keeps its file facts only, as the scanner's would.
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // content://media/external/file[/id] and content://media/external/video/media[/id]
        List<String> segments = uri.getPathSegments();
        String table = segments.size() > 1 && "video".equals(segments.get(1)) ? "video" : "files";
        String last = uri.getLastPathSegment();
        if (TextUtils.isDigitsOnly(last)) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{last});
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
