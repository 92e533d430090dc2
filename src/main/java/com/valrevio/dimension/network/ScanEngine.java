/*
 * Base for scan engines, holding the shared settings and the running flag, which startScan sets
 * along with the range and stopScan clears.
 */
package com.valrevio.dimension.network;

import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.FileEntryCallback;

public class ScanEngine {

  private static String logTag = "AV/AVNetworkScanEngine";

  protected FileEntryCallback listener;
  /**
   * volatile because stopScan runs on a different thread from the scan loops that poll it.
   */
  protected volatile boolean running;
  protected int reachTimeoutMs;
  protected int pauseMs;
  protected int threadCount;
  protected int passes;
  protected long rangeStart;
  protected long rangeEnd;
  protected Object lock;

  /**
   * Timeout and pause values are milliseconds, passed to isReachable, Socket.connect and
   * Thread.sleep; both range ends stay Long.MAX_VALUE until startScan sets them.
   */
  ScanEngine() {
    this.running = false;
    this.reachTimeoutMs = 500;
    this.pauseMs = 2000;
    this.threadCount = 48;
    this.passes = 1;
    this.rangeStart = Long.MAX_VALUE;
    this.rangeEnd = Long.MAX_VALUE;
    this.lock = new Object();
  }

  protected void setListener(FileEntryCallback listener) {
    this.listener = listener;
  }

  protected void setNetworkInfo(long localIp, long gatewayIp, String macAddress){
  }

  protected void startScan(long start, long stop) {
    this.rangeStart = start;
    this.rangeEnd = stop;
    this.running = true;
  }

  protected void stopScan() {
    this.running = false;
    Logger.log(0, logTag, "Stopping scan...");
  }
}
