/*
 * Holds one search result's file name, format, language, download link and size, each starting
 * null, set field by field by the search task and read back through getters. setMovieHash and
 * setQuery accept a value but store nothing.
 */
package com.valrevio.dimension.subtitle;

public class SubtitleInfo {
	
    private String fileName = null;
    private String format = null;
    private String language = null;
    private String downloadLink = null;
    private String size = null;
	
	public SubtitleInfo(){	    
	}

	public String getFileName() {
		return fileName;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public String getFormat() {
		return format;
	}
	
	public String getSize(){
		return size;
	}

	public String getLanguage() {
		return language;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setDownloadLink(String link) {
		this.downloadLink = link;
	}

	public void setFormat(String format) {
		this.format = format;
	}
	
	public void setSize(String size) {
		this.size = size;
	}

	public void setMovieHash(String movieHash){
		
	}
	public void setLanguage(String language) {
		this.language = language;
	}
	
	public void setQuery(String query){
		
	}

}
