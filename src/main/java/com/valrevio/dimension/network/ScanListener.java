/*
 * Callbacks a scan reports to: its start, each named host, and its finish.
 */
package com.valrevio.dimension.network;

import com.valrevio.dimension.common.FileEntry;

public interface ScanListener {

    void onScanStarted();

    void onScanFinished();

    void onHostFound(FileEntry fileEntry);
}
