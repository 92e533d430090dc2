package org.caltetec.util;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Encoder {

	/**
	 * Base64 of the UTF-8 bytes of s, on one line.
	 */
	public static String encode(String s) {
		return Base64.encodeToString(s.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
