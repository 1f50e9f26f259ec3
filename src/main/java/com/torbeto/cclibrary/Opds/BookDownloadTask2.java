/*
 * Runs one book download off the UI thread behind a horizontal progress dialog, keeping the
 * running task in a static field so a recreated screen can call detach and then attach to rebind
 * the dialog and the completion callback. In the background it fetches the book's metadata with
 * its cover, downloads the file under the metadata's lpath, and saves the metadata only after a
 * download that succeeded and was not cancelled. Progress goes from BookDownloader through
 * onProgress and publishProgress to the dialog.
 */
package com.torbeto.cclibrary.Opds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;

import org.json.JSONObject;

public class BookDownloadTask2 extends AsyncTask<Void, Integer, Void> implements DownloadProgressListener
{
	private String url;
	private String uuid;
	private String filename;
	private ProgressDialog progressDialog;
	private OpdsBookDetails book;
	private BookDownloader downloader;
	
	/**
	 * Only the latest task is tracked: start replaces it, and onPostExecute or onCancelled clears
	 * it.
	 */
	private static BookDownloadTask2 instance;
	
	static void start(OpdsBookDetails book, String serverUrl, String url, String uuid, String filename)
	{
		instance = new BookDownloadTask2(book, serverUrl, url, uuid, filename);
		instance.execute();
	}
	
	private BookDownloadTask2(OpdsBookDetails book, String serverUrl, String url, String uuid, String filename)
	{
		this.book = book;
		this.url = url;
		this.uuid = uuid;
		this.filename = filename;
		downloader = new BookDownloader(book, new ServerConnection(serverUrl));
	}
	
	/**
	 * Detach from the dialog and activity before it is destroyed
	 */
	public static void detach()
	{
		if (instance != null)
		{
			// With book cleared, onPostExecute skips onDownloadComplete unless attach supplies a
			// new screen first.
			instance.book = null;
			if (instance.progressDialog != null)
			{
				if (instance.progressDialog.isShowing())
				{
					instance.progressDialog.dismiss();
				}
			}
			instance.progressDialog = null;
		}
	}
	
	public static boolean attach(OpdsBookDetails book)
	{
		// A cancelled task is not reattached, so the caller gets false.
		if (instance != null && !instance.isCancelled())
		{
			instance.book = book;
			instance.showProgressDialog();
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		if (progressDialog == null)
		{
			showProgressDialog();
		}
	}
	
	private void showProgressDialog()
	{
		progressDialog = AppUtils.createProgressDialog(
				book,
				AppUtils.formatString(book.getString(R.string.downloadingFile), filename));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setMessage(book.getString(R.string.pleaseWaitForBookDownload));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Both steps are needed: cancel marks the task, while the downloader flag ends its
				// read loop after the current chunk.
				BookDownloadTask2.this.cancel(true);
				BookDownloadTask2.this.downloader.cancelled = true;
			}
		});
		progressDialog.show();
		
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			JSONObject bookMetadata = downloader.downloadMetadata(uuid, filename, true);
			// Falls back to the requested filename when the metadata has no lpath.
			String localFilename = bookMetadata.optString("lpath", filename);
			boolean ok = downloader.downloadFile(this, url, localFilename);
			// downloadFile can still return true when its loop stopped on cancellation, so the
			// task's own cancel state is checked before saving.
			if (!isCancelled() && ok)
			{
				downloader.saveBookMetadata(bookMetadata);
			}
		}
		catch (Exception ex)
		{
			AppUtils.logDebugException("ContentServer: Error downloading book.", ex);
		}
		return null;
		
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
		if (book != null)
		{
			book.onDownloadComplete();
		}
		book = null;
		instance = null;
	}
	
	@Override
	protected void onCancelled()
	{
		instance = null;
		book = null;
	};
	
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		if (progressDialog != null)
		{
			if (progressDialog.isShowing())
			{
				progressDialog.setProgress(progress[0]);
			}
		}
		
	}

	@Override
	public void onProgress(int percent)
	{
		publishProgress(percent);
	}
	
}
