/*
 * Forwards each SurfaceTexture frame-available callback to native code, along with the stored
 * native context pointer. All three methods are synchronized on the instance, so setting the
 * context and delivering a frame never run at the same time.
 */
package org.freedesktop.gstreamer.androidmedia;

import android.graphics.SurfaceTexture;

public class GstAmcOnFrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener{
    private long   context = 0; // Pointer to native code

    private native void native_onFrameAvailable(long context, SurfaceTexture surface);

    synchronized public long getContext(){
        return context;
    }

    synchronized public void setContext(long context){
        this.context = context;
    }

    @Override
    synchronized public void onFrameAvailable(SurfaceTexture surface) {
        native_onFrameAvailable(context, surface);
    }
}
