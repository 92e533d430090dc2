package app.smb.stream;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Drains filled buffers into the sink. It polls every 50 ms when the queue is empty and runs until
 * cancelled or until it has passed on the end marker (length zero or less).
 */
public class FeedTask extends AsyncTask<BufferPool, Integer, Integer> {
    private DataSink sink;
    private String tag="AV/SMBFeeder";
    public FeedTask(DataSink sink) {
        this.sink=sink;
    }

    @Override
    protected Integer doInBackground(BufferPool... params) {
        Log.e(tag,"doInBackground");
        BufferPool pool=params[0];
        Buffer buffer;
        try {
            while(!isCancelled()) {
                buffer=pool.dequeueFilled();
                if(buffer==null) {
            /* buffer queue is empty in buffer pool so wait for some time*/
                    Thread.sleep(50);
                    continue;
                }
                if(this.sink!=null) {
                    this.sink.onData(buffer.data,buffer.length);
                }
                if(buffer.length<=0) break;
                // Recycled only after the sink returns, so the sink must not keep the array.
                pool.recycle(buffer);
            }
            Log.e(tag,"doInBackground cancelled.");
        } catch(Exception ex) {
            Log.e(tag,Log.getStackTraceString(ex));
            // Any exception, including an interrupted sleep, ends the loop with -1.
            return -1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer ret) {
        Log.e(tag,"onPostExecute");
    }

    @Override
    protected void onPreExecute() {
        Log.e(tag,"onPreExecute");
    }
}
