/*
 * Callback interface that hands one FileEntry to its implementer.
 */
package com.valrevio.dimension.common;

public interface FileEntryCallback {
    void onEntrySelected(FileEntry entry);
}
