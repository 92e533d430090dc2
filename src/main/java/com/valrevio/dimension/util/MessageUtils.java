package com.valrevio.dimension.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.valrevio.dimension.AVApp;

public class MessageUtils {

	/**
	 * getString throws Resources.NotFoundException when resId is not a string resource.
	 */
	public static void showMessageRes(final int resId){
		String msg = AVApp.getAppContext().getResources().getString(resId);
		showMessage(msg);
	}
	
	/**
	 * Shows msg as a short Toast. Posted to the main thread, so worker threads may call it.
	 */
	public static void showMessage(String msg){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(AVApp.getAppContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
