package com.torbeto.cclibrary.Opds;

/**
 * A book waiting in the content-server download queue: its uuid on the server and its title.
 * The queue finds and marks entries by the uuid.
 */
public class DownloadItem
{
	private final String uuid;
	private final String title;
	
	public DownloadItem(String uuid, String title)
	{
		this.uuid = uuid;
		this.title = title;
	}
	
	public String getUuid()
	{
		return uuid;
	}
	
	public String getTitle()
	{
		return title;
	}
}
