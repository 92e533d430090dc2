/*
 * A hidden-by-default overlay that searches online for subtitles matching the current media path,
 * lists the results, and downloads the chosen one into the subtitles directory before handing it
 * to the player. show() starts a SubtitleSearchTask for the path held by PathHolder, with this
 * object as its listener. onSearchResults then rebuilds results and the list rows on the UI thread
 * in matching order, so the checked row's position indexes results. The Download button checks
 * write permission, creates the target file and starts a SubtitleDownloader, whose
 * onDownloadComplete sets the file as the player's subtitle. showMessage and onTaskFinished show
 * and hide the progress view.
 */
package com.valrevio.dimension.dialog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valrevio.dimension.R;
import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.common.FileUtils;
import com.valrevio.dimension.common.PathHolder;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.subtitle.SubtitleDownloader;
import com.valrevio.dimension.subtitle.SubtitleInfo;
import com.valrevio.dimension.subtitle.SubtitleListener;
import com.valrevio.dimension.subtitle.SubtitleSearchTask;
import com.valrevio.dimension.util.DeviceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SubtitleDownloadDialog extends DialogBaseView implements View.OnClickListener, SubtitleListener {

    private Button downloadButton;
    private View progressView;
    private ListView resultList;
    private SubtitleSearchTask searchTask;
    /**
     * Null until the first search results arrive. A Download click before then throws inside the
     * try in onClick and is only logged.
     */
    private ArrayList<SubtitleInfo> results = null;

    private static String logTag = "AV/DialogSubtitleDownload";

    public SubtitleDownloadDialog(Context context) {
        super(context);
        initView();
    }
    private void initView() {
        View view = FrameLayout.inflate(getContext(), R.layout.dialog_subtitle_download, this);
        progressView = view.findViewById(R.id.id_progress_bar);
        progressView.setVisibility(GONE);

        resultList = view.findViewById(R.id.lstSubDownloads);
        downloadButton = view.findViewById(R.id.btn_tv_sub_download);
        if (DeviceUtil.isTvDevice()) {
            downloadButton.setBackgroundResource(R.drawable.drawable_btn_selection);
            view.findViewById(R.id.btn_tv_sub_download_close).setBackgroundResource(R.drawable.drawable_btn_selection);
        }
        downloadButton.setOnClickListener(this);
        view.findViewById(R.id.btn_tv_sub_download_close).setOnClickListener(this);

        //initially hide it
        setVisibility(GONE);
    }

    private void downloadSubtitle(SubtitleInfo info) {
        if(info != null) {
            try {
                String link = info.getDownloadLink();
                String format = info.getFormat();
                String data_dir = FileUtils.getSubtitlesDirectory();
                StringBuilder builder = new StringBuilder();

                String path = PathHolder.getInstance().getPath();
                // The file name is the media path with its last extension removed, followed by the
                // result's format: media "clip.mp4" with format "srt" gives the subtitles
                // directory plus "/clip.srt". A dot at index 0 is not treated as an extension, so
                // ".hidden" stays whole.
                String file_name = path.lastIndexOf(".") > 0 ? path.substring(0, path.lastIndexOf(".")) : path;
                String subFileString = builder.append(data_dir.concat("/").concat(file_name).concat(".").concat(format)).toString();

                Logger.log(1, logTag, subFileString);
                // Opening and closing the stream creates the target file empty, or truncates one
                // that already exists, before the downloader is given its path and the link.
                FileOutputStream os = new FileOutputStream(new File(subFileString));
                os.close();
                new SubtitleDownloader(this).execute(subFileString, link);
            } catch (Exception e) {
                Logger.logException(logTag, e);
            }
        }
    }

    @Override
    public void onDownloadComplete(String subFileString) {
        Logger.log(1, logTag, "Sub downloaded:" + subFileString);
        player.SetSubtitleUri(subFileString);
    }

    @Override
    public void onSearchResults(Map<String, List<SubtitleInfo>> items) {
        // The rows are built and attached on the activity's UI thread, where Android requires list
        // view changes to happen, rather than on whatever thread delivered the results.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    final ArrayList<SpannableString> values = new ArrayList<>();
                    values.clear();
                    results = new ArrayList<SubtitleInfo>();

                    String prefLanguage = AppPreferences.getLanguageCode();
                    SpannableString ss = null;
                    int front = 0;
                    for (String key : items.keySet()) {
                        List<SubtitleInfo> lst = items.get(key);

                        String iso2Code = key;
                        // Each map key is used as a language code, and the language is named in
                        // itself: key "fr" gives "[ français ]".
                        Locale loc = new Locale(iso2Code);
                        String full_form = "[ " + loc.getDisplayLanguage(loc) + " ]";

                        if (lst.size() > 0) {
                            // The header shows the first entry's format for the whole language
                            // group, e.g. "[ English ]   SRT".
                            full_form = full_form.concat("   ").concat(lst.get(0).getFormat().toUpperCase());
                        }

                        for (final SubtitleInfo info : lst) {
                            // An entry whose size is not a plain number of bytes is skipped.
                            if (!info.getSize().matches("[0-9]+")) {
                                continue;
                            }

                            // The size is parsed as bytes: "2048" shows as "2.00 kb".
                            double fSize = Integer.parseInt(info.getSize(), 10);

                            String line = full_form + "   " + String.format("%.2f", fSize / 1024) + " kb";// display in kb
                            ss = new SpannableString(line + "\n" + info.getFileName());
                            int txtColor = context.getResources().getColor(R.color.colorTextHighlight);
                            // Only the header line is coloured and bold; the file name on the
                            // second line keeps the row's default style.
                            ss.setSpan(new ForegroundColorSpan(txtColor), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, line.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (prefLanguage != null && prefLanguage.equals(iso2Code)) {
                                // Preferred-language entries go to the front, in their list's order.
                                values.add(front, ss);
                                // front counts the preferred entries placed so far. With preferred
                                // language "en" and groups fr(A) then en(B, C), the order becomes
                                // B, C, A. values and results are inserted at the same index so
                                // they stay aligned.
                                results.add(front++, info);
                            } else {
                                values.add(ss);
                                results.add(info);
                            }
                        }
                    }
                    ArrayAdapter<SpannableString> adapter = new ArrayAdapter<SpannableString>(getContext(), R.layout.single_item_radio_button, values);
                    resultList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // Pre-checks the first row, so a Download click without a choice uses the top
                    // result, which is a preferred-language one when any exist.
                    resultList.setItemChecked(0, true);
                    resultList.requestFocus();
                } catch (Exception e) {
                    // results that cannot be shown are ignored
                }
            }
        });
    }

    @Override
    public void showMessage(String message) {
        TextView txtView = progressView.findViewById(R.id.tv_download_msg);
        txtView.setText(message);
        progressView.setVisibility(VISIBLE);
    }

    @Override
    public void onTaskFinished() {
        progressView.setVisibility(GONE);
    }

    @Override
    public int getType() {
        return 6;
    }

    @Override
    public void hide() {

        // searchTask is only assigned in show(), so hide() expects show() to have run first. The
        // search is cancelled each time the dialog hides.
        searchTask.cancel(false);

        if(getVisibility() != GONE) {
            setVisibility(GONE);
        }
        clearFocus();
    }

    @Override
    public void show() {
        if(getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            bringToFront();//make it on the highest level
            Logger.log(0, logTag, "Showing subtitle downloader");

            // A new search starts only when the dialog goes from hidden to visible, so calling
            // show() while it is already visible does not repeat it.
            String path = PathHolder.getInstance().getPath();
            searchTask = new SubtitleSearchTask(activity, this);
            searchTask.execute(path);
        }

        downloadButton.requestFocus();//set default focus
    }

    boolean checkWritePermission() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // request the permission
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    112);

            Logger.log(1, logTag, "Have no write permission");
            return false;
        } else {
            Logger.log(1, logTag, "Have write permission");
            // Permission has already been granted
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_tv_sub_download_close:
                hide();
                break;
            case R.id.btn_tv_sub_download:
                try {
                    boolean permitted = checkWritePermission();
                    if(permitted) {
                        // getCheckedItemPosition returns ListView.INVALID_POSITION (-1) when no
                        // row is checked; results.get then throws and the exception is logged.
                        int pos = resultList.getCheckedItemPosition();
                        SubtitleInfo sub = results.get(pos);
                        downloadSubtitle(sub);
                    }
                } catch (Exception e) {
                    Logger.logException(logTag, e);
                }
                break;
            default: break;
        }
    }

}
