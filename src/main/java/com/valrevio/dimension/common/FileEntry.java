package com.valrevio.dimension.common;

/**
 * One browse entry: a host, drive, folder or file. Fields start empty and type starts as TYPE_MAX
 * until they are set.
 */
public class FileEntry {

    public String hostId = "";
    public String path = "";
    public String label = "";

    public FileEntry.FileType type = FileType.TYPE_MAX;

    public enum FileType {
        TYPE_HOST,
        TYPE_DRIVE,
        TYPE_FOLDER,
        TYPE_FILE,
        TYPE_MAX
    }

    /**
     * getDisplayName
     *
     * Return the file name to display on the UI.
     * Cuts the path at the first "$", or at the first "/" when no "$"
     * follows the first character.
     *
     * @return string to display on the UI.
     */
    public String getDisplayName() {
        String loc = path;
        int index = loc.indexOf("$");
        // Examples: "movies$x" gives "movies" and "a/b" gives "a". A leading "$" or "/" gives
        // index 0, so the whole path is kept.
        if( index <= 0 ){
            index = loc.indexOf("/");
        }
        if( index > 0 ) {
            loc = loc.substring(0, index);
        }
        return loc;
    }

}
