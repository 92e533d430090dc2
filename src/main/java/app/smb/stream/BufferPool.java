/*
 * Gives out fixed-size buffers and passes filled ones from a producer to a consumer thread.
 * Buffers are created lazily on demand, up to maxBuffers, and are then reused through the free
 * queue. Filled buffers wait in a second queue. Each queue has its own lock, so a producer taking
 * free buffers does not block a consumer taking filled ones. A consumer must hand a buffer back
 * through recycle, or that buffer is never given out again.
 */
package app.smb.stream;

import java.util.ArrayDeque;
import java.util.Queue;

public class BufferPool {
    private int maxBuffers;
    private int bufferSize;
    /**
     * Counts every buffer ever created, not just those in use, so the total stays at or below
     * maxBuffers.
     */
    private int allocatedCount;
    private Queue<Buffer> freeBuffers;
    private Queue<Buffer> filledBuffers;
    private Object freeLock;
    private Object filledLock;

    public BufferPool(int maxBuffers, int size) {
        this.maxBuffers=maxBuffers;
        this.bufferSize=size;
        this.allocatedCount=0;
        freeLock= new Object();
        filledLock= new Object();
        freeBuffers=new ArrayDeque<Buffer>();
        filledBuffers=new ArrayDeque<Buffer>();
    }
    public void enqueueFilled(Buffer buffer) {
        synchronized (filledLock) {
            if(buffer==null) return;
            filledBuffers.add(buffer);
        }
    }
    /**
     * Returns a reused buffer first and creates a new one only when none is free. Returns null
     * when all maxBuffers exist and none is free, or when allocation runs out of memory; a caller
     * must retry later. With the defaults, at most 128 × 65536 = 8,388,608 bytes are created.
     */
    public Buffer obtain() {
        Buffer buffer;
        try {
            synchronized (freeLock) {
                if(freeBuffers.isEmpty()) {
                    if(allocatedCount<maxBuffers) {
                        allocatedCount++;
                        buffer=new Buffer(bufferSize);
                    } else {
                        return null;
                    }
                } else buffer=freeBuffers.remove();
            }
        } catch(OutOfMemoryError ex) {
            return null;
        }
        return buffer;
    }
    public Buffer dequeueFilled() {
        synchronized (filledLock) {
            if(filledBuffers.isEmpty())
                return null;
            else
                return filledBuffers.remove();
        }
    }
    public void recycle(Buffer buffer) {
        synchronized (freeLock) {
            if(buffer==null) return;
            freeBuffers.add(buffer);
        }
    }
}
