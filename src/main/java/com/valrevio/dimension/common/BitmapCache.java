/*
 * Keeps one process-wide LRU cache of bitmaps keyed by image path, reached through static methods.
 * Until init runs, put does nothing and get returns null; after clear the cache is dropped and
 * they act the same until init is called again.
 */
package com.valrevio.dimension.common;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.valrevio.dimension.log.Logger;

public class BitmapCache {
    private static BitmapCache instance = null;
    private LruCache<String, Bitmap> cache;

    private BitmapCache() {
        // The limit is in the units sizeOf returns, kilobytes, so 5120 is 5 MB. For example, a
        // 100x100 ARGB_8888 bitmap is 40000 bytes and counts as 39.
        int cacheSize = 5120;
        Logger.log(0, "AV/BitmapCache", "Bitmap Cache size: " + cacheSize);
        cache = new LruCache<String, Bitmap>(cacheSize) {
            protected int sizeOf(String key, Bitmap image) {
                // Integer division rounds down, so a bitmap under 1024 bytes counts as 0 and uses
                // none of the limit.
                return image.getByteCount() / 1024;
            }
        };
    }

    public static void put(String imagePath, Bitmap image) {
        if (instance != null) {
            instance.putIfAbsent(imagePath, image);
        }
    }

    public static void clear() {
        if (instance != null) {
            instance.evictAll();
        }
    }

    public static Bitmap get(String imagePath) {
        return (instance != null) ? instance.getBitmap(imagePath) : null;
    }

    public static void init() {
        instance = new BitmapCache();
    }

    private synchronized void putIfAbsent(String imagePath, Bitmap image) {
        if (cache != null) {
            // An existing entry is kept; a second put for the same path does not replace it.
            if (getBitmap(imagePath) == null)
                cache.put(imagePath, image);
        }
    }

    private synchronized void evictAll() {
        if (cache != null) {
            cache.evictAll();
            cache = null;
        }
    }

    private synchronized Bitmap getBitmap(String imagePath) {
        return (cache != null) ? cache.get(imagePath) : null;
    }
}
