/*
 * Maps each ScanType to a new engine: ARP always, TCP port probing only when FeatureFlags reports
 * the ARP table unavailable, and null otherwise.
 */
package com.valrevio.dimension.network;

import android.content.Context;

import com.valrevio.dimension.util.FeatureFlags;

public class ScanEngineFactory {
  public enum ScanType {
    TYPE_ARP,
    TYPE_TCP,
    /**
     * Has no engine; it yields null.
     */
    TYPE_MAX;
  }

  static ScanEngine createEngine(ScanType scanType, Context context) {
    switch (scanType) {
      default:
        return null;
      case TYPE_ARP:
        return new ArpScanEngine();
      case TYPE_TCP:
        if (FeatureFlags.isArpTableUnavailable()){
          return new PortScanEngine();
        }
        else return null;
    }
  }
}
