/*
 * Downloads queued books one at a time on a daemon worker thread, skipping books already in the
 * database and rejecting items once the database's capped count reaches 20. For each item the
 * worker fetches metadata once to choose a format and build a file name, then again with the cover
 * to get the final path, downloads the file and saves the metadata. Results go back to the
 * activity as status codes posted through a Handler, and an ongoing notification shows how many
 * items remain.
 */
package com.torbeto.cclibrary.Opds;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookMetadata;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.JsonBook;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadQueue implements DownloadProgressListener
{
	
	private OpdsActivity activity;
	private QueueWorker worker;
	private ServerConnection client;
	private LinkedBlockingQueue<DownloadItem> queue;
	/**
	 * Created on the constructing thread, so posted activity callbacks run on that thread's
	 * looper.
	 */
	private Handler handler;
	/**
	 * Snapshot of the selected extensions taken at construction; pickFormat rereads the settings
	 * for ordering but filters through this set.
	 */
	private HashSet<String> supportedFormats;
	/**
	 * Makes the cap-reached result (status 2) go out once; it resets when the queue empties.
	 */
	private boolean notifiedFull = false;
	
	DownloadQueue(OpdsActivity activity)
	{
		queue = new LinkedBlockingQueue<DownloadItem>();
		handler = new Handler();
		this.activity = activity;
		supportedFormats = new HashSet<String>(AppSettings.getSelectedExtensions(activity));
		client = new ServerConnection(ServerConnection.getServerUrl());
		worker = new QueueWorker();
		worker.setDaemon(true);
		worker.start();
	}
	
	synchronized void setActivity(OpdsActivity activity)
	{
		this.activity = activity;
	}
	
	synchronized void enqueue(DownloadItem item)
	{
		queue.add(item);
		updateNotification();
	}
	
	/**
	 * The item being processed, counted by the notification, isQueued and isBusy although it has
	 * left the queue.
	 */
	private DownloadItem currentItem;
	
	private synchronized void setCurrent(DownloadItem item)
	{
		currentItem = item;
	}
	
	private synchronized void refreshNotification()
	{
		updateNotification();
	}
	
	synchronized void cancelAll()
	{
		AppUtils.logAtLevel(10, "ContentServer: downloadQueue requested to stop");
		// Clearing first empties the backlog; the interrupt ends the worker's blocking take or
		// stops it at its next loop check.
		queue.clear();
		worker.interrupt();
		updateNotification();
	}
	
	private synchronized void updateNotification()
	{
		try
		{
			// Counts the in-progress item too, e.g. two waiting plus one downloading shows 3
			// remaining.
			int queueLength = queue.size() + ((currentItem != null) ? 1 : 0);
			if (queueLength == 0)
			{
				((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE))
						.cancel(R.id.bookDownloaderNotification);
				notifiedFull = false;
			}
			else
			{
				NotificationCompat.Builder nb = new NotificationCompat.Builder(CCApplication
						.getAppContext());
				nb.setContentTitle("Calibre Companion");
				nb.setContentText("Downloading books: " + queueLength + " remaining");
				nb.setSmallIcon(R.drawable.notification_icon);
				Notification notification = nb.build();
				notification.flags |= Notification.FLAG_ONGOING_EVENT;
				((NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE))
						.notify(R.id.bookDownloaderNotification, notification);
			}
		}
		catch (Throwable ex)
		{
			AppUtils.logDebugException("ContentServer download queue createNotification", ex);
		}
	}
	
	/**
	 * Check whether a given UUID is somewhere in the queue
	 *
	 * @param uuid the UUID to search for
	 * @return true if the UUID is in the queue, false otherwise
	 */
	synchronized boolean isQueued(String uuid)
	{
		if ((currentItem != null) && currentItem.getUuid().equals(uuid))
		{
			return true;
		}
		for (DownloadItem queueItem : queue.toArray(new DownloadItem[queue.size()]))
		{
			if ((queueItem != null) && (queueItem.getUuid() != null) && (queueItem.getUuid().equals(uuid)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check whether a given UUID is the current item
	 *
	 * @param uuid the UUID to search for
	 * @return true if the UUID is the current item, false otherwise
	 */
	
	synchronized boolean isCurrent(String uuid)
	{
		return ((currentItem != null) && currentItem.getUuid().equals(uuid));
	}
	
	
	/**
	 * Check whether the queue is doing anything at the moment
	 *
	 * @return true if there is something in the queue, false otherwise
	 */
	synchronized boolean isBusy()
	{
		return ((currentItem != null) || (queue.size() > 0));
	}
	
	class QueueWorker extends Thread
	{
		private BookDownloader fetcher;
		private HashMap<String, String> formatUrls;
		
		@Override
		public void run()
		{
			fetcher = new BookDownloader(activity, client);
			try
			{
				BookDatabase db = BookDatabase.peekInstance();
				while (!interrupted())
				{
					// Blocks until an item arrives; an interrupt from cancelAll ends the loop
					// through InterruptedException.
					final DownloadItem current = queue.take();
					AppUtils.logAtLevelFormatted(9, "Download queue: try to download %s %s", current
							.getUuid(), current.getTitle());
					// Books already in the database are reported with status 4 and never become
					// current.
					if (db.getBooksWithUuid(current.getUuid()).size() > 0)
					{
						// ignore books that were already downloaded
						AppUtils.logAtLevelFormatted(9,
								"Download queue: book already downloaded %s", current.getUuid());
						reportResult(current, 4);
						Thread.sleep(50);
						continue;
					}
					setCurrent(current);
					refreshUi();
					// Once the capped count reaches 20 every further item is rejected, the first
					// with status 2 and later ones with status 4 until notifiedFull resets.
					if (db.getCappedBookCount() >= 20)
					{
						setCurrent(null);
						if (!notifiedFull)
						{
							notifiedFull = true;
							reportResult(current, 2);
						}
						else
						{
							reportResult(current, 4);
						}
						Thread.sleep(50);
						continue;
					}
					// Reset per book so pickFormat sees only this book's formats.
					formatUrls = new HashMap<String, String>();
					try
					{
						// This fetch skips the cover and serves only to choose a format and build
						// the export name.
						JSONObject bookData = fetcher.downloadMetadata(current.getUuid(), "", false);
						String chosenFormat = pickFormat(bookData);
						if (chosenFormat != null)
						{
							boolean ok;
							BookMetadata metadata = new JsonBook(bookData);
							String filename = FileManager.buildExportName(activity, metadata,
									chosenFormat);
							// The second fetch, with the cover, supplies the lpath the file is
							// stored under and the metadata that gets saved.
							bookData = fetcher.downloadMetadata(current.getUuid(), filename, true);
							String localFilename = bookData.optString("lpath", filename);
							try
							{
								// Any download failure becomes status 1 instead of stopping the
								// worker.
								ok = fetcher.downloadFile(DownloadQueue.this, formatUrls.get
										(chosenFormat), localFilename);
							}
							catch (Throwable ex)
							{
								AppUtils.logDebugException("ContentServer: download failed", ex);
								ok = false;
							}
							if (ok)
							{
								try
								{
									AppUtils.logAtLevelFormatted(9,
											"Book metadata downloaded: %s : %s",
											metadata.getTitle(), current.getUuid());
								}
								catch (Throwable ex)
								{
									// ignore exception when logging the downloaded book
									AppUtils.logDebugException("Exception logging book downloaded",
											ex);
								}
								fetcher.saveBookMetadata(bookData);
								setCurrent(null);
								reportResult(current, 0);
							}
							else
							{
								setCurrent(null);
								reportResult(current, 1);
							}
						}
						else
						{
							// Status 3: none of the book's formats match the selected extensions.
							setCurrent(null);
							reportResult(current, 3);
						}
					}
					catch (JSONException ex)
					{
						// A malformed format list gives status 1 and the worker moves on.
						AppUtils.logDebugException("ContentServer downloading book", ex);
						setCurrent(null);
						reportResult(current, 1);
					}
				}
			}
			catch (InterruptedException iex)
			{
				// stop the worker when interrupted
			}
			catch (Throwable th)
			{
				AppUtils.logDebugException("ContentServer download queue", th);
			}
			AppUtils.logAtLevel(10, "ContentServer: download thread interrupted");
			// Clearing the current item lets the final refresh cancel the notification once the
			// queue is empty.
			currentItem = null;
			refreshNotification();
		}
		
		/**
		 * Posts a list refresh to the handler's thread and updates the notification; activity
		 * errors are swallowed so the worker keeps running.
		 */
		private void refreshUi()
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						activity.refreshList();
					}
					catch (Throwable ex)
					{
						// ignore
					}
				}
			});
			refreshNotification();
		}
		
		/**
		 * Delivers the status to onDownloadResult on the handler's thread: 0 saved, 1 failed, 2
		 * cap reached the first time, 3 no usable format, 4 already present or cap reached again.
		 */
		private void reportResult(final DownloadItem current, final int status)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						activity.onDownloadResult(current, status);
					}
					catch (Throwable ex)
					{
						// ignore
					}
				}
			});
			refreshNotification();
		}
		
		/**
		 * Gathers supported formats from main_format and other_formats, then returns the first
		 * selected extension that has a URL, so the settings order sets the preference; e.g.
		 * selections epub then mobi, with both offered, picks epub.
		 */
		private String pickFormat(JSONObject bookData) throws JSONException
		{
			if (!bookData.isNull("main_format"))
			{
				collectFormats(bookData.getJSONObject("main_format"));
			}
			if (!bookData.isNull("other_formats"))
			{
				collectFormats(bookData.getJSONObject("other_formats"));
			}
			for (String format : AppSettings.getSelectedExtensions(activity))
			{
				if (formatUrls.containsKey(format))
				{
					return format;
				}
			}
			return null;
		}
		
		private void collectFormats(JSONObject formatsData)
		{
			Iterator<String> keys = formatsData.keys();
			while (keys.hasNext())
			{
				String format = keys.next();
				if (supportedFormats.contains(format))
				{
					formatUrls.put(format, formatsData.optString(format, ""));
				}
			}
		}
	}
	
	/**
	 * Queued downloads show no percentage; the notification only counts remaining items.
	 */
	@Override
	public void onProgress(int percent)
	{
	}
	
}
