package com.torbeto.cclibrary.LocalData;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.LocalData.book.SortRules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helper functions to manage settings.
 */
public class AppSettings {
	/**
	 * Every setting here except the opened-by-reader list uses this one file. Changing this name,
	 * or any key string below, leaves values saved under the old name unread.
	 */
	private static final String preferencesFileName = "App settings";
	private static final String CALIBRE_IP_ADDRESS = "calibre IP address";
	private static final String CALIBRE_PORT = "calibre port";
	private static final String CALIBRE_CS_IP_ADDRESS = "calibre cs IP address";
	private static final String CALIBRE_CS_PORT = "calibre cs port";
	private static final String CS_IP_IS_URL = "cs ip is url";
	private static final String CALIBRE_CS_ALT_IP_ADDRESS = "calibre cs alt IP address";
	private static final String CALIBRE_CS_ALT_PORT = "calibre cs alt port";
	private static final String CS_IP_ALT_IS_URL = "cs ip alt is url";
	private static final String SELECTED_EXTENSIONS = "selected extensions";

	private static final ArrayList<String> supportedExtensions = new ArrayList<>();
	static {
		Collections.addAll(supportedExtensions, new String[]{"lrf", "rar", "zip", "rtf", "lit", "txt", "txtz",
				"text", "htm", "xhtm", "html", "htmlz", "xhtml", "pdf", "pdb", "updb", "pdr", "prc", "mobi", "azw",
				"doc", "epub", "fb2", "djv", "djvu", "lrx", "cbr", "cbz", "cbc", "oebzip", "rb", "imp", "odt", "chm",
				"tpz", "azw1", "pml", "pmlz", "mbp", "tan", "snb", "xps", "oxps", "azw4", "book", "zbf", "pobi", "docx",
		"md", "textile", "markdown", "ibook", "iba", "azw3", "ps", "mp3", "xls", "xlsx", "ppt", "pptx"});
		// Sorted once at class load. getSelectedExtensions depends on this order for the formats
		// listed after the preferred ones.
		Collections.sort(supportedExtensions);
	}

	private static final String ALL_EXTENSIONS = "all extensions";
	private static final String LAST_GROUPING = "group by";
	private static final String STARTUP_GROUP_BY = "startup group by";
	private static final String PUBDATE_FORMAT = "calibre pubdate format";
	private static final String TIMESTAMP_FORMAT = "calibre timestamp format";
	private static final String LAST_MODIFIED_FORMAT = "calibre lastmodified format";
	private static final String LAST_SEARCH_STRING = "last search string";
	private static final String LAST_SEARCH_SIMPLE = "LAST_SEARCH_SIMPLE";
	private static final String FIRST_TIME_CONNECTED_CS = "first time connected CS";
	private static final String CONTENT_SERVER_CONNECTION_COUNT = "content server connection count";
	private static final String WIRELESS_DEVICE_CONNECTION_COUNT = "wireless device connection count";
	private static final String HAS_BEEN_ASKED_TO_RATE = "has been asked to rate";
	private static final String DEFAULT_READERS = "default readers"; // map of default actions for formats
	private static final String SHOW_NATIVE_KINDLE_APP_WARNING = "SHOW_NATIVE_KINDLE_APP_WARNING";

	private static final String UPGRADE_PROMPTED_FOR_VERSION = "upgrade_prompted_for_version";
	private static final String PANE_OPEN_PRESSED_COUNT = "pane open pressed count";

	/**
	 * Get the text size for one of several pre-defined items.
	 * @param context the context
	 * @param idx 0 for the bold line, 1 for the normal line, 2 for book details
	 * @return the text size, or 0 for an unknown index
	 */
	public static int getTextSize(Context context, int idx) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();

		switch (idx) {
		case 0:
			// Defaults are converted from pixels by dividing by density; 36 px at density 2.0
			// gives 18. Saved values are returned as stored.
			return settings.getInt(context.getString(R.string.pref_sizeBoldLine),
					(int)(res.getDimension(R.dimen.boldTextSize) / dm.density));
		case 1:
			return settings.getInt(context.getString(R.string.pref_sizeNormalLine),
					(int)(res.getDimension(R.dimen.smallTextSize) / dm.density));
		case 2:
			// The details default is the default text size of a plain TextView, read from a view
			// created just for this.
			return settings.getInt(context.getString(R.string.pref_sizeBookDetails),
					(int)(new TextView(context).getTextSize() / dm.density));
		}
		// Any idx other than 0, 1 or 2 gives 0.
		return 0;
	}

	/************** calibre address section *************************/

	public static void setCalibreAddress(Context context, String address, int port) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(CALIBRE_IP_ADDRESS, address);
		editor.putInt(CALIBRE_PORT, port);
		// Address and port go through one editor, so readers see both new values together. apply
		// updates memory at once and writes to disk in the background.
		editor.apply();
	}

	public static String getCalibreIpAddress(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(CALIBRE_IP_ADDRESS, "");
	}

	public static int getCalibrePort(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(CALIBRE_PORT, 0);
	}

	public static void setCalibreCsAddress(Context context, String address, int port) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(CALIBRE_CS_IP_ADDRESS, address);
		editor.putInt(CALIBRE_CS_PORT, port);
		editor.apply();
	}

	public static String getCalibreCsIpAddress(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(CALIBRE_CS_IP_ADDRESS, "");
	}

	public static int getCalibreCsPort(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(CALIBRE_CS_PORT, 0);
	}

	public static void setAllow3g(Context context, boolean allow3g) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(context.getString(R.string.pref_allow3g), allow3g);
		editor.apply();
	}

	public static boolean getAllow3g(Context context) {
		// true if 3g is enabled
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_allow3g), false);
	}

	public static void setCsIpIsUrl(Context context, boolean isUrl) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(CS_IP_IS_URL, isUrl);
		editor.apply();
	}

	public static boolean isCsIpUrl(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(CS_IP_IS_URL, false);
	}

	public static void setCalibreCsAltAddress(Context context, String address, int port) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(CALIBRE_CS_ALT_IP_ADDRESS, address);
		editor.putInt(CALIBRE_CS_ALT_PORT, port);
		editor.apply();
	}

	public static String getCalibreCsAltIpAddress(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(CALIBRE_CS_ALT_IP_ADDRESS, "");
	}

	public static int getCalibreCsAltPort(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(CALIBRE_CS_ALT_PORT, 0);
	}


	public static void setCsIpAltIsUrl(Context context, boolean isUrl) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(CS_IP_ALT_IS_URL, isUrl);
		editor.apply();
	}

	public static boolean isCsIpAltUrl(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(CS_IP_ALT_IS_URL, false);
	}

	/************** group on custom columns *************************/

	public static void setGroupOnCustomColumns(Context context, ArrayList<String> customColumns) {
		putStringList(context, context.getString(R.string.pref_groupOnCustomColumns1), customColumns);
	}

	/**
	 * Get the list of group on custom column keys.
	 * @param context the context
	 * @return the list of keys
	 */
	public static ArrayList<String> getGroupOnCustomColumns(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		// A missing key passes an empty string, which parses to an empty list.
		return parseStringList(settings.getString(context.getString(R.string.pref_groupOnCustomColumns1), ""));
	}

	/************** extensions to find  *************************/
	public static void setAllExtensions(Context context, ArrayList<String> saveExtensions) {
		// ensure that these extensions are included
		if (!saveExtensions.contains("mp3"))
			saveExtensions.add("mp3");
		if (!saveExtensions.contains("xls"))
			saveExtensions.add("xls");
		if (!saveExtensions.contains("xlsx"))
			saveExtensions.add("xlsx");
		if (!saveExtensions.contains("ppt"))
			saveExtensions.add("ppt");
		if (!saveExtensions.contains("pptx"))
			saveExtensions.add("pptx");
		if (!saveExtensions.contains("mhtml"))
			saveExtensions.add("mhtml");

		// The missing extensions were appended to the caller's own list, so the caller sees them
		// as well.
		putStringList(context, ALL_EXTENSIONS, saveExtensions);
	}
	
	public static ArrayList<String> getAllExtensions(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String as = settings.getString(ALL_EXTENSIONS, "");
		// An empty saved string counts as nothing saved. The shared static list itself is
		// returned, not a copy, so a caller that changes it changes the default for every later
		// caller.
		if (as.length() == 0)
			// no value found. Use our list of supported values.
			return supportedExtensions;

		// Stored lists may lack these formats, so they are appended on every read. The stored
		// value itself is not rewritten.
		ArrayList<String> saveExtensions = parseStringList(as);

		// ensure that these extensions are included
		if (!saveExtensions.contains("mp3"))
			saveExtensions.add("mp3");
		if (!saveExtensions.contains("xls"))
			saveExtensions.add("xls");
		if (!saveExtensions.contains("xlsx"))
			saveExtensions.add("xlsx");
		if (!saveExtensions.contains("ppt"))
			saveExtensions.add("ppt");
		if (!saveExtensions.contains("pptx"))
			saveExtensions.add("pptx");

		return saveExtensions;
	}

	public static void setSelectedExtensions(Context context, ArrayList<String> saveExtensions) {
		putStringList(context, SELECTED_EXTENSIONS, saveExtensions);
	}

	/**
	 * Get the list of extensions the user wishes to see when doing a local search.
	 * By default, Kindle formats, epub, and pdf are shown first. Other items are added
	 * @param context the context
	 */
	public static ArrayList<String> getSelectedExtensions(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String as = settings.getString(SELECTED_EXTENSIONS, null);

		ArrayList<String> ans;
		// Any saved value, even an empty list, is returned as it is. Defaults are built only when
		// the key is absent.
		if (as != null) {
			// value found. Convert to the array
			ans = parseStringList(as);
			return ans;
		}

		// LinkedHashSet keeps first-insertion order and drops repeats. The preferred formats lead,
		// and the sorted supported list follows without repeating them. Non-Kindle result: epub,
		// mobi, pdf, azw, azw1, azw3, and so on.
		LinkedHashSet<String> ee = new LinkedHashSet<>();
		if (AppUtils.isAmazonDevice()) {
			ee.add("mobi");
			ee.add("azw");
			ee.add("azw1");
			ee.add("azw3");
			ee.add("pdf");
			ee.add("epub");
		} else {
			ee.add("epub");
			ee.add("mobi");
			ee.add("pdf");
		}

		for (String s : supportedExtensions) {
			ee.add(s);
		}

		ans = new ArrayList<>();
		ans.addAll(ee);

		return ans;
	}

	/************** sort preferences *************************/

	/**
	 * Convert a string in base-64 back into what it was before translation to base-64
	 * @param s the string to convert
	 * @return the object, or null if failed to convert
	 */
	public static Object deserialize(String s) {
		// we expect all exceptions to be caught, regardless of their type. Not just Exception
		ByteArrayInputStream bis = null; 
		// Any failure is caught and turned into null. That covers null or non-base-64 input, a
		// truncated stream and an unknown class, so callers test the result for null.
		ObjectInputStream oi = null;
		try {
			// Flag 0 is Base64.DEFAULT, which reads the NO_WRAP output of serialize.
			byte[] b = Base64.decode(s, 0);
			bis = new ByteArrayInputStream(b);
			oi = new ObjectInputStream(bis);
			return oi.readObject();
		} catch (Throwable e) {
			return null;
		} finally {
			try {
				if (bis != null)
					bis.close();
			} catch (Throwable e) {}
			try {
				if (oi != null)
					oi.close();
			} catch (Throwable e) {}
		}
	}

	/**
	 * Change an object to base-64
	 * @param obj the object to serialize
	 * @return the string representation of the object, or null if failed to convert
	 */
	public static String serialize(Serializable obj) {
		// we expect all exceptions to be caught, regardless of their type. Not just Exception
		ByteArrayOutputStream bos = null;
		ObjectOutputStream oo = null;
		try {
			bos = new ByteArrayOutputStream();
			oo = new ObjectOutputStream(bos);
			oo.writeObject(obj);
			byte[] bb = bos.toByteArray();
			// NO_WRAP keeps the whole value on one line, with no line breaks in the stored string.
			return Base64.encodeToString(bb, Base64.NO_WRAP);
		} catch (Throwable e) {
			// Logged, then reported as null. Callers that store the result then write null.
			AppUtils.logException("serialize", e);
			return null;
		} finally {
			try {
				if (bos != null)
					bos.close();
			} catch (Throwable e) {}
			try {
				if (oo != null)
					oo.close();
			} catch (Throwable e) {}
		}
	}

	/**
	 * Save multiple sort specs as a comma and colon separated string
	 * Assumptions: names don't contain , or :
	 * @param context the context
	 * @param bookPrefId the id of the string containing the sort spec
	 * @param udsName the udsName
	 * @param sort1 the primary sort name
	 * @param sort2 the 2nd sort name
	 * @param sort3 the 3rd sort name
	 * @param asc1 primary order
	 * @param asc2 2nd order
	 * @param asc3 3rd order
	 */
	public static void saveSortSpec(Context context, int bookPrefId,
			String udsName, String sort1, String sort2, String sort3,
			boolean asc1, boolean asc2, boolean asc3) {

		// Layout is name:asc for each of the three sorts, then the user name, e.g.
		// title:true,authors:false,none:true,Mine. The readers split on "," and ":", so names
		// containing either character break the layout.
		String s = AppUtils.formatString("%s:%b,%s:%b,%s:%b,%s", sort1, asc1, sort2, asc2, sort3, asc3, udsName);

		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(bookPrefId), s);
		editor.apply();
	}

	/**
	 * Get the sort name at idx
	 * @param context the context
	 * @param bookPrefId the id of the sort specification
	 * @param idx the sort to return as a string index (primary = 0, 2nd = 1 etc)
	 * @return the specified sort name
	 */
	public static String getSortSpecName(Context context, int bookPrefId, int idx) {
		SharedPreferences settings =  context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		// With nothing saved, all three sorts are "none", ascending, with an empty user name.
		String combinedSpec = settings.getString(context.getString(bookPrefId), "none:true,none:true,none:true,");
		// Limit 4 keeps everything after the third comma as the fourth field, the user name. The
		// default splits into "none:true", "none:true", "none:true" and "".
		// "title:true,authors:false,none:true,Mine" gives "authors" for idx 1. idx must be 0 to 2
		// to get a sort name.
		String[] all = combinedSpec.split(",", 4);
		String[] one = all[idx].split(":");
		return one[0];
	}

	/**
	 * Does the preference represented by bookPrefId have a value that is not the default spec
	 * @param context the context 
	 * @param bookPrefId the id of the preference string
	 * @return true if there is some sort variable in the specification
	 */
	public static Boolean hasSortSpec(Context context, int bookPrefId) {
		SharedPreferences settings =  context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String currentVal = settings.getString(context.getString(bookPrefId), "none:true,none:true,none:true,");
		// Compares against the exact default text. A saved spec of three none/true entries with an
		// empty user name therefore also counts as having no spec.
		return ! "none:true,none:true,none:true,".equals(currentVal);
	}

	/**
	 * Whether a specific column is ascending. Note that the default is true
	 * @param context the context
	 * @param bookPrefId the specification name
	 * @param idx the index of the column to return
	 * @return true if the column is ascending
	 */
	public static boolean getSortSpecAscending(Context context, int bookPrefId, int idx) {
		SharedPreferences settings =  context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String combinedSpec = settings.getString(context.getString(bookPrefId), "none:true,none:true,none:true,");
		String[] all = combinedSpec.split(",", 4);
		String[] one = all[idx].split(":");
		// Only the exact text "true" reads as ascending; any other text means descending.
		return one[1].equals("true");
	}

	/**
	 * Get the user's name for a spec
	 * @param context the context
	 * @param bookPrefId the id of the sort specification
	 * @return the user name from the spec
	 */
	public static String getUserDefinedSortName(Context context, int bookPrefId) {
		SharedPreferences settings =  context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String[] all = settings.getString(context.getString(bookPrefId), "none:true,none:true,none:true,").split(",", 4);
		// A spec without the trailing comma splits into 3 parts, and a trailing comma gives an
		// empty 4th part. Both fall back to a built-in name. The length test must come first,
		// because all[3] does not exist when there are 3 parts.
		if (all.length == 3 || all[3].length() == 0) {
			// Any id other than pref_userDefinedSort1 gets the second built-in name.
			if (bookPrefId == R.string.pref_userDefinedSort1)
				return context.getString(R.string.udsPrefName1);
			else
				return context.getString(R.string.udsPrefName2);
		}
		return all[3];
	}

	public static ArrayList<String> getSelectedBookDetailsItems(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String as = settings.getString("SELECTED_BOOK_DETAILS_ITEMS", "");
		return parseStringList(as);
	}

	public static void setSelectedBookDetailsItems(Context context, ArrayList<String> selectedItems) {
		putStringList(context, "SELECTED_BOOK_DETAILS_ITEMS", selectedItems);
	}

	public static ArrayList<String> getAllBookDetailsItems(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String as = settings.getString("ALL_BOOK_DETAILS_ITEMS", "");
		return parseStringList(as);
	}

	public static void setAllBookDetailsItems(Context context, ArrayList<String> items) {
		putStringList(context, "ALL_BOOK_DETAILS_ITEMS", items);
	}

	public static ArrayList<String> getCloudSelectedBookDetailsItems(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String as = settings.getString("CLOUD_SELECTED_BOOK_DETAILS_ITEMS", "");
		return parseStringList(as);
	}

	public static void setCloudSelectedBookDetailsItems(Context context, ArrayList<String> selectedItems) {
		putStringList(context, "CLOUD_SELECTED_BOOK_DETAILS_ITEMS", selectedItems);
	}

	public static ArrayList<String> getCloudAllBookDetailsItems(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String as = settings.getString("CLOUD_ALL_BOOK_DETAILS_ITEMS", "");
		return parseStringList(as);
	}

	public static void setCloudAllBookDetailsItems(Context context, ArrayList<String> items) {
		putStringList(context, "CLOUD_ALL_BOOK_DETAILS_ITEMS", items);
	}

	public static ArrayList<String> getCloudSelectedTopLevelItems(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String as = settings.getString("CLOUD_SELECTED_TOP_LEVEL_ITEMS", "");
		return parseStringList(as);
	}

	public static void setCloudSelectedTopLevelItems(Context context, ArrayList<String> selectedItems) {
		putStringList(context, "CLOUD_SELECTED_TOP_LEVEL_ITEMS", selectedItems);
	}

	public static ArrayList<String> getCloudAllTopLevelItems(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String as = settings.getString("CLOUD_ALL_TOP_LEVEL_ITEMS", "");
		return parseStringList(as);
	}

	public static void setCloudAllTopLevelItems(Context context, ArrayList<String> items) {
		putStringList(context, "CLOUD_ALL_TOP_LEVEL_ITEMS", items);
	}

	public static String getOrientationLock(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(context.getString(R.string.pref_orientationLock),
				context.getString(R.string.pref_orientationValueSensor));
	}

	public static int getMaxBookListAuthorLength(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(context.getString(R.string.pref_maxBookListAuthorLength), 0);
	}

	public static boolean useCalibreTemplate(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_CSUseCalibreTemplate), false);
	}

	/************** Server Screen section *************************/

	/**
	 * Get a map of the groups that should be shown in the Server screen.
	 * @param context the context
	 */
	public static LinkedHashMap<String, String> getAllGroupsToShow(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString(context.getString(R.string.pref_allGroupsToShow), null);
		if (ss != null) {
			// Returns null rather than an empty map when the saved string cannot be read back.
			return (LinkedHashMap<String, String>) parseMap(ss);
		}

		return new LinkedHashMap<>();
	}

	/**
	 * Save the map of groups to show in the Server Screen.
	 * @param context the context
	 * @param groupsToShow the map to save
	 */
	public static void setAllGroupsToShow(Context context, LinkedHashMap<String, String> groupsToShow) {
		putMap(context, context.getString(R.string.pref_allGroupsToShow), groupsToShow);
	}

	/**
	 * Get the map of CS aliases.
	 * @param context the context
	 */
	public static LinkedHashMap<String, String>  getCsAliases(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString(context.getString(R.string.pref_csAliases), null);
		if (ss != null) {
			return (LinkedHashMap<String, String>) parseMap(ss);
		}
		return new LinkedHashMap<>();
	}

	/**
	 * Save the map of CS aliases.
	 * @param context the context
	 * @param csAlias the map to save
	 */
	public static void setCsAliases(Context context, LinkedHashMap<String, String> csAlias) {
		putMap(context, context.getString(R.string.pref_csAliases), csAlias);
	}

	/**
	 * Generic support for the is-present maps
	 * @param context the context
	 * @param prefResId the id of the preference to read the map from
	 * @return the map, empty if none is saved
	 */
	public static LinkedHashMap<String, String> getMapPreference(Context context, int prefResId) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString(context.getString(prefResId), null);
		if (ss != null) {
			return (LinkedHashMap<String, String>) parseMap(ss);
		}
		return new LinkedHashMap<>();
	}

	/**
	 * Generic support for the is-present maps
	 * @param context the context
	 * @param values the map to save
	 * @param prefResId the id of the preference to save the map into
	 */
	public static void setMapPreference(Context context, LinkedHashMap<String, String> values, int prefResId) {
		putMap(context, context.getString(prefResId), values);
	}

	/**
	 * Get the saved library information.
	 * @param context the context
	 * @return the map, empty if none is saved
	 */
	public static LinkedHashMap<String, String> getLibraryInformation(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString("LIBRARY_INFORMATION", null);
		if (ss != null) {
			return (LinkedHashMap<String, String>) parseMap(ss);
		}

		return new LinkedHashMap<>(); 
	}

	/**
	 * Save the library information.
	 * @param context the context
	 * @param libraryInformation the map to save
	 */
	public static void setLibraryInformation(Context context, LinkedHashMap<String, String> libraryInformation) {
		putMap(context, "LIBRARY_INFORMATION", libraryInformation);
	}

	/* Get a possibly abbreviated list of groups to display */
	public static ArrayList<String> getSelectedGroupsToShow(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString(context.getString(R.string.pref_selectedGroupsToShow), null);
		// A missing key passes null, which parses to an empty list.
		return parseStringList(ss);
	}

	/**
	 * Save the abbreviated list of groups to show.
	 * @param context the context
	 * @param selectedGroups the groups to save
	 */
	public static void setSelectedGroupsToShow(Context context, ArrayList<String> selectedGroups) {
		putStringList(context, context.getString(R.string.pref_selectedGroupsToShow), selectedGroups);
	}

	/* Get the list of fields to search in simple search.
	 * Default is title, authors, tags and series
	 */
	public static ArrayList<String> getFieldsInSimpleSearch(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString(context.getString(R.string.pref_fieldsInSimpleSearch), null);
		if (ss == null) {
			// The default is in the old comma-plus-space format, which parseStringList reads
			// through its fallback path into four entries.
			ss = "title, authors, tags, series";
		}
		return parseStringList(ss);
	}

	/**
	 * Save the list of groups to search in simple searches
	 * @param context the context
	 * @param visibleFields the fields to save
	 */
	public static void setFieldsInSimpleSearch(Context context, ArrayList<String> visibleFields) {
		putStringList(context, context.getString(R.string.pref_fieldsInSimpleSearch), visibleFields);
	}

	/**
	 * Get the values that indicate whether to show a first-letter group when
	 * grouping
	 * @param context the application context
	 */
	public static ArrayList<String> getShowFirstLettersForGroups(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String s = settings.getString(context.getString(R.string.pref_showFirstLettersForGroups), null);
		return parseStringList(s);
	}

	/**
	 * Get the values that indicate whether to show a first-letter group when
	 * grouping, as a set
	 * @param context the application context
	 */
	public static HashSet<String> getShowFirstLettersForGroupsSet(Context context) {
		// The set keeps no order and drops duplicates; use the list getter when order matters.
		return new HashSet<>(AppSettings.getShowFirstLettersForGroups(context));
	}

	/**
	 * Save the values that indicate whether to show a first-letter group when
	 * grouping
	 * @param context the context
	 * @param groups the set to make persistent
	 */
	public static void setShowFirstLettersForGroups(Context context, ArrayList<String> groups) {
		putStringList(context, context.getString(R.string.pref_showFirstLettersForGroups), groups);
	}

	/**
	 * Get the values that indicate whether to sort a group when grouping
	 * @param context the application context
	 */
	public static ArrayList<String> getHowGroupsAreSorted(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return parseStringList(settings.getString(context.getString(R.string.pref_howGroupsAreSorted), null));
	}

	/**
	 * Get the values that indicate whether to sort a group when grouping, as a set
	 * @param context the application context
	 */
	public static HashSet<String> getHowGroupsAreSortedSet(Context context) {
		return new HashSet<>(getHowGroupsAreSorted(context));
	}

	/**
	 * Save the values that indicate whether to sort a group when grouping
	 * @param context the context
	 * @param groups the set to make persistent
	 */
	public static void setHowGroupsAreSorted(Context context, ArrayList<String> groups) {
		putStringList(context, context.getString(R.string.pref_howGroupsAreSorted), groups);
	}

	/**
	 * Get the values that indicate whether to display groups in a tree when grouping
	 * @param context the context
	 */
	public static ArrayList<String> getHierarchicalGroups(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return parseStringList(settings.getString(context.getString(R.string.pref_hierarchicalGroups), null));
	}

	/**
	 * Get the values that indicate whether to display a group in a tree when grouping, as a set
	 * @param context the context
	 */
	public static HashSet<String> getHierarchicalGroupsSet(Context context) {
		return new HashSet<>(getHierarchicalGroups(context));
	}

	/**
	 * Save the values that indicate whether to display a group in a tree when grouping
	 * @param context the context
	 * @param groups the groups to save
	 */
	public static void setHierarchicalGroups(Context context, ArrayList<String> groups) {
		putStringList(context, context.getString(R.string.pref_hierarchicalGroups), groups);
	}

	/****************** Misc. *****************************************/
	/**
	 * See if the user wishes to sync the file formats to the calibre library
	 * @param context the context
	 */
	public static boolean syncBookFormats(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_syncBookFormats), false);
	}

	public static boolean isSyncBooksThisTime(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean("SYNC_BOOKS_THIS_TIME", false);
	}

	public static void setSyncBooksThisTime(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SYNC_BOOKS_THIS_TIME", value);
		editor.apply();
	}

	public static boolean isCalibreTempMarkWhenSyncingRead(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_setCalibreTempMarkWhenSyncingRead), false);
	}

	public static boolean showScrollThumbInBookList(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showScrollThumbInBookList), true);
	}

	public static boolean showScrollThumbInBookGrid(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showScrollThumbInBookGrid), true);
	}

	public static boolean showScrollThumbInGroupDrawer(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showScrollThumbInGroupDrawer), true);
	}

	public static boolean showScrollThumbPermanently(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showScrollThumbPermanently), false);
	}

	public static boolean showScrollThumbOnLeft(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showScrollThumbOnLeft), false);
	}

	public static boolean showEmptyValuesInGroupingDrawer(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showEmptyValuesInGroupingDrawer), true);
	}

	/* Wireless Device prefs */
	public static boolean isWDFallbackToAuto(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_WDFallbackToAuto), false);
	}

	public static void setWDFallbackToAuto(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(R.string.pref_WDFallbackToAuto), value);
		editor.apply();
	}

	public static boolean isWDAllow3g(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_WDAllow3g), false);
	}

	public static void setWDAllow3g(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(R.string.pref_WDAllow3g), value);
		editor.apply();
	}

	public static boolean displayOnBooklistTopShowNames(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_displayOnBooklistTopShowNames), true);
	}

	public static boolean displayOnBooklistMidLeftShowNames(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_displayOnBooklistMidLeftShowNames), true);
	}

	public static boolean displayOnBooklistMidRightShowNames(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_displayOnBooklistMidRightShowNames), true);
	}

	public static boolean displayOnBooklistBottomShowNames(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_displayOnBooklistBottomShowNames), true);
	}

	public static boolean displayOnBookListShowEmptyTop(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_displayOnBookListShowEmptyTop), false);
	}

	public static boolean displayOnBookListShowEmptyMidLeft(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_displayOnBookListShowEmptyMidLeft), false);
	}

	public static boolean displayOnBookListShowEmptyMidRight(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_displayOnBookListShowEmptyMidRight), false);
	}

	public static boolean displayOnBookListShowEmptyBottom(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_displayOnBookListShowEmptyBottom), false);
	}

	public static String getCcApplicationLanguage(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(context.getString(R.string.pref_ccApplicationLanguage),
				context.getString(R.string.systemSettingsLocaleSetting));
	}

	public static boolean allowFolderBrowsingOnKitkat(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_allowFolderBrowsingOnKitkat), false);
	}

	public static void setAllowFolderBrowsingOnKitkat(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(R.string.pref_allowFolderBrowsingOnKitkat), value);
		editor.apply();
	}

	public static boolean coverGridShowText(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_coverGridShowText), true);
	}

	public static boolean openGroupingDrawerOnWideDevices(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_openGroupingDrawerOnWideDevices), true);
	}

	public static boolean alignCoverAtTopInBookList(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_alignCoverAtTopInBookList), false);
	}

	public static boolean moveThumbnailsToRightInBooklist(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_moveThumbnailsToRightInBooklist), false);
	}

	public static boolean enableAutoConnect(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_enableAutoConnect), false);
	}

	public static int getAutoConnectTimeHour(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(context.getString(R.string.pref_autoConnectTimeHour), 0);
	}

	public static void setAutoConnectTimeHour(Context context, int value) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(context.getString(R.string.pref_autoConnectTimeHour), value);
		editor.apply();
	}

	public static int getAutoConnectTimeMinute(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(context.getString(R.string.pref_autoConnectTimeMinute), 0);
	}

	public static void setAutoConnectTimeMinute(Context context, int value) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(context.getString(R.string.pref_autoConnectTimeMinute), value);
		editor.apply();
	}

	/**
	 * List of books opened in the reader app, latest first. At most 50 items long
	 */
	public static ArrayList<Long> getOpenedByReaderAppIds(Context context) {
		final String SOURCE = "OPENED_BY_READER_APP";

		// Same literal lock as the add and remove methods, which call in here while already
		// holding it. Both return paths give a new list, so those callers may change it before
		// saving.
		synchronized(SOURCE) {
			ArrayList<?> saved = loadListFromPreferences(context, "books opened in app file", SOURCE);
			BookDatabase bd = BookDatabase.peekInstance();

			// A saved list is kept only if at least one of its books still exists. An empty,
			// unreadable or fully stale list falls through to the rebuild below, so a saved empty
			// list is never returned from here.
			if (saved != null && saved.size() > 0) {
				// keep only the books that still exist
				ArrayList<Long> existing = new ArrayList<>();
				for (Long key : (ArrayList<Long>) saved) {
					long bookId = key;
					// A book counts as existing only while the database still returns sort keys
					// for its id.
					if (bd.getSortKeys(bookId) != null)
						existing.add(bookId);
				}
				if (existing.size() > 0) {
					// got something, write the pruned list back
					saveListToPreferences(context, "books opened in app file", SOURCE, existing);
					return existing;
				}
			}

			// Nothing usable saved, make a list from different info
			ArrayList<Long> opened = new ArrayList<>();

			// Build from the ReadDate books.
			for (LocalBook b : bd.getBooksByReadDate(50)) {
				opened.add(b.getPrimaryKey());
			}
			// The rebuilt list, up to 50 books by read date, is stored so later calls read it
			// instead of rebuilding.
			saveListToPreferences(context, "books opened in app file", SOURCE,  opened);

			return opened;
		}
	}

	/**
	 * Add a book to the list of opened by reader app. Synchronized so that
	 * concurrent updates are not lost.
	 * @param context the context
	 * @param bookId the book to add at the front of the list
	 */
	public static void addOpenedByReaderApp(Context context, long bookId) {
		final String SOURCE = "OPENED_BY_READER_APP";
		// The monitor is the interned string literal, so this method, getOpenedByReaderAppIds and
		// removeOpenedByReaderApp all lock the same object. Any other code in the process that
		// synchronizes on an equal literal shares this lock too. The call below takes the same
		// monitor again, which Java allows, so the read, the change and the write happen as one
		// step.
		synchronized(SOURCE) {
			ArrayList<Long> openedByApp = AppSettings.getOpenedByReaderAppIds(context);
			// bookId is a long, and a long cannot narrow to int, so this picks remove(Object) with
			// a boxed Long. It removes the matching id, not an element at a position. If the
			// parameter were an int, the same line would remove by index instead.
			openedByApp.remove(bookId);
			openedByApp.add(0, bookId);
			// At most 50 ids are kept, newest at index 0. A full list of 50 plus the new id has 51
			// entries, so the oldest entry at the tail is dropped.
			while (openedByApp.size() > 50) {
				openedByApp.remove(openedByApp.size() - 1);
			}
			// save the list back into the preferences.
			saveListToPreferences(context, "books opened in app file", SOURCE, openedByApp);
		}
	}

	/**
	 * Remove a book from the list opened by reader app. Synchronized so that
	 * concurrent updates are not lost.
	 * @param context the context
	 * @param bookId the book to remove from the list. Not an error if doesn't exist
	 */
	public static void removeOpenedByReaderApp(Context context, long bookId) {
		final String SOURCE = "OPENED_BY_READER_APP";
		synchronized(SOURCE) {
			ArrayList<Long> openedByApp = AppSettings.getOpenedByReaderAppIds(context);
			openedByApp.remove(bookId);
			// Only trims when the stored list is longer than 50; a single removal never makes it
			// longer.
			while (openedByApp.size() > 50) {
				openedByApp.remove(openedByApp.size() - 1);
			}
			// save the list back into the preferences.
			saveListToPreferences(context, "books opened in app file", SOURCE, openedByApp);
		}
	}

	public static boolean isOpenedInBackground(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean("OPENED_IN_BACKGROUND", false);
	}

	public static void setOpenedInBackground(Context context, boolean yes) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("OPENED_IN_BACKGROUND", yes);
		editor.apply();
	}

	public static String getTapOnBookAction(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(context.getString(R.string.pref_tapOnBookAction),
				context.getString(R.string.pref_tapForDetails));
	}

	public static boolean showAuthorLinksInBookDetails(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showAuthorLinksInBookDetails), false);
	}

	public static boolean booklistUseDeviceDateFormat(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_booklistUseDeviceDateFormat), false);
	}

	public static int getDeleteNewsOlderThanDays(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(context.getString(R.string.pref_deleteNewsOlderThanDays), 5);
	}

	public static String getNewsTag(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(context.getString(R.string.pref_newsTag), context.getString(R.string.newsTag));
	}

	public static boolean deleteOlderNews(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_deleteOlderNews), false);
	}

	public static boolean attemptEinkCorrections(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_attemptEinkCorrections), false);
	}

	/****************** Widgets ***************************************/

	public static LinkedHashMap<Integer, Integer> getWidgetCountInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString("WIDGET_COUNT_INFO", null);
		// parseMap can return null for an unreadable value, and that null is returned as it is.
		// The cast checks only for LinkedHashMap. Key and value types are not checked at run time;
		// they are whatever setWidgetCountInfo stored.
		if (ss != null)
			return (LinkedHashMap<Integer, Integer>) parseMap(ss);
		return new LinkedHashMap<>();
	}

	public static void setWidgetCountInfo(Context context, LinkedHashMap<Integer, Integer> value) {
		putMap(context, "WIDGET_COUNT_INFO", value);
	}

	public static LinkedHashMap<Integer, Integer> getWidgetColorInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString("WIDGET_COLOR_INFO", null);
		if (ss != null)
			return (LinkedHashMap<Integer, Integer>) parseMap(ss);
		return new LinkedHashMap<>();
	}

	public static void setWidgetColorInfo(Context context, LinkedHashMap<Integer, Integer> value) {
		putMap(context, "WIDGET_COLOR_INFO", value);
	}

	public static LinkedHashMap<Integer, Boolean> getDialogsNotToShow(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString("DIALOGS_NOT_TO_SHOW", null);
		if (ss != null)
			return (LinkedHashMap<Integer, Boolean>) parseMap(ss);
		return new LinkedHashMap<>();
	}

	public static void setDialogsNotToShow(Context context, LinkedHashMap<Integer, Boolean> value) {
		putMap(context, "DIALOGS_NOT_TO_SHOW", value);
	}

	public static LinkedHashMap<String, Boolean> getStackWidgetWrap(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String ss = settings.getString("STACK_WIDGET_WRAP", null);
		if (ss != null)
			return (LinkedHashMap<String, Boolean>) parseMap(ss);
		return new LinkedHashMap<>();
	}

	public static void setStackWidgetWrap(Context context, LinkedHashMap<String, Boolean> value) {
		putMap(context, "STACK_WIDGET_WRAP", value);
	}

	/****************** Cloud connection ******************************/

	public static Set<String> getCloudProviders(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		// Until migrateCloudProvidersPreference has run, this key may still hold a single string,
		// and getStringSet then throws ClassCastException.
		Set<String> sp = new HashSet<>(settings.getStringSet(context.getString(R.string.pref_cloudProvider), new HashSet<String>()));
		// remove the not-set placeholder value
		sp.remove(context.getString(R.string.cloudProviderNotSet));
		return sp;
	}

	public static String getCurrentCloudProvider(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString("CURRENT_CLOUD_PROVIDER", null);
	}

	public static void setCurrentCloudProvider(Context context, String value) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("CURRENT_CLOUD_PROVIDER", value);
		editor.apply();
	}

	public static int getCloudShowFirstLettersCount(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(context.getString(R.string.pref_cloudShowFirstLettersCount), 25);
	}

	public static boolean cloudAllowConnectionOver3G(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_cloudAllowConnectionOver3G), false);
	}

	/*************** Saving to files **************/

	public static boolean useCcFileTemplate(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_useCCFileTemplate), false);
	}

	public static String getCcFileTemplate(Context context) {
		if (!AppSettings.useCcFileTemplate(context))
			// template isn't being used
			return "{title} - {authors}";

		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		// The saved template is used only while useCcFileTemplate is on. Otherwise the fixed
		// default is returned, whatever is stored.
		return settings.getString("CC_FILE_TEMPLATE", "{title} - {authors}");
	}

	public static void setCcFileTemplate(Context context, String template) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("CC_FILE_TEMPLATE", template);
		editor.apply();
	}

	/****************** Settings section ******************************/

	public static String getCcLastBackupRestore(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString("CC_LAST_BACKUP_RESTORE", null);
	}

	public static void setCcLastBackupRestore(Context context, String fileName) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("CC_LAST_BACKUP_RESTORE", fileName);
		editor.apply();
	}

	public static boolean saveCoverImageToFile(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_saveCoverImageToFile), false);
	}

	public static void setSaveCoverImageToFile(Context context, boolean newValue) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(context.getString(R.string.pref_saveCoverImageToFile), newValue);
		editor.apply();
	}

	public static String getSaveCoverToFileLocation(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString("SAVE_COVER_TO_FILE_LOCATION", null);
	}

	public static void setSaveCoverToFileLocation(Context context, String directory) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("SAVE_COVER_TO_FILE_LOCATION", directory);
		editor.apply();
	}

	public static int getSaveCoverRotation(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt("SAVE_COVER_ROTATION", 0);
	}

	public static void setSaveCoverRotation(Context context, int rotation) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("SAVE_COVER_ROTATION", rotation);
		editor.apply();
	}

	public static int getPreferenceInt(Context context, int keyId) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(context.getString(keyId), 0);
	}

	public static boolean enableWirelessDeviceConnection(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_enableWirelessDeviceConnection), true);
	}

	public static boolean enableContentServerConnection(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_enableContentServerConnection), true);
	}

	public static boolean enableCloudConnection(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_enableCloudConnection), true);
	}

	public static boolean showRandomBookInMenu(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showRandomBookInMenu), true);
	}

	public static boolean showBookCoverAnimations(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showBookCoverAnimations), true);
	}

	public static boolean removeAccentsInFileNames(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_removeAccentsInFileNames), false);
	}

	public static boolean replaceExistingBookFiles(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_replaceExistingBookFiles), false);
	}

	public static int getSingleBookshelfColor(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		// ARGB color int: alpha 0xFF is fully opaque, with equal red, green and blue.
		return settings.getInt("SINGLE_BOOKSHELF_COLOR", 0xFF555555);
	}

	public static void setSingleBookshelfColor(Context context, int value) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("SINGLE_BOOKSHELF_COLOR", value);
		editor.apply();
	}

	public static boolean allowAnalytics(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_allowAnalytics), true);
	}

	public static boolean forceCloudCacheToMainMemory(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_forceCloudCacheToMainMemory), false);
	}

	public static boolean clearSearchOnBookDetailsItemClick(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_clearSearchOnBookDetailsItemClick), false);
	}

	public static boolean showNightViewInMenu(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showNightViewInMenu), true);
	}

	public static boolean isNightViewSelected(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean("NIGHT_VIEW_SELECTED", false);
	}

	public static void setNightViewSelected(Context context, boolean selected) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("NIGHT_VIEW_SELECTED", selected);
		editor.apply();
	}


	/***************************** Migration code ***********************************************/

	/**
	 * Migrate preferences for grouping from the old style to a common scheme
	 * @param context the context
	 * @return boolean indicating if the function actually did anything. true if it did otherwise false
	 */
	public static boolean migrateGroupsPreference(Context context) {
		SharedPreferences allPreferences =  context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

		// don't run if we have already done this
		if (allPreferences.getBoolean("GROUPS_ARE_MIGRATED", false))
			return false;

		AppUtils.log("Migrating selected groups to new scheme");

		// The old per-group flags are named by showInGroupDrawerKeys, and the new keys come from
		// groupDrawerInternalKeys at the same index.
		String[] showKeys = context.getResources().getStringArray(R.array.showInGroupDrawerKeys);
		String[] titles = context.getResources().getStringArray(R.array.groupDrawerTitles);
		String[] extraKeys = context.getResources().getStringArray(R.array.groupDrawerInternalKeys);

		LinkedHashMap<String, String> allGroupsToShow = new LinkedHashMap<>();
		ArrayList<String> selectedGroupsToShow = new ArrayList<>();

		for (int idx = 0; idx < showKeys.length; idx++) {
			// The three resource arrays are read in parallel, with entry idx of each describing
			// the same group. titles and extraKeys must therefore be at least as long as showKeys.
			allGroupsToShow.put(extraKeys[idx], titles[idx]);

			// skip any that should not be shown if false
			boolean isChecked = allPreferences.getBoolean(showKeys[idx], true);
			// A group with no saved old flag counts as shown, because the default is true.
			if (isChecked)
				selectedGroupsToShow.add(extraKeys[idx]);
			AppUtils.logFormatted("Migrated preference %s name %s, is selected: %b", extraKeys[idx], titles[idx], isChecked);
		}

		ArrayList<String> customGroups = getGroupOnCustomColumns(context);
		// The saved names are read before putMap below replaces the map. A custom column with no
		// saved name is stored with a null name.
		LinkedHashMap<String, String> existingNames = getAllGroupsToShow(context);
		for (String cc : customGroups) {
			String groupName = existingNames.get(cc);
			allGroupsToShow.put(cc, groupName);

			boolean isChecked = allPreferences.getBoolean(context.getString(R.string.gdShowPrefNamePrefix) + cc, true);
			if (isChecked)
				selectedGroupsToShow.add(cc);
			AppUtils.logFormatted("Migrated group preference %s name %s, is selected: %b", cc, groupName, isChecked);
		}

		SharedPreferences.Editor edit = allPreferences.edit();

		// remove the old booleans
		for (String iname : showKeys) {
			edit.remove(iname);
		}

		// set the migrated flag
		edit.putBoolean("GROUPS_ARE_MIGRATED", true);
		// The done flag goes in the same apply as the removal of the old flags, so both change
		// together. The new map and list follow in their own applies.
		edit.apply();

		// save the values as new preferences
		putMap(context, context.getString(R.string.pref_allGroupsToShow), allGroupsToShow);
		putStringList(context, context.getString(R.string.pref_selectedGroupsToShow), selectedGroupsToShow);
		AppUtils.log("finished migrating groups");

		return true;
	}

	/**
	 * Migrate preferences for sorting from the old style to a common scheme
	 * @param context the context
	 * @return boolean indicating if the function actually did anything. true if it did otherwise false
	 */
	public static boolean migrateSortsPreference(Context context) {
		SharedPreferences allPreferences =  context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

		// don't run if we have already done this
		if (allPreferences.getBoolean("SORTS_ARE_MIGRATED", false))
			return false;

		AppUtils.log("Migrating selected sorts to new scheme");

		// Old preference names were R.string.smShowSortPrefNamePrefix + sort key
		SortRules sr = SortRules.getInstance();
		String prefixName = context.getString(R.string.smShowSortPrefNamePrefix);

		String[] allKeys = sr.getSortKeys(true);
		ArrayList<String> selectedSortsToShow = new ArrayList<>();

		SharedPreferences.Editor edit = allPreferences.edit();
		for (String sortKey : allKeys) {
			// The none key never becomes a menu entry.
			if (sr.isNoneKey(sortKey))
				// skip the none key
				continue;

			String fullPrefName = prefixName + sortKey;
			// No saved old flag means the sort is selected.
			boolean isSelected = allPreferences.getBoolean(fullPrefName, true);
			// The old flag is removed in the same edit that later sets the done flag.
			edit.remove(fullPrefName);
			if (isSelected)
				selectedSortsToShow.add(sortKey);
			AppUtils.logFormatted("Migrated sort preference %s, is selected: %b", sortKey, isSelected);
		}

		// set the migrated flag
		edit.putBoolean("SORTS_ARE_MIGRATED", true);
		edit.apply();

		// save the values as new preferences
		putStringList(context, context.getString(R.string.pref_allSortsToShowOnMenu), selectedSortsToShow);
		AppUtils.log("finished migrating sorts");

		return true;
	}

	/**
	 * Migrate preference for cover image size in downloads from the old int preference to a string preference
	 * @param context the context
	 * @return boolean indicating if the function actually did anything. true if it did otherwise false
	 */
	public static boolean migrateCoverSizePreference(Context context) {
		SharedPreferences allPreferences =  context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

		// The old value is an int, the new a string. We can check if we are migrated
		// by trying to get it as a string. If it fails, we need to migrate
		try {
			// SharedPreferences throws ClassCastException when a key holds another type, so this
			// succeeds only when the value is already a string or absent. An absent key returns
			// the default and counts as already migrated.
			allPreferences.getString(context.getString(R.string.pref_downloadCoverSize), "0");
			// success, we don't need to do a thing
			return false;
		} catch (Throwable e) {
			// got an exception, we need to migrate. We ignore the throwable object
			AppUtils.log("Migration of cover size needed");
		}

		int[] coverDimensions = context.getResources().getIntArray(R.array.cover_dimensions);
		int oldValue = allPreferences.getInt(context.getString(R.string.pref_downloadCoverSize),
				Integer.parseInt(context.getString(R.string.downloadCoverSizeDefault)));

		// Lookup the old value in the array
		SharedPreferences.Editor edit = allPreferences.edit();

		for (int idx = 0; idx < coverDimensions.length; idx++) {
			// The old int was a size; the new string is its index in cover_dimensions. If the old
			// value equals coverDimensions[2], the string "2" is stored.
			if (coverDimensions[idx] == oldValue) {
				edit.putString(context.getString(R.string.pref_downloadCoverSize), Integer.toString(idx));
				edit.apply();
				return true;
			}
		}

		// An old size that is not in the array is replaced by the default string.
		edit.putString(context.getString(R.string.pref_downloadCoverSize), context.getResources().getString(R.string.downloadCoverSizeDefault));
		edit.apply();
		return true;

	}

	/**
	 * Migrate the boolean preference for showing first letters to a list preference
	 * @param context the context
	 * @return true if it did migrate
	 */
	public static boolean migrateShowFirstLettersPreference(Context context) {
		SharedPreferences allPreferences =  context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

		// don't run if we have already done this.
		if (allPreferences.getBoolean("SHOW_FIRST_LETTERS_ARE_MIGRATED", false))
			return false;

		AppUtils.log("Migrating show first letters to new scheme");

		// The old setting defaulted to on, so only an explicit false leaves the new list unset.
		if (allPreferences.getBoolean(context.getString(R.string.pref_firstLetterGrouping), true)) {
			ArrayList<String> migratedList = new ArrayList<>();
			// Reads the already migrated group list, which is why this runs after
			// migrateGroupsPreference.
			ArrayList<String> currentSelectedGroups = AppSettings.getSelectedGroupsToShow(context);

			// Build a list of current selected groups, leaving out is-read, rating and formats
			for (String sgkey : currentSelectedGroups) {
				// Is-read, rating and formats groups are left out of first-letter grouping.
				if (!sgkey.equals(context.getString(R.string.internalKeyIsRead))
						&& !sgkey.equals(context.getString(R.string.internalKeyRating))
						&& !sgkey.equals(context.getString(R.string.internalKeyFormats)))
					migratedList.add(sgkey);
			}

			AppSettings.setShowFirstLettersForGroups(context, migratedList);
		}

		SharedPreferences.Editor edit = allPreferences.edit();
		edit.remove(context.getString(R.string.pref_firstLetterGrouping));

		// set the migrated flag
		edit.putBoolean("SHOW_FIRST_LETTERS_ARE_MIGRATED", true);
		edit.apply();

		return true;
	}

	/**
	 * Migrate from a single cloud connection to multiple connections. The new
	 * preference value is a string set.
	 * @param context the context
	 * @return true if it did migrate
	 */
	public static boolean migrateCloudProvidersPreference(Context context) {
		SharedPreferences allPreferences = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

		// Runs once. The flag is set in the same edit that replaces the key.
		if (allPreferences.getBoolean("CLOUD_PROVIDERS_ARE_MIGRATED", false))
			return false;

		AppUtils.log("Migrating cloud providers to new scheme");

		// get the old string value
		String cprKey = context.getString(R.string.pref_cloudProvider);
		// The old single value is read as a string before the key is removed. Reading it with
		// getStringSet would throw ClassCastException.
		String list = allPreferences.getString(cprKey, null);

		// replace the preference
		SharedPreferences.Editor edit = allPreferences.edit();
		edit.remove(cprKey);
		if (list != null) {
			// The old provider becomes a one-element set. With no old value the key stays removed,
			// and getCloudProviders then sees an empty set.
			Set<String> listSet = new HashSet<>(Collections.singletonList(list));
			edit.putStringSet(cprKey, listSet);
		}

		// mark that we have been migrated
		edit.putBoolean("CLOUD_PROVIDERS_ARE_MIGRATED", true);
		edit.apply();
		return true;
	}


	/**
	 * Run all migration methods.
	 * @param context the Context
	 * @return true if anything migrated
	 */
	public static boolean runAllMigrations(Context context) {
		// Uses |= rather than ||, so every migration runs even after an earlier one reports a
		// change. Order matters: the first-letters migration reads the selected groups, so the
		// groups migration must come before it.
		boolean didit = AppSettings.migrateCoverSizePreference(context);
		didit |= migrateGroupsPreference(context);
		didit |= migrateSortsPreference(context);
		didit |= migrateShowFirstLettersPreference(context);
		// Must run before getCloudProviders is called. Reading the old single string with
		// getStringSet throws ClassCastException.
		didit |= AppSettings.migrateCloudProvidersPreference(context);
		return didit;
	}



	/********************************* Support methods for storing arrays and maps -- start  ****************************/

	/**
	 * Write a list into preferences
	 * @param context the context
	 * @param key the preference to write to
	 * @param values the list to save
	 */
	private static void putStringList(Context context, String key, ArrayList<String> values) {
		SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// serialize returns null on failure. SharedPreferences treats putString with null as
		// removing the key, so a failed write clears the old value instead of keeping it.
		String ss = serialize(values);
		editor.putString(key, ss);
		editor.apply();
	}

	/**
	 * If we can't deserialize (may not throw when it fails), then turn the string
	 * indicated by the preference string into an array list of strings. If the
	 * string is old style (a comma-separated list), construct an array from the entries
	 * @param as the preference string to parse
	 * @return the array list
	 */
	private static ArrayList<String> parseStringList(String as) {

		// The current format is a serialized ArrayList in base-64. If that fails, or the object is
		// not an ArrayList and the cast throws, the same string is read as the old comma-separated
		// format.
		try {
			Object ssl = deserialize(as);
			if (ssl != null) {
				return (ArrayList<String>) ssl;
			}
		} catch (Throwable e) {
			// do nothing
		}

		ArrayList<String> values = new ArrayList<>();

		if (as != null) {
			// old style: a comma-separated list
			String[] entries = as.split(", ");
			for (String entry : entries) {
				entry = entry.trim();
				if (entry.length() > 0)
					values.add(entry);
			}
		}
		return values;
	}

	@SuppressLint("CommitPrefEdits")
	private static void saveListToPreferences(Context context, String prefFile, String prefItem, ArrayList<?> values) {
		// This list lives in its own preferences file named by prefFile, not in the main settings
		// file.
		SharedPreferences settings = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		String s = serialize(values);
		edit.putString(prefItem, s);
		// commit blocks until the write is finished, so the list is fully stored before callers
		// release the shared lock. apply would return before the disk write.
		edit.commit();
	}

	/**
	 * Returns null for a missing key, an unreadable string, or a stored object that is not an
	 * ArrayList. The element type is not checked here.
	 */
	private static ArrayList<?> loadListFromPreferences(Context context, String prefFile, String prefItem) {
		SharedPreferences books_opened_settings = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
		String json = books_opened_settings.getString(prefItem, null);
		try {
			Object other = deserialize(json);
			if (other != null) {
				return (ArrayList<?>) other;
			}
		} catch (Throwable e) {
			// move past this; the caller rebuilds the list
		}
		return null;
	}

	/**
	 * Save any kind of map as a string
	 *
	 * @param context the context
	 * @param spKey the key into preferences
	 * @param map the map to save
	 */
	private static void putMap(Context context, String spKey, LinkedHashMap<?, ?>map) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		String json = serialize(map);
		editor.putString(spKey, json);
		editor.apply();
	}

	/**
	 * Returns null, not an empty map, when the string cannot be read back or holds something other
	 * than a LinkedHashMap. The typed getters pass that null on, so only a missing key gives them
	 * an empty map.
	 */
	private static LinkedHashMap<?, ?> parseMap(String s) {
		try {
			return (LinkedHashMap<?, ?>) deserialize(s);
		} catch (Throwable t) {
			return null;
		}
	}

	/********************************* Support methods for storing arrays and maps -- end ****************************/

	/***** Preferences that need little or no validation ****/

	/**
	 * The most recent grouping
	 * @param context the context
	 * @param idx the grouping
	 */
	public static void setGroupBy(Context context, String idx) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(LAST_GROUPING, idx);
		editor.apply();
	}

	public static String getGroupBy(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(LAST_GROUPING, null);
	}

	// Which group to show at startup
	public static void setStartupGroupBy(Context context, String idx) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(STARTUP_GROUP_BY, idx);
		editor.apply();
	}

	public static String getStartupGroupBy(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(STARTUP_GROUP_BY, null);
	}

	public static boolean isRestoreGroupAtStartup(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_restoreGroupAtStartup), false);
	}

	public static void setRestoreGroupAtStartup(Context context, boolean restoreAtStartup) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(context.getString(R.string.pref_restoreGroupAtStartup), restoreAtStartup);
		editor.apply();
	}

	/**
	 * Get the pubdate format the Content Server is using
	 * @param context the context
	 */
	public static String getPubdateFormat(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(PUBDATE_FORMAT, "MMM yyyy");
	}

	public static void setPubdateFormat(Context context, String serverValue) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(PUBDATE_FORMAT, serverValue);
		editor.apply();
	}

	/**
	 * Get the timestamp format the Content Server is using
	 * @param context the context
	 */
	public static String getTimestampFormat(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(TIMESTAMP_FORMAT, "dd MMM yyyy");
	}

	public static void setTimestampFormat(Context context, String serverValue) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(TIMESTAMP_FORMAT, serverValue);
		editor.apply();
	}

	/**
	 * Set the lastModified format the Content Server is using
	 * @param context the context
	 * @param serverValue the format
	 */
	public static void setLastModifiedFormat(Context context, String serverValue) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(LAST_MODIFIED_FORMAT, serverValue);
		editor.apply();
	}

	/**
	 * Whether to scan on connect. The value is stored as the string "true" or "false"
	 * @param context the context
	 * @return true if scanning should be done. default is true
	 */
	public static Boolean getScanOnConnect(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String scanPref = settings.getString(context.getString(R.string.pref_scanOnConnect), null);
		if (scanPref == null)
			return true;

		// Stored as text. Only the exact "true" is true, and only a missing key defaults to true.
		return scanPref.equals("true");
	}

	public static void setScanOnConnect(Context context, boolean scanOnConnect) {
		SharedPreferences.Editor editor = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE).edit();
		editor.putString(context.getString(R.string.pref_scanOnConnect), scanOnConnect? "true" : "false");
		editor.apply();
	}


	public static String getLastSearchString(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(LAST_SEARCH_STRING, "");
	}

	public static void setLastSearchString(Context context, String tsf) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(LAST_SEARCH_STRING, tsf);
		editor.apply();
	}

	public static boolean isLastSearchSimple(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(LAST_SEARCH_SIMPLE, false);
	}

	public static void setLastSearchSimple(Context context, boolean isSimple) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(LAST_SEARCH_SIMPLE, isSimple);
		editor.apply();
	}

	/**
	 * Return the time in milliseconds when this app was first connected to the server.
	 * Saves the preference if necessary
	 */
	@SuppressLint("CommitPrefEdits")
	public static long getFirstTimeConnected(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return ensureFirstConnectTime(settings, settings.edit());
	}

	private static long ensureFirstConnectTime(SharedPreferences settings, SharedPreferences.Editor editor) {
		// Read and, if unset, write the time of the first connection
		long firstC = settings.getLong(FIRST_TIME_CONNECTED_CS, 0);
		// Zero marks "never set". The first call stores the current time, and later calls return
		// that stored time.
		if (0 == firstC) {
			// never been set, use the current time
			firstC = System.currentTimeMillis();
			editor.putLong(FIRST_TIME_CONNECTED_CS, firstC);
			// Applies the caller's editor, so anything the caller put before this call is written
			// here too. The caller's later apply carries the rest.
			editor.apply();
		}
		return firstC;
	}

	/**
	 * Increment the number of times the content server has been contacted.
	 * @param context the context
	 */
	public static void incrementContentServerConnectionCount(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		// Records the first connection time if this is the first contact. The count is then put on
		// the same editor and applied again.
		ensureFirstConnectTime(settings, editor);
		int currentCount = settings.getInt(CONTENT_SERVER_CONNECTION_COUNT, 0);
		currentCount++;
		editor.putInt(CONTENT_SERVER_CONNECTION_COUNT, currentCount);
		editor.apply();
	}

	public static int getContentServerConnectionCount(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(CONTENT_SERVER_CONNECTION_COUNT, 0);
	}

	/**
	 * Increment the number of times the wireless device connection has been made.
	 * @param context the context
	 */
	public static void incrementWirelessDeviceConnectionCount(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		ensureFirstConnectTime(settings, editor);
		int currentCount = settings.getInt(WIRELESS_DEVICE_CONNECTION_COUNT, 0);
		currentCount++;
		editor.putInt(WIRELESS_DEVICE_CONNECTION_COUNT, currentCount);
		editor.apply();
	}

	public static int getWirelessDeviceConnectionCount(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(WIRELESS_DEVICE_CONNECTION_COUNT, 0);
	}

	/**
	 * Whether the user has already been asked to rate the app
	 * @param context the context
	 */
	public static boolean hasBeenAskedToRate(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(HAS_BEEN_ASKED_TO_RATE,false);
	}

	public static void setHasBeenAskedToRate(Context context, boolean val) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(HAS_BEEN_ASKED_TO_RATE, val);
		editor.apply();
	}

	/**
	 * Save the map of default actions for the local viewers in the app. This maps a format
	 * as a string to the name of the app.
	 * Each entry of the saved list is format:::app
	 *
	 * @param context the context
	 * @param format the format
	 * @param app the app name, or null to delete the entry
	 */
	public static void setDefaultReader(Context context, String format, String app) {
		// read the list as a map
		ReaderMap readerMap = loadDefaultReaders(context);

		// A null app removes the format, so null is never stored as an app name.
		if (app != null)
			// setting or replacing the preference
			readerMap.put(format, app);
		else 
			// deleting the preference
			readerMap.remove(format);

		// make it a list
		ArrayList<String> values = new ArrayList<>();
		for (String key : readerMap.keySet()) {
			// Each entry is format:::app, e.g. epub:::SomeReader. The saved order follows the
			// HashMap, not the order of insertion.
			values.add(key + ":::" + readerMap.get(key));
		}

		// save the list
		putStringList(context, DEFAULT_READERS, values);
	}

	public static void clearDefaultReaders(Context context) {
		// Stores an empty list rather than removing the key, so later reads give an empty map.
		putStringList(context, DEFAULT_READERS, new ArrayList<String>());
	}

	/**
	 * Read the map of default readers. See setDefaultReader for the format of the data.
	 * @param context the context
	 * @return a map of format to reader (an app name)
	 */
	private static ReaderMap loadDefaultReaders(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String saved = settings.getString(DEFAULT_READERS, "");
		ArrayList<String> prefs = parseStringList(saved);
		ReaderMap defaultReaders = new ReaderMap();
		for (String pref : prefs) {
			// Entries without ":::" are skipped. The text before the first ":::" is the format and
			// the next part is the app, so neither may contain ":::" itself.
			if (pref.contains(":::")) {
				String[] entries = pref.split(":::");
				defaultReaders.put(entries[0], entries[1]);
			}
		}
		return defaultReaders;
	}

	/**
	 * The default reader specified by format
	 * @param context the context
	 * @param format the format
	 * @return name of app or null if none
	 */
	public static String getDefaultReader(Context context, String format) {
		ReaderMap readerMap = loadDefaultReaders(context);
		if (readerMap.containsKey(format))
			return readerMap.get(format);
		return null;
	}

	/**
	 * Map of format to default reader app name
	 */
	private static class ReaderMap extends HashMap<String, String> {

	}
	/**
	 * Register a listener for the preferences
	 */
	public static void registerPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		// SharedPreferences holds listeners only weakly. The caller must keep its own reference,
		// or the listener may stop being called.
		sp.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Unregister a listener for the preferences
	 * @param context the context
	 * @param listener the listener to remove
	 */
	public static void unregisterPreferenceListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
		SharedPreferences sp = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		sp.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Identify whether books should use UUIDs as their file names
	 * @param context the context
	 * @return true if use UUIDs
	 */
	public static boolean useUuidFileNames(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_useUuidFileNames), false);
	}

	/**
	 * Return the thumbnail width for the lists
	 *
	 * @param activity the context
	 * @return the computed thumbnail width
	 */
	public static int getThumbnailSizeList(Context activity) {
		final SharedPreferences settings = activity.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		int[] factorList = activity.getResources().getIntArray(R.array.thumbnail_multipliers);
		double[] factors = new double[factorList.length];
		for (int index = 0; index < factorList.length; index++) {
			factors[index] = factorList[index] / 1000.0;
		}

		int factSelected = 0;
		try {
			// The choice is stored as a string index into thumbnail_multipliers, whose entries are
			// thousandths: 1500 means 1.5. Out-of-range or non-numeric values fall back to index
			// 0.
			factSelected = Integer.parseInt(settings.getString(activity.getString(R.string.pref_thumbnailSize), "0"));
			if (factSelected < 0 || factSelected >= factors.length)
				factSelected = 0;
		}  catch (Throwable e) {
			factSelected = 0;
		}

		Resources resources = activity.getResources();
		// A 100 px base dimension with factor 1.5 gives 150. intValue truncates toward zero.
		return Double.valueOf(resources.getDimension(R.dimen.thumbnailSizeList) *
				factors[factSelected]).intValue();
	}

	/**
	 * Return the thumbnail width for the grid
	 *
	 * @param activity the context
	 * @return the computed thumbnail width
	 */
	public static int getThumbnailSizeGrid(Context activity) {
		final SharedPreferences settings = activity.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		int[] factorList = activity.getResources().getIntArray(R.array.thumbnail_multipliers);
		double[] factors = new double[factorList.length];
		for (int index = 0; index < factorList.length; index++) {
			factors[index] = factorList[index] / 1000.0;
		}

		int factSelected = 0;
		try {
			factSelected = Integer.parseInt(settings.getString(activity.getString(R.string.pref_gridview_thumbnail_size),"0"));
			if (factSelected < 0 || factSelected >= factors.length)
				factSelected = 0;
		} catch (Throwable t) {
			// unreadable value, use the first factor
			factSelected = 0;
		}

		Resources resources = activity.getResources();
		// The grid uses the list dimension times another 1.5, so 100 px with factor 1.0 gives 150.
		return Double.valueOf(resources.getDimension(R.dimen.thumbnailSizeList) *
				factors[factSelected] * 1.5).intValue();
	}

	public static int getCoverSize(Context activity) {
		final SharedPreferences settings = activity.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		int[] coverDimensions = activity.getResources().getIntArray(R.array.cover_dimensions);
		int adIdx = 0;
		try {
			// Stored as a string index into cover_dimensions. Out-of-range or non-numeric values
			// fall back to the first entry.
			adIdx = Integer.parseInt(settings.getString(activity.getString(R.string.pref_coverSize),"0"));
			if (adIdx < 0 || adIdx >= coverDimensions.length)
				adIdx = 0;
		} catch (Throwable t) {
			// unreadable value, use the first dimension
			adIdx = 0;
		}
		return coverDimensions[adIdx];
	}

	/**
	 * Get the aspect ratio we should use in the grid view.
	 * @param context the context
	 * @return the ratio requested by the user
	 */
	public static String getGridAspectRatio(Context context) {
		String arId;
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		try {
			// getString throws ClassCastException when the key holds a non-string value. That case
			// also gives the portrait default.
			arId = settings.getString(context.getString(R.string.pref_gridview_aspect_ratio), context.getString(R.string.portrait_ar));
		} catch (Throwable t) {
			// unreadable value, use the portrait default
			arId = context.getString(R.string.portrait_ar);
		}
		return arId;
	}

	/**
	 * Get the shelf material to use in the display. The value must be one of
	 * the known shelf material values, otherwise wood is used.
	 * @param context the context to use
	 * @return the material value
	 */
	public static String getShelfMaterial(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String[] materialValues = context.getResources().getStringArray(R.array.pref_shelf_material_values);
		String prefValue = settings.getString(context.getString(R.string.pref_gridview_shelf_material), context.getString(R.string.materialWood));

		// Only values listed in pref_shelf_material_values are returned; anything else gives wood.
		for (String oneValue : materialValues) {
			if (oneValue.equals(prefValue))
				return oneValue;
		}
		return context.getString(R.string.materialWood);
	}

	/**
	 * Return the cover size the user has indicated for downloads from the content server or wireless device
	 * @param context the context
	 * @return the cover size along the major axis
	 */
	public static int getDownloadCoverSize(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		int[] coverDimensions = context.getResources().getIntArray(R.array.cover_dimensions);

		// The stored string is an index into cover_dimensions, written by
		// migrateCoverSizePreference. Unlike getCoverSize, a non-numeric value is not caught here,
		// and parseInt throws NumberFormatException.
		int adIdx = Integer.parseInt(settings.getString(context.getString(R.string.pref_downloadCoverSize), context.getResources().getString(R.string.downloadCoverSizeDefault)));
		if (adIdx < 0 || adIdx >= coverDimensions.length)
			return coverDimensions[Integer.parseInt(context.getResources().getString(R.string.downloadCoverSizeDefault))];
		return coverDimensions[adIdx];
	}

	/**
	 * Get the name the user entered for the device. Default is an empty string
	 */
	public static String getDeviceName(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(context.getString(R.string.pref_deviceName), "");
	}

	/**
	 * Save the device name
	 * @param context the context
	 * @param deviceName the value to save
	 */
	public static void setDeviceName(Context context, String deviceName) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(context.getString(R.string.pref_deviceName), deviceName);
		edit.apply();
	}

	public static boolean isCsDontShowDownloadOption(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean("cs dont show download option", false);
	}

	public static void setCsDontShowDownloadOption(Context context, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("cs dont show download option", value);
		edit.apply();
	}

	public static void setViewAs(Context context, boolean viewAs) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("view as", viewAs);
		edit.apply();
	}

	public static boolean getViewAs(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean("view as", false);
	}

	public static void setShowNativeKindleAppWarning(Context context, boolean whatToSet) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(SHOW_NATIVE_KINDLE_APP_WARNING, whatToSet);
		edit.apply();
	}

	public static boolean showNativeKindleAppWarning(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(SHOW_NATIVE_KINDLE_APP_WARNING, true);
	}

	/**
	 * Whether to use buttons on the panes for actions or the overflow menu
	 * @param context the context
	 * @return true to use pane buttons
	 */
	public static boolean usePaneButtons(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_usePaneButtons), true);
	}

	public static void setUsePaneButtons(Context context, boolean paneButtons) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(context.getString(R.string.pref_usePaneButtons), paneButtons);
		edit.apply();
	}

	/**
	 * Get the number of times the user has pressed the pane open buttons.
	 * @param context the context
	 * @return the number of times it has been pressed
	 */
	public static int getPaneOpenPressedCount(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(PANE_OPEN_PRESSED_COUNT, 0);
	}

	/**
	 * Set the number of times the user has pressed the pane open buttons.
	 * @param context the context
	 * @param count the count to save
	 */
	public static void setPaneOpenPressedCount(Context context, int count) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PANE_OPEN_PRESSED_COUNT, count);
		editor.apply();
	}

	/**
	 * If on, use a web view to display comments. If off, use a text view.
	 */
	public static boolean useWebView(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_useWebView), true);
	}

	public static boolean commentsInOneColumn(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_commentsInOneColumn), true);
	}

	/**
	 * If true, the group pane is closed when a group item is selected
	 * @param context the context
	 * @return true or false
	 */
	public static boolean closeGroupPaneOnSelect(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_closeGroupPaneOnSelect), false);
	}

	public static boolean connectOffActionBar(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_connectOffActionBar), false);
	}

	public static boolean disconnectOffActionBar(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		// With no saved choice, this follows the connect setting.
		return settings.getBoolean(context.getString(R.string.pref_disconnectOffActionBar), connectOffActionBar(context));
	}

	public static boolean sortOffActionBar(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_sortOffActionBar), false);
	}

	public static boolean viewOffActionBar(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_viewOffActionBar), false);
	}

	public static int getUpgradePromptedVersion(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt(UPGRADE_PROMPTED_FOR_VERSION, 0); // initial value
	}

	public static void setUpgradePromptedVersion(Context context, int newValue) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(UPGRADE_PROMPTED_FOR_VERSION, newValue);
		editor.apply();
	}

	public static String getIsReadSyncColumn(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(context.getString(R.string.pref_isReadSyncColumn), "");
	}

	public static void setIsReadSyncColumn(Context context, String idx) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_isReadSyncColumn), idx);
		editor.apply();
	}

	public static String getIsReadDateSyncColumn(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(context.getString(R.string.pref_isReadDateSyncColumn), "");
	}

	public static void setIsReadDateSyncColumn(Context context, String idx) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(context.getString(R.string.pref_isReadDateSyncColumn), idx);
		editor.apply();
	}

	public static boolean updateDateReadOnReaderLaunch(Context context) {
		// if true, update the read date when launching the reader
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_updateDateReadOnReaderLaunch), true);
	}

	public static boolean showMarkedReadInformation(Context context) {
		// if true, show an informational message when marking books as read
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showMarkedReadInformation), true);
	}

	public static boolean showMarkedReadInfoInGrid(Context context) {
		//  if true, show the mark_as_read information in the grid view. Default is false
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showMarkedReadInfoInGrid), false);
	}

	public static boolean showPageButtons(Context context) {
		//  if true, show the first and last page buttons in grid and list panes. Default is false
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showPageButtons), false);
	}

	/* If true, show a box with the letter that this branch represents in the group pane. */
	public static boolean showFirstLetterBoxInGroupPane(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showFirstLetterBoxInGroupPane), true);
	}

	/* If true, show the count information in the group pane */
	public static boolean showCountInfoInGroupPane(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showCountInfoInGroupPane), true);
	}

	/* Get a string preference, defaulting to the none key */
	public static String getPreferenceString(Context context, String key) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		// Any string key in the main file can be read this way. A missing key gives the none key.
		return settings.getString(key, context.getString(R.string.internalKeyNone));
	}

	/* When not grouping, how books are sorted */
	public static String getSortWhenNotGrouping(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getString(context.getString(R.string.pref_sortWhenNotGrouping), context.getString(R.string.internalKeyNone));
	}

	/*
	 * Get the full list of sorts to show on the menu
	 */
	public static ArrayList<String> getAllSortsToShowOnMenu(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String saved = settings.getString(context.getString(R.string.pref_allSortsToShowOnMenu), null);
		if (saved == null) {
			// The sort rules' extra keys are used only when nothing was ever saved. A saved empty
			// list stays empty.
			return SortRules.getInstance().getExtraKeys();
		}

		return parseStringList(saved);
	}

	/**
	 * Save the list of sorts that should appear on the book list
	 * @param context the context
	 * @param sortsToShow the sorts to save
	 */
	public static void setAllSortsToShowOnBooklist(Context context, ArrayList<String> sortsToShow) {
		// make sure the list only has unique values. We don't want duplicates
		LinkedHashSet<String> set = new LinkedHashSet<>(sortsToShow);
		// LinkedHashSet keeps the first occurrence of each key in order, so [a, b, a, c] is saved
		// as [a, b, c].
		sortsToShow = new ArrayList<>(set);

		putStringList(context, context.getString(R.string.pref_allSortsToShowOnBooklist), sortsToShow);
	}

	/*
	 * Get the full list of sorts to show on the book list
	 */
	public static ArrayList<String> getAllSortsToShowOnBooklist(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		String saved = settings.getString(context.getString(R.string.pref_allSortsToShowOnBooklist), null);
		if (saved == null) {
			// Falls back only when the key is absent, as for the menu list.
			return SortRules.getInstance().getExtraKeys();
		}

		return parseStringList(saved);
	}

	/**
	 * Save the list of sorts that should appear on the main menu
	 * @param context the context
	 * @param sortsToShow the sorts to save
	 */
	public static void setAllSortsToShowOnMenu(Context context, ArrayList<String> sortsToShow) {
		// make sure the list only has unique values. We don't want duplicates
		LinkedHashSet<String> set = new LinkedHashSet<>(sortsToShow);
		// Same duplicate removal as the book list setter, keeping first occurrences in order.
		sortsToShow = new ArrayList<>(set);

		putStringList(context, context.getString(R.string.pref_allSortsToShowOnMenu), sortsToShow);
	}

	/**
	 * If true, sync syncs from the server to us but not from us to the server
	 * @param context the context
	 */
	public static boolean isOneWayReadSync(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_oneWayReadSync), false);
	}

	/**
	 * If true, show the last autosort spec in the grouping drawer
	 * @param context the context
	 */
	public static boolean showAutosortSpecInGroupingDrawer(Context context) {
		final SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getBoolean(context.getString(R.string.pref_showAutosortSpecInGroupingDrawer), true);
	}

	/**
	 * Uses zero as the default
	 * @param context the context
	 */
	public static int getCurrentDatabaseVersion(Context context) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		return settings.getInt("CURRENT_DATABASE_VERSION", 0);
	}

	/**
	 * Save the database version.
	 * @param context the context
	 * @param newVersion the version to save
	 */
	public static void setCurrentDatabaseVersion(Context context, int newVersion) {
		SharedPreferences settings = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("CURRENT_DATABASE_VERSION", newVersion);
		editor.apply();
	}
}
