/*
 * Keeps one lazily created instance of each overlay dialog, keyed by the integer type that each
 * dialog's getType returns. Instances live in static fields until clearAll drops them. The context
 * passed to getDialog is used only when an instance is created.
 */
package com.valrevio.dimension.dialog;

import android.content.Context;

public class DialogManager {
	private static AudioTracksDialog audioTracksDialog;
	private static PlaybackOptionsDialog playbackOptionsDialog;
	private static MvcOptionsDialog mvcOptionsDialog;
	private static SubtitleTracksDialog subtitleTracksDialog;
	private static PlaybackRateDialog playbackRateDialog;
	private static SubtitleDownloadDialog subtitleDownloadDialog;
	private static SubtitleBrowserDialog subtitleBrowserDialog;
	private static AVOffsetDialog offsetDialog;
	private static MessageBoxDialog messageBoxDialog;

	/**
	 * Drops every cached dialog, so the next getDialog call builds new ones with the context it is
	 * given.
	 */
	public static void clearAll()
	{
		audioTracksDialog = null;
		playbackOptionsDialog = null;
		mvcOptionsDialog = null;
		subtitleTracksDialog = null;
		playbackRateDialog = null;
		subtitleDownloadDialog = null;
		subtitleBrowserDialog = null;
		offsetDialog = null;
		messageBoxDialog = null;
	}

	/**
	 * Later calls with a different context still get the instance built with the first one. Type
	 * 11 is checked before the switch. Any type without a case returns null.
	 */
	public static DialogBaseView getDialog(int type, Context context) {
		if (type == 11) {
			if (messageBoxDialog == null) {
				messageBoxDialog = new MessageBoxDialog(context);
			}
			return messageBoxDialog;
		}
		switch (type) {
		case 0:
			if (audioTracksDialog == null) {
				audioTracksDialog = new AudioTracksDialog(context);
			}
			return audioTracksDialog;
		case 7:
			if (playbackOptionsDialog == null) {
				playbackOptionsDialog = new PlaybackOptionsDialog(context);
			}
			return playbackOptionsDialog;
		case 2:
			if (mvcOptionsDialog == null) {
				mvcOptionsDialog = new MvcOptionsDialog(context);
			}
			return mvcOptionsDialog;
		case 1:
			if (subtitleTracksDialog == null) {
				subtitleTracksDialog = new SubtitleTracksDialog(context);
			}
			return subtitleTracksDialog;
		case 3:
			if (offsetDialog == null) {
				offsetDialog = new AVOffsetDialog(context);
			}
			return offsetDialog;
		case 4:
			if (playbackRateDialog == null) {
				playbackRateDialog = new PlaybackRateDialog(context);
			}
			return playbackRateDialog;
		case 5:
			if (subtitleBrowserDialog == null) {
				subtitleBrowserDialog = new SubtitleBrowserDialog(context);
			}
			return subtitleBrowserDialog;
		case 6:
			if (subtitleDownloadDialog == null) {
				subtitleDownloadDialog = new SubtitleDownloadDialog(context);
			}
			return subtitleDownloadDialog;
		}
		
		return null;
	}
}
