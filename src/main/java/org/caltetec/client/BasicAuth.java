package org.caltetec.client;

import java.net.HttpURLConnection;

public class BasicAuth {
	private String username;
	private String password;
	
	/**
	 * The header is added only when both username and password are non-empty. The value is "Basic
	 * " plus Base64 of "user:password".
	 */
	public void applyAuthorization(HttpURLConnection con) {
		if(username!=null && password!=null && username.length()>0 && password.length()>0) {
			// Add basic authentication data
			String auth = (username + ":" + password);
			con.addRequestProperty("Authorization", "Basic " + org.caltetec.util.Base64Encoder.encode(auth));
		}
	}
}
