package com.valrevio.dimension.dialog;

import android.content.Context;

/**
 * One cached instance per type, built with the context of the first request; later contexts are
 * ignored until clearAll drops the cache.
 */
public class DialogManager {
	private static AudioTracksDialog audioTracksDialog;
	private static PlaybackOptionsDialog playbackOptionsDialog;
	private static MvcOptionsDialog mvcOptionsDialog;
	private static SubtitleTracksDialog dialogType1;
	private static PlaybackRateDialog dialogType4;
	private static SubtitleDownloadDialog dialogType6;
	private static SubtitleBrowserDialog dialogType5;
	private static AVOffsetDialog offsetDialog;
	private static MessageBoxDialog messageBoxDialog;

	public static void clearAll()
	{
		audioTracksDialog = null;
		playbackOptionsDialog = null;
		mvcOptionsDialog = null;
		dialogType1 = null;
		dialogType4 = null;
		dialogType6 = null;
		dialogType5 = null;
		offsetDialog = null;
		messageBoxDialog = null;
	}

	public static DialogBaseView getDialog(int type, Context context) {
		// Codes match each dialog's getType. Any code without a case, 10 included, returns null.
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
			if (dialogType1 == null) {
				dialogType1 = new SubtitleTracksDialog(context);
			}
			return dialogType1;
		case 3:
			if (offsetDialog == null) {
				offsetDialog = new AVOffsetDialog(context);
			}
			return offsetDialog;
		case 4:
			if (dialogType4 == null) {
				dialogType4 = new PlaybackRateDialog(context);
			}
			return dialogType4;
		case 5:
			if (dialogType5 == null) {
				dialogType5 = new SubtitleBrowserDialog(context);
			}
			return dialogType5;
		case 6:
			if (dialogType6 == null) {
				dialogType6 = new SubtitleDownloadDialog(context);
			}
			return dialogType6;
		}
		
		return null;
	}
}
