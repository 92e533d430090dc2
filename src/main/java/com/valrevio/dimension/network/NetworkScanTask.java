/*
 * Runs host discovery as an AsyncTask and turns addresses found by scan engines into named hosts
 * for a ScanListener. prepare must succeed first, loading the range, local IP, gateway and MAC
 * that doInBackground hands to each engine. doInBackground runs one engine per ScanType in turn,
 * and each startScan finishes before the next begins. Engines call back onEntrySelected, which
 * skips addresses already recorded, names the host and forwards it.
 */
package com.valrevio.dimension.network;

import android.content.Context;
import android.os.AsyncTask;

import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.FileEntry;
import com.valrevio.dimension.common.FileEntryCallback;
import com.valrevio.dimension.common.NetworkManager;
import com.valrevio.dimension.util.NetworkUtils;

import java.util.HashMap;

public class NetworkScanTask extends AsyncTask<Void, Integer, Integer>
        implements FileEntryCallback {

    protected ScanListener listener;

    private long[] ipRange;
    private long localIp;
    private long gatewayIp;
    private String macAddress;

    /**
     * Keyed by IP string, so an address found by several ARP reads or by both engines is named and
     * reported once; it is cleared after the run.
     */
    private HashMap<String, FileEntry> hostsByAddress;
    private Object lock = new Object();
    private static String logTag = "AV/NetorkDiscovery";
    /**
     * volatile because doInBackground writes it on the worker thread while cancelScan and
     * onCancelled read it on other threads.
     */
    private volatile ScanEngine engine;

    private boolean cancelled;

    public NetworkScanTask(ScanListener listener) {
        this.listener = listener;
        this.hostsByAddress = new HashMap<>(32);
        this.cancelled = false;
    }

    /**
     * Naming order: fixed labels for the local IP and the gateway, then a NetBIOS name query with
     * timeout argument 500, then a reverse lookup; if all of these give null or empty, path falls
     * back to the IP.
     */
    @Override
    public void onEntrySelected(FileEntry fileEntry) {
        if (this.hostsByAddress.get(fileEntry.hostId) != null) return;
        // Engine threads call in concurrently, so naming, the map update and the listener call are
        // serialised here.
        synchronized (this.lock) {
            String hostName;
            if (fileEntry.hostId.equalsIgnoreCase(NetworkUtils.longToIpString(this.localIp))) {
                hostName = "This Deive";
            } else if (fileEntry.hostId.equalsIgnoreCase(NetworkUtils.longToIpString(this.gatewayIp))) {
                hostName = "Gateway";
            } else {
                hostName = NetworkUtils.queryNetbiosName(fileEntry.hostId, 500);
                if ((hostName == null) || hostName.isEmpty()) {
                    hostName = NetworkUtils.reverseLookupHost(fileEntry.hostId);
                }
            }

            fileEntry.path = ((hostName != null) && !hostName.isEmpty()) ? hostName : fileEntry.hostId;
            fileEntry.type = FileEntry.FileType.TYPE_HOST;
            this.hostsByAddress.put(fileEntry.hostId, fileEntry);

            // After cancellation, hosts are still named and recorded but are no longer sent to the
            // listener.
            if ((this.listener != null) && !isCancelled()) {
                this.listener.onHostFound(fileEntry);
            }
            Logger.log(
                    0,
                    logTag,
                    "IP:[" + fileEntry.hostId + "] HostName:[" + fileEntry.path + "]");
        }
    }

    /**
     * TYPE_MAX and any type the factory declines yield null and are skipped.
     */
    protected Integer doInBackground(Void... voids) {
        try {

            for (ScanEngineFactory.ScanType scanType : ScanEngineFactory.ScanType.values()) {

                if (isCancelled()) return null;
                // engine holds the one running now so cancelScan can stop it.
                this.engine = ScanEngineFactory.createEngine(scanType, null);
                if (this.engine != null) {
                    this.engine.setNetworkInfo(this.localIp, this.gatewayIp, this.macAddress);
                    this.engine.setListener(this);
                    if (isCancelled()) return null;
                    this.engine.startScan(this.ipRange[0], this.ipRange[1]);
                }
            }

        } catch (Exception exception) {
            Logger.logException(logTag, exception);
        } catch (Throwable throwable) {
            // Errors are swallowed so the task still completes
        }
        return null;
    }

    /**
     * Returns false if the DHCP refresh fails, any lookup throws, or the local IP is 0; ipRange[0]
     * and ipRange[1] become each engine's start and stop.
     */
    public boolean prepare(Context context) {
        try {
            if (!NetworkManager.refreshDhcpInfo()) return false;

            this.ipRange = NetworkManager.getNetworkRange(context);
            this.localIp = NetworkManager.getIpAddress();
            this.macAddress = NetworkUtils.getMacAddress();
            this.gatewayIp = NetworkManager.getGateway();
        } catch (Exception exception) {
            Logger.logException(logTag, exception);
            return false;
        }
        return this.localIp != 0L;
    }

    /**
     * AsyncTask calls this only when the task was not cancelled, so the listener gets
     * onScanFinished either from here or from onCancelled, never from both.
     */
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        this.hostsByAddress.clear();
        if (this.listener != null) this.listener.onScanFinished();
        Logger.log(0, logTag, "Scanning completed");
    }

    /**
     * Cancels the task and stops the engine running now: AsyncTask calls onCancelled only once
     * doInBackground has returned, that is, once that engine's scan has ended.
     */
    public void cancelScan(boolean mayInterruptIfRunning) {
        cancel(mayInterruptIfRunning);
        if (this.engine != null) this.engine.stopScan();
    }

    /**
     * Stops the engine again, so a plain cancel() that bypassed cancelScan still halts it.
     */
    protected void onCancelled() {
        super.onCancelled();
        try {
            this.cancelled = true;
            if (this.engine != null) this.engine.stopScan();
            if (this.listener != null) this.listener.onScanFinished();
            Logger.log(0, logTag, "Cancelling scanning thread");
        } catch (Exception exception) {
            Logger.logException(logTag, exception);
        }
    }

    protected void onPreExecute() {
        super.onPreExecute();
        if (this.listener != null) this.listener.onScanStarted();
    }
}
