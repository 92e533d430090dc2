package com.valrevio.dimension.util;

import com.valrevio.dimension.AVApp;

public class MessageUtils {

	/**
	 * getString throws Resources.NotFoundException when resId is not a string resource.
	 */
	public static void showMessageRes(final int resId){
		String msg = AVApp.getAppContext().getResources().getString(resId);
		showMessage(msg);
	}
	
	public static void showMessage(String msg){
	}
}
