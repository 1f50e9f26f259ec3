/*
 * Writes a version 12 book database straight to disk, starts the app on it and checks that opening
 * upgrades it to version 18 while keeping its books, filling the newer columns and still grouping
 * by author.
 */
package com.torbeto.cclibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbUpgradeTest {
	/** Leaves a library as version 12 of the app kept it: before pubdate, is_read, is_read_changed, date_added_to_cc and date_accessed. */
	private void writeVersion12Library(String[][] books) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getDatabasePath("Books");
		// Removes any database an earlier step left, so the old schema below is created afresh.
		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table Books (id INTEGER PRIMARY KEY AUTOINCREMENT, lpath TEXT UNIQUE, uuid TEXT, title_sort TEXT,"
				+ " ts_first_letter TEXT, author_sort TEXT, series_sort TEXT, series_index REAL DEFAULT 0.0,"
				+ " date_changed TIMESTAMP DEFAULT CURRENT_TIMESTAMP, last_read_date TIMESTAMP, calibre_date TIMESTAMP,"
				+ " calibre_lastmod TEXT, col_versions INTEGER DEFAULT 0, Metadata text);");
		db.execSQL("create table Categories (cat_id INTEGER PRIMARY KEY AUTOINCREMENT, cat_group TEXT, cat_name TEXT,"
				+ " cat_name_sort TEXT, cat_fl TEXT);");
		db.execSQL("create table cat_books_link (cbl_id INTEGER PRIMARY KEY AUTOINCREMENT, cbl_book INTEGER,"
				+ " cbl_category INTEGER, UNIQUE(cbl_book, cbl_category));");
		// Each row is title, author and date changed; title_sort and author_sort are the
		// upper-cased values and ts_first_letter the title's first character, so Old Book gives
		// OLD BOOK and O.
		for (String[] b : books) {
			JSONObject json = AppRunner.book(b[0], b[1], b[1] + "/" + b[0] + ".epub");
			db.execSQL("insert into Books (lpath, uuid, title_sort, ts_first_letter, author_sort, series_sort, date_changed,"
					+ " calibre_date, calibre_lastmod, col_versions, Metadata) values (?, ?, ?, ?, ?, '', ?, ?, ?, 1, ?)",
					new Object[] {json.getString("lpath"), json.getString("uuid"), b[0].toUpperCase(), b[0].substring(0, 1),
							b[1].toUpperCase(), b[2], json.getString("timestamp"), json.getString("last_modified"), json.toString()});
		}
		// Both the file's own version and the app's stored version say 12, so the app sees this
		// library as one that needs upgrading.
		db.setVersion(12);
		db.close();
		AppSettings.setCurrentDatabaseVersion(context, 12);
	}

	@Test
	public void upgradesAnOlderLibraryAndKeepsItsBooks() throws Exception {
		AppRunner.newProcess();
		writeVersion12Library(new String[][] {{"Old Book", "Ann Author", "2015-03-04 05:06:07"}, {"Older Book", "Bob Writer", "2014-01-02 03:04:05"}});
		// A second fresh process lets the app start anew on the file written above.
		AppRunner.newProcess();
		MainActivity main = AppRunner.start();
		AppRunner.settle();

		assertEquals(18, AppSettings.getCurrentDatabaseVersion(main));
		assertEquals(asList("Old Book", "Older Book"), AppRunner.shownTitles(main));
		try (Cursor c = BookDatabase.peekInstance().openWritableDb().rawQuery(
				"SELECT date_added_to_cc, date_accessed, is_read_changed, col_versions FROM Books ORDER BY id", null)) {
			c.moveToFirst();
			// date_added_to_cc is taken from the first book's date_changed, while date_accessed
			// and is_read_changed start at 0.
			assertEquals("2015-03-04 05:06:07", c.getString(0));
			assertEquals(0, c.getInt(1));
			assertEquals(0, c.getInt(2));
			assertTrue(c.getInt(3) > 0);
		}
		AppRunner.tapRow(main, "Authors", false);
		// The author letters A and B come from Ann Author and Bob Writer.
		assertEquals(asList("A", "B"), AppRunner.paneRows(main));
	}
}
