/*
 * Shows the details screen for one locally stored book, picked by a primary key in the launching
 * intent, and reports through the activity result how the screen was left. clearAllDialogs builds
 * the view on creation, on resume after a stop, on return from another activity and after the
 * visible rows are reselected. Menu actions open, send, delete, shortcut or test the book. A
 * horizontal fling or a tapped category link closes the screen. Flags set along the way become one
 * result code plus extras in finish.
 */
package com.torbeto.cclibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.PreferencesBookDetails;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.MainActivityHelpers.ItemSelectorDialog;
import com.torbeto.cclibrary.MainActivityHelpers.SettingsDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.TemplateTesterDialog;
import com.torbeto.cclibrary.Widgets.WidgetUpdater;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BookDetails extends BaseActivity {
	/**
	 * Created anew by each clearAllDialogs run and set to null after a failed load, so finish
	 * checks it before reading its date-change and link state.
	 */
	BookDetails2 detailsView;
	GestureDetector gestureDetector;

	/**
	 * Null when no upload target exists, which hides the matching menu item; it also stays null if
	 * onCreate finished early.
	 */
	Intent uploadIntent;

	private LocalBook book;
	/**
	 * These flags are read only by finish, which checks them in a fixed order to pick the result
	 * code.
	 */
	private boolean readRequested;
	private boolean deleted;
	private boolean settingsOpened;
	private boolean flungAway;
	private boolean flungForward;
	/**
	 * False until clearAllDialogs succeeds and reset in onStop, so onResume rebuilds the view only
	 * after a stop or before any successful load.
	 */
	private boolean detailsLoaded;
	/**
	 * Returned unchanged in the result; -1 when the caller sent none.
	 */
	private int bookListPosition;
	/**
	 * Change flag from the caller; finish ORs it with the view's own date-change state and returns
	 * it under the same key.
	 */
	private boolean somethingChangedBefore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logAtLevel(13, "BookDetails onCreate");

		gestureDetector = new GestureDetector(this, new FlingListener());

		readRequested = false;
		deleted = false;
		
		Intent i = getIntent();
		bookListPosition = i.getIntExtra("com.torbeto.cclibrary.bookListPosition", -1);
		somethingChangedBefore = i.getBooleanExtra("com.torbeto.cclibrary.somethingChangedBefore", false);
		
		// A missing key (default -1) ends the screen at once, and finish then runs with book still
		// null and reports -1.
		long priKey = i.getLongExtra("com.torbeto.cclibrary.bookPrimaryKey", -1L);
		if (priKey == -1L) {
			AppUtils.logAtLevel(13, "BookDetails failed to get priKey from intent");
			Toast.makeText(BookDetails.this, R.string.errorRetrievingBookBetails, Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			AppUtils.logAtLevelFormatted(13, "BookDetails onCreate priKey=%d", priKey);
			book = new LocalBook(priKey);
			detailsLoaded = false;
			// Builds the view now; because a successful build sets detailsLoaded, the following
			// onResume does not build it again.
			clearAllDialogs();

			Analytics.trackEvent("Book Details", "Book Details Main");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Computed once per creation; onCreateOptionsMenu reads it to decide whether the
			// upload item is visible.
			uploadIntent = FileManager.createGoogleBooksIntent(this, book);
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.book_details, menu);
		if (uploadIntent == null)
			menu.findItem(R.id.menu_googleBooks).setVisible(false);

		if (AppUtils.isAmazonDevice()) {
			menu.findItem(R.id.menu_addShortcut).setVisible(false);
			menu.findItem(R.id.menu_removeFromHomeScreenWidgets).setVisible(false);
		}

		// The template tester item is enabled only while the CC file template setting is on.
		AppUtils.setMenuItemEnabledThemed(menu.findItem(R.id.menu_template_tester), AppSettings.useCcFileTemplate(this));
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A plain pause and resume keeps the existing view, and only a stop, which clears the
		// flag, forces a rebuild.
		if (!detailsLoaded) {
			clearAllDialogs();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		detailsLoaded = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppUtils.logAtLevel(13, "BookDetails onActivityResult");
		// Any returning activity, such as the preferences screen started with request code 0,
		// causes a full rebuild so that changed settings appear.
		clearAllDialogs();
	}

	/**
	 * Rebuilds the whole screen: it resets the layout, re-creates the options menu, builds a fresh
	 * BookDetails2, shows the book and records the access in the database. Any failure along the
	 * way shows an error toast, nulls detailsView and finishes the activity.
	 */
	public void clearAllDialogs() {
		try {
			setContentView(R.layout.book_details);
			invalidateOptionsMenu();
			
			detailsView = new BookDetails2(this);
			View view = detailsView.getView();
			// The cast lets the scroll view hand touch events to the fling detector; a root view
			// of another type throws, and the catch below handles it.
			InterceptingScrollView sv = (InterceptingScrollView) view;
			sv.setGestureDetector(gestureDetector);
			detailsView.show(book);
			
			BookDatabase db = BookDatabase.peekInstance();
			// Passes null as the date, and this runs on every rebuild, not only the first one.
			db.setDateAccessed(book.getPrimaryKey(), null);

			detailsLoaded = true;
			
		} catch (Throwable e) {
			Toast.makeText(BookDetails.this, R.string.errorRetrievingBookBetails, Toast.LENGTH_LONG).show();
			AppUtils.logDebugException("Error book details", e);
			detailsView = null;
			finish();
		}
	}

	/**
	 * Sends the launcher an INSTALL_SHORTCUT broadcast for a home-screen shortcut that starts
	 * OpenBookActivity with this book's key under the package name plus ".prikey". The book's
	 * title and scaled cover become the shortcut's label and icon.
	 */
	private void dismissConnectionDialog() {
		Intent shortcutIntent = new Intent(getApplicationContext(), OpenBookActivity.class);
		shortcutIntent.putExtra(getPackageName() + ".prikey", book.getPrimaryKey());
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, book.getTitle());
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, book.getScaledCover(BookDetails.this, true));
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_openBook) {
			FileManager.openBook(this, book.getPath(), "Read From Main Details");
			// Makes finish return code 6 unless a higher-priority case applies.
			readRequested = true;
		} else if (id == R.id.menu_deleteBook) {
			// While connected to calibre, a delete first shows a dialog that offers to disconnect;
			// otherwise the delete confirmation opens directly.
			if (CalibreCommunicator.getInstance().isConnected())
				dismissProgressDialog();
			else
				dismissSyncDialog();
		} else if (id == R.id.menu_settings) {
			Intent prefsIntent = new Intent(BookDetails.this, PreferencesBookDetails.class);
			startActivityForResult(prefsIntent, 0);
			// Makes finish return code 2, and the returning preferences screen also triggers a
			// rebuild through onActivityResult.
			settingsOpened = true;
		} else if (id == android.R.id.home) {
			onBackPressed();
		} else if (id == R.id.menu_googleBooks) {
			if (uploadIntent != null) {
				try {
					AppUtils.logAtLevel(13, "Attempting to upload to Google Books");
					startActivity(uploadIntent);
				} catch (Throwable e) {
					AppUtils.logDebugException("Exception starting upload to google", e);
				}
			}
		} else if (id == R.id.menu_sendBookToApp) {
			try {
				FileManager.createSendIntent(this, book);
			} catch (Throwable e) {
				AppUtils.logDebugException("Exception starting SEND intent", e);
			}
		} else if (id == R.id.menu_choose_book_details_items) {
			DetailsChoiceCallback callback = new DetailsChoiceCallback();
			new ItemSelectorDialog().showDialog(this, callback, true, false, false, true, R.string.bookDetailsDialogTitle, R.string.bookDetailsDialogHelpTitle, R.string.bookDetailsDialogHelpMessage);
		} 
		else if (id == R.id.menu_addShortcut) {
			dismissConnectionDialog();
		} 
		else if (id == R.id.menu_removeFromHomeScreenWidgets) {
			// Removes the book from the reader-opened list in settings, then refreshes every
			// widget so they show the change.
			AppSettings.removeOpenedByReaderApp(BookDetails.this, book.getPrimaryKey());
			WidgetUpdater.updateAllWidgets(this);
		}
		else if (id == R.id.menu_template_tester) {
			TemplateTesterDialog.showTemplateTester(BookDetails.this, book);
		}
		else if (id == R.id.menu_clearDefaultReaderChoices) {
			FileManager.openBookInternal(BookDetails.this, book.getPath(), null, true, "Read From Main Details");
		}
		// Every branch, including an unmatched item, reports the item as handled.
		return true;
	}

	/**
	 * Packs the outcome into one result code. A clicked category link wins (5); otherwise the
	 * order is a fling (3 forward, 4 back), deletion (1), opened settings (2), then reading or any
	 * change (6), and -1 remains if none applies. For example, opening settings and then flinging
	 * right gives 3, because the fling is checked first.
	 */
	@Override
	public void finish() {
		// detailsView is null after a failed load or an early exit, and then only the caller's
		// flag counts.
		boolean somethingChangedNow = detailsView != null && detailsView.isDateChanged();
		somethingChangedNow |= somethingChangedBefore;

		Intent data = new Intent();
		
		if (book != null) {
			data.putExtra("com.torbeto.cclibrary.bookPrimaryKey", book.getPrimaryKey());
		} else {
			// This path is reached when onCreate found no key and never created a book.
			data.putExtra("com.torbeto.cclibrary.bookPrimaryKey", -1);
		}
		data.putExtra("com.torbeto.cclibrary.bookListPosition", bookListPosition);
		data.putExtra("com.torbeto.cclibrary.somethingChangedBefore", somethingChangedNow);

		int resultCode = -1;
		if (detailsView != null) {
			String category = detailsView.getLinkCategory();
			if (category != null) {
				String categoryValue = detailsView.getLinkValue();
				AppUtils.logAtLevelFormatted(13, "Book Details: category click %s value %s", category, categoryValue);
				// The category's first letter is looked up in the database and returned as a third
				// extra next to the category and value.
				String chosenFirstLetter = BookDatabase.peekInstance().getFirstLetterOfCategoryItem(category, categoryValue);
				resultCode = 5;
				data.putExtra("com.torbeto.cclibrary.clickedCategory", category);
				data.putExtra("com.torbeto.cclibrary.clickedCategoryValue", categoryValue);
				data.putExtra("com.torbeto.cclibrary.clickedCategoryFL", chosenFirstLetter);
			}
		}

		if (resultCode == -1) {
			if (flungAway) {
				if (flungForward) 
					resultCode = 3;
				else
					resultCode = 4;
			} else if (deleted) {
				resultCode = 1;
			} else if (settingsOpened) {
				resultCode = 2;
			} else if (readRequested || somethingChangedNow) {
				resultCode = 6;
			}
			AppUtils.logAtLevelFormatted(13, "Book Details: finishing: code=%d", resultCode);
		}
		
		setResult(resultCode, data);

		super.finish();
	}

	/**
	 * Asks for confirmation, then deletes the book file first and removes its database entry only
	 * if that succeeded. A failed file delete therefore leaves the record in place and the screen
	 * open; success sets deleted, updates widgets and finishes with code 1.
	 */
	private void dismissSyncDialog() {
		SettingsDialogs.showConfirmDialog(this, R.string.deleteBookAreYouSure, new Runnable() {
			public void run() {
				String path = book.getPath();
				AppUtils.logAtLevelFormatted(13, "Book Details: trying to delete book file %s", path);
				boolean result = FileManager.deleteBook(BookDetails.this, path);
				if (result) {
					AppUtils.logAtLevelFormatted(13, "Book Details: trying to delete book metadata %s", path);
					deleted = true;
					BookDatabase db = BookDatabase.peekInstance();
					db.deleteBook(path, false);
					WidgetUpdater.updateAllWidgets(BookDetails.this);
					Toast.makeText(BookDetails.this, R.string.bookDeleted, Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(BookDetails.this, R.string.unknownErrorPreventedDeletingTheBook, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Shown when a delete is tried while connected. Disconnect drops the calibre connection and
	 * goes on to the normal delete confirmation, while cancel does nothing.
	 */
	private void dismissProgressDialog() {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
		builder.setTitle(R.string.deleteBook);
		builder.setMessage(R.string.cantDeleteBooksWhileConnected);
		builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CalibreCommunicator.getInstance().disconnect();
				dismissSyncDialog();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();
	}

	@Override
	public void onDestroy() {
		// An exception from the superclass during teardown is logged instead of propagating.
		try {
			super.onDestroy();
		} catch (Throwable e) {
			AppUtils.logDebugException("Book details onDestroy", e);
		}
	}

	/**
	 * Gives the item selector dialog the current and available details rows, and saves what the
	 * user picks.
	 */
	public class DetailsChoiceCallback implements ItemSelectorDialog.SelectionCallback {

		@Override
		public void collectOptions(
				ArrayList<String> selectedKeys, 
				ArrayList<String> allKeys, 
				LinkedHashMap<String, String> displayKeyToNameMap) {
			
			// Fills the lists the dialog passes in rather than returning new ones.
			selectedKeys.addAll(AppSettings.getSelectedBookDetailsItems(BookDetails.this));

			allKeys.addAll(AppSettings.getAllBookDetailsItems(BookDetails.this)); 
			
			// Reads the rows of the current detailsView, so it needs a successful load; disabled
			// rows get no display name.
			for (ChoiceOption option : detailsView.rows) {
				if (!option.isEnabled())
					continue;
				displayKeyToNameMap.put(option.getTitle(), option.getLabel());
			}
		}

		@Override
		public void applySelection(
				ArrayList<String> selectedKeys, 
				ArrayList<String> selectedDisplayValuesSorted, 
				ArrayList<String> allKeysSorted) {
			AppSettings.setSelectedBookDetailsItems(BookDetails.this, selectedKeys);
			AppSettings.setAllBookDetailsItems(BookDetails.this, allKeysSorted);
			// Rebuilds the screen so the newly selected rows appear immediately.
			clearAllDialogs();
		}

	}
	
	/**
	 * Turns a mostly horizontal swipe into closing the screen and records its direction for
	 * finish.
	 */
	class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Without both a start and an end event no distance can be measured, so the fling is
			// not consumed.
			if (e1 == null || e2 == null)
				return false;
			// Needs more than 200 pixels across and under 200 down. A swipe from (100,300) to
			// (400,350) moves 300 and 50 and counts; one ending at (400,600) moves 300 down and is
			// ignored.
			if (Math.abs((int)e1.getX()-(int)e2.getX()) > 200 && Math.abs((int)e1.getY()-(int)e2.getY()) < 200) {
				try {
					flungAway = true;
					// Moving right (start x less than end x) counts as forward and gives code 3;
					// moving left gives 4.
					flungForward = e1.getX() < e2.getX();
					// finish is posted instead of called, so it runs after the current touch event
					// has been handled.
					handler.post(new Runnable() {
						public void run() {
							finish();
						}
					});
				} catch (Throwable e) {
					AppUtils.logDebugException("onFling tossed exception", e);
				}
				return true;
			}
			return false;
		}
	}

}
