package com.torbeto.cclibrary.LocalData.book;

import java.net.URLConnection;

/**
 * Last source of MIME types for FileManager, after the platform table and its own table: the
 * Java runtime's file name map. Returns null for an extension it does not know.
 */
public class MimeFallback {

	public static String getMimeType(String ext) {
		if (ext == null || ext.length() == 0) {
			return null;
		}
		return URLConnection.getFileNameMap().getContentTypeFor("file." + ext);
	}
}
