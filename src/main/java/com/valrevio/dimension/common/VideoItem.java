/*
 * Immutable record of one row: id, kind, path, title and subtitle, set by the constructor and read
 * through getters or directly within the package. FOLDER rows built by VideoDBManager carry id 0,
 * the folder path and title, and a null subtitle.
 */
package com.valrevio.dimension.common;

/**
 * Row model for VideoAdapter. The itemThumbnail and itemResolution arguments are accepted but never
 * stored.
 */
public class VideoItem {
    String   path;
    int      id;
    String   title;
    String   subtitle;
    ItemType type;
    public enum ItemType {FILE, FOLDER, REMOTE}

    ;

    public VideoItem(int itemId, ItemType itemType, String itemPath, String itemTitle, String itemSubtitle,
                     String itemThumbnail, String itemResolution) {
        id = itemId;
        type = itemType;
        path = itemPath;
        title = itemTitle;
        subtitle = itemSubtitle;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public ItemType getType() {
        return type;
    }
}
