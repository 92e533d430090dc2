/*
 * Plays one video full screen through a native GStreamer-based player and handles touch,
 * remote-key and on-screen controls around it. The order of calls matters: onCreate reads and
 * splits the URL, onPostCreate wires the views and surface callback, onResume builds the player
 * once, and surfaceCreated hands it the surface and starts PrepareAsync, after which onPrepared
 * seeks if a resume is pending and plays. Player callbacks mostly post their UI work to the UI
 * thread to refresh the seek bar, time labels, buffering view, subtitles and play icon. On phones,
 * onTouchEvent picks one gestureMode per touch for volume, brightness, seek or unlock. On tablets
 * and TVs alike, a data stream error with the hardware decoder rebuilds the player once with
 * software decoders and resumes at the saved position.
 */
package com.valrevio.dimension.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valrevio.dimension.AVApp;
import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.dialog.DialogBaseView;
import com.valrevio.dimension.dialog.DialogManager;
import com.valrevio.dimension.dialog.GestureInfoDialog;
import com.valrevio.dimension.dialog.MenuSelectListener;
import com.valrevio.dimension.dialog.MessageBoxDialog;
import com.valrevio.dimension.util.DeviceUtil;
import com.valrevio.dimension.player.DiMEGstPlayer;
import com.valrevio.dimension.player.Player;
import com.valrevio.dimension.player.PlayerListener;
import com.valrevio.dimension.player.PlayerState;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.freedesktop.gstreamer.GStreamer;

public class AVVideoPlaybackActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, MenuSelectListener, SeekBar.OnSeekBarChangeListener, SurfaceHolder.Callback, PlayerListener {
    /**
     * Tag passed to every Logger call in this activity.
     */
    private String logTag = "AV/VideoPlaybackActivity";
    // 0: none, 1: volume, 2: brightness, 3: seek, 4: unlock swipe
    private int gestureMode = 0;
    /**
     * Captured once in onResume. onTouchEvent uses its pixel sizes to split the screen into halves
     * and its xdpi to turn drags into centimetres.
     */
    DisplayMetrics displayMetrics = null;
    private MessageBoxDialog msgBox;
    /**
     * The dialog view shown last. showOverlay swaps it and toggles it when the same type is asked
     * for again; back, tap and gestures hide it first before doing anything else.
     */
    private DialogBaseView overlayView = null;
    private ListView listView = null;
    private View focusView = null;
    private View controlsView = null;
    private View titleView = null;
    private View downloadView = null;
    /**
     * Indeterminate spinner shown while the player prepares; hidden on prepare, and also when
     * buffering progress takes over the screen.
     */
    private View prepareProgressBar = null;
    /**
     * Created only on non-TV devices in onResume; onTouchEvent feeds it every event before its own
     * handling.
     */
    private GestureDetector gestureDetector = null;
    /**
     * Volume and brightness readout, also made only on non-TV devices; adjusted values go here and
     * ACTION_UP hides it.
     */
    private GestureInfoDialog hudView = null;
    private ImageButton lockButton = null;
    /**
     * Main-thread handler for hideControlsTask. scheduleHideControls removes any pending post
     * first, so at most one auto-hide is queued.
     */
    private final Handler hideHandler = new Handler();
    /**
     * Keeps onResume from building a second player, wake lock and HUD when the activity resumes
     * again.
     */
    private boolean initialized = false;
    /**
     * Starts true in onCreate. onError sets it false when it rebuilds with software decoders, so
     * that rebuild happens at most once; a later stream error shows the error box instead.
     */
    private boolean hwDecoder;
    /**
     * True once the window brightness has been set up, or once write-settings access is reported;
     * until then adjustBrightness only runs initScreenBrightness.
     */
    private boolean hasWriteSettings = false;
    /**
     * While true, taps are swallowed and swipes neither seek nor change volume or brightness; a
     * rightward swipe in the top half clears it.
     */
    private boolean locked = false;
    private boolean controlsVisible = false;
    /**
     * Set by a long press so the next key-up does not also run its short-press action; onKeyUp
     * clears it and consumes nothing.
     */
    private boolean ignoreKeyUp = false;
    /**
     * Read from preferences in onResume, each defaulting to true; they switch the matching swipe
     * gestures on or off.
     */
    private boolean swipeVolume, swipeBrightness, swipeSeek;
    /**
     * Gesture area width and height, set on each ACTION_DOWN from the stored display metrics and
     * swapped when the metrics look portrait while landscape is requested.
     */
    private int gestureWidth;
    private int gestureHeight;
    /**
     * Highest STREAM_MUSIC index, used to scale swipe distance into volume steps and volume into a
     * percentage.
     */
    private int maxVolume = 0;
    /**
     * Shared request code for both the settings screen and the runtime permission request; both
     * result callbacks compare against it.
     */
    private int permissionRequestCode = 1;
    /**
     * Smaller screen side in pixels, set only the first time onResume runs. Vertical swipe
     * distances are divided by it, so a full-height swipe on the short side means the whole volume
     * or brightness range.
     */
    private int screenMinSize = 0;
    /**
     * Raw coordinates of the last accepted touch point; -1 means no touch is in progress, which
     * ACTION_UP restores.
     */
    private float lastTouchY = -1;
    private float lastTouchX = -1;
    /**
     * Position in milliseconds picked by a horizontal swipe; it is only sought on ACTION_UP and
     * reset to 0 on each ACTION_DOWN.
     */
    private long seekTarget = 0;
    private AVVideoSurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private TextView seekInfoView;
    private AVPlaybackSeekbar seekBar;
    private AudioManager audioManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Volume as a float so fractional swipe steps add up between moves; reloaded from the stream
     * on each ACTION_DOWN.
     */
    private float startVolume = 0;
    /**
     * Intent URL as given; parseVideoPath splits it into videoTitle (file name without extension)
     * and videoDir (local folder, or null for other schemes).
     */
    private String videoUri = null;
    private String videoTitle = null;
    private String videoDir = null;
    /**
     * Position saved by onError before the software-decoder rebuild; onPrepared seeks there once
     * pendingSeek is set.
     */
    private long resumePosition;
    private boolean pendingSeek;
    /**
     * Posts clearSubtitleTask so each subtitle line disappears after its own duration.
     */
    private final Handler subtitleHandler = new Handler();
    private Player player = null;
    /**
     * Set true at end of stream and false when the player is prepared.
     */
    private boolean isLoading;

    static {
        // Loads the native libraries in this order before any player or GStreamer call. Failures
        // are only logged, so the class still loads.
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("gstreamer_android");
            System.loadLibrary("player3d");
        } catch (UnsatisfiedLinkError ex) {
            Logger.log(1, "AV/VideoPlaybackActivity", ex.toString());
        } catch (Exception ex) {
            Logger.logException("AV/VideoPlaybackActivity", ex);
        }
    }

    /**
     * Rewind button and key. In trick-play mode the call switches trick play backwards instead of
     * jumping; otherwise it seeks 30 s back, clamped at 0, so at 20000 ms the target -10000
     * becomes 0.
     */
    private void seekBackward() {
        try {
            if (player != null) {
                if (player.IsTrickPlayMode()) player.SetTrickPlay(false);
                else {
                    long current = player.GetCurrentPlayingTime();
                    long seekPos = current - 30000;
                    if (seekPos < 0) seekPos = 0;
                    player.Seek(seekPos);
                }
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    /**
     * Toggles an overlay dialog by type: asking for the type that is already visible just hides
     * it, while any other type hides the current one and shows the new one from DialogManager.
     */
    private void showOverlay(int dialogType) {
        try {
            if (overlayView != null) {
                if (overlayView.getType() == dialogType && overlayView.getVisibility() == View.VISIBLE) {
                    overlayView.hide();
                    return;
                } else {
                    overlayView.hide();
                }
            }
            overlayView = DialogManager.getDialog(dialogType, this);
            // Dialog views that already have a parent were attached and wired earlier. Adding a
            // view that has a parent again throws IllegalStateException. The player is handed on
            // each time, as a rebuild after an error replaces it.
            if (overlayView.getParent() == null) {
                addContentView(overlayView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                overlayView.setActivity(this);
            }
            overlayView.setPlayer(player);
            overlayView.show();
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    /**
     * Fast-forward button and key. In trick-play mode it switches trick play forwards; otherwise
     * it jumps 30 s ahead, but a target at or past the end becomes the end minus 500 ms. With
     * duration 600000 and position 590000, 620000 is replaced by 599500.
     */
    private void seekForward() {
        try {
            if (player != null) {
                if (player.IsTrickPlayMode()) player.SetTrickPlay(true);
                else {
                    long current = player.GetCurrentPlayingTime();
                    long seekPos = current + 30000;
                    // The 500 ms margin keeps the seek just inside the stream rather than on its
                    // last instant.
                    if (seekPos >= player.GetDuration()) seekPos = player.GetDuration() - 500;
                    player.Seek(seekPos);
                }
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    /**
     * Play/pause key and button; with no player it does nothing.
     */
    private void togglePlayPause() {
        try {
            if (player != null) {
                if (player.IsPlaying()) player.Pause();
                else player.Play();
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    /**
     * Flips between landscape and portrait from the current rotation: 0 goes to sensor landscape,
     * 90 and 270 go to sensor portrait, and 180 is left as it is. The requested orientation then
     * stays until changed again, and onTouchEvent reads it to decide whether to swap the gesture
     * width and height.
     */
    private void toggleOrientation() {
        try {
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int rotation = windowManager.getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    /**
     * Seek bar release target in milliseconds, passed on unchanged; the seek bar max is set to the
     * duration in milliseconds, so progress and time match.
     */
    private void seekTo(long milliseconds) {
        try {
            if (player != null) {
                player.Seek(milliseconds);
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    /**
     * Works out a seek position from a horizontal drag but does not seek: it stores seekTarget and
     * shows it as text, and ACTION_UP performs the seek. The jump grows with the fourth power of
     * the drag, so short drags move a few seconds and long ones many minutes, and it is divided by
     * fingerCount.
     */
    private void seekByGesture(int fingerCount, float dragCm, boolean showSeekInfo) {
        if (fingerCount == 0) fingerCount = 1;

        // Drags shorter than 1 cm either way are ignored, so small finger wobble does not start a
        // seek.
        if (Math.abs(dragCm) < 1.0f)
            return;

        // Another gesture (volume, brightness or unlock) already owns this touch, so seeking is
        // refused for the rest of it.
        if (gestureMode != 0 && gestureMode != 3)
            return;

        gestureMode = 3;

        long durationMs = player.GetDuration();
        long currentMs = player.GetCurrentPlayingTime();

        // Jump in ms is 600000 × (dragCm/8)^4 + 3000. A 2 cm drag gives 600000 × 0.0039 + 3000 ≈
        // 5343 ms, 4 cm gives 40500 ms, and 8 cm gives 603000 ms, about ten minutes.
        double jumpMs = 600 * 1000 * Math.pow((dragCm / 8), 4) + 3000;
        double signum = Math.signum(dragCm);
        int seekDuration = (int) (signum * jumpMs);

        // Integer division; with fingerCount 2 a 40500 ms jump becomes 20250 ms.
        seekDuration = seekDuration / fingerCount;

        long positionToSeek = currentMs;
        // Forward targets are capped at the duration and backward ones floored at 0; for example
        // current 10000 and jump -40500 gives 0.
        if (seekDuration > 0) {
            positionToSeek = currentMs + seekDuration;
            if (positionToSeek > durationMs) {
                positionToSeek = durationMs;
            }
        }

        if (seekDuration < 0) {
            positionToSeek = currentMs + seekDuration;
            if (positionToSeek < 0) {
                positionToSeek = 0;
            }
        }

        seekTarget = positionToSeek;

        // The text is only shown once the duration is known, that is, greater than 0.
        if (durationMs > 0) {

            // formatDuration gives text such as "1h 2m 3s "; the timeout argument to showSeekInfo
            // does not hide the view, ACTION_UP does.
            String seekInfo = String.format("%s", formatDuration(seekTarget, true));
            showSeekInfo(seekInfo, 50);
        }
    }

    /**
     * Looks for a subtitle next to the video: it walks the comma-separated directories from
     * preferences followed by the video's own folder, and returns the absolute path of the first
     * readable file whose name starts with videoTitle and that FileUtils accepts as a subtitle. It
     * returns null when nothing matches, no path is known, or an exception occurs.
     */
    private String findSubtitleFile(String url) {
        try {
            Logger.log(1, logTag, "Title:" + videoTitle + " Path:" + videoDir);

            String searchPath = AppPreferences.getSearchSubDirectories();
            if (searchPath == null)
                searchPath = videoDir;
            else
                searchPath = searchPath.concat("," + videoDir);

            Logger.log(1, logTag, "Search path:" + searchPath);

            // Both the preference and videoDir can be null (videoDir is null for non-file URLs),
            // which leaves nothing to search.
            if (searchPath == null || searchPath.isEmpty()) return null;

            String[] searchPaths = searchPath.split(",");
            for (String path : searchPaths) {
                // Skips empty entries, such as those produced by a leading or doubled comma.
                if (path == null || path.isEmpty())
                    continue;

                File dir = new File(path);
                // listFiles returns null for a path that is not a readable directory, so such
                // entries are passed over.
                File[] files = dir.listFiles();

                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.canRead()) {
                            Logger.log(1, logTag, "File:" + file.getAbsolutePath());
                            // A prefix match, so title "movie" also matches "movie.en.srt" or
                            // "movie2.srt"; which one wins depends on listing order.
                            if (file.getName().startsWith(videoTitle) && FileUtils.isSubtitleFile(file.getName())) {
                                Logger.log(1, logTag, "Found:" + file.getAbsolutePath());
                                return file.getAbsolutePath();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
        return null;
    }

    /**
     * Posted to the UI thread because it is reached from player callbacks on other threads.
     */
    private void hideDownloadView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadView != null && downloadView.getVisibility() != View.GONE) {
                    downloadView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Also posted to the UI thread, since onPrepared and showDownloadProgress reach it from
     * callback paths.
     */
    private void hidePrepareProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (prepareProgressBar != null && prepareProgressBar.getVisibility() != View.GONE) {
                    prepareProgressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Prepares swipe brightness. It starts from the window's own override, or 0.6 when the window
     * has none. If the system is in automatic mode it needs write access: without it, it asks for
     * it and returns with hasWriteSettings still false; with it, it switches the system to manual
     * mode. In manual mode with no window override it takes the system value, so 128 of 255 gives
     * about 0.5.
     */
    private void initScreenBrightness() {
        try {
            LayoutParams lp = getWindow().getAttributes();
            float brightness = lp.screenBrightness;
            // BRIGHTNESS_OVERRIDE_NONE means the window follows the system; 0.6 then marks the
            // default so the manual-mode branch below can replace it.
            if (brightness == LayoutParams.BRIGHTNESS_OVERRIDE_NONE) brightness = 0.6f;

            int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);

            if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                if (!DeviceUtil.canWriteSettings(this)) {
                    requestWriteSettings();
                    return;
                } else {
                    // This changes the device-wide setting, not just this window.
                    Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            } else if (brightness == 0.6f) {
                brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
            }
            // Only the window override is applied; adjustBrightness later changes it in steps from
            // this value.
            lp.screenBrightness = brightness;
            getWindow().setAttributes(lp);
            hasWriteSettings = true;
        } catch (Settings.SettingNotFoundException ex) {
            Logger.logException(logTag, ex);
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    /**
     * Changes both the lock icon and the locked flag. The lock button passes true; a rightward
     * swipe in the top half passes false.
     */
    private void updateLockButton(boolean isLocked) {
        lockButton.setImageBitmap(BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), isLocked ? R.mipmap.baseline_lock_white_36 : R.mipmap.baseline_lock_open_white_36));
        locked = isLocked;
    }

    /**
     * Formats a position as "1h 2m 3s " with a trailing space, leaving out zero parts; 3723000
     * gives "1h 2m 3s " and 60000 gives "1m ". The sign comes from positionMSec whatever
     * isNegative is passed, and under one second the result is empty (or just "-").
     */
    static String formatDuration(long positionMSec, boolean isNegative) {
        String Duration = "";

        isNegative = positionMSec < 0;
        positionMSec = Math.abs(positionMSec);

        NumberFormat formatter = DecimalFormat.getInstance(Locale.US);
        ((DecimalFormat) formatter).applyPattern("00");

        if (isNegative) {
            Duration = Duration.concat("-");
        }

        // Milliseconds are truncated, so 1999 ms gives "1s ".
        long seconds = positionMSec / 1000;

        int hours = 0;
        int minutes = 0;


        if (seconds >= 60) {
            minutes = (int) (seconds / 60);
            seconds = seconds % 60;
        }


        if (minutes >= 60) {
            hours = minutes / 60;
            minutes = minutes % 60;
        }

        if (hours > 0) {
            Duration = Duration.concat(hours + "h ");

        }

        if (minutes > 0) {
            Duration = Duration.concat(minutes + "m ");
        }

        if (seconds > 0) {
            Duration = Duration.concat(seconds + "s ");
        }


        return Duration;
    }

    private void hideMessageBox(View v) {
        msgBox.hide();
    }

    /**
     * Applies a vertical swipe step to volume (mode 1) or brightness (mode 2) and does nothing
     * when locked or in seek/unlock modes. onTouchEvent sets the mode only after this call
     * returns, so on the first accepted step the mode is still 0: the overlay is hidden but no
     * change is applied until the next step.
     */
    private void adjustByGesture(final float difference) {
        // If locked, don't process touch event
        if (locked)
            return;

        if (gestureMode == 0 || gestureMode == 1 || gestureMode == 2) {
            // Hide the overlay menu if visible
            if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                overlayView.hide();
            }

            if (gestureMode == 1) {
                // Moving the finger up gives a negative difference, which raises the volume. With
                // screenMinSize 1080, maxVolume 15 and difference -108, the change is +1.5.
                // Fractions add up in startVolume; the volume set is truncated, so 7 + 1.5 sets 8.
                float volumeChange = -((difference / screenMinSize) * maxVolume);
                startVolume += volumeChange;
                int volume = (int) Math.min(Math.max(startVolume, 0), maxVolume);

                if (volumeChange != 0)
                    setVolume(volume);

            } else if (gestureMode == 2) {
                // Upward movement raises brightness in 0..1 units; a 108 px upward step on a 1080
                // px short side adds 0.1.
                float brightnessChange = -difference / screenMinSize;
                adjustBrightness(brightnessChange);
            }
        }
    }

    /**
     * Asks for permission to change system settings. On M and later it opens the system screen for
     * this package, and the answer arrives in onActivityResult; older versions use a runtime
     * permission request answered in onRequestPermissionsResult. Both paths set hasWriteSettings
     * on success.
     */
    private void requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Settings.ACTION_MANAGE_WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
            hasWriteSettings = true;
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            i.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(i, permissionRequestCode);
        } else
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_SETTINGS}, permissionRequestCode);
    }

    /**
     * Empties the subtitle line. onSubtitle cancels and re-posts it with each new line, so only
     * the newest line's timer can clear the text.
     */
    private final Runnable clearSubtitleTask = new Runnable() {
        @Override
        public void run() {
            TextView textView = findViewById(R.id.tvSubtitle);
            textView.setText("");
        }
    };

    /**
     * Cancels any pending auto-hide before posting a new one, so the latest call decides when the
     * controls hide.
     */
    private void scheduleHideControls(int delay) {
        hideHandler.removeCallbacks(hideControlsTask);
        hideHandler.postDelayed(hideControlsTask, delay);
    }

    /**
     * Sets the music volume without the system UI, then sets it again with the system UI if the
     * stream does not report the requested value. It also claims the touch for volume and shows
     * the level as a whole percentage: 8 of 15 gives 53.
     */
    private void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        if (volume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        gestureMode = 1;
        int percent = (volume * 100 / maxVolume);
        hudView.showGesture(GestureInfoDialog.GestureType.VOLUME, String.valueOf(percent));
        Logger.log(4, logTag, "Volume:" + String.valueOf(percent));
    }

    /**
     * Window-only brightness from 0 to 1; it does not touch the system setting.
     */
    private void setWindowBrightness(final float brightness) {
        LayoutParams layout = getWindow().getAttributes();
        layout.screenBrightness = brightness;
        getWindow().setAttributes(layout);
    }

    /**
     * Auto-hide for the title and control bars. It clears controlsVisible so the next tap or
     * centre key shows them again.
     */
    private final Runnable hideControlsTask = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            ViewSlider.hide(titleView, ViewSlider.Direction.TOP);
            ViewSlider.hide(controlsView, ViewSlider.Direction.BOTTOM);
            controlsVisible = false;
        }
    };

    /**
     * Shows the error box (dialog type 11). The view is attached and its buttons wired only the
     * first time it has no parent; later calls just change the text. Positive closes playback
     * through onMsgBoxPositiveClick and negative only hides the box, both run on the UI thread.
     */
    private void showMessageBox(String message) {
        Logger.log(1, logTag, "ShowMessageBox");
        msgBox = (MessageBoxDialog) DialogManager.getDialog(11, getApplicationContext());
        if (msgBox.getParent() == null) {
            getWindow().addContentView(msgBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            msgBox.setActivity(this);
            msgBox.setPlayer(player);
            msgBox.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onMsgBoxPositiveClick(view);
                        }
                    });
                }
            });
            msgBox.setOnNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideMessageBox(view);
                        }
                    });
                }
            });
        }

        msgBox.setMessage(message);
        msgBox.show();

    }

    /**
     * Slides the bars in or out. Callers flip controlsVisible themselves before calling. Showing
     * starts a 5 s auto-hide except on TV devices, where the bars stay until dismissed, and moves
     * focus to the play button for key navigation.
     */
    private void setControlsVisible(boolean visible) {
        if (!visible) {
            ViewSlider.hide(titleView, ViewSlider.Direction.TOP);
            ViewSlider.hide(controlsView, ViewSlider.Direction.BOTTOM);
        } else {
            ViewSlider.show(titleView, ViewSlider.Direction.TOP);
            ViewSlider.show(controlsView, ViewSlider.Direction.BOTTOM);
            if (!DeviceUtil.isTvDevice()) {
                scheduleHideControls(5000);
            }
            findViewById(R.id.btn_video_play).requestFocus();
        }
    }

    /**
     * Like setControlsVisible but lets the caller choose auto-hide. With autoHide false it cancels
     * any pending hide so the bars stay, as at end of stream; controlsVisible is left unchanged.
     */
    private void setControlsShown(boolean show, boolean autoHide) {
        if (!show) {
            ViewSlider.hide(titleView, ViewSlider.Direction.TOP);
            ViewSlider.hide(controlsView, ViewSlider.Direction.BOTTOM);
        } else {
            ViewSlider.show(titleView, ViewSlider.Direction.TOP);
            ViewSlider.show(controlsView, ViewSlider.Direction.BOTTOM);
            if (autoHide) {
                scheduleHideControls(5000);
            } else {
                hideHandler.removeCallbacks(hideControlsTask);
            }
        }
    }

    /**
     * Shows the seek time over the video; it stays until ACTION_UP hides it.
     */
    private void showSeekInfo(String seekInfo, int timeout) {
        seekInfoView.setVisibility(View.VISIBLE);
        seekInfoView.setText(seekInfo);
    }

    private void showPrepareProgress() {
        if (prepareProgressBar != null && prepareProgressBar.getVisibility() != View.VISIBLE) {
            prepareProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stop comes before Destroy, and clearing the field makes later calls and onDestroy skip the
     * player.
     */
    private void releasePlayer() {
        if (player != null) {
            player.Stop();
            player.Destroy();
            player = null;
        }
    }

    /**
     * Applies one brightness step. The first call without hasWriteSettings only runs
     * initScreenBrightness and drops the step. Otherwise the result is kept between 0.01 and 1, so
     * the screen never goes fully dark; 0.5 plus 0.1 gives 0.6, shown as 60.
     */
    private void adjustBrightness(float change) {
        if (!hasWriteSettings) {
            initScreenBrightness();
            return;
        } else {
            float brightness = getWindow().getAttributes().screenBrightness + change;
            brightness = Math.min(Math.max(brightness, 0.01f), 1);
            setWindowBrightness(brightness);
            int percentage = Math.round(brightness * 100);
            hudView.showGesture(GestureInfoDialog.GestureType.BRIGHTNESS, String.valueOf(percentage));
            Logger.log(4, logTag, "Brightness:" + String.valueOf(percentage));
        }
    }

    /**
     * Swaps the prepare spinner for the download bar and writes the percentage, for example "42
     * %".
     */
    private void showDownloadProgress(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hidePrepareProgress();
                if (downloadView != null) {
                    if (downloadView.getVisibility() != View.VISIBLE)
                        downloadView.setVisibility(View.VISIBLE);
                    ProgressBar progressBar = downloadView.findViewById(R.id.downloadProgressBar);
                    progressBar.setProgress(progress);

                    TextView textView = downloadView.findViewById(R.id.tvDownloadProgress);
                    textView.setText(String.valueOf(progress) + " " + "%");

                }
            }
        });
    }

    /**
     * Sets both the seek bar range and the duration label from the same millisecond value, so
     * progress values map directly to positions.
     */
    private void updateDuration(final long duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tView;
                try {
                    seekBar.setMax((int) duration);
                    tView = findViewById(R.id.video_tv_duration);
                    showTime(tView, (int) duration);
                } catch (Exception ex) {
                    Logger.logException(logTag, ex);
                }
            }
        });
    }

    private void parseVideoPath(String videoPath) {
        try {
            int pos = videoPath.lastIndexOf("/");
            if (pos < 0) {
                // Falls back to backslash separators when the path has no forward slash.
                pos = videoPath.lastIndexOf("\\");
            }
            videoTitle = videoPath.substring(pos + 1);
            PathHolder.getInstance().setPath(videoTitle);
            videoTitle = videoTitle.substring(0, videoTitle.lastIndexOf("."));
            videoDir = videoPath.substring(0, pos);
            if (videoDir.startsWith("file://")) {
                videoDir = videoDir.substring(7);
            } else {
                if (videoDir.startsWith("fd://")) {
                    videoDir = videoDir.substring(5);
                } else {
                    videoDir = null;
                }
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    private void updatePlayButton(final boolean play) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageButton btn;
                if (play) {
                    btn = findViewById(R.id.btn_video_play);
                    btn.setImageBitmap(BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), R.mipmap.pause_new));
                } else {
                    btn = findViewById(R.id.btn_video_play);
                    btn.setImageBitmap(BitmapFactory.decodeResource(AVApp.getAppContext().getResources(), R.mipmap.play_new));
                }
            }
        });
    }

    /**
     * Moves the seek bar and current-time label together on the UI thread.
     */
    private void updateProgress(final long position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tView;
                try {
                    seekBar.setProgress((int) position);
                    tView = findViewById(R.id.video_tv_progress);
                    showTime(tView, (int) position);
                } catch (Exception ex) {
                    Logger.logException(logTag, ex);
                }
            }
        });
    }

    /**
     * Uses a date formatter in UTC as a clock, so 3723000 ms shows "01:02:03". The hour field runs
     * from 00 to 23, so 25 hours shows "01:00:00".
     */
    private void showTime(TextView tView, int milliseconds) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateFormatted = formatter.format(new Date(milliseconds));
        tView.setText(dateFormatted);
    }

    @Override
    public void onStateChanged(PlayerState state) {
        // Only the PLAYING state shows the pause icon; every other state shows play.
        updatePlayButton((state == PlayerState.PLAYING));
    }

    @Override
    public void onBuffering(int percentage) {
        // Any value below 100 shows the download view with that percentage; 100 hides it.
        if (percentage != 100)
            showDownloadProgress(percentage);
        else
            hideDownloadView();
        Logger.log(1, logTag, "Buffering:" + percentage);
    }

    /**
     * Shows one subtitle line for the given number of milliseconds. Newlines are turned into <br
     * /> before HTML parsing, because HTML would otherwise fold them into spaces, and the previous
     * clear is cancelled so an earlier timer cannot wipe the new line.
     */
    @Override
    public void onSubtitle(final String subtitle, final long duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    subtitleHandler.removeCallbacks(clearSubtitleTask);
                    Spanned spanned = Html.fromHtml(subtitle.replace("\n", "<br />"));
                    Logger.log(1, logTag, "Subtitle:" + spanned + ":" + duration);
                    TextView textView = findViewById(R.id.tvSubtitle);
                    textView.setText(Html.fromHtml(subtitle.replace("\n", "<br />")));
                    subtitleHandler.postDelayed(clearSubtitleTask, duration);
                } catch (Exception ex) {
                    Logger.logException(logTag, ex);
                }
            }
        });
    }

    @Override
    public void onMediaInfo(String info) {

    }

    @Override
    public void onDurationChanged(long duration) {
        Logger.log(1, logTag, "Playback Duration changed.");
        updateDuration(duration);
    }

    @Override
    public void onItemSelected(int dialogId) {
        showOverlay(dialogId);
    }

    @Override
    public void onPositionUpdated(long position) {
        updateProgress(position);
    }

    /**
     * At end of stream the controls are shown without auto-hide so they stay until the user acts.
     */
    @Override
    public void onEos() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setControlsShown(true, false);
                isLoading = true;
            }
        });
    }

    @Override
    public void onPathSelected(String path) {
        // Applies the subtitle path picked by the user to the current player; with no player it is
        // dropped.
        Logger.log(1, logTag, "Path:" + path);
        if (player != null)
            player.SetSubtitleUri(path);
    }

    /**
     * Handles player errors on the UI thread. Only "Internal data stream error." while the
     * hardware decoder is in use triggers a rebuild; any other message, a second such error, or a
     * failure during the rebuild shows the "Playback Error" box.
     */
    @Override
    public void onError(int errorCode, String message) {
        Logger.log(1, logTag, message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message.equals("Internal data stream error.")) {
                    try {
                        if (hwDecoder) {
                            Logger.log(1, logTag, "Restart using SW decoder.");
                            // Saves the position before stopping so the rebuilt player can resume
                            // there.
                            resumePosition = player.GetCurrentPlayingTime();
                            player.Stop();
                            // The listener is cleared before Destroy so the old player sends no
                            // more callbacks to this activity during teardown.
                            player.SetCallbackListener(null);
                            player.Destroy();
                            // Blocks the UI thread for 200 ms between destroying the old player
                            // and making the new one.
                            Thread.sleep(200);
                            hwDecoder = false;
                            // The new player is set up the same way as in onResume, but with
                            // software decoders, and it is prepared right away because the surface
                            // already exists.
                            player = new DiMEGstPlayer();
                            ((DiMEGstPlayer) player).EnableSwDecoders(true);

                            player.Initialize(AVVideoPlaybackActivity.this);
                            player.SetUri(videoUri);
                            player.SetMVCInput(VideoLauncher.getInstance().getMvcInput());
                            player.SetMVCOutput(VideoLauncher.getInstance().getMvcOutput());
                            String subtitle = findSubtitleFile(videoUri);
                            if (subtitle != null && !subtitle.isEmpty()) {
                                player.SetSubtitleUri("file://" + subtitle);

                            }
                            player.SetCallbackListener(AVVideoPlaybackActivity.this);
                            // If the surface has been destroyed, surfaceHolder is null here; the
                            // exception lands in the catch below and shows the error box.
                            player.SetSurface(surfaceHolder.getSurface());
                            // Tells onPrepared to seek to resumePosition once before playing.
                            pendingSeek = true;
                            showPrepareProgress();
                            player.PrepareAsync();
                        } else
                            showMessageBox("Playback Error");
                    } catch (Exception ex) {
                        Logger.logException(logTag, ex);
                        showMessageBox("Playback Error");
                    }
                } else {
                    showMessageBox("Playback Error");
                    Logger.log(1, logTag, "Error:" + message);
                }
            }
        });
    }

    @Override
    public void onPrepared(boolean prepared) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.log(1, logTag, "Player Prepared:" + String.valueOf(prepared));


                if (prepared) {
                    long duration = player.GetDuration();
                    updateDuration(duration);
                    isLoading = false;
                    if (pendingSeek) {
                        pendingSeek = false;
                        player.Seek(resumePosition);
                    }
                    hidePrepareProgress();
                    player.Play();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == permissionRequestCode && resultCode == RESULT_OK) {
            hasWriteSettings = true;
        }
    }

    @Override
    public void onBackPressed() {
        Logger.log(1, logTag, "onBackPressed Control visible:" + String.valueOf(controlsVisible));
        if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
            overlayView.setVisibility(View.GONE);
        } else {
            if (DeviceUtil.isTvDevice() && controlsVisible) {
                controlsVisible = !controlsVisible;
                setControlsVisible(controlsVisible);
                return;
            }
            Logger.log(1, logTag, "Stopping playback...");
            releasePlayer();
            finish();
            Logger.log(1, logTag, "Playback stopped");
        }
    }

    @Override
    public void onClick(View v) {
        Logger.log(0, logTag, "onClick");
        int id = v.getId();

        int delay = 0;
        switch (id) {
            // The surface gets this click listener only on TV devices; phones use
            // TapGestureListener instead.
            case R.id.video_surface:
                controlsVisible = !controlsVisible;
                setControlsVisible(controlsVisible);
                return;
            case R.id.btn_back:
                releasePlayer();
                finish();
                return;
            case R.id.btn_video_rotate:
                toggleOrientation();
                return;
            case R.id.btn_video_play:
                // On TV, the first press on play only reveals the controls; a press while they are
                // shown toggles playback.
                if (DeviceUtil.isTvDevice()) {
                    if (!controlsVisible) {
                        controlsVisible = !controlsVisible;
                        setControlsVisible(controlsVisible);
                        return;
                    }
                }
                togglePlayPause();
                return;
            case R.id.btn_video_screen:
                if (player != null)
                    player.SetNextScalingMode();
                return;
            case R.id.btn_video_audio:
            case R.id.btn_video_sub:
            case R.id.btn_video_mvc:
            case R.id.tv_btn_options:
                showOverlay((Integer) v.getTag());
                delay = 20;
                break;
            case R.id.btn_video_screen_lock:
                updateLockButton(true);
                delay = 500;
                break;
            case R.id.btn_video_backward:
                seekBackward();
                return;
            case R.id.btn_video_playback_3d:
                showOverlay(2);
                return;
            case R.id.tv_btn_video_forward:
                seekForward();
                return;
            default:
                return;
        }
        scheduleHideControls(delay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // The stored path is cleared first so a name from an earlier video cannot remain if
        // parsing fails.
        PathHolder.getInstance().clearPath();
        setContentView(R.layout.activity_avhandset_video_playback);
        videoUri = getIntent().getStringExtra(ExtraKeys.playbackUrlKey);
        // Without a URL the activity finishes here; Android then goes straight to onDestroy, so
        // onPostCreate and onResume never run.
        if (videoUri == null) {
            finish();
            return;
        }
        parseVideoPath(videoUri);
        Logger.log(1, logTag, "Url:" + videoUri);
        boolean tvDevice = false;
        if (DeviceUtil.isTvDevice())
            tvDevice = true;
        Logger.log(0, logTag, "onCreate");
        initialized = false;
        // Every start tries the hardware decoder first, with no pending resume.
        hwDecoder = true;
        pendingSeek = false;
        resumePosition = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        try {
            DialogManager.clearAll();
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
            if (player != null) {
                player.Stop();
                player.Destroy();
                player = null;
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }

        Logger.log(0, logTag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Uses the list position as the dialog type.
        listView.setVisibility(View.GONE);
        showOverlay(position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Logger.log(1, logTag, "onKeyLongPress" + KeyEvent.keyCodeToString(keyCode));
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (player != null) {
                player.SetTrickPlay(true);
            }
            ignoreKeyUp = true;
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (player != null) {
                player.SetTrickPlay(false);
            }
            ignoreKeyUp = true;
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (ignoreKeyUp) {
            ignoreKeyUp = false;
            return false;
        }
        Logger.log(1, logTag, "onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            controlsVisible = !controlsVisible;
            setControlsVisible(controlsVisible);
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && controlsVisible) {
            if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                overlayView.setVisibility(View.GONE);
                return true;

            }
            if (controlsVisible) {
                controlsVisible = !controlsVisible;
                setControlsVisible(controlsVisible);
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlayPause();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            showOverlay(7);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            seekForward();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            seekBackward();
            return true;
        } else {
            Logger.log(1, logTag, "Key:" + KeyEvent.keyCodeToString(keyCode));
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onLongClick(View v) {
        Logger.log(1, logTag, "OnLongClick Called.");
        int id = v.getId();
        if (id == R.id.tv_btn_video_forward) {
            player.SetTrickPlay(true);
            Logger.log(1, logTag, "OnLongClick Forward Called.");
            ignoreKeyUp = true;
            return true;
        } else if (id == R.id.btn_video_backward) {
            player.SetTrickPlay(false);
            Logger.log(1, logTag, "OnLongClick Backward Called.");
            ignoreKeyUp = true;
            return true;
        }
        return false;
    }

    public void onMsgBoxPositiveClick(View view) {
        // The listener is detached before release so the player's shutdown does not call back into
        // a closing activity.
        player.SetCallbackListener(null);
        releasePlayer();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null)
            player.Pause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        try {
            GStreamer.init(this);
        } catch (Exception e) {
            finish();
        }

        // Surface clicks toggle the bars only on TV devices; on phones taps go through the gesture
        // detector in onTouchEvent.
        if (DeviceUtil.isTvDevice()) {
            findViewById(R.id.video_surface).setOnClickListener(this);
            Logger.log(1, logTag, "Device is TV");
        }
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_video_play).setOnClickListener(this);
        findViewById(R.id.btn_video_audio).setOnClickListener(this);
        findViewById(R.id.btn_video_sub).setOnClickListener(this);
        findViewById(R.id.btn_video_mvc).setOnClickListener(this);
        findViewById(R.id.btn_video_backward).setOnClickListener(this);
        findViewById(R.id.btn_video_backward).setOnLongClickListener(this);
        findViewById(R.id.tv_btn_video_forward).setOnClickListener(this);
        findViewById(R.id.tv_btn_video_forward).setOnLongClickListener(this);
        findViewById(R.id.btn_video_rotate).setOnClickListener(this);
        findViewById(R.id.btn_video_screen).setOnClickListener(this);
        findViewById(R.id.tv_btn_options).setOnClickListener(this);
        findViewById(R.id.btn_video_screen_lock).setOnClickListener(this);
        findViewById(R.id.btn_video_playback_3d).setOnClickListener(this);

        // On TV the focusable background is applied to every button. The seek and options buttons
        // are shown, while rotate, lock, back and the playback_3d button are hidden.
        if (DeviceUtil.isTvDevice()) {
            findViewById(R.id.btn_back).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_play).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_audio).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_sub).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_mvc).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_backward).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.tv_btn_video_forward).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_rotate).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_screen).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.tv_btn_options).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_screen_lock).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_playback_3d).setBackgroundResource(R.drawable.drawable_playback_btn);
            findViewById(R.id.btn_video_backward).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_btn_video_forward).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_btn_options).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_video_rotate).setVisibility(View.GONE);
            findViewById(R.id.btn_video_screen_lock).setVisibility(View.GONE);
            findViewById(R.id.btn_back).setVisibility(View.GONE);
            findViewById(R.id.btn_video_playback_3d).setVisibility(View.GONE);
        }

        // The tags are the dialog types that onClick passes to showOverlay: 0 audio, 1 subtitles,
        // 2 MVC and 7 options.
        findViewById(R.id.btn_video_audio).setTag(0);
        findViewById(R.id.btn_video_sub).setTag(1);
        findViewById(R.id.btn_video_mvc).setTag(2);
        findViewById(R.id.tv_btn_options).setTag(7);

        TextView tvTitle = findViewById(R.id.txtTitle);
        tvTitle.setText(videoTitle);

        controlsView = findViewById(R.id.video_playback_ctrl_view);
        titleView = findViewById(R.id.video_playback_title_view);
        downloadView = findViewById(R.id.downloadView);
        downloadView.setVisibility(View.GONE);

        prepareProgressBar = findViewById(R.id.prepareProgressBar);
        prepareProgressBar.setVisibility(View.GONE);

        lockButton = findViewById(R.id.btn_video_screen_lock);
        seekInfoView = findViewById(R.id.seek_textinfo);
        seekBar = findViewById(R.id.playbackSeekBar);
        seekBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.tv_btn_options).setVisibility(View.VISIBLE);
        surfaceView = findViewById(R.id.video_surface);

        surfaceHolder = surfaceView.getHolder();
        // From here surface events drive preparing. surfaceCreated only prepares if a player
        // exists, so the player built in onResume must be there by the time the surface is
        // created.
        surfaceHolder.addCallback(this);

        findViewById(R.id.btn_video_play).requestFocus();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode == permissionRequestCode) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Logger.log(0, logTag, "Permission granted");
            hasWriteSettings = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log(0, logTag, "onResume");

        if (focusView != null)
            focusView.requestFocus();

        if (!initialized) {
            audioManager = (AudioManager) AVApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            PowerManager powerManager = (PowerManager) AVApp.getAppContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, logTag);
            // Acquired without a timeout and released only in onDestroy.
            wakeLock.acquire();

            displayMetrics = new DisplayMetrics();
            WindowManager wm = getWindowManager();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            // Computed once, from the metrics taken in whatever orientation the first resume had.
            if (screenMinSize == 0)
                screenMinSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

            if (!DeviceUtil.isTvDevice()) {
                gestureDetector = new GestureDetector(this, new TapGestureListener());
                locked = false;

                swipeVolume = AppPreferences.getBoolean(GestureKeys.volumeKey, true);
                swipeBrightness = AppPreferences.getBoolean(GestureKeys.brightnessKey, true);
                swipeSeek = AppPreferences.getBoolean(GestureKeys.seekKey, true);
                boolean screenLock = AppPreferences.getBoolean(GestureKeys.screenLockKey, true);
                // When the screen-lock preference is off, the lock button is hidden, so locking is
                // only reachable while it is enabled.
                if (!screenLock) lockButton.setVisibility(View.GONE);

                hudView = new GestureInfoDialog(getApplicationContext());
                addContentView(hudView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                hudView.setActivity(this);
            }

            player = new DiMEGstPlayer();

            player.Initialize(this);
            player.SetCallbackListener(this);
            player.SetUri(videoUri);
            player.SetMVCInput(VideoLauncher.getInstance().getMvcInput());
            player.SetMVCOutput(VideoLauncher.getInstance().getMvcOutput());
            String subtitle = findSubtitleFile(videoUri);
            if (subtitle != null && !subtitle.isEmpty()) {
                player.SetSubtitleUri("file://" + subtitle);
            }
            initialized = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log(0, logTag, "onStart");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.log(1, logTag, "onStopTrackTouch");
        int progress = seekBar.getProgress();
        seekTo(progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event))
            return true;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:

                // The starting volume is reloaded from the stream on each touch so swipe steps
                // build on the real current value.
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                gestureMode = 0;
                lastTouchY = event.getRawY();
                lastTouchX = event.getRawX();

                // The metrics were captured once; if they read portrait while landscape is
                // requested, width and height are swapped so the halves match what the user sees.
                if (displayMetrics.heightPixels > displayMetrics.widthPixels && getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                    gestureWidth = displayMetrics.heightPixels;
                    gestureHeight = displayMetrics.widthPixels;


                } else {
                    gestureWidth = displayMetrics.widthPixels;
                    gestureHeight = displayMetrics.heightPixels;
                }
                seekTarget = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX();
                float y = event.getRawY();
                if (lastTouchY != y || lastTouchX != x) {
                    float difference = 0;
                    float diffInX = 0;
                    // With no earlier point both differences are 0, so the slope below is NaN; NaN
                    // is not greater than 2, so the horizontal branch runs with a 0 cm drag and
                    // changes nothing.
                    if (lastTouchX == -1 || lastTouchY == -1) {
                        difference = 0;
                        diffInX = 0;
                    } else {
                        difference = event.getRawY() - lastTouchY;
                        diffInX = event.getRawX() - lastTouchX;
                    }

                    // Steepness of the movement: dx 30 with dy 90 gives 3, which counts as
                    // vertical; a pure vertical move gives infinity.
                    float slope = Math.abs((difference / diffInX));
                    // horizontal movement in centimetres
                    float xdpi = (displayMetrics.xdpi);
                    float dragInches = diffInX / xdpi;
                    // Converts pixels to centimetres with the horizontal dpi; 400 px at 400 dpi is
                    // one inch, 2.54 cm.
                    float dragCm = dragInches * 2.54f;

                    // Once a seek has started it stays horizontal even if the finger turns steep,
                    // so the seek is not cut short.
                    if (gestureMode == 3 || !(slope > 2)) {

                        // gesture is horizontal
                        if ((int) lastTouchY < gestureHeight / 2) {
                            // Only a rightward drag of more than 1 cm in the top half unlocks and
                            // shows the bars; leftward drags there do nothing.
                            if (dragCm > 1) {
                                gestureMode = 4;

                                updateLockButton(false);
                                setControlsVisible(true);

                            }
                        } else {

                            // Bottom half: a drag of more than 1 cm either way seeks, unless the
                            // screen is locked or swipe seek is turned off.
                            if (swipeSeek && (dragCm < -1 || dragCm > 1)) {
                                Logger.log(0, logTag, "Do Seek. Gesture:" + dragCm);
                                if (locked)
                                    return true;
                                // The horizontal branch never updates lastTouchX/Y, so dragCm is the
                                // whole distance from touch-down. The seek target is recomputed
                                // from the current position on every move rather than added up.
                                // The truncated slope is passed as fingerCount, and a slope below
                                // 1 becomes 0, which seekByGesture treats as 1.
                                seekByGesture((int) slope, dragCm, false);
                                gestureMode = 3;
                            }
                        }
                    } else {
                        // Vertical steps under 5% of the short side are ignored (54 px on a 1080
                        // px side). lastTouch is not moved, so slow drags still add up until they
                        // pass the threshold.
                        if (Math.abs(difference / screenMinSize) < 0.05) {
                            return false;
                        }
                        // Moving the reference point makes each accepted difference a step from
                        // the last applied point rather than from touch-down.
                        lastTouchY = event.getRawY();
                        lastTouchX = event.getRawX();

                        // Right half is volume and left half is brightness, each unless turned
                        // off. A touch exactly on the centre line does neither.
                        if (swipeVolume && (int) lastTouchX > gestureWidth / 2) {
                            Logger.log(0, logTag, "Show Volume Info");
                            adjustByGesture(difference);
                            gestureMode = 1;
                        } else if (swipeBrightness && (int) lastTouchX < gestureWidth / 2) {
                            Logger.log(0, logTag, "Show Brightness Info");
                            adjustByGesture(difference);
                            gestureMode = 2;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releasing the finger finishes the gesture: the HUD goes away after volume or
                // brightness, and a seek gesture performs the single seek to seekTarget.
                if (gestureMode == 1 || gestureMode == 2) {
                    hudView.hide();
                }

                if (gestureMode == 3) {
                    seekInfoView.setVisibility(View.GONE);
                    player.Seek(seekTarget);
                    seekTarget = 0;
                }
                // Back to "no touch" so a stray move before the next down gives a zero step.
                lastTouchX = -1;
                lastTouchY = -1;
                break;
            default:
                break;
        }
        // Returns false even after handling a move.
        return false;

    }

    /**
     * Tap handling for phones. Double taps are swallowed, and a confirmed single tap is ignored
     * while locked, closes an open overlay first, and otherwise toggles the control bars.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (locked)
                return true;

            // If Overlay menu is opened, tap to close that one first
            if (overlayView != null && overlayView.getVisibility() == View.VISIBLE) {
                overlayView.hide();
                return true;
            }
            Logger.log(0, logTag, "Screen clicked");

            controlsVisible = !controlsVisible;
            setControlsVisible(controlsVisible);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Logger.log(0, logTag, "onUserLeaveHint");
        releasePlayer();
        finish();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceHolder = holder;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        try {
            if (player != null) {
                player.SetSurface(holder.getSurface());
                showPrepareProgress();
                player.PrepareAsync();
            }
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            if (player != null) player.Pause();
            surfaceHolder = null;
        } catch (Exception ex) {
            Logger.logException(logTag, ex);
        }
    }
}
