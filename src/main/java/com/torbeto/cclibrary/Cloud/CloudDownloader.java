/*
 * Copies one file from the current cloud provider to a local path and stores the book's metadata
 * in the local database. downloadFile opens the output, lets the provider stream into it with
 * progress reports, and closes it whether or not the transfer succeeded. saveMetadata is called
 * afterwards with the metadata JSON.
 */
package com.torbeto.cclibrary.Cloud;

import android.content.Context;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudDownloader {

	private Context activity;

	public CloudDownloader(Context activity) {
    this.activity=activity;
  }


  public boolean downloadFile(CloudAPI.CloudProgressReporter progress, String urlString, String localFilePath) {
    AppUtils.logAtLevelFormatted(14, "Cloud downloadFile: url=%s, localLpath=%s", urlString, localFilePath);
    OutputStream output = null;
    boolean success=false;
    try {
      output = FileManager.openFileForWrite(activity, localFilePath);
      // Any exception counts as failure.
      success=BaseCloudAPI.getCurrentProvider().getFile(urlString, output, progress, "");
    } catch (Throwable ex) {
      AppUtils.logDebugException("cloud downloading", ex);
      success=false;
    } finally {
      if (output != null)
        FileManager.closeQuietly(output);
    }
    // A failed download's local file is deleted, so no partial file stays behind.
    if(!success)
      FileManager.deleteBook(activity, localFilePath);
    return success;

	}

  public void saveMetadata(JSONObject jsonObject, String localFilePath) throws JSONException {
    // Storing the local path under lpath makes the saved record point at the downloaded file.
    jsonObject.put("lpath", localFilePath);
    BookDatabase bookDatabase=BookDatabase.peekInstance();
    bookDatabase.saveBookWithFlags(jsonObject, true, true, true);
  }
}
