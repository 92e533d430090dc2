/*
 * Stand-in for the GStreamer SDK's Java init class (org.freedesktop.gstreamer.GStreamer), which
 * ships with the GStreamer Android SDK and is on no package registry. The real init prepares the
 * native GStreamer library for the given context; here there is no native library to prepare.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {

    public static void init(Context context) throws Exception {
    }
}
