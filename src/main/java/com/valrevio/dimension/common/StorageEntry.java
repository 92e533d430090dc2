/*
 * Describes a storage location by its path and uses the last path component as its name, naming a
 * component "0", as in /storage/emulated/0, "Internal". isNotFile is true for directories and for
 * paths that do not exist.
 */
package com.valrevio.dimension.common;

import java.io.File;

public class StorageEntry {

    private String path = "";
    private String name = "";

    public StorageEntry(String path) {
        this.path = path;
        File f = new File(path);
        this.name = f.getName();
        if (this.name.equals("0")) {
            this.name = "Internal";
        }
    }

    public String getAbsolutePath() {
        File f = new File(path);
        return f.getAbsolutePath();
    }
    public String getName() {
        return name;
    }

    public boolean isNotFile() {
        File f = new File(path);
        return f.isFile() == false;
    }
}
