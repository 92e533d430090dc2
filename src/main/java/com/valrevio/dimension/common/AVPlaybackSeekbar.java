/*
 * Wraps an inflated SeekBar and a time label in one layout and relays the bar's events to a single
 * listener set through setOnSeekBarChangeListener. Touches anywhere on the layout are handed to
 * the inner bar. On TV devices the bar takes focus, a click reports onStopTrackingTouch to the
 * listener, and the label follows the thumb showing progress as HH:mm:ss. While the bar is
 * focused, seekFocused is true under lock and setProgress leaves the bar unchanged, so playback
 * updates cannot move the thumb under the user.
 */
package com.valrevio.dimension.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.util.DeviceUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AVPlaybackSeekbar extends LinearLayout {
    private SeekBar seekBar = null;
    private View seekbarParent = null;
    private TextView timeText = null;
    private String logTag = "AV/PlaybackSeekbar";
    private SeekBar.OnSeekBarChangeListener changeListener = null;
    /**
     * Handler() binds to the Looper of the thread that constructs the view; seekLogTask is posted
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Delay before seekLogTask runs after a user step; each new step restarts the wait, so a burst
     * of steps logs once, 100 ms after the last.
     */
    private int progressDelayMs = 100;
    /**
     * Written by the focus listener and read in setProgress, both inside synchronized (lock).
     */
    private boolean seekFocused;
    private Object lock = new Object();

    public AVPlaybackSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setPadding(0, 0, 0, 0);
        setBackgroundColor(0xB0343B3A);
        // Inflating with this as root attaches the layout's views here, so the findViewById calls
        // below search them.
        LayoutInflater.from(getContext()).inflate(R.layout.avseekbar, this);
        timeText = findViewById(R.id.seekbar_text);
        seekBar = findViewById(R.id.d3_seekBar);
        seekbarParent = findViewById(R.id.seekbar_parent);
        if (seekBar != null) {
            seekBar.setPadding(10, 0, 10, 0);
        }
        seekbarParent.setPadding(0, 0, 0, 0);
        // Forwards every touch on the layout to the inner bar, so the whole strip acts as the bar.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return seekBar.onTouchEvent(event);
            }
        });
        if (DeviceUtil.isTvDevice()) {
            seekBar.setFocusable(true);
            // On TV a click on the focused bar tells the outer listener the seek is finished, the
            // same call it gets when a touch drag ends.
            seekBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (changeListener != null) {
                        changeListener.onStopTrackingTouch(seekBar);
                    }
                }
            });
            seekBar.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    Logger.log(0, logTag, "Seekbar focus:" + hasFocus);
                    if (hasFocus) {
                        try {
                            // Thumb bounds are relative to the bar, so adding the bar's left edge
                            // lines the label's left edge up with the thumb in this layout's
                            // coordinates.
                            Rect rect = seekBar.getThumb().getBounds();
                            timeText.setTranslationX(seekBar.getLeft() + rect.left);
                            // Progress is taken as milliseconds and formatted in UTC so it reads
                            // as elapsed time; for example 3725000 gives 01:02:05.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String time = dateFormat.format(seekBar.getProgress());
                            timeText.setText(time);
                            synchronized (lock) {
                                seekFocused = true;
                            }
                        } catch (Exception e) {
                        }
                        // Shown even when the try block stops partway, in which case the label
                        // keeps its earlier text or place.
                        timeText.setVisibility(VISIBLE);
                    } else {
                        // Losing focus hides the label and lets setProgress move the bar again.
                        timeText.setVisibility(GONE);
                        synchronized (lock) {
                            seekFocused = false;
                        }
                    }
                }
            });
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user-made changes on TV move and refresh the label; programmatic
                // setProgress calls skip this and go straight to the listener.
                if (fromUser && DeviceUtil.isTvDevice()) {
                    try {
                        Rect rect = seekBar.getThumb().getBounds();
                        timeText.setTranslationX(seekBar.getLeft() + rect.left);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String time = dateFormat.format(new Date(progress));
                        timeText.setText(time);
                        // Removing before posting keeps at most one pending log task.
                        handler.removeCallbacks(seekLogTask);
                        handler.postDelayed(seekLogTask, progressDelayMs);
                    } catch (Exception e) {
                    }
                }
                if (changeListener != null) {
                    changeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A touch drag on TV shows the label at the thumb's starting value;
                // onStopTrackingTouch hides it again.
                if (DeviceUtil.isTvDevice()) {
                    try {
                        Rect rect = seekBar.getThumb().getBounds();
                        timeText.setTranslationX(seekBar.getLeft() + rect.left);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        timeText.setText(dateFormat.format(new Date(seekBar.getProgress())));
                    } catch (Exception e) {
                    }
                    timeText.setVisibility(VISIBLE);
                }
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (DeviceUtil.isTvDevice()) {
                    timeText.setVisibility(GONE);
                }
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    /**
     * Returning from finally means any exception from the bar is printed and 0 comes back instead;
     * getProgress and getSecondaryProgress work the same way.
     */
    public int getMax() {
        int result = 0;
        try {
            result = seekBar.getMax();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    public int getProgress() {
        int result = 0;
        try {
            result = seekBar.getProgress();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    public int getSecondaryProgress() {
        int result = 0;
        try {
            result = seekBar.getSecondaryProgress();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            return result;
        }
    }

    /**
     * Gives the resource id of the inner bar, a constant that does not depend on inflation.
     */
    public int getSeekBarId() {
        return R.id.d3_seekBar;
    }

    /**
     * Logs one line per settled user step; posted only from onProgressChanged through handler.
     */
    private Runnable seekLogTask = new Runnable() {
        @Override
        public void run() {
            Logger.log(0, logTag, "Seekbar seek stepped");
        }
    };

    public void setMax(int max) {
        try {
            seekBar.setMax(max);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one listener is held; a new call replaces the previous one, and null stops all
     * forwarding.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setProgress(int progress) {
        try {
            // While the seek bar holds focus the user is seeking, so outside updates are ignored
            synchronized (lock) {
                if (seekFocused) {
                    return;
                }
            }
            seekBar.setProgress(progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike setProgress, this has no focus check.
     */
    public void setSecondaryProgress(int secondaryProgress) {
        try {
            seekBar.setSecondaryProgress(secondaryProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On TV, user seeking and focus changes overwrite this text with the formatted progress.
     */
    public void setText(String text) {
        timeText.setText(text);
    }
}
