/*
 * Extracts one frame from a video on a background thread, scales it to the shared thumbnail size
 * and places it in an ImageView. The ImageView holds an AsyncDrawable placeholder that points back
 * to the task, which is how getBitmapWorkerTask finds the task bound to a view.
 * cancelPotentialWork uses that link to cancel older work on a reused view, and onPostExecute uses
 * it to drop stale results. A result is cached in BitmapCache under the item id passed to execute,
 * then set on the view. The static thumbnailWidth and thumbnailHeight are shared by all tasks, and
 * VideoAdapter writes them when it creates holders.
 */
package com.valrevio.dimension.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.valrevio.dimension.log.Logger;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    /**
     * Held weakly so that a pending task does not keep a detached view alive; get() may return
     * null by the time onPostExecute runs.
     */
    private final WeakReference<ImageView> imageViewRef;
    private static String TAG= "DiME/DiMEBitmapWorkerTask";
    public static int thumbnailWidth =120;
    public static int thumbnailHeight =68;
    private long itemId = 0;
    Bitmap frame = null;
    MediaMetadataRetriever retriever = null;
    String path = null;

    public BitmapWorkerTask(String path, ImageView imageView) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewRef = new WeakReference<ImageView>(imageView);
        this.path = path;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(Integer... params) {
        // The first execute argument is the item id; it is the key for BitmapCache and the value
        // cancelPotentialWork compares.
        itemId = params[0];
        if (frame == null) {
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(path);
                frame = retriever.getFrameAtTime();
            } catch (Exception e) {
                // Any failure to open or read the source leaves frame null, so scaling is skipped
                // and the task returns null.
                Logger.logException(TAG, e);
            } finally {
                if (retriever != null)
                    try { retriever.release(); } catch (Exception e) { Logger.logException(TAG, e); }
            }

        }
        try {
            if (frame != null) {
                Float origWidth = new Float(frame.getWidth());
                Float origHeight = new Float(frame.getHeight());
                Float ratio = origWidth / origHeight;
                Bitmap resized;
                // Frames wider than tall are stretched to exactly thumbnailWidth by
                // thumbnailHeight. Others keep their aspect ratio at full thumbnail height: a
                // 1080x1920 frame with height 68 has ratio 0.5625, which gives a width of (int)
                // 38.25 = 38.
                if (ratio > (float) 1) {
                    resized = Bitmap.createScaledBitmap(frame, thumbnailWidth, thumbnailHeight, false);
                }
                else {
                    resized = Bitmap.createScaledBitmap(frame, (int) (ratio * thumbnailHeight), thumbnailHeight, true);
                }
                // The full-size frame is freed once the scaled copy exists, and the scaled copy
                // becomes the result.
                frame.recycle();
                frame = resized;
            }
        } catch (Exception e) {
            Logger.logException(TAG,e);
        }
        return frame;
    }

    public static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> workerTaskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {

            super(res, bitmap);
            workerTaskRef =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return workerTaskRef.get();
        }
    }

    /**
     * Returns true when the caller should start a new task. That happens when the view has no live
     * task, or when its task has id 0 or a different id; such a task is cancelled first. Returns
     * false when the view is already loading the same id, e.g. task id 7 asked for id 7.
     */
    public static boolean cancelPotentialWork(long itemId, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final long bitmapItemId = bitmapWorkerTask.itemId;
            if (bitmapItemId == 0 || bitmapItemId != itemId) {
                bitmapWorkerTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds a task only through the view's current drawable, so a view showing a plain bitmap
     * reports no task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable d = imageView.getDrawable();
            if (d instanceof AsyncDrawable) {
                return ((AsyncDrawable) d).getBitmapWorkerTask();
            }
        }
        return null;
    }

    public void cacheBitmap(String tag, Bitmap bitmap) {
        BitmapCache.put(tag, bitmap);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        try {
            // A cancelled task never touches the view or the cache.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewRef != null && bitmap != null) {
                final ImageView imageView = imageViewRef.get();
                BitmapWorkerTask bitmapWorkerTask =
                        getBitmapWorkerTask(imageView);
                // Only the task that the view's placeholder still points to may set the bitmap. A
                // recycled view that is now bound to a newer task ignores this result.
                if (this == bitmapWorkerTask && imageView != null) {
                    cacheBitmap(String.valueOf(itemId), bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }catch(Exception e){
            Logger.logException(TAG,e);
        }
    }
}
