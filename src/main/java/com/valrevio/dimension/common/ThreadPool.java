/*
 * Scheduler thread that starts queued Thread objects, with at most maxThreads running per pool and
 * 96 across all pools. Every 10 ms, run removes finished threads from the running list and the
 * shared count, then starts pending ones in FIFO order while both limits allow. The pool must
 * itself be started; waitAndStop blocks its caller until both lists are empty and then ends the
 * loop.
 */
package com.valrevio.dimension.common;

import com.valrevio.dimension.log.Logger;

import java.util.ArrayList;
import java.util.LinkedList;

public class ThreadPool extends Thread {

    private static String TAG = "AV/ThreadPool";

    private final int maxThreads;

    private Object queueLock=new Object();
    private static Object countLock=new Object();
    private ArrayList<Thread> runningThreads;
    private LinkedList<Thread> pendingThreads;

    // shared by all pools: at most 96 threads run at once
    private static volatile long activeThreads;

    private volatile boolean stopped=false;

    public ThreadPool(int maxThreads) {
        runningThreads=new ArrayList<Thread>();
        pendingThreads=new LinkedList<Thread>();
        this.maxThreads=maxThreads;
    }

    public void enqueue(Thread task) {
        // A Thread can be started only once, so enqueuing the same instance twice makes its second
        // start throw IllegalThreadStateException inside run.
        synchronized(queueLock) { pendingThreads.addLast(task); }
    }


    public void waitAndStop() {
        while (true) {
            boolean idle = false;

            synchronized(queueLock) { idle = runningThreads.isEmpty() && pendingThreads.isEmpty(); }

            if (idle == true) {
                stopped = true;
                // The interrupt wakes run from its 10 ms sleep, so it sees the stopped flag
                // sooner.
                this.interrupt();
                return;
            } else {
                try {
                    Thread.currentThread().sleep(10);
                } catch (InterruptedException ignore) {

                }
            }
        }
    }

    public void run() {
        Logger.log(0, TAG, "ThreadPool started");

        while(!stopped) {

            synchronized(queueLock) {
                for(int i=0; i<runningThreads.size(); i++) {
                    if(!runningThreads.get(i).isAlive()) {
                        // Removing at i shifts the next thread into slot i, and that thread is not
                        // checked until the next pass.
                        runningThreads.remove(i);
                        synchronized(countLock) {
                            activeThreads--;
                        }
                    }
                }
            }

            synchronized(queueLock) {
                while(activeThreads < 96 && runningThreads.size() < maxThreads && !pendingThreads.isEmpty()) {
                    Thread r=pendingThreads.removeFirst();
                    r.start();
                    runningThreads.add(r);
                    synchronized(countLock) {
                        activeThreads++;
                    }
                }
            }

            try {
                Thread.currentThread().sleep(10);
            } catch (InterruptedException ignore) {

            }
        }

    }
}
