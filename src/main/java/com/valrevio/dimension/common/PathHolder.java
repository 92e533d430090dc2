/*
 * Process-wide singleton that holds one path string; the path is null until setPath is called and
 * again after clearPath.
 */
package com.valrevio.dimension.common;

public class PathHolder {
    private static final PathHolder ourInstance = new PathHolder();

    private String path = null;
    private PathHolder() {
    }

    public static PathHolder getInstance() {
        return ourInstance;
    }

    public String getPath() {
        return path;
    }

    public void clearPath() {
        path = null;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
