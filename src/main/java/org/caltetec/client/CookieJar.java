package org.caltetec.client;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cookies are handled only when bit 2 (value 4) of flags is set. Otherwise both methods do
 * nothing.
 */
class CookieJar {
	private Map<String, String> cookies;
	private int flags;
	public CookieJar(int flags) {
		cookies=new ConcurrentHashMap<String, String>();
		this.flags=flags;
	}
	public void readCookies(HttpURLConnection urlc) {
		if((flags & (1 << 2))==0) return;
		for (int i = 0; urlc.getHeaderField(i) != null; i++) {
		    // The header at index 0 can have a null key, hence the null check. Names are matched
		    // case-insensitively.
		    String key = urlc.getHeaderFieldKey(i);
		    if((key != null) && "Set-Cookie".toLowerCase().equals(key.toLowerCase())) {
		    	String kv = urlc.getHeaderField(i);
		    	String[] main = kv.split(";");
		    	// Only the name=value part before the first ';' is kept, so attributes are
		    	// dropped. The name ends at the first '='. A repeated name replaces the earlier value.
		    	kv = main[0];
		    	String[] toks = kv.split("=", 2);
		    	if(toks.length>=2) {
		    		cookies.put(toks[0], toks[1]);
		    	}
		    }   	
		}
	}
	/**
	 * Sends every cookie, e.g. "a=1; b=2; ". An empty jar sends an empty Cookie header.
	 */
	public void addCookies(HttpURLConnection urlc) {
		if((flags & (1 << 2))==0) return;
		String val = "";
		for(Map.Entry<String, String> e : cookies.entrySet()) {
			val += e.getKey() + "=" + e.getValue() + "; ";
		}
		urlc.setRequestProperty("Cookie", val);
	}
}
