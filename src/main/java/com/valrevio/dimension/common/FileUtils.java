package com.valrevio.dimension.common;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.util.FeatureFlags;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * File utilities for storage handling
 */
public class FileUtils {
    /**
     * Both paths are computed once, when the class is loaded, so later changes to the external
     * storage directory are not picked up.
     */
    public final static String storageRoot = Environment.getExternalStorageDirectory().getPath();
    public final static String subtitlesDir = Environment.getExternalStorageDirectory() + "/Subtitles";

    /**
     * Entries carry no dot and are compared with the lowercased text after the last dot, so each
     * entry must be lowercase to ever match.
     */
    private static final String[] videoExtensions = new String[]{"3g2", "3gp", "3gp2", "3gpp", "amv", "asf", "avi", "divx", "drc", "dv", "f4v", "flv", "gvi", "gxf", "ismv", "iso", "m1v", "m2v", "m2t", "m2ts", "m3u8",
    "mkv", "mov", "mp2", "mp2v", "mp4", "mp4v", "m4v", "mpe", "mpeg", "mpeg1", "mpeg2", "mpeg4", "mpg", "mpv2", "mts", "mtv", "mxf", "mxg", "nsv", "nut", "nuv", "ogm", "ogv", "ogx", "ps", "rec", "rm",
    "rmvb", "tod", "ts", "tts", "vob", "vro", "webm", "wm", "wmv", "wtv", "xesc"};

    private static String[] audioExtensions = {"3ga", "a52", "aac", "ac3", "adt", "adts", "aif", "aifc", "aiff", "amr", "aob", "ape", "awb", "caf", "dts",
    "flac", "tta", "voc", "vqf", "w64", "wav", "wma", "wv", "xa", "it", "m4a", "m4b", "m4p", "mid", "mka", "mlp", "mod", "mpa", "mp1", "mp2", "mp3", "mpc", "mpga", "oga", "ogg", "oma", "opus",
    "ra", "ram", "rmi", "s3m", "spx", "xm"};
    /**
     * Unlike the video list, these include the leading dot, because isSubtitleFile matches with
     * endsWith on the whole lowercased name; "movie.srt" matches ".srt".
     */
    private static String[] subtitleExtensions = {".srt", ".sub", ".vtt", ".smi", ".txt", ".ass", ".mpl"};

    /**
     * The sets give constant-time lookups and are built once from the arrays above.
     */
    final private static Set<String> videoExtensionSet = new HashSet<>(Arrays.asList(videoExtensions));
    final private static Set<String> audioExtensionSet = new HashSet<>(Arrays.asList(audioExtensions));

    /**
     * Returns null for text without a scheme, such as a bare path "/sdcard/a.mp4", so callers can
     * tell a plain path from a URI.
     */
    public static Uri toUri (String fileLocation) {
        Uri uri = Uri.parse(fileLocation);
        if (uri.getScheme() == null) {
            return null;
        }

        return uri;
    }

    public static Uri toFileUri (String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * mkdir creates only the last path element, so a missing parent makes this return false. An
     * existing plain file with that name also gives false.
     */
    private static boolean ensureDirectory(String path) {
        File f = new File(path);
        return (f.exists() && f.isDirectory()) || f.mkdir();
    }

    /**
     * Returns true only when a non-null closeable closed without an IOException. Null and a failed
     * close both give false, so the result cannot tell them apart.
     */
    public static boolean closeQuietly (Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Scans from the end so the latest matching entry is found; for ["/mnt/a/sd", "/storage/sd"]
     * and suffix "sd" it returns 1.
     */
    public static int lastIndexOfSuffix (List<String> strings, String suffix) {
        for (int i = strings.size() - 1; i >= 0; i--) {
            if (strings.get(i).endsWith(suffix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Asks the provider for the DATA column of the first row and turns that path into a file URI.
     * With no cursor, or a cursor with no rows, the content URI itself is returned.
     */
    public static Uri resolveMediaPath (Context context, Uri contentUri) {
        try {
            Uri fileUri = null;

            Cursor cursor = context.getContentResolver().query(contentUri, new String[] {
                    MediaStore.MediaColumns.DATA
            }, null, null, null);
            if (null != cursor) {
                try {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    if (cursor.moveToFirst()) {
                        fileUri = toFileUri(cursor.getString(column_index));
                    }
                } finally {
                    cursor.close();
                }
            } else {
                fileUri = contentUri;
            }
            return fileUri != null ? fileUri : contentUri;
        } catch (Exception e) {
            // Any exception, such as a missing DATA column from getColumnIndexOrThrow, falls back
            // to the input URI. A scheme-less URI is first rewritten to a file URI built from its
            // path.
            if (contentUri.getScheme() == null) {
                contentUri = toFileUri(contentUri.getPath());
            }
            return contentUri;
        }
    }

    /**
     * Returns the DATA column of the first matching row, or null when the query gives no cursor or
     * no rows, or throws. The cursor is closed on every path through the finally block.
     */
    public static String queryDataColumn (Context context, Uri media, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = MediaStore.MediaColumns.DATA;
        String[] projection = { column };
        try {
            cursor = context.getContentResolver().query(media, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns null when the Subtitles folder neither exists nor could be created, so callers must
     * check before writing into it.
     */
    public static String getSubtitlesDirectory () {
        if (!ensureDirectory(subtitlesDir)) {
            return null;
        }
        return subtitlesDir;
    }

    /**
     * Keeps the text after the last slash: "/a/b/c.srt" gives "c.srt", a name with no slash is
     * returned unchanged, and null becomes an empty string.
     */
    public static String getFileName (String file) {
        if (file == null) {
            return "";
        }

        int slashPosition = file.lastIndexOf('/');
        if (slashPosition > -1) {
            file = file.substring(slashPosition + 1);
        }

        return file;
    }

    /**
     * Joins the absolute paths of non-hidden entries in the external storage root, each followed
     * by a comma, for example "/sdcard/Movies,/sdcard/Music,".
     */
    public static String listExternalFiles() {
        String files = "";
        try {
            File dir = Environment.getExternalStorageDirectory();
            for (File file : dir.listFiles()) {
                if (!file.isHidden()) {
                    files += file.getAbsolutePath() + ",";
                }
            }
        } catch (Exception e) {
            Logger.logException("AV/FileManager", e);
        } finally {
            // Returning from finally means the method returns whatever was gathered so far, even
            // after an exception was logged.
            return files;
        }
    }

    /**
     * Maps a URI to a file system path by its kind: document URIs by provider, other content URIs
     * through their DATA column, and file URIs by their path. Anything else, or a document URI no
     * branch handles, gives null.
     */
    public static String getPathFromUri(final Context context, final Uri uri) {
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                // External storage document ids look like "primary:Movies/a.mp4". Only the primary
                // volume is handled, giving the external storage directory plus "/Movies/a.mp4".
                String[] splitArray = DocumentsContract.getDocumentId(uri)
                    .split(":");
                String firstPart = splitArray[0];
                if ("primary".equalsIgnoreCase(firstPart)) {
                    return Environment.getExternalStorageDirectory() + "/"
                        + splitArray[1];
                }
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {
                // The downloads document id is parsed as a number and appended to the public
                // downloads URI before the DATA lookup.
                String id = DocumentsContract.getDocumentId(uri);
                Uri contentUri = ContentUris.withAppendedId(
                    Uri.parse("content://downloads/public_downloads"),
                    Long.valueOf(id));
                return queryDataColumn(context, contentUri,
                    null, null);
            }
            // MediaProvider
            else if (isMediaDocument(uri)) {
                // Media document ids have the form "type:rowId", such as "video:42". The type
                // picks the media table and the row id fills the _id selection below.
                String type = DocumentsContract.getDocumentId(uri).split(":")[0];

                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    // Types other than image, video and audio are looked up in the general
                    // external files table.
                    contentUri = MediaStore.Files.getContentUri("external");
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{DocumentsContract.getDocumentId(uri).split(":")[1]};

                return queryDataColumn(context, contentUri, selection,
                    selectionArgs);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return queryDataColumn(context, uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Mount points from /proc/mounts come first and the primary external storage path is appended
     * last, so the returned list is never empty.
     */
    public static ArrayList<String> getStoragePaths() {
        ArrayList<String> paths = getMountPoints();
        // getMountPoints returns null rather than an empty list, so a fresh list is needed before
        // the add below.
        if (paths == null) {
            paths = new ArrayList<>();
        }

        Logger.log (0, "AV/FileManager", "Es Directory: " + Environment.getExternalStorageDirectory().getName());
        Logger.log (0, "AV/FileManager", "Root Directory: " + Environment.getRootDirectory().getName());
        Logger.log (0, "AV/FileManager", "Data Directory: " + Environment.getDataDirectory().getName());
        paths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        return (paths.size() > 0) ? paths : null;
    }

    /**
     * Each /proc/mounts line begins with device, mount point and file system type, separated by
     * spaces. Mount points that pass the filters below are kept in read order. The method returns
     * null when none qualify or the file cannot be read.
     */
    public static ArrayList<String> getMountPoints() {
        ArrayList<String> mountPoints = new ArrayList<>();
        java.util.List<String> acceptedFsTypes = Arrays.asList("vfat", "exfat", "sdcardfs", "fuse", "ntfs", "fat32", "ext3", "ext4", "esdfs");
        java.util.List<String> blocked = Arrays.asList("tmpfs");
        String[] allowedMountPrefixes = {"/mnt", "/Removable", "/storage"};
        String[] notLegalPaths = {"/mnt/secure", "/mnt/shell", "/mnt/asec", "/mnt/obb", "/mnt/media_rw/extSdCard", "/mnt/media_rw/sdcard", "/storage/emulated"};
        String [] devMountingPaths = {"/dev/block/vold", "/dev/fuse", "/mnt/media_rw"};

        BufferedReader bufReader = null;
        try {
            String line;
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            while ((line = bufReader.readLine()) != null) {
                Logger.log (0, "AV/FileManager", "Line to MountPoint:" + line);
                StringTokenizer tokens = new StringTokenizer(line, " ");
                String device = tokens.nextToken();
                String mountPoint = tokens.nextToken();
                String fsType = tokens.nextToken();

                // Duplicate mount points are skipped, and tmpfs mounts and paths under the
                // excluded prefixes are rejected before the device test.
                if (!mountPoints.contains(mountPoint)) {
                    if (!blocked.contains(fsType) && !startsWithAny(notLegalPaths, mountPoint)) {
                        // A line qualifies when its device starts with one of the devMountingPaths
                        // and either its type is accepted or its mount point lies under an allowed
                        // prefix.
                        if (startsWithAny(devMountingPaths, device) && (acceptedFsTypes.contains(fsType) || startsWithAny(allowedMountPrefixes, mountPoint))) {
                            // Mounts are matched by their last path name, and an earlier entry
                            // ending in the same name is replaced by this one. For example
                            // "/mnt/media_rw/ABCD" followed by "/storage/ABCD" leaves only
                            // "/storage/ABCD".
                            int idx = lastIndexOfSuffix(mountPoints, getFileName(mountPoint));

                            if (idx > -1) {
                                mountPoints.remove(idx);
                            }

                            Logger.log (0, "AV/FileManager", "MountPoint:" + mountPoint);
                            mountPoints.add(mountPoint);
                        }
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            FileUtils.closeQuietly(bufReader);
        }

        return (mountPoints.size() > 0) ? mountPoints : null;
    }

    /**
     * Quick use case: if uri has scheme content, handle it
     */
    public static Uri resolveIntentUri (Intent intent) {
        // Returns the intent's data URI, possibly replaced. Null data stays null, non-content
        // schemes pass through unchanged, and content URIs are converted as each branch below
        // describes.
        Uri uri = intent.getData();
        Context appContext = AVApp.getAppContext();
        if (uri != null) {
            if (TextUtils.equals(uri.getScheme(), "content")) {
                // Attachments from these two mail hosts are copied into the Download folder under
                // storageRoot and returned as a file URI. getHost is called without a null check,
                // so these content URIs must carry a host.
                if (uri.getHost().equals("com.fsck.k9.attachmentprovider") || uri.getHost().equals("gmail-ls")) {
                    // Mail movie attachment
                    InputStream inputStream = null;
                    OutputStream output = null;
                    try {
                        String fileName = null;
                        // The display name of the first row names the copy. A null cursor makes
                        // the whole method return null rather than the input URI.
                        Cursor result = appContext.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME}, null, null, null);
                        if (result != null) {
                            try {
                                result.moveToFirst();
                                fileName = result.getString(result.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            } finally {
                                result.close();
                            }
                        } else {
                            return null;
                        }
                        // Keep only the last path segment so the copy stays inside the Download folder
                        if (fileName != null) {
                            fileName = getFileName(fileName);
                        }
                        Logger.log (0, "AV/FileManager", "Getting file " + fileName + " from content:// URI");
                        inputStream = appContext.getContentResolver().openInputStream(uri);
                        // FileOutputStream truncates an existing file of the same name, so a
                        // repeated attachment overwrites the earlier copy.
                        output = new FileOutputStream(storageRoot + "/Download/" + fileName);

                        // Copies in 1 KB chunks until read signals the end of the stream with -1.
                        byte[] buffer = new byte[1024];
                        int bytesRead;

                        while ((bytesRead = inputStream.read(buffer)) >= 0) {
                            output.write(buffer, 0, bytesRead);
                        }
                        return toFileUri(storageRoot + "/Download/" + fileName);
                    } catch (Exception e) {
                        // Any failure during the query, open or copy returns the original content
                        // URI. Both streams are still closed by the finally block.
                        Logger.log (0, "AV/FileManager", "Couldn't download file from mail URI");
                        return uri;
                    } finally {
                        FileUtils.closeQuietly(inputStream);
                        FileUtils.closeQuietly(output);
                    }
                } else {
                    // Other content:// URI
                    if (TextUtils.equals(uri.getAuthority(), MediaStore.AUTHORITY)) {
                        // content://media/* URIs become a file URI when the store has the path
                        uri = resolveMediaPath(AVApp.getAppContext(), uri);
                    } else {
                        try {
                            // Try generic conversions
                            ParcelFileDescriptor descriptor = appContext.getContentResolver().openFileDescriptor(uri, "r");

                            Uri fdUri = toUri((FeatureFlags.isHoneycombMr1OrLater() ? "fd://" + descriptor.getFd() : "fd://" + descriptor.getFileDescriptor().toString().substring(15, descriptor.getFileDescriptor().toString().length() - 1)));

                            Cursor returnCursor = AVApp.getAppContext().getContentResolver().query(uri, null, null, null, null);
                            if (returnCursor != null) {
                                if (returnCursor.getCount() > 0) {
                                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                    if (nameIndex > -1) {
                                        returnCursor.moveToFirst();

                                        returnCursor.getString(nameIndex);
                                    }
                                }
                                returnCursor.close();
                            }
                            uri = fdUri;
                        } catch (FileNotFoundException e) {
                            Logger.log (0, "AV/FileManager", "Couldn't understand the intent:" + e.getMessage());
                        }
                    }
                }
            }
        }
        return uri;
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * @param filename the file to check
     * @return true when supplied filename is a subtitle
     */
    public static boolean isSubtitleFile(String filename) {
        // Matching is case-insensitive on the whole name, so "Movie.SRT" counts as a subtitle.
        String lowercaseFilename = filename.toLowerCase();
        for (String ext : subtitleExtensions) {
            if (lowercaseFilename.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param name the file to check
     * @return true when the supplied filename is a video
     */
    public static boolean isVideoFile(String name) {
        // With no dot, lastIndexOf gives -1 and the whole name is checked as the extension. Only
        // extensions of 1 to 5 characters reach the set lookup.
        String ext = name.substring(name.lastIndexOf('.') + 1, name.length()).toLowerCase();

        // For "clip." the extension is empty and is rejected. For "Clip.MKV" it is "mkv", which
        // passes and is found in the set.
        if (ext == null || ext.length() <= 0 || ext.length() > 5) {
            return false;
        }

        return videoExtensionSet.contains(ext);
    }

    /**
     * This is a plain prefix test, so "/mnt/secure2" also starts with "/mnt/secure" and counts as
     * a match. An empty array gives false.
     */
    public static boolean startsWithAny(String[] values, String query) {
        for (String val : values) {
            if (query.startsWith(val)) {
                return true;
            }
        }

        return false;
    }
}
