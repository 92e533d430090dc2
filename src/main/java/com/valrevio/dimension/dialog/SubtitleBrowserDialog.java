/*
 * A hidden-by-default overlay that lists subtitle files found directly inside the folders named in
 * the search-subdirectories preference, and reports the chosen file's path to the hosting
 * activity. The list is built once, while the view is constructed: loadSubtitleFiles scans each
 * folder into the files field and shows their names in the same order, so a row position indexes
 * files. A row click goes through selectListener to the host, which setActivity sets only when the
 * activity implements MenuSelectListener. The dialog reuses the subtitle download layout, hiding
 * its progress bar and close button and changing its title.
 */
package com.valrevio.dimension.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.FileUtils;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.util.DeviceUtil;

import java.io.File;
import java.util.ArrayList;

public class SubtitleBrowserDialog extends DialogBaseView implements View.OnClickListener {

    private static String logTag = "AV/DialogSubtitleBrowser";
    private Button doneButton;
    private ListView subtitleList;
    private MenuSelectListener host = null;
    /**
     * Kept in the same order as the adapter rows; loadSubtitleFiles fills it once and it is never
     * cleared.
     */
    private ArrayList<File> files = new ArrayList<>();

    /*
    * @param path folder to look in
    * @return subtitle files found directly inside the folder
    */
    private ArrayList<File> scanFolder(String path) {
        // Only plain readable files whose names FileUtils.isSubtitleFile accepts are kept. Any
        // exception, for instance from listFiles, is logged and whatever was collected before it
        // is returned, so a missing or unreadable folder yields an empty list.
        ArrayList<File> list = new ArrayList<>();
        try {
            File root = new File(path);
            if (root.exists() && root.canRead() && root.isDirectory()) {
                for (File file : root.listFiles()) {
                    if (file.exists() && file.canRead()) {
                        if (file.isDirectory()) {
                            // subfolders are not scanned
                        } else {
                            String name = file.getName();
                            if (FileUtils.isSubtitleFile(name)) {
                                list.add(file);
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            Logger.logException(logTag, e);
        }
        return list;
    }

    public SubtitleBrowserDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = FrameLayout.inflate(getContext(), R.layout.dialog_subtitle_download, this);
        // The reused download layout carries a progress bar and a close button that this dialog
        // does not use.
        view.findViewById(R.id.id_progress_bar).setVisibility(GONE);

        subtitleList = view.findViewById(R.id.lstSubDownloads);
        subtitleList.setFocusable(true);

        doneButton = view.findViewById(R.id.btn_tv_sub_download);
        doneButton.setText(R.string.txt_done);
        ((TextView)view.findViewById(R.id.tvTitleSubDownloads)).setText(R.string.txt_subtitle_search);
        if (DeviceUtil.isTvDevice()) {
            doneButton.setBackgroundResource(R.drawable.drawable_btn_selection);
            view.findViewById(R.id.btn_tv_sub_download_close).setBackgroundResource(R.drawable.drawable_btn_selection);
        }
        doneButton.setOnClickListener(this);

        view.findViewById(R.id.btn_tv_sub_download_close).setVisibility(GONE);


        //initially hide it
        setVisibility(GONE);

        // Runs in the constructor, so the folder list reflects the preference as it was at
        // construction time only.
        loadSubtitleFiles();

        // This reports the path of a chosen row to the host. It is not set as the list's selection
        // listener, as the D-pad moving over a row does not choose it.
        final AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Logger.log(1, logTag , "Position:" + position);
                try {
                    if(host != null) {
                        // files and the adapter rows share an order, so the row at position is
                        // files.get(position). A bad index is caught and logged below.
                        String path = files.get(position).getPath();
                        host.onPathSelected(path);
                    }
                } catch (Exception e) {
                    Logger.logException(logTag, e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        // A tap on a touch screen, or the D-pad's centre key on a highlighted row, is an item click.
        subtitleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectListener.onItemSelected(adapterView, view, position, id);
            }
        });
    }

    private void loadSubtitleFiles() {
        final ArrayList<String> values = new ArrayList<String>();
        final String path = AppPreferences.getSearchSubDirectories();
        // With no preference set, no adapter is attached and the list stays empty. Otherwise the
        // value is split on commas without trimming, so "/a,/b" scans /a and /b, while "/a, /b"
        // looks for a folder named " /b".
        if(path != null && !path.isEmpty()) {
            String[] folders = path.split(",");

            for (String folder : folders) {
                files.addAll(scanFolder(folder));
            }

            // Names are added in the order of files, which is what lets a clicked position be read
            // back from files.
            for (File f : files) {
                values.add(f.getName());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.single_item_radio_button, values);
            subtitleList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            subtitleList.requestFocus();
        }
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public void hide() {
        if(getVisibility() != GONE) {
            setVisibility(GONE);
        }
        clearFocus();
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
        // Any other activity leaves host null, so row clicks are logged but reported nowhere.
        if(activity instanceof MenuSelectListener) {
            this.host = (MenuSelectListener) this.activity;
        }
    }

    @Override
    public void show() {
        if(getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            bringToFront();//make it on the highest level
            Logger.log(0, logTag, "Showing subtitle browser");
        }
        doneButton.requestFocus();//set default focus
    }

    @Override
    public void onClick(View view) {
        // The Done button is the only view registered with this listener, so any click hides the
        // dialog.
        hide();
    }
}
