/*
 * Reads one book's metadata from the JSON object that a subclass returns from getMetadata, and
 * turns its fields into display strings, arrays, maps, typed column values, parsed dates and cover
 * bitmaps. Most getters return an empty value or an error text instead of throwing when a key is
 * absent or malformed. Several derived results are kept in soft references, such as user_metadata,
 * thumbnail bytes and the author and series display strings, and are rebuilt after the garbage
 * collector clears them. The authors array and the series index are kept in plain fields once
 * computed. Dates go through parseDate, which tries a format with a timezone, then one with a
 * space, then a date-only format.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Base64;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.ccdemo.R;

import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BookMetadata {
	public abstract JSONObject getMetadata();
	public abstract String getFormats();
	public abstract Boolean getIsRead();
	public abstract String getDateChanged();
	public abstract String getDateAddedToCc();
	public abstract String getLastReadDate();
	public abstract String getDateAccessed();
	
	private static int settingValue;
	/**
	 * Shared by every instance, and used only to render parsed dates as yyyy-MM-dd text in
	 * getCustomColumns.
	 */
	private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Holds the base64-decoded thumbnail bytes, not the Bitmap, so getThumbnail decodes a new
	 * Bitmap on every call even when this is filled.
	 */
	private SoftReference<byte[]> thumbnailBytes = new SoftReference<byte[]>(null);
	private SoftReference<JSONObject> userMetadataCache = new SoftReference<JSONObject>(null);
	/**
	 * Stays null until getAuthors runs. After that it is never recomputed, even if the metadata
	 * changes.
	 */
	private String[] authors;
	private SoftReference<String> authorsDisplayCache = new SoftReference<String>(null);
	/**
	 * The maxLen that the cached authors display string was built for. A call with any other
	 * maxLen rebuilds the string.
	 */
	private int authorsDisplayMaxLen;
	private SoftReference<String> seriesDisplayCache = new SoftReference<String>(null);
	/**
	 * Null until getSeriesIndex first reads series_index. After that the value stays fixed for
	 * this object.
	 */
	private Double seriesIndex;
	
	public static void loadSettings(Context context) {
		settingValue = AppSettings.getMaxBookListAuthorLength(context);
	}
	
	/**
	 * Keeps only authors whose link is non-empty. A JSONException stops the loop but keeps the
	 * entries already added, and a missing author_link_map gives an empty map.
	 */
	public HashMap<String, String> getAuthorLinkMap() {
		HashMap<String, String> out = new HashMap<String, String>();
		try {
			final JSONObject obj = getMetadata().getJSONObject("author_link_map");
			Iterator<?> i = obj.keys();
			while (i.hasNext()) {
				String key = (String) i.next();
				String link = obj.getString(key);
				if (link != null && link.length() > 0) {
					out.put(key, obj.getString(key));
				}
			}
		} catch (JSONException e) {
			AppUtils.logDebugException("getAuthorSortMap JSON exception ", e);
		}
		return out;
	}
	
	// return an empty JSON object instead of null if we can't get user_metadata
	public JSONObject getCustomMetadata() {
		JSONObject result = userMetadataCache.get();
		if (result == null) {
			try {
				result = getMetadata().getJSONObject("user_metadata");
				// The cache is set only when user_metadata exists, so a book without it goes back
				// to getMetadata on every call and gets a new empty object each time.
				this.userMetadataCache = new SoftReference<JSONObject>(result);
			} catch (JSONException e) {
				AppUtils.logDebugException("getCustomMetadata: failed to get user_metadata", e);
				result = new JSONObject();
			}
		}
		return result;
	}
	
	public String getPath() {
		return getMetadata().optString("lpath", "error fetching lpath");
	}

	/**
	 * The extension is the text after the last dot, for example "books/a.epub" gives "epub". A
	 * path with no dot passes the whole path, because lastIndexOf returns -1 and adding 1 gives 0.
	 * The folder is joined to lpath with no separator added.
	 */
	public String getFilePath(Context context) {
		final String lpath = getPath();
		final String ext = lpath.substring(lpath.lastIndexOf('.') + 1);
		return FileManager.getFolderFor(context, ext) + lpath;
	}
	
	public String getTitle() {
		return getMetadata().optString("title", "error: title not in metadata");
	}
	
	public String getPublisher() {
		// isNull is true both for an absent key and for JSON null, so either one returns an empty
		// string and the error default below is only a fallback.
		if (getMetadata().isNull("publisher")) return "";
		return getMetadata().optString("publisher", "error: publisher not in metadata").trim();
	}
	
	/**
	 * Each element is converted with optString, so non-string elements become their text form. A
	 * missing or non-array tags entry is logged and gives an empty array.
	 */
	public String[] getTags() {
		try {
			final JSONArray arr = getMetadata().getJSONArray("tags");
			String[] result = new String[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				result[i] = arr.optString(i);
			}
			return result;
		} catch (JSONException e) {
			AppUtils.logDebugException("JSON Error getting tags array.", e);
		}
		return new String[]{};
	}
	
	public String[] getLanguages() {
		try {
			final JSONArray arr = getMetadata().getJSONArray("languages");
			String[] result = new String[arr.length()];
			for (int i = 0; i < arr.length(); i++) {
				result[i] = arr.optString(i);
			}
			return result;
		} catch (JSONException e) {
			// nothing to display
		}
		return new String[]{};
	}
	
	/**
	 * A JSONException partway through keeps the pairs already copied.
	 */
	public HashMap<String, String> getIdentifiers() {
			final HashMap<String, String> result = new HashMap<String, String>();
			try {
				final JSONObject identifiers = getMetadata().getJSONObject("identifiers");
				final Iterator<String> keys = identifiers.keys();
				while (keys.hasNext()) {
					final String key = keys.next();
					final String value = identifiers.getString(key);
					result.put(key, value);
				}
			} catch (JSONException e) {
				AppUtils.log("getIdentifiers JSON exception ");
			}
			return result;
	}
	
	/**
	 * With no series the sort key is empty. Otherwise it uses _series_sort_ when present and falls
	 * back to the series name itself.
	 */
	public String getSeriesSort() {
		if (getSeries().length() == 0) return "";
		final JSONObject data = getMetadata();
		return data.optString("_series_sort_", getSeries());
	}
	
	public String getSeries() {
		if (getMetadata().isNull("series")) return "";
		return getMetadata().optString("series", "error: series not in metadata");
	}
	
	public String getTitleSort() {
		if (getMetadata().isNull("title_sort")) return "";
		return getMetadata().optString("title_sort", "error: title sort not in metadata");
	}
	
	public String getAuthorSort() {
		if (getMetadata().isNull("author_sort")) return "";
		return getMetadata().optString("author_sort", "error: series not in metadata");
	}

	public double getSeriesIndex() {
		if (this.seriesIndex == null) {
			// Defaults to 0 when series_index is absent, so a book with no series still reports 0.
			this.seriesIndex = getMetadata().optDouble("series_index", 0);
		}
		return this.seriesIndex;
	}
	
	private String formatIndex(Double seriesIndex) {
		// display as an integer if possible
		if (seriesIndex.intValue() == seriesIndex.doubleValue()) {
			return AppUtils.formatString("%d", seriesIndex.intValue());
		} else {
			return AppUtils.formatString("%.2f", seriesIndex.doubleValue());
		}
	}
	
	public String getSeriesDisplay() {
		String result = seriesDisplayCache.get();
		if (result == null) {
			final String series = getSeries();
			if (series.length() > 0) {
				// For example, series "Foundation" with index 2.0 gives "Foundation [2]". An empty
				// result is cached as well, so a book without a series is not looked up again.
				result = AppUtils.formatString("%s [%s]", series, formatIndex(getSeriesIndex()));
			} else {
				result = "";
			}
			this.seriesDisplayCache = new SoftReference<String>(result);
		}
		return result;
	}
	
	/**
	 * Adds up name lengths and counts 3 characters for each " & " between the names already kept.
	 * It stops before the first name that would bring the total to maxLen, but it always keeps the
	 * first name. A maxLen of 0 means no limit. Example: ["Ann","Bob","Cy"] with maxLen 8 keeps
	 * Ann (3), keeps Bob (3+3+0=6), then stops at Cy (6+2+3=11), giving "Ann & Bob & …". The
	 * ellipsis suffix can make the result longer than maxLen, and an empty array gives "".
	 */
	private String joinLimited(String[] arr, int maxLen) {
		int len = 0;
		if (maxLen == 0) {
			maxLen = 100000000;
		}
		int i = 0;
		for (; i < arr.length; i++) {
			if (i > 0 && len + arr[i].length() + (i - 1) * 3 >= maxLen) {
				break;
			}
			len += arr[i].length();
		}
		if (i == arr.length) {
			return TextUtils.join(" & ", arr);
		} else {
			String[] arrShort = Arrays.copyOfRange(arr, 0, i);
			return TextUtils.join(" & ", arrShort) + " & "+'\u2026';
		}
	}
	
	public String joinAuthorNames(JSONArray authorArray) {
		// The very large limit means the names are joined without truncation in practice.
		return joinLimited(JsonArrays.toStringArray(authorArray), 100000000);
	}
	
	// if the number of characters in the list is more than maxLen, truncate
	public String getAuthorsDisplay(int maxLen) {
		String result = authorsDisplayCache.get();
		if (result == null || authorsDisplayMaxLen != maxLen) {
			// The cached string is returned on later calls with the same maxLen, until the
			// soft reference is cleared.
			result = joinLimited(getAuthors(), maxLen);
			this.authorsDisplayMaxLen = maxLen;
			this.authorsDisplayCache = new SoftReference<String>(result);
		}
		return result;
	}

	public String getAuthorsDisplayDefault() {
		// Uses the same large limit as joinAuthorNames, so the full author list is shown. Calls
		// that alternate with a smaller maxLen keep replacing the cached string.
		return getAuthorsDisplay(100000000);
	}

	public String[] getAuthors() {
		if (this.authors == null) {
			// The placeholder is stored before the lookup, so if authors is missing the error text
			// becomes the cached result.
			this.authors = new String[]{"Error: authors not in metadata"};
			try {
				this.authors = JsonArrays.toStringArray(getMetadata().getJSONArray("authors"));
			} catch (JSONException e) {
				AppUtils.logDebugException("Error: authors not in metadata", e);
			}
		}
		return this.authors;
	}
	
	public HashMap<String, String> getAuthorSortMap() {
		final HashMap<String, String> result = new HashMap<String, String>();
		try {
			final JSONObject obj = getMetadata().getJSONObject("author_sort_map");
			Iterator<?> i = obj.keys();
			while (i.hasNext()) {
				String key = (String) i.next();
				result.put(key, obj.getString(key));
			}
		} catch (JSONException e) {
			AppUtils.logDebugException("getAuthorSortMap JSON exception ", e);
		}
		// The fallback applies only when the map ends up empty. It then maps each author to their
		// own name, so callers still get one entry per author. A partial map is returned as is.
		if (result.size() == 0) {
			for (String author : getAuthors()) {
				result.put(author, author);
			}
		}
		return result;
	}
	
	public String getUuid() {
		return getMetadata().optString("uuid", "error fetching UUID");
	}
	
	public Spanned getFormatted(Context context, String key, String fmt, String dfmt) {
		// Keys starting with '#' are custom columns. A missing or empty custom value becomes an
		// empty Spanned rather than null. Every other key is rendered by BookFields with the field
		// format fmt and date format dfmt.
		if (key.startsWith("#")) {
			Spanned result = getCustomColumnSpanned(context, key);
			if (result == null) {
				result = new SpannedString("");
			}
			return result;
		} else {
			return BookFields.renderField(key, this, fmt, dfmt);
		}
	}
	
	/**
	 * Returns an empty array when the field is absent or is not an array, so callers can use
	 * length() without a null check.
	 */
	private JSONArray getJsonArraySafe(JSONObject obj, String field) {
		try {
			return obj.getJSONArray(field);
		} catch (JSONException ignored) {
			return new JSONArray();
		}
	}
	
	/**
	 * Returns null when the field is absent or is not an object, which lets callers tell "no
	 * column" apart from an empty one.
	 */
	private JSONObject getJsonObjectOrNull(JSONObject obj, String field) {
		try {
			return obj.getJSONObject(field);
		} catch (JSONException ignored) { }
		return null;
	}

	/**
	 * One column value for filtering or sorting. In getCustomColumns, kind 1 fills values with
	 * strings, kind 2 fills number, and kind 3 fills text with a yyyy-MM-dd date. The other fields
	 * are left null.
	 */
	public class ColumnValue {
		public int kind;
		public String[] values;
		public Double number;
		public String text;
	
		public ColumnValue(int kind, String[] values, Double number, String text) {
			this.kind = kind;
			this.values = values;
			this.number = number;
			this.text = text;
		}
	}
	
	public class ColumnMap extends HashMap<String, ColumnValue> {}
	
	private String[] singletonArray(String text) {
		return new String[]{text};
	}
	
	/**
	 * Gives an empty object for a missing column, and isNull("#value#") then skips it in the loop
	 * below.
	 */
	private JSONObject getJsonObjectSafe(String field, JSONObject obj) {
		try {
			return obj.getJSONObject(field);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
		
	/**
	 * The built-in columns are added first. A custom column with the same key as a built-in one
	 * replaces it, because put runs later. The comments column has its HTML markup stripped to
	 * plain text. The rating is the stored integer halved, so a stored 7 becomes 3.5.
	 */
	public ColumnMap getCustomColumns() {
		ColumnMap result = new ColumnMap();
		// build default columns
		// special case: authors
		result.put("authors", new ColumnValue(1, this.getAuthors(), null, null));
		// publishers
		result.put("publisher", new ColumnValue(1, singletonArray(this.getPublisher()), null, null));
		// title
		result.put("title", new ColumnValue(1, singletonArray(this.getTitle()), null, null));
		// series
		result.put("series", new ColumnValue(1, singletonArray(this.getSeries()), null, null));
		// rating
		result.put("rating", new ColumnValue(2, null, (double)this.getRating(), null));
		// series_index
		result.put("series_index", new ColumnValue(2, null, this.getSeriesIndex(), null));
		// tags
		result.put("tags", new ColumnValue(1, this.getTags(), null, null));
		// comments
		result.put("comments", new ColumnValue(1, singletonArray(Html.fromHtml(this.getComments()).toString()), null, null));
		// languages
		result.put("languages", new ColumnValue(1, this.getLanguages(), null, null));
		// pubdate
		final Date pubDate = parseDate(this.getPubdate());
		// Pubdate and date are added only when they parse, so "None", an empty value or a missing
		// value leaves the column out.
		if (pubDate != null) {
			result.put("pubdate", new ColumnValue(3, null, null, isoDateFormat.format(pubDate)));
		}
		// date
		final Date timestamp = parseDate(this.getTimestamp());
		if (timestamp != null) {
			result.put("date", new ColumnValue(3, null, null, isoDateFormat.format(timestamp)));
		}
		// add custom fields
		final JSONObject user_metadata = getCustomMetadata();
		for (Iterator<String> i = user_metadata.keys(); i.hasNext();) {
			String field = i.next();
			JSONObject columnObject = getJsonObjectSafe(field, user_metadata);
			// Columns whose value is null or absent are left out completely.
			if (columnObject.isNull("#value#")) {
				continue;
			}
			final String columnType = columnObject.optString("datatype", "text");
			// matches tests the whole string, so only these three exact datatypes take this
			// branch.
			if (columnType.matches("text|enumeration|composite")) {
				String[] values;
				// When is_multiple is non-null, the value is read as an array. An empty array is
				// then dropped by the length check below.
				if (!columnObject.isNull("is_multiple")) {
					values = JsonArrays.toStringArray(getJsonArraySafe(columnObject, "#value#"));
				} else {
					String value = columnObject.optString("#value#", "error fetching custom column "+field);
					values = new String[]{value};
				}
				if (values.length == 0) continue;
				result.put(field, new ColumnValue(1, values, null, null));
				continue;
			}
			if (columnType.equals("rating")) {
				int raw = columnObject.optInt("#value#", 0);
				// The stored integer is halved, so 8 becomes 4.0. A missing value gives 0.
				double value = (double) raw / 2.0;
				result.put(field, new ColumnValue(2, null, value, null));
				continue;
			}
			if (columnType.equals("series")) {
				String value = columnObject.optString("#value#", "");
				result.put(field, new ColumnValue(1, singletonArray(value), null, null));
				continue;
			}
			// treating int and float columns identically
			if (columnType.equals("int") || columnType.equals("float")) {
				double value = columnObject.optDouble("#value#", 0);
				result.put(field, new ColumnValue(2, null, value, null));
				continue;
			}
			if (columnType.equals("datetime")) {
				String value = columnObject.optString("#value#", null);
				// "None" marks an unset date. A value that cannot be parsed is also left out.
				if (value != null && !value.equals("None")) {
					Date d = parseDate(value);
					if (d != null) {
						result.put(field, new ColumnValue(3, null, null, isoDateFormat.format(d)));
					}
				}
				continue;
			}
			// The HTML is flattened to plain text. Any datatype not handled above, such as bool,
			// adds no entry.
			if (columnObject.optString("datatype", "text").equals("comments")) {
				String comment = columnObject.optString("#value#", "");
				if (comment.length() == 0) continue;  //treat empty and missing the same
				comment = Html.fromHtml(comment).toString();
				result.put(field, new ColumnValue(1, new String[]{comment}, null, null));
				continue;
			}
		}
		return result;
	}
	
	public boolean hasThumbnail() {
		return !getMetadata().isNull("thumbnail");
	}
	
	/**
	 * Element 2 of the thumbnail array holds the base64 image. Any Throwable, including running
	 * out of memory, or bytes that BitmapFactory cannot decode, gives a 1x1 ALPHA_8 bitmap. The
	 * method returns null only if creating that bitmap also fails.
	 */
	public Bitmap getThumbnail() {
		try {
			byte[] thumb = thumbnailBytes.get();
			if (thumb == null) {
				if (getMetadata().isNull("thumbnail")) {
					return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
				}
				JSONArray arr = getMetadata().getJSONArray("thumbnail");
				thumb = Base64.decode(arr.getString(2), 0);
				this.thumbnailBytes = new SoftReference<byte[]>(thumb);
			}
			Bitmap result = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
			if (result == null) {
				return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
			}
			return result;
		} catch (Throwable e) {
			AppUtils.logDebugException("Exception while decoding bitmap", e);
			try {
				return Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
			} catch (Throwable e2) {
				return null;
			}
		}
	}
	
	/**
	 * A book without a thumbnail gets the bundled placeholder image. A broken thumbnail still goes
	 * to getThumbnail and can come back as the 1x1 bitmap.
	 */
	private Bitmap getThumbnailOrPlaceholder(Context context) {
		if (getMetadata().isNull("thumbnail")) {
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.cs_placeholder_image);
		} else {
			return getThumbnail();
		}
	}

	/**
	 * The box is the launcher icon size, or 3 times that in list mode. Unless the aspect setting
	 * is square_noar, the longer side fills the box and the other side keeps the ratio. Example:
	 * box 144 and cover 300x450 give ratio 1.5, so width = 144/1.5 = 96 and the result is 96x144.
	 * With square_noar the cover is stretched to 144x144.
	 */
	public Bitmap getScaledCover(Context context, boolean isGrid) {
		int boxDimension = AppUtils.getLauncherIconSize(context);
		if (!isGrid) {
			boxDimension *= 3;
		}
		String arKey = AppSettings.getGridAspectRatio(context);
		Bitmap cover = getThumbnailOrPlaceholder(context);
		int outputHeight = boxDimension;
		int outputWidth = boxDimension;
		if (!arKey.equals(context.getString(R.string.square_noar))) {
			double ratio = (double) cover.getHeight() / (double) cover.getWidth();
			if (cover.getWidth() > cover.getHeight()) {
				outputHeight = (int) (outputWidth * ratio);
			} else {
				outputWidth = (int) (outputHeight / ratio);
			}
		}
		return Bitmap.createScaledBitmap(cover, outputWidth, outputHeight, false);
	}

	/* boxDimension: the launcher icon size for the grid layout,
	 * 3 times that size for the list layout
	 */
	public Bitmap getSquareCover(Context context, boolean isGrid) {
		int boxDimension = AppUtils.getLauncherIconSize(context);
		if (!isGrid) {
			boxDimension *= 3;
		}
			Bitmap tmpImage = Bitmap.createBitmap(boxDimension, boxDimension, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tmpImage);
			// Fills with alpha 0, so the area outside the drawn cover stays transparent.
			canvas.drawARGB(0, 255, 0, 0);
			String arKey = AppSettings.getGridAspectRatio(context);
			Bitmap cover = getThumbnailOrPlaceholder(context);
			int coverWidth = cover.getWidth();
			int coverHeight = cover.getHeight();
			int offset = 0;
			Rect coverRect = new Rect(0, 0, coverWidth, coverHeight);
			Rect memoryRect = new Rect(0, 0, boxDimension, boxDimension);
			if (!arKey.equals(context.getString(R.string.square_noar))) {
				// The cover is letterboxed in the middle of the square canvas. Example: box 144
				// and cover 300x450 give ratio 1.5, so offset = (144 - 96) / 2 = 24 and the cover
				// fills x 24 to 120 over the full height.
				double ratio = (double) cover.getHeight() / (double) cover.getWidth();
				if (cover.getWidth() > cover.getHeight()) {
					offset = (boxDimension - (int) (boxDimension * ratio)) / 2;
					memoryRect = new Rect(0, offset, boxDimension, boxDimension - offset);
				} else {
					offset = (boxDimension - (int) (boxDimension / ratio)) / 2;
					memoryRect = new Rect(offset, 0, boxDimension - offset, boxDimension);
				}
			}
			canvas.drawBitmap(cover, coverRect, memoryRect, null);
			return tmpImage;
		}

	
	public String getPubdate() {
		final String result = getMetadata().optString("pubdate", "Date not found");
		// "None" becomes "". A missing key returns "Date not found", which parseDate cannot parse,
		// so callers that parse it get null.
		return result.equals("None")?"":result;
	}
	
	public float getRating() {
		// The stored integer is halved, so 9 gives 4.5. A missing rating gives 0.
		return ((float) getMetadata().optInt("rating", 0)) / 2.0f;
	}
	
	public String getComments() {
		if (getMetadata().isNull("comments")) return "";
		return getMetadata().optString("comments", "");
	}
	
	public String getTimestamp() {
		final String result = getMetadata().optString("timestamp", "Date not found");
		return result.equals("None")?"":result;
	}
	
	public String getApplicationId() {
		// An absent application_id gives the string "-1".
		return Integer.toString(getMetadata().optInt("application_id", -1));
	}
	
	/**
	 * parseDate: parses a string in Calibre ISO date format
	 * @param isoDateString date string (e.g. "2013-09-28T18:43:14+02:00")
	 * @return the parsed date, or null if it can't be parsed
	 */
	public static Date parseDate(String isoDateString) {
		//errors return null
		if (isoDateString.length() == 0) return null;

		/* The format used depends on the presence of a '+' or '-' timezone offset,
		 * e.g. "2013-09-28T18:43:14+02:00" or "2013-09-28T18:42:51.23000+00:00".
		 * For a date with timezone, the colon inside the offset is removed
		 * so that the 'Z' pattern (RFC 822 timezone) can parse it.
		 */
		
		final SimpleDateFormat imprecise = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		SimpleDateFormat sdf;
		
		String parseThis = isoDateString;
		// Only a '-' after the 'T' counts as a timezone sign, so the hyphens in the date part are
		// ignored. A '+' anywhere counts. The caller must pass a non-null string, since length()
		// is called first.
		final int timeStart = isoDateString.indexOf('T');
		final int minusTz = isoDateString.lastIndexOf('-');
		final int tzStart = Math.max(isoDateString.lastIndexOf('+'), (timeStart > 0 && minusTz > timeStart) ? minusTz : -1);
		if (tzStart > 0) {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			// remove fractional seconds if present
			int dstStart = isoDateString.lastIndexOf('.');
			if (dstStart > 0) {
				// Example: "2013-09-28T18:42:51.23000+00:00" becomes "2013-09-28T18:42:51+00:00",
				// keeping everything from tzStart on.
				parseThis = isoDateString.substring(0, dstStart)+isoDateString.substring(tzStart, isoDateString.length());
			}
			// remove internal colon if present
			int firstColon = parseThis.lastIndexOf(':');
			if (firstColon < 0) {
				// just the date by itself
				return null;
			} else {
				// Checks that the last colon lies inside the offset. For
				// "2013-09-28T18:43:14+02:00", the colon at 22 is past 25 - 6 = 19, so it is
				// removed, giving "+0200" for the Z pattern.
				if (firstColon > parseThis.length() - (isoDateString.length() - tzStart)) {
					// remove internal colon in timezone
					parseThis = parseThis.substring(0, firstColon)+parseThis.substring(firstColon+1);
				}
			}
		} else {
			sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		}
		Date result;
		try {
			// SimpleDateFormat.parse stops once the pattern is matched, so trailing text is
			// ignored. The fallbacks below reparse the original string, first with a space between
			// date and time, then as a plain date. If all three fail, the method returns null.
			result = sdf.parse(parseThis);
		} catch (ParseException e1) {
			// date w/o timezone
			try {
				result = imprecise.parse(isoDateString);
			} catch (ParseException e3) {
				// date-only
				try {
					result = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDateString);
				} catch (ParseException e4) {
					AppUtils.logDebugException("Failed to parse date "+isoDateString+":"+parseThis, e4);
					return null;
				}
			}
		}
		return result;
	}
	
	// formatted date - use device locale or specify
	public String formatDate(Context context, String secDateString, String customDatePattern) {
		String result;
		// The device-format path shows both date and time in the device style and returns the
		// input unchanged if it cannot be parsed. The custom-pattern path shows only what the
		// pattern contains.
		if (AppSettings.booklistUseDeviceDateFormat(context)) {
			Date date = LocalBook.parseDate(secDateString);
			if (date != null) {
				result =  android.text.format.DateFormat.getDateFormat(context).format(date)+" "+android.text.format.DateFormat.getTimeFormat(context).format(date);
			} else {
				result =  secDateString;
			}
		} else {
			result = LocalBook.formatDateWithPattern(secDateString, customDatePattern);
		}
		return result;
	}
	
	// datePattern follows rules at: http://developer.android.com/reference/java/text/SimpleDateFormat.html
	public static String formatDateWithPattern(String softDate, String datePattern) {
		// An empty or unparsable input is returned unchanged, so callers always get displayable
		// text.
		if (softDate.length() == 0) return softDate;
		
		Date date = parseDate(softDate);
		if (date == null) return softDate;
		
		try {
			SimpleDateFormat sdf;
			String dfString;
	        // A null or empty pattern falls back to "dd MMM yyyy", so "2013-09-28" is shown as "28
	        // Sep 2013". An invalid pattern throws inside this try block and the input string is
	        // returned instead.
	        if (datePattern != null && datePattern.length() != 0) {
	            dfString = datePattern;
	            sdf = new SimpleDateFormat(dfString, Locale.US);
	        } else {
	            dfString = "dd MMM yyyy";
	            sdf = new SimpleDateFormat(dfString, Locale.US);
	        }

			return sdf.format(date) ;
		} catch (Throwable e) {
			return softDate;
		}
	}
	
	/**
	 * Returns null when the column is absent or its value is null, and getFormatted turns that
	 * into empty text. Only "text" columns go through the single or multiple handling here.
	 * Enumeration, composite and any unlisted types fall through to the raw value at the end.
	 */
	public Spanned getCustomColumnSpanned(Context context, String field) {
		// find out if a custom column is present
		final JSONObject custom = getCustomMetadata();
		final JSONObject col = getJsonObjectOrNull(custom, field);
		if (col == null) return null;
		if (col.isNull("#value#")) {
			return null;
		}
		final String columnType = col.optString("datatype", "text");
		if (columnType.equals("comments")) {
			final String comment = col.optString("#value#", "error");
			return Html.fromHtml(comment);
		}
		if (columnType.equals("text")) {
			if (col.isNull("is_multiple")) {
				if (col.optString("#value#", "").length() == 0) {
					return null;
				}
				String value = col.optString("#value#", "error");
				return new SpannedString(value);
			} else {
				final JSONArray arr = getJsonArraySafe(col, "#value#");
				if (arr.length() == 0) {
					return null;
				}
				// A multi-valued text column without a display object renders nothing. Names are
				// joined with " & " and not truncated. Any other multiple value is sorted by
				// Collation and joined with ", ".
				final JSONObject display = getJsonObjectOrNull(col, "display");
				if (display == null) return null;
				if (display.has("is_names") && display.optBoolean("is_names")) {
					return new SpannedString(joinAuthorNames(arr));
				} else {
					final String[] values = Collation.sortArray(JsonArrays.toStringArray(arr));
					return new SpannedString(TextUtils.join(", ", values));
				}
			}
		}
		if (columnType.equals("bool")) {
			if (!col.isNull("#value#")) {
				String result = col.optBoolean("#value#")?context.getString(R.string.yes):context.getString(R.string.no); 
				return new SpannedString(result);
			} else {
				return null;
			}
		}
		if (columnType.equals("datetime")) {
			final String value = col.optString("#value#", "");
			if (value.equals("None")) return null;
			final JSONObject display = getJsonObjectOrNull(col, "display");
			// The date pattern comes from display.date_format when present. Otherwise
			// formatDateWithPattern uses its default.
			String pattern = display != null && !display.isNull("date_format")?display.optString("date_format", ""):"";
			String formattedDate =  LocalBook.formatDateWithPattern(value, pattern);
			return new SpannedString(formattedDate);
		}
		if (columnType.equals("rating")) {
			final int raw = col.optInt("#value#", 0);
			final double value = (double) raw / 2.0;
			return new SpannedString(AppUtils.getStarRating(value));
		}
		if (columnType.equals("series")) {
			final String value = col.optString("#value#", "");
			// The series index comes from #extra# and defaults to 1, so a value "Saga" without an
			// index shows as "Saga [1]".
			final String index = formatIndex(col.optDouble("#extra#", 1));
			return new SpannedString(AppUtils.formatString("%s [%s]", value, index));
		}
		return new SpannedString(col.optString("#value#", "error"));
	}
	
	/**
	 * Returns the column object only if it exists, has datatype series and has a non-null value.
	 * The two getters below use this to give "" or null for anything else.
	 */
	public JSONObject getSeriesColumn(String field) {
		final JSONObject custom = getCustomMetadata();
		final JSONObject col = getJsonObjectOrNull(custom, field);
		if (col == null) return null;
		final String columnType = col.optString("datatype", "text");
		if (!columnType.equals("series")) return null;
		if (col.isNull("#value#")) return null;
		return col;
	}
	
	public boolean hasSeriesColumn(String field) {
		return getSeriesColumn(field) != null;
	}

	public String getSeriesValue(String field) {
		final JSONObject col = getSeriesColumn(field);
		if (col == null) return "";
		return col.optString("#value#", "");
	}
	
	public Double getSeriesIndexValue(String field) {
		final JSONObject col = getSeriesColumn(field);
		if (col == null) return null;
		// A series column without #extra# reports index 1.0, the same default used by
		// getCustomColumnSpanned.
		return col.optDouble("#extra#", 1.0);
	}

}
