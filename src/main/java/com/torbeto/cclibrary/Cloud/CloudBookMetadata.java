/*
 * Supplies a cloud book's metadata JSON, fetched through BookMetadataJson by primary key. The
 * result is held in a soft reference, so memory pressure can drop it and the next call fetches it
 * again.
 */
package com.torbeto.cclibrary.Cloud;

import java.lang.ref.SoftReference;

import org.json.JSONObject;

import com.torbeto.cclibrary.LocalData.book.LocalBook;

public class CloudBookMetadata extends LocalBook {
	private SoftReference<JSONObject> metadataCache;
	
	public CloudBookMetadata(int bookId) {
		super(bookId);
	}
	
	@Override
	public JSONObject getMetadata() {
	    // A missing or cleared reference falls through to a fresh fetch, which throws
	    // IllegalStateException when no metadata comes back.
	    if (metadataCache != null) {
            final JSONObject cachedMetadata = metadataCache.get();
            if (cachedMetadata != null) {
                return cachedMetadata;
            }
        }
        final JSONObject metadata = BookMetadataJson.getBookMetadata((int)primaryKey, false, false);
        if (metadata == null) {
            throw new IllegalStateException("no metadata for cloud book");
        }
        metadataCache = new SoftReference<JSONObject>(metadata);
        return metadata;
    }
}
