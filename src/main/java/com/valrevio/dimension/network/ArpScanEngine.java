/*
 * Finds live hosts by reading the kernel's ARP cache, pinging the address range so that contacted
 * hosts gain entries, and then reading the cache again. startScan runs an ARP read, a chunked
 * reachability sweep on a ThreadPool, a second read, a pause and a final read, and skips the later
 * steps once running is false. Rows with a non-empty, non-zero MAC are reported to the listener
 * under the shared lock as a FileEntry that holds only the IP. When FeatureFlags reports the ARP
 * table unavailable, an SMB listing replaces the file read.
 */
package com.valrevio.dimension.network;

import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.FileEntry;
import com.valrevio.dimension.common.ThreadPool;
import com.valrevio.dimension.util.FeatureFlags;
import com.valrevio.dimension.util.NetworkUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class ArpScanEngine extends ScanEngine {

  private ArrayList<String> seenAddresses = new ArrayList<>();

  private String logTag = "AV/AVNetworkArpEngine";

  /**
   * Rows of /proc/net/arp begin with the IP address, then whitespace-separated type and flags
   * columns, then the hardware address; the loops below walk those columns by hand with one shared
   * cursor.
   */
  private void scanArpTable() {
    try {
      Logger.log(0, this.logTag, "Starting ARP Scan...");
      if (FeatureFlags.isArpTableUnavailable()) {
        scanSmbNetwork();
        return;
      } else {
        FileInputStream fileInputStream = new FileInputStream("/proc/net/arp");
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // Skip the header line
        bufferedReader.readLine();

        String line;
        // running is tested before each row, so stopScan ends the read between rows; readLine
        // returning null marks the end of the file.
        while (running && (line = bufferedReader.readLine()) != null) {

          String macAddress = "";
          String ipAddress = "";
          int i = line.length();
          int j;

            // Read IP Address
          for (j = 0; j < i && line.charAt(j) != ' '; j++) {
            ipAddress += line.charAt(j);
          }
          if (this.seenAddresses.contains(ipAddress)) {
            continue;
          }
          else {

            while (j < i && line.charAt(j) == ' ') j++;
            while (j < i && line.charAt(j) != ' ') j++;
            while (j < i && line.charAt(j) == ' ') j++;
            while (j < i && line.charAt(j) != ' ') j++;
            while (j < i && line.charAt(j) == ' ') j++;

            // Read MAC Address
            for (; j < i && line.charAt(j) != 0xA && line.charAt(j) != ' '; j++) {
              macAddress += line.charAt(j);
            }
            // An all-zero MAC is how the kernel lists an entry it has not resolved, and an empty
            // one means the row ended early; neither is reported.
            if (macAddress.equals("00:00:00:00:00:00") || macAddress.isEmpty()) {
              continue;
            }
            else {
              synchronized (this.lock) {

                if (this.listener != null) {
                  FileEntry fileEntry = new FileEntry();
                  fileEntry.hostId = ipAddress;
                  this.listener.onEntrySelected(fileEntry);
                }
              }
            }
          }
        }
        bufferedReader.close();
        inputStreamReader.close();
        fileInputStream.close();
      }
    } catch (Exception exception) {
      Logger.logException(this.logTag, exception);
    }
    Logger.log(0, this.logTag, "ARP Scan completed.");
  }

  private void scanSmbNetwork() {
    try {
      SmbFile f = new SmbFile("smb://");
      String ar[] = f.list();
      Logger.log(0, this.logTag, "MAC:" + ar.toString());
    } catch (SmbException e) {
      e.printStackTrace();
    } catch (MalformedURLException e) {
      Logger.logException(this.logTag, e);
    }
  }

  /**
   * Queues one ArpPingThread per inclusive chunk of (end - start) / threadCount addresses.
   * Example: a span of 253 over 48 threads gives k = 5, so the chunks are start..start+5,
   * start+6..start+11 and so on, six addresses each, with the last clipped to the end.
   */
  private void pingRange() {
    long i = ((int) this.rangeStart);
    long j = ((int) this.rangeEnd);
    long k = (j - i) / this.threadCount;

    // With fewer addresses than threads the division gives 0; forcing 1 makes each chunk two
    // addresses instead of one.
    if (k == 0) k = 1;

    Logger.log(
            0,
            this.logTag,
            "run_reach_threads:"
                    + NetworkUtils.longToIpString(i)
                    + "Stop IP:"
                    + NetworkUtils.longToIpString(j));

    ThreadPool threadPool = new ThreadPool(this.threadCount);
    threadPool.start();
    while (i <= j && this.running) {
      long l = i + k;
      if (l > j) l = j;
      threadPool.enqueue(new ArpPingThread(i, l));
      i = l + 1;
    }
    threadPool.waitAndStop();
    Logger.log(
            0,
            this.logTag,
            "while run_reach_threads END");
  }

  @Override
  public void startScan(long start, long stop) {
    super.startScan(start, stop);
    Logger.log(
            0,
            this.logTag,
            "Range Start IP:"
                    + NetworkUtils.longToIpString(start)
                    + "Range Stop IP:"
                    + NetworkUtils.longToIpString(stop));
    scanArpTable();
    if (this.running) {
      pingRange();
      if (this.running) {
        scanArpTable();
        if (this.running) {
          try {
            Thread.currentThread();
            // Pauses for pauseMs, 2000 by default; an interrupt is logged, and the third read
            // still runs while running holds.
            Thread.sleep(this.pauseMs);
          } catch (InterruptedException interruptedException) {
            Logger.logException(this.logTag, interruptedException);
          }
          if (this.running) scanArpTable();
        }
      }
    }
  }

  /**
   * Probes every address of its inclusive chunk passes times with isReachable; the answer is
   * discarded, since only the ARP entries the probes leave behind are read afterwards.
   */
  private class ArpPingThread extends Thread {
    private long start;
    private long current;
    private long end;

    public ArpPingThread(long curr, long ending) {
      this.start = curr;
      this.end = ending;
    }

    public void run() {
      for (int i = 0; i < ArpScanEngine.this.passes; i++) {
        // Each pass sweeps the whole chunk again.
        this.current = this.start;
        while (this.current <= this.end) {
          long l = current;
          byte[] ip = NetworkUtils.longToBytes(l);
          IOException exception;
          try {
            InetAddress requestIP = InetAddress.getByAddress(ip);
            // The loop advances whether or not the host answers; exceptions are logged and current
            // is still incremented, so one failing address cannot stall the sweep.
            requestIP.isReachable(ArpScanEngine.this.reachTimeoutMs);
            this.current++;
            continue;
          } catch (UnknownHostException unknownHostException) {
            exception = unknownHostException;
          } catch (IOException iOException) {
            exception = iOException;
          }
          Logger.logException(ArpScanEngine.this.logTag, exception);
          this.current++;
        }
      }
    }
  }
}
