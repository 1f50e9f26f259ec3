/*
 * A cloud book id, matched by isQueued and isDownloading, plus the title used in logging.
 */
package com.torbeto.cclibrary.Cloud;

public class DownloadRequest {

	public DownloadRequest(int id, String title) {
		this.id = id;
		this.title = title;
	}

	public int getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	private int id;
	private String title;
}
