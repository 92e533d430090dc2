/*
 * A hidden-by-default overlay that lists the player's subtitle tracks, switches the current track
 * when a row is clicked, and hides subtitles through a checkbox. Tracks are read from the
 * inherited player once it is present: populateTracks runs during construction and, if the player
 * was still null then, again on the first show(). The online search and Browse buttons pass 6 and
 * 5 to the host, the same numbers SubtitleDownloadDialog and SubtitleBrowserDialog return from
 * getType(). setActivity sets the host only when the activity implements MenuSelectListener, and
 * Done hides this dialog.
 */
package com.valrevio.dimension.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.player.Player;
import com.valrevio.dimension.util.DeviceUtil;

import java.util.ArrayList;

public class SubtitleTracksDialog extends DialogBaseView implements View.OnClickListener {

    private Button browseButton;
    private CheckBox hideCheckBox;
    private MenuSelectListener host = null;
    private ListView trackList = null;

    /**
     * Set once a player was available to read from, even if it had no tracks; after that, show()
     * never rereads the list.
     */
    private boolean tracksLoaded = false;

    public SubtitleTracksDialog(Context context) {
        super(context);
        initView();

        //initially hide it
        setVisibility(GONE);
    }

    private void initView() {
        View view = FrameLayout.inflate(getContext(), R.layout.dialog_subtitle_tracks, this);
        browseButton = view.findViewById(R.id.btnBrowse);
        trackList = view.findViewById(R.id.listView);
        hideCheckBox = view.findViewById(R.id.cbHide);
        hideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The box means hide, so its value is inverted: checked disables the subtitle
                // track and unchecked enables it.
                player.EnableSubtitleTrack(!isChecked);
            }
        });

        //add listener to Done button
        view.findViewById(R.id.btnSubDone).setOnClickListener(this);
        view.findViewById(R.id.btnSearchOnline).setOnClickListener(this);
        view.findViewById(R.id.btnBrowse).setOnClickListener(this);
        //add listener to subtitle list

        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Player p = player;
                if(p != null) {
                    // Row positions equal track indices, since populateTracks adds one row per
                    // index starting from 0.
                    p.SetCurrentSubtitleIndex(position);
                }
            }
        });

        if (DeviceUtil.isTvDevice()) {
            hideCheckBox.setBackgroundResource(R.drawable.drawable_btn_selection);
            view.findViewById(R.id.btnSubDone).setBackgroundResource(R.drawable.drawable_btn_selection);
            view.findViewById(R.id.btnSearchOnline).setBackgroundResource(R.drawable.drawable_btn_selection);
            view.findViewById(R.id.btnBrowse).setBackgroundResource(R.drawable.drawable_btn_selection);
        }

        populateTracks(trackList);
    }

    private void populateTracks(ListView list) {
        if(player != null) {
            int inTrackCount = player.GetSubtitleTrackCount();

            final ArrayList<String> values = new ArrayList<String>();

            for (int i = 0; i < inTrackCount; i++) {
                String lang = player.getSubtitleLanguage(i);
                if (lang == null) {
                    // A track without a language gets a numbered name, e.g. index 2 becomes
                    // "Subtitle 2".
                    lang = "Subtitle " + i;
                }
                values.add(lang);
            }

            // With zero tracks no adapter is attached and the list stays empty. Otherwise the row
            // at the player's current index is checked so it shows as selected.
            if (values.size() > 0) {
                int index = player.GetCurrentSubtitleIndex();
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.single_item_radio_button, values);
                list.setAdapter(adapter);
                list.setItemChecked(index, true);
            }

            tracksLoaded = true;
        }
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void hide() {
        if(getVisibility() != GONE) {
            setVisibility(GONE);
        }
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
        if(activity instanceof MenuSelectListener) {
            this.host = (MenuSelectListener) this.activity;
        }
    }

    @Override
    public void show() {
        if(!tracksLoaded) {
            if(context != null) {
                // This finds the same list view that trackList holds.
                ListView list = findViewById(R.id.listView);
                populateTracks(list);
            }
        }

        if(getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        //set default focus
        if (player != null && player.GetSubtitleTrackCount() > 0) {
            trackList.requestFocus();
        } else {
            browseButton.requestFocus();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubDone:
                hide();
                break;
            case R.id.btnSearchOnline:
                if(host != null) {
                    // Nothing happens when no host was set.
                    host.onItemSelected(6);
                }
                break;
            case R.id.btnBrowse:
                if(host != null) {
                    host.onItemSelected(5);
                }
                break;
            default: break;
        }
    }
}
