/*
 * Connects the Player interface to a native playback engine through JNI calls, and passes engine
 * events (state, position, duration, buffering, errors, subtitles, media info) to one
 * PlayerListener. Native times are TIME_DIVIDER times finer than the times exchanged with callers:
 * getters and listener calls divide, and Seek multiplies. A state report reaches the listener only
 * when it matches the state that PrepareAsync, Pause or Play last requested, so those calls set
 * mPendingState before calling native code. For URIs with the SMB prefix, an SmbDownloader reads
 * the file and onData pushes its bytes to the engine, while onStartFeed, seekData and onSeekDone
 * steer the downloader. Trick play runs a background thread that reports stepped positions while
 * native playback is paused.
 */
package com.valrevio.dimension.player;

import android.content.Context;
import android.view.Surface;

import app.smb.stream.SmbCallback;
import app.smb.stream.SmbDownloader;

import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.network.SmbCredentialStore;
import com.valrevio.dimension.common.ExtraKeys;
import com.valrevio.dimension.common.AppPreferences;

public class DiMEGstPlayer implements Player, SmbCallback {
    /**
     * Scale between native time and caller time; for example, a native duration of 7_200_000_000
     * is reported as 7200.
     */
    private static long TIME_DIVIDER = 1000000L;
    private String TAG = "AV/DiMEGstPlayer";
    /**
     * Set only by SetUri for SMB URIs and null for any other source; every downloader-related
     * callback checks for null, so they do nothing for other sources.
     */
    private SmbDownloader mSmbDownloader = null;
    private boolean mCallbackLocked;
    private boolean mClosed;
    private Context mContext = null;
    private boolean mIsLandscape;
    private long mLastUserInteraction;
    private PlayerListener mListener;
    /**
     * True from PrepareAsync until the first PAUSED report, which becomes onPrepared instead of
     * onStateChanged.
     */
    private boolean mPrepareAsyncInProgress;
    /**
     * Last position in native units, written by onPositionUpdated, including the trick thread's
     * stepped positions; it is the start point of a new trick run.
     */
    private long mProgress;
    private boolean mStaticOrientation;

    /**
     * Static, so the values are shared by every instance; the getters return the last value set,
     * or these defaults, without asking the engine.
     */
    private static int mMvcOutput = 1;
    private static int mSBS = 4;

    private Surface mSurface;
    private String mTitle;
    private String mUri;
    private String mPlaybackUri;
    private String mSubUri;

    /**
     * Stays 0 until onDurationChanged runs, so a trick run started before then ends on its first
     * step: from 0, forward gives 10_000_000_000, which exceeds 0.
     */
    private long mDuration;
    private long mCurrentTime = 0L;
    /**
     * mCurrentState follows every mapped report; mPendingState is the state last requested and is
     * reset to NONE once a matching report is forwarded, so repeated or unrequested reports are
     * not forwarded.
     */
    private PlayerState mCurrentState = PlayerState.NONE;
    private PlayerState mPendingState = PlayerState.NONE;
    /**
     * onCrash reports errors only while this is true, that is, after a successful Initialize and
     * before Destroy.
     */
    private boolean mInitialized = false;
    private boolean mUserForcedSwDecoder = false;

    /**
     * Read by the trick thread's loop; it stays true after the thread ends on its own.
     */
    private boolean mTrickMode = false;
    private TrickPlayThread mTrickPlayThread = null;

    /**
     * Reports a position that moves by 10000 caller units per step, so the listener sees the
     * position change while the engine is paused; Play then seeks the engine to the last reported
     * position.
     */
    class TrickPlayThread extends Thread {
        private boolean forward = true;
        /**
         * Sleep multiplier: 4 at start, lowered by decreaseDelay to no less than 1.
         */
        int stepDelay = 4;
        /**
         * Native units, starting from mProgress when the thread is created.
         */
        long position = 0;

        public TrickPlayThread(long pos, boolean direction) {
            position = pos;
            stepDelay = 4;
            forward = direction;
        }

        public boolean isForward() {
            return forward;
        }

        public void setForward(boolean direction) {
            forward = direction;
        }

        /**
         * Each call before the floor shortens the sleep by 100 ms, so three calls take it from 400
         * ms to 100 ms.
         */
        public void decreaseDelay() {
            if (stepDelay > 1) {
                stepDelay--;
            }
        }

        @Override
        public void run() {
            // Stops when Play or Stop clears mTrickMode, when an interrupt breaks the sleep, or
            // when the position leaves 0..mDuration.
            while (mTrickMode) {
                try {
                    if (!forward) {
                        // 10000 × TIME_DIVIDER is 10_000_000_000 native units, or 10000 in caller
                        // time.
                        position -= TIME_DIVIDER * 10000L;
                    } else {
                        position += TIME_DIVIDER * 10000L;
                    }
                    // Bounds are inclusive: with mDuration 30_000_000_000 and a forward run from
                    // 0, the positions 1e10, 2e10 and 3e10 are reported and 4e10 ends the thread.
                    if (position >= 0 && position <= mDuration) {
                        onPositionUpdated(position);
                    } else {

                        // The out-of-range position is not reported, so mProgress keeps the last
                        // position inside the range.
                        return;
                    }
                    Logger.log(1, TAG, "TrickPlay Position:" + position / TIME_DIVIDER);
                    // The sleep is stepDelay*100 ms: 400 ms at the starting delay of 4, down to 100 ms
                    // at 1.
                    Thread.sleep(stepDelay * 100);
                } catch (Exception e) {
                    Logger.logException(TAG, e);
                    // Any exception ends stepping, including one thrown by the listener inside
                    // onPositionUpdated.
                    break;
                }
            }
        }
    }

    private boolean mStopStateChangeNotification = false;


    // Maps the state codes reported by the native player to player states.
    public static final PlayerState stateMap[] = {
            PlayerState.READY,
            PlayerState.BUFFERING,
            PlayerState.PAUSED,
            PlayerState.PLAYING,
            PlayerState.READY,
            PlayerState.NONE,
    };

    /**
     * Afterwards every callback drops its event; the buffering, position and state callbacks also
     * log that the listener is null.
     */
    public void ClearListener() {
        mListener = null;
    }

    /**
     * Takes effect at the next PrepareAsync, where true overrides both decoder preferences.
     */
    public void EnableSwDecoders(boolean sw_decoders) {
        mUserForcedSwDecoder = sw_decoders;
    }

    private native long natPlayerGetAVSync();

    private native boolean natPlayerGetAspectRatio();

    private native String natPlayerGetAudioLanguage(int streamIndex);

    private native int natPlayerGetAudioTrackCount();

    private native int natPlayerGetCurrentAudioIndex();

    private native String natPlayerGetCurrentAudioName();

    private native int natPlayerGetCurrentSubtitleIndex();

    private native String natPlayerGetCurrentSubtitleName();

    private native long natPlayerGetSubSync();

    private native String natPlayerGetSubtitleLanguage(int streamIndex);

    private native int natPlayerGetSubtitleTrackCount();

    private native String natPlayerGetTitle();

    private static native int natPlayerInit();

    private native void natPlayerPause();

    private native void natPlayerPlay();

    private native void natPlayerPrepare();

    private native void natPlayerSaveCurrentFrame(String filePath);

    private native void natPlayerSeek(long pos);

    private native void natPlayerSetAVSync(long avSync);

    private native void natPlayerSetAspectRatio(boolean currState);

    private native void natPlayerSetCurrentAudioIndex(int idx);

    private native void natPlayerSetCurrentSubtitleIndex(int idx);

    private native void natPlayerSetDecodersType(boolean videoSw, boolean audioSw);

    private native void natPlayerSetMVCInput(int sbs);

    private native void natPlayerSetMVCOutput(int playbackMode);

    private native void natPlayerSetNetworkBufferSize(int buffer_size);

    private native void natPlayerSetNetworkSpeed(int kbps);

    private native void natPlayerSetPlaybackRate(double rate);

    private native void natPlayerSetSubSync(long avSync);

    private native void natPlayerSetSubUri(String uri);

    private native void natPlayerSetSubtitleSink(boolean state);

    private native void natPlayerSetUri(String uri);

    private native void natPlayerShowNextFrame();

    private native void natPlayerShowPrevFrame(int frame_count);

    private native void natPlayerStop();

    private native void natPlayerDestroy();

    private native void natPlayerEnableSubtitle(boolean subState);

    private native void natPlayerAllowFrameDrop(boolean status);

    private native void natSetSurface(Surface surface);

    private native void natPlayerFeedData(byte[] data, int length);

    public void AllowFrameDrop(boolean state) {
    }

    /**
     * Clearing mInitialized makes later onCrash calls silent.
     */
    @Override
    public boolean Destroy() {
        natPlayerDestroy();
        mInitialized = false;
        return true;
    }

    @Override
    public void EnableSubtitleTrack(boolean state) {
        natPlayerEnableSubtitle(state);
    }

    public void EnableTextSubtitleSink(boolean state) {
        natPlayerSetSubtitleSink(state);
    }

    /**
     * Does not forward the bytes; SMB data reaches the engine through onData.
     */
    public void FeedData(byte[] buf, int length) {
        Logger.log(1, TAG, "UseLess FeedData called");
    }

    /**
     * Offsets are passed to and from the engine unscaled, unlike Seek and the reported times.
     */
    @Override
    public long GetAVOffset() {
        return natPlayerGetAVSync();
    }

    public boolean GetAspectRatio() {
        return natPlayerGetAspectRatio();
    }

    @Override
    public String GetAudioLanguage(int index) {
        return natPlayerGetAudioLanguage(index);
    }

    @Override
    public int GetAudioTracksCount() {
        return natPlayerGetAudioTrackCount();
    }

    public int GetCurrentAudioIndex() {
        return natPlayerGetCurrentAudioIndex();
    }

    /**
     * Integer division truncates; for example, mProgress 12_999_999 gives 12. During trick play
     * this is the stepped position, not the engine's.
     */
    @Override
    public long GetCurrentPlayingTime() {
        return mProgress / TIME_DIVIDER;
    }

    public PlayerState GetCurrentState() {
        return mCurrentState;
    }

    @Override
    public int GetCurrentSubtitleIndex() {
        return natPlayerGetCurrentSubtitleIndex();
    }

    /**
     * Returns 0 until the engine reports a duration.
     */
    @Override
    public long GetDuration() {
        return mDuration / TIME_DIVIDER;
    }

    public int GetMVCInput() {
        return mSBS;
    }

    public int GetMVCOutput() {
        return mMvcOutput;
    }

    @Override
    public long GetSubOffset() {
        return natPlayerGetSubSync();
    }

    @Override
    public int GetSubtitleTrackCount() {
        return natPlayerGetSubtitleTrackCount();
    }

    public String GetTitle() {
        return mTitle;
    }

    public String GetUri() {
        return mUri;
    }

    public int GetVideoScalingMode() {
        return 0;
    }

    /**
     * Resets the Java-side state before native init; if natPlayerInit returns nonzero, the method
     * returns false and mInitialized stays as it was. mUri becomes empty rather than null.
     */
    @Override
    public boolean Initialize(Context context) {
        mContext = context;
        mDuration = 0L;
        mProgress = 0L;
        mLastUserInteraction = 0L;
        mClosed = false;
        mCallbackLocked = false;
        mCurrentState = PlayerState.IDLE;
        mPendingState = PlayerState.IDLE;
        mUri = "";
        mPrepareAsyncInProgress = false;
        mStaticOrientation = true;
        if (natPlayerInit() != 0) {
            return false;
        } else {
            mInitialized = true;
            return true;
        }
    }

    @Override
    public boolean IsPlaying() {
        // Based on the last state the engine reported, not on the request, so it stays false after
        // Play until a PLAYING report arrives.
        if (mCurrentState == PlayerState.PLAYING)
            return true;
        else
            return false;
    }

    @Override
    public boolean IsTrickPlayMode() {
        return mTrickMode;
    }

    @Override
    public boolean Pause() {
        // The pending state is set before the native call so that the matching report is
        // forwarded.
        mPendingState = PlayerState.PAUSED;
        natPlayerPause();
        return true;
    }

    @Override
    public boolean Play() {
        mPendingState = PlayerState.PLAYING;
        if (mTrickMode) {
            try {
                // Moves the engine to the trick position before resuming; the round trip through
                // GetCurrentPlayingTime drops the remainder, so 12_345_678 becomes 12 and then
                // 12_000_000.
                natPlayerSeek(GetCurrentPlayingTime() * TIME_DIVIDER);
                // interrupt wakes the sleeping thread and join waits at most 100 ms; if either
                // throws, the rest of this block is skipped but natPlayerPlay still runs.
                mTrickPlayThread.interrupt();
                mTrickPlayThread.join(100);
                mTrickPlayThread = null;
                mTrickMode = false;
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        natPlayerPlay();
        return true;
    }

    /**
     * The pending PAUSED state and the in-progress flag turn the first PAUSED report into
     * onPrepared(true).
     */
    @Override
    public boolean PrepareAsync() {
        mPrepareAsyncInProgress = true;
        mPendingState = PlayerState.PAUSED;

        boolean prefVideoSw = AppPreferences.isVideoSoftwareDecoder();
        boolean prefAudioSw = AppPreferences.isAudioSoftwareDecoder();

        // Without the forced flag, each decoder follows its own preference.
        if (mUserForcedSwDecoder) {
            prefVideoSw = true;
            prefAudioSw = true;
        }

        Logger.log(1, TAG, "Vid:Aud-" + prefVideoSw + ":" + prefAudioSw);
        natPlayerSetDecodersType(prefVideoSw, prefAudioSw);

        // This only turns the text subtitle sink on; when the preference is off, the sink is left
        // as it was.
        if (AppPreferences.isTextSub()) {
            natPlayerSetSubtitleSink(true);
        }
        // Downloader feeding starts before natPlayerPrepare is called.
        if (mSmbDownloader != null) {
            mSmbDownloader.startFeeding();
        }
        natPlayerPrepare();
        return true;
    }

    /**
     * Same as Stop; there is no separate native reset.
     */
    public boolean Reset() {
        return Stop();
    }

    public void SaveCurrentFrame(String filePath) {
        natPlayerSaveCurrentFrame(filePath);
    }

    @Override
    public void Seek(long position) {
        // Caller time is scaled up, so 90 becomes 90_000_000; mProgress changes only at the next
        // position report.
        natPlayerSeek(position * TIME_DIVIDER);
    }

    @Override
    public void SetAVOffset(long offset) {
        natPlayerSetAVSync(offset);
    }

    public void SetAspectRatio(boolean state) {
        natPlayerSetAspectRatio(state);
    }

    @Override
    public void SetAudioTrackIndex(int track) {
        natPlayerSetCurrentAudioIndex(track);
    }

    @Override
    public void SetCallbackListener(PlayerListener listener) {
        mListener = listener;
    }

    @Override
    public void SetCurrentSubtitleIndex(int index) {
        natPlayerSetCurrentSubtitleIndex(index);
    }

    @Override
    public void SetMVCInput(int sbs) {
        mSBS = sbs;
        natPlayerSetMVCInput(sbs);
    }

    @Override
    public void SetMVCOutput(int playbackMode) {
        mMvcOutput = playbackMode;
        natPlayerSetMVCOutput(playbackMode);
    }

    public void SetNetworkBufferSize(int buffer_size) {
        natPlayerSetNetworkBufferSize(buffer_size);
    }

    public void SetNetworkSpeed(int kbps) {
        natPlayerSetNetworkSpeed(kbps);
    }

    /**
     * Toggles the engine's aspect flag, so two calls restore the first setting; the return value
     * is always 0.
     */
    @Override
    public int SetNextScalingMode() {
        boolean aspectRatio = natPlayerGetAspectRatio();
        aspectRatio = !aspectRatio;
        natPlayerSetAspectRatio(aspectRatio);

        return 0;
    }

    @Override
    public void SetPlaybackRate(double rate) {
        natPlayerSetPlaybackRate(rate);
    }

    @Override
    public void SetSubOffset(long offset) {
        natPlayerSetSubSync(offset);
    }

    @Override
    public void SetSubtitleUri(String uri) {
        natPlayerSetSubUri(uri);
    }

    @Override
    public void SetSurface(Surface surface) {
        natSetSurface(surface);
    }

    @Override
    public void SetTrickPlay(boolean dir) {
        // The first call starts stepping from the last reported position and pauses native
        // playback. Later calls in the same direction shorten the step delay. The opposite
        // direction reverses without resetting the speed. Once the thread has ended, calls do
        // nothing until Play or Stop clears trick mode.
        if (mTrickMode == false) {
            // mTrickMode is set before start so that the thread's loop runs, and Pause then makes
            // the PAUSED report the pending one.
            mTrickMode = true;
            mTrickPlayThread = new TrickPlayThread(mProgress, dir);
            mTrickPlayThread.start();
            Pause();
        } else {
            // A thread that ended at a bound or on an exception is left in place, so this check
            // skips it.
            if (mTrickPlayThread.isAlive()) {
                if (mTrickPlayThread.isForward() == dir) {
                    mTrickPlayThread.decreaseDelay();
                } else {
                    mTrickPlayThread.setForward(dir);
                }
            }
        }
    }

    @Override
    public boolean SetUri(String uri) {
        mUri = uri;
        if (mUri.startsWith(ExtraKeys.smbPrefix)) {
            natPlayerSetUri("appsrc://");
            String hostPath = uri.substring(ExtraKeys.smbPrefix.length());
            // The server is the text between the prefix and the first "/": for prefix +
            // "host/share/a.mkv" it is "host". With no "/", indexOf returns -1 and substring
            // throws StringIndexOutOfBoundsException after mUri has been set.
            String server = hostPath.substring(0, hostPath.indexOf("/"));
            Logger.log(1, TAG, "Server:" + server);
            mSmbDownloader = new SmbDownloader(mUri, SmbCredentialStore.getAuthenticator(server), this);

            // The result of connect is not checked; SetUri returns true.
            mSmbDownloader.connect();
        } else {
            // Clearing the field makes the downloader callbacks do nothing for non-SMB sources.
            mSmbDownloader = null;
            natPlayerSetUri(uri);
        }
        return true;
    }

    public void SetVideoScalingMode(int mode) {
    }

    public void ShowNextFrame() {
        natPlayerShowNextFrame();
    }

    public void ShowPreviousFrame(int frames) {
        natPlayerShowPrevFrame(frames);
    }

    @Override
    public boolean Stop() {
        mPendingState = PlayerState.IDLE;
        // Trick play ends with the stop, as in Play.
        if (mTrickMode) {
            try {
                // Unlike Play, mTrickMode is cleared before the interrupt, so the loop exits at
                // its next check even if the interrupt misses the sleep.
                mTrickMode = false;
                mTrickPlayThread.interrupt();
                mTrickPlayThread.join(100);
                mTrickPlayThread = null;
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }
        natPlayerStop();
        // Feeding is stopped before the downloader is closed.
        if (mSmbDownloader != null) {
            mSmbDownloader.stopFeeding();
            mSmbDownloader.close();
        }
        return true;
    }

    @Override
    public String getSubtitleLanguage(int index) {
        return natPlayerGetSubtitleLanguage(index);
    }

    public void onBufferingState(int percent) {
        if (mListener != null) {
            mListener.onBuffering(percent);
        } else {
            Logger.log(1, TAG, "bufferingStateListener is null");
        }
    }

    /**
     * Any code is reported with the fixed message and only while mInitialized is true; exceptions
     * from the listener are logged.
     */
    public void onCrash(int code) {
        try {
            if (mInitialized) {
                if (mListener != null) {
                    mListener.onError(code, "Crash occured");
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * The SmbCallback side: bytes from the downloader go to the engine unchanged.
     */
    @Override
    public void onData(byte[] data, int size) {
        Logger.log(1, TAG, "SMB onData called");
        natPlayerFeedData(data, size);
    }

    /**
     * Stores native units and reports caller units; Throwable is caught, so even an Error from the
     * listener is only logged.
     */
    public void onDurationChanged(long duration) {
        mDuration = duration;
        try {
            if (mListener != null) {
                mListener.onDurationChanged(duration / TIME_DIVIDER);
            }
        } catch (Throwable th) {
            Logger.log(1, TAG, th.getLocalizedMessage());
        }
    }

    public void onEOS() {
        Logger.log(1, TAG, "onEos");
        try {
            if (mListener != null) {
                mListener.onEos();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * The engine's message is forwarded with code 0.
     */
    public void onError(String error) {
        try {
            if (mListener != null) {
                mListener.onError(0, error);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    public void onMediaInfo(String info) {
        try {
            if (mListener != null) {
                mListener.onMediaInfo(info);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * Also called from the trick thread, so the listener can receive positions on that thread;
     * mProgress is updated even when no listener is set.
     */
    public void onPositionUpdated(long position) {
        mProgress = position;
        if (mListener != null) {
            mListener.onPositionUpdated(position / TIME_DIVIDER);
            if (mProgress < mLastUserInteraction) {
                mLastUserInteraction = mProgress;
            }
        } else {
            Logger.log(1, TAG, "positionUpdatedListener is null");
        }
    }

    /**
     * Resumes the downloader only if it is not already feeding.
     */
    public void onSeekDone() {
        Logger.log(1, TAG, "onSeekDone");
        try {
            if (mSmbDownloader != null) {
                if (!mSmbDownloader.isFeeding())
                    mSmbDownloader.resume();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * State 0 resumes the downloader; any other value pauses it.
     */
    public void onStartFeed(int state) {
        if (mSmbDownloader != null) {
            if (state == 0) {
                Logger.log(1, TAG, "Start SMB Feed");
                mSmbDownloader.resume();
            } else {
                Logger.log(1, TAG, "Stop SMB Feed");
                mSmbDownloader.pause();
            }
        }
    }

    public void onStateChanged(int newState) {
        try {
            // Codes 0 and 4 both map to READY, and 5 maps to NONE; a code outside 0..5 throws
            // ArrayIndexOutOfBoundsException, which is caught below, and mCurrentState stays
            // unchanged.
            PlayerState state = stateMap[newState];
            mCurrentState = state;

            if (mCurrentState == PlayerState.IDLE && mStopStateChangeNotification) {
                Logger.log(1, TAG, "StopStateChangeNotification:" + mStopStateChangeNotification);
            } else {
                if (mListener != null) {
                    // The prepare check comes first, so during preparation PAUSED gives onPrepared
                    // even though PAUSED is also the pending state.
                    if (mPrepareAsyncInProgress && state == PlayerState.PAUSED) {
                        Logger.log(1, TAG, "Player Prepared.");
                        mPrepareAsyncInProgress = false;
                        mPendingState = PlayerState.NONE;
                        mCurrentState = state;
                        mListener.onPrepared(true);
                    } else if (state == mPendingState) {
                        mListener.onStateChanged(state);
                        mCurrentState = state;
                        mPendingState = PlayerState.NONE;
                    }
                } else {
                    Logger.log(1, TAG, "stateChangedListener is null");
                }
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * The int parameter widens to the listener's long.
     */
    public void onSubtitle(String subtitle, int param) {
        try {
            if (mListener != null) {
                mListener.onSubtitle(subtitle, param);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    /**
     * The position is passed to the downloader unscaled.
     */
    public void seekData(long pos) {
        if (mSmbDownloader != null) {
            Logger.log(1, TAG, "SeekData Pos:" + pos);
            mSmbDownloader.seek(pos);
        }
    }
}
