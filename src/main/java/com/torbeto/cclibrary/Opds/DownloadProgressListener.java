/*
 * Callback through which a download reports its percentage progress.
 */
package com.torbeto.cclibrary.Opds;

public interface DownloadProgressListener
{
	void onProgress(int percent);
}
