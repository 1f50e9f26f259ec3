/*
 * Keeps the app's local book catalogue in a SQLite database named Books, created and upgraded to
 * schema version 18 through one shared helper instance guarded by a static string monitor. Saving
 * a book writes its metadata JSON and sort keys into a Books row, and rebuildBookRelations then
 * files it under grouping categories (publisher, authors, tags, series, rating and configured
 * custom columns) in the Categories and cat_books_link tables that the browsing queries read.
 * Search results are stored as ids in srTempTable, and while searchActive is set the browsing
 * queries join against it so only matching books appear. A size-bounded LRU cache holds metadata
 * JSON by book id, and user collections are read from a JSON file in the app's files directory.
 * Change listeners are told of updates either at once or after a five-minute debounce timer, and
 * many list queries stop after 20 rows.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.Analytics;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.db.upgrade.DbUpgradeV18;
import com.torbeto.cclibrary.LocalData.db.upgrade.DbUpgradeV6;
import com.torbeto.cclibrary.LocalData.db.upgrade.DbUpgradeV7;
import com.torbeto.cclibrary.LocalData.db.upgrade.DbUpgradeV8;
import com.torbeto.cclibrary.LocalData.db.upgrade.DbUpgradeV9;
import com.torbeto.cclibrary.LocalData.db.upgrade.UpgradeV10;
import com.torbeto.cclibrary.LocalData.db.upgrade.UpgradeV11;
import com.torbeto.cclibrary.LocalData.db.upgrade.UpgradeV13;
import com.torbeto.cclibrary.LocalData.db.upgrade.UpgradeV14;
import com.torbeto.cclibrary.LocalData.db.upgrade.UpgradeV15;
import com.torbeto.cclibrary.LocalData.db.upgrade.UpgradeV16;
import com.torbeto.cclibrary.LocalData.db.upgrade.UpgradeV17;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookDatabase extends SQLiteOpenHelper {
	/**
	 * The one shared helper, created lazily by getInstance and never cleared; it is null until
	 * getInstance has run once.
	 */
	private static BookDatabase instance = null;
	/**
	 * Serves two roles: the monitor guarding instance creation, database opening and the copy,
	 * restore and vacuum operations, and the file name appended to the app's files directory for
	 * the user collections JSON.
	 */
	private static final String collectionsFileMonitor = "/collectionsFile.txt";
	
	/**
	 * Creation happens under the shared monitor, so concurrent first callers get the same object;
	 * only the application context is kept.
	 */
	public static BookDatabase getInstance(Context context) {
		synchronized (collectionsFileMonitor) {
			if (instance == null) {
				AppUtils.logAtLevel(11, "DB: allocating a new instance");
				instance = new BookDatabase(context.getApplicationContext());
			} 
			return instance;			
		}
	}
	
	/**
	 * Unlike getInstance this never allocates, so it returns null if no caller has yet passed a
	 * Context; setListener and the invalidation timer rely on it.
	 */
	public static BookDatabase peekInstance() {
		synchronized (collectionsFileMonitor) {
			return instance;
		}
	}
	
	/**
	 * Opening the database here triggers onCreate or onUpgrade as needed, then the search table is
	 * reset to empty and version 18 is recorded in AppSettings, which makes needsUpgrade return
	 * false afterwards.
	 */
	public void initialize() {
		AppUtils.logAtLevel(11, "Initialize DB");
		openWritableDb();		// force creation after BookDatabase has been allocated
		clearSearchResults();
		AppSettings.setCurrentDatabaseVersion(context, 18);
	}
	
	/**
	 * Compares the version recorded in AppSettings by initialize, not the SQLite file's own
	 * version, so it stays true until initialize has run once after a version change.
	 */
	public boolean needsUpgrade() {
		return AppSettings.getCurrentDatabaseVersion(context) != 18;
	}
	
	/**
	 * Every query and update in this class gets its handle here; after a method below closes the
	 * SQLiteDatabase directly, the next call gets a freshly opened one from SQLiteOpenHelper.
	 */
	public SQLiteDatabase openWritableDb() {
		synchronized (collectionsFileMonitor) {
			return this.getWritableDatabase();
		}		
	}
	
	private BookDatabase(Context context) {
		// Database file Books at schema version 18; the number must match the last step in
		// onUpgrade and the value written by initialize.
		super(context, "Books", null, 18);
		this.context = context;
		// The cache budget is counted in characters of JSON (see MetadataCache.entrySize): one
		// sixteenth of the memory class in bytes, capped at 524,288. For a 64 MB class, 64 ×
		// 1,048,576 / 16 = 4,194,304, so the cap applies; only a class below 8 MB gives less, e.g.
		// 4 MB yields 262,144.
		int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		int cacheSize = Math.min(1024 * 1024 * memClass / 16, 512 * 1024);
		cache = new MetadataCache(cacheSize);
		// srTempTable is stored in the database file, so search results left from an earlier run
		// are picked up again here; this call also opens the database, which runs onCreate or
		// onUpgrade.
		refreshSearchActive();
		collectionsCache = null;
		
		// The set is static but reallocated by each new instance; only explainQueryPlan adds to
		// it.
		explainedQueries = new HashSet<String>();
		
		// Resolved once so storeCustomColumns can compare each configured group name against these
		// four keys.
		dateAccessedKey = context.getString(R.string.internalKeyDateAccessedCC);
		dateAddedKey = context.getString(R.string.internalKeyDateAddedToCC);
		dateReadKey = context.getString(R.string.internalKeyDateReadCC);
		dateUpdatedKey = context.getString(R.string.internalKeyDateUpdatedCC);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Analytics.trackEvent("Database Initialized", "Demo Version Init");
		(new DbUpgradeV18()).createSchema(db);
	}

	@Override
	public void close() {
		// The shared database connection is intentionally never closed here.
	}

	/**
	 * Steps run in ascending order and each fires for every old version at or below its threshold,
	 * so an old database passes through all later steps. For oldVersion 15 only UpgradeV16,
	 * UpgradeV17 and the date_accessed column step run; for oldVersion 11 the sequence starts at
	 * UpgradeV13, since no step is keyed to version 12.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppUtils.logFormatted("OnUpgrade: oldVersion=%d, newVersion=%d", oldVersion, newVersion);
		if (oldVersion <= 5) { 
			DbUpgradeV6.upgradeToV6(db);
			
		}
		if (oldVersion <= 6) {
			(new DbUpgradeV7()).upgradeToV7(db);
		}
		if (oldVersion <= 7) {
			(new DbUpgradeV8()).upgradeToV8(db);
		}
		if (oldVersion <= 8) {
			(new DbUpgradeV9()).upgradeToV9(db);
		}
		if (oldVersion <= 9) {
			(new UpgradeV10()).upgrade(db);
		}
		if (oldVersion <= 10) {
			(new UpgradeV11()).upgrade(db);
		}
		if (oldVersion <= 12) {
			(new UpgradeV13()).upgrade(db);
		}
		if (oldVersion <= 13) {
			(new UpgradeV14()).upgrade(db);
		}
		if (oldVersion <= 14) {
			(new UpgradeV15()).upgrade(db);
		}
		if (oldVersion <= 15) { 
			(new UpgradeV16()).upgrade(db);
		}
		if (oldVersion <= 16) {
			(new UpgradeV17()).upgrade(db);
		}
		if (oldVersion <= 17) {
			(new DbUpgradeV18()).addDateAccessedColumn(db);
		}
		// Placed after every schema step so the col_versions reset hits the final table; databases
		// from version 12 or older then have each book's categories rebuilt through
		// getBooksNeedingCollectionUpgrade.
		if (oldVersion <= 12) {
			forceCategoryRebuild(db);
		}
	}

	/**
	 * Empties both category tables and then flags every book with col_versions 0, so
	 * getBooksNeedingCollectionUpgrade returns all of them until rebuildBookRelations sets each
	 * back to 1.
	 */
	public void resetCategories() {
		SQLiteDatabase db = openWritableDb();
		db.execSQL("delete from Categories");
		db.execSQL("delete from cat_books_link");
		forceCategoryRebuild(db);
	}

	/**
	 * The null where clause makes this one update mark every row in the table, inside a single
	 * transaction.
	 */
	private void forceCategoryRebuild(SQLiteDatabase db) {
		AppUtils.logAtLevel(11, "DB: forcing rebuild of grouping categories");
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("col_versions", 0);
		db.update("Books", values, null, null);
		db.setTransactionSuccessful();
		db.endTransaction();				
	}	

	/**
	 * Flags every book with is_read_changed 1 so getBooksNeedingIsReadInitialization returns them;
	 * updateBookReadState clears the flag book by book.
	 */
	public void requestIsReadInitialization() {
		forceIsReadInitialization(openWritableDb());
	}
	
	private void forceIsReadInitialization(SQLiteDatabase db) {
		AppUtils.logAtLevel(11, "DB: forcing initialization of is_read info");
		db.beginTransaction();
		ContentValues values = new ContentValues();
		values.put("is_read_changed", 1);
		db.update("Books", values, null, null);
		db.setTransactionSuccessful();
		db.endTransaction();						
	}	
	
	/**
	 * Writes the raw database file to the caller's stream and returns false if reading or writing
	 * throws. The caller owns outputStream and must close it; only the input file is closed here.
	 */
	public boolean saveDatabaseCopy(Context context, OutputStream outputStream) {
		synchronized (collectionsFileMonitor) {
			boolean result = true;
			SQLiteDatabase db = openWritableDb();
			AppUtils.logAtLevelFormatted(11, "DB: Starting save. DBSize = %,d", getDatabaseSize());
			
			// The handle is closed before the file is read so no connection from this helper has
			// it open during the copy; later callers reopen it through openWritableDb.
			db.close();
			
			File dbName = context.getDatabasePath("Books");
			// Copies in 4,096-byte chunks until read returns -1 at end of file.
			byte[] buffer = new byte[4096];
			int byteCount;
			FileInputStream fileInputStream = null;
		
			try {
				fileInputStream = new FileInputStream(dbName);
				while ((byteCount = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
					outputStream.write(buffer, 0, byteCount);
				}	
			} catch (Throwable exc) {
				AppUtils.logDebugException("saveDatabaseCopy", exc);
				result = false;
			} finally {
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (Throwable ex2) {
						AppUtils.logDebugException("saveDatabaseCopy failed to close", ex2);
					}
				}
			}
			AppUtils.logAtLevel(11, "DB: finished copy.");
			return result;
		}
	}
	
	/**
	 * Replaces the database file with the bytes from inputStream and returns true only if the
	 * copy, delete and rename all succeed; the caller still owns and closes inputStream.
	 */
	public boolean restoreDatabaseCopy(Context context, InputStream inputStream) {
		synchronized (collectionsFileMonitor) {
			boolean result = true;
			AppUtils.logAtLevel(11, "DB: Starting restore");
			SQLiteDatabase db = openWritableDb();
			db.close();
			
			// The incoming data goes to Books.tmp beside the live file first, so the live file is
			// deleted only after the whole stream has been read without an exception.
			File dbFile = context.getDatabasePath("Books");
			File tmpFile = context.getDatabasePath("Books.tmp");
			
			FileOutputStream fileOutputStream = null;
			byte[] buffer = new byte[4096];
			int byteCount;

			try {
			fileOutputStream = new FileOutputStream(tmpFile);
			while ((byteCount = inputStream.read(buffer, 0, buffer.length)) != -1) {
				fileOutputStream.write(buffer, 0, byteCount);
			}
			// If the old file exists and cannot be deleted, result becomes false and the rename is
			// skipped, leaving Books.tmp on disk and the old file in place.
			if (dbFile.exists()) {
				if (!dbFile.delete()) {
					AppUtils.log("restoreDatabaseCopy delete failed");
					result = false;
				}
			}
			if (result && !tmpFile.renameTo(dbFile)) {
				AppUtils.log("restoreDatabaseCopy rename failed");
				result = false;
			}
			// Reopening right away lets SQLiteOpenHelper run onCreate or onUpgrade against the
			// restored file when its stored schema version differs from 18.
			if (result)
				openWritableDb();			// force open
			} catch (Throwable exc) {
				AppUtils.logDebugException("saveDatabaseCopy", exc);
				result = false;
			} finally {
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (Throwable ex2) {
						AppUtils.logDebugException("saveDatabaseCopy failed to close", ex2);
					}
				}
			}
			
			AppUtils.logAtLevelFormatted(11, "DB: finished restore. success = %b, DBSize = %,d", result, getDatabaseSize()); 
			return result;
		}
	}
	
	/**
	 * The handle is fetched before the monitor is taken, while VACUUM and the close run under it;
	 * the size logged afterwards comes from a reopened handle.
	 */
	public void vacuum() {
		SQLiteDatabase db = openWritableDb();
		synchronized (collectionsFileMonitor) {
			AppUtils.logAtLevelFormatted(11, "DB: starting vacuum. DBSize = %,d", getDatabaseSize());
			db.execSQL("VACUUM");
			db.close();
			AppUtils.logAtLevelFormatted(11, "DB: finished vacuum. DBSize = %,d", getDatabaseSize());
		}
	}
	
	public long getDatabaseSize() {
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery("pragma page_count", new String[0]);
		cursor.moveToNext();
		int pageCount = cursor.getInt(0);
		cursor.close();
		
		cursor = db.rawQuery("pragma page_size", new String[0]);
		cursor.moveToNext();
		int pageSize = cursor.getInt(0);
		cursor.close();
		
		return pageCount * pageSize;
	}

	/**
	 * Counts every row but reports at most 20: 35 books yields 20, 7 books yields 7.
	 */
	public int getCappedBookCount() {
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.query("Books", 
				new String[] {"id"},
				null, null, null, null, null);
		int result = Math.min(cursor.getCount(), 20);				
		cursor.close();
		return result;
	}
	
	/**
	 * Positions follow lpath order, so idx 0 is the alphabetically first lpath. An idx outside the
	 * rows or unparseable metadata throws inside the try, and an empty JSONObject is returned
	 * after logging.
	 */
	public JSONObject getBookMetadataAt(int idx) {
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.query("Books", 
				new String[] {"lpath", "Metadata"},
				null, null, null, null, "lpath ASC");
		JSONObject json = new JSONObject();
		try {
			cursor.moveToPosition(idx);
			json = new JSONObject(cursor.getString(1));
		} catch (Exception exp) {
			AppUtils.logDebugException("DB error.", exp);
		}
		cursor.close();
		return json;
	}
	
	/**
	 * Collects the lpath of at most 20 rows in whatever order SQLite returns them; with
	 * asLowerCase the strings are lower-cased in the default locale, so paths differing only in
	 * case collapse into one entry.
	 */
	public HashSet<String> getAllBookLpaths(boolean asLowerCase) {
		HashSet<String> books = new HashSet<String>();
		String QUERY = joinWords(new String[] {"SELECT", 
			"lpath",
			"FROM",
			"Books"});
		explainQuery("getAllBookLpaths", QUERY);
		
		SQLiteDatabase db = this.openWritableDb();
		Cursor cursor;
		cursor = db.rawQuery(QUERY, null);
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			if (i >= 20)
				break;
			cursor.moveToNext();
			if (asLowerCase)
				books.add(cursor.getString(0).toLowerCase());
			else
				books.add(cursor.getString(0));
		}
		cursor.close();
		return books;
	}
	
	/**
	 * getPriKeyByLpath signals a null or unknown lpath with -1, which becomes null here.
	 */
	public LocalBook getBookByLpath(String lpath) {
		long prikey = getPriKeyByLpath(lpath);
		if (prikey < 0)
			return null;
		else
			return new LocalBook(prikey);
	}

	/**
	 * Rewrites both the lpath column and the lpath inside the stored metadata JSON in one update.
	 * The JSON comes from the cache, which loads it from the database on a miss; when no parseable
	 * JSON is found nothing is written. The cache entry is dropped afterwards so the next read
	 * reloads the row.
	 */
	public void setLpath(long prikey, String lpath) {
		SQLiteDatabase db = openWritableDb();
		ContentValues values = new ContentValues();
		values.put("lpath", lpath);
		
		JSONObject json = getCachedMetadata(prikey); 
		if (json != null) {
			try {
				json.put("lpath", lpath);
				values.put("Metadata", json.toString());
				db.update("Books", values, "id= ?", new String[] {Long.toString(prikey)});
			} catch (Throwable exp) {
				AppUtils.logDebugException("exception changing lpath in metadata", exp);
			}
		}
		
		cache.remove(prikey);
	}
	
	/**
	 * Returns an empty string when no row has this key, and otherwise the stored value, which is
	 * null for a NULL column.
	 */
	public String getUuid(long prikey) {
		String QUERY = joinWords(new String[] {"SELECT", 
				"uuid",
				"FROM",
				"Books",
				"WHERE",
				"id",
				"=?"});
		explainQuery("getUUID", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {Long.toString(prikey)});

		String result;
		if (cursor.getCount() == 0) {
			result = "";
		} else {
			cursor.moveToFirst();
			result = cursor.getString(0);
		}
		cursor.close();		
		return result;
	}
	
	/**
	 * A null extension disables the extension filter, so every book sharing the uuid is returned,
	 * up to 20.
	 */
	public BookList getBooksWithUuid(String uuid) {
		return getBooksWithUuidAndLpath(uuid, null);
	}
	
	/**
	 * The extension argument is compared with FileManager.getExtension of each row's lpath; a row
	 * is kept when the argument is null, when its lpath is null, or when the two are equal. At
	 * most 20 rows are read before filtering, so fewer than 20 may come back.
	 */
	public BookList getBooksWithUuidAndLpath(String uuid, String extension) {
		String QUERY = joinWords(new String[] {"SELECT", 
			"id",
			",",
			"lpath",
			"FROM",
			"Books",
			"WHERE",
			"uuid",
			"= ?"});
		explainQuery("getBooksWithUUID", QUERY);
				
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {uuid});
		int count = cursor.getCount();

		BookList books = new BookList();
		for (int i = 0; i < count; i++) {
			if (i >= 20)
				break;
			cursor.moveToNext();
			String foundLpath = cursor.getString(1);
			if (extension == null || foundLpath == null || extension.equals(FileManager.getExtension(foundLpath))) {
				books.add(new LocalBook(cursor.getLong(0), foundLpath));
			}
		}
		cursor.close();
		return books;
	}
	
	/**
	 * Gathers the uuid column from at most 20 rows; duplicates, including repeated nulls, collapse
	 * into single set entries.
	 */
	public HashSet<String> getAllUuids() {
		String QUERY = joinWords(new String[] {"SELECT", 
				"uuid",
				"FROM",
				"Books"});
		
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, null);
		int count = cursor.getCount();
		HashSet<String> uuids = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			if (i >= 20)
				break;
			cursor.moveToNext();
			uuids.add(cursor.getString(0));
		}
		cursor.close();
		
		return uuids;
	}
	
	/**
	 * With useSearchResults and an active search, Books is joined to srTempTable so only result
	 * books appear; the order comes from SortRules in both forms, and only the first 20 ids become
	 * LocalBook objects.
	 */
	public BookList getAllBooks(boolean useSearchResults) {
		BookList result = new BookList();
		String QUERY;
		if (useSearchResults && searchActive)
			QUERY = joinWords(new String[] {"SELECT",
					"id",
					"FROM",
					"Books", ",", "srTempTable",
					"WHERE",
					"srBookId", "=",
					"id",
					"ORDER BY", 
					SortRules.getInstance().getSortOrderClause(context)});
		else
			QUERY = joinWords(new String[] {"SELECT",
				"id",
				"FROM",
				"Books",
				"ORDER BY",
				SortRules.getInstance().getSortOrderClause(context) });
		explainQuery("getAllBooks", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, null);
		int count = cursor.getCount();
		result.ensureCapacity(count);

		for (int i = 0; i < count; i++) {
			if (i >= 20)
				break;
			cursor.moveToNext();
			result.add(new LocalBook(cursor.getLong(0)));
		}
		cursor.close();
	
		return result;
	}
	
	/**
	 * The limit goes into the SQL, but no more than 20 rows are read either way. Dates are stored
	 * as yyyy-MM-dd HH:mm:ss text, so descending text order is newest first, and SQLite places
	 * NULL dates last in descending order.
	 */
	public BookList getBooksByReadDate(int limit) {
		String QUERY;

		QUERY = joinWords(new String[] {"SELECT",
				"id",
				"FROM",
				"Books",
				"ORDER BY", 
				"last_read_date", "DESC",
				"LIMIT", Integer.toString(limit)});

		BookList result = new BookList();
		explainQuery("getBooksByReadDate", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, null);
		int count = cursor.getCount();
		result.ensureCapacity(count);

		for (int i = 0; i < count; i++) {
			if (i >= 20)
				break;
			cursor.moveToNext();
			result.add(new LocalBook(cursor.getLong(0)));
		}
		cursor.close();
	
		return result;
	}
	
	/**
	 * Reads enough columns to build LocalBook records without loading metadata: id,
	 * calibre_lastmod, lpath, uuid and is_read. A NULL is_read becomes a null Boolean, 1 becomes
	 * true and any other number false.
	 */
	public BookList getAllBookRecords() {
		BookList result = new BookList();
		String QUERY = joinWords(new String[] {"SELECT",
				"id",
				",",
				"calibre_lastmod",
				",",
				"lpath",
				",",
				"uuid",
				",",
				"is_read",
				"FROM",
				"Books",
				"ORDER BY", 
				SortRules.getInstance().getSortOrderClause(context)});
		explainQuery("getAllBooks", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, null);
		int count = cursor.getCount();
		result.ensureCapacity(count);

		for (int i = 0; i < count; i++) {
			if (i >= 20)
				break;
			cursor.moveToNext();
			String lpath = cursor.getString(2);
			Boolean isRead = null;		
			if (!cursor.isNull(4))
				isRead = (cursor.getInt(4) == 1);
			result.add(new LocalBook(cursor.getLong(0), cursor.getString(1), lpath,
					cursor.getString(3), isRead));
		}
		cursor.close();
		return result;
	}

	/**
	 * Ids of at most 20 books in the current sort order, used by collectBooks to build the
	 * complement of a cursor.
	 */
	private ArrayList<Long> getAllBookIds() {
		ArrayList<Long> result = new ArrayList<Long>();
		String QUERY = joinWords(new String[] {"SELECT",
			"id",
			"FROM",
			"Books",
			"ORDER BY", 
			SortRules.getInstance().getSortOrderClause(context)});
		explainQuery("getAllBooksAsPriKeys", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, null);
		int count = cursor.getCount();

		for (int i = 0; i < count; i++) {
			if (i >= 20)
				break;
			cursor.moveToNext();
			result.add(cursor.getLong(0));
		}
		cursor.close();
	
		return result;
	}

	/**
	 * LruCache.get calls MetadataCache.create on a miss, so this reads the database when needed. A
	 * new JSONObject is parsed from the cached text on each call, so callers can change it without
	 * touching the cache; null means no row or unparseable JSON.
	 */
	public JSONObject getCachedMetadata(long prikey) {
		CachedMetadata metadata = cache.get(prikey);
		if (metadata == null) {
			return null;
		} else {
			try {
				return new JSONObject(metadata.getJson());
			} catch (Throwable exp) {
				return null;
			}
		}
	}
	
	/**
	 * Returns null when no row has this key and the stored text otherwise; an exception from
	 * getString is swallowed and also yields null.
	 */
	private String getMetadataJson(long prikey) {
		String QUERY = joinWords(new String[] {"SELECT", 
				"Metadata",
				"FROM",
				"Books",
				"WHERE",
				"id",
				"= ?"});
		explainQuery("getBookMetadata", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {Long.toString(prikey)});
		String result = null;
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
			cursor.moveToFirst();
			try {
				result = cursor.getString(0);
			} catch (Throwable exp) {				
			}
			cursor.close();
			return result;
	}

	/**
	 * Loader behind MetadataCache.create; returning null for a missing row or failed holder makes
	 * LruCache store nothing, so the next get queries again.
	 */
	private CachedMetadata loadBook(long prikey) {
		String json = getMetadataJson(prikey);
		if (json == null) {
			return null;
		}
		CachedMetadata metadata;
		try {
			metadata = new CachedMetadata(json);
		} catch (Throwable exp) {
			metadata = null;
		}
		return metadata;
	}

	/**
	 * Reads one column of one book and returns an empty string for an unknown key; a NULL column
	 * comes back as null.
	 */
	public String getDateChanged(long prikey) {
		SQLiteDatabase db = openWritableDb();		
		Cursor cursor = db.query("Books", 
				new String[] {"date_changed"},
				"id = ?",
				new String[] {Long.toString(prikey)},
				null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return "";
		} else {
			cursor.moveToFirst();
			String result = cursor.getString(0);
			cursor.close();
			return result;
		}
	}
	
	/**
	 * Same lookup as getDateChanged for the date the row was first inserted, which
	 * saveBookWithFlags sets only on insert.
	 */
	public String getDateAddedToCc(long prikey) {
		SQLiteDatabase db = openWritableDb();		
		Cursor cursor = db.query("Books", 
				new String[] {"date_added_to_cc"},
				"id = ?",
				new String[] {Long.toString(prikey)},
				null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return "";
		} else {
			cursor.moveToFirst();
			String result = cursor.getString(0);
			cursor.close();
			return result;
		}
	}

	/**
	 * Unlike getDateChanged, a NULL last_read_date also becomes an empty string, so callers can
	 * test its length without a null check.
	 */
	public String getLastReadDate(long prikey) {
		SQLiteDatabase db = openWritableDb();		
		Cursor cursor = db.query("Books", 
				new String[] {"last_read_date"},
				"id = ?",
				new String[] {Long.toString(prikey)},
				null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return "";
		} else {
			cursor.moveToFirst();
			String result = cursor.getString(0);
			cursor.close();
			return result == null ? "" : result;
		}
	}
	
	/**
	 * A stored value of exactly one character is reported as an empty string, the same as an
	 * unknown key.
	 */
	public String getDateAccessed(long prikey) {
		SQLiteDatabase db = openWritableDb();		
		Cursor cursor = db.query("Books", 
				new String[] {"date_accessed"},
				"id = ?",
				new String[] {Long.toString(prikey)},
				null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return "";
		} else {
			cursor.moveToFirst();
			String result = cursor.getString(0);
			cursor.close();
			return result.length() == 1 ? "" : result;
		}
	}

	/**
	 * Looks up the sort key recorded for a series category. A null or empty name gives an empty
	 * string, but a name with no series category gives null.
	 */
	public String getSeriesSort(String seriesName) {
		if (seriesName == null || seriesName.length() == 0)
			return "";
		
		SQLiteDatabase db = openWritableDb();
		String QUERY = joinWords(new String[] {"SELECT ",
				"cat_name_sort",
				"FROM",
				"Categories",
				"WHERE",
				"cat_group",
				"= 'series'",
				"AND",
				"cat_name",
				"= ?"
		});
		explainQuery("getSeriesSort", QUERY);
		Cursor cursor = db.rawQuery(QUERY, new String[] {seriesName});
		String result = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Returns title_sort, author_sort and series_sort in that order, all stored upper-cased by
	 * toContentValues, or null for an unknown key.
	 */
	public String[] getSortKeys(long prikey) {
		SQLiteDatabase db = openWritableDb();		
		Cursor cursor = db.query("Books",
				new String[] {"title_sort",
				"author_sort",
				"series_sort"},
				"id = ?",
				new String[] {Long.toString(prikey)},
				null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		} else {
			cursor.moveToFirst();
			String[] result = new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2)};
			cursor.close();
			return result;
		}
	}

	/**
	 * Pending debounce timer for change notification; replaced on every saveBook and cancelled by
	 * notifyDbChange.
	 */
	private Timer invalidateTimer;
	
	/**
	 * Each call cancels the previous timer and starts a new one, so a burst of saves produces one
	 * notification 300,000 ms (five minutes) after the last; the task runs on the timer's own
	 * thread and takes the shared monitor before clearing the timer and notifying.
	 */
	private synchronized void scheduleInvalidation() {
		if (invalidateTimer != null)
			invalidateTimer.cancel();
		invalidateTimer = new Timer();
		invalidateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				instance = peekInstance();
				synchronized (collectionsFileMonitor) {
					AppUtils.logAtLevel(11, "DB: invalidate timer fired");
					if (instance.invalidateTimer != null)
						instance.invalidateTimer.cancel();
					instance.invalidateTimer = null;
					instance.notifyDbChange();
				}
			}}, 
			300000); 
	}
	
	/**
	 * Saves with date_changed updated and then defers the listener notification through the
	 * debounce timer instead of notifying at once.
	 */
	public void saveBook(JSONObject json, boolean optimizeUpdate, boolean insertIfNeeded) {
		saveBookWithFlags(json, optimizeUpdate, true, insertIfNeeded);
		scheduleInvalidation();
	}
	
	/**
	 * ts_first_letter is the index key that toContentValues derives from the upper-cased title
	 * sort. A positive limit adds a LIMIT clause; zero or below means none. With cursorOnly false
	 * collectBooks returns the books that do not start with this letter instead.
	 */
	public BookList getBooksByFirstLetter(String letter, int limit, boolean cursorOnly) {
		
		String LIMIT_CLAUSE = "";
		if (limit > 0)
			LIMIT_CLAUSE = "LIMIT " + Integer.toString(limit);

		String QUERY;
		if (searchActive)
			QUERY = joinWords(new String[] {"SELECT",
				"id", 
				"FROM", 
				"Books", ",", "srTempTable",
				"WHERE", 
				"ts_first_letter", "=? AND", "id", "=",
				"srBookId",
				"ORDER BY",
				SortRules.getInstance().getSortOrderClause(context), LIMIT_CLAUSE
			});
		else
			QUERY = joinWords(new String[] {"SELECT",
					"id", 
					"FROM", 
					"Books", 
					"WHERE", 
					"ts_first_letter", "=?",
					"ORDER BY",
					SortRules.getInstance().getSortOrderClause(context), LIMIT_CLAUSE
				});
			
		explainQuery("getAllTitlesStartingWith", QUERY);
		SQLiteDatabase db = openWritableDb();		
		
		return collectBooks(db.rawQuery(QUERY, new String[] {letter}), cursorOnly);
	}

	/**
	 * Returns the deleted book's uuid, or an empty string when no row has this lpath. Category
	 * links are removed, with orphaned categories pruned, before the row itself is deleted;
	 * listeners hear of it only when doNotification is set.
	 */
	public String deleteBook(String lpath, boolean doNotification) {
		long prikey = getPriKeyByLpath(lpath);
		if (prikey < 0)
			return "";

		AppSettings.removeOpenedByReaderApp(context, prikey);
		String uuid = getUuid(prikey);
		clearCategoryLinks(prikey);
	
		SQLiteDatabase db = openWritableDb();
		db.beginTransaction();
		db.delete("Books", 
				"id = ?", 
				new String[] {Long.toString(prikey)});
		db.setTransactionSuccessful();
		db.endTransaction();

		if (doNotification)
			notifyDbChange();
		
		return uuid;
	}
	
	/**
	 * Parses a date with either a T or a space between date and time, and falls back to the
	 * current time when neither pattern fits, so callers never get null.
	 */
	private Date parseCalibreDate(String calibreDate) {
		Date date;
		// Drop the fractional seconds between the last '.' and the '+' of the time zone offset
		
		int dotPos = calibreDate.lastIndexOf('.');
		// Example: 2015-03-04T10:20:30.123456+00:00 becomes 2015-03-04T10:20:30+00:00. With no
		// dot, or no plus sign as with a negative offset or a Z suffix, the string is left
		// unchanged.
		if (dotPos > 0) {
			int plusPos = calibreDate.lastIndexOf('+');
			if (plusPos > 0) {
				calibreDate = calibreDate.substring(0, dotPos) + calibreDate.substring(plusPos, calibreDate.length());
			}
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);

		try {
			date = f.parse(calibreDate);
		} catch (Throwable exp) {
			// Second attempt uses a space separator; if that also fails the error is logged and
			// the current time stands in.
			try {
				f = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ssz", Locale.US);
				date = f.parse(calibreDate);
			} catch (Throwable exp2) {
				AppUtils.logDebugException("exception parsing calibre date", exp2);
				date = new Date();				
			}
		}
		
		return date;		
	}
	
	/**
	 * Produces the text form stored in every date column, e.g. 2015-03-04 10:20:30 in the default
	 * time zone; null means now. The fixed-width layout makes text order match time order in ORDER
	 * BY.
	 */
	private String formatDate(Date date) {
		if (date == null)
			date = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return f.format(date);
	}

	/**
	 * Stores the date in the formatDate layout; a null date records the current time.
	 */
	public void setLastReadDate(long prikey, Date date) {
		String dateString = formatDate(date);
		SQLiteDatabase db = openWritableDb();
		
		ContentValues values = new ContentValues();
		values.put("last_read_date", dateString);
		db.update("Books", values, "id= ?", new String[] {Long.toString(prikey)});
	}

	/**
	 * Writes SQL NULL, which getLastReadDate reports as an empty string and getBooksByReadDate
	 * orders last.
	 */
	public void clearLastReadDate(long prikey) {
		SQLiteDatabase db = openWritableDb();
		
		ContentValues values = new ContentValues();
		values.putNull("last_read_date");
		db.update("Books", values, "id= ?", new String[] {Long.toString(prikey)});
	}
	
	/**
	 * A null isRead stores NULL, meaning unknown, which getIsRead returns as null and
	 * getReadBooksByName selects with an empty state name.
	 */
	public void setIsRead(long prikey, Boolean isRead) {
		SQLiteDatabase db = openWritableDb();
		
		ContentValues values = new ContentValues();
		if (isRead == null)
			values.putNull("is_read");
		else
			values.put("is_read", isRead);
		db.update("Books", values, "id = ?", new String[] {Long.toString(prikey)});		
	}
	
	/**
	 * Returns null both for an unknown key and for a NULL column; any non-zero value counts as
	 * true.
	 */
	public Boolean getIsRead(long prikey) {
		String QUERY = joinWords(new String[] {"SELECT",
				"is_read",
				"FROM ",
				"Books",
				"WHERE",
				"id",
				"=?"
			});
		explainQuery("getIsRead", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {Long.toString(prikey)});
		int count = cursor.getCount();
		if (count == 0) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();
		Integer isRead = null;
		if (!cursor.isNull(0)) {
			isRead = cursor.getInt(0);
		}
		cursor.close();
		return isRead == null ? null : isRead != 0;
	}
	
	/**
	 * Same storage as setLastReadDate but for date_accessed, which storeCustomColumns groups by
	 * year and month.
	 */
	public void setDateAccessed(long prikey, Date date) {
		String dateString = formatDate(date);
		SQLiteDatabase db = openWritableDb();
		
		ContentValues values = new ContentValues();
		values.put("date_accessed", dateString);
		db.update("Books", values, "id= ?", new String[] {Long.toString(prikey)});
	}
	
	/**
	 * Builds the Books row from metadata JSON. Missing fields get placeholder defaults instead of
	 * NULL, the three sort keys are upper-cased so text ordering ignores case, and ts_first_letter
	 * is the index key of the upper-cased title sort. The full JSON is kept as Metadata so the
	 * cache can reload it.
	 */
	private ContentValues toContentValues(JSONObject json) {
		String lpath, titleSort, authorSort, seriesSort, uuid, tsString, lastMod, pubDateStr;
		double seriesIndex;
		lpath = json.optString("lpath", "error");
		titleSort = json.optString("title_sort", "error: title_sort not in metadata").toUpperCase();
		authorSort = json.optString("author_sort", "error: author_sort not in metadata").toUpperCase(); 
		seriesSort = json.optString("_series_sort_", "error: series_sort not in metadata").toUpperCase();
		seriesIndex = json.optDouble("series_index", 0.0);
		uuid = json.optString("uuid", "");
		tsString = json.optString("timestamp", "2000-01-01T00:00:00");
		lastMod = json.optString("last_modified", "");
		pubDateStr = json.optString("pubdate", "0102-01-01T00:00:00");

		ContentValues values = new ContentValues();
		values.put("lpath", lpath);
		values.put("title_sort", titleSort);
		values.put("series_sort", seriesSort);
		values.put("author_sort", authorSort);
		values.put("series_index", seriesIndex);
		values.put("ts_first_letter", IndexLetters.indexKey(titleSort));
		values.put("uuid", uuid);
		values.put("calibre_date", tsString);
		values.put("calibre_lastmod", lastMod);
		values.put("pubdate", pubDateStr);
		values.put("Metadata", json.toString());	
		return values;
	}
	
	
	/**
	 * Variant without a first-letter key, so cat_fl is derived from the sort value.
	 */
	private long findOrInsertCategoryDefault(String categoryGroup, String categoryValue, String valueSort) {
		return findOrInsertCategory(categoryGroup, categoryValue, valueSort, null);
	}
	
	/**
	 * Returns the cat_id of the row matching group, name and upper-cased sort value, inserting one
	 * when none exists; a null value returns -1 without touching the table. Because the sort value
	 * is part of the match, one name with two different sort keys yields two rows.
	 */
	private long findOrInsertCategory(String categoryGroup, String categoryValue, String valueSort, String alternateFirstLetters) {
		if (categoryValue == null)
			return -1;
		// Without a sort value the name itself is used and upper-cased below, so tolkien and
		// Tolkien share the sort key TOLKIEN yet stay separate rows because cat_name differs.
		if (valueSort == null)
			valueSort = categoryValue;
		
		valueSort = valueSort.toUpperCase();
		long priKey = -1;
		String QUERY = joinWords(new String[] {"SELECT",
			"cat_id",
			"FROM",
			"Categories",
			"WHERE",
			"cat_group", 
			"= ? AND",
			"cat_name", 
			"= ? AND",
			"cat_name_sort", "= ?"});
		explainQuery("insertCategory", QUERY);
		
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {categoryGroup, categoryValue, valueSort});
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			priKey = cursor.getLong(0);
			cursor.close();
			return priKey;				
		}
		
		cursor.close();

		// cat_fl is the key used by the first-letter queries: a caller-supplied key such as a
		// decade range, otherwise the index key of the sort value.
		String alphaKey = alternateFirstLetters == null ? IndexLetters.indexKey(valueSort) : alternateFirstLetters;
		ContentValues values = new ContentValues();
		values.put("cat_group", categoryGroup); 
		values.put("cat_name", categoryValue);
		values.put("cat_name_sort", valueSort);
		values.put("cat_fl", alphaKey);
		// SQLiteDatabase.insert returns -1 on failure, which callers pass on to linkBookToCategory
		// unchanged.
		priKey = db.insert("Categories", null, values);
					
		return priKey;
	}
	
	private long findOrInsertCategoryByPrefix(String categoryGroup, String categoryValue) {
		// use the prefix up to and including the first '.' as the first letters. 
		String firstLetters;
		// Example: Fiction.Mystery has its dot at 7, so its key is Fiction. and it groups under
		// that parent. No dot, or a dot at position 0 or 1 as in A.B, falls back to the default
		// key.
		int pos = categoryValue.indexOf('.');
		if (pos > 1 && pos < categoryValue.length()) {
			firstLetters = categoryValue.substring(0, pos + 1);
			return findOrInsertCategory(categoryGroup, categoryValue, categoryValue, firstLetters);
		} else {
			return findOrInsertCategoryDefault(categoryGroup, categoryValue, null);
		}				
	}
	
	/**
	 * Removes one book's links and then, in the same transaction, every category with no remaining
	 * link and every link whose category row is gone; the second and third deletes scan the whole
	 * tables, not just this book's rows.
	 */
	private void clearCategoryLinks(long prikey) {

		String QUERY = joinWords(new String[] {"DELETE FROM", 
			"cat_books_link",
			"WHERE",
			"cbl_book", 
			"=?"});
			explainQuery("clearCatLinksToBook_Q1", QUERY);

		SQLiteDatabase db = openWritableDb();
		db.beginTransaction();
		db.execSQL(QUERY, new String[] {Long.toString(prikey)});
		
		QUERY = joinWords(new String[] {"DELETE FROM",
				"Categories",
				"WHERE (SELECT COUNT(",
				"cbl_id",
				") FROM",
				"cat_books_link",
				"WHERE",
				"cat_id",
				"=",
				"cbl_category",
				") < 1"
		});
		explainQuery("clearCatLinksToBook_Q2", QUERY);
		db.execSQL(QUERY);
		
		QUERY = joinWords(new String[] {
				"DELETE FROM",
				"cat_books_link",
				"WHERE (SELECT COUNT(",
				"cat_id",
				") FROM",
				"Categories",
				"WHERE",
				"cbl_category",
				"=",
				"cat_id",
				") < 1"
		});
		explainQuery("clearCatLinksToBook_Q3", QUERY);
		db.execSQL(QUERY);
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	/**
	 * Inserts one link row; it checks neither for an identical existing link nor for a negative
	 * category key.
	 */
	private void linkBookToCategory(long bookPriKey, long categoryPriKey) {
		ContentValues values = new ContentValues();
		values.put("cbl_book", bookPriKey);
		values.put("cbl_category", categoryPriKey);
		SQLiteDatabase db = openWritableDb();
		db.insert("cat_books_link", null, values);
	}

	/**
	 * Returns -1 for a null lpath or one with no row, and otherwise the id of the first matching
	 * row.
	 */
	private long getPriKeyByLpath(String lpath) {
		if (lpath == null)
			return -1;
		String QUERY = joinWords(new String[] {"SELECT",
				"id",
				"FROM",
				"Books",
				"WHERE",
				"lpath", 
				"= ?"});
		explainQuery("lpathToPriKey", QUERY);
		
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {lpath});
		long result;
		if (cursor.getCount() == 0) {
			result = -1;
		} else {
			cursor.moveToFirst();
			result = cursor.getLong(0);
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Reduces a date to a year key (justYear) or a year-month key. Strings containing T are parsed
	 * and reformatted through formatDate first; other strings of at least seven characters are cut
	 * directly, so 2015-03-04 10:20:30 gives 2015 or 2015-03. Null, shorter strings and any
	 * exception give an empty string.
	 */
	private String truncateDate(String original, boolean justYear) {
		try {
			if (original == null)
				return "";
			if (original.contains("T")) {
				Date date = parseCalibreDate(original);
				String dateStr = formatDate(date);
				return dateStr.substring(0, justYear ? 4 : 7);
			} else {
				if (original.length() >= 7) {
					return original.substring(0, justYear ? 4 : 7);
				} else {
					return "";
				}
			}
		} catch (Throwable exp) {
			return "";
		}
	}

	/**
	 * Maps a string starting with a year to a label used as cat_fl: years 1900 to 2099 bucket by
	 * decade (1987 gives 1980-1989, 2015-03 gives 2010-2019), 1000 to 2999 by century (1850 gives
	 * 1800-1899), anything else by millennium (500 gives 0000-0999). Null, fewer than four
	 * characters or a non-numeric prefix gives null, so findOrInsertCategory derives the key
	 * itself.
	 */
	private String decadeRange(String yearString) {
		if (yearString == null || yearString.length() < 4)
			return null;
		int year;
		try {
			year = Integer.parseInt(yearString.substring(0, 4));
		} catch (Throwable exp) {
			return null;
		}
		int start, end;
		if (year >= 1900 && year < 2100) {
			start = year / 10 * 10;
			end = start + 9;
		} else if (year >= 1000 && year < 3000) {
			start = year / 100 * 100;
			end = start + 99;
		} else {
			start = year / 1000 * 1000;
			end = start + 999;			
		}
		return AppUtils.formatString("%04d-%04d", start, end);
	}
	

	/**
	 * Nine U+2007 figure spaces, each as wide as a digit, used to left-pad range labels to a width
	 * of nine characters before the dash.
	 */
	private static String padding = "\u2007\u2007\u2007\u2007\u2007\u2007\u2007\u2007\u2007";

	/**
	 * Labels the bucket holding val: below 10,000 buckets are 100 wide, from 10,000 on 1,000 wide.
	 * For 1234 the base is 1200, giving five figure spaces and 1200-1299; for 25000 it is four
	 * spaces and 25000-25999. A base longer than nine characters makes substring throw, leaving
	 * the label unpadded.
	 */
	private String numericRangeLabel(int val) {
		int divisor = val >= 10000 ? 1000 : 100;
		int base = val / divisor * divisor;
		String baseStr = Integer.toString(base);
		String padString = "";
		try {
			padString = padding.substring(0, padding.length() - baseStr.length());
		} catch (Throwable exp) {;}
		return padString + baseStr + "-" + Integer.toString(base + divisor - 1);
	}

	/**
	 * Floating-point form of numericRangeLabel: Math.floor picks the bucket, so 1234.5 gives
	 * 1200-1299 and -150.0 gives -200--101, with both bounds printed without decimals.
	 */
	private String doubleRangeLabel(double val) {
		double divisor = val >= 10000 ? 1000 : 100;
		double base = Math.floor(val / divisor) * divisor;
		String base1 = AppUtils.formatString("%.0f", base);
		String base2 = AppUtils.formatString("%.0f", base + (divisor - 1));
		String padString = "";
		try {
			padString = padding.substring(0, padding.length() - base1.length());
		} catch (Throwable exp) {;}
		return padString + base1 + "-" + base2;
	}
	
	/**
	 * Links the book to a category for each group column configured in settings. Built-in date
	 * groups are bucketed by year or month with decade ranges as first-letter keys, languages and
	 * formats come from book fields, and other columns are read from the book's custom metadata
	 * and handled by their datatype. Empty values go to an empty-name category so the book still
	 * appears in the group.
	 */
	private void storeCustomColumns(LocalBook book) {
			
		ArrayList<String> customColumns = AppSettings.getGroupOnCustomColumns(context);
		HashSet<String> hierarchicalColumns = AppSettings.getHierarchicalGroupsSet(context);
		String YES_STRING = yesText();
		String NO_STRING = noText();
		
		for (String catName : customColumns) {
			// Publication dates are grouped by year only; the other built-in dates below are
			// grouped by year and month, each with the decade range of its year as first-letter
			// key.
			if (catName.equals("pubdate")) {
				String baseName = truncateDate(book.getPubdate(), true);
				linkBookToCategory(book.getPrimaryKey(), findOrInsertCategory(catName, baseName, null, decadeRange(baseName)));
				continue;
			}

			if (catName.equals("date")) {
				String baseName = truncateDate(book.getTimestamp(), false);
				linkBookToCategory(book.getPrimaryKey(), findOrInsertCategory(catName, baseName, null, decadeRange(baseName)));
				continue;
			}

			if (catName.equals(dateAccessedKey)) {
				String baseName = truncateDate(book.getDateAccessed(), false);
				linkBookToCategory(book.getPrimaryKey(), findOrInsertCategory(catName, baseName, null, decadeRange(baseName)));
				continue;
			}

			if (catName.equals(dateUpdatedKey)) {
				String baseName = truncateDate(book.getDateChanged(), false);
				linkBookToCategory(book.getPrimaryKey(), findOrInsertCategory(catName, baseName, null, decadeRange(baseName)));
				continue;
			}

			if (catName.equals(dateReadKey)) {
				String baseName = truncateDate(book.getLastReadDate(), false);
				linkBookToCategory(book.getPrimaryKey(), findOrInsertCategory(catName, baseName, null, decadeRange(baseName)));
				continue;
			}

			if (catName.equals(dateAddedKey)) {
				String baseName = truncateDate(book.getDateAddedToCc(), false);
				linkBookToCategory(book.getPrimaryKey(), findOrInsertCategory(catName, baseName, null, decadeRange(baseName)));
				continue;
			}

			// No continue follows the languages and formats branches, so these names are also
			// looked up in the custom metadata below, where absence skips to the next column.
			if (catName.equals("languages")) {
				String[] languages = book.getLanguages();
                // A book without languages is linked to the empty-name category so it still shows
                // in the group.
                if (languages.length > 0) {
                    for (String lang : languages) {
                        linkBookToCategory(book.getPrimaryKey(), findOrInsertCategoryDefault(catName, lang, null));
                    }
                } else {
                    linkBookToCategory(book.getPrimaryKey(), findOrInsertCategoryDefault(catName, "", null));
                }
			}

            if (catName.equals("formats")) {
                // The group value is the file extension of the book's path as FileManager computes
                // it.
                String format = FileManager.getExtension(book.getPath());
                linkBookToCategory(book.getPrimaryKey(), findOrInsertCategoryDefault(catName, format, null));
            }

            JSONObject json = book.getCustomMetadata();
			try {
				// Columns absent from the custom metadata are skipped; a JSONException anywhere
				// below is logged and also moves on to the next column.
				if (!json.has(catName))
					continue;
				JSONObject catJson = json.getJSONObject(catName);
                String datatype = catJson.getString("datatype");
                long priKey = -1;

                // priKey stays -1 unless a branch sets it and leaves it set; branches that link on
                // their own reset it to -1 so the check after the switch does not add a second
                // link.
                switch(datatype) {
                    case "composite":
                    {
                        String value = catJson.getString("#value#");
                        // A non-null is_multiple marks a comma-separated list; each trimmed
                        // non-empty item gets its own category, so the value a, b, links a and b.
                        if (!catJson.isNull("is_multiple")) {
                            String[] multiString = value.split(",");
                            if (multiString.length > 0) {
                                for (String item : multiString) {
                                    item = item.trim();
                                    if (item.length() > 0) {
										if (hierarchicalColumns.contains(catName))
											priKey = findOrInsertCategoryByPrefix(catName, item);
										else
											priKey = findOrInsertCategoryDefault(catName, item, null);
                                        linkBookToCategory(book.getPrimaryKey(), priKey);
                                    }
                                }
                            } else {
                                priKey = findOrInsertCategoryDefault(catName, "", null);
                                linkBookToCategory(book.getPrimaryKey(), priKey);
                            }
                        } else {
                            // Composites that sort as numbers get a zero-padded sort key so text
                            // order matches numeric order: 3.5 becomes 0000003.5000, with its
                            // hundred or thousand range as first-letter key. A value that is not a
                            // number is logged and falls through to plain text handling below.
                            if ("number".equals(
                                    catJson.getJSONObject("display").optString("composite_sort"))) {
								try {
									Double numValue = Double.valueOf(value);
                                    priKey = findOrInsertCategory(catName, value,
											AppUtils.formatString("%012.4f", numValue),
											doubleRangeLabel(numValue));
								} catch (Throwable exp) {
                                    AppUtils.logDebugException("bad number in composite field", exp);
                                    priKey = -1;
								}
                            }
                            if (priKey == -1) {
								if (hierarchicalColumns.contains(catName))
									priKey = findOrInsertCategoryByPrefix(catName, value);
								else
									priKey = findOrInsertCategoryDefault(catName, value, null);
                            }

                            linkBookToCategory(book.getPrimaryKey(), priKey);
                        }
                        priKey = -1;
                        break;
                    }
                    case "enumeration":
                    case "text":
                    {
                        // Multi-valued text and enumeration columns hold a JSON array; an empty
                        // array links the book to the empty-name category.
                        if (!catJson.isNull("is_multiple")) {
                            JSONArray categoryNames = catJson.getJSONArray("#value#");
                            if (categoryNames.length() > 0) {
                                for (int i = 0; i < categoryNames.length(); i++) {
                                    String categoryName = categoryNames.getString(i);
                                    if (hierarchicalColumns.contains(catName))
                                        priKey = findOrInsertCategoryByPrefix(catName, categoryName);
                                    else
                                        priKey = findOrInsertCategoryDefault(catName, categoryName, null);
                                    linkBookToCategory(book.getPrimaryKey(), priKey);
                                }
                            } else {
                                priKey = findOrInsertCategoryDefault(catName, "", null);
                                linkBookToCategory(book.getPrimaryKey(), priKey);
                            }
                        } else {
                            if (!catJson.isNull("#value#")) {
                                String categoryName = catJson.getString("#value#");
                                if (hierarchicalColumns.contains(catName))
                                    priKey = findOrInsertCategoryByPrefix(catName, categoryName);
                                else
                                    priKey = findOrInsertCategoryDefault(catName, categoryName, null);
                                linkBookToCategory(book.getPrimaryKey(), priKey);
                            } else {
                                priKey = findOrInsertCategoryDefault(catName, "", null);
                                linkBookToCategory(book.getPrimaryKey(), priKey);
                            }
                        }
                        priKey = -1;
                        break;
                    }
                    default:
                    {
                        // A null value of any other datatype is filed under the empty name with an
                        // empty sort key.
                        if (catJson.isNull("#value#")) {
                            priKey = findOrInsertCategoryDefault(catName, "", "");
                        } else if(datatype.equals("bool")) {
                            // Booleans are grouped under the localized yes and no texts from
                            // resources.
                            if (catJson.optBoolean("#value#")) {
                                priKey = findOrInsertCategoryDefault(catName, YES_STRING , null);
                            } else {
                                priKey = findOrInsertCategoryDefault(catName, NO_STRING, null);
                            }
                        } else if (datatype.equals("series")) {
							// Series sort by name then index: Saga at index 3 gets
							// Saga:0000003.00, upper-cased to SAGA:0000003.00 in
							// findOrInsertCategory, so each index gets its own row under the same
							// name and rows order by index.
							String seriesName = catJson.getString("#value#");
							priKey = findOrInsertCategoryDefault(catName, seriesName,
									AppUtils.formatString("%s:%010.2f", seriesName, catJson.getDouble("#extra#")));
                            linkBookToCategory(book.getPrimaryKey(), priKey);
                            priKey = -1;
                        } else if (datatype.equals("datetime")) {
                            // Custom dates are grouped by year and month, with the decade range as
                            // first-letter key.
                            String baseName = truncateDate(catJson.optString("#value#"), false);
                            priKey = findOrInsertCategory(catName, baseName, null, decadeRange(baseName));
                        } else if (datatype.equals("rating")) {
							try {
								// The stored integer is halved and formatted with at most one
								// decimal, so 7 becomes 3.5 and 8 becomes 4; the same text serves
								// as name and sort key.
								String ratingName = new DecimalFormat("#.#").format(catJson.getInt("#value#") / 2.0f);
								priKey = findOrInsertCategoryDefault(catName, ratingName, ratingName);
							} catch (Throwable exp) {
								AppUtils.logFormatted("Excepting handling other column type %s", datatype);
								AppUtils.logDebugException("Exception info", exp);
							}
						} else if (datatype.equals("int")) {
							try {
								// Integers sort by a ten-digit zero-padded key, e.g. 42 gives
								// 0000000042, with numericRangeLabel(42), eight figure spaces then
								// 0-99, as first-letter key.
								int val = catJson.getInt("#value#");
								priKey = findOrInsertCategory(catName, catJson.getString("#value#"), AppUtils.formatString("%010d", val), numericRangeLabel(val));
							} catch (Throwable exp) {
								AppUtils.logFormatted("Excepting handling other column type %s", datatype);
								AppUtils.logDebugException("Exception info", exp);
							}
						} else if (datatype.equals("float")) {
							try {
								// Floats use the same twelve-character, four-decimal sort key as
								// numeric composites and a doubleRangeLabel bucket.
								double val = catJson.getDouble("#value#");
								priKey = findOrInsertCategory(catName, catJson.getString("#value#"), AppUtils.formatString("%012.4f", val), doubleRangeLabel(val));
							} catch (Throwable exp) {
								AppUtils.logFormatted("Excepting handling other column type %s", datatype);
								AppUtils.logDebugException("Exception info", exp);
							}
						}
                        break;
                    }
                }
                // Only branches that left a valid key reach this link; unrecognized datatypes and
                // failed conversions leave -1 and add nothing.
                if (priKey >= 0)
                    linkBookToCategory(book.getPrimaryKey(), priKey);
			} catch (JSONException exc) {
				AppUtils.logDebugException("JSON Exception in doCustomCategory", exc);
			}
		}
	}

    /**
     * Handles a book arriving with the same uuid and file extension as one already stored, when
     * replacing existing files is enabled in settings and the metadata carries both lpath and
     * uuid. Returns the id of the row the new metadata should overwrite, or -1; when a matching
     * book is chosen, its file is deleted through FileManager.
     */
    public long deleteMatchingFormat(JSONObject metadata) {
        String lpathDesired = metadata.optString("lpath", null);
        String uuidDesired = metadata.optString("uuid", null);
        long prikeyToDelete = -1;

        LocalBook bookToDelete = null;
        if (AppSettings.replaceExistingBookFiles(context) &&
                lpathDesired != null && uuidDesired != null) {
            BookList booksWithThisUuid = getBooksWithUuidAndLpath(uuidDesired, FileManager.getExtension(lpathDesired));
            // With exactly one match at a different lpath, that book's file is deleted and its row
            // reused, so the new path replaces the old one; a single match at the same lpath
            // returns -1 and deletes nothing.
            if (booksWithThisUuid.size() == 1) {
                LocalBook currentBook = booksWithThisUuid.get(0);
                if (!lpathDesired.equals(currentBook.getPath())) {
                    prikeyToDelete = currentBook.getPrimaryKey();
                    bookToDelete = currentBook;
                }
            } else {
                // With zero or several matches, an exact lpath match wins and its file is deleted.
                // Until one is found, the id of any row at the desired lpath is remembered and
                // returned without deleting a file; with zero matches the loop does not run and -1
                // is returned.
                for (LocalBook currentBook : booksWithThisUuid) {
                    if (lpathDesired.equals(currentBook.getPath())) {
                        prikeyToDelete = currentBook.getPrimaryKey();
                        bookToDelete = currentBook;
                        break;
                    } else if (prikeyToDelete < 0) {
                        prikeyToDelete = getPriKeyByLpath(lpathDesired);
                    }
                }
            }
            if (bookToDelete == null) {
                AppUtils.logFormatted("Not deleting format. lpath equivalence: lpath=%s, #books found=%d, prikey=%d",
                        lpathDesired,
                        booksWithThisUuid.size(),
                        prikeyToDelete);
            } else {
                AppUtils.logFormatted("Deleting format. lpath equivalence: #books found=%d, prikey=%d, desired lpath=%s, book lpath=%s",
                        booksWithThisUuid.size(),
                        prikeyToDelete,
                        lpathDesired,
                        bookToDelete.getPath());
                FileManager.deleteBook(context, bookToDelete.getPath());
            }
        }
        return prikeyToDelete;
    }
	
	/**
	 * Central write path for a book: builds the row, optionally syncs read state from custom
	 * columns, picks the row to overwrite, inserts or updates inside a transaction, refreshes the
	 * cache and finally rebuilds the category links. col_versions is written as 0 and stays there
	 * until rebuildBookRelations sets it to 1 at the end.
	 */
	public void saveBookWithFlags(JSONObject json, boolean optimizeUpdate, boolean changeDateChanged, boolean insertIfNeeded) {
		
		long prikey;

		ContentValues values = toContentValues(json);
		values.put("col_versions", 0);

		// With optimizeUpdate, the configured bool column supplies is_read, NULL when its value is
		// null, and the configured datetime column supplies last_read_date, where the text none
		// clears it; columns of other datatypes change nothing.
		if (optimizeUpdate) {
			String option = AppSettings.getIsReadSyncColumn(context);
			JSONObject userMetadata = null;
			if (option != null) {
				try {
					userMetadata = json.optJSONObject("user_metadata");
					JSONObject col = userMetadata.optJSONObject(option);
					if (col != null && "bool".equals(col.optString("datatype", ""))) {
						values.put("is_read",
								col.isNull("#value#") ? null :
									col.optBoolean("#value#", false));
					} 
				} catch (Throwable exc) {
					AppUtils.logDebugException("Strange exception syncing is_read", exc);
				}
			}
			// Note: if the option is not set, we fall through to this point. 

			option = AppSettings.getIsReadDateSyncColumn(context);
			if (option != null) {
				try {
					// The user_metadata object from the block above is reused when present; if
					// that block did not run, it is fetched here.
					JSONObject col = (userMetadata == null ?
							json.optJSONObject("user_metadata") :
							userMetadata).optJSONObject(option);
					if (col != null && "datetime".equals(col.optString("datatype", ""))) {
						String dateReadStr = col.isNull("#value#") ?
								"" :
								col.optString("#value#", "");
						if ("none".equalsIgnoreCase(dateReadStr))
							values.putNull("last_read_date");
						else
							values.put("last_read_date", formatDate(parseCalibreDate(dateReadStr)));
					}
				} catch (Throwable exc) {
					AppUtils.logDebugException("Strange exception syncing is_read_date", exc);
				}
			}
		}
		
		String lpath = json.optString("lpath", null);

        long prikeyToDelete = -1;
        // Only saves allowed to insert may take over a same-uuid format; other saves find their
        // row by lpath alone.
        if (insertIfNeeded)
            prikeyToDelete = deleteMatchingFormat(json);

        if (prikeyToDelete >= 0)
            prikey = prikeyToDelete;
        else
            prikey = getPriKeyByLpath(lpath);

		// With no existing row, a save that may not insert still goes ahead when the book's file
		// exists on disk; only when the file is missing too is the save dropped with a log line.
		if (prikey < 0 && !insertIfNeeded && !FileManager.bookFileExists(context, lpath)) {
			AppUtils.logFormatted("saveBookNoNotify: wants to create book when not allowed. lpath=%s", lpath);
			return;
		}
		
		SQLiteDatabase db = openWritableDb();
		db.beginTransaction();
		
		// New rows get the current time for both date_changed and date_added_to_cc; insert returns
		// the new id, which the cache and category rebuild then use.
		if (prikey < 0) {
			values.put("date_changed", formatDate(null));
			values.put("date_added_to_cc", formatDate(null));
			prikey = db.insert("Books", null, values); 
		} else {
            // When the row being overwritten came from deleteMatchingFormat, another row may
            // already hold the new lpath; that row is deleted so each lpath stays on one row.
            long prikeyFromLpath = getPriKeyByLpath(lpath);
            if (prikeyFromLpath >= 0 && prikeyFromLpath != prikey) {
                // A different book in the database has the same lpath as the book we are saving. Delete it.
                AppUtils.logFormatted("deleting book from DB with same lpath as new book. %s", lpath);
                db.delete("Books",
                        "id = ?",
                        new String[]{Long.toString(prikeyFromLpath)});
            }

			if (changeDateChanged)
				values.put("date_changed", formatDate(null));
			db.update("Books", values, "id = ?", new String[] {Long.toString(prikey)});
			cache.remove(prikey);
		}
		
		// Place current metadata into the cache

		String jsonStr = values.getAsString("Metadata");
		cache.put(prikey, new CachedMetadata(jsonStr));
		
		db.setTransactionSuccessful();
		db.endTransaction();
		// Category links are rebuilt after the transaction ends; rebuildBookRelations reads the
		// book back through LocalBook and sets col_versions to 1.
		rebuildBookRelations(prikey);
	}
	
	/**
	 * Rewrites a book from its own metadata with no read-state sync, no date_changed update and no
	 * insert unless the file exists.
	 */
	public void saveBookRecord(LocalBook book) {
		saveBookWithFlags(book.getMetadata(), false, false, false);
	}
	
	/**
	 * Copies read state from the configured custom columns into is_read and last_read_date and
	 * always clears is_read_changed. With one-way sync the local values are overwritten and set to
	 * NULL when the column is missing or of the wrong datatype.
	 */
	public void updateBookReadState(LocalBook book) {
		long prikey;
		ContentValues values = new ContentValues();
		values.put("is_read_changed", 0);

		boolean forceReset = AppSettings.isOneWayReadSync(context);		
        boolean isReadSet = false;
        boolean dateReadSet = false;
        JSONObject userMetadata = null;
		String option = AppSettings.getIsReadSyncColumn(context);
		// Without one-way sync, is_read is taken only when book.getIsRead() is null.
		if (option != null && (forceReset || book.getIsRead() == null)) {
			try {
				userMetadata = book.getCustomMetadata();
				JSONObject col = userMetadata.optJSONObject(option);
				if (col != null && "bool".equals(col.optString("datatype", ""))) {
					values.put("is_read",
							col.isNull("#value#") ? null :
								col.optBoolean("#value#", false));
                    isReadSet = true;
				} 
			} catch (Throwable exc) {
				AppUtils.logDebugException("Strange exception syncing is_read", exc);
			}
		}
		// With one-way sync, a missing or non-bool column clears is_read.
		if (forceReset && !isReadSet)
			values.putNull("is_read");

		option = AppSettings.getIsReadDateSyncColumn(context);
		// Without one-way sync, the read date is taken only when book.getLastReadDate() is empty.
		if (option != null && (forceReset || book.getLastReadDate().length() == 0)) {
			try {
				JSONObject col = (userMetadata == null ? book.getCustomMetadata() : userMetadata).optJSONObject(option);
				if (col != null && "datetime".equals(col.optString("datatype", ""))) {
					String dateReadStr = col.isNull("#value#") ?
							"" : col.optString("#value#", "");
					if ("none".equalsIgnoreCase(dateReadStr))
						values.putNull("last_read_date");
					else
						values.put("last_read_date", formatDate(parseCalibreDate(dateReadStr)));
					dateReadSet = true;
				}
			} catch (Throwable exc) {
				AppUtils.logDebugException("Strange exception syncing is_read_date", exc);
			}				
		}

		// Likewise a missing or non-datetime column clears last_read_date under one-way sync.
		if (forceReset && !dateReadSet)
			values.putNull("last_read_date");

		prikey = book.getPrimaryKey();
		SQLiteDatabase db = openWritableDb();
		db.update("Books", values, "id = ?", new String[] {Long.toString(prikey)});
	}
	
	/**
	 * Recreates every category link of one book from its stored metadata. Old links are cleared
	 * first in their own transaction; then publisher, authors, tags, series, rating and custom
	 * columns are linked, with empty-name categories standing in for missing tags and series, and
	 * col_versions becomes 1 so the book leaves getBooksNeedingCollectionUpgrade. Returns the id
	 * it was given.
	 */
	private long rebuildBookRelations(long prikey) {
		SQLiteDatabase db = openWritableDb();		
		clearCategoryLinks(prikey);
		db.beginTransaction();

		HashMap<String, String> itemMap;
		LocalBook book = new LocalBook(prikey);

		long bookPriKey = prikey;		
		long categoryPriKey; 

		categoryPriKey = findOrInsertCategoryDefault("publisher", book.getPublisher(), null);
		linkBookToCategory(bookPriKey, categoryPriKey);
		
		// Each author name is filed with its own sort string taken from the author sort map.
		itemMap = book.getAuthorSortMap();
		for (String author : itemMap.keySet()) {
			categoryPriKey = findOrInsertCategoryDefault("authors", author, itemMap.get(author));
			linkBookToCategory(bookPriKey, categoryPriKey);
		}

		String[] tags = book.getTags();
		boolean hierarchicalTags = AppSettings.getHierarchicalGroupsSet(context).contains("tags");

		if (tags.length > 0) {
			for (String tag : tags) {
				if (hierarchicalTags)
					categoryPriKey = findOrInsertCategoryByPrefix("tags", tag);
				else
					categoryPriKey = findOrInsertCategoryDefault("tags", tag, null);
				linkBookToCategory(bookPriKey, categoryPriKey);
			}
		} else {
			categoryPriKey = findOrInsertCategoryDefault("tags", "", null);
			linkBookToCategory(bookPriKey, categoryPriKey);			
		}
		
		String seriesName = book.getSeries();
		boolean hierarchicalSeries = AppSettings.getHierarchicalGroupsSet(context).contains("series");


		// Non-hierarchical series use the book's series sort as sort value, and the empty-name
		// series category is given the same sort value.
		if (seriesName.length() > 0) {
			if (hierarchicalSeries)
				categoryPriKey = findOrInsertCategoryByPrefix("series", seriesName);
			else
				categoryPriKey = findOrInsertCategoryDefault("series", seriesName, book.getSeriesSort());
			linkBookToCategory(bookPriKey, categoryPriKey);
		} else {
			categoryPriKey = findOrInsertCategoryDefault("series", "", book.getSeriesSort());
			linkBookToCategory(bookPriKey, categoryPriKey);
		}

		// Ratings are rounded to whole numbers, e.g. 7.6 gives 8, and zero becomes the empty name
		// so unrated books group together.
		String ratingStr = Long.toString(Math.round(book.getRating()));
		if (ratingStr.equals("0"))
			ratingStr = "";
		categoryPriKey = findOrInsertCategoryDefault("rating", ratingStr, null);
		linkBookToCategory(book.getPrimaryKey(), categoryPriKey);
		
		storeCustomColumns(book);
		
		ContentValues values = new ContentValues();
		values.put("col_versions", 1);
		db.update("Books", values, "id = ?", new String[] {Long.toString(prikey)});

        db.setTransactionSuccessful();
		db.endTransaction();
		return prikey;
	}
	
	/**
	 * Callback run by notifyDbChange, either from the caller's thread or from the debounce timer's
	 * thread.
	 */
	public interface ChangeListener {
		void onDbChanged();
	}
	
	/**
	 * Resource strings naming the built-in date groups, compared with configured group names in
	 * storeCustomColumns.
	 */
	private String dateAccessedKey;
	private String dateAddedKey;
	private String dateReadKey;
	private String dateUpdatedKey;
	
	private String yesText() {
		return context.getString(R.string.yes); 
	}

	private String noText() {
		return context.getString(R.string.no);
	}
	
	/**
	 * Concatenates the pieces with a space before each, so SELECT, id, FROM, Books gives " SELECT
	 * id FROM Books"; pieces may themselves hold spaces or operators.
	 */
	private String joinWords(String... words) {
		StringBuilder buf = new StringBuilder();
		for (String word : words) {
			buf.append(" ");
			buf.append(word);
		}
		return buf.toString();
	}
	
	/**
	 * Passes false, so explainQueryPlan returns before running anything and queryId serves only as
	 * a label.
	 */
	private void explainQuery(String queryId, String query) {
		this.explainQueryPlan(queryId, query, false);
	}
	
	/**
	 * When enabled, records the query and logs each EXPLAIN QUERY PLAN row's four columns. The
	 * count check matters because isLast is false on an empty cursor, so the loop would otherwise
	 * never end.
	 */
	private void explainQueryPlan(String queryId, String query, boolean dontShortCircuit) {
		// Query plans are only logged when explicitly requested.
		if (!dontShortCircuit)
			return;
		explainedQueries.add(query);
		AppUtils.log("EXPLAIN QUERY PLAN FOR " + queryId + " " + query);
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery("EXPLAIN QUERY PLAN " + query, null);
		
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}
		
		while (!cursor.isLast()) {
			cursor.moveToNext(); 
			try {
				AppUtils.log("QUERY PLAN " + queryId + ": " +
						Integer.toString(cursor.getInt(0)) + ":" +		// selectid
						Integer.toString(cursor.getInt(1)) + ":" +		// order
						Integer.toString(cursor.getInt(2)) + ":" +		// from
						cursor.getString(3));							// detail
			} catch (Exception exp) {
				AppUtils.logDebugException("explainQueryPlan failed", exp);
			}
		}
		
		cursor.close();
	}
	
	
	/**
	 * Returns every book whose col_versions is below 1, meaning its categories must be rebuilt;
	 * unlike the browsing queries it has no 20-row cap.
	 */
	public BookList getBooksNeedingCollectionUpgrade() {
		BookList result = new BookList();
		long prikey;
		String QUERY = joinWords(new String[] {
			"SELECT",
			"id",
			"FROM",
			"Books",
			"WHERE",
			"col_versions",
			"< ?"
		});	
		explainQuery("getBooksNeedingCollectionUpgrade", QUERY);
		
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {Integer.toString(1)});
		int count = cursor.getCount();
		result.ensureCapacity(count);
		
		// The count guard is needed because isLast returns false for an empty cursor, which would
		// keep the loop running.
		if (count > 0) {
			while (!cursor.isLast()) {
				cursor.moveToNext();
				prikey = cursor.getLong(0);
				result.add(new LocalBook(prikey));
			}
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Books flagged by forceIsReadInitialization, with no row cap; updateBookReadState clears the
	 * flag.
	 */
	public BookList getBooksNeedingIsReadInitialization() {
		BookList result = new BookList();
		long prikey;
		String QUERY = joinWords(new String[] {
			"SELECT",
			"id",
			"FROM",
			"Books",
			"WHERE",
			"is_read_changed",
			"> 0"
		});	
		explainQuery("getBooksNeedingIsReadInitialization", QUERY);
		
		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, null);
		int count = cursor.getCount();
		result.ensureCapacity(count);
		
		if (count > 0) {
			while (!cursor.isLast()) {
				cursor.moveToNext();
				prikey = cursor.getLong(0);
				result.add(new LocalBook(prikey));
			}
		}
		cursor.close();
		return result;
	}
	
	
	/**
	 * Queries already explained; static, and reset whenever a new instance is constructed.
	 */
	private static HashSet<String> explainedQueries;
	
	/**
	 * Application context from getInstance, used for settings, resources and file paths.
	 */
	private Context context;
	private MetadataCache cache;
	/**
	 * True while srTempTable holds search results; set by setSearchResults, cleared by
	 * clearSearchResults, recomputed by refreshSearchActive and read by the queries that switch to
	 * a join on srTempTable.
	 */
	private boolean searchActive;
	/**
	 * Lazily created list of books; null and empty differ, since hasNoPendingChanges tests only
	 * for null.
	 */
	private BookList pendingChanges;
	
	/**
	 * LRU cache of metadata JSON keyed by book id and weighted in characters; a miss loads the row
	 * through loadBook.
	 */
	private class MetadataCache extends LruCache<Long, CachedMetadata> {

		MetadataCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected CachedMetadata create(Long prikey) {
			return loadEntry(prikey);
		}
		
		@Override
		protected int sizeOf(Long prikey, CachedMetadata metadata) {
			return entrySize(prikey, metadata);
		}
		
		protected CachedMetadata loadEntry(Long prikey) {
			return loadBook(prikey);
		}
		
		/**
		 * Each entry weighs its JSON length plus 10, so a 1,990-character JSON uses 2,000 of the
		 * budget; a failure to read the size counts as 0.
		 */
		protected int entrySize(Long prikey, CachedMetadata entry) {
			int size;
			try {
				size = entry.getSize();
			} catch (Throwable exp) {
				return 0;
			}
			return 10 + size;
		}
		
	}
	/**
	 * Holder for one book's JSON text and its length, measured once at construction and used by
	 * MetadataCache as the entry weight.
	 */
	private class CachedMetadata {
		private String json;
		private int size;
		
		public CachedMetadata(String json) {
			this.json = json;
			this.size = json.length();
		}
		public int getSize() {
			return size;
		}
		public String getJson() {
			return json;
		}
	}

	/**
	 * Parsed user collections, collection name to list of lpaths; filled by readCollections and
	 * reset to null by notifyDbChange so the next read goes back to the file.
	 */
	private HashMap<String, ArrayList<String>> collectionsCache;

	/**
	 * Writes the collections JSON as text to the collections file in the app's files directory,
	 * replacing its contents; an IOException is logged, not thrown.
	 */
	public synchronized void writeCollections(JSONObject collections) {
		File file = new File(context.getFilesDir() + collectionsFileMonitor);
		FileWriter writer;
		try {
            writer = new FileWriter(file);
            writer.write(collections.toString());
			writer.close();
		} catch (IOException e) {
			AppUtils.logDebugException("writeCollections exception", e);
		}
	}

	/**
	 * Returns the cached map when present; otherwise reads the whole file in 1,000-character
	 * chunks and parses an object whose keys are collection names and whose values are arrays of
	 * lpaths, e.g. {"Favorites":["a.epub"]}. A missing file gives an empty map and a parse error
	 * keeps the collections read so far; either result is cached.
	 */
	public synchronized HashMap<String, ArrayList<String>> readCollections() {
	    if (collectionsCache != null)
		    return collectionsCache;
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
        File file = new File(context.getFilesDir() + collectionsFileMonitor);
        if (file.exists()) {
            try {
                FileReader fr = new FileReader(file);
                StringBuilder bufBuffer = new StringBuilder();
                char[] buffer = new char[1000];
        		int actual;
        		do {
		            actual = fr.read(buffer);
        			if (actual > 0)
        				bufBuffer.append(buffer, 0, actual);
        		} while (actual > 0);
                fr.close();
                JSONObject json = new JSONObject(bufBuffer.toString());
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String collectionName = keys.next();
                    ArrayList<String> books = new ArrayList<String>();
                    JSONArray array = json.getJSONArray(collectionName);
                    for (int i = 0; i < array.length(); i++) {
                        books.add(array.getString(i));
                    }
                    map.put(collectionName, books);
                }
            } catch (Exception e) {
				AppUtils.logDebugException("ReadUserCollections exception", e);
            }
        }
        collectionsCache = map;
        return map;
	}

    /**
     * Creates the list on first use.
     */
    public void addPendingChange(LocalBook book) {
		if (pendingChanges == null)
			pendingChanges = new BookList();
		if (book.getPath() == null || !FileManager.bookFileExists(context, book.getPath()))
		pendingChanges.add(book);
	}
	
	/**
	 * Creating the list here means hasNoPendingChanges returns false after this call even when
	 * nothing is pending.
	 */
	public BookList getPendingChanges() {
		if (pendingChanges == null)
			pendingChanges = new BookList();
		return pendingChanges;
	}
	
	/**
	 * Setting null rather than emptying the list makes hasNoPendingChanges true again.
	 */
	public void clearPendingChanges() {
		pendingChanges = null;
	}
	
	public boolean hasNoPendingChanges() {
		return pendingChanges == null;
	}
	
	/**
	 * Removes only the first entry with this id; a missing list or id changes nothing.
	 */
	public void removePendingChange(long prikey) {
		if (pendingChanges == null)
			return;
		int len = pendingChanges.size();
		for (int i = 0; i < len; i++) {
			if (pendingChanges.get(i).getPrimaryKey() == prikey) {
				pendingChanges.remove(i);
				break; 
			}
		}
		
	}
	
	/**
	 * Single listener; setListener replaces any previous one.
	 */
	private ChangeListener listener;
	/**
	 * Static, but stores the listener on the existing instance, so getInstance must have run
	 * first.
	 */
	public static void setListener(ChangeListener l) {
		BookDatabase me = peekInstance();
        me.listener = l;
	}
	

	/**
	 * An immediate notification supersedes a pending debounced one, so its timer is cancelled; the
	 * collections cache is dropped so the next read sees the file again. Exceptions, including
	 * those from the listener, are logged rather than thrown.
	 */
	public synchronized void notifyDbChange() {
		try {
			if (invalidateTimer != null) {
				invalidateTimer.cancel();
				invalidateTimer = null;
			}
			collectionsCache = null;
			
            if (listener != null)
                listener.onDbChanged();
		} catch (Throwable ex) {
			AppUtils.logDebugException("NotifyDbChange tossed exception", ex);
		}
	}

	/**
	 * Reads or reuses the collections map; true when it holds at least one collection.
	 */
	public synchronized boolean hasUserCollections() {
		return readCollections().size() > 0;
	}

	/**
	 * Distinct title first-letter keys, limited to result books while a search is active, at most
	 * 20. When title is in the settings set read by getHowGroupsAreSortedSet, the letters come in
	 * descending order.
	 */
	public String[] getTitleFirstLetters() {
		String ORDER_CLAUSE;
		if (AppSettings.getHowGroupsAreSortedSet(context).contains(
				"title")) {
			ORDER_CLAUSE = "DESC";
		} else {
			ORDER_CLAUSE = "ASC";
		}
		
		ArrayList<String> letters = new ArrayList<String>();
		String QUERY;
		if (searchActive)
			QUERY = joinWords(new String[] {
				"SELECT DISTINCT",
				"ts_first_letter",
				"FROM", 
				"Books", ",", "srTempTable",
				"WHERE",
				"id",
				"=",
				"srBookId",
				"ORDER BY",
				"ts_first_letter", ORDER_CLAUSE 
			});
		else
			QUERY = joinWords(new String[] {
					"SELECT DISTINCT",
					"ts_first_letter",
					"FROM", 
					"Books",
					"ORDER BY",
					"ts_first_letter", ORDER_CLAUSE 
				});
		explainQuery("getAllTitleFirstLetters", QUERY);
		
		SQLiteDatabase db = openWritableDb();
		
		Cursor cursor = db.rawQuery(QUERY, null);
		
		if (cursor.getCount() > 0) {
			while (!cursor.isLast() && letters.size() < 20) {
				try {
					cursor.moveToNext();
					letters.add(cursor.getString(0));
				} catch (Exception exp) {
					AppUtils.logDebugException("DB error.", exp);
				}
			}
		}
		cursor.close();
		return letters.toArray(new String[letters.size()]);
	}

	/**
	 * Distinct cat_fl keys of a category group, with the same search restriction, descending
	 * option and 20-entry cap as getTitleFirstLetters. The user collections group is answered from
	 * the collections file instead, and includeEmpty false skips empty keys.
	 */
	public String[] getFirstLettersInCategory(String categoryGroup, boolean includeEmpty) {
		if (categoryGroup.equals("userCollections")) {
			return getUserCollectionNames();
		}
		String ORDER_CLAUSE;
		if (AppSettings.getHowGroupsAreSortedSet(context).contains(categoryGroup)) {
			ORDER_CLAUSE = "DESC";
		} else {
			ORDER_CLAUSE = "ASC";
		}
		String QUERY;
		if (searchActive)
			QUERY = joinWords("SELECT DISTINCT", "cat_fl", "FROM", "Categories", ",", "cat_books_link", ",",
					"srTempTable", "WHERE", "cat_group", "= ?", "AND", "cat_id", "=", "cbl_category", "AND",
					"cbl_book", "=", "srBookId", "ORDER BY", "cat_fl", ORDER_CLAUSE);
		else
			QUERY = joinWords("SELECT DISTINCT", "cat_fl", "FROM", "Categories", "WHERE", "cat_group", "= ?",
					"ORDER BY", "cat_fl", ORDER_CLAUSE);
		explainQuery("getAllFirstLettersFor", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {categoryGroup});
		ArrayList<String> letters = new ArrayList<String>(cursor.getCount());
		if (cursor.getCount() > 0) {
			while (!cursor.isLast() && letters.size() < 20) {
				try {
					cursor.moveToNext();
					String letter = cursor.getString(0);
					if (!includeEmpty && letter.length() <= 0)
						continue;
					letters.add(letter);
				} catch (Exception exp) {
					AppUtils.logDebugException("DB error.", exp);
				}
			}
		}
		cursor.close();
		return letters.toArray(new String[letters.size()]);
	}

	/**
	 * Returns null for the user collections group or when no category has this name; if several
	 * rows share the name, the first returned wins.
	 */
	public String getFirstLetterOfCategoryItem(String categoryGroup, String categoryName) {
		if (categoryGroup.equals("userCollections"))
			return null;
		String QUERY = joinWords("SELECT ", "cat_fl", "FROM", "Categories", "WHERE", "cat_group", "= ?", "AND",
				"cat_name", "= ?");
		explainQuery("getFirstLetterOfCategoryItem", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {categoryGroup, categoryName});
		String result = null;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			result = cursor.getString(0);
		}
		cursor.close();
		return result;
	}

	/**
	 * Category names with this first-letter key and the number of links for each, in sort-key
	 * order, at most 20; during a search the counts cover only result books. User collections are
	 * matched by name prefix instead and carry null counts.
	 */
	public LinkedHashMap<String, Integer> getCategoryItemsStartingWith(String categoryGroup, String firstLetter) {
		LinkedHashMap<String, Integer> items = new LinkedHashMap<String, Integer>();
		if (categoryGroup.equals("userCollections")) {
			for (String name : getUserCollectionNamesWithPrefix(firstLetter)) {
				items.put(name, null);
			}
			return items;
		}
		String ORDER_CLAUSE;
		if (AppSettings.getHowGroupsAreSortedSet(context).contains(categoryGroup)) {
			ORDER_CLAUSE = "DESC";
		} else {
			ORDER_CLAUSE = "ASC";
		}
		String QUERY;
		if (searchActive)
			QUERY = joinWords("SELECT", "cat_name", ", COUNT(", "cbl_book", ")", "FROM", "Categories", ",",
					"cat_books_link", ",", "srTempTable", "WHERE", "cat_group", "= ? AND", "cat_fl", " = ?", "AND",
					"cat_id", "=", "cbl_category", "AND", "cbl_book", "=", "srBookId", "GROUP BY", "cat_name",
					"ORDER BY", "cat_name_sort", ORDER_CLAUSE);
		else
			QUERY = joinWords("SELECT", "cat_name", ",COUNT(", "cbl_book", ")", "FROM", "Categories", ",",
					"cat_books_link", "WHERE", "cat_group", "= ? AND", "cat_fl", " = ? AND", "cbl_category", "=",
					"cat_id", "GROUP BY", "cat_name", "ORDER BY", "cat_name_sort", ORDER_CLAUSE);
		explainQuery("getAllStartingWith", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {categoryGroup, firstLetter});
		if (cursor.getCount() > 0) {
			while (!cursor.isLast() && items.size() < 20) {
				try {
					cursor.moveToNext();
					items.put(cursor.getString(0), cursor.getInt(1));
				} catch (Exception exp) {
					AppUtils.logDebugException("DB error.", exp);
				}
			}
		}
		cursor.close();
		return items;
	}

	/**
	 * Number of category rows per first-letter key in a group; during a search only categories
	 * linked to a result book count. User collections have no such counts, so null is returned.
	 */
	public Hashtable<String, Integer> getItemCountsByFirstLetter(String categoryGroup) {
		if (categoryGroup.equals("userCollections"))
			return null;
		String QUERY;
		if (searchActive)
			QUERY = joinWords("SELECT", "cat_fl", ", COUNT(", "cat_name_sort", ")", "FROM", "Categories", "WHERE",
					"cat_group", "= ?", "AND", "cat_id", "IN", "(SELECT DISTINCT", "cbl_category", "FROM",
					"cat_books_link", ",", "srTempTable", "WHERE", "cbl_book", "=", "srBookId", ")", "GROUP BY",
					"cat_fl");
		else
			QUERY = joinWords("SELECT", "cat_fl", ", COUNT(", "cat_name_sort", ")", "FROM", "Categories", "WHERE",
					"cat_group", "= ?", "GROUP BY", "cat_fl");
		explainQuery("getCountOfItemsStartingWith", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {categoryGroup});
		Hashtable<String, Integer> counts = new Hashtable<String, Integer>(cursor.getCount());
		if (cursor.getCount() > 0) {
			while (!cursor.isLast() && counts.size() < 20) {
				try {
					cursor.moveToNext();
					counts.put(cursor.getString(0), cursor.getInt(1));
				} catch (Exception exp) {
					AppUtils.logDebugException("DB error.", exp);
				}
			}
		}
		cursor.close();
		return counts;
	}

	/**
	 * Number of distinct books per first-letter key, so a book linked to two categories under the
	 * same key counts once. Null for user collections.
	 */
	public Hashtable<String, Integer> getBookCountsByFirstLetter(String categoryGroup) {
		if (categoryGroup.equals("userCollections"))
			return null;
		String QUERY;
		if (searchActive)
			QUERY = joinWords("SELECT", "cat_fl", ", COUNT(DISTINCT", "cbl_book", ")", "FROM", "Categories", ",",
					"cat_books_link", "WHERE", "cat_group", "= ?", "AND", "cbl_category", "=", "cat_id", "AND",
					"cbl_book", "IN", "(SELECT DISTINCT", "cbl_book", "FROM", "cat_books_link", ",", "srTempTable",
					"WHERE", "cbl_book", "=", "srBookId", ")", "GROUP BY", "cat_fl");
		else
			QUERY = joinWords("SELECT", "cat_fl", ", COUNT(DISTINCT", "cbl_book", ")", "FROM", "Categories", ",",
					"cat_books_link", "WHERE", "cat_group", "= ?", "AND", "cbl_category", "=", "cat_id", "GROUP BY",
					"cat_fl");
		explainQuery("getCountsForCategoryByFirstLetters", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {categoryGroup});
		Hashtable<String, Integer> counts = new Hashtable<String, Integer>(cursor.getCount());
		if (cursor.getCount() > 0) {
			while (!cursor.isLast() && counts.size() < 20) {
				try {
					cursor.moveToNext();
					counts.put(cursor.getString(0), cursor.getInt(1));
				} catch (Exception exp) {
					AppUtils.logDebugException("DB error.", exp);
				}
			}
		}
		cursor.close();
		return counts;
	}

	/**
	 * All category names of a group with their link counts, ordered by sort key, at most 20. User
	 * collections and the is-read group are built without counts; the is-read group lists the
	 * localized yes and no texts, preceded by an empty name when includeEmpty is set.
	 */
	public LinkedHashMap<String, Integer> getAllItemsInCategory(String categoryGroup, boolean includeEmpty) {
		LinkedHashMap<String, Integer> items = new LinkedHashMap<String, Integer>();
		if (categoryGroup.equals("userCollections")) {
			for (String name : getAllUserCollectionNames()) {
				items.put(name, null);
			}
			return items;
		}
		if (categoryGroup.equals(context.getString(R.string.internalKeyIsRead))) {
			String[] names;
			if (includeEmpty)
				names = new String[] {"", yesText(), noText()};
			else
				names = new String[] {yesText(), noText()};
			for (String name : names) {
				items.put(name, null);
			}
			return items;
		}
		String ORDER_CLAUSE;
		if (AppSettings.getHowGroupsAreSortedSet(context).contains(categoryGroup)) {
			ORDER_CLAUSE = "DESC";
		} else {
			ORDER_CLAUSE = "ASC";
		}
		String QUERY;
		if (searchActive)
			QUERY = joinWords("SELECT", "cat_name", ", COUNT(", "cbl_book", ")", "FROM", "Categories", ",",
					"cat_books_link", ",", "srTempTable", "WHERE", "cat_group", "= ?", "AND", "cat_id", "=",
					"cbl_category", "AND", "cbl_book", "=", "srBookId", "GROUP BY", "cat_name", "ORDER BY",
					"cat_name_sort", ORDER_CLAUSE);
		else
			QUERY = joinWords("SELECT", "cat_name", ", COUNT(", "cbl_book", ")", "FROM", "Categories", ",",
					"cat_books_link", "WHERE", "cat_group", "=?", "AND", "cbl_category", "=", "cat_id", "GROUP BY",
					"cat_name", "ORDER BY", "cat_name_sort", ORDER_CLAUSE);
		explainQuery("getAllItemsInCategory", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {categoryGroup});
		if (cursor.getCount() > 0) {
			// moveToNext is the loop test here, so an empty-name row skipped by continue still
			// advances the cursor; the loop ends after the last row or once 20 names are stored.
			while (cursor.moveToNext() && items.size() < 20) {
				try {
					String name = cursor.getString(0);
					if (!includeEmpty && name.length() <= 0)
						continue;
					items.put(name, cursor.getInt(1));
				} catch (Exception exp) {
					AppUtils.logDebugException("DB error.", exp);
				}
			}
		}
		cursor.close();
		return items;
	}

	// Returns the books in the cursor, or when cursorOnly is false, all other books.
	private BookList collectBooks(Cursor cursor, boolean cursorOnly) {
		// seenIds bounds the loop by distinct ids, so repeated rows do not count toward the 20. In
		// the complement case the candidates come from getAllBookIds, itself at most 20 books in
		// sort order, so the complement is taken within those.
		ArrayList<Long> ids = new ArrayList<Long>();
		HashSet<Long> seenIds = new HashSet<Long>();
		if (cursor.getCount() > 0) {
			while (!cursor.isLast() && seenIds.size() < 20) {
				try {
					cursor.moveToNext();
					long prikey = cursor.getLong(0);
					seenIds.add(prikey);
					ids.add(prikey);
				} catch (Exception exp) {
					AppUtils.logDebugException("DB error.", exp);
				}
			}
		}
		cursor.close();
		if (!cursorOnly) {
			ids = getAllBookIds();
			ids.removeAll(seenIds);
		}
		BookList result = new BookList(ids.size());
		for (Long id : ids) {
			long prikey = id;
			result.add(new LocalBook(prikey));
		}
		return result;
	}

	/**
	 * Books linked to any category of the group, each once, in SortRules order; includeEmpty false
	 * drops links to empty-name categories. The is-read group has no category rows and is answered
	 * from the is_read column.
	 */
	public BookList getBooksInCategoryGroup(String categoryGroup, boolean includeEmpty) {
		if (categoryGroup.equals(context.getString(R.string.internalKeyIsRead))) {
			return getBooksWithIsRead(includeEmpty);
		}
		String EMPTY_CLAUSE;
		if (includeEmpty)
			EMPTY_CLAUSE = "";
		else
			EMPTY_CLAUSE = " '' != cat_name AND ";
		String QUERY;
		if (searchActive)
			QUERY = joinWords("SELECT DISTINCT", "id", "FROM ", "Categories", ",", "Books", ",", "cat_books_link", ",",
					"srTempTable", "WHERE", "cat_group", "=? AND", EMPTY_CLAUSE, "cbl_category", "=", "cat_id", "AND",
					"id", "=", "cbl_book", "AND", "id", "=", "srBookId", "ORDER BY",
					SortRules.getInstance().getSortOrderClause(context));
		else
			QUERY = joinWords("SELECT DISTINCT", "id", "FROM ", "Categories", ",", "Books", ",", "cat_books_link",
					"WHERE", "cat_group", "=? AND", EMPTY_CLAUSE, "cbl_category", "=", "cat_id", "AND", "id", "=",
					"cbl_book", "ORDER BY", SortRules.getInstance().getSortOrderClause(context));
		explainQuery("getAllBooks", QUERY);
		SQLiteDatabase db = openWritableDb();
		return collectBooks(db.rawQuery(QUERY, new String[] {categoryGroup}), true);
	}

	/**
	 * Maps a read-state name onto is_read: an empty name selects NULL, the localized yes text in
	 * any case selects 1 and any other name 0. With cursorOnly false collectBooks returns the
	 * complement instead.
	 */
	public BookList getReadBooksByName(String readState, boolean cursorOnly) {
		SQLiteDatabase db = openWritableDb();
		String QUERY;
		Cursor cursor;
		if (readState.length() == 0) {
			if (searchActive)
				QUERY = joinWords("SELECT", "id", "FROM ", "Books", ",", "srTempTable", "WHERE", "is_read", "IS NULL",
						"AND", "id", "=", "srBookId", "ORDER BY", SortRules.getInstance().getSortOrderClause(context));
			else
				QUERY = joinWords("SELECT", "id", "FROM ", "Books", "WHERE", "is_read", "IS NULL", "ORDER BY",
						SortRules.getInstance().getSortOrderClause(context));
			cursor = db.rawQuery(QUERY, null);
		} else {
			if (searchActive)
				QUERY = joinWords("SELECT", "id", "FROM ", "Books", ",", "srTempTable", "WHERE", "is_read", "=?", "AND",
						"id", "=", "srBookId", "ORDER BY", SortRules.getInstance().getSortOrderClause(context));
			else
				QUERY = joinWords("SELECT", "id", "FROM ", "Books", "WHERE", "is_read", "=?", "ORDER BY",
						SortRules.getInstance().getSortOrderClause(context));
			cursor = db.rawQuery(QUERY, new String[] {readState.equalsIgnoreCase(yesText()) ? "1" : "0"});
		}
		explainQuery("getReadBooks", QUERY);
		return collectBooks(cursor, cursorOnly);
	}

	/**
	 * WHERE 1 matches every row, so includeUnset returns all books, otherwise only those with a
	 * known read state.
	 */
	public BookList getBooksWithIsRead(boolean includeUnset) {
		String WHERE_CLAUSE;
		if (includeUnset)
			WHERE_CLAUSE = "1";
		else
			WHERE_CLAUSE = "is_read IS NOT NULL";
		SQLiteDatabase db = openWritableDb();
		String QUERY;
		if (searchActive)
			QUERY = joinWords("SELECT", "id", "FROM ", "Books", ",", "srTempTable", "WHERE", WHERE_CLAUSE, "AND", "id",
					"=", "srBookId", "ORDER BY", SortRules.getInstance().getSortOrderClause(context));
		else
			QUERY = joinWords("SELECT", "id", "FROM ", "Books", "WHERE", WHERE_CLAUSE, "ORDER BY",
					SortRules.getInstance().getSortOrderClause(context));
		Cursor cursor = db.rawQuery(QUERY, null);
		explainQuery("getReadBooks", QUERY);
		return collectBooks(cursor, true);
	}


	/**
	 * Books linked to one named category, limited to search results when active. User collections
	 * and the is-read group go to their own lookups; for collections cursorOnly has no effect.
	 */
	public BookList getBooksInCategory(String categoryGroup, String categoryName, boolean cursorOnly) {
		if (categoryGroup.equals("userCollections")) {
			return getBooksInUserCollection(categoryName);
		}
		if (categoryGroup.equals(context.getString(R.string.internalKeyIsRead))) {
			return getReadBooksByName(categoryName, cursorOnly);
		}
		String QUERY;
		if (searchActive)
			QUERY = joinWords(new String[] {"SELECT",
			"id",
			"FROM ",
			"Categories", ",",
			"Books", ",",
			"cat_books_link", ",",
			"srTempTable",
			"WHERE",
			"cat_group",
			"=? AND",
			"cat_name",
			"=? AND ",
			"cbl_category",
			"=",
			"cat_id",
			"AND",
			"id",
			"=",
			"cbl_book",
			"AND", 
			"id",
			"=",
			"srBookId",
			"ORDER BY",
			SortRules.getInstance().getSortOrderClause(context)
			});
		else
			QUERY = joinWords(new String[] {"SELECT",
			"id",
			"FROM ",
			"Categories", ",",
			"Books", ",",
			"cat_books_link",
			"WHERE",
			"cat_group",
			"=? AND",
			"cat_name",
			"=? AND ",
			"cbl_category",
			"=",
			"cat_id",
			"AND",
			"id",
			"=",
			"cbl_book",
			"ORDER BY",
			SortRules.getInstance().getSortOrderClause(context)
			});			
			
		explainQuery("getAllBooks", QUERY);
		SQLiteDatabase db = openWritableDb();
		return collectBooks(db.rawQuery(QUERY, new String[] {categoryGroup, categoryName}), cursorOnly);
	}
	

	/**
	 * Books in any category of the group whose first-letter key equals nameKey; DISTINCT keeps a
	 * book linked to several such categories from appearing twice, and a positive limit adds a
	 * LIMIT clause. For user collections nameKey is taken as a collection name.
	 */
	public BookList getBooksByFirstLetterInCategory(String categoryGroup, String nameKey, int limit, boolean cursorOnly) {
		if (categoryGroup.equals("userCollections")) {
			return getBooksInUserCollection(nameKey);
		}
		String LIMIT_CLAUSE = "";
		if (limit > 0)
			LIMIT_CLAUSE = " LIMIT " + Integer.toString(limit);

		String QUERY;	
		if (searchActive)
			QUERY = joinWords(new String[] {"SELECT DISTINCT",
				"id",
				"FROM ",
				"Categories", ",",
				"Books", ",",
				"cat_books_link", ",",
				"srTempTable",
				"WHERE",
				"cat_group",
				"=? AND",
				"cat_fl",
				"=? AND ",
				"cbl_category",
				"=",
				"cat_id",
				"AND",
				"id",
				"=",
				"cbl_book",
				"AND", 
				"id",
				"=",
				"srBookId",
				"ORDER BY",
				SortRules.getInstance().getSortOrderClause(context), LIMIT_CLAUSE
			});
		else {			
			QUERY = joinWords(new String[] {"SELECT DISTINCT",
				"id",
				"FROM ",
				"Categories", ",",
				"Books", ",",
				"cat_books_link",
				"WHERE",
				"cat_group",
				"=? AND",
				"cat_fl",
				"=? AND ",
				"cbl_category",
				"=",
				"cat_id",
				"AND",
				"id",
				"=",
				"cbl_book",
				"ORDER BY",
				SortRules.getInstance().getSortOrderClause(context), LIMIT_CLAUSE
			});
		}
		explainQuery("getAllBooksStartingWith", QUERY);
		SQLiteDatabase db = openWritableDb();		
		
		return collectBooks(db.rawQuery(QUERY, new String[] {categoryGroup, nameKey}), cursorOnly);
	}
	

	/**
	 * Books linked to the tags category with exactly this name, with no search restriction and no
	 * sort order.
	 */
	public BookList getBooksWithTag(String tagName) {
		String QUERY = joinWords(new String[] {"SELECT",
			"id",
			"FROM ",
			"Categories", ",",
			"Books", ",",
			"cat_books_link",
			"WHERE",
			"cat_group",
			"=? AND",
			"cat_name",
			"=? AND ",
			"cbl_category",
			"=",
			"cat_id",
			"AND",
			"id",
			"=",
			"cbl_book"
		});
		explainQuery("getNewsToDelete", QUERY);

		SQLiteDatabase db = openWritableDb();
		Cursor cursor = db.rawQuery(QUERY, new String[] {"tags", tagName});
		return collectBooks(cursor, true);
	}

	/**
	 * Collection names passed through IndexLetters.indexGroups and then sorted by Collation,
	 * returned as the first letters of the user collections group.
	 */
	private String[] getUserCollectionNames() {
		HashMap<String, ArrayList<String>> collections = readCollections();
		ArrayList<String> names = new ArrayList<String>();
		for (String key : collections.keySet()) {
			names.add(key);
		}
		return Collation.sortToArray(IndexLetters.indexGroups(names));
	}

    /**
     * Collection names starting with prefix, compared case-sensitively, sorted by Collation.
     */
    private String[] getUserCollectionNamesWithPrefix(String prefix) {
        HashMap<String, ArrayList<String>> collections = readCollections();
        ArrayList<String> names = new ArrayList<String>();
        for (String key : collections.keySet()) {
            if (key.startsWith(prefix))
                names.add(key);
        }
        return Collation.sortToArray(names);
    }

    private String[] getAllUserCollectionNames() {
		HashMap<String, ArrayList<String>> collections = readCollections();
		ArrayList<String> names = new ArrayList<String>();
		for (String key : collections.keySet()) {
			names.add(key);
		}
		return Collation.sortToArray(names);
	}

	
	/**
	 * Resolves each stored lpath to a row, skipping paths no longer in the database; an unknown
	 * collection gives an empty list.
	 */
	private BookList getBooksInUserCollection(String collectionName) {
		HashMap<String, ArrayList<String>> collections = readCollections();
		if (!collections.containsKey(collectionName))
			return new BookList();
		ArrayList<String> lpaths = collections.get(collectionName);
		BookList result = new BookList();
		for (String lpath : lpaths) {
			long priKey = getPriKeyByLpath(lpath);
			if (priKey < 0)
				continue;
			result.add(new LocalBook(priKey));
		}
		return result;
	}
	
    /**
     * Simple search: the input is split on single spaces and each non-empty term must match, as a
     * %term% LIKE pattern, either title_sort (when title is among the configured fields) or the
     * name of a linked category in one of the other configured groups. Per-term id sets are
     * intersected, so ring tolkien returns books matching both terms; input with no terms gives an
     * empty list.
     */
    public BookList searchBooks(String whatString) {
        BookList books = new BookList();
        String[] criteria = whatString.split(" ");

		ArrayList<String> listFragments = AppSettings.getFieldsInSimpleSearch(context);
		boolean hasTitle = listFragments.contains("title");
		// Title is matched against the Books column rather than a category group, so it is taken
		// out of the group list.
		listFragments.remove("title");
		ArrayList<String> quotedList = new ArrayList<String>();
		for (String item : listFragments) {
			// Group names are inlined into the SQL as quoted literals, not bound parameters.
			quotedList.add("'" + item + "'");
		}
		String columnsClause = TextUtils.join(",", quotedList);
	
        HashSet<Long> criterionResults;
        HashSet<Long> results = null;

        String QUERY = joinWords(new String[] {"SELECT",
                "id",
                ",",
                "title_sort",
                "FROM",
                "Books",
                "WHERE",
				hasTitle ? " title_sort LIKE ? OR " : "",
                "EXISTS (",
                "SELECT",
                "cat_name",
                "FROM",
                "Categories",
                ",",
                "cat_books_link",
                "WHERE (",
                "cat_group",
                "in (",
                columnsClause,
                ") AND",
                "cat_name",
                "LIKE ?",
                "AND",
                "cbl_category",
                "=",
                "cat_id",
                "AND",
				"cbl_book",
				"=",
				"id",
				")",
				")"});

        SQLiteDatabase db = openWritableDb();
        for (String criterion : criteria) {
            criterion = criterion.trim();
            if (criterion.length() == 0)
                continue;

            String param = "%" + criterion + "%";
            Cursor cursor;
            // Parameters follow the placeholder order: the title pattern first when present, then
            // the category-name pattern.
            if (hasTitle)
                cursor = db.rawQuery(QUERY, new String[] {param, param});
            else
                cursor = db.rawQuery(QUERY, new String[] {param});

            criterionResults = new HashSet<Long>();
            if (cursor.getCount() > 0) {
                while (!cursor.isLast()) {
                    try {
                        cursor.moveToNext();
                        criterionResults.add(cursor.getLong(0));
                    } catch (Exception exp) {
                        AppUtils.logDebugException("DB error.", exp);
                    }
                }
            }
            cursor.close();

            // The first term seeds the set and later terms narrow it; results stays null only when
            // every term was empty.
            if (results == null)
                results = criterionResults;
            else
                results.retainAll(criterionResults);
        }

        if (results != null) {
            for (long idx : results) {
                books.add(new LocalBook(idx));
            }
        }
        return books;
    }

	/**
	 * Replaces srTempTable with the distinct ids of the given books and marks the search active,
	 * even for an empty list; null goes to clearSearchResults.
	 */
	public void setSearchResults(BookList results) {
		if (results == null) {
			clearSearchResults();
			return;
		}
		AppUtils.logAtLevelFormatted(11, "DB: setting search results: length=%d", results.size());
		String DROP_TEMP_TABLE = joinWords(new String[] {"DROP TABLE IF EXISTS", 
			"srTempTable"});
		SQLiteDatabase db = openWritableDb();
		db.execSQL(DROP_TEMP_TABLE);
		
		// Created as an ordinary table, so it lives in the database file and the constructor can
		// restore searchActive from it after a restart.
		String CREATE_TEMP_TABLE = joinWords(new String[] {"CREATE TABLE", 
				"srTempTable",
				"(",
				"srBookId",
				"INTEGER PRIMARY KEY)"
				});
		db.execSQL(CREATE_TEMP_TABLE);
		
		String INSERT_INTO_TEMP_TABLE = joinWords(new String[] {"INSERT INTO", 
				"srTempTable", "VALUES (?)"});
		long bookId;
		
		db.beginTransaction();
		// Duplicates are skipped because srBookId is the primary key and a second insert of the
		// same id would fail.
		HashSet<Long> seenIds = new HashSet<Long>();
		for (LocalBook book : results) {
			bookId = book.getPrimaryKey();
			if (seenIds.contains(bookId))
				continue;
			seenIds.add(bookId);
			db.execSQL(INSERT_INTO_TEMP_TABLE, new String[] {Long.toString(book.getPrimaryKey())});
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		
		searchActive = true;
	}
	
	/**
	 * setSearchResults with an empty list recreates the table and sets searchActive true, so the
	 * flag must be cleared after it.
	 */
	public void clearSearchResults() {
		AppUtils.logAtLevel(11, "DB: clearing search results");
		setSearchResults(new BookList());
		searchActive = false;
	}
	
	/**
	 * Active exactly when srTempTable has rows; the constructor runs this to restore the flag.
	 */
	public boolean refreshSearchActive() {
		searchActive = countSearchResults() > 0;
		return searchActive;
	}
	
	/**
	 * Row count of srTempTable, or 0 when the query fails, as when the table does not exist yet.
	 */
	public int countSearchResults() {
		SQLiteDatabase db = openWritableDb();
		try {
			return (int)DatabaseUtils.queryNumEntries(db, "srTempTable");
		} catch (Throwable exp) {
			return 0;
		}
	}

    /**
     * The group key that the category methods check to route requests to the collections file.
     */
    public String getUserCollectionsKey() {
        return "userCollections";
    }
}
