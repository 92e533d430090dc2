/*
 * Defines the playback contract: setup (Initialize, SetUri, SetSurface, PrepareAsync), transport
 * control, track and subtitle selection, sync offsets, trick play and teardown, with events
 * delivered to the PlayerListener given to SetCallbackListener. In DiMEGstPlayer, Seek,
 * GetDuration and GetCurrentPlayingTime use caller time, not native time.
 */
package com.valrevio.dimension.player;

import android.content.Context;
import android.view.Surface;

public interface Player {
    void EnableSubtitleTrack(boolean enable);

    long GetAVOffset();

    String GetAudioLanguage(int index);

    int GetAudioTracksCount();

    long GetCurrentPlayingTime();

    int GetCurrentSubtitleIndex();

    long GetDuration();

    long GetSubOffset();

    int GetSubtitleTrackCount();

    boolean Initialize(Context context);

    boolean IsPlaying();

    boolean IsTrickPlayMode();

    boolean Pause();

    boolean Play();

    boolean PrepareAsync();

    void Seek(long position);

    void SetAVOffset(long offset);

    void SetAudioTrackIndex(int track);

    void SetCallbackListener(PlayerListener listener);

    void SetCurrentSubtitleIndex(int index);

    void SetMVCInput(int value);

    void SetMVCOutput(int value);

    int SetNextScalingMode();

    void SetPlaybackRate(double rate);

    void SetSubOffset(long offset);

    void SetSubtitleUri(String uri);

    void SetSurface(Surface surface);

    /**
     * In DiMEGstPlayer, true steps forward and false backward, and repeating the same direction
     * speeds up stepping.
     */
    void SetTrickPlay(boolean dir);

    boolean SetUri(String uri);

    boolean Stop();

    boolean Destroy();

    String getSubtitleLanguage(int index);
}
