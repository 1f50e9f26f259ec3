/*
 * Builds a JSON description of one book: standard fields, author maps, tags and languages, an
 * optional base64 cover thumbnail, and one entry per custom column under "user_metadata". Data
 * comes from the CloudDatabase singleton, the CoverDbManager cover cache and the current cloud
 * provider, which downloads the cover or metadata.opf when nothing is stored locally. Every field
 * goes through putNullableField, so a null becomes JSON null and a failed put is logged rather
 * than thrown. Composite columns stay null in the main loop and are filled afterwards, either from
 * stored values or from the book's metadata.opf. A stale warning is posted to the handler when the
 * book is dirtied or when the stored and book modification times differ.
 */
package com.torbeto.cclibrary.Cloud;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.OpfMetadata;
import com.torbeto.cclibrary.MainActivityHelpers.DontShowAgainDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookMetadataJson {

    /**
     * Null is written as JSONObject.NULL so the key stays present. Any exception from put is
     * logged and the field is left unset, so one bad value never aborts the whole object.
     */
    private static void putNullableField(JSONObject json, String fieldName, Object value) {
        try {
            if (value == null) {
                json.put(fieldName, JSONObject.NULL);
            } else {
                json.put(fieldName, value);
            }
        } catch (Throwable e) {
            AppUtils.logDebugException("exception on field " + fieldName, e);
        }
    }

    /**
     * Writes the field's values as a JSON array; a book with no values gets an empty array, not
     * null.
     */
    private static void putStringList(CloudDatabase d, int bookId, JSONObject metadata, String fieldName) {

        ArrayList<String> tags = d.getFieldValues(bookId, fieldName);
        JSONArray aTags = new JSONArray();

        for (String tag : tags) {
            aTags.put(tag);
        }

        putNullableField(metadata, fieldName, aTags);
    }

    /**
     * A null map becomes an empty JSON object, and null values inside the map become JSON null.
     */
    private static void putStringMap(JSONObject metadata, String fieldName, HashMap<String, String> data) {

        JSONObject jsonValue = new JSONObject();

        if (data != null) {
            for (String key : data.keySet()) {
                putNullableField(jsonValue, key, data.get(key));
            }
        }

        putNullableField(metadata, fieldName, jsonValue);
    }

    /**
     * With no handler and no activity, stale warnings and composite-fetch errors are only logged,
     * never shown.
     */
    public static JSONObject getBookMetadata(int bookId, boolean getThumbnail, boolean fetchComposites) {

        return getBookMetadata(bookId, getThumbnail, fetchComposites, null, null);
    }

    /**
     * Both the dialog and the toast are posted to the handler so that UI work runs on its thread;
     * with a null handler only the log line is written.
     */
    private static void warnStaleMetadata(int bookId, Handler visual, final CloudBookDetails activity) {

        AppUtils.logFormatted("Book %d is stale", bookId);

        if (visual != null) {

            visual.post(new Runnable() {
                public void run() {
                    new DontShowAgainDialog().showDontShowAgainWithButtons(activity,
                            R.string.calibreMetadataStaleTitle,
                            R.string.calibreMetadataStaleSummary,
                            "staleCloudMetadata",
                            R.string.faq, "http://help.example/index.php?solution_id=1051",
                            android.R.string.ok, null, 0, null);
                }
            });

            visual.post(new Runnable() {
                public void run() {
                    Toast.makeText(CCApplication.getAppContext(),
                            R.string.calibreMetadataStaleTitle,
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Null and any string shorter than 12 characters come back unchanged. Trace: "2017-07-30
     * 21:20:08.266750+00:00" has a space at index 10, drops ".266750" to give "2017-07-30
     * 21:20:08+00:00", then becomes "2017-07-30T21:20:08+00:00".
     */
    private static String formatTimestamp(String calibre) {

        if (calibre == null || calibre.length() < 12) {
            return calibre;
        }
        // check whether it's a short-form timestamp or not.
        // Short form '2017-07-30 21:20:08+00:00'
        // official '2017-07-30T21:20:08+00:00'
        // some have fractional seconds (.266750), some don't
        String SPACE = " ";

        // Only a space at index 10 is rewritten; any other character there returns the string
        // unchanged, keeping any fractional seconds.
        if (calibre.regionMatches(10, SPACE, 0, 1) == false) {
            return calibre; //  'T' there.
        }

        //strip fractional seconds
        calibre = calibre.replaceFirst("\\.\\d+", "");

        //replace space with 'T'
        return String.format("%sT%s",
                calibre.substring(0, 10),
                calibre.substring(11, calibre.length())
        );
    }

    public static JSONObject getBookMetadata(int bookId, boolean getThumbnail, boolean fetchComposites,
                                             Handler visual, final CloudBookDetails activity) {


        CoverDbManager coverReader = CoverDbManager.getInstance();
        final CloudDatabase database = CloudDatabase.getInstance();
        CloudAPI api = BaseCloudAPI.getCurrentProvider();

        // If any one of the three sources is missing, the method returns no partial result.
        if (coverReader == null || database == null || api == null) {
            return null;
        }

        JSONObject metadata = new JSONObject();

        // authors
        ArrayList<String> authors = database.getAuthorNames(bookId);

        JSONArray aAuthors = new JSONArray();

        for (String author : authors) {
            aAuthors.put(author);
        }

        putNullableField(metadata, "authors", aAuthors);

        // key fields
        CloudDatabase.BookDetails bookDetails = database.getBookDetails(bookId);

        putNullableField(metadata, "application_id", bookId);
        putNullableField(metadata, "title", bookDetails.title);
        putNullableField(metadata, "title_sort", bookDetails.sort);
        putNullableField(metadata, "timestamp", formatTimestamp(bookDetails.timestamp));
        putNullableField(metadata, "publisher", bookDetails.publisher);
        putNullableField(metadata, "pubdate", formatTimestamp(bookDetails.pubdate));
        putNullableField(metadata, "series_index", bookDetails.seriesIndex);
        putNullableField(metadata, "author_sort", bookDetails.authorSort);
        putNullableField(metadata, "uuid", bookDetails.uuid);
        putNullableField(metadata, "last_modified", formatTimestamp(bookDetails.lastModified));
        putNullableField(metadata, "comments", bookDetails.comments);
        putNullableField(metadata, "series", bookDetails.seriesName);
        // A series sort from the local BookDatabase takes precedence, and the cloud record's own
        // sort is used only when that lookup gives null.
        String seriesSort = BookDatabase.peekInstance().getSeriesSort(bookDetails.seriesName);
        putNullableField(metadata, "_series_sort_", seriesSort != null ? seriesSort : bookDetails.seriesNameSort);

        putNullableField(metadata, "rating", database.getLastFieldValue(bookId, "rating"));

        putStringMap(metadata, "author_link_map", database.getAuthorLinks(bookId));
        putStringMap(metadata, "author_sort_map", database.getAuthorSorts(bookId));
        putStringMap(metadata, "identifiers", database.getIdentifiers(bookId));

        putStringList(database, bookId, metadata, "tags");
        putStringList(database, bookId, metadata, "languages");

        // Cover lookup order is the cover cache, then "cover.jpg" downloaded from the book's
        // folder, then the bundled placeholder image.
        if (getThumbnail) {

            CoverProcessor cp = new CoverProcessor();

            byte[] coverBytes = null;
            CoverDbManager.CoverRecord cr = coverReader.getCover(bookId);
            // A downloaded cover is decoded and cached with the current time. If decoding throws
            // or returns no bytes, the raw downloaded bytes are kept and nothing is cached.
            if (cr == null) {
                String library = database.getBookPath(bookId);
                File bookFolder = new File(library);

                String coverPath = new File(bookFolder, "cover.jpg").getPath();

                try {
                    coverBytes = api.getFile(coverPath);
                    CoverProcessor.CoverResult cover = cp.decodeCover(coverBytes);
                    if (cover.bytes != null) {
                        coverReader.saveCover(bookId, cover.bytes, System.currentTimeMillis());
                        coverBytes = cover.bytes;
                    }
                } catch (Throwable e) {
                    // ignore; keep whatever was fetched, if anything.
                }
            } else {
                coverBytes = cr.coverBytes;
            }

            // This is reached when the download failed or returned null; the placeholder is
            // compressed to PNG so that the thumbnail always has bytes.
            if (coverBytes == null) {
                // fall back to the placeholder image
                coverBytes = cp.compressToPng(
                        BitmapFactory.decodeResource(CCApplication.getAppContext().getResources(), R.drawable.cs_placeholder_image)
                );
            }
            // read the image dimensions only
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, which is
            // all the thumbnail array needs.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length, opts);

            int width = opts.outWidth;
            int height = opts.outHeight;

            // The thumbnail is the array [width, height, base64]; Base64.DEFAULT inserts line
            // breaks into the encoded text.
            JSONArray aThumbnail = new JSONArray();
            aThumbnail.put(width);
            aThumbnail.put(height);

            String base64 = Base64.encodeToString(coverBytes, Base64.DEFAULT);

            aThumbnail.put(base64);

            putNullableField(metadata, "thumbnail", aThumbnail);
        }

        JSONObject allCustomColumns = database.getCustomColumnMetadata();

        HashMap<String, JSONObject> compositeColumns = new HashMap<String, JSONObject>();
        JSONObject user_metadata = new JSONObject();

        Iterator<String> keys = allCustomColumns.keys();

        while (keys.hasNext()) {
            try {
                String key = keys.next();
                // The column definition is copied by re-parsing, so the edits below never change
                // the database's own object. An entry that is not an object throws here, and the
                // column is logged and skipped.
                JSONObject customColumn = new JSONObject(allCustomColumns.optJSONObject(key).toString());

                // Index columns with no column number are left out of user_metadata altogether.
                if (key.endsWith("_index") && customColumn.isNull("colnum")) {
                    // skip index columns that have no column number
                    continue;
                }

                // A datatype that is missing or unknown matches no case, so the column is kept
                // with "#extra#" null and no "#value#" key.
                String dataType = customColumn.optString("datatype", "ERROR");
                // A missing "is_multiple" throws and skips the column. Otherwise the original
                // object is kept under "is_multiple2", and "is_multiple" becomes its
                // "cache_to_list" string, or null when the object is empty.
                JSONObject isMultiple = customColumn.getJSONObject("is_multiple");
                putNullableField(customColumn, "is_multiple2", isMultiple);
                boolean multi = false;

                if (isMultiple.length() == 0) {
                    putNullableField(customColumn, "is_multiple", null);
                } else {
                    multi = true;
                    putNullableField(customColumn, "is_multiple", isMultiple.getString("cache_to_list"));
                }

                // "#extra#" defaults to null; only a series column with a value replaces it.
                putNullableField(customColumn, "#extra#", null);

                // conversions.
                switch (dataType) {
                    case "text":
                    case "enumeration": {
                        ArrayList<String> values = database.getFieldValues(bookId, key);

                        // Single-valued columns take the first value, or null when there is none;
                        // multi-valued columns take all values as an array, which is empty when
                        // there are none.
                        if (multi == false) {
                            if (values.size() == 0) {
                                putNullableField(customColumn, "#value#", null);
                            } else {
                                putNullableField(customColumn, "#value#", values.get(0));
                            }
                        } else {
                            JSONArray jsonValues = new JSONArray(values);
                            putNullableField(customColumn, "#value#", jsonValues);
                        }

                        break;
                    }

                    case "series": {
                        ArrayList<String> values = database.getFieldValues(bookId, key);

                        if (values.size() == 0) {
                            putNullableField(customColumn, "#value#", null);
                        } else {
                            putNullableField(customColumn, "#value#", values.get(0));

                            // For a series column, the extra holds the book's float index in that
                            // series.
                            Float extra = database.getFloatExtra(bookId, key);
                            putNullableField(customColumn, "#extra#", extra);
                        }
                        break;
                    }

                    // The same object is kept in compositeColumns and later added to
                    // user_metadata, so filling "#value#" after the loop changes the entry already
                    // in user_metadata.
                    case "composite": {
                        compositeColumns.put(key, customColumn);
                        putNullableField(customColumn, "#value#", null);
                        break;
                    }

                    case "comments": {
                        // Raw values are cast to the type the datatype implies; a mismatch throws
                        // ClassCastException, which is logged, and the column is omitted.
                        String value = (String) database.getRawFieldValue(bookId, key);
                        putNullableField(customColumn, "#value#", value);
                        break;
                    }

                    case "rating": {
                        // Rating columns use the last stored value, as the built-in "rating" field
                        // does above.
                        Integer value = database.getLastFieldValue(bookId, key);
                        putNullableField(customColumn, "#value#", value);
                        break;
                    }

                    case "int": {
                        Integer value = (Integer) database.getRawFieldValue(bookId, key);
                        putNullableField(customColumn, "#value#", value);
                        break;
                    }

                    case "float": {
                        Float value = (Float) database.getRawFieldValue(bookId, key);

                        putNullableField(customColumn, "#value#", value);
                        break;
                    }

                    // A stored 0 maps to false and any other integer to true; an unset field stays
                    // null rather than false.
                    case "bool": {
                        // non-set fields should be null
                        Integer value = (Integer) database.getRawFieldValue(bookId, key);

                        if (value == null) {
                            putNullableField(customColumn, "#value#", null);
                        } else {
                            if (value.equals(0)) {
                                putNullableField(customColumn, "#value#", false);
                            } else {
                                putNullableField(customColumn, "#value#", true);
                            }
                        }
                        break;
                    }

                    // A missing date is written as the string "None", not as JSON null.
                    case "datetime": {
                        String value = (String) database.getRawFieldValue(bookId, key);

                        if (value == null) {
                            putNullableField(customColumn, "#value#", "None");
                        } else {
                            value = formatTimestamp(value);
                            putNullableField(customColumn, "#value#", value);
                        }

                        break;
                    }
                }

                // A column is added only if every step above succeeded.
                putNullableField(user_metadata, key, customColumn);
            } catch (Throwable e) {
                AppUtils.logDebugException("converting custom column to json", e);
            }
        }

        // Composites are resolved only when the caller asks for them and at least one composite
        // column exists.
        if (fetchComposites && compositeColumns.size() > 0) {

            // failures here are logged and reported, the rest of the metadata is still returned
            try {

                JSONObject savedComposites = database.getCompositeColumnValues(bookId);
                // With no stored values, metadata.opf is read. A dirtied book still triggers the
                // warning, but the download goes ahead anyway.
                if (savedComposites == null) {
                    HashSet<Integer> dirty = database.getDirtiedBookIds();

                    AppUtils.log("book has composites");
                    // no stored values: read them from the book's metadata.opf

                    String library = database.getBookPath(bookId);
                    File bookFolder = new File(library);
                    if (dirty.contains(bookId)) {
                        warnStaleMetadata(bookId, visual, activity);
                    }

                    String opfPath = new File(bookFolder, "metadata.opf").getPath();

                    // A failed download or parse goes to the outer catch, so every composite keeps
                    // its null value and the error toast is posted.
                    byte[] bytes = api.getFile(opfPath);
                    OpfMetadata opf = new OpfMetadata();
                    opf.readOpf(bytes);

                    JSONObject user_metadata_opf = opf.getJSONObject("user_metadata");
                    if (user_metadata_opf != null) {

                        for (String key : compositeColumns.keySet()) {
                            JSONObject customColumn = compositeColumns.get(key);

                            if (customColumn == null) {
                                continue;
                            }

                            JSONObject opfField = user_metadata_opf.optJSONObject(key);

                            if (opfField == null) {
                                continue;
                            }

                            // getString throws when the opf entry has no "#value#", which abandons
                            // the remaining composites through the outer catch.
                            String value = opfField.getString("#value#");

                            customColumn.put("#value#", value);
                        }
                    }
                } else {
                    // stored values: warn if they don't match the book's last modification
                    String calibreComposite = null, ccComposite = null;
                    try {
                        // Both times are reduced to one format before comparing, so equal instants
                        // written with and without fractional seconds still match. For example,
                        // "2017-08-03 14:39:37.123+00:00" is reformatted as "2017-08-03
                        // 14:39:37+0000". Both strings use the same default time zone, so the
                        // comparison stays consistent.
                        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ"); //"2017-08-03 14:39:37+00:00"

                        String toParse = database.getLastModified(bookId);
                        // A dot after the first character marks fractional seconds, which are
                        // dropped before parsing. The colon of the zone offset is dropped too, as
                        // the Z pattern reads +0000, not +00:00.
                        if (toParse.lastIndexOf('.') > 0) {
                            Date dateFromBook = sdf2.parse(toParse.replaceFirst("\\.\\d+", "").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
                            calibreComposite = sdf2.format(dateFromBook.getTime());
                        } else {
                            Date dateFromBook = sdf2.parse(toParse.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
                            calibreComposite = sdf2.format(dateFromBook.getTime());
                        }

                        // A missing "last_modified" yields "", which fails to parse and leaves
                        // ccComposite null, so the book counts as stale.
                        toParse = savedComposites.optString("last_modified", "");
                        if (toParse.lastIndexOf('.') > 0) {
                            Date dateFromBook = sdf2.parse(toParse.replaceFirst("\\.\\d+", "").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
                            ccComposite = sdf2.format(dateFromBook.getTime());
                        } else {
                            Date dateFromBook = sdf2.parse(toParse.replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
                            ccComposite = sdf2.format(dateFromBook.getTime());
                        }
                    } catch (Throwable t) {
                        // unparseable dates are treated as stale
                    }

                    // Warns when either time could not be read or when the two differ.
                    if (ccComposite == null || calibreComposite == null || ccComposite.equals(calibreComposite) == false) {
                        warnStaleMetadata(bookId, visual, activity);
                    }

                    for (String key : compositeColumns.keySet()) {
                        JSONObject customColumn = compositeColumns.get(key);

                        if (customColumn == null) {
                            continue;
                        }

                        // optString gives "" for a key that has no stored value, so such a
                        // composite ends up as an empty string rather than null.
                        String value = savedComposites.optString(key);
                        customColumn.put("#value#", value);
                    }
                }
            } catch (Throwable t) {
                // Composites filled before the failure keep their values and the rest stay null;
                // the other metadata is still returned.
                AppUtils.logDebugException("Failed to fetch composites metadata.opf", t);

                if (visual != null) {
                    visual.post(new Runnable() {
                        public void run() {
                            Toast.makeText(CCApplication.getAppContext(),
                                    R.string.errorFetchingCustomColumnMetadata,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }

        // user_metadata is added last, once composites have been filled in the objects it already
        // holds.
        putNullableField(metadata, "user_metadata", user_metadata);

        return metadata;
    }
}
