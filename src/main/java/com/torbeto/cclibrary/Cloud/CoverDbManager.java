/*
 * Keeps cover thumbnails in a SQLite table keyed by cloud book id, one row per book holding the
 * image bytes and the time they were saved. A single lazily created instance lives under the
 * current provider's local library directory. getInstance returns null when creation fails, and
 * closeInstance drops the instance so the next call opens a new one. Every query method is
 * synchronized on the instance, so cover tasks and list binds use the database one at a time.
 */
package com.torbeto.cclibrary.Cloud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class CoverDbManager extends SQLiteOpenHelper {

  private static CoverDbManager instance = null;
  Context context;
  
  /**
   * Returns outputDir/cover_db and logs that path at level 14.
   */
  public static File getCoverDbFile(File outputDir) {
	  AppUtils.logAtLevelFormatted(14,
			  "cover db location: %s", new File(outputDir, "cover_db").getPath());
	  return new File(outputDir, "cover_db");
  }
	
  public static synchronized CoverDbManager getInstance() {
	  try {
		  if (instance != null) {
			  return instance;
		  }
		  // getDatabase opens the file right away, so open errors are caught and logged here
		  // instead of surfacing at the first query.
		  instance = new CoverDbManager(CCApplication.getAppContext(), 
				  getCoverDbFile(BaseCloudAPI.getCurrentProvider().getLocalLibraryPath()));
		  instance.getDatabase();
	  } catch (Throwable t) {
		  AppUtils.logDebugException("failed to create cover database", t);
		  instance = null;
	  }
	  
	  return instance;
  }
  
  public static synchronized void closeInstance() {
	  if (instance != null) {
		  instance.close();
		  instance = null;
	  }
  }

  /**
   * Opens the file "cover_db" inside the given directory at schema version 1; onUpgrade runs only
   * if that number is raised.
   */
  private CoverDbManager(Context context, File webAppDir) throws IOException {
    super(context, new File(webAppDir, "cover_db").getCanonicalPath(),
            null, 1);
    this.context = context;
  }

  public synchronized SQLiteDatabase getDatabase() {
      return getReadableDatabase();
  }

  class CoverRecord {
	  byte[] coverBytes;
	  long modTime;
	  
	  public CoverRecord(byte[] coverBytes, long modTime) {
		  this.coverBytes = coverBytes;
		  this.modTime = modTime;
	  }
  }
  
  @Override
  public void onCreate(SQLiteDatabase db) {
    // onCreate runs only when the database file is new.
    db.execSQL("DROP TABLE IF EXISTS coverdata");
    db.execSQL("CREATE TABLE IF NOT EXISTS coverdata " +
    		"(priKey INTEGER PRIMARY KEY AUTOINCREMENT," +
    		"bookId integer UNIQUE, " +
    		"lastModTime INTEGER, " +
    		"coverBytes BLOB)");
    db.execSQL("DROP INDEX IF EXISTS bookidIndex;");
    db.execSQL("CREATE INDEX IF NOT EXISTS bookidIndex ON coverdata (bookId);");
  }

  /**
   * Each fragment is prefixed with a space, so ("SELECT a", "FROM t") becomes " SELECT a FROM t".
   */
  private String joinSql(String ...args) {
	  // readability wrapper for joining sql fragments
	  StringBuilder sb = new StringBuilder();
	  for (String arg: args) {
		  sb.append(" ").append(arg);
	  }
	  return sb.toString();
  }
  
  public synchronized CoverRecord getCover(int bookId) {
	  SQLiteDatabase db = getDatabase();
	  String[] values = new String[] {Integer.toString(bookId)};
	  Cursor results = db.rawQuery(joinSql(
			  "SELECT lastModTime, coverBytes", 
			  "FROM coverdata", 
			  "WHERE bookId=?"), values);
	  CoverRecord cr = null;
	  // Because bookId is unique, the query returns zero or one row, and the method returns null
	  // when there is none.
	  if (results.getCount() == 1) {
		  results.moveToNext();
		  // Column 0 is lastModTime and column 1 is coverBytes, following the SELECT order.
		  cr = new CoverRecord(results.getBlob(1), results.getLong(0));
	  }
	  results.close();
	  return cr;
  }
  
  public synchronized void saveCover(int bookId, byte[] coverBytes, long lastModTime) {
	  SQLiteDatabase db = getDatabase();
	  ContentValues values = new ContentValues();
	  values.put("bookId", bookId);
	  // Null bytes are stored as SQL NULL. getCover then returns a record whose coverBytes is
	  // null, which CloudAdapter treats the same as no record.
	  if (coverBytes == null) {
		  values.putNull("coverBytes");
	  } else {
		  values.put("coverBytes", coverBytes);
	  }
  	  values.put("lastModTime", lastModTime);
	  // CONFLICT_REPLACE removes any existing row for the same bookId before inserting this one.
	  db.insertWithOnConflict("coverdata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
  }
  
  /**
   * 
   * @param duration	age in ms. Covers that haven't been updated in the last
   * 					[duration] ms will be deleted
   * @return number of deleted covers
   */
  public synchronized int deleteExpired(long duration) {
	  long now = System.currentTimeMillis();
	  // With now = 1,000,000,000 and duration = 43,200,000, the cutoff is 956,800,000, and rows
	  // saved before that time are removed.
	  long oldestLiveCover = now - duration;
	  joinSql("DELETE FROM coverData", 
			  "WHERE lastModTime <", Long.toString(oldestLiveCover));
	  // SQLite matches table names without regard to case, so "coverData" refers to the coverdata
	  // table.
	  int deleted = getDatabase().delete("coverData", "lastModTime < ?", 
			  new String[]{Long.toString(oldestLiveCover)});
	  AppUtils.logFormatted("coverDbManager: expired %d covers at %s", deleted,
			  new Date(now).toString());
	  return deleted;
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}
