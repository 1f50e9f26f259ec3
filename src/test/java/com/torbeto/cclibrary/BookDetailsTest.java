/*
 * Robolectric tests of the book details screen. Each test saves its own books through AppRunner,
 * starts the main screen and taps a list row to open BookDetails. Helpers read the screen's table
 * into label and value pairs, fire the first link span in a text view, and look up a book's
 * primary key by its library path. The tests then use the screen's views, dialogs, fling listener
 * and menu items. They check the outcome on screen, in BookDatabase, in FileManager's folders, or
 * in the activity's result code.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {
	/**
	 * Application context from Robolectric, used for settings, file folders and resource strings.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Called before each test; every test below saves its own books and settings after this call.
	 */
	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	/**
	 * Stores two books: Alpha Book with every optional field filled, and Beta Book with only
	 * title, author and path. In the tests below, list position 0 opens Alpha Book.
	 */
	private static void saveTwoBooks() throws Exception {
		JSONObject a = AppRunner.book("Alpha Book", "Ann Author", "Ann Author/Alpha Book.epub");
		// Tags are stored as Beta then Alpha, so the "Alpha, Beta" expected on screen shows they
		// get sorted. The rating of 7 is expected to show as three and a half stars.
		a.put("publisher", "Pub House").put("series", "Saga").put("series_index", 2).put("rating", 7)
				.put("tags", new JSONArray().put("Beta").put("Alpha")).put("languages", new JSONArray().put("eng"))
				.put("identifiers", new JSONObject().put("isbn", "9780000000002")).put("comments", "A plain comment.")
				.put("pubdate", "2019-05-06T00:00:00+00:00");
		AppRunner.save(a);
		AppRunner.save(AppRunner.book("Beta Book", "Bob Writer", "Bob Writer/Beta Book.epub"));
	}

	/**
	 * Builds the adapter's view for the row at this position and clicks it. Then returns the
	 * activity that AppRunner.next reports as started from the main screen; the cast throws if
	 * that activity is not BookDetails.
	 */
	static BookDetails openDetails(MainActivity main, int position) {
		AbsListView list = main.bookView;
		list.getAdapter().getView(position, null, list).performClick();
		return (BookDetails) AppRunner.next(main);
	}

	/**
	 * Collects each table row's label and value into a map that keeps table order.
	 */
	static Map<String, CharSequence> rows(BookDetails details) {
		Map<String, CharSequence> rows = new LinkedHashMap<>();
		TableLayout table = details.findViewById(R.id.bdTable);
		// A row's value sits in one of these views depending on the row kind: plain text, read
		// state, rating or read date.
		int[] valueIds = {R.id.bdTextRowValue, R.id.bdReadRowText, R.id.bdRatingRowTextValue, R.id.bdReadDateRowValue};
		for (int i = 0; i < table.getChildCount(); i++) {
			View row = table.getChildAt(i);
			TextView key = row.findViewById(R.id.bdRowKey);
			for (int id : valueIds) {
				TextView value = row.findViewById(id);
				// Rows without a label view are skipped, and the first value id found wins, so a
				// row holding two of these views reports only the earlier one.
				if (key != null && value != null) {
					// Colons are stripped from labels and values are trimmed, so label "Title:"
					// becomes key "Title". A repeated label overwrites the earlier value but keeps
					// its first position.
					rows.put(key.getText().toString().replace(":", ""), value.getText().toString().trim());
					break;
				}
			}
		}
		return rows;
	}

	/**
	 * Fires the first ClickableSpan in the text. The text must be Spanned and hold at least one
	 * span, or the cast or the array access throws. Idling the main looper afterwards runs
	 * whatever the click posted, such as a dialog.
	 */
	private static void tapLink(TextView view) {
		Spanned text = (Spanned) view.getText();
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Primary key of the stored book with this library path; it throws if no such book is stored.
	 */
	private long key(String lpath) {
		return BookDatabase.peekInstance().getBookByLpath(lpath).getPrimaryKey();
	}

	@Test
	public void tappingABookShowsEveryFieldInItsOwnRow() throws Exception {
		saveTwoBooks();
		long key = key("Ann Author/Alpha Book.epub");
		// Dates are written straight into the Books table so each can be matched to its row.
		// date_changed shows under Updated and date_added_to_cc under Date added, both date only.
		// date_accessed shows under Date last opened with its time kept.
		BookDatabase.peekInstance().openWritableDb().execSQL(
				"UPDATE Books SET date_changed=?, date_added_to_cc=?, date_accessed=?, last_read_date=? WHERE id=?",
				new Object[] {"2023-01-15 10:00:00", "2022-02-14 11:00:00", "2021-12-25 08:00:00", "2020-11-11 09:00:00", key});
		MainActivity main = AppRunner.start();
		BookDetails details = openDetails(main, 0);
		Map<String, CharSequence> rows = rows(details);
		assertEquals("Alpha Book", rows.get("Title").toString());
		assertEquals("Ann Author", rows.get("Author").toString());
		assertEquals("Pub House", rows.get("Publisher").toString());
		// Published and Added to the desktop library are checked only by year.
		assertTrue(rows.get("Published").toString().contains("2019"));
		assertEquals("Saga [2]", rows.get("Series").toString());
		assertEquals("Alpha, Beta", rows.get("Tags").toString());
		assertTrue(rows.get("Identifier").toString().toLowerCase().contains("isbn"));
		assertEquals("A plain comment.", rows.get("Comments").toString());
		assertEquals("eng", rows.get("Language").toString());
		// The stored rating 7 shows as three full stars and one half star.
		assertEquals("\u2605\u2605\u2605\u00bd", rows.get("Rating").toString());
		assertTrue(rows.get("Added to the desktop library").toString().contains("2024"));
		assertEquals("2022-02-14", rows.get("Date added").toString());
		assertEquals("2023-01-15", rows.get("Updated").toString());
		assertEquals("2021-12-25 08:00:00", rows.get("Date last opened").toString());
		assertTrue(rows.get("Path").toString().endsWith("Ann Author/Alpha Book.epub"));
		assertEquals("epub", rows.get("Format").toString());
		// File size is the byte count of the saved file, here the length of "content of Alpha
		// Book", which is 21.
		assertEquals(String.valueOf("content of Alpha Book".length()), rows.get("File size").toString());
		assertEquals("not marked", rows.get("Read").toString());
		// last_read_date is shown without its time part.
		assertEquals("2020-11-11", ((TextView) details.findViewById(R.id.bdReadDateRowValue)).getText().toString().trim());
	}

	@Test
	public void aShortUrlIdentifierAndADayOnlyReadDateShowInTheirRows() throws Exception {
		// An identifier of type url with the short value "abc", and a read date with no time part,
		// must still show in their rows.
		AppRunner.save(AppRunner.book("Alpha Book", "Ann Author", "Ann Author/Alpha Book.epub")
				.put("identifiers", new JSONObject().put("url", "abc")));
		BookDatabase.peekInstance().openWritableDb().execSQL("UPDATE Books SET last_read_date=? WHERE id=?",
				new Object[] {"2020-11-11", key("Ann Author/Alpha Book.epub")});
		BookDetails details = openDetails(AppRunner.start(), 0);
		assertTrue(rows(details).get("Identifier").toString().contains("abc"));
		assertEquals("2020-11-11", ((TextView) details.findViewById(R.id.bdReadDateRowValue)).getText().toString().trim());
	}

	@Test
	public void authorLinkFiltersTheLibraryToThatAuthor() throws Exception {
		// The groups setting is written before AppRunner.start so the main screen has it from
		// launch.
		AppSettings.setSelectedGroupsToShow(context, new ArrayList<>(Arrays.asList("authors")));
		saveTwoBooks();
		MainActivity main = AppRunner.start();
		assertEquals(2, main.bookView.getAdapter().getCount());
		BookDetails details = openDetails(main, 1);
		TableLayout table = details.findViewById(R.id.bdTable);
		TextView author = null;
		// Finds the Author row by its label; if none matches, author stays null and tapLink
		// throws.
		for (int i = 0; i < table.getChildCount(); i++) {
			TextView key = table.getChildAt(i).findViewById(R.id.bdRowKey);
			if (key != null && key.getText().toString().startsWith("Author")) {
				author = table.getChildAt(i).findViewById(R.id.bdTextRowValue);
			}
		}
		tapLink(author);
		// Following the author link finishes the details screen with result code 5, which
		// returnResult then hands to the main screen.
		assertTrue(details.isFinishing());
		assertEquals(5, shadowOf(details).getResultCode());
		AppRunner.returnResult(main, details);
		// The count is polled in 50 ms steps of main-looper time, because the filtered list need
		// not be visible as soon as returnResult returns.
		AppRunner.await("the list filtered to the author", () -> {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			return main.bookView.getAdapter().getCount() == 1;
		});
		ListAdapter adapter = main.bookView.getAdapter();
		assertEquals(1, adapter.getCount());
		// The one remaining book's first author equals the author text that was tapped.
		assertEquals(author.getText().toString().trim(), ((com.torbeto.cclibrary.LocalData.book.LocalBook) adapter.getItem(0)).getAuthors()[0]);
	}

	@Test
	public void readStateAndReadDateEditsAreStored() throws Exception {
		saveTwoBooks();
		long key = key("Ann Author/Alpha Book.epub");
		BookDetails details = openDetails(AppRunner.start(), 0);
		// The read button opens a dialog; its Yes button stores the state in BookDatabase and the
		// Read row changes to Yes.
		details.findViewById(R.id.bdReadRowButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bdReadButtonYes).performClick();
		assertEquals(Boolean.TRUE, BookDatabase.peekInstance().getIsRead(key));
		assertEquals("Yes", rows(details).get("Read").toString());

		TextView date = details.findViewById(R.id.bdReadDateRowValue);
		tapLink(date);
		DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.dpdDatePicker);
		// DatePicker months count from 0, so month 4 is May, and the date stored and shown is
		// 2022-05-06.
		picker.updateDate(2022, 4, 6);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(BookDatabase.peekInstance().getLastReadDate(key).startsWith("2022-05-06"));
		assertEquals("2022-05-06", date.getText().toString().trim());
		tapLink(date);
		// The neutral button of the date dialog clears the read date, which is then stored as an
		// empty string.
		AppRunner.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("", BookDatabase.peekInstance().getLastReadDate(key));
		// Finishing after the read edits gives result code 6, not the 5 that the author link
		// gives.
		details.finish();
		assertEquals(6, shadowOf(details).getResultCode());
	}

	@Test
	public void swipingShowsTheNextAndThePreviousBook() throws Exception {
		saveTwoBooks();
		MainActivity main = AppRunner.start();
		BookDetails first = openDetails(main, 0);
		String firstTitle = rows(first).get("Title").toString();
		// A fling from x 500 to x 100 with negative x velocity moves forward. The screen finishes
		// with a result, and returnResult lets the main screen start the details of the other
		// book.
		first.new FlingListener().onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0),
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 320, 0), -2000, 0);
		AppRunner.returnResult(main, first);
		BookDetails second = (BookDetails) AppRunner.next(main);
		assertNotEquals(firstTitle, rows(second).get("Title").toString());
		// The reverse fling, rightward with positive velocity, goes back to the first book.
		second.new FlingListener().onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0),
				MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 500, 320, 0), 2000, 0);
		AppRunner.returnResult(main, second);
		assertEquals(firstTitle, rows((BookDetails) AppRunner.next(main)).get("Title").toString());
	}

	@Test
	public void deleteRemovesTheFileAndTheBook() throws Exception {
		saveTwoBooks();
		BookDetails details = openDetails(AppRunner.start(), 0);
		// Book files sit in FileManager's epub folder followed by the library path.
		File file = new File(FileManager.getFolderFor(context, "epub") + "Ann Author/Alpha Book.epub");
		assertTrue(file.exists());
		shadowOf(details).clickMenuItem(R.id.menu_deleteBook);
		// The delete menu item asks for confirmation, and the positive button deletes.
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(file.exists());
		assertNull(BookDatabase.peekInstance().getBookByLpath("Ann Author/Alpha Book.epub"));
		// Only Beta Book is left.
		assertEquals(1, BookDatabase.peekInstance().getCappedBookCount());
		assertEquals(1, shadowOf(details).getResultCode());
	}

	@Test
	public void addShortcutAsksTheLauncherForAShortcutThatOpensTheBook() throws Exception {
		saveTwoBooks();
		BookDetails details = openDetails(AppRunner.start(), 0);
		// The shortcut is asked for with the launcher's INSTALL_SHORTCUT broadcast. Its inner
		// intent starts OpenBookActivity and carries the primary key under the package name plus
		// ".prikey".
		shadowOf(details).clickMenuItem(R.id.menu_addShortcut);
		Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
		assertEquals("Alpha Book", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(OpenBookActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(key("Ann Author/Alpha Book.epub"), open.getLongExtra(context.getPackageName() + ".prikey", -1));
	}

	@Test
	public void sendOffersTheBookFileToOtherApps() throws Exception {
		saveTwoBooks();
		BookDetails details = openDetails(AppRunner.start(), 0);
		// Sending goes through a chooser that wraps an ACTION_SEND with the epub MIME type and a
		// stream Uri whose path is the book file.
		shadowOf(details).clickMenuItem(R.id.menu_sendBookToApp);
		Intent chooser = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/epub+zip", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(FileManager.getFolderFor(context, "epub") + "Ann Author/Alpha Book.epub", stream.getPath());
	}

	@Test
	public void uncheckedFieldsAreNoLongerShown() throws Exception {
		saveTwoBooks();
		BookDetails details = openDetails(AppRunner.start(), 0);
		assertTrue(rows(details).containsKey("Publisher"));
		shadowOf(details).clickMenuItem(R.id.menu_choose_book_details_items);
		// Finds the chooser's ListView in the dialog, then clicks the Publisher and Read check
		// boxes to uncheck them; rows with no such box are skipped.
		ListView list = AppRunner.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			CheckBox box = row == null ? null : (CheckBox) row.findViewById(R.id.bds_item);
			if (box != null && box.getText().toString().matches("Publisher|Read")) {
				box.performClick();
			}
		}
		// The positive button applies the choice, stores it in AppSettings and rebuilds the table.
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		Map<String, CharSequence> rows = rows(details);
		assertFalse(rows.containsKey("Publisher"));
		assertFalse(rows.containsKey("Read"));
		// With Read hidden, the Date read row stays, showing the setDateRead string as its value.
		assertEquals(context.getString(R.string.setDateRead), rows.get("Date read"));
		assertTrue(rows.containsKey("Title"));
		// The stored selection uses the lower-case key "publisher".
		assertFalse(AppSettings.getSelectedBookDetailsItems(context).contains("publisher"));
	}

	@Test
	public void withOneWayReadSyncTheReadStateCannotBeChanged() throws Exception {
		// With one-way read sync on, the read button is disabled and the read date shows as plain
		// dashes with no link span to tap.
		AppRunner.setting(R.string.pref_oneWayReadSync, true);
		saveTwoBooks();
		BookDetails details = openDetails(AppRunner.start(), 0);
		assertFalse(details.findViewById(R.id.bdReadRowButton).isEnabled());
		TextView date = details.findViewById(R.id.bdReadDateRowValue);
		assertEquals("--------", date.getText().toString());
		assertFalse(date.getText() instanceof Spanned);
	}
}
