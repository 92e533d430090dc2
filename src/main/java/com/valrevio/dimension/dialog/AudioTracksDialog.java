/*
 * Overlay that lists the player's audio tracks as single-choice rows and switches the track when a
 * row is tapped. The list is built from GetAudioTracksCount and GetAudioLanguage the first time
 * the dialog is shown with a player set. The row position is passed straight to
 * SetAudioTrackIndex, so row order must match the player's track order.
 */
package com.valrevio.dimension.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.util.DeviceUtil;

import java.util.ArrayList;

public class AudioTracksDialog extends DialogBaseView {
	private static String TAG = "AV/DialogAudio";
    private ListView trackList = null;
    private boolean tracksLoaded = false;
    private int trackCount = 0;
    private Button doneButton;

    public AudioTracksDialog(Context  context) {
		super(context);
		initViews();
		setVisibility(View.GONE);
	}

	/**
	 * With an empty array, no adapter is set and any earlier list stays. Otherwise the first row
	 * starts checked, whichever track is actually playing.
	 */
	private void populateList(ListView list, Context context, String[] items)
    {
        int itemCount = items.length;
        ArrayList<String> itemList = new ArrayList<String>();
        for (int i = 0; i < itemCount; i++)
        {
            itemList.add(items[i]);
        }

        // Only load adapter if there are any items
        if (items.length > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.single_item_radio_button, itemList);
            list.setAdapter(adapter);
            list.setItemChecked(0, true);
        }
    }

    private void initViews() {
        FrameLayout.inflate(getContext(), R.layout.dialog_audio_tracks, this);
        trackList = findViewById(R.id.lstAudioTracks);
        trackList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        doneButton = findViewById(R.id.btn_tv_audio_track_done);
        // TV devices get a selection drawable so the Done button shows focus under D-pad
        // navigation.
        if (DeviceUtil.isTvDevice())
		{
			doneButton.setBackgroundResource(R.drawable.drawable_btn_selection);
		}
        doneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioTracksDialog.this.hide();
			}
		});
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    Logger.log(0, TAG, "Setting audio track: " + position);
                    // The row position is the track index. For example, the third row selects
                    // track 2.
                    player.SetAudioTrackIndex(position);
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                }
            }
        });

        if (player != null)
        loadTracks();
        TextView titleText =findViewById(R.id.tvTitleAudioTracks);
    }

    private void loadTracks()
    {
        // A track with no language is labelled by its index; for example, track 2 becomes "Audio
        // 2". tracksLoaded is set even when the count is 0, so a later show does not ask the
        // player again.
        this.trackCount = player.GetAudioTracksCount();
        if (trackCount > 0)
        {
            String[] tracks = new String[trackCount];
            for (int i = 0; i < trackCount; i++) {
                String track = player.GetAudioLanguage(i);
                if (track == null) {
                    track = "Audio " + i;
                }
                tracks[i] = track;
            }
            populateList(trackList, this.getContext(), tracks);
        }
        tracksLoaded = true;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void hide() {
        if (getVisibility() != View.GONE) {
            setVisibility(GONE);
        }
    }

    @Override
    public void show() {
        // Tracks load on the first show once the player is known. After that the list is not
        // rebuilt.
        if (!tracksLoaded && context != null) {
            loadTracks();
        }
        if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(VISIBLE);
            this.bringToFront();
            Logger.log(0, TAG, "Showing audio tracks");
        }
        // Focus moves to Done on every show so that remote-control input lands inside the dialog.
        doneButton.requestFocus();
    }
}
