/*
 * Receives Player events; DiMEGstPlayer passes caller time and signals finished preparation
 * through onPrepared, not onStateChanged.
 */
package com.valrevio.dimension.player;

public interface PlayerListener {
    void onBuffering(int percent);

    void onDurationChanged(long duration);

    void onEos();

    void onError(int code, String message);

    void onMediaInfo(String message);

    void onPositionUpdated(long position);

    void onPrepared(boolean isPrepared);

    void onStateChanged(PlayerState newState);

    void onSubtitle(String message, long param);
}
