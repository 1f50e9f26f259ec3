/*
 * Provides the metadata for one book stored in the local database, identified by its primary key.
 * The JSON comes from BookDatabase.peekInstance() on first use and is held in a soft reference, so
 * it is fetched again after the reference is cleared. Path, uuid and last-modified values given to
 * the constructor are used first, and null ones are filled from the JSON. The read flag comes from
 * the constructor or from the database depending on which constructor was used. The four date
 * getters ask the database on every call.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.content.Context;

import com.torbeto.cclibrary.AppUtils;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

public class LocalBook extends BookMetadata {
	protected long primaryKey;
	private boolean storedFlag;
	private Boolean stored;
	private String lastModified;
	private String path;
	private String extension;
	private String uuid;
	private SoftReference<JSONObject> jsonCache;
	
	public LocalBook(long primaryKey, String lastModified, String path, String uuid, Boolean stored) {
		this.primaryKey = primaryKey;
		this.lastModified = lastModified;
        
      this.path = path;
      if (path != null) {
          try {
              // The extension keeps its leading dot, for example ".epub". A path without a dot
              // makes substring(-1) throw, which is logged and leaves "". A null path leaves
              // extension null.
              extension = path.substring(path.lastIndexOf('.'));
          } catch (Throwable t) {
              AppUtils.logFormatted("Book constructor: exception processing extension %s", t.toString());
              try {
                  AppUtils.logFormatted("Book constructor: prikey %d, lpath %s has no extension", primaryKey, path);
              } catch (Throwable innerT2) {
                  AppUtils.logDebugException("Book constructor: exception printing extension log message", innerT2);
              }
              extension = "";
          }
      }
		this.uuid = uuid;
		this.stored = stored;
		// The full constructor keeps stored as given, even null. The shorter constructors clear
		// storedFlag, so getIsRead asks the database on every call.
		this.storedFlag = true;
		this.jsonCache = new SoftReference<JSONObject>(null);
	}
	
	public LocalBook(long primaryKey) {
		this(primaryKey, null, null, null, null);
		this.storedFlag = false;
	}
	
	public LocalBook(long primaryKey, String path) {
		this(primaryKey, null, path, null, null);
		this.storedFlag = false;
	}

	@Override
	public JSONObject getMetadata() {
		JSONObject result = jsonCache.get();
		if (result == null) {
			result = BookDatabase.peekInstance().getCachedMetadata(primaryKey);
			// A missing record gives a new empty object that is not cached, so each later call
			// asks the database again.
			if (result == null) {
				result = new JSONObject();
				AppUtils.logFormatted("Book with prikey %d has no JSON metadata", primaryKey);
			} else {
				jsonCache = new SoftReference<JSONObject>(result);
			}
		}
		return result;
	}

	public long getPrimaryKey() {
		return this.primaryKey;
	}

	@Override
	public Boolean getIsRead() {
		if (!this.storedFlag) {
			this.stored = BookDatabase.peekInstance().getIsRead(primaryKey);
		}
		return stored;
	}
	
	@Override
	public String getFormats() {
		return "";
	}

	public String getLastModified() {
		// After the first call the value from last_modified is kept, or "" if it is absent, so
		// later metadata changes are not seen.
		if (lastModified == null) {
			final JSONObject metadata = getMetadata();
			this.lastModified = metadata.optString("last_modified", "");
		}
		return this.lastModified;
	}

	@Override
	public String getPath() {
		// A path given to the constructor takes precedence over lpath in the metadata.
		if (this.path != null) {
			return this.path;
		}
		final JSONObject metadata = getMetadata();
		return metadata.optString("lpath", "error");
	}

	@Override
	public String getUuid() {
		if (this.uuid == null) {
			final JSONObject metadata = getMetadata();
			this.uuid = metadata.optString("uuid", "error");
		}
		return this.uuid;
	}
	
	public String getExtension() {
		return this.extension;
	}

	/**
	 * "calibre" when the metadata carries calibre's book id (application_id), as it does for books
	 * sent by calibre or downloaded from a calibre library; null for a book the app only found on
	 * the device, whose metadata was read from the file itself.
	 */
	public String getSourceType() {
		return "-1".equals(getApplicationId()) ? null : "calibre";
	}

	@Override
	public String getFilePath(Context context) {
		final String lpath = getPath();
		final String ext = lpath.substring(lpath.lastIndexOf('.') + 1);
		return FileManager.getFolderFor(context, ext) + lpath;
	}

	@Override
	public String getDateChanged() {
		return BookDatabase.peekInstance().getDateChanged(this.primaryKey);
	}

	@Override
	public String getDateAddedToCc() {
		return BookDatabase.peekInstance().getDateAddedToCc(this.primaryKey);
	}

	@Override
	public String getLastReadDate() {
		return BookDatabase.peekInstance().getLastReadDate(this.primaryKey);
	}

	@Override
	public String getDateAccessed() {
		return BookDatabase.peekInstance().getDateAccessed(this.primaryKey);
	}
}
