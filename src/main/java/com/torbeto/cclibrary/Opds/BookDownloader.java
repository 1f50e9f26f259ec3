/*
 * Downloads a book and its metadata from a content server. downloadMetadata fetches the book's
 * JSON, replaces the thumbnail URL with an inline [width, height, base64] cover and adds a
 * relative lpath. downloadFile streams a format to that path while reporting percentage progress.
 * The cancelled flag is set by callers on another thread and polled by the read loop, and
 * saveBookMetadata passes the final JSON to the local book database.
 */
package com.torbeto.cclibrary.Opds;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookDownloader
{
	private ServerConnection httpClient;
	
	private Activity activity;
	
	BookDownloader(Activity activity, ServerConnection httpClient)
	{
		this.activity = activity;
		this.httpClient = httpClient;
	}
	
	/**
	 * Checked before each 2048-byte read; once set, downloadFile stops streaming without deleting
	 * what was already written.
	 */
	boolean cancelled;
	
	boolean downloadFile(DownloadProgressListener listener, String bookUrl, String filename)
			throws IOException
	{
		AppUtils.logAtLevelFormatted(9, "OPDS downloadFile: url=%s, filename=%s", bookUrl, filename);
		String url = ServerConnection.buildCompleteUrl(bookUrl);
		// Rejects unresolvable URLs and absolute or ..-containing file names before any request is
		// sent or file opened.
		if (url == null || !isRelativePath(filename))
		{
			return false;
		}
		CloseableHttpResponse res = null;
		OutputStream out = null;
		try
		{
			HttpGet request = new HttpGet(url);
			res = ConnectionManager.getConnection().execute(request);
			if (res.getStatusLine().getStatusCode() != 200)
			{
				throw new IOException("Format does not exist");
			}
			out = FileManager.openFileForWrite(activity, filename);
			try
			{
				byte[] buffer = new byte[2048];
				InputStream stream = res.getEntity().getContent();
				long contentLength = res.getEntity().getContentLength();
				long downloaded = 0L;
				int len;
				while (!cancelled && (len = stream.read(buffer)) > 0)
				{
					if (out != null)
					{
						FileManager.writeBytes(out, buffer, len);
					}
					downloaded += len;
					if (contentLength > 0)
					{
						// Multiplying in long before dividing avoids overflow on large files; e.g.
						// 2048 of 4096 bytes gives 100*2048/4096 = 50. No progress is reported
						// when the server sends no length.
						listener.onProgress((int) (100 * downloaded / contentLength));
					}
				}
			}
			catch (IOException ex)
			{
				AppUtils.logDebugException("IOException in OPDS downloadFile", ex);
				// A read or write failure removes the partial file, and nulling out makes the
				// method return false.
				if (out != null)
				{
					FileManager.closeQuietly(out);
					FileManager.deleteBook(activity, filename);
				}
				out = null;
			}
			finally
			{
				if (out != null)
				{
					FileManager.closeQuietly(out);
				}
				request.releaseConnection();
			}
		}
		finally
		{
			if (res != null)
			{
				res.close();
			}
		}
		return out != null;
	}
	
	JSONObject downloadMetadata(String uuid, String extension, boolean includeCover)
	{
		AppUtils.logAtLevelFormatted(9, "OPDS downloadMetadata: UUID=%s, filename=%s, dc=%b",
				uuid, extension,
				includeCover);
		// Builds e.g. ajax/book/<uuid>/<library>?id_is_uuid=true, with the library segment only
		// when one is selected.
		String bookUrl = "ajax/book/" + uuid;
		if (OpdsActivity.currentLibrary != null)
		{
			bookUrl = bookUrl + "/" + OpdsActivity.currentLibrary;
		}
		bookUrl += "?id_is_uuid=true";
		AppUtils.logAtLevelFormatted(9, "OPDS Download: url=%s", bookUrl);
		JSONObject bookData = null;
		try
		{
			String jsonData;
			if (includeCover)
			{
				String requestUrl = bookUrl + "&device_compatible=true";
				if (AppSettings.useCalibreTemplate(activity))
				{
					final String SMART_DEVICE_APP_TEMPLATE_ID = "SMART_DEVICE_APP";
					requestUrl += "&device_for_template=" + SMART_DEVICE_APP_TEMPLATE_ID;
				}
				jsonData = httpClient.openUrlAsString(requestUrl);
				// Any response that is not a JSON object is retried once with only
				// device_compatible added.
				if (!jsonData.startsWith("{"))
				{
					jsonData = httpClient.openUrlAsString(bookUrl + "&device_compatible=true");
				}
			}
			else
			{
				jsonData = httpClient.openUrlAsString(bookUrl);
			}
			bookData = new JSONObject(jsonData);
			boolean hasCover = false;
			if (bookData.has("thumbnail"))
			{
				String coverUrl = bookData.optString("thumbnail", "");
				if (coverUrl.length() > 0)
				{
					int size = AppSettings.getDownloadCoverSize(activity);
					// Inserts the size before the last path segment, e.g. covers/12/thumb with
					// size 200 becomes covers/12_200_200/thumb; a URL without a slash past
					// position 0 is used unchanged.
					int index = coverUrl.lastIndexOf('/');
					if (index > 0)
					{
						coverUrl = coverUrl.substring(0, index) +
								AppUtils.formatString("_%d_%d", size, size) + coverUrl
								.substring(index);
					}
					byte[] data = httpClient.openUrlAsBytes(coverUrl);
					if (data != null)
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Only the bounds are decoded, which records width and height without
						// building a bitmap.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(data, 0, data.length,
								options);
						JSONArray coverData = new JSONArray();
						coverData.put(options.outWidth);
						coverData.put(options.outHeight);
						coverData.put(Base64.encodeToString(data, Base64.DEFAULT));
						bookData.put("thumbnail", coverData);
						hasCover = true;
					}
				}
			}
			// A missing, empty or unfetched cover leaves thumbnail as JSON null instead of a URL.
			if (!hasCover)
			{
				bookData.putOpt("thumbnail", JSONObject.NULL);
			}
			bookData.remove("cover");
			// lpath is the server's _filename_ plus the extension FileManager takes from the
			// passed name; when that is absent, empty or not relative, the passed name itself is
			// used.
			String lpath = bookData.optString("_filename_", null);
			if (lpath != null)
			{
				lpath += "." + FileManager.getExtension(extension);
				if (!isRelativePath(lpath))
				{
					lpath = null;
				}
			}
			if (lpath == null || lpath.length() == 0)
			{
				lpath = extension;
			}
			AppUtils.logAtLevelFormatted(9, "filename value %s template value %s", extension,
					lpath);
			bookData.put("lpath", lpath);
		}
		catch (Throwable ex)
		{
			// Failures are logged and the method returns what was built so far, or null if parsing
			// never succeeded.
			AppUtils.logDebugException("OPDS BookDownloader exception", ex);
		}
		return bookData;
	}
	
	/**
	 * Accepts null and rejects names starting with / or \ or having a .. segment under either
	 * separator, e.g. a/../b fails while a/..b passes.
	 */
	private static boolean isRelativePath(String name)
	{
		if (name == null)
		{
			return true;
		}
		if (name.startsWith("/") || name.startsWith("\\"))
		{
			return false;
		}
		for (String part : name.split("[/\\\\]"))
		{
			if (part.equals(".."))
			{
				return false;
			}
		}
		return true;
	}
	
	void saveBookMetadata(JSONObject jsonData)
	{
		BookDatabase bookDb = BookDatabase.peekInstance();
		bookDb.saveBookWithFlags(jsonData, true, true, true);
	}
}
