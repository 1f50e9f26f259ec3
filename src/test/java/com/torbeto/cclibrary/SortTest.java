/*
 * Checks each entry of the main screen's sort menu, the user-defined sorts and the per-group sort
 * against three saved books whose values give each sort a distinct order. Setup saves the books
 * with series, calibre date and publication year, starts the app, then writes the local dates and
 * read state straight into the Books table. sortMenu rebuilds the toolbar menu before each use,
 * and choose selects an item and idles so the list is redrawn before titles are read.
 */
package com.torbeto.cclibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.SortRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortTest {
	private MainActivity main;

	@Before
	public void startWithBooks() throws Exception {
		AppRunner.newProcess();
		// title, author, series and index, added to the desktop library, published; then updated, added, read, opened here, read state
		String[][] books = {
				{"Amber", "Carl", "Alpha", "2", "2024-03-03", "2021", "2024-02-02", "2024-03-03", "2024-01-01", "2024-01-01", "0"},
				{"Birch", "Abe", "Beta", "1", "2024-02-02", "2020", "2024-03-03", "2024-01-01", "2024-02-02", "2024-03-03", "1"},
				{"Cedar", "Bea", "Alpha", "1", "2024-01-01", "2022", "2024-01-01", "2024-02-02", "2024-03-03", "2024-02-02", "0"}};
		for (String[] b : books) {
			JSONObject book = AppRunner.book(b[0], b[1], b[1] + "/" + b[0] + ".epub");
			// The series sort value repeats the series name, the index is parsed to a double, and
			// both dates become ISO strings at midnight UTC.
			AppRunner.save(book.put("series", b[2]).put("_series_sort_", b[2]).put("series_index", Double.parseDouble(b[3]))
					.put("timestamp", b[4] + "T00:00:00+00:00").put("pubdate", b[5] + "-01-01T00:00:00+00:00"));
		}
		main = AppRunner.start();
		AppRunner.settle();
		for (String[] b : books) {
			// The update runs after start and matches rows by lpath, built as "author/title.epub"
			// just as when saving.
			BookDatabase.peekInstance().openWritableDb().execSQL("UPDATE Books SET date_changed = ?, date_added_to_cc = ?,"
					+ " last_read_date = ?, date_accessed = ?, is_read = ? WHERE lpath = ?",
					new Object[] {b[6] + " 10:00:00", b[7] + " 10:00:00", b[8] + " 10:00:00", b[9] + " 10:00:00", b[10], b[1] + "/" + b[0] + ".epub"});
		}
	}

	private SubMenu sortMenu() {
		// Invalidating and idling rebuilds the menu, so titles and enabled states reflect the
		// current settings.
		main.invalidateOptionsMenu();
		AppRunner.idle();
		Menu menu = ((android.support.v7.widget.Toolbar) main.findViewById(R.id.action_bar)).getMenu();
		return menu.findItem(R.id.menu_sort_bar_title).getSubMenu();
	}

	private void choose(MenuItem item) {
		main.onOptionsItemSelected(item);
		AppRunner.idle();
	}

	@Test
	public void eachSortOfTheSortMenu() {
		// Every date sort here puts the newest first: for dateReadCC the last read dates are Amber
		// 01-01, Birch 02-02 and Cedar 03-03, giving Cedar, Birch, Amber. Title, author and series
		// go ascending, and isRead puts Birch, the only read book, first.
		Map<String, List<String>> expected = new HashMap<>();
		expected.put("title", asList("Amber", "Birch", "Cedar"));
		expected.put("authors", asList("Birch", "Cedar", "Amber"));
		expected.put("series", asList("Cedar", "Amber", "Birch"));
		expected.put("dateUpdatedCC", asList("Birch", "Amber", "Cedar"));
		expected.put("dateAddedToCC", asList("Amber", "Cedar", "Birch"));
		expected.put("dateReadCC", asList("Cedar", "Birch", "Amber"));
		expected.put("date_accessed_cc", asList("Birch", "Cedar", "Amber"));
		expected.put("dateCalibre", asList("Amber", "Birch", "Cedar"));
		expected.put("datePublished", asList("Cedar", "Amber", "Birch"));
		expected.put("isRead", asList("Birch", "Cedar", "Amber"));
		SubMenu menu = sortMenu();
		int sorts = 0;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			String key = SortRules.getInstance().getKeyAt(item.getItemId());
			// User-defined entries with no saved setting must be disabled and are skipped; any
			// other key has to be in the map, and the count below proves that all ten were met.
			if (key.startsWith("userDefined")) {
				assertFalse(key, item.isEnabled());
				continue;
			}
			choose(item);
			assertEquals(key, expected.get(key), AppRunner.shownTitles(main));
			// The info row names the chosen sort by its menu title.
			assertTrue(((TextView) main.findViewById(R.id.infoRowText1)).getText().toString().contains("sorted by " + item.getTitle()));
			sorts++;
		}
		assertEquals(expected.size(), sorts);

		// Choosing the title sort twice reverses it.
		choose(sortMenu().findItem(R.id.menu_sort_title));
		choose(sortMenu().findItem(R.id.menu_sort_title));
		assertEquals(asList("Cedar", "Birch", "Amber"), AppRunner.shownTitles(main));
	}

	@Test
	public void customSorts() {
		// Each setting is three key:flag pairs and a title; the first one, title with false, gives
		// reverse title order, Cedar, Birch, Amber.
		AppRunner.setting(R.string.pref_userDefinedSort1, "title:false,none:true,none:true,Titles backwards");
		AppRunner.setting(R.string.pref_userDefinedSort2, "isRead:true,title:false,none:true,");
		MenuItem custom1 = sortMenu().findItem(R.id.menu_sort_custom_1);
		assertEquals("Titles backwards", custom1.getTitle().toString());
		assertTrue(custom1.isEnabled());
		choose(custom1);
		assertEquals(asList("Cedar", "Birch", "Amber"), AppRunner.shownTitles(main));
		choose(sortMenu().findItem(R.id.menu_sort_custom_2));
		// With the second setting, Birch, the only read book, comes last, and the two unread books
		// come in reverse title order.
		assertEquals(asList("Cedar", "Amber", "Birch"), AppRunner.shownTitles(main));
	}

	@Test
	public void automaticSortPerGroup() {
		// The Authors group sorts by publication date, newest first; leaving the group falls back
		// to the title sort set for the ungrouped list.
		AppRunner.setting(R.string.pref_gdAutosortAuthors, "datePublished");
		AppRunner.setting(R.string.pref_sortWhenNotGrouping, "title");
		AppRunner.tapRow(main, "Authors", false);
		assertEquals("datePublished", SortRules.getInstance().getPrimarySortKey(main));
		assertEquals(asList("Cedar", "Amber", "Birch"), AppRunner.shownTitles(main));
		main.findViewById(R.id.am_group_text).performClick();
		AppRunner.idle();
		assertEquals(asList("Amber", "Birch", "Cedar"), AppRunner.shownTitles(main));
	}
}
