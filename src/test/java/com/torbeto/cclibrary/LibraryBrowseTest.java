/*
 * Browses a library of three saved books through the group pane: groups, first letters, values and
 * the books they select, plus the list and grid views and the page buttons. Each test starts from
 * a new process holding Alpha Tales and Beta Tales by Ann Author, tagged Fantasy and Fantasy plus
 * Horror, and Gamma Days by Bob Writer, tagged History. paneRows and shownTitles read back what
 * the pane and the book list show after each tap.
 */
package com.torbeto.cclibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryBrowseTest {
	private MainActivity main;

	@Before
	public void startWithBooks() throws Exception {
		AppRunner.newProcess();
		AppRunner.save(AppRunner.book("Alpha Tales", "Ann Author", "Ann Author/Alpha Tales.epub").put("tags", new JSONArray().put("Fantasy")));
		AppRunner.save(AppRunner.book("Beta Tales", "Ann Author", "Ann Author/Beta Tales.epub").put("tags", new JSONArray().put("Fantasy").put("Horror")));
		AppRunner.save(AppRunner.book("Gamma Days", "Bob Writer", "Bob Writer/Gamma Days.epub").put("tags", new JSONArray().put("History")));
		main = AppRunner.start();
		AppRunner.settle();
	}

	@Test
	public void groupsFirstLettersValuesAndBooks() {
		// The seven top-level groups, shown before any group is opened.
		assertEquals(asList("Authors", "Titles", "Series", "Tags", "Publishers", "Ratings", "Read status"), AppRunner.paneRows(main));
		AppRunner.tapRow(main, "Tags", false);
		// Tags fall under F for Fantasy and H for Horror and History; two tags with the same first
		// letter share one row.
		assertEquals(asList("F", "H"), AppRunner.paneRows(main));
		AppRunner.tapRow(main, "F", false);
		// Opening a letter keeps the letter as the first row, above its values.
		assertEquals(asList("F", "Fantasy"), AppRunner.paneRows(main));
		AppRunner.tapRow(main, "Fantasy", false);
		assertEquals(asList("Alpha Tales", "Beta Tales"), AppRunner.shownTitles(main));
		// The action bar names the group and the value picked.
		assertEquals("Tags: Fantasy", main.getSupportActionBar().getTitle().toString());

		// Back leaves the book selection and returns to the tag letters; the group text then goes
		// back to all seven groups and all three books.
		main.onBackPressed();
		AppRunner.idle();
		assertEquals(asList("F", "H"), AppRunner.paneRows(main));
		main.findViewById(R.id.am_group_text).performClick();
		AppRunner.idle();
		assertEquals(7, AppRunner.paneRows(main).size());
		assertEquals(3, AppRunner.shownTitles(main).size());
	}

	@Test
	public void titlesByFirstLetter() {
		AppRunner.tapRow(main, "Titles", false);
		// Titles group by their first letters: Alpha, Beta and Gamma give A, B and G.
		assertEquals(asList("A", "B", "G"), AppRunner.paneRows(main));
		AppRunner.tapRow(main, "G", false);
		assertEquals(asList("Gamma Days"), AppRunner.shownTitles(main));
	}

	@Test
	public void firstLetterBoxShowsValuesDirectly() {
		AppRunner.tapRow(main, "Authors", false);
		assertEquals(asList("A", "B"), AppRunner.paneRows(main));
		// The first-letters box turns letter grouping off for this group, showing the author names
		// directly and removing authors from the stored set.
		main.findViewById(R.id.groupDrawerFirstLetters).performClick();
		AppRunner.idle();
		assertEquals(asList("Ann Author", "Bob Writer"), AppRunner.paneRows(main));
		assertFalse(AppSettings.getShowFirstLettersForGroupsSet(main).contains("authors"));
		AppRunner.tapRow(main, "Bob Writer", false);
		assertEquals(asList("Gamma Days"), AppRunner.shownTitles(main));
	}

	@Test
	public void listGridToggle() {
		shadowOf(main).clickMenuItem(R.id.menu_list_grid_toggle);
		AppRunner.idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.bookgrid).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.booklist).getVisibility());
		assertTrue(((AbsListView) main.findViewById(R.id.bookgrid)).getAdapter() instanceof BookGridAdapter);
		assertEquals(3, AppRunner.shownTitles(main).size());
		assertTrue(AppSettings.getViewAs(main));

		// a cell that comes back for the same position after the list changes shows the new book there
		AbsListView gridView = main.findViewById(R.id.bookgrid);
		BookGridAdapter grid = (BookGridAdapter) gridView.getAdapter();
		View cell = grid.getView(0, null, gridView);
		BookList reordered = new BookList();
		// The order 2, 0, 1 moves the book at position 2, Gamma Days, to position 0, where the
		// reused cell was drawn.
		for (int i : new int[] {2, 0, 1})
			reordered.add((LocalBook) grid.getItem(i));
		grid.setItems(reordered);
		grid.getView(0, cell, gridView);
		// Waited for rather than asserted at once, since the cell may be filled after getView
		// returns.
		AppRunner.await("the new book's title in the cell",
				() -> "Gamma Days".equals(((TextView) cell.findViewById(R.id.rowText1)).getText().toString()));

		shadowOf(main).clickMenuItem(R.id.menu_list_grid_toggle);
		AppRunner.idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.booklist).getVisibility());
		assertEquals(asList("Alpha Tales", "Beta Tales", "Gamma Days"), AppRunner.shownTitles(main));
	}

	@Test
	public void pageButtonsScrollTheList() throws Exception {
		// Seventeen more books bring the list to 20 once the group text shows every book.
		for (int i = 1; i <= 17; i++) {
			AppRunner.save(AppRunner.book("Book " + i, "Cy Author", "Cy Author/Book " + i + ".epub"));
		}
		AppRunner.settle();
		main.findViewById(R.id.am_group_text).performClick();
		AppRunner.idle();
		assertEquals(20, AppRunner.shownTitles(main).size());
		assertEquals(View.GONE, main.findViewById(R.id.scrollDownButton).getVisibility());
		// The page buttons stay hidden until this setting is on, and appear as soon as it is set.
		AppRunner.setting(R.string.pref_showPageButtons, true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.scrollDownButton).getVisibility());

		// Robolectric runs no smooth-scroll frames, so the scroll the buttons start is seen through its state changes
		final List<Integer> states = new ArrayList<>();
		((AbsListView) main.findViewById(R.id.booklist)).setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int state) {
				states.add(state);
			}

			public void onScroll(AbsListView view, int first, int count, int total) {
			}
		});
		main.findViewById(R.id.scrollUpButton).performClick();
		// The list is already at its top, so the up button reports no scroll state.
		assertEquals(asList(), states);
		main.findViewById(R.id.scrollDownButton).performClick();
		// The down button's scroll first reports a fling.
		assertEquals(AbsListView.OnScrollListener.SCROLL_STATE_FLING, (int) states.get(0));
	}
}
