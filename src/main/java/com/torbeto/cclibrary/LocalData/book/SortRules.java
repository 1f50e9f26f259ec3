/*
 * Keeps one shared instance, replaced by each create call, that maps sort keys to labels and menu
 * indices and holds a three-level sort order. initialize builds the key maps, first from the
 * parallel resource arrays and then from the custom columns chosen in settings. The current order
 * is read lazily from the "SortRules" shared preferences the first time getPrimarySortKey runs.
 * setSort moves a key to the front and persists all three levels. getSortOrderClause turns the
 * levels into SQL ORDER BY text, expanding either user-defined sort into its own stored three-part
 * spec.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.ccdemo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SortRules {
	
	private static SortRules instance;
	
	/**
	 * Holds built-in keys after the first four entries (excluding the two user-defined ones) plus
	 * every custom column added in initialize.
	 */
	private ArrayList<String> extraKeys;		// catsToMenu
	
	/**
	 * Index 0 is the primary level; each direction is 1 for ascending or -1 for descending.
	 */
	private String[] sortBy = new String[3];
	private int[] sortDirs = new int[3];
	
	/**
	 * Set once the preferences have been read; every reader of sortBy or sortDirs goes through
	 * getPrimarySortKey first so the stored values are loaded before use.
	 */
	private boolean loaded = false;
	
	private HashMap<String, String> keyToLabel;
	private HashMap<String, String> labelToKey;
	/**
	 * Built-in keys map to their menu resource ids, and custom columns map to 100, 101, and so on;
	 * indexToKey is the reverse map.
	 */
	private HashMap<String, Integer> keyToIndex;
	private SparseArray<String> indexToKey;
	/**
	 * Row 0 is the first user-defined sort and row 1 the second; the rows stay null until
	 * setUserDefinedSort fills them, and buildSortClause then falls back to "title_sort ASC".
	 */
	private String[][] customSortKeys;
	private int[][] customSortDirs;
	
	private ArrayList<String> allKeys;

	private String noneKey;
	private String userDefinedKey1;
	private String userDefinedKey2;
	
	public static SortRules getInstance() {
		return instance;
	}
	
	public static SortRules create(Context context) {
		instance = new SortRules();
		instance.initialize(context);
		return instance;
	}

	public void initialize(Context context) {
		// for user defined
		noneKey = context.getString(R.string.internalKeyNone);
		userDefinedKey1 = context.getString(R.string.internalKeyUserDefined1);
		userDefinedKey2 = context.getString(R.string.internalKeyUserDefined2);
		// master list
		allKeys = new ArrayList<String>();
		// everything beyond the first few
		extraKeys = new ArrayList<String>();
		// for the main sort
		keyToLabel = new HashMap<String, String>();
		labelToKey = new HashMap<String, String>();
		keyToIndex = new HashMap<String, Integer>();
		indexToKey = new SparseArray<String>();
		// for the custom sorts
		customSortKeys = new String[2][3];
		customSortDirs = new int[2][3];
		
		// build the primary map
		String[] sort_by = context.getResources().getStringArray(R.array.pref_autosort_choice_values);
		String[] sort_choices = context.getResources().getStringArray(R.array.pref_autosort_choice_entries);
		TypedArray sort_menu_ids = context.getResources().obtainTypedArray(R.array.pref_autosort_choice_menu_ids);
		// The three resource arrays are parallel, so sort_by and the menu id array need at least
		// as many entries as sort_choices.
		int idx = 0;
		int extra = 0;
		for (String label : sort_choices) {
			String key = sort_by[idx];
			// some are user defined
			int id = sort_menu_ids.getResourceId(idx, 0);
			// User-defined sorts take their labels from settings instead of resources and are
			// never placed in extraKeys.
			if (id == R.id.menu_sort_custom_1) {
				label = AppSettings.getUserDefinedSortName(context, R.string.pref_userDefinedSort1);
			} else if (id == R.id.menu_sort_custom_2) {
				label = AppSettings.getUserDefinedSortName(context, R.string.pref_userDefinedSort2);
			} else if (idx > 3) {
				extraKeys.add(key);
			}
			addKey(key, label, sort_menu_ids.getResourceId(idx, 0));
			idx++;
		}
		sort_menu_ids.recycle();
		
		// now any custom columns
		ArrayList<String> catsToMenu = AppSettings.getGroupOnCustomColumns(context);
		LinkedHashMap<String, String> catData = AppSettings.getAllGroupsToShow(context);
		for (String name : catsToMenu) {
			// Custom columns get indices 100 plus the count already added, so a skipped duplicate
			// leaves no gap.
			boolean added = addKey(name, catData.get(name), 100 + extra);
			if (added) {
				extraKeys.add(name);
				extra++;
			}
		}
	}
	
	/**
	 * Skips the keys "pubdate" and "date" and any key already present, returning false, so the
	 * first label for a key wins.
	 */
	private boolean addKey(String key, String label, int index) {
		if (key.equals("pubdate") || key.equals("date"))
			return (false);
		if (keyToLabel.containsKey(key))
			return (false);
		allKeys.add(key);
		keyToLabel.put(key, label);
		labelToKey.put(label, key);
		keyToIndex.put(key, index);
		indexToKey.put(index, key);
		return (true);
	}
	
	/**
	 * userSort indexes the two-row custom arrays, so it must be 0 or 1; 0 selects the first
	 * user-defined sort and any other value selects the second.
	 */
	public void setUserDefinedSort(Context context, int userSort) {
		String label = "";
		String key;
		int idxSpec = 0;
		if (userSort == 0) {
			key = userDefinedKey1;
			label = AppSettings.getUserDefinedSortName(context, R.string.pref_userDefinedSort1);
			keyToLabel.put(key, label);
			labelToKey.put(label, key);
			idxSpec = R.string.pref_userDefinedSort1;
		} else {
			key = userDefinedKey2;
			label = AppSettings.getUserDefinedSortName(context, R.string.pref_userDefinedSort2);
			keyToLabel.put(key, label);
			labelToKey.put(label, key);
			idxSpec = R.string.pref_userDefinedSort2;
		}
		customSortKeys[userSort][0] = AppSettings.getSortSpecName(context, idxSpec, 0);
		customSortKeys[userSort][1] = AppSettings.getSortSpecName(context, idxSpec, 1);
		customSortKeys[userSort][2] = AppSettings.getSortSpecName(context, idxSpec, 2);
		// Stored as 1 or -1 so the same directions can be handed to buildSortClause as sortDirs
		// values.
		customSortDirs[userSort][0] = AppSettings.getSortSpecAscending(context, idxSpec, 0) ? 1 : -1;
		customSortDirs[userSort][1] = AppSettings.getSortSpecAscending(context, idxSpec, 1) ? 1 : -1;
		customSortDirs[userSort][2] = AppSettings.getSortSpecAscending(context, idxSpec, 2) ? 1 : -1;
	}
	
	public String getLabel(String key) {
		return (keyToLabel.get(key));
	}
	
	public String getKey(String label) {
		return (labelToKey.get(label));
	}
	
	/**
	 * An unknown key falls back to the index of the none key.
	 */
	public int getIndex(String key) {
		if (keyToIndex.containsKey(key))
			return (keyToIndex.get(key));
		else
			return (keyToIndex.get(noneKey));
	}
	
	public boolean hasIndex(int index) {
		return (indexToKey.get(index) != null);
	}
	
	public String getKeyAt(int index) {
		return (indexToKey.get(index));
	}
	
	/**
	 * Keys come back in insertion order: resource order first, then custom columns.
	 */
	public String[] getSortKeys(boolean withUserDefined) {
		ArrayList<String> tmp = new ArrayList<String>();
		for (String key : allKeys) {
			if (!withUserDefined && (key.equals(userDefinedKey1) || key.equals(userDefinedKey2)))
				continue;
			tmp.add(key);
		}
		return (tmp.toArray(new String[tmp.size()]));
	}
	
	public ArrayList<String> getExtraKeys() {
		return ((ArrayList<String>) extraKeys.clone());
	}
	
	public boolean isNoneKey(String key) {
		return (noneKey.equals(key));
	}
	
	public boolean isUserDefinedKey(String key) {
		return (userDefinedKey1.equals(key) || userDefinedKey2.equals(key));

	}
	
	/**
	 * The none key is ignored. Date keys and read state default to descending, and all other keys
	 * default to ascending. If the key is already primary, swap flips its direction and otherwise
	 * resets it to the default. Any other key pushes the levels down and drops the third, e.g.
	 * [authors, title, series] plus date added gives [date added, authors, title].
	 */
	public void setSort(Context context, String key, boolean swap) {
		AppUtils.logAtLevelFormatted(11, "Setting sort: key=%s, invert=%b", key, swap);
		if (noneKey.equals(key))
			return;
		int defaultDirection = 1;
		if (key.equals(context.getString(R.string.internalKeyTitle))) {
			defaultDirection = 1;
		} else if (key.equals(context.getString(R.string.internalKeyAuthors))) {
			defaultDirection = 1;
		} else if (key.equals(context.getString(R.string.internalKeySeries))) {
			defaultDirection = 1;
		} else if (key.equals(context.getString(R.string.internalKeyDateUpdatedCC))) {
			defaultDirection = -1;
		} else if (key.equals(context.getString(R.string.internalKeyDateAddedToCC))) {
			defaultDirection = -1;
		} else if (key.equals(context.getString(R.string.internalKeyDateReadCC))) {
			defaultDirection = -1;
		} else if (key.equals(context.getString(R.string.internalKeyDateAccessedCC))) {
			defaultDirection = -1;
		} else if (key.equals(context.getString(R.string.internalKeyDateCalibre))) {
			defaultDirection = -1;
		} else if (key.equals(context.getString(R.string.internalKeyDatePublished))) {
			defaultDirection = -1;
		} else if (key.equals(context.getString(R.string.internalKeyIsRead))) {
			defaultDirection = -1;
		}
		SharedPreferences prefs = context.getSharedPreferences("SortRules", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		if (getPrimarySortKey(context).equals(key)) {
			if (swap)
				sortDirs[0] = -1 * sortDirs[0];
			else
				sortDirs[0] = defaultDirection;
			prefsEdit.putInt("SortDir", sortDirs[0]);
		} else {
			for (int loop = sortBy.length - 1; loop > 0; loop--) {
				sortBy[loop] = sortBy[loop - 1];
				sortDirs[loop] = sortDirs[loop - 1];
			}
			sortBy[0] = key;
			sortDirs[0] = defaultDirection;
			prefsEdit.putString("SortBy3", sortBy[2]);
			prefsEdit.putString("SortBy2", sortBy[1]);
			prefsEdit.putString("SortBy", key);
			prefsEdit.putInt("SortDir3", sortDirs[2]);
			prefsEdit.putInt("SortDir2", sortDirs[1]);
			prefsEdit.putInt("SortDir", sortDirs[0]);
		}
		// apply commits the edit to memory at once and writes it to disk in the background.
		prefsEdit.apply();
	}

	public int getSortDirection(Context context) {
		if (!loaded)
			getPrimarySortKey(context);
		return (sortDirs[0]);
	}
	
	/**
	 * Defaults are authors, then title, then title, all ascending; each catch covers a stored
	 * value that cannot be read as a string.
	 */
	public String getPrimarySortKey(Context context) {
		if (!loaded) {
			SharedPreferences prefs = context.getSharedPreferences("SortRules", Context.MODE_PRIVATE);
			try {
				sortBy[0] = prefs.getString("SortBy", context.getString(R.string.internalKeyAuthors));
			} catch (Throwable ex) {
				sortBy[0] = context.getString(R.string.internalKeyAuthors);
			}
			try {
				sortBy[1] = prefs.getString("SortBy2", context.getString(R.string.internalKeyTitle));
			} catch (Throwable ex) {
				sortBy[1] = context.getString(R.string.internalKeyTitle);
			}
			try {
				sortBy[2] = prefs.getString("SortBy3", context.getString(R.string.internalKeyTitle));
			} catch (Throwable ex) {
				sortBy[2] = context.getString(R.string.internalKeyTitle);
			}
			sortDirs[0] = prefs.getInt("SortDir", 1);
			sortDirs[1] = prefs.getInt("SortDir2", 1);
			sortDirs[2] = prefs.getInt("SortDir3", 1);
			loaded = true;
		}
		return (sortBy[0]);
	}
	
	/**
	 * Returns a column with " ASC" or " DESC" appended, except that the user-defined keys return a
	 * complete clause that already carries its own directions.
	 */
	private String buildSortClause(Context context, String key, int direction, boolean resolveUserDefined) {
		String sort_by = "title_sort";
	
		if (key.equals(context.getString(R.string.internalKeyTitle))) {
			sort_by = "title_sort";
		} else if (key.equals(context.getString(R.string.internalKeyAuthors))) {
			sort_by = "author_sort";
		} else if (key.equals(context.getString(R.string.internalKeySeries))) {
			// With direction -1 the final result is "series_sort DESC, series_index DESC"; with 1
			// both parts are ASC.
			sort_by = "series_sort" + (direction == 1 ? " ASC, " : " DESC, ") + "series_index";
		} else if (key.equals(context.getString(R.string.internalKeyDateUpdatedCC))) {
			sort_by = "date_changed";
		} else if (key.equals(context.getString(R.string.internalKeyDateAddedToCC))) {
			sort_by = "date_added_to_cc";
		} else if (key.equals(context.getString(R.string.internalKeyDateReadCC))) {
			sort_by = "last_read_date";
		} else if (key.equals(context.getString(R.string.internalKeyDateAccessedCC))) {
			sort_by = "date_accessed";
		} else if (key.equals(context.getString(R.string.internalKeyDateCalibre))) {
			sort_by = "calibre_date";
		} else if (key.equals(context.getString(R.string.internalKeyDatePublished))) {
			sort_by = "pubdate";
		} else if (key.equals(context.getString(R.string.internalKeyIsRead))) {
			sort_by = "is_read";
		} else if (key.equals(userDefinedKey1)) {
			String tmpSort = "";
			if (resolveUserDefined) {
				// Stops at the first null or none entry; parts are built with resolveUserDefined
				// false, so a user sort that names another user sort yields "title_sort ASC" for
				// that part instead of recursing. For example, the spec [authors ASC, series DESC,
				// none] gives "author_sort ASC, series_sort DESC, series_index DESC".
				for (int loop = 0; loop < 3 && customSortKeys[0][loop] != null && !noneKey.equals(customSortKeys[0][loop]); loop++) {
					if (loop > 0)
						tmpSort = tmpSort + ", ";
					tmpSort += buildSortClause(context, customSortKeys[0][loop], customSortDirs[0][loop], false);
				}
			}
			if (tmpSort.length() == 0)
				tmpSort = "title_sort ASC";
			// the user defined clause already carries its own directions
			return (tmpSort);
		} else if (key.equals(userDefinedKey2)) {
			String tmpSort = "";
			if (resolveUserDefined) {
				for (int loop = 0; loop < 3 && customSortKeys[1][loop] != null && !noneKey.equals(customSortKeys[1][loop]); loop++) {
					if (loop > 0)
						tmpSort = tmpSort + ", ";
					tmpSort += buildSortClause(context, customSortKeys[1][loop], customSortDirs[1][loop], false);
				}
			}
			if (tmpSort.length() == 0)
				tmpSort = "title_sort ASC";
			return (tmpSort);
		} else {
			try {
				// Keys starting with "#" are custom columns, sorted by the book's category sort
				// name through a subquery; the key is wrapped in double quotes, with embedded
				// quotes doubled. Other unknown keys keep "title_sort".
				if (key.startsWith("#")) {
					String lookup = "\"" + key.replace("\"", "\"\"") + "\"";
					sort_by = "(SELECT cat_name_sort FROM Categories, cat_books_link WHERE cat_group = "
							+ lookup + " AND cat_id=cbl_category AND cbl_book = id ORDER BY cat_name_sort)";
				}
			} catch (Throwable ex) {
				sort_by = "title_sort";
			}
		}
		return (sort_by + (direction == 1 ? " ASC" : " DESC"));
	}
	
	/**
	 * Loads the stored state, then joins the three levels with commas; the defaults give
	 * "author_sort ASC,title_sort ASC,title_sort ASC".
	 */
	public String getSortOrderClause(Context context) {
		getPrimarySortKey(context);
		return(buildSortClause(context, sortBy[0], sortDirs[0], true)
				+ "," + buildSortClause(context, sortBy[1], sortDirs[1], true)
				+ "," + buildSortClause(context, sortBy[2], sortDirs[2], true));
	}
}
