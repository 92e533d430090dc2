/*
 * Background producer that reads an SMB input stream into pooled buffers and queues them. A
 * FeedTask it owns drains the queue and returns each chunk through this object's onData to the
 * sink. onPreExecute creates the pool and starts the feeder before doInBackground runs.
 * cancelFeeder and startFeeder let the owner stop and restart delivery while reading goes on.
 */
package app.smb.stream;

import android.os.AsyncTask;
import android.util.Log;

import jcifs.smb.SmbFileInputStream;

public class SmbReaderTask extends AsyncTask<SmbFileInputStream, Integer,  Integer> implements DataSink {
    private DataSink sink;
    private String tag="AV/SMBFileReader";
    private BufferPool pool;
    private FeedTask feeder;
    private Object lock;

    public SmbReaderTask(DataSink sink) {
        this.sink=sink;
    }
    /**
     * The cancelled feeder stops at its next check. Buffers left in the queue stay there for a
     * later startFeeder.
     */
    public void cancelFeeder() {
        synchronized (lock) {
            if (feeder != null && !feeder.isCancelled()) {
                feeder.cancel(false);
            }
            feeder = null;
        }
    }
    /**
     * Does nothing if a feeder already exists, so repeated resumes never start two drains on one
     * pool.
     */
    public void startFeeder() {
        synchronized (lock) {
            if (feeder == null) {
                feeder = new FeedTask(this);
                feeder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pool);
            }
        }
    }

    @Override
    protected Integer doInBackground(SmbFileInputStream... params) {
        Log.e(tag,"doInBackground");
        SmbFileInputStream input=params[0];
        Buffer buffer;
        int ret=0;
        try {
            while(true){
                if(isCancelled()) {
                    /* Task cancelled so cancel feeder and exit */
                    synchronized (lock) {
                        if (feeder != null) {
                            feeder.cancel(false);
                            feeder = null;
                        }
                    }
                    return 0;
                } else {
                    buffer=pool.obtain();
                    // All buffers are filled and not yet recycled, so the task waits 100 ms for
                    // the feeder to return one.
                    if(buffer==null) {
                        Thread.sleep(100);
                    } else {
                        Log.e("SMB","Data reading Offset:");
                        // Reads up to 65536 bytes. At end of file read returns -1, and that value
                        // is queued as the length, so the feeder sees the end marker.
                        ret=input.read(buffer.data,0,buffer.data.length);
                        buffer.length=ret;
                        pool.enqueueFilled(buffer);
                    }
                    if(ret <= 0) break;
                }
            }
        } catch(Exception ex) {
            Log.e("SMB","Data reading EXCEPTION");
            Log.e("SMB", Log.getStackTraceString(ex));
            // A failed read ends the stream for the sink, as the end of the file does.
            buffer=new Buffer(0);
            buffer.length=-1;
            pool.enqueueFilled(buffer);
        }
        return 0;
    }

    /**
     * The feeder is left running: it ends itself once it has passed on the end marker, so the
     * buffers still queued reach the sink.
     */
    @Override
    protected void onPostExecute(Integer ret) {
        super.onPostExecute(ret);
        Log.e(tag,"onPostExecute");
    }
    @Override
    public void onData(byte[] data, int length) {
        if(this.sink!=null) {
            this.sink.onData(data, length);
        }
    }

    @Override
    protected void onPreExecute() {
        Log.e(tag,"onPreExecute");
        // The pool belongs to this task and is dropped with it. Defaults allow 128 buffers of 64
        // KiB.
        pool=new BufferPool(StreamConfig.bufferCount, StreamConfig.bufferSize);
        feeder = new FeedTask(this);
        feeder.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,pool);
        lock=new Object();
    }

}
