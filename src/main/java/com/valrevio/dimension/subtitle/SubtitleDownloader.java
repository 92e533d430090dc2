/*
 * Downloads one gzip-compressed subtitle from a link on a background thread, inflates it into a
 * local file and reports to a SubtitleListener. onPreExecute shows a progress message.
 * doInBackground fetches and writes the file, and it calls onDownloadComplete only when the copy
 * ends without an exception. onPostExecute then calls onTaskFinished on the UI thread.
 */
package com.valrevio.dimension.subtitle;

import android.os.AsyncTask;

import com.valrevio.dimension.log.Logger;
import com.valrevio.dimension.common.FileUtils;
import com.valrevio.dimension.dialog.DialogBaseView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class SubtitleDownloader extends AsyncTask<String,String,Integer> {

	private SubtitleListener listener = null;
	
	public SubtitleDownloader(DialogBaseView listener){
		// The dialog must implement SubtitleListener, or this cast throws ClassCastException at
		// construction.
		this.listener = (SubtitleListener) listener;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
		
		// execute must pass the destination path first and the link second; with fewer arguments
		// this throws before any try block.
		String subFileName = params[0];		
		String subLink = params[1];
												
		FileOutputStream out = null;
		GZIPInputStream in = null;								
													
		try 
	    {			    
		 	URL url = new URL(subLink);			 
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();   
	        // The file is created or truncated before the body is read, so a failed transfer can
	        // leave it empty or partial.
	        out  = new FileOutputStream(new File(subFileName));

		    Logger.log(1,"AV/SubtitleDownloader", "Content-Encoding:" + connection.getHeaderField("Content-Encoding"));

			in = new GZIPInputStream(connection.getInputStream());

		    // The body is read as gzip and inflated in 1024-byte chunks until read returns -1.
		    byte[] buffer = new byte[1024];
		    int len;
		    while((len = in.read(buffer)) != -1){
		      out.write(buffer, 0, len);
		    }    
	            
	    } catch (IOException e) {
	    	// Any failure returns here, so the listener never hears of a failed download.
	    	Logger.logException("AV/SubtitleDownloader", e);
	    	return 0;
	    } catch(Throwable t){
	    	Logger.log(1,"AV/SubtitleDownloader", "download failed. " + t.getMessage());
	    	return 0;
	    } finally{
	    	// Either stream can still be null if the failure came before it was created.
	    	FileUtils.closeQuietly(out);
	    	FileUtils.closeQuietly(in);
	    	
	    }		    					
		
		// This runs on the worker thread, not the UI thread.
		if(listener!=null)listener.onDownloadComplete(subFileName);	
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		listener.onTaskFinished();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.showMessage("Downloading Subtitle...");		
	}

}
