/*
 * Provides shared executors for background work and a static handler that delivers results and
 * progress of BackgroundTask instances. The handler reads an AsyncResult from each message: code 1
 * passes its first data element to finish, code 2 passes the whole array to onProgressUpdate. The
 * pooled executor runs up to 5 threads, queues 10 more tasks, then grows toward 128 threads; the
 * serial executor feeds tasks into that pool one after another.
 */
package com.valrevio.dimension.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.valrevio.dimension.util.FeatureFlags;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BackgroundTask<Params, Progress, Result> {
    /**
     * All executors here share this one counter, so thread names run AsyncTask #1, #2 and so on
     * across the pools.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>(10);
    /**
     * With 5 busy threads and 10 queued tasks, the next task starts a sixth thread; once 128
     * threads are busy and the queue is full, the oldest queued task is dropped without notice.
     * Threads above 5 end after 1 second idle.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * When the flag is false a single-thread executor still runs tasks one at a time in order.
     */
    public static final Executor serialExecutor = FeatureFlags.isHoneycombOrLater() ? new SerialExecutor() : Executors.newSingleThreadExecutor(threadFactory);
    private static final Executor downloadExecutor = Executors.newFixedThreadPool(2, threadFactory);
    /**
     * Handler() binds to the Looper of the thread that first initializes this class, so messages
     * are handled there.
     */
    private static final InternalHandler sHandler = new InternalHandler();


    private static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            AsyncResult<?> result = (AsyncResult<?>) msg.obj;
            switch (msg.what) {
                case 1:
                    result.task.finish(result.data[0]);
                    break;
                case 2:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    private void finish(Result result) {
        isCancelled();
        throw null;
    }

    public final boolean isCancelled() {
        throw null;
    }

    protected abstract void onProgressUpdate(Progress... values);

    private static class AsyncResult<Data> {
        BackgroundTask task;
        Data[] data;
    }

    // Runs queued tasks one at a time on the thread pool
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable activeTask;

        protected synchronized void scheduleNext() {
            // activeTask becomes null when the queue is empty, which lets the next execute call
            // restart the chain.
            if ((activeTask = tasks.poll()) != null) {
                threadPoolExecutor.execute(activeTask);
            }
        }

        /**
         * The wrapper calls scheduleNext in finally, so the next task starts even if command
         * throws.
         */
        public synchronized void execute(final Runnable command) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (activeTask == null) {
                scheduleNext();
            }
        }
    }
}
