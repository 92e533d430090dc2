/*
 * Holds the running Application in a static field so other classes can get the app context and
 * system services without passing a Context around. It also empties the bitmap cache when the
 * system asks the app to trim memory once its UI is hidden.
 */
package com.valrevio.dimension;

import android.app.Application;
import android.content.Context;

import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.BitmapCache;

public class AVApp extends Application {

    private static AVApp instance;


    /**
     * Returns null instead of throwing when the lookup fails. Before onCreate has set instance,
     * the call on the null field throws, the exception is caught, and null is returned.
     */
    public static Object getService(final String service) {
        Object result = null;
        try {
            result = instance.getSystemService(service);
        } catch (final Exception e) {
        }
        return result;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(0, "AV/Application", "onCreate");
        instance = this;
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Levels at or above UI_HIDDEN include the background and critical levels, so the cache is
        // cleared for each of them.
        if (level >= TRIM_MEMORY_UI_HIDDEN) {
            Logger.log(0, "AV/Application", "onMemoryTrim");
            BitmapCache.clear();
        }
    }
}
