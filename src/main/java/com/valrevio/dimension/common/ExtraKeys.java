package com.valrevio.dimension.common;

/**
 * Shared string and int values. The fields are non-final statics, so an assignment anywhere
 * changes them for every reader.
 */
public class ExtraKeys {
    public static String smbPrefix = "smb://";
    public static String playbackUrlKey = "playback_url";
    public static String hostNameKey = "host_name";
    public static String hostIpKey = "host_ip";
    public static String navigationIdKey = "navigation_id";
    public static String parentFolderKey = "parent_folder";
    public static String activityTitleKey = "activity_title";

    public static class IntConstants {
        public static int listLayout = 0;
        public static int gridLayout = 1;
        public static int layoutCount = 2;
    }
}
