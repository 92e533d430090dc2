/*
 * Opens the playback activity for a path on a newly created thread, using the application context
 * rather than the caller's. Absolute file paths are turned into file URIs, and the result is
 * passed under ExtraKeys.playbackUrlKey.
 */
package com.valrevio.dimension.common;

import android.content.Context;
import android.content.Intent;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.log.Logger;

/**
 * Singleton whose MVC input and output are static, so a setter called through the instance
 * changes the value for every caller.
 */
public class VideoLauncher {
    private String TAG = "AV/VideoLauncher";
    private static final VideoLauncher INSTANCE = new VideoLauncher();

    public int getMvcInput() {
        return mvcInput;
    }

    public void setMvcInput(int mvcInput) {
        VideoLauncher.mvcInput = mvcInput;
    }

    public int getMvcOutput() {
        return mvcOutput;
    }

    public void setMvcOutput(int mvcOutput) {
        VideoLauncher.mvcOutput = mvcOutput;
    }

    private static int mvcInput = 4;
    private static int mvcOutput = 1;
    private VideoLauncher(){

    }
    public static VideoLauncher getInstance() {
        return INSTANCE;
    }
    private void launchPlayer(String videoPath) {
        Context context = AVApp.getAppContext();
        Intent intent = new Intent(context, AVVideoPlaybackActivity.class);
        if (videoPath.startsWith("/")) {
            videoPath = "file://"+videoPath;
        }
        intent.putExtra(ExtraKeys.playbackUrlKey, videoPath);
        // NEW_TASK is required to start an activity from the application context. CLEAR_TOP brings
        // an existing player instance to the top and removes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    public void play(Context context, String videoPath) {
        try {
            // The try covers only creating and starting the thread; an exception inside
            // launchPlayer happens on the new thread and is not logged here.
            Thread launchThread = new Thread(new Runnable() {
                public void run() {
                    launchPlayer(videoPath);
                }
            });
            launchThread.start();
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }
}
