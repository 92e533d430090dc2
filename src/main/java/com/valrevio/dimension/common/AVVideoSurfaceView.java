/*
 * A SurfaceView with only the constructor used when inflating from layout XML; it adds no
 * behaviour.
 */
package com.valrevio.dimension.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AVVideoSurfaceView extends SurfaceView {
    public AVVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
