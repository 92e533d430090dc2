/*
 * Finds hosts by opening a TCP connection to port 139 on every address in the range and reporting
 * each address that accepts as a FileEntry holding its IP. startScan splits the inclusive range
 * into chunks of distance / threadCount addresses, at least 1, queues one PortProbeThread per
 * chunk on a ThreadPool, and then calls waitAndStop on the pool. stopScan sets stopped, which the
 * queuing loop and every probe thread test before each address.
 */
package com.valrevio.dimension.network;

import android.util.Log;

import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.FileEntry;
import com.valrevio.dimension.common.ThreadPool;
import com.valrevio.dimension.util.NetworkUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PortScanEngine extends ScanEngine {
    private String logTag="AV/AVNetworkPortEngine";
    private volatile boolean stopped=false;
    private int port=139;
    private ThreadPool workerPool =null;

    @Override
    public void startScan(long start, long stop){
        super.startScan(start, stop);
        Logger.log(0, logTag,"PortScan Start IP: " + NetworkUtils.longToIpString(start)
                +"PortScan Stop IP: "+ NetworkUtils.longToIpString(stop));

        long range_first = this.rangeStart;
        long range_last = this.rangeEnd;
        long distance = (range_last-range_first);
        // An end below the start is an empty range: nothing is queued and no pool is created.
        if(distance<0) return;
        long divider = (distance)/threadCount;

        if(divider<=0){
            divider=1;
        }

        workerPool =new ThreadPool(this.threadCount);
        workerPool.start();

        while(range_first<=range_last){
            long rangeend=range_first+divider;
            if(rangeend>range_last){
                rangeend=range_last;
            }

            if(this.stopped){
                break;
            }

            PortProbeThread portScanThread=new PortProbeThread(range_first,rangeend);
            workerPool.enqueue(portScanThread);

            range_first=rangeend+1;
        }

        workerPool.waitAndStop();
    }

    /**
     * The probe threads and the queuing loop test stopped, not running, so this flag is what halts
     * this engine.
     */
    @Override
    public void stopScan(){
        super.stopScan();
        this.stopped=true;
        if(this.workerPool != null) {
            this.workerPool.waitAndStop();
        }
    }

    private class PortProbeThread extends Thread{
        private long current;
        private long end;

        public PortProbeThread(long curr,long ending){
            this.current=curr;
            this.end=ending;
        }

        /**
         * A refused, failed or timed-out connect throws IOException, which is ignored; only a
         * completed connection reports a host.
         */
        public void run(){
            while(this.current<=this.end) {
                if (stopped) {
                    break;
                }
                try {
                    Socket scanSocket=new Socket();
                    // reachTimeoutMs, 500 by default, bounds each attempt, so a chunk of six
                    // silent addresses takes about three seconds.
                    scanSocket.connect(new InetSocketAddress(NetworkUtils.longToIpString(this.current),port), reachTimeoutMs);
                    Logger.log(Log.DEBUG,logTag,scanSocket.getRemoteSocketAddress().toString());
                    scanSocket.close();
                    if(listener!=null){
                        FileEntry fileEntry=new FileEntry();
                        fileEntry.hostId= NetworkUtils.longToIpString(this.current);
                        listener.onEntrySelected(fileEntry);
                    }
                }
                catch (IOException ioException) {
                }
                this.current++;
            }
        }
    }
}
