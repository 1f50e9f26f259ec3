/*
 * Runs searches on the main book list over three saved books with tags, and checks the titles
 * shown, the search line and the stored last search. Setup saves Amber (Carl, Fantasy), Birch
 * (Abe, History and Fantasy) and Cedar (Bea, Horror). search taps the header line, passes the
 * help, fills in the text and the simple checkbox, then waits for the progress dialog to close.
 * The last test instead builds searches from a long press in the tag groups.
 */
package com.torbeto.cclibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private MainActivity main;

	@Before
	public void startWithBooks() throws Exception {
		AppRunner.newProcess();
		AppRunner.save(AppRunner.book("Amber", "Carl", "Carl/Amber.epub").put("tags", new JSONArray().put("Fantasy")));
		AppRunner.save(AppRunner.book("Birch", "Abe", "Abe/Birch.epub").put("tags", new JSONArray().put("History").put("Fantasy")));
		AppRunner.save(AppRunner.book("Cedar", "Bea", "Bea/Cedar.epub").put("tags", new JSONArray().put("Horror")));
		main = AppRunner.start();
		AppRunner.settle();
	}

	/** Taps the search line above the book list, passes the search help and searches for the text. */
	private List<String> search(String text, boolean simple) throws Exception {
		main.findViewById(R.id.headerView).performClick();
		// The first positive press passes the search help; the second, below, starts the search.
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.searchBox)).setText(text);
		((CheckBox) dialog.findViewById(R.id.searchCheckBox)).setChecked(simple);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls for up to five seconds while the progress dialog shows, idling every 20 ms; a
		// timeout does not fail here, it just goes on to read the list.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && progress.isShowing(); ) {
			AppRunner.idle();
			Thread.sleep(20);
		}
		AppRunner.idle();
		return AppRunner.shownTitles(main);
	}

	private String searchLine() {
		return ((TextView) main.findViewById(R.id.infoRowText2)).getText().toString();
	}

	@Test
	public void fieldSearches() throws Exception {
		// "tag:fantasy" matches Amber and Birch, shown as Birch then Amber, and the search line
		// counts the two books.
		assertEquals(asList("Birch", "Amber"), search("tag:fantasy", false));
		assertEquals("Search: tag:fantasy (2 books)", searchLine());
		// "=bea" in quotes matches only Bea's Cedar, and "~^b" matches only Birch among the
		// titles.
		assertEquals(asList("Cedar"), search("author:\"=bea\"", false));
		assertEquals(asList("Birch"), search("title:~^b", false));
		assertEquals(asList("Cedar"), search("bea", true));
	}

	@Test
	public void andOrNotAndAQueryError() throws Exception {
		assertEquals(asList("Amber"), search("tag:fantasy and not author:abe", false));
		// Leaving out "and" gives the same result as the line above.
		assertEquals(asList("Amber"), search("tag:fantasy not author:abe", false));
		assertEquals(asList("Cedar", "Amber"), search("author:bea or title:amber", false));
		assertEquals(asList("Cedar"), search("(tag:horror or tag:history) and not title:birch", false));
		// An unclosed parenthesis shows a query error toast, and the list still shows Cedar.
		assertEquals(asList("Cedar"), search("(tag:horror", false));
		assertEquals("Query error: Search expression: closing parenthesis expected", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptySearchShowsAllBooks() throws Exception {
		assertEquals(asList("Cedar"), search("tag:horror", false));
		// An empty search shows all three books and leaves the search line as just "Search".
		assertEquals(3, search("", false).size());
		assertEquals("Search", searchLine());
	}

	@Test
	public void matchingAndNotMatchingFromALongPress() throws Exception {
		// Tags, then the letter group F, then a long press on Fantasy opens a dialog whose
		// positive button shows the matching books.
		AppRunner.tapRow(main, "Tags", false);
		AppRunner.tapRow(main, "F", false);
		AppRunner.tapRow(main, "Fantasy", true);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(asList("Birch", "Amber"), AppRunner.shownTitles(main));
		assertEquals("tags:\"=Fantasy\"", AppSettings.getLastSearchString(main));

		// Tapping the group text goes back to the groups, ready for the second long press.
		main.findViewById(R.id.am_group_text).performClick();
		AppRunner.tapRow(main, "Tags", false);
		AppRunner.tapRow(main, "F", false);
		AppRunner.tapRow(main, "Fantasy", true);
		// The neutral button stores the negated search; after leaving the groups and idling, only
		// Cedar shows.
		AppRunner.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("not tags:\"=Fantasy\"", AppSettings.getLastSearchString(main));
		main.findViewById(R.id.am_group_text).performClick();
		AppRunner.idle();
		assertEquals(asList("Cedar"), AppRunner.shownTitles(main));
	}
}
