/*
 * Reads a library metadata SQLite file through a single shared instance and turns its tables into
 * browse categories, first-letter groups, book lists and per-book details. getInstance opens the
 * file and builds a field-metadata map from a bundled JSON asset plus the custom_columns table. It
 * then sets a primary-strength locale collator and builds an in-memory index of composite column
 * values from books_plugin_data. Nearly every query looks up table, column and link-column names
 * in that field-metadata map, so it must be loaded before they run. A search is held both as the
 * temporary table srTempTable and as the set searchBookIds. While searchActive is true, the
 * listing queries join against that table and the composite index is rebuilt for only those books.
 */
package com.torbeto.cclibrary.Cloud;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.Analytics;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper only to open an existing metadata file; the create and upgrade hooks
 * below are empty, so the file's own schema is used as it stands.
 */
public class CloudDatabase extends SQLiteOpenHelper {

    /**
     * Application context used to open the JSON asset and to look up the localized labels for
     * categories and yes/no values.
     */
    Context context;

    /**
     * Shared instance; it stays null until getInstance fully succeeds, and both a failed
     * getInstance and closeInstance set it back to null.
     */
    private static CloudDatabase instance;

    /**
     * Map from field key to a JSON description of that field: built-in keys come from the asset,
     * custom columns are added as "#" plus their label. Entries hold table, column, link_column,
     * datatype and is_multiple, which the query builders paste into SQL.
     */
    private JSONObject fieldMetadata;

    /**
     * Distinct book ids of the current search, rebuilt by each setSearchResults call;
     * refreshCompositeIndex and setSearchResultsForField read it only while searchActive is true.
     */
    HashSet<Integer> searchBookIds;
    /**
     * Chooses between the plain SQL and the variant that joins srTempTable, in every listing query
     * of this class.
     */
    private boolean searchActive = false;
    /**
     * Number of distinct ids stored by the last setSearchResults call; it is not reset when the
     * search is cleared.
     */
    private int searchCount;

    /**
     * Collator for the default locale at PRIMARY strength, so case and accent differences compare
     * as equal; LocaleComparator uses it to order category names and first letters.
     */
    private RuleBasedCollator collator;

    /**
     * Places the file inside the given library folder under the fixed name metadata.db, and logs
     * the resulting path at level 14 before returning it.
     */
    public static File metadataFile(File libraryPath) {
        File path = new File(libraryPath, "metadata.db");
        AppUtils.logAtLevelFormatted(14, "metadata db location: %s", path.getPath());
        return path;
    }

    /**
     * Passes the path of metadata.db as the database name, with no cursor factory and version 100.
     */
    private CloudDatabase(Context context, File libraryPath) {
        super(context, metadataFile(libraryPath).getPath(), null, 100);
        this.context = context;
    }

    /**
     * Lazily builds the shared instance. The order of steps matters: the database is opened first,
     * field metadata is loaded next, and the collator is set before refreshCompositeIndex. That
     * index build reads custom-column metadata, and LocaleComparator needs the collator later. Any
     * Throwable along the way closes the partial instance and makes this return null, so callers
     * must handle a null result.
     */
    public static synchronized CloudDatabase getInstance() {
        try {
            if (instance != null) {
                return instance;
            }
            instance = new CloudDatabase(CCApplication.getAppContext(),
                    BaseCloudAPI.getCurrentProvider().getLocalLibraryPath());
            // Opening here, inside the try, makes a missing or unreadable file fail now and be
            // caught below, rather than on a later query.
            instance.openReadDatabase();
            instance.loadFieldMetadata();
            // The cast requires the default-locale collator to be rule based; if it is not, the
            // ClassCastException lands in the catch below and no instance is kept.
            instance.collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
            instance.collator.setStrength(Collator.PRIMARY);
            instance.refreshCompositeIndex();

            // Records whether the composite index found any values; an empty or missing id map
            // means no usable CompositeColumnValues rows were read.
            if (null == instance.idToCompositeValue ||
                    0 == instance.idToCompositeValue.size()) {
                Analytics.trackEvent("Cloud Composite Plugin", "Composite Plugin Data Missing");
            } else {
                Analytics.trackEvent("Cloud Composite Plugin", "Composite Plugin Data Exists");
            }

        } catch (Throwable t) {
            // Failures are only logged; the caller sees a null instance.
            AppUtils.logDebugException("Failed to open metadata.db", t);
            try {
                if (instance != null) {
                    instance.close();
                }
            } finally {
                instance = null;
            }
        }

        return instance;
    }

    /**
     * Closes the helper and drops the shared instance, so the next getInstance builds a fresh one
     * from the current provider's library path.
     */
    public static synchronized void closeInstance() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    /**
     * Every query in this class obtains its database through this method; SQLiteOpenHelper keeps
     * the opened database, so repeated calls reuse one connection instead of reopening the file.
     */
    public synchronized SQLiteDatabase openReadDatabase() {
        return getReadableDatabase();
    }

    /**
     * Creates no tables; the tables queried here are expected to exist already in the file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Makes no schema change for any version difference.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Builds SQL text by putting one space before each part, so joinSql("SELECT id", "FROM books")
     * gives " SELECT id FROM books". Parts are raw SQL, and only the ? placeholders are bound.
     * SQLite accepts the spaces this puts around dots, as in "tags . name".
     */
    private String joinSql(String ... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part: parts) {
            builder.append(" ");
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Lists every book id in the books table and ignores any active search.
     */
    public CloudBookData getAllBookIds() {
        CloudBookData items = new CloudBookData();
        Cursor cursor = openReadDatabase().rawQuery(joinSql("SELECT id FROM BOOKS"), null);

        int count = cursor.getCount();
        items.ensureCapacity(count);
        // The early return is required: on an empty cursor isLast is false, so the loop below
        // would run and read past the end.
        if (count <= 0) {
            cursor.close();
            return items;
        }

        // The cursor starts before the first row; each pass steps forward and then reads, and the
        // loop stops once the last row has been read.
        while (!cursor.isLast()) {
            cursor.moveToNext();
            int bookId = cursor.getInt(0);
            items.add(new CloudBookMetadata(bookId));
        }

        cursor.close();
        return items;
    }

    /**
     * Builds fieldMetadata in two steps: the bundled asset supplies the built-in fields, and each
     * row of custom_columns adds one "#label" entry. If the asset cannot be read or parsed, the
     * method returns with fieldMetadata left unset and no custom columns added.
     */
    private void loadFieldMetadata()
    {
        try {
            AssetManager am = context.getAssets();
            StringBuilder sb = new StringBuilder();

            InputStream is = am.open("base_field_metadata.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;

            // Joining the lines without separators still gives valid JSON, because a raw line
            // break can only sit between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            is.close();

            fieldMetadata = new JSONObject(sb.toString());

        } catch (Throwable t) {
            AppUtils.logDebugException("reading json fm file", t);
            return;
        }

        SQLiteDatabase dbRead = openReadDatabase();
        Cursor cursor = dbRead.query("custom_columns", new String[] {
                "id", "label", "name", "datatype", "display", "is_multiple", "normalized"
        }, null, null, null, null, null);

        // With no custom columns the method returns here, which also skips the key-list log at the
        // end.
        if (cursor.getCount() == 0) {
            cursor.close();
            return;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            int id = cursor.getInt(0);
            String label = cursor.getString(1);
            String name = cursor.getString(2);
            String datatype = cursor.getString(3);
            String display = cursor.getString(4);
            boolean isMultiple = cursor.getInt(5) != 0;
            // The normalized flag becomes is_category, which decides whether getBrowseCategories
            // lists the column.
            boolean isCategory = cursor.getInt(6) != 0;

            // Custom keys always start with "#"; getCustomColumnMetadata, getBrowseCategories and
            // refreshCompositeIndex tell custom columns apart by that prefix.
            String key = "#" + label;

            JSONObject item = new JSONObject();
            try {
                item.put("colnum", id);
                item.put("label", label);
                item.put("name", name);
                item.put("datatype", datatype);
                item.put("is_custom", true);

                // The display column is parsed as JSON; if it does not parse, the JSONException is
                // caught below and this column gets no entry.
                item.put("display", new JSONObject(display));
                item.put("kind", "field");

                JSONArray arr = new JSONArray();
                arr.put(key);
                item.put("search_terms", arr);

                item.put("category_sort", "value");
                item.put("is_category", isCategory);
                item.put("is_csp", false);

                // Single-valued columns get an empty object here; refreshCompositeIndex treats a
                // non-empty is_multiple as the signal to split values on commas.
                JSONObject multiMeta = new JSONObject();
                if (isMultiple) {
                    // separators used to split and join multi-valued fields
                    if (new JSONObject(display).optBoolean("is_names")) {
                        multiMeta.put("cache_to_list", "|");
                        multiMeta.put("ui_to_list", "&");
                        multiMeta.put("list_to_ui", " & ");

                    } else if (datatype.equals("composite")) {
                        multiMeta.put("cache_to_list", ",");
                        multiMeta.put("ui_to_list", ",");
                        multiMeta.put("list_to_ui", ", ");

                    } else {
                        multiMeta.put("cache_to_list", "|");
                        multiMeta.put("ui_to_list", ",");
                        multiMeta.put("list_to_ui", ", ");
                    }
                }
                item.put("is_multiple", multiMeta);
                // column and link_column are both "value" and the table is custom_column_<id>, so
                // the shared query builders derive books_custom_column_<id>_link for the link
                // table just as they do for built-in fields.
                item.put("column", "value");
                item.put("link_column", "value");
                item.put("table", "custom_column_" + id);

                // A custom key that matches a key already loaded from the asset replaces it.
                fieldMetadata.put(key, item);

            } catch (Throwable t) {
                // A failure in one column is logged and the loop goes on to the next row.
                AppUtils.logDebugException("field metadata building custom column", t);
            }

        }

        cursor.close();

        try {
            // Logs the full key list for diagnosis; a JSONException from join is only logged.
            AppUtils.logFormatted("columns in field metadata: %s",
                    fieldMetadata.names().join(", "));
        } catch (JSONException e) {
            AppUtils.logDebugException("something went wrong logging fieldMetadata item names", e);
        }
    }

    /**
     * An unknown field name yields an empty object, so optString and optBoolean on the result fall
     * back to their defaults instead of throwing.
     */
    public JSONObject getFieldMetadata(String columnName) {
        try {
            return fieldMetadata.getJSONObject(columnName);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * When the field or key is absent this returns the literal "ERROR"; callers use the result
     * directly as SQL table and column names and compare it against datatype strings.
     */
    private String getFieldMetadataString(String fieldName, String key) {
        return getFieldMetadata(fieldName).optString(key, "ERROR");
    }

    /**
     * Collects only the "#"-prefixed entries, that is the custom columns, into a new object keyed
     * the same way.
     */
    public JSONObject getCustomColumnMetadata() {
        JSONObject ccm = new JSONObject();
        Iterator<String> keysItr = fieldMetadata.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            if (!key.startsWith("#")) {
                continue;
            }
            try {
                ccm.put(key, getFieldMetadata(key));
            } catch (JSONException e) {
                AppUtils.logDebugException("getCustomColumnMetadata", e);
            }
        }
        return ccm;
    }

    /**
     * Builds the top-level browse list. The built-in categories come first in fixed order, then
     * custom columns that are categories, bool or composite, ordered by display name. Unless
     * ignoreSelected is true, stored settings decide what shows: user-selected keys first in their
     * saved order, then any key missing from the stored full list. Every candidate is kept only if
     * getBooksForCategory returns at least one entry, and that call honours an active search.
     */
    public CloudItemList getBrowseCategories(boolean ignoreSelected) {

        // Keyed by display name under the locale collator, so two custom columns whose names
        // compare equal at primary strength collapse into one entry, the later one.
        TreeMap<String, String> customCategoryNames = new TreeMap<>(new LocaleComparator());

        Iterator<String> keysItr = fieldMetadata.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            if (!key.startsWith("#")) {
                continue;
            }
            JSONObject item = getFieldMetadata(key);
            if (item.optBoolean("is_category", false) || item.optString("datatype", "").equals("bool")
                    || item.optString("datatype", "").equals("composite")) {
                customCategoryNames.put(item.optString("name"), key);
            }
        }

        // A LinkedHashMap keeps insertion order, which is the order the remaining categories are
        // shown in.
        LinkedHashMap<String, CloudItem> allCategories = new LinkedHashMap<>();
        allCategories.put("latest", new CloudItem(context.getString(R.string.cloudNewest), "latest", 0));
        allCategories.put("title", new CloudItem(context.getString(R.string.title), "title", 0));
        allCategories.put("authors", new CloudItem(context.getString(R.string.authorPlural), "authors", 0));
        allCategories.put("series", new CloudItem(context.getString(R.string.seriesPlural), "series", 0));
        allCategories.put("tags", new CloudItem(context.getString(R.string.tagPlural), "tags", 0));
        allCategories.put("publisher", new CloudItem(context.getString(R.string.publisherPlural), "publisher", 0));
        allCategories.put("rating", new CloudItem(context.getString(R.string.rating), "rating", 0));
        allCategories.put("ondevice", new CloudItem(context.getString(R.string.cloudOnDevice), "ondevice", 0));
        allCategories.put("languages", new CloudItem(context.getString(R.string.languagePlural), "languages", 0));

        for (Map.Entry<String, String> item: customCategoryNames.entrySet()) {
            // Custom keys all start with "#", so they cannot overwrite a built-in key.
            allCategories.put(item.getValue(), new CloudItem(item.getKey(), item.getValue(), 0));
        }

        ArrayList<String> selectedItemsKeys = new ArrayList<>();
        HashSet<String> hiddenItemsKeys = new HashSet<>();

        // With ignoreSelected true both collections stay empty: the first loop adds nothing and
        // the second adds every non-empty category in map order.
        if (!ignoreSelected) {
            selectedItemsKeys = AppSettings.getCloudSelectedTopLevelItems(CCApplication.getAppContext());
            hiddenItemsKeys.addAll(AppSettings.getCloudAllTopLevelItems(CCApplication.getAppContext()));
        }

        // only categories that have books are returned
        // first, selected categories in list order
        // then, remaining categories

        CloudItemList items = new CloudItemList(CloudItemList.ListType.TYPE_TOP);

        // Each check runs the full category query with no limit, so a category that has no books,
        // or none in the current search, is left out.
        for (String key: selectedItemsKeys) {
            if (allCategories.containsKey(key)) {
                if (getBooksForCategory(key, "", 0).size() > 0) {
                    items.add(allCategories.get(key));
                }
            }
        }

        // Keys already in the stored full list are skipped here; this catches categories that list
        // does not know yet, such as a newly added custom column.
        for (String key: allCategories.keySet()) {
            if (!hiddenItemsKeys.contains(key)) {
                if (getBooksForCategory(key, "", 0).size() > 0) {
                    items.add(allCategories.get(key));
                }
            }
        }

        return items;
    }

    /**
     * Lists books by sort title. A count of 0 means no limit, stored as 99999999. If there are
     * more rows than the limit, the result becomes first-letter groups instead of a flat list; for
     * example, a limit of 50 with 120 books gives one group per initial letter of the sort field.
     */
    private CloudItemList getBooksByTitle(int count) {
        int limit = 0 == count ? 99999999 : count;

        SQLiteDatabase dbRead = openReadDatabase();

        String sql;
        if (searchActive) {
            AppUtils.log("using search results");
            // The search variant keeps only books whose id appears as srBookId; LOCALIZED is the
            // collation Android registers for locale-aware ordering.
            sql = joinSql("SELECT id, title, sort FROM BOOKS, ", "srTempTable", "WHERE", "srBookId", "=id",
                    "ORDER BY sort COLLATE LOCALIZED ASC");
        } else {
            sql = joinSql("SELECT id, title, sort FROM BOOKS ORDER BY sort COLLATE LOCALIZED ASC");
        }

        Cursor cursor = dbRead.rawQuery(sql, null);

        boolean asBookList = true;

        int count2 = cursor.getCount();
        CloudItemList items;
        if (count2 <= limit) {
            items = new CloudItemList(CloudItemList.ListType.TYPE_BOOK);
        } else {
            items = new CloudItemList(CloudItemList.ListType.TYPE_FIRST_LETTER);
            asBookList = false;
        }

        if (count2 <= 0) {
            cursor.close();
            return items;
        }

        ArrayList<CategoryItem> values = new ArrayList<>();
        if (count2 > 0) {
            while (!cursor.isLast()) {
                cursor.moveToNext();
                int bookId = cursor.getInt(0);
                String title = cursor.getString(1);
                String sort = cursor.getString(2);
                // Each book counts as 1, so a letter group's total equals the number of books in
                // it.
                values.add(new CategoryItem(bookId, title, sort, 1));
            }

            if (!asBookList) {
                addGroupedByLetter(values, null, CloudItemList.ListType.TYPE_BOOK, null, items);
            } else {
                for (CategoryItem item : values) {
                    // Flat lists carry each book's title and book id.
                    items.add(new CloudItem(item.name, null, item.id));
                }
            }
        }

        cursor.close();
        return items;
    }

    /**
     * Lists books newest first by timestamp, restricted to the search when one is active, with no
     * limit or grouping.
     */
    private CloudItemList getLatestBooks() {
        CloudItemList items = new CloudItemList(CloudItemList.ListType.TYPE_BOOK);

        SQLiteDatabase dbRead = openReadDatabase();
        String sql;
        if (searchActive) {
            sql = joinSql("SELECT id, title FROM BOOKS,", "srTempTable", "WHERE id=", "srBookId",
                    "ORDER BY timestamp DESC");
        } else {
            sql = joinSql("SELECT id, title FROM BOOKS ORDER BY timestamp DESC");
        }
        Cursor cursor = dbRead.rawQuery(sql, null);
        int countBooks = cursor.getCount();
        items.ensureCapacity(countBooks);
        if (countBooks <= 0) {
            cursor.close();
            return items;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            int bookId = cursor.getInt(0);
            String title = cursor.getString(1);
            items.add(new CloudItem(title, null, bookId));
        }

        cursor.close();
        return items;
    }

    private String getYesLabel()
    {
        return this.context.getString(R.string.yes);
    }

    private String getNoLabel()
    {
        return this.context.getString(R.string.no);
    }

    /**
     * Builds three entries for a bool column: "<<>>" with value -1 for books that have no row in
     * the column's table, then yes with 1 and no with 0. Each count comes from a full
     * booksWithValue query.
     */
    private CloudItemList boolCategory(String name, String columnName) {
        CloudItemList items = new CloudItemList(CloudItemList.ListType.TYPE_CATEGORY_VALUE);
        items.setName(name);

        items.add(new CloudItem("<<>>", columnName, -1, booksWithValue(columnName, -1).size()));
        items.add(new CloudItem(getYesLabel(), columnName, 1, booksWithValue(columnName, 1).size()));
        items.add(new CloudItem(getNoLabel(), columnName, 0, booksWithValue(columnName, 0).size()));
        return items;
    }

    /**
     * Counts books present and absent on the device; each getOnDeviceBooks call rebuilds the full
     * uuid map and asks the local book database for its uuids.
     */
    private CloudItemList ondeviceCategory(String name, String columnName) {
        CloudItemList items = new CloudItemList(CloudItemList.ListType.TYPE_CATEGORY_VALUE);
        items.setName(name);
        // yes, no

        items.add(new CloudItem(getYesLabel(), columnName, 1, getOnDeviceBooks(1).size()));
        items.add(new CloudItem(getNoLabel(), columnName, 0, getOnDeviceBooks(0).size()));

        return items;
    }

    /**
     * Takes values from the in-memory composite index rather than from SQL. A count of 0, a column
     * with no indexed values, or no more values than count gives a flat list; otherwise the values
     * are grouped by first letter. Values are sorted with natural String order, which is case
     * sensitive, unlike the LOCALIZED order used by the SQL listings.
     */
    private CloudItemList compositeCategory(String name, String columnName, int count) {
        CloudItemList items;
        boolean asBookList = true;

        HashMap<String, ArrayList<Integer>> categoryItems =
                compositeValueIndex.get(columnName);

        if (count == 0 || null == categoryItems || categoryItems.size() <= count) {
            items = new CloudItemList(CloudItemList.ListType.TYPE_CATEGORY_VALUE);
        } else {
            items = new CloudItemList(CloudItemList.ListType.TYPE_FIRST_LETTER);
            asBookList = false;
        }

        ArrayList<CategoryItem> values = new ArrayList<>();
        if (null != categoryItems) {
            ArrayList<String> itemList = new ArrayList<>(categoryItems.keySet());
            Collections.sort(itemList);
            for (String item : itemList) {
                // The item id comes from compositeValueToId, which assigns ids once in the first
                // index build; getBooksForField later uses that id to find the value again.
                int itemId = compositeValueToId.get(item);
                // The count is the length of the book-id list, which counts one entry for each
                // time a book supplied this value.
                int itemCount = categoryItems.get(item).size();
                values.add(new CategoryItem(itemId, item, item, itemCount));
            }
        }

        if (!asBookList) {
            addGroupedByLetter(values, columnName, CloudItemList.ListType.TYPE_CATEGORY_VALUE, name, items);
        } else {
            for (CategoryItem item : values) {
                items.add(new CloudItem(item.name, columnName, item.id, item.count));
            }
        }

        items.setName(name);
        return items;
    }

    /**
     * Returns the value list of one category. Bool columns, the ondevice pseudo-column and
     * composite custom columns each have their own builders. Every other field runs a GROUP BY
     * query over the field's value table joined to its books_<table>_link table, giving id,
     * display value, sort value and book count per value. A non-zero limit that is exceeded
     * switches the result to first-letter groups.
     */
    private CloudItemList categoryValues(String name, String columnName, int limit) {
        boolean asBookList = true;

        String datatype = getFieldMetadataString(columnName, "datatype");
        // An unknown column yields the "ERROR" datatype here, so it never takes the bool branch.
        if ("bool".equals(datatype)) {
            return boolCategory(name, columnName);
        }
        if ("ondevice".equals(columnName)) {
            return ondeviceCategory(name, columnName);
        }
        if (columnName.startsWith("#")) {
            JSONObject customColumnMetadata = getCustomColumnMetadata();
            try {
                if (customColumnMetadata.getJSONObject(columnName).optString("datatype", "").equals("composite")) {
                    return compositeCategory(name, columnName, limit);
                }
            } catch (JSONException ignored) {
            }
        }

        SQLiteDatabase dbRead = openReadDatabase();

        // Authors and series are ordered by their table's sort column, and their stored "|"
        // characters are shown as commas.
        boolean isNames = columnName.equals("authors") || columnName.equals("series");
        // Rating values are halved with integer division before display, so a stored 8 shows as
        // "4" and a stored 7 as "3".
        boolean isRatings = "rating".equals(getFieldMetadataString(columnName, "datatype"));

        String column = getFieldMetadataString(columnName, "column");
        String table = getFieldMetadataString(columnName, "table");
        String order_column = isNames ? "sort" : column;
        // Link tables are always named books_<table>_link; this convention holds for built-in
        // fields and for custom_column_<id> tables alike.
        String books_link_table = "books_" + table + "_link";
        String link_column = getFieldMetadataString(columnName, "link_column");

        String sql;
        if (searchActive) {
            // The search variant adds srTempTable and requires the link row's book to equal
            // srBookId, so COUNT counts only the books in the search.
            sql = joinSql("SELECT DISTINCT", table, ".id,", table, ".", column, ",", table, ".", order_column, ",",
                    "COUNT(books.id)", "FROM books,", table, ",", "srTempTable", ",", books_link_table,
                    "WHERE books.id=", books_link_table, ".book", "AND", books_link_table, ".book=", "srBookId",
                    "AND", table, ".id=", books_link_table, ".", link_column,
                    "GROUP BY", table, ".id", "ORDER BY", table, ".", order_column, "COLLATE LOCALIZED ASC");
        } else {
            sql = joinSql("SELECT", table, ".id,", table, ".", column, ",", table, ".", order_column, ",",
                    "COUNT(books.id)", "FROM books,", table, ",", books_link_table,
                    "WHERE \tbooks.id=", books_link_table, ".book", "AND", books_link_table, ".", link_column,
                    "=", table, ".id",
                    "GROUP BY", table, ".id", "ORDER BY", table, ".", order_column, "COLLATE LOCALIZED ASC");
        }

        Cursor cursor = dbRead.rawQuery(sql, null);
        int countItems = cursor.getCount();
        CloudItemList items;

        // A limit of 0 never groups; otherwise grouping begins once the value count exceeds the
        // limit.
        if (limit == 0 || countItems <= limit) {
            items = new CloudItemList(CloudItemList.ListType.TYPE_CATEGORY_VALUE);
        } else {
            items = new CloudItemList(CloudItemList.ListType.TYPE_FIRST_LETTER);
            asBookList = false;
        }

        ArrayList<CategoryItem> values = new ArrayList<>();
        if (countItems > 0) {
            while (!cursor.isLast()) {
                cursor.moveToNext();
                int itemId = cursor.getInt(0);
                String item;
                if (isRatings) {
                    item = Integer.toString(cursor.getInt(1) / 2);
                } else {
                    item = cursor.getString(1);
                }
                // A null or empty value is shown as "?" so the list never has a blank label.
                if (null == item || item.length() == 0) {
                    item = "?";
                }
                if (isNames) {
                    item = item.replace("|", ",");
                }
                String itemSort = cursor.getString(2);
                // The sort key falls back to the display value; addGroupedByLetter takes its first
                // character, which would fail on an empty string.
                if (null == itemSort || itemSort.length() == 0) {
                    itemSort = item;
                }
                int itemCount = cursor.getInt(3);

                values.add(new CategoryItem(itemId, item, itemSort, itemCount));
            }

            if (!asBookList) {
                addGroupedByLetter(values, columnName, CloudItemList.ListType.TYPE_CATEGORY_VALUE, name, items);
            } else {
                for (CategoryItem item : values) {
                    items.add(new CloudItem(item.name, columnName, item.id, item.count));
                }
            }
        }

        cursor.close();
        return items;
    }

    /**
     * One row gathered before output: the value's id, its display name, the sort key whose first
     * character picks its letter group, and its book count.
     */
    class CategoryItem {
        int id;
        String name;
        String sortKey;
        int count;

        public CategoryItem(int id, String name, String sort, int count) {
            this.id = id;
            this.name = name;
            this.sortKey = sort;
            this.count = count;
        }
    }

    /**
     * Groups items by the upper-cased first character of their sort key. A first pass collects the
     * distinct letters, sorts them with the locale collator and creates one sublist per letter in
     * that order. A second pass places each item in its letter's sublist, keeping input order, and
     * sums the counts. For sort keys "apple", "Avocado" and "banana" with counts 2, 1 and 4, group
     * A holds two items totalling 3 and group B one item totalling 4.
     */
    private void addGroupedByLetter(ArrayList<CategoryItem> values, String columnName, CloudItemList.ListType itemType,
                                    String categoryName, CloudItemList items) {
        LinkedHashMap<String, CloudItemList> subitems = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> subitemCounts = new LinkedHashMap<>();
        String keyLetter;
        HashSet<String> keyLetters = new HashSet<>();

        for (CategoryItem item: values) {
            // upperCase uses the default locale, and the same conversion is repeated below so both
            // passes derive identical keys.
            keyLetters.add(item.sortKey.substring(0, 1).toUpperCase());
        }
        ArrayList<String> keyLetterList = new ArrayList<>(keyLetters);
        Collections.sort(keyLetterList, new LocaleComparator());

        for (String key: keyLetterList) {
            CloudItemList list = new CloudItemList(itemType);
            list.setName(categoryName);
            subitems.put(key, list);
            subitemCounts.put(key, 0);
        }

        for (CategoryItem item: values) {
            // items grouped under their first letter
            keyLetter = (item.sortKey).substring(0, 1).toUpperCase();
            subitems.get(keyLetter).add(new CloudItem(item.name, columnName, item.id, item.count));
            subitemCounts.put(keyLetter, subitemCounts.get(keyLetter) + item.count);
        }
        for (String key: subitems.keySet()) {
            // Each letter becomes one entry that uses the letter as both name and column value,
            // with the group's summed count; setOwner attaches the sublist holding that letter's
            // items.
            CloudItem item = new CloudItem(key, key, 0, subitemCounts.get(key));
            item.setOwner(subitems.get(key));
            items.add(item);
        }
    }

    /**
     * Finds books for one value of a bool column. A value of -1 selects books with no row at all
     * in the column's table; any other value selects books that have a row whose link column
     * equals it. The integer is written straight into the SQL text, so the query binds no
     * parameters.
     */
    private CloudItemList booksWithValue(String fieldName, int value) {
        String link_column = getFieldMetadataString(fieldName, "link_column");
        String table = getFieldMetadataString(fieldName, "table");

        CloudItemList items = new CloudItemList(CloudItemList.ListType.TYPE_BOOK);

        SQLiteDatabase db = openReadDatabase();

        String sql;
        if (searchActive) {
            if (value == -1) {
                // DISTINCT is applied in the search variant of the no-value query.
                sql = joinSql("SELECT DISTINCT books.id, title",
                        "FROM books,", "srTempTable",
                        "WHERE books.id=", "srBookId",
                        "AND NOT EXISTS", "(SELECT",
                        table + ".id", "FROM", table, "WHERE", table + ".book", "=books.id)",
                        "ORDER BY sort COLLATE LOCALIZED ASC");
            } else {
                sql = joinSql("SELECT books.id, title",
                        "FROM books,", "srTempTable",
                        "WHERE books.id=", "srBookId",
                        "AND EXISTS", "(SELECT",
                        table + "." + link_column,
                        "FROM", table,
                        "WHERE", table + ".book", "=books.id",
                        "AND", table + "." + link_column, "=", Integer.toString(value), ")",
                        "ORDER BY sort COLLATE LOCALIZED ASC");
            }
        } else {
            if (value == -1) {
                sql = joinSql("SELECT books.id, title",
                        "FROM books",
                        "WHERE NOT EXISTS", "(SELECT",
                        table + ".id", "FROM", table, "WHERE", table + ".book", "=books.id)",
                        "ORDER BY sort COLLATE LOCALIZED ASC");
            } else {
                sql = joinSql("SELECT books.id, title",
                        "FROM books",
                        "WHERE EXISTS", "(SELECT",
                        table + "." + link_column, "FROM",
                        table, "WHERE", table + ".book", "=books.id",
                        "AND", table + "." + link_column, "=", Integer.toString(value), ")",
                        "ORDER BY sort COLLATE LOCALIZED ASC");
            }
        }
        String[] valueList = new String[]{};
        Cursor cursor = db.rawQuery(sql, valueList);

        int countBooks = cursor.getCount();
        items.ensureCapacity(countBooks);
        if (countBooks <= 0) {
            cursor.close();
            return items;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            int bookId = cursor.getInt(0);
            String title = cursor.getString(1);
            items.add(new CloudItem(title, null , bookId));
        }

        cursor.close();
        return items;
    }

    /**
     * Maps each book's uuid to a CloudItem with its title and id, in sort-title order and limited
     * to the search when one is active; a repeated uuid keeps only the later book.
     */
    private LinkedHashMap<String, CloudItem> getAllBooksMap() {
        LinkedHashMap<String, CloudItem> map = new LinkedHashMap<>();
        SQLiteDatabase db = openReadDatabase();

        String sql;

        if (searchActive) {
            sql = joinSql("SELECT DISTINCT uuid, books.id, title",
                    "FROM books,", "srTempTable",
                    "WHERE books.id=", "srBookId",
                    "ORDER BY sort COLLATE LOCALIZED ASC");
        } else {
            sql = joinSql("SELECT uuid, books.id, title",
                    "FROM books",
                    "ORDER BY sort COLLATE LOCALIZED ASC");
        }
        Cursor cursor = db.rawQuery(sql, new String[]{});

        if (cursor.getCount() > 0) {
            while (!cursor.isLast()) {
                cursor.moveToNext();
                String uuid = cursor.getString(0);
                int bookId = cursor.getInt(1);
                String title = cursor.getString(2);
                map.put(uuid, new CloudItem(title, null, bookId));
            }
        }
        cursor.close();

        return map;
    }

    /**
     * Splits books by whether their uuid appears in the local book database; any non-zero value
     * behaves like 1 and selects the books found there.
     */
    private CloudItemList getOnDeviceBooks(int value) {
        // value is either 0 or 1
        LinkedHashMap<String, CloudItem> allBooksMap = getAllBooksMap();
        HashSet<String> onDeviceUuids = BookDatabase.peekInstance().getAllUuids();
        CloudItemList books = new CloudItemList(CloudItemList.ListType.TYPE_BOOK);

        for (String uuid: allBooksMap.keySet()) {
            if (value == 0) {
                if (!onDeviceUuids.contains(uuid)) {
                    books.add(allBooksMap.get(uuid));
                }
            } else {
                if (onDeviceUuids.contains(uuid)) {
                    books.add(allBooksMap.get(uuid));
                }

            }
        }
        return books;
    }

    /**
     * Column key to value to the ids of books carrying that value; this map is recreated on every
     * refresh and covers only the search's books while a search is active.
     */
    private HashMap<String, HashMap<String, ArrayList<Integer>>> compositeValueIndex;
    /**
     * Value ids and their reverse map are filled only in the first build, when these maps are
     * still null; later rebuilds reuse them, so an id keeps naming the same value across searches.
     */
    private HashMap<Integer, String> idToCompositeValue;
    private HashMap<String, Integer> compositeValueToId;

    /**
     * Looks up the value name for the id, then the books indexed under it in that column, and
     * fetches each title with getBookDetails, which runs four queries per book. Books come out in
     * the order the index was built, which follows the books_plugin_data rows.
     */
    private CloudItemList booksForCompositeValue(String columnName, int value) {

        // compositeValueIndex {column name -> hashmap of item name -> list of book ids
        // idToCompositeValue  {id -> item name}

        CloudItemList results = new CloudItemList(CloudItemList.ListType.TYPE_BOOK);

        HashMap<String, ArrayList<Integer>> columnIndex = compositeValueIndex.get(columnName);
        String itemName = idToCompositeValue.get(value);
        for (int bookId : columnIndex.get(itemName)) {
            BookDetails metadata = getBookDetails(bookId);
            results.add(new CloudItem(metadata.title, null, bookId));
        }

        return results;
    }

    /**
     * Finds the books that carry one value of a field. Bool fields, ondevice and columns present
     * in the composite index each have their own lookup. All other fields query the field's link
     * table, binding the id as the only parameter.
     */
    public CloudItemList getBooksForField(String columnName, int id, int sort) {
        String field_datatype = getFieldMetadataString(columnName, "datatype");
        if ("bool".equals(field_datatype)) {
            return booksWithValue(columnName, id);
        }

        if ("ondevice".equals(columnName)) {
            return getOnDeviceBooks(id);
        }

        boolean isSeries = "series".equals(columnName);
        // A column counts as composite here only if the index holds values for it in the current
        // build.
        boolean isComposite = compositeValueIndex.containsKey(columnName);

        if (isComposite) {
            return booksForCompositeValue(columnName, id);
        }

        CloudItemList items = new CloudItemList(CloudItemList.ListType.TYPE_BOOK);

        SQLiteDatabase db = openReadDatabase();

        String column_name = getFieldMetadataString(columnName, "link_column");
        String table_name = getFieldMetadataString(columnName, "table");

        String query;
        String query_suffix = "";

        // sort: 1 by title, 2 by author, 3 by series, anything else the default order
        switch (sort) {
            case 1:
                query_suffix = "books.sort";
                break;
            case 2:
                query_suffix = "books.author_sort COLLATE LOCALIZED ASC, books.sort";
                break;
            case 3:
                query_suffix = "series.sort COLLATE LOCALIZED ASC, series_index, books.sort";
                break;

            default:
                if (columnName.equals("series")) {
                    query_suffix = "series_index";
                } else {
                    query_suffix = "books.sort";
                }
        }

        String books_link_table_name = "books_" + table_name + "_link";

        String[] valueList;

        // For series, the link table is books_series_link itself, so filtering on it picks the
        // series; other fields use LEFT JOINs so books without a series still appear.
        if (isSeries) {

            if (searchActive) {
                query = joinSql("SELECT books.id, title",
                        "FROM", "srTempTable" + ", books, series, books_series_link",
                        "WHERE", books_link_table_name + "." + column_name, "=? AND",
                        books_link_table_name + ".book=books.id AND",
                        "books.id=", "srBookId", "AND",
                        "books.id = books_series_link.book AND books_series_link.series = series.id",
                        "GROUP BY books.id",
                        "ORDER BY", query_suffix, "COLLATE LOCALIZED ASC");
            } else {
                query = joinSql("SELECT books.id, title",
                        "FROM books, series, books_series_link",
                        "WHERE", books_link_table_name + "." + column_name, "=? AND",
                        books_link_table_name + ".book=books.id AND",
                        "books.id = books_series_link.book AND books_series_link.series = series.id",
                        "GROUP BY books.id",
                        "ORDER BY", query_suffix, "COLLATE LOCALIZED ASC");
            }
        } else {
            if (searchActive) {
                query = joinSql("SELECT books.id, title",
                        "FROM", books_link_table_name, ",", "srTempTable", ",", "books LEFT JOIN books_series_link",
                        "ON books.id = books_series_link.book",
                        "LEFT JOIN series ON books_series_link.series = series.id",
                        "WHERE", books_link_table_name + "." + column_name, "=? AND",
                        books_link_table_name + ".book=books.id",
                        "AND books.id=", "srBookId",
                        "GROUP BY books.id",
                        "ORDER BY", query_suffix, "COLLATE LOCALIZED ASC");
            } else {
                query = joinSql("SELECT books.id, title",
                        "FROM", books_link_table_name, ", books LEFT JOIN books_series_link",
                        "ON books.id = books_series_link.book",
                        "LEFT JOIN series ON books_series_link.series = series.id",
                        "WHERE", books_link_table_name + "." + column_name, "=? AND",
                        books_link_table_name + ".book=books.id",
                        "GROUP BY books.id",
                        "ORDER BY", query_suffix, "COLLATE LOCALIZED ASC");
            }
        }
        // The category value's id is the only bound parameter, filling the ? after the link
        // column.
        valueList = new String[]{ Integer.toString(id) };

        Cursor cursor = db.rawQuery(query, valueList);

        int countBooks = cursor.getCount();
        items.ensureCapacity(countBooks);

        if (countBooks <= 0) {
            cursor.close();
            return items;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            int bookId = cursor.getInt(0);
            String title = cursor.getString(1);
            items.add(new CloudItem(title, null, bookId));
        }

        cursor.close();
        return items;
    }

    /**
     * latest and title ignore value and sort and list all books, or all search results; the extra
     * text becomes the list name.
     */
    public CloudItemList getBooks(String columnName, int value, int sort, String extra) {
        CloudItemList list;
        if ("latest".equals(columnName)) {
            list = getLatestBooks();
        } else if ("title".equals(columnName)) {
            list = getBooksByTitle(0);
        } else {
            list = getBooksForField(columnName, value, sort);
        }
        list.setName(extra);
        return list;
    }

    /**
     * Used for browsing: latest and title return book lists, and every other category returns its
     * value list, with the limit controlling first-letter grouping and the value used as the list
     * name.
     */
    public CloudItemList getBooksForCategory(String category, String value, int limit) {
        CloudItemList list;
        if ("latest".equals(category)) {
            list = getLatestBooks();

        } else if ("title".equals(category)) {
            list = getBooksByTitle(limit);

        } else {
            list = categoryValues(value, category, limit);
        }
        list.setName(value);
        return list;
    }

    /**
     * Returns the book's author names in link-row order, with the stored "|" shown as commas.
     */
    public ArrayList<String> getAuthorNames(int bookId) {
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT name",
                "FROM authors, books_authors_link",
                "WHERE books_authors_link.book =? AND authors.id = books_authors_link.author",
                "ORDER BY books_authors_link.id");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        int countItems = cursor.getCount();
        ArrayList<String> names = new ArrayList<>(countItems);
        if (countItems <= 0) {
            cursor.close();
            return names;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            names.add(cursor.getString(0).replace('|', ','));
        }

        cursor.close();

        return names;
    }

    /**
     * Formats the book's series with the %d pattern when the index is whole and the %.2f pattern
     * otherwise, so 3.0 takes the integer form and 2.5 the two-decimal form. A book without a
     * series yields an empty string.
     */
    public String getSeriesString(int bookId) {
        String series = "";
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT series.name, series_index",
                "FROM books, books_series_link, series",
                "WHERE books.id=? and books_series_link.book = books.id",
                "AND series.id = books_series_link.series");

        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        int countItems = cursor.getCount();
        // Only the first row is read.
        if (countItems > 0) { // there can be only one
            cursor.moveToNext();
            String seriesName = cursor.getString(0);
            float seriesIndex = cursor.getFloat(1);
            int seriesInt = (int) seriesIndex;
            if (seriesIndex == seriesInt) {
                series = AppUtils.formatString("%s [%d]", seriesName, seriesInt);
            } else {
                series = AppUtils.formatString("%s [%.2f]", seriesName, seriesIndex);
            }
        }

        cursor.close();

        return series;
    }

    /**
     * Returns the book's stored folder path, or an empty string when the id has no row.
     */
    public String getBookPath(int bookId) {
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT path",
                "FROM books",
                "WHERE books.id=?");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        String path = "";
        int countItems = cursor.getCount();
        if (countItems > 0) {
            cursor.moveToNext();
            path = cursor.getString(0);
        }

        cursor.close();
        return path;
    }

    /**
     * Returns last_modified as stored text, or an empty string when the id has no row.
     */
    public String getLastModified(int bookId) {
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT last_modified",
                "FROM books",
                "WHERE books.id=?");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        String time = "";
        int countItems = cursor.getCount();
        if (countItems > 0) {
            cursor.moveToNext();
            time = cursor.getString(0);
        }

        cursor.close();
        return time;
    }

    /**
     * True only when has_cover equals 1; a missing book or any other value gives false.
     */
    public Boolean hasCover(int bookId) {
        Boolean ret = false;
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT has_cover",
                "FROM books",
                "WHERE books.id=?");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            ret = cursor.getInt(0) == 1;
        }

        cursor.close();
        return ret;
    }

    /**
     * Maps a displayed value back to its id. Composite columns use the in-memory map; other fields
     * look the value up in the field's table. Authors are stored with "|" where the display shows
     * commas, so commas are turned back before the lookup. The result is 0 when nothing matches.
     */
    public int getItemId(String columnName, String itemValue) {
        if (compositeValueIndex.containsKey(columnName)) {
            return compositeValueToId.get(itemValue);
        }

        SQLiteDatabase db = openReadDatabase();
        String tableName = getFieldMetadataString(columnName, "table");
        String columnTable = getFieldMetadataString(columnName, "column");

        String query = joinSql("SELECT id",
                "FROM", tableName,
                "WHERE", columnTable, "=?");

        if (columnName.equals("authors")) {
            itemValue = itemValue.replace(",", "|");
        }

        Cursor cursor = db.rawQuery(query, new String[]{ itemValue });
        int id = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            id = cursor.getInt(0);
        }

        cursor.close();
        return id;
    }

    /**
     * Rebuilds compositeValueIndex from every CompositeColumnValues row. Each row holds a JSON
     * object of custom-column values for one book. Only "#" keys with non-empty values are
     * indexed; multi-valued columns are split on commas. While a search is active, books outside
     * searchBookIds are skipped, so the index then lists only search results.
     */
    private void refreshCompositeIndex() {
        boolean onlyData = false;

        compositeValueIndex = new HashMap<>();
        if (null == idToCompositeValue) {
            idToCompositeValue = new HashMap<>();

            compositeValueToId = new HashMap<>();
            onlyData = false;

        } else {
            // After the first build the id maps are kept, and only the value-to-books index is
            // filled again.
            onlyData = true;
        }

        String query = joinSql("SELECT book, val FROM books_plugin_data",
                "WHERE name='CompositeColumnValues'");
        SQLiteDatabase db = openReadDatabase();
        Cursor cursor = db.rawQuery(query, null);

        JSONObject customColumnMetadata = getCustomColumnMetadata();
        int currentIndex = 1;
        int bookId;

        if (cursor.getCount() > 0) {
            while (!cursor.isLast()) {
                cursor.moveToNext();
                bookId = cursor.getInt(0);
                // searchBookIds is consulted only while searchActive is true, which
                // setSearchResults sets after filling the set.
                if (searchActive && !searchBookIds.contains(bookId)) {
                    continue;
                }
                String columnValuesJson = cursor.getString(1);

                try {
                    JSONObject columnJson = new JSONObject(columnValuesJson);
                    Iterator<String> keysItr = columnJson.keys();
                    while(keysItr.hasNext()) {
                        String columnName = keysItr.next();
                        if (!columnName.startsWith("#")) {
                            continue;
                        }

                        String valueString = columnJson.getString(columnName);
                        if (valueString.length() == 0) {
                            continue;
                        }

                        HashMap<String, ArrayList<Integer>> valueMap = compositeValueIndex.get(columnName);
                        if (null == valueMap) {
                            valueMap = new HashMap<>();
                            compositeValueIndex.put(columnName, valueMap);
                        }

                        ArrayList<String> valueList;
                        // getJSONObject throws for a column missing from custom metadata; the
                        // catch below then abandons the rest of that book's row.
                        JSONObject valueMetadata = customColumnMetadata.
                                getJSONObject(columnName);
                        if (valueMetadata.getJSONObject("is_multiple").length() > 0) {
                            // Multi-valued text is split on commas and each part trimmed below, so
                            // "Red, Blue" indexes "Red" and "Blue" separately.
                            valueList = new ArrayList<>(Arrays.asList(valueString.split(",")));

                        } else {
                            valueList = new ArrayList<>();
                            valueList.add(valueString);
                        }

                        for (String value : valueList) {
                            value = value.trim();
                            ArrayList<Integer> bookIds = valueMap.get(value);
                            if (null == bookIds) {
                                bookIds = new ArrayList<Integer>();
                                valueMap.put(value, bookIds);
                                // New values get the next id from 1 upward only during the first
                                // build.
                                if (!onlyData) {
                                    idToCompositeValue.put(currentIndex, value);
                                    compositeValueToId.put(value, currentIndex);
                                    currentIndex++;
                                }
                            }
                            bookIds.add(bookId);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        cursor.close();
    }

    /**
     * Rebuilds the whole composite index first, then returns the book's raw CompositeColumnValues
     * JSON. The result is null when there is no row, more than one row, or text that is not valid
     * JSON.
     */
    public JSONObject getCompositeColumnValues(int bookId) {
        refreshCompositeIndex();
        String query = joinSql("SELECT val FROM books_plugin_data",
                "WHERE book=? AND name='CompositeColumnValues'");
        Cursor cursor = openReadDatabase().rawQuery(query, new String[]{ Integer.toString(bookId) });

        JSONObject values;
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            String json = cursor.getString(0);
            try {
                values = new JSONObject(json);
            } catch (JSONException e) {
                values = null;
            }
        } else {
            values = null;
        }
        cursor.close();
        return values;
    }

    /**
     * Replaces the current search results with the books that carry a field value, or with those
     * that lack it when matching is false, and returns the new result count. For the complement,
     * every book id is intersected with searchBookIds while a search is active, then the matching
     * ids are removed. For example, a search of {1, 2, 3} where only book 2 has the value gives
     * {1, 3}.
     */
    public int setSearchResultsForField(String columnName, int id, boolean matching) {
        // With a search active, this list is limited to the current results. The complement below
        // is likewise limited to the current results.
        CloudItemList items = getBooksForField(columnName, id, 0);
        CloudBookData results = new CloudBookData();
        if (!matching) {
            // all books that do not have this value
            HashSet<Integer> matchingIds = new HashSet<>();
            for (CloudItem item : items) {
                matchingIds.add(item.getBookId());
            }
            HashSet<Integer> otherIds = new HashSet<>();
            for (LocalBook book : getAllBookIds()) {
                otherIds.add((int) book.getPrimaryKey());
            }
            if (searchActive) {
                otherIds.retainAll(searchBookIds);
            }
            otherIds.removeAll(matchingIds);
            for (Integer bookId : otherIds) {
                results.add(new CloudBookMetadata(bookId.intValue()));
            }
        } else {
            for (CloudItem item : items) {
                results.add(new LocalBook(item.getBookId()));
            }
        }
        setSearchResults(results);
        return results.size();
    }

    /**
     * Reads the link column from the field's own table for the book, sorted. Each row overwrites
     * the value, so the last row wins. NULL and blob cells leave the value unchanged, and the
     * result stays null when no row exists.
     */
    public Object getRawFieldValue (int bookId, String columnName) {
        // Returns an Integer, Float, or String, ONLY.

        SQLiteDatabase db = openReadDatabase();

        String tableName = getFieldMetadataString(columnName, "table");
        String linkColumn = getFieldMetadataString(columnName, "link_column");
        String column = tableName + "." + linkColumn;

        String query = joinSql("SELECT", column, "FROM", tableName,  "WHERE", tableName + ".book", "=?",
                "ORDER BY", column, "COLLATE LOCALIZED ASC");
        String[] extra = new String[]{
                Integer.toString(bookId)
        };
        Cursor cursor = db.rawQuery(query, extra);

        int count = cursor.getCount();
        Object value = null;
        if (count <= 0) {
            cursor.close();
            return value;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            switch (cursor.getType(0)) {
                case Cursor.FIELD_TYPE_FLOAT:
                    value = cursor.getFloat(0);
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    value = cursor.getInt(0);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    value = cursor.getString(0);
                    break;
            }
        }

        cursor.close();
        return value;
    }

    /**
     * Reads the extra column from the field's link table; a value is returned only when the book
     * has exactly one link row, otherwise null.
     */
    public Float getFloatExtra(int bookId, String columnName) {
        SQLiteDatabase db = openReadDatabase();

        String tableName = "books_" + getFieldMetadataString(columnName, "table") + "_link";

        String query = joinSql("SELECT extra", "FROM", tableName,
                "WHERE", tableName + ".book", "=?");
        String[] extra = new String[]{
                Integer.toString(bookId)
        };
        Cursor cursor = db.rawQuery(query, extra);

        Float value = null;
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            value = cursor.getFloat(0);
        }

        cursor.close();
        return value;
    }

    /**
     * Joins the field's link table to its value table and returns the book's values in localized
     * order; a book with none gets an empty list.
     */
    public ArrayList<String> getFieldValues(int bookId, String columnName) {
        ArrayList<String> fields = new ArrayList<>();

        SQLiteDatabase db = openReadDatabase();

        String linkColumn = getFieldMetadataString(columnName, "link_column");
        String tableName = getFieldMetadataString(columnName, "table");
        String column = tableName + "." + getFieldMetadataString(columnName, "column");
        String tableLinkName = "books_" + tableName + "_link";

        String query = joinSql("SELECT", column, "FROM",tableLinkName, ",", tableName, "WHERE",
                tableLinkName + ".", linkColumn, "=", tableName + ".id AND", tableLinkName + ".book", "=?",
                "ORDER BY", column, "COLLATE LOCALIZED ASC");
        String[] extra = new String[]{
                Integer.toString(bookId)
        };
        Cursor cursor = db.rawQuery(query, extra);

        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return fields;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            String field = cursor.getString(0);
            fields.add(field);
        }

        cursor.close();
        return fields;
    }

    /**
     * Runs the same join as getFieldValues but reads each row as an int and keeps the last one; it
     * returns null when the book has no value.
     */
    public Integer getLastFieldValue(int bookId, String columnName) {
        Integer value = null;
        SQLiteDatabase db = openReadDatabase();

        String linkColumn = getFieldMetadataString(columnName, "link_column");
        String tableName = getFieldMetadataString(columnName, "table");
        String column = tableName + "." + getFieldMetadataString(columnName, "column");
        String tableLinkName = "books_" + tableName + "_link";

        String query = joinSql("SELECT", column, "FROM", tableLinkName, ",", tableName, "WHERE",
                tableLinkName + ".", linkColumn, "=", tableName + ".id AND", tableLinkName + ".book", "=?",
                "ORDER BY", column, "COLLATE LOCALIZED ASC");
        String[] extra = new String[]{
                Integer.toString(bookId)
        };
        Cursor cursor = db.rawQuery(query, extra);

        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return value;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            value = cursor.getInt(0);
        }

        cursor.close();
        return value;
    }
    /**
     * Maps each author's display name, with "|" shown as commas, to the stored link; HashMap keeps
     * no order, and equal display names keep the later link.
     */
    public HashMap<String, String> getAuthorLinks(int bookId) {

        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT name, link",
                "FROM authors, books_authors_link",
                "WHERE books_authors_link.book =? AND authors.id = books_authors_link.author");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        HashMap<String, String> authors = new HashMap<>();

        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return authors;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            authors.put(cursor.getString(0).replace("|", ","), cursor.getString(1));
        }

        cursor.close();
        return authors;
    }

    /**
     * Maps each author's display name to its sort form, with the same "|" to comma change and
     * HashMap ordering as getAuthorLinks.
     */
    public HashMap<String, String> getAuthorSorts(int bookId) {
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT name, sort",
                "FROM authors, books_authors_link",
                "WHERE books_authors_link.book =? AND authors.id = books_authors_link.author");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        HashMap<String, String> authors = new HashMap<>();

        int countItems = cursor.getCount();
        if (countItems <= 0) {
            cursor.close();
            return authors;
        }

        while (!cursor.isLast()) {
            cursor.moveToNext();
            authors.put(cursor.getString(0).replace("|", ","), cursor.getString(1));
        }

        cursor.close();
        return authors;
    }

    /**
     * Returns null, not an empty map, when the book has no identifiers; a repeated type keeps the
     * later value.
     */
    public HashMap<String, String> getIdentifiers(int bookId) {
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT type, val",
                "FROM identifiers",
                "WHERE identifiers.book =?");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        HashMap<String, String> idents = null;
        int countItems = cursor.getCount();
        if (countItems > 0) {
            idents = new HashMap<String, String>();
            while (!cursor.isLast()) {
                cursor.moveToNext();
                idents.put(cursor.getString(0), cursor.getString(1));
            }
        }
        cursor.close();
        return idents;
    }

    /**
     * Formats are lower-cased with Locale.ROOT so the result does not depend on the device locale.
     */
    public ArrayList<String> getFormats (int bookId) {
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT format",
                "FROM data",
                "WHERE book=?",
                "ORDER BY format COLLATE LOCALIZED ASC");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        ArrayList<String> formats = new ArrayList<>();
        if (cursor.getCount() > 0) {
            while (!cursor.isLast()) {
                cursor.moveToNext();
                formats.add(cursor.getString(0).toLowerCase(Locale.ROOT));
            }
        }

        cursor.close();
        return formats;
    }

    /**
     * Builds the relative file path from the book folder and the data row's file name. The
     * extension is upper-cased to match the stored format, so "epub" finds an EPUB row. A path
     * "A/B" and name "C" give "A/B/C.epub". Zero or several matching rows give null.
     */
    public String getFilePath(int bookId, String extension) {
        String filePath = null;
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT path, name",
                "FROM books, data",
                "WHERE books.id =? and data.book = books.id AND format=?");

        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId), extension.toUpperCase(Locale.ROOT) });

        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            String path = cursor.getString(0);
            String file = cursor.getString(1);
            filePath = new File(path, file + "." + extension).getPath();
        }

        cursor.close();
        return filePath;
    }

    /**
     * Returns the ids listed in metadata_dirtied, each once.
     */
    public HashSet<Integer> getDirtiedBookIds() {
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT book",
                "FROM metadata_dirtied");
        Cursor cursor = db.rawQuery(query, null);

        HashSet<Integer> books = new HashSet<>();
        if (cursor.getCount() > 0) {
            while (!cursor.isLast()) {
                cursor.moveToNext();
                books.add(cursor.getInt(0));
            }
        }

        cursor.close();

        return books;
    }

    /**
     * Splits the input on single spaces and skips empty terms. Each remaining term is matched as a
     * substring with LIKE against title, series name, author name or tag name. The id sets of all
     * terms are intersected, so every term must match somewhere. "dune herbert" finds books
     * matching both words. Input made only of spaces returns an empty result.
     */
    public CloudBookData searchBooks(String searchTerms) {
        String[] terms = searchTerms.split(" ");
        HashSet<Integer> matchedIdSet = null;

        SQLiteDatabase db = openReadDatabase();

        for (String term: terms) {
            term = term.trim();
            if (term.length() == 0) {
                continue;
            }

            String query = joinSql("SELECT books.id FROM books WHERE title LIKE ?",
                    "OR EXISTS (SELECT series.id FROM books_series_link, series WHERE \tseries.name LIKE ? AND",
                    "books_series_link.series = series.id AND books_series_link.book == books.id)",
                    "OR EXISTS (SELECT authors.id FROM books_authors_link, authors WHERE \tauthors.name LIKE ? AND",
                    "books_authors_link.author = authors.id AND books_authors_link.book == books.id)",
                    "OR EXISTS (SELECT tags.id FROM books_tags_link, tags WHERE \ttags.name LIKE ? AND",
                    "books_tags_link.tag = tags.id AND books_tags_link.book == books.id)");
            // The term is wrapped in % for substring matching; any % or _ inside the term still
            // acts as a LIKE wildcard.
            String fullTerm = "%" + term + "%";
            Cursor cursor = db.rawQuery(query, new String[]{
                    fullTerm, fullTerm, fullTerm, fullTerm
            });

            HashSet<Integer> bookIdSet = new HashSet<Integer>();
            if (cursor.getCount() > 0) {
                while (!cursor.isLast()) {
                    // A failure reading one row is logged and the loop continues.
                    try {
                        cursor.moveToNext();
                        bookIdSet.add(cursor.getInt(0));
                    } catch (Exception e) {
                        AppUtils.logDebugException("DB error.", e);
                    }
                }
            }
            cursor.close();

            // The first term's set seeds the intersection; each later term narrows it.
            if (matchedIdSet == null) {
                matchedIdSet = bookIdSet;
            } else {
                matchedIdSet.retainAll(bookIdSet);
            }
        }

        CloudBookData result = new CloudBookData();
        if (matchedIdSet != null) {
            for (int id : matchedIdSet) {
                result.add(new LocalBook(id));
            }
        }

        return result;
    }

    /**
     * Installs a new set of search results; null clears the search instead. Each call drops and
     * recreates srTempTable, then inserts the distinct ids inside one transaction. Only after that
     * are searchActive and searchCount set and the composite index rebuilt, so the index is
     * limited to these books.
     */
    public void setSearchResults(CloudBookData results) {
        if (null == results) {
            clearSearchResults();
        } else {
            AppUtils.logAtLevelFormatted(14, "CloudDB: setting search results: length=%d",
                    results.size());

            String sql = joinSql("DROP TABLE IF EXISTS", "srTempTable");
            SQLiteDatabase db = openReadDatabase();
            db.execSQL(sql);
            sql = joinSql("CREATE TABLE", "srTempTable", "(",
                    "srBookId", "INTEGER PRIMARY KEY)");
            db.execSQL(sql);
            SQLiteStatement insert = db.compileStatement(joinSql("INSERT INTO", "srTempTable", "VALUES (?)"));

            db.beginTransaction();
            try {
                searchBookIds = new HashSet<Integer>();
                for (LocalBook book: results) {
                    int bookId = (int) book.getPrimaryKey();
                    // Ids are deduplicated before inserting because srBookId is the primary key
                    // and a second insert of the same id would violate it.
                    if (!searchBookIds.contains(bookId)) {
                        searchBookIds.add(bookId);
                        insert.bindLong(1, book.getPrimaryKey());
                        insert.execute();
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // The transaction is ended and the statement closed whether or not the inserts
                // succeeded.
                db.endTransaction();
                insert.close();
            }

            searchActive = true;
            searchCount = searchBookIds.size();

            refreshCompositeIndex();
        }
    }

    /**
     * The setSearchResults call leaves an empty table and searchActive true, which rebuilds an
     * empty index. The flag is then cleared and the index rebuilt again over all books.
     */
    public void clearSearchResults() {
        AppUtils.logAtLevel(14, "CloudDB: clearing search results");
        setSearchResults(new CloudBookData());
        searchActive = false;
        refreshCompositeIndex();
    }

    /**
     * True from the first setSearchResults call with results until clearSearchResults runs.
     */
    public boolean isSearchActive() {
        return searchActive;
    }

    public int getSearchCount() {
        return searchCount;
    }

    /**
     * Raw Comparator that casts both arguments to String and compares them with the instance's
     * primary-strength collator, which getInstance sets before any sort.
     */
    class LocaleComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareStrings((String) a, (String) b);
        }

        public int compareStrings(String a, String b) {
            return collator.compare(a, b);
        }
    }

    /**
     * Book fields gathered by getBookDetails; comments, series and publisher come from separate
     * queries and stay null when absent.
     */
    class BookDetails {
        String title;
        String sort;
        String timestamp;
        String publisher;
        String pubdate;
        double seriesIndex;
        String authorSort;
        String uuid;
        String lastModified;
        String comments;
        String seriesName;
        String seriesNameSort;
    }

    /**
     * Reads the books row first and returns null if the id has no row. Then three more queries
     * fill comments, series name and sort, and publisher, each taken only when exactly one row
     * matches. seriesNameSort is assigned only when a series row is found.
     */
    public BookDetails getBookDetails(int bookId) {
        SQLiteDatabase db = openReadDatabase();

        String query = joinSql("SELECT title, sort, timestamp, pubdate, series_index, author_sort, uuid, last_modified",
                "FROM books",
                "WHERE books.id=?");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });

        BookDetails metadata = null;
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            metadata = new BookDetails();
            metadata.title = cursor.getString(0);
            metadata.sort = cursor.getString(1);
            metadata.timestamp = cursor.getString(2);
            metadata.pubdate = cursor.getString(3);
            metadata.seriesIndex = cursor.getDouble(4);
            metadata.authorSort = cursor.getString(5);
            metadata.uuid = cursor.getString(6);
            metadata.lastModified = cursor.getString(7);
        }
        cursor.close();

        if (metadata == null) {
            return null;
        }

        query = joinSql("SELECT text",
                "FROM books, comments",
                "WHERE books.id=? AND comments.book = books.id");
        cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });
        if (1 == cursor.getCount()) {
            cursor.moveToNext();
            metadata.comments = cursor.getString(0);
        } else {
            metadata.comments = null;
        }
        cursor.close();

        query = joinSql("SELECT series.name, series.sort",
                "FROM books_series_link, series",
                "WHERE books_series_link.book=? AND books_series_link.series = series.id");
        cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });
        if (1 == cursor.getCount()) {
            cursor.moveToNext();
            metadata.seriesName = cursor.getString(0);
            metadata.seriesNameSort = cursor.getString(1);
        } else {
            metadata.seriesName = null;
        }
        cursor.close();

        query = joinSql("SELECT publishers.name",
                "FROM books_publishers_link, publishers",
                "WHERE books_publishers_link.book=? AND books_publishers_link.publisher = publishers.id");
        cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });
        if (1 == cursor.getCount()) {
            cursor.moveToNext();
            metadata.publisher = cursor.getString(0);
        } else {
            metadata.publisher = null;
        }
        cursor.close();

        return metadata;
    }

    /**
     * Returns the book's uuid, or null when there is not exactly one row.
     */
    public String getUuid(int bookId) {
        String uuid = null;
        SQLiteDatabase db = openReadDatabase();
        String query = joinSql("SELECT uuid",
                "FROM books",
                "WHERE books.id=?");
        Cursor cursor = db.rawQuery(query, new String[]{ Integer.toString(bookId) });
        if (1 == cursor.getCount()) {
            cursor.moveToNext();
            uuid = cursor.getString(0);
        }
        cursor.close();
        return uuid;
    }
}
