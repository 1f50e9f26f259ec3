/*
 * Builds the grouping pane and the book list of the main screen for each filter mode: no filter,
 * titles by first letter, a category by first letter, all items of a category, and the books with
 * one category value. Each public method reads from the shared BookDatabase instance. It builds
 * ListRow entries for activity.showTwoLineEntries and hands a book list, cut to its first 20
 * books, to activity.setBookListData. Per-row book counts are computed only when the count-info
 * setting is on. Pane titles come from string resources filled in by the private category-name
 * helpers at the end.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.ListRow;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.MainActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;

public class FilterHelper {
	
	/**
	 * Shows the first 20 books of the whole library with empty title and key arguments, and leaves
	 * the grouping pane as it is.
	 */
	public void showNoFilter(MainActivity activity) {
		AppUtils.logAtLevel(3, "filterNone");
		BookDatabase db = BookDatabase.peekInstance();
		// no filter, just display all books
		BookList l = db.getAllBooks(true);
		// Keeps only the first 20 books: for a list of 35, removeRange(20, 35) drops indexes 20 to
		// 34. The same cap is applied to every book list below.
		if (l.size() > 20) {
			l.removeRange(20, l.size());
		}
		activity.setBookListData(l, "", "");
	}

	public void filterByTitle(MainActivity activity, boolean showBooks) {
		AppUtils.logAtLevel(3, "filterTitle");
		BookDatabase db = BookDatabase.peekInstance();
		String[] firstLetters = db.getTitleFirstLetters();
		ArrayList<ListRow> rowData = new ArrayList<ListRow>(firstLetters.length);
		boolean showBookCount = AppSettings.showCountInfoInGroupPane(activity);
		for (String fl: firstLetters) {
			int bookCount = 0;
			// With counts on, this runs one full book query per first letter only to take its
			// size, so the cost grows with the number of letters.
			if (showBookCount) {
				bookCount = db.getBooksByFirstLetter(fl, 0, true).size();
			}
			ListRow row = new ListRow(fl, 1, false,  bookCount, null, null);
			rowData.add(row);
		}
		// The book list is replaced only when the caller asks for it; the grouping pane is always
		// rebuilt.
		if (showBooks) {
			showNoFilter(activity);
		}
		activity.showTwoLineEntries(rowData, activity.getString(R.string.firstLettersOfTitles), "");
	}

	public String filterByCategory(MainActivity activity, String category, boolean showBooks) {
		BookDatabase db = BookDatabase.peekInstance(); 
		// The empty-values setting decides whether letters with no values are offered.
		String[] firstLetters = db.getFirstLettersInCategory(category, AppSettings.showEmptyValuesInGroupingDrawer(activity));
		AppUtils.logAtLevel(3, "filterCategory " + category + ":" + firstLetters.length);
		ArrayList<ListRow>rowData = new ArrayList<ListRow>(firstLetters.length);
		Hashtable<String, Integer> itemCount = null;
		Hashtable<String, Integer> bookCounts = null;
		boolean showSecondLine = AppSettings.showCountInfoInGroupPane(activity);
		// Both count tables are fetched once for the whole category when count info is shown, so
		// the loop needs no query per letter unless the book table is null.
		if (showSecondLine) {
			itemCount = db.getItemCountsByFirstLetter(category);
			bookCounts = db.getBookCountsByFirstLetter(category);
		}
		for (String fl: firstLetters) {
			String detail = null;
			int bookCount = 0;
			if (itemCount != null) {
				// Builds a line such as "1 item" or "3 items", taking the singular resource only
				// for exactly one.
				int items = itemCount.get(fl);
				detail = AppUtils.formatString("%1$d %2$s", items, items == 1 ? activity.getString(R.string.itemSingular) : activity.getString(R.string.itemPlural));
			}
			if (showSecondLine) {
				// If no per-letter book table came back, the count falls back to querying that
				// letter's books and taking the size.
				if (bookCounts == null) {
					bookCount = db.getBooksByFirstLetterInCategory(category, fl, 0, true).size();
				} else {
					bookCount = bookCounts.get(fl);
				}
			}
			ListRow row = new ListRow(fl, 1, false, bookCount, detail, null);
			rowData.add(row);
		}
		// showBooks is passed straight to getBooksInCategoryGroup here, so the book list is shown
		// in every case and the flag only changes that query.
		BookList l = db.getBooksInCategoryGroup(category, showBooks);
		if (l.size() > 20) {
			l.removeRange(20, l.size());
		}
		activity.setBookListData(l, "", "");
		activity.showTwoLineEntries(rowData, 
			AppUtils.formatString(activity.getString(R.string.firstLettersOfSomething), pluralCategoryName(activity, category, true)), null);
		// Always returns null.
		return null;
	}
	
	public void expandTitleByFirstLetter(MainActivity activity, String fl) {
		AppUtils.logAtLevelFormatted(3, "expandTitleFirstLetter firstLetter=%s", fl);
		BookDatabase db = BookDatabase.peekInstance(); 
		// Uses -1 as the second argument, where the other first-letter queries in this class pass
		// 0.
		BookList l = db.getBooksByFirstLetter(fl, -1, true);
		if (l.size() > 20) {
			l.removeRange(20, l.size());
		}
		activity.setBookListData(l, 
			AppUtils.formatString(activity.getString(R.string.titlesStartingWithSomething), fl),
			fl);
	}
	
	public void expandCategoryByFirstLetter(MainActivity activity, String category, String fl, boolean showBooks) {
		AppUtils.logAtLevelFormatted(3, "expandTitleFirstLetter category=%s, firstLetter=%s, getBooks=%b", category, fl, showBooks);
		BookDatabase db = BookDatabase.peekInstance(); 
		// The map keys are the category values starting with fl, and their order is the order of
		// the rows.
		LinkedHashMap<String, Integer> categoryItems = db.getCategoryItemsStartingWith(category, fl);
		ArrayList<ListRow>rowData = new ArrayList<ListRow>(categoryItems.size());
		Set<String> keys = categoryItems.keySet();
		boolean showBookCount = AppSettings.showCountInfoInGroupPane(activity);
		for (String key:keys) {
			Integer count = categoryItems.get(key);
			// A null count is filled by querying that value's books. The query still runs when
			// counts are hidden, because count is needed before the showBookCount check.
			if (count == null) {
				count = db.getBooksInCategory(category, key, true).size();
			}
			// Rows here are built with 2 as the second argument, where the letter and category
			// rows use 1.
			ListRow row = new ListRow(key, 2, false, showBookCount ? count : 0, null, null);
			rowData.add(row);
		}
		if (showBooks) {
			BookList l = db.getBooksByFirstLetterInCategory(category, fl, 0, true);
			if (l.size() > 20) {
				l.removeRange(20, l.size());
			}
			activity.setBookListData(l, "", fl);
		}
		activity.showTwoLineEntries(rowData, 
				AppUtils.formatString(activity.getString(R.string.categoryStartingWithSomething), pluralCategoryName(activity, category, false), fl), fl);
	}
				
	public void showAllInCategory(MainActivity activity, String category, boolean showBooks, boolean sortByRecent) {
		AppUtils.logAtLevelFormatted(3, "showAllInCategory category=%s, getBooks=%b", category, showBooks);
		BookDatabase db = BookDatabase.peekInstance(); 
		LinkedHashMap<String, Integer> categoryItems = db.getAllItemsInCategory(category, AppSettings.showEmptyValuesInGroupingDrawer(activity));
		ArrayList<ListRow>rowData = new ArrayList<ListRow>(categoryItems.size());
		Set<String> keys = categoryItems.keySet();
		boolean showBookCount = AppSettings.showCountInfoInGroupPane(activity);
		for (String key:keys) {
			Integer count = categoryItems.get(key);
			// A null count is resolved by a book query, as in expandCategoryByFirstLetter.
			if (count == null) {
				count = db.getBooksInCategory(category, key, true).size();
			}
			ListRow row = new ListRow(key, 1, false, showBookCount ? count : 0, null, null);			
			rowData.add(row);
		}
		String title;
		String displayName = category;
		// The four internal category keys and "userCollections" have their own "all ..." titles.
		// Any other category, such as a custom column, gets the generic pattern with its
		// lower-cased plural name.
		if (displayName.equals(activity.getString(R.string.internalKeyAuthors))) {
			title = activity.getString(R.string.allAuthors);
		} else if (category.equals(activity.getString(R.string.internalKeyPublisher))) {
			title = activity.getString(R.string.allPublishers);
		} else if (category.equals(activity.getString(R.string.internalKeyTags))) {
			title = activity.getString(R.string.allTags);
		} else if (category.equals(activity.getString(R.string.internalKeySeries))) {
			title = activity.getString(R.string.allSeries);
		} else if (category.equals("userCollections")) {
			title = activity.getString(R.string.allUserCategories);
		} else {
			title = AppUtils.formatString(activity.getString(R.string.allSomething), pluralCategoryName(activity, category, true));
		}
		if (showBooks) {
			// sortByRecent is passed as the second argument of getBooksInCategoryGroup, where
			// filterByCategory passes showBooks.
			BookList l = db.getBooksInCategoryGroup(category, sortByRecent);
			if (l.size() > 20) {
				l.removeRange(20, l.size());
			}
			activity.setBookListData(l, "", "");
		}
		activity.showTwoLineEntries(rowData, title, "");
	}
	
	public void showBooksWithCategoryValue(MainActivity activity, String category, String catValue) {
		AppUtils.logAtLevelFormatted(3, "getBooksWithCategoryValue category=%s, catValue=%s", category, catValue);
		BookDatabase db = BookDatabase.peekInstance();
		// catValue is used both in the title, next to the singular category name, and as the key
		// argument of setBookListData.
		BookList l = db.getBooksInCategory(category, catValue, true);
		if (l.size() > 20) {
			l.removeRange(20, l.size());
		}
		activity.setBookListData(l, 
			AppUtils.formatString(activity.getString(R.string.booksWithCountCategories), singularCategoryName(activity, category), catValue), catValue);
	}

	/**
	 * Names starting with "#" and empty names come back unchanged. "userCollections" is first
	 * swapped for its plural string resource. The four internal keys map to their plural labels.
	 * Any other name passes through, lower-cased only when lowerCase is true.
	 */
	private String pluralCategoryName(MainActivity activity, String name, boolean lowerCase) {
		if (name.startsWith("#")) {
			return name;
		}
		if (name.length() == 0) {
			return name;
		}
		if (name.equals("userCollections")) {
			name = activity.getString(R.string.userCollectionsPlural);
		}
		name = toPluralLabel(activity, name);
		if (lowerCase) {		
			return name.toLowerCase();
		} else {
			return name;
		}
	}

	/**
	 * Works like pluralCategoryName but always lower-cases a translated name. "userCollections"
	 * returns its singular resource directly without going through toSingularLabel.
	 */
	private String singularCategoryName(MainActivity activity, String name) {
		if (name.startsWith("#")) {
			return name;
		}
		if (name.length() == 0) {
			return name;
		}
		if (name.equals("userCollections")) {
			return activity.getString(R.string.userCollectionsSingular).toLowerCase();
		}
		name = toSingularLabel(activity, name);
		return name.toLowerCase();
	}

	/**
	 * Compares the key with each internal-key string resource and returns the matching plural
	 * label, or the key itself when none match.
	 */
	private String toPluralLabel(MainActivity activity, String key) {
		if (key.equals(activity.getString(R.string.internalKeyAuthors))) {
			return activity.getString(R.string.authorPlural);
		} else if (key.equals(activity.getString(R.string.internalKeyPublisher))) {
			return activity.getString(R.string.publisherPlural);
		} else if (key.equals(activity.getString(R.string.internalKeyTags))) {
			return activity.getString(R.string.tagPlural);
		} else if (key.equals(activity.getString(R.string.internalKeySeries))) {
			return activity.getString(R.string.seriesPlural);
		}
		return key;
	}

	/**
	 * Same lookup as toPluralLabel, giving the singular label or the key unchanged.
	 */
	private String toSingularLabel(MainActivity activity, String key) {
		if (key.equals(activity.getString(R.string.internalKeyAuthors))) {
			return activity.getString(R.string.author);
		} else if (key.equals(activity.getString(R.string.internalKeyTags))) {
			return activity.getString(R.string.tag);
		} else if (key.equals(activity.getString(R.string.internalKeyPublisher))) {
			return activity.getString(R.string.publisher);
		} else if (key.equals(activity.getString(R.string.internalKeySeries))) {
			return activity.getString(R.string.series);
		}
		return key;
	}
}
