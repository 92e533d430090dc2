/*
 * Streams a remote SMB file through jcifs to a callback. connect builds a credentialed context and
 * an SmbFile on a helper thread. startFeeding opens a stream, skips to the saved position and
 * starts a reader task. That task fills pooled buffers, and its feeder passes them back through
 * this object's onData to the callback. pause and resume cancel or restart only the feeder, so
 * reads go on into the pool. seek stops feeding and starts again at a new offset. close stops
 * feeding and closes the file. Each public method that changes state holds lock while it works.
 */
package app.smb.stream;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class SmbDownloader implements DataSink {
    private String url;
    private NtlmPasswordAuthenticator authenticator;
    private SmbReaderTask reader;
    private SmbCallback callback = null;
    private boolean connected;
    /**
     * Monitor held by connect's thread and by close, pause, resume, seek, startFeeding and
     * stopFeeding, so these never overlap.
     */
    private Object lock;
    private SmbFile smbFile;
    private SmbFileInputStream inputStream;
    private CIFSContext context;
    /**
     * Byte offset that the next opened stream skips to; only seek changes it.
     */
    private long position;

    public SmbDownloader(String url, NtlmPasswordAuthenticator authenticator, SmbCallback callback) {
        this.callback =callback;
        this.authenticator =authenticator;
        this.url =url;
        this.connected =false;
        this.position=0;
        lock = new Object();
    }

    /**
     * Feeding is stopped before the file is closed, so the reader and its stream are gone first.
     * Always returns true.
     */
    public boolean close() {
        synchronized (lock) {
            stopFeeding();
            if(smbFile !=null) {
                smbFile.close();
            }
            connected =false;
            return true;
        }
    }

    public boolean connect() {
        try {
            Thread connectThread =new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        try {
                            Properties properties = new Properties();
                            properties.setProperty("jcifs.util.loglevel", "3");
                            // Allows large reads and sets the receive buffer to the pool's buffer
                            // size, 65536 bytes by default.
                            properties.setProperty("jcifs.smb.client.useLargeReadWrite", "true");
                            properties.setProperty("jcifs.smb.client.rcv_buf_size", Integer.toString(StreamConfig.bufferSize));
                            context = new BaseContext(new PropertyConfiguration(properties));
                            // withCredentials returns a new context, which replaces the one
                            // without credentials.
                            context = context.withCredentials(authenticator);
                            smbFile = new SmbFile(url, context);
                            connected =true;
                        } catch(SmbAuthException ex) {
                            connected =false;
                            Log.e("SMB", Log.getStackTraceString(ex));
                        } catch(SmbException ex) {
                            connected =false;
                            Log.e("SMB", Log.getStackTraceString(ex));
                        } catch(IOException ex) {
                            connected =false;
                            Log.e("SMB", Log.getStackTraceString(ex));
                        }
                    }
                }
            });
            connectThread.start();
            // Waits at most 500 ms, counting any time the thread spends waiting for lock. If the
            // thread has not finished by then, the returned value is whatever connected held
            // before.
            connectThread.join(500);
        } catch(Exception ex) {
            Log.e("SMB", Log.getStackTraceString(ex));
            return false;
        }
        return connected;
    }

    /**
     * Stays true while paused, because pause keeps the reader and cancels only its feeder.
     */
    public boolean isFeeding() {
        synchronized (lock) {
            return (reader !=null);
        }
    }
    /**
     * Reads go on after the pause until all pool buffers are filled; the reader then sleeps in 100
     * ms steps. Queued data is kept for resume.
     */
    public boolean pause() {
        synchronized (lock) {
            if (reader != null) {
                reader.cancelFeeder();
                Log.e("SMB", "Feeder paused");
            }
        }
        return true;
    }

    /**
     * A new feeder on the existing reader drains the same pool, so no queued data is lost. Without
     * a reader, feeding starts from position.
     */
    public boolean resume() {
        synchronized (lock) {
            if (reader != null) {
                reader.startFeeder();
                Log.e("SMB", "FileReader Feed stated");
            } else {
                Log.e("SMB", "FileReader thread null. Recreating...");
                startFeeding();
            }
        }
        return true;
    }

    /**
     * Stopping throws away the old reader and its pool with any queued data. The new stream then
     * skips to offset, so seek(1048576) restarts delivery 1 MiB into the file.
     */
    public boolean seek(long offset) {
        synchronized (lock) {
            stopFeeding();
            position = offset;
            startFeeding();
        }
        return true;
    }

    /**
     * Does nothing while a reader exists. Otherwise any previous stream is closed first, a new one
     * is opened and skipped forward to position, and a reader is created. Always returns true.
     */
    public boolean startFeeding() {
        try {
            synchronized (lock) {
                Thread feedThread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (reader != null) return;
                            if (inputStream != null) {
                                inputStream.close();
                                inputStream = null;
                            }
                            if (smbFile != null) {
                                inputStream = smbFile.openInputStream();
                                inputStream.skip(position);
                                Log.e("SMB", "FileStream created. Pos:" + position);
                            }
                        /* Start reading and feeder*/
                            if (reader == null) {
                                reader = new SmbReaderTask(SmbDownloader.this);
                                // Without a connected file the task gets a null stream. Its first
                                // read throws, and the task turns that into the end marker.
                                reader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inputStream);
                                Log.e("SMB", "FileReader Created");
                            }

                        } catch (SmbException ex) {
                            Log.e("SMB", Log.getStackTraceString(ex));
                        } catch (IOException ex) {
                            Log.e("SMB", Log.getStackTraceString(ex));
                        }
                    }
                });
                feedThread.start();
                // Waits until the stream is open and the reader runs, so a resume() that follows
                // finds the reader instead of opening a second stream with a second reader.
                feedThread.join();
                return true;
            }
        } catch (Exception ex){
            Log.e("SMB",Log.getStackTraceString(ex));
        }
        // Reached only when starting or joining the thread throws.
        return true;

    }

    /**
     * cancel(false) does not interrupt the reader. It stops at its next isCancelled check. Closing
     * the stream makes a blocked read fail, and the reader catches that and ends. Its feeder is
     * cancelled as well, so no bytes read before the stop reach the callback after it.
     */
    public boolean stopFeeding() {
        synchronized (lock) {
            try {
                Thread stopThread=new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only a running task is cancelled. A finished reader has already
                            // queued its end marker.
                            if (reader != null && reader.getStatus()== AsyncTask.Status.RUNNING) {
                                reader.cancel(false);
                            }
                            if (reader != null) reader.cancelFeeder();
                            // Clearing the reader makes isFeeding false, and the next startFeeding
                            // builds a new reader.
                            reader=null;
                            if(inputStream != null) {
                                inputStream.close();
                                inputStream=null;
                            }
                        } catch (Exception ex) {
                            Log.e("SMB",Log.getStackTraceString(ex));
                        }
                    }
                });
                stopThread.start();
                // The caller waits until the stream is closed, so a following startFeeding in seek
                // never has two streams open.
                stopThread.join();
                Log.e("SMB", "Feeding stopped");
            } catch (Exception ex) {
                Log.e("SMB",Log.getStackTraceString(ex));
                return false;
            }
            return true;
        }
    }

    /**
     * Runs on the feeder's background thread, not the main thread. The callback must handle a
     * final length of zero or less as the end of data.
     */
    @Override
    public void onData(byte[] data, int length) {
        if(callback!=null) {
            callback.onData(data, length);
        }
    }
}
