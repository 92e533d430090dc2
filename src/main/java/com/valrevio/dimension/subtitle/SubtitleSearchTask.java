/*
 * Searches an XML-RPC subtitle service for a query and groups the results by language for a
 * SubtitleListener. onPreExecute creates the empty result map and shows a message. doInBackground
 * logs in for a token, calls SearchSubtitles and turns each non-ssa result into a SubtitleInfo,
 * then logs out and hands the map to the listener. onPostExecute calls onTaskFinished. The client,
 * token and login flag are shared by login, the search and logout, so login must succeed before
 * the others use them.
 */
package com.valrevio.dimension.subtitle;

import android.app.Activity;
import android.os.AsyncTask;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import com.valrevio.dimension.common.AppPreferences;
import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.dialog.DialogBaseView;
import com.valrevio.dimension.util.LanguageCodes;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SubtitleSearchTask extends AsyncTask<String,String,Integer> {

	private HashMap<String, Object> response = null;
	private String token = null;
	private boolean login = false;
	private SubtitleListener listener = null;
    /**
     * Null until onPreExecute. Keys are terminology language codes, and each list holds trusted
     * uploads first.
     */
    Map<String, List<SubtitleInfo>> subtitles = null;
	
	private XMLRPCClient rpcClient;
		
		
	public SubtitleSearchTask(Activity activity, DialogBaseView dialog){				
		this.listener = (SubtitleListener) dialog;
	}
	
	/**
	 * Uses the server preference, or a built-in address when it is unset, and logs in with an
	 * empty user and password. Any failure returns false and leaves login false.
	 */
	private boolean login() {
		login = false;
		
		try {
		    String server = AppPreferences.getString("pref_subtitle_server_url");
		    rpcClient = new XMLRPCClient(new URL(server != null ? server : "https://api.opensubtitles.org:443/xml-rpc"));
		    response = (HashMap)rpcClient.call("LogIn", "","", "en", "YOUR_OPENSUBTITLES_USER_AGENT");
		    token = (String) response.get("token");
		    Logger.log(0,"AV/SubtitleSearchOnline", "Loggin SUCCESS");
		    login = true;
		    response = null;
		    return true;
		 } catch (XMLRPCException e) {
		 	Logger.logException("AV/SubtitleSearchOnline", e);
		 	return false;
		 } catch (Throwable t) {
			 Logger.log(4,"AV/SubtitleSearchOnline", t.getMessage());
			 return false;
		 }		
	}
	
	/**
	 * Runs only after a successful login. If LogOut fails, the error is logged and login stays
	 * true.
	 */
	private void logout() {	
		if(login){
			try {
				  response = (HashMap) rpcClient.call("LogOut", token);
				  Logger.log(0,"AV/SubtitleSearchOnline", "LogOut SUCCESS");
				  login = false;
				  token = null;
				  response = null;
			} 
			catch (Exception e) {
				Logger.logException("AV/SubtitleSearchOnline", e);
			}	
		}				
	}
	
	/**
	 * Builds one search map per code, holding the bibliographic form and the raw path as the
	 * query. For example, ["all"] gives one map {sublanguageid:"all", query:path}, because "all"
	 * passes through the table unchanged. queryLookup only ever holds the key "query".
	 */
	private ArrayList<HashMap<String, String>> buildSearchParams(String mediaPath, List<String> languageCodes, HashMap<String, String> queryLookup){
		ArrayList<HashMap<String, String>> searchLanguages = new ArrayList<HashMap<String, String>>();
		
		String query = mediaPath;
		
		for (String singleLangID : languageCodes) {
			
			String lang = LanguageCodes.toBibliographicCode(singleLangID);
			HashMap<String, String> subLanguages = new HashMap<String, String>();				
			subLanguages.put("sublanguageid", lang);
			subLanguages.put("query", query);					
			queryLookup.put("query", query);
			searchLanguages.add(subLanguages);
		}
		
		return searchLanguages;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		int count = 0;
		String query = params[0];
		
		List<String> subLangIDs = new ArrayList<String>();
		// A single "all" entry lets one request cover every language.
		subLangIDs.add("all");
		
		HashMap<String, String> queryLookup = new HashMap<String,String>();
		
		ArrayList<HashMap<String, String>> searchLanguages = buildSearchParams(query, subLangIDs, queryLookup);
		
		try {
			if(login()){
				response = (HashMap<String, Object>) rpcClient.call("SearchSubtitles", token, searchLanguages);											
				// Results arrive only when "data" is an array; any other value adds nothing and
				// leaves count at 0.
				if(response.get("data") instanceof Object[]){
					Object[] array = (Object[]) response.get("data");
					if(array.length > 0){
						// count is the raw result total, including skipped ssa entries and entries
						// not reached after cancelling.
						count = array.length;
						for (Object obj : array) {
							// Cancelling stops the adding, but the finally block still logs out
							// and delivers the partial map.
							if (isCancelled()) {
								break;
							}
							HashMap<String, Object> subList = (HashMap<String, Object>) obj;
					
							// A result without SubFormat throws here; the outer catch logs it and
							// ends the loop with what was gathered.
							if(!((String)subList.get("SubFormat")).equals("ssa")){
								SubtitleInfo subInfo = new SubtitleInfo();	
					    			
								String userRank = (String) subList.get("UserRank");
								String hashId = (String) subList.get("MovieHash");
								String size = (String) subList.get("SubSize");
								subInfo.setSize(size);					    			
								String lookup = queryLookup.get(hashId);					    			
								String subFormat = (String) subList.get("SubFormat");
								subInfo.setFormat(subFormat);
								subInfo.setMovieHash(hashId);					    									    									    			
								String subLang = (String) subList.get("SubLanguageID");
								// The server's bibliographic codes become terminology codes, for
								// example "fre" becomes "fra", so they match the map keys.
								subLang = LanguageCodes.toTerminologyCode(subLang);
								subInfo.setLanguage(subLang);
								String downLink = (String) subList.get("SubDownloadLink");
								subInfo.setDownloadLink(downLink);
								subInfo.setQuery(lookup);
								String fileName = (String) subList.get("SubFileName");
								subInfo.setFileName(fileName);
								List<SubtitleInfo> subs;
								// Trusted entries go to the head and others to the tail. A normal,
								// B trusted and C normal in one language give [B, A, C].
								if(!subtitles.containsKey(subInfo.getLanguage())){
									subs = new LinkedList<SubtitleInfo>();
									if(userRank.equals("trusted")){
										subs.add(0,subInfo);
									}else{
										subs.add(subInfo);
									}									
									subtitles.put(subInfo.getLanguage(), subs);
								}else{
									subs = subtitles.get(subInfo.getLanguage());
									if(userRank.equals("trusted")){
										subs.add(0,subInfo);
									}else{
										subs.add(subInfo);
									}
									subtitles.put(subInfo.getLanguage(), subs);
								}							
							}
						}
					}
				}
			}

		} catch (Exception e) {
		    // Count keeps its value after an error, so it can exceed the number of entries in the
		    // map.
		    Logger.logException("AV/SubtitleSearchOnline", e);
		} finally {
			// done regardless passing the extras
			if(login){
				// Logout happens before delivery, so the listener gets results after the session
				// ends.
				logout();	
			}					
			// Called from the worker thread on every path, including failure, with a map that may
			// be empty.
			if(listener!=null)listener.onSearchResults(subtitles);
		}	
		
		return count;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		listener.onTaskFinished();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A new map for each run, created on the UI thread before doInBackground fills it.
		subtitles = new HashMap<String,List<SubtitleInfo>>();
		listener.showMessage("Searching Subtitles...");				
	}

}
