/*
 * Transient overlay that shows brightness, volume or seek feedback during a touch gesture: an icon
 * or a progress bar, plus a text line. showGesture swaps the icon or progress bar only when the
 * gesture kind changes and always updates the text, then shows the view. hide fades the view out
 * over 800 ms and sets it to GONE when the fade ends, while show cancels a running fade.
 */
package com.valrevio.dimension.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.R;

public class GestureInfoDialog extends DialogBaseView {
    private Animation fadeOut;
    /**
     * Remembers the last kind shown, so the bitmap is decoded again only when the kind changes. It
     * starts as NONE.
     */
    private GestureType gestureType;
    public enum GestureType {
        BRIGHTNESS,
        VOLUME,
        PROGRESS,
        NONE
    }

    private TextView gestureText = null;
    private ImageView gestureIcon = null;
    private ProgressBar gestureProgress = null;

    public GestureInfoDialog(Context  context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        gestureType = GestureType.NONE;
        FrameLayout.inflate(context, R.layout.dialog_gesture_info, this);

        gestureText = findViewById(R.id.gesture_text);
        gestureIcon = findViewById(R.id.gesture_icon);
        gestureProgress = findViewById(R.id.gesture_progress_bar);

        setVisibility(View.GONE);
        this.fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(800);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) { }

            public void onAnimationStart(Animation animation) { }
        });
    }

    @Override
    public int getType() {
        return 10;
    }

    @Override
    public void hide() {
        if (getVisibility() != View.GONE) {
            this.startAnimation(this.fadeOut);
        }
    }

    @Override
    public void show() {
        // A running fade-out from hide is ended first; its end hides the view, shown again below.
        this.clearAnimation();
        if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(View.VISIBLE);
            this.bringToFront();
        }
    }

    /**
     * NONE, or the same kind as before, leaves the icon and progress bar as they were. Only the
     * text changes.
     */
    public void showGesture(GestureType type, String text) {
        if (type != this.gestureType) {
            this.gestureType = type;
            if (type == GestureType.BRIGHTNESS) {
                gestureIcon.setImageBitmap(BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), R.mipmap.outline_brightness_medium_white_36));
                gestureIcon.setVisibility(VISIBLE);
                gestureProgress.setVisibility(GONE);
            } else if (type == GestureType.VOLUME) {
                gestureIcon.setImageBitmap(BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), R.mipmap.outline_volume_up_white_36));
                gestureIcon.setVisibility(VISIBLE);
                gestureProgress.setVisibility(GONE);
            } else if (type == GestureType.PROGRESS) {
                gestureIcon.setVisibility(GONE);
                gestureProgress.setVisibility(VISIBLE);
            }
        }
        gestureText.setText(text);
        this.show();
    }
}
