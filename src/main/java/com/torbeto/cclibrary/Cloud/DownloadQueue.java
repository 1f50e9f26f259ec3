/*
 * Downloads requested cloud books one at a time on a daemon thread started by the constructor, and
 * reports each outcome to CloudActivity. Callers add DownloadRequest objects with enqueue. The
 * worker polls the queue, skips books already on the device, stops at a local book cap, picks a
 * format by the user's extension order, downloads the file and saves its metadata. Results are
 * posted through a Handler so activity callbacks run on the thread that built the queue, and an
 * ongoing notification shows how many requests remain.
 */
package com.torbeto.cclibrary.Cloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.JsonBook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadQueue {

	private DownloadThread thread;
	private LinkedBlockingQueue<DownloadRequest> queue;
	private DownloadRequest currentRequest;
	/**
	 * Set true after the first cap report in a batch. updateNotification clears it once nothing is
	 * pending.
	 */
	boolean downloading = false;
	private Handler handler;
	private CloudActivity activity;

	public DownloadQueue(CloudActivity activity) {
		queue = new LinkedBlockingQueue<DownloadRequest>();
		this.activity = activity;
		// Handler() binds to the constructing thread's Looper, so the queue must be built on a
		// thread that has one, such as the UI thread.
		handler = new Handler();
		thread = new DownloadThread();
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void enqueue(DownloadRequest r) {
		queue.add(r);
		updateNotification();
	}

	private synchronized void setCurrent(DownloadRequest r) {
		currentRequest = r;
	}

	private synchronized void refreshState() {
		updateNotification();
	}

	/**
	 * Clears pending requests and interrupts the worker; the interrupt ends its run loop through
	 * the InterruptedException thrown by sleep.
	 */
	public synchronized void stop() {
		AppUtils.logAtLevel(14,
				"Cloud: downloadQueue requested to stop");
		queue.clear();
		thread.interrupt();
		updateNotification();
	}

	private synchronized void updateNotification() {
		try {
			// Counts the request in progress as well; 2 queued plus 1 current shows "3 remaining".
			int numPending = queue.size() + ((currentRequest != null) ? 1 : 0);
			if (numPending == 0) {
				NotificationManager notificationManager =
						(NotificationManager)activity.getSystemService(
								Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.id.bookDownloaderNotification);
				downloading = false;
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(CCApplication.getAppContext());
				builder.setContentTitle("Calibre Companion");
				builder.setContentText("Downloading books: " + numPending + " remaining");
				builder.setSmallIcon(R.drawable.notification_icon);
				final Notification notification = builder.build();
				notification.flags |= Notification.FLAG_ONGOING_EVENT; 

				NotificationManager notificationManager =
						(NotificationManager)activity.getSystemService(
								Context.NOTIFICATION_SERVICE);
				notificationManager.notify(R.id.bookDownloaderNotification,
						notification);
			}
		} catch (Throwable t) {
			AppUtils.logDebugException("Cloud download queue createNotification",
					t);
		}
	}

	/**
	 * Also true for the request currently downloading. The queue is copied to an array before the
	 * scan.
	 */
	public synchronized boolean isQueued(int bookId) {
		if (currentRequest != null && currentRequest.getId() == bookId) {
			return true;
		}
		DownloadRequest[] snapshot = queue.toArray(new DownloadRequest[queue.size()]);
		for (DownloadRequest req: snapshot) {
			if (req.getId() == bookId)
				return true;
		}
		return false;
	}

	public synchronized boolean isDownloading(int bookId) {
		return (currentRequest != null && currentRequest.getId() == bookId);
	}

	public synchronized boolean hasPending() {
		return (currentRequest != null || queue.size() > 0);
	}

	class DownloadThread extends Thread implements CloudAPI.CloudProgressReporter {

		private CloudDownloader downloader;
		private int bookId;
		private HashMap<String, String> formatValues;

		/**
		 * The worker loop runs until it is interrupted or hits an uncaught error, then clears the
		 * current request and refreshes the notification.
		 */
		@Override
		public void run() {
			downloader = new CloudDownloader(activity);
			try {
				BookDatabase localDatabase =
						BookDatabase.peekInstance();
				while (!interrupted()) {
					// The empty queue is polled every 2 seconds, so an interrupt from stop lands
					// in sleep and ends the loop.
					while (queue.peek() == null) {
						Thread.sleep(2000);
					}
					DownloadRequest nextRequest = null;
					synchronized (DownloadQueue.this) {
						// queue not empty - pop next request and import file
						nextRequest = queue.take();
					}
					AppUtils.logAtLevelFormatted(14,
							"Download queue: try to download %d %s", nextRequest.getId(), nextRequest.getTitle());
					CloudDatabase remoteDatabase = CloudDatabase.getInstance();
					bookId = nextRequest.getId();
					// A book whose uuid already exists locally is reported with result 4 and never
					// becomes the current request.
					if (localDatabase.getBooksWithUuid(remoteDatabase.getUuid(bookId)).size() > 0) {
						// book already downloaded, finished successfully
						AppUtils.logAtLevelFormatted(14,
								"Download queue: book already downloaded %s", nextRequest.getTitle());
						notifyItemResult(nextRequest, 4);
						Thread.sleep(50);
						continue;
					}
					setCurrent(nextRequest);
					notifyItemStarted();
					// At a capped count of 20, the first request of a batch is reported with 2 and
					// the rest with 4. With three requests queued at the cap, the results are 2,
					// 4, 4, and downloading resets once the last result empties the count.
					if (localDatabase.getCappedBookCount() >= 20) {
						setCurrent(null);
						if (!downloading) {
							downloading = true;
							notifyItemResult(nextRequest, 2);
						} else {
							notifyItemResult(nextRequest, 4);
						}
						Thread.sleep(50);
						continue;
					}

					formatValues = new HashMap<String, String>();

					// Result codes passed to onDownloadFinished from here: 0 when the file and
					// metadata were saved, 1 for a failed download, missing metadata or a JSON
					// error, and 3 when no selected format exists.
					try {
						String path = null;
						String downloadFormat = findFormat();
						if (downloadFormat != null) {
							JSONObject metadata = BookMetadataJson.getBookMetadata(bookId, true, true);
							if (metadata != null) {
								final JsonBook book = new JsonBook(metadata);
								String fileName = FileManager.buildExportName(activity, book, downloadFormat);
								path = formatValues.get(downloadFormat);
								// This thread is passed as the progress reporter, and its
								// reportProgress ignores updates.
								boolean bookFileDownloaded = downloader.downloadFile(this, path, fileName);

								if (bookFileDownloaded) {
									// Metadata is written only after the book file has downloaded.
									downloader.saveMetadata(metadata, fileName);
									// successfully downloaded
									setCurrent(null);
									notifyItemResult(nextRequest, 0);
								} else {
									setCurrent(null);
									notifyItemResult(nextRequest, 1);	
								}
							} else {
								setCurrent(null);
								notifyItemResult(nextRequest, 1);								
							}							
						} else {
							setCurrent(null);
							notifyItemResult(nextRequest, 3);
						}
					} catch (JSONException e) {
						AppUtils.logDebugException("cloud downloading book", e);
						setCurrent(null);
						notifyItemResult(nextRequest, 1);
					}
				}
			} catch (InterruptedException e) {
				AppUtils.log("download queue interrupted");
			}
			catch (Throwable t) {
				AppUtils.logDebugException("cloud download queue", t);
			}
			AppUtils.logAtLevel(14,
					"Cloud: download thread interrupted");
			// Clearing the current request lets refreshState cancel the notification when nothing
			// else is pending.
			currentRequest = null;
			refreshState();
		}

		@Override
		public void reportProgress(String message, int percent) {
		}

		/**
		 * Posts a list refresh to the UI thread so the started book's row shows its spinner.
		 */
		private void notifyItemStarted() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						activity.refreshList();
					} catch (Throwable t) {
						AppUtils.logDebugException("itemStarted something went wrong", t);
					}
				}
			});
			refreshState();
		}

		/**
		 * The result is delivered on the Handler's thread, while the notification count is
		 * refreshed right away on the worker.
		 */
		private void notifyItemResult(final DownloadRequest item, final int result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						activity.onDownloadFinished(item, result);
					} catch (Throwable t) {
						AppUtils.logDebugException("itenServices something went wrong", t);
					}
				};
			});
			refreshState();
		}

		/**
		 * Maps each format the cloud book has to its file path, then returns the first of the
		 * user's selected extensions in that map. With book formats {epub, pdf} and selected
		 * [mobi, pdf, epub], it returns pdf; with no match, it returns null.
		 */
		private String findFormat() {
			ArrayList<String> localExtensions = CloudDatabase.getInstance().getFormats(bookId);

			formatValues = new HashMap<String, String>();
			for (String ext: localExtensions) {
				formatValues.put(ext, CloudDatabase.getInstance().getFilePath(bookId, ext));
			}

			for (String ext: AppSettings.getSelectedExtensions(activity)) {
				if (formatValues.containsKey(ext)) {
					return ext;
				}
			}
			return null;
		}
	}
}
