/*
 * A hidden-by-default overlay that lets the user set the player's playback speed with a seek bar,
 * where each progress step is a tenth of normal speed. When the user moves the slider, the new
 * rate is shown in the text view and passed straight to the inherited player. show() and hide()
 * only change visibility and focus, and the Done button hides the overlay.
 */
package com.valrevio.dimension.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.util.DeviceUtil;

public class PlaybackRateDialog extends DialogBaseView implements SeekBar.OnSeekBarChangeListener {

    private static String logTag = "AV/DialogPlaybackRate";

    private double  playbackRate = 1.0;
    private Button  doneButton = null;
    private TextView rateText = null;
    private SeekBar rateSeekBar = null;

    public PlaybackRateDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        playbackRate = 1.0;

        View view = FrameLayout.inflate(getContext(), R.layout.dialog_playback_rate, this);

        rateSeekBar = view.findViewById(R.id.seekbar_playback_rate);
        rateSeekBar.setOnSeekBarChangeListener(this);
        // The cast binds before the multiply, so 1.0 becomes 1 * 10 = 10. This call does not come
        // from the user, so onProgressChanged leaves the rate and the player untouched.
        rateSeekBar.setProgress((int) playbackRate * 10);
        rateText = findViewById(R.id.txt_playback_rate);

        //add listener to close button
        doneButton = view.findViewById(R.id.btn_tv_playback_rate_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        if (DeviceUtil.isTvDevice()) {
            doneButton.setBackgroundResource(R.drawable.drawable_btn_selection);
        }

        //initially hide it
        setVisibility(GONE);
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public void hide() {
        // Logging only on an actual change keeps repeated hide() calls quiet, while focus is
        // cleared every time.
        if(getVisibility() != GONE) {
            setVisibility(GONE);
            Logger.log(0, logTag, "Hiding PlaybackRate dialog");
        }
        clearFocus();
    }

    @Override
    public void show() {
        if(getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            bringToFront();//make it on the highest level
            Logger.log(0, logTag, "Showing PlaybackRate dialog");
        }

        doneButton.requestFocus();//set default focus
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            // Progress maps to rate by dividing by ten: 15 gives 1.5, and 0 gives 0.0.
            playbackRate = (double)progress/10;
            rateText.setText(String.valueOf(playbackRate));
            player.SetPlaybackRate(playbackRate);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //nothing to do
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //nothing to do
    }
}
