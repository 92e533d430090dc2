/*
 * Callbacks through which the subtitle search and download tasks report progress and results to a
 * dialog.
 */
package com.valrevio.dimension.subtitle;

import java.util.List;
import java.util.Map;

public interface SubtitleListener {
	public void showMessage(String message);
	public void onSearchResults(Map<String, List<SubtitleInfo>> results);
	public void onDownloadComplete(String filePath);
	public void onTaskFinished();	
}
