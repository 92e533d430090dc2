/*
 * Stand-in for the native player behind DiMEGstPlayer (the c++_shared, gstreamer_android and
 * player3d libraries that AVVideoPlaybackActivity loads): a Robolectric shadow of its nat*
 * methods, registered in src/test/resources/robolectric.properties. It renders nothing; it keeps
 * what it is given and calls back the way the Java side expects. Its rules:
 * - Times are native units (ns). Duration: one millisecond of media per byte of the file the URI
 *   names ("file://" or a plain path); 0 (unknown) for "appsrc://" and anything without a size.
 * - Callbacks are posted to the main looper, as the native threads hand them over to the UI;
 *   tests run them with shadowOf(getMainLooper()).idle(). Nothing is posted after destroy.
 * - prepare reports the duration, position 0, then state 2 (PAUSED); for "appsrc://" it first
 *   asks for data with onStartFeed(0). play reports 3 (PLAYING) and then moves the position one
 *   second (times the rate) per second of looper time, ending with onEOS at a known duration;
 *   pause reports 2; stop reports 0 (READY); seek reports the position, then onSeekDone.
 * - Bytes handed to FeedData are appended, in arrival order, to fed(). A restart of the byte
 *   stream (seekData) is for the Java side to drive; this player never asks for one.
 * - Subtitle tracks: one, named by the file name of the subtitle URI given, none without one.
 *   Audio tracks: one, whose language it cannot know (it reads no container), so null.
 */
package com.valrevio.dimension.stubs;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.valrevio.dimension.player.DiMEGstPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(value = DiMEGstPlayer.class, isInAndroidSdk = false)
public class ShadowDiMEGstPlayer {
    private static final long MS = 1000000L;
    private static ShadowDiMEGstPlayer latest;

    @RealObject private DiMEGstPlayer player;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream fed = new ByteArrayOutputStream();
    private String uri;
    private String subUri;
    private Surface surface;
    private int state = 5;
    private long position;
    private long duration;
    private double rate = 1.0;
    private long avSync;
    private long subSync;
    private boolean aspect;
    private boolean subtitleOn = true;
    private boolean textSubSink;
    private int audioIndex = -1;
    private int subtitleIndex;
    private int mvcInput;
    private int mvcOutput;
    private Boolean videoSw;
    private Boolean audioSw;
    private boolean destroyed;

    public ShadowDiMEGstPlayer() {
        latest = this;
    }

    /** The shadow of the most recently created player. */
    public static ShadowDiMEGstPlayer latest() {
        return latest;
    }

    @Resetter
    public static void reset() {
        latest = null;
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (!destroyed) r.run();
        });
    }

    private void setState(int s) {
        state = s;
        post(() -> player.onStateChanged(s));
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (destroyed || state != 3) return;
            position += (long) (1000 * MS * rate);
            if (duration > 0 && position >= duration) {
                position = duration;
                player.onPositionUpdated(position);
                player.onEOS();
                return;
            }
            player.onPositionUpdated(position);
            main.postDelayed(this, 1000);
        }
    };

    @Implementation
    protected static int natPlayerInit() {
        return 0;
    }

    @Implementation
    protected void natPlayerSetUri(String u) {
        uri = u;
        state = 4;
    }

    @Implementation
    protected void natSetSurface(Surface s) {
        surface = s;
    }

    @Implementation
    protected void natPlayerPrepare() {
        String path = uri == null ? "" : uri.startsWith("file://") ? uri.substring(7) : uri;
        duration = new File(path).length() * MS;
        if (uri != null && uri.startsWith("appsrc://")) post(() -> player.onStartFeed(0));
        post(() -> player.onDurationChanged(duration));
        post(() -> player.onPositionUpdated(position));
        setState(2);
    }

    @Implementation
    protected void natPlayerPlay() {
        main.removeCallbacks(tick);
        setState(3);
        main.postDelayed(tick, 1000);
    }

    @Implementation
    protected void natPlayerPause() {
        main.removeCallbacks(tick);
        setState(2);
    }

    @Implementation
    protected void natPlayerStop() {
        main.removeCallbacks(tick);
        position = 0;
        setState(0);
    }

    @Implementation
    protected void natPlayerDestroy() {
        main.removeCallbacks(tick);
        destroyed = true;
    }

    @Implementation
    protected void natPlayerSeek(long pos) {
        position = pos;
        post(() -> player.onPositionUpdated(pos));
        post(() -> player.onSeekDone());
    }

    @Implementation
    protected void natPlayerFeedData(byte[] data, int length) {
        synchronized (fed) {
            fed.write(data, 0, length);
        }
    }

    @Implementation
    protected void natPlayerSetDecodersType(boolean video, boolean audio) {
        videoSw = video;
        audioSw = audio;
    }

    @Implementation
    protected void natPlayerSetSubUri(String u) {
        subUri = u;
    }

    @Implementation
    protected int natPlayerGetSubtitleTrackCount() {
        return subUri == null ? 0 : 1;
    }

    @Implementation
    protected String natPlayerGetSubtitleLanguage(int i) {
        return subUri == null || i != 0 ? null : subUri.substring(subUri.lastIndexOf('/') + 1);
    }

    @Implementation
    protected int natPlayerGetCurrentSubtitleIndex() {
        return subtitleIndex;
    }

    @Implementation
    protected void natPlayerSetCurrentSubtitleIndex(int i) {
        subtitleIndex = i;
    }

    @Implementation
    protected String natPlayerGetCurrentSubtitleName() {
        return natPlayerGetSubtitleLanguage(subtitleIndex);
    }

    @Implementation
    protected void natPlayerEnableSubtitle(boolean on) {
        subtitleOn = on;
    }

    @Implementation
    protected void natPlayerSetSubtitleSink(boolean on) {
        textSubSink = on;
    }

    @Implementation
    protected int natPlayerGetAudioTrackCount() {
        return uri == null ? 0 : 1;
    }

    @Implementation
    protected String natPlayerGetAudioLanguage(int i) {
        return null;
    }

    @Implementation
    protected int natPlayerGetCurrentAudioIndex() {
        return audioIndex;
    }

    @Implementation
    protected void natPlayerSetCurrentAudioIndex(int i) {
        audioIndex = i;
    }

    @Implementation
    protected String natPlayerGetTitle() {
        return uri == null ? null : uri.substring(uri.lastIndexOf('/') + 1);
    }

    @Implementation
    protected long natPlayerGetAVSync() {
        return avSync;
    }

    @Implementation
    protected void natPlayerSetAVSync(long v) {
        avSync = v;
    }

    @Implementation
    protected long natPlayerGetSubSync() {
        return subSync;
    }

    @Implementation
    protected void natPlayerSetSubSync(long v) {
        subSync = v;
    }

    @Implementation
    protected boolean natPlayerGetAspectRatio() {
        return aspect;
    }

    @Implementation
    protected void natPlayerSetAspectRatio(boolean v) {
        aspect = v;
    }

    @Implementation
    protected void natPlayerSetPlaybackRate(double r) {
        rate = r;
    }

    @Implementation
    protected void natPlayerSetMVCInput(int v) {
        mvcInput = v;
    }

    @Implementation
    protected void natPlayerSetMVCOutput(int v) {
        mvcOutput = v;
    }

    public DiMEGstPlayer player() { return player; }
    public String uri() { return uri; }
    public String subtitleUri() { return subUri; }
    public Surface surface() { return surface; }
    /** The last native state code (0 READY .. 3 PLAYING, 4 READY, 5 NONE). */
    public int state() { return state; }
    public long positionMs() { return position / MS; }
    public double rate() { return rate; }
    public long avSync() { return avSync; }
    public boolean aspect() { return aspect; }
    public boolean subtitleOn() { return subtitleOn; }
    public boolean textSubSink() { return textSubSink; }
    public int audioIndex() { return audioIndex; }
    public int subtitleIndex() { return subtitleIndex; }
    public int mvcInput() { return mvcInput; }
    public int mvcOutput() { return mvcOutput; }
    /** The decoder types last asked for, video then audio (true: software); null before any. */
    public Boolean[] decoders() { return new Boolean[] {videoSw, audioSw}; }
    public boolean destroyed() { return destroyed; }

    /** The bytes FeedData handed over so far, in order. */
    public byte[] fed() {
        synchronized (fed) {
            return fed.toByteArray();
        }
    }
}
