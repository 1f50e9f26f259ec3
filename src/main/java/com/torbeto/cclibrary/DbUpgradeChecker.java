/*
 * Runs one-off database upgrades on a background thread and reports progress through a
 * notification and a dialog. getInstance returns the shared instance and rebinds it to the
 * caller's context, keeping an activity reference only when the caller is a MainActivity.
 * ensureUpgradeThreadRunning creates a Handler on the calling thread and starts the worker. The
 * worker posts DO_SETUP once work is found, PROGRESS_UPDATE for each book and FINISHED at the end,
 * and the handler turns these into UI actions. FINISHED clears the static instance and handler, so
 * the next getInstance starts fresh.
 */
package com.torbeto.cclibrary;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.NotificationCompat;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookList;

public class DbUpgradeChecker {

	private Context context;
	private MainActivity activity;
	/**
	 * The shared singleton; the FINISHED message resets it to null.
	 */
	private static DbUpgradeChecker instance = null;
	/**
	 * Size of the batch being processed. The worker writes it, and buildProgressNotification reads
	 * it on both threads for the "of N" text.
	 */
	private int remainingBooks;

	public static DbUpgradeChecker getInstance(Context context) {
		if (instance == null) {
			instance = new DbUpgradeChecker();
		}
		// Context and activity are replaced on every call, so dialogs and notifications go to the
		// most recent caller.
		instance.context = context;
		if (context instanceof MainActivity) {
			instance.activity = (MainActivity) context;
		} else {
			instance.activity = null;
		}
		return instance;
	}
	
	private DbUpgradeChecker() {}
	
	/**
	 * Message codes passed from UpgradeThread to the handler.
	 */
	private static final int DO_SETUP = 0;
	private static final int PROGRESS_UPDATE = 1;
	private static final int FINISHED = 2;
	/**
	 * Created by setupHandler on the thread that calls ensureUpgradeThreadRunning. A Handler made
	 * with no arguments binds to that thread's Looper, so that thread must have one.
	 */
	private static Handler handler = null; 
	private UpgradeThread upgradeThread = null;
	
	/*
	 * 
	 * UpgradeThread
	 * 
	 */
	private class UpgradeThread extends Thread {
		
		@Override
		public void run() {
			// mustSetup makes DO_SETUP go out at most once across both phases. didWork decides
			// whether the database change notification is sent.
			boolean mustSetup = true;
			boolean didWork = false;
			boolean finishSent = false;

			try {
				BookDatabase bookDb = BookDatabase.peekInstance();
				BookList backgroundBookList;

				/*
				 *  First, ensure that all books that need it have their collections calculated
				 */
				while (true) {
					// The query runs again after each batch, and the loop ends only when it
					// returns no books, so books that still need the upgrade are picked up again.
					backgroundBookList = bookDb.getBooksNeedingCollectionUpgrade();
					remainingBooks = backgroundBookList.size();
					if (remainingBooks == 0) {
						break;
					}
					AppUtils.logAtLevelFormatted(11, "Upgrading collections information for %d books", remainingBooks);
					if (mustSetup) {
						handler.obtainMessage(DO_SETUP).sendToTarget();
						mustSetup = false;
					}
					// Resets the notification to book 0 of the new batch size before the per-book
					// updates.
					Notification notification = buildProgressNotification(0);
					showNotification(notification);
					for (int i = 0; i< remainingBooks; i++) {
						bookDb.saveBookRecord(backgroundBookList.get(i));
						// arg1 is the zero-based index, so the last update of a batch shows N-1 of
						// N.
						handler.obtainMessage(PROGRESS_UPDATE, i, 0).sendToTarget();
						try {
							// Pauses 10 ms per book; the read-state phase below pauses 100 ms.
							Thread.sleep(10);
						} catch (InterruptedException e) {
							// Ignore.
						}
					}
					didWork = true;
				}
				/*
				 *  Second, ensure that all books that need it have their read-state initialized
				 */
				while (true) {
					backgroundBookList = bookDb.getBooksNeedingIsReadInitialization();
					remainingBooks = backgroundBookList.size();
					if (remainingBooks == 0) {
						break;
					}
					AppUtils.logAtLevelFormatted(11, "Upgrading isRead information for %d books", remainingBooks);
					if (mustSetup) {
						handler.obtainMessage(DO_SETUP).sendToTarget();
						mustSetup = false;
					}
					Notification notification = buildProgressNotification(0);
					showNotification(notification);
					for (int i = 0; i< remainingBooks; i++) {
						bookDb.updateBookReadState(backgroundBookList.get(i));
						handler.obtainMessage(PROGRESS_UPDATE, i, 0).sendToTarget();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							// Ignore.
						}
					}
					didWork = true;
				}
				// Sent even when there was no work, so the handler always cancels the notification
				// and releases the shared state. An exception sends both from the catch block instead.
				handler.obtainMessage(FINISHED).sendToTarget();
				finishSent = true;
				if (didWork) {
					bookDb.notifyDbChange();
				}
			} catch (Throwable any) {
				AppUtils.logException("BackgroundThread", any);
				// Prevents FINISHED from being sent twice when the failure comes from
				// notifyDbChange after the normal FINISHED.
				if (!finishSent) {
					handler.obtainMessage(FINISHED).sendToTarget();
					if (didWork) {
						BookDatabase.peekInstance().notifyDbChange();
					}
				}
			}
			return;
		}
	}
	
	public void ensureUpgradeThreadRunning() {
		// A worker that is still running is reused. The connection dialog is still dismissed for a
		// MainActivity caller.
		if (upgradeThread != null && upgradeThread.isAlive()) {
			if ((activity != null) && upgradeThread.isAlive()) {
				try {
					activity.dismissConnectionDialog();
				} catch (Throwable e) {
					// Ignore
				}
			}
			return;
		}
		// The handler must exist before the thread starts, because the worker may post to it right
		// away.
		setupHandler();
		upgradeThread = new UpgradeThread();
		// As a daemon thread, the worker does not keep the JVM from exiting.
		upgradeThread.setDaemon(true);
		upgradeThread.start();
	}		
		
	@SuppressWarnings("unused")
	private void setupHandler() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == DO_SETUP) {
					try {
						showUpgradeDialog();
						if (activity != null) {
							activity.dismissConnectionDialog();
						}
					} catch (Throwable e) {
						AppUtils.logException("DBUpgradeChecker msg DO_SETUP", e);
					}
				} else if (msg.what == PROGRESS_UPDATE) {
					try {
						Notification notification = buildProgressNotification(msg.arg1);
						showNotification(notification);
					} catch (Throwable e) {
						AppUtils.logException("DBUpgradeChecker msg PROGRESS_UPDATE", e);
					} 
				} else if (msg.what == FINISHED) {
					try {
						if (context != null) {
							NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.cancel(R.id.dbUpgradeNotification);
						}
					} catch (Throwable e) {
						AppUtils.logException("DBUpgradeChecker msg FINISHED", e);
					}
					if (activity != null) {
						activity.dismissSyncDialog();
					}
					// Clearing these fields lets a later getInstance create a new instance, and
					// drops the references to the activity and context.
					context = null;
					instance = null;
					activity = null;
					handler = null;
				}
			}
		};	
	}
	
	private void showNotification(Notification notification) {
		try {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(R.id.dbUpgradeNotification, notification);
		} catch (Throwable e) {
			AppUtils.logException("DBUpgradeChecker.ShowNotification", e);
		}		
	}
	
    @SuppressWarnings("deprecation")
	private Notification buildProgressNotification(int bookNumber) {
		// Tapping the notification opens MainActivity. The FLAG_ONGOING_EVENT set below keeps the
		// notification from being swiped away until FINISHED cancels it.
		Intent notificationIntent = new Intent(context.getApplicationContext(), MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle("Calibre Companion");
		builder.setContentText("Database upgrade: book "+bookNumber+" of "+remainingBooks);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.notification_icon);
		Notification notification = builder.build();
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
    	return notification;
    }
    
	private void showUpgradeDialog() {
	    AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
	    builder.setTitle(R.string.databaseNeedsUpdating);
	    builder.setMessage(context.getString(R.string.databaseUpdatingExplanation));
	    // The OK button only closes the dialog; the upgrade continues either way.
	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
	    builder.show();		
	}
}
