package com.valrevio.dimension.common;

/**
 * Row model for VideoAdapter. The Thumbnail and Resolution arguments are accepted but never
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

    public VideoItem(int Id, ItemType itemType, String Path, String itemTitle, String itemSubtitle,
                     String Thumbnail, String Resolution) {
        id = Id;
        type = itemType;
        path = Path;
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
