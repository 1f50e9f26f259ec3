/*
 * A BookMetadata backed by a JSONObject: the metadata and the formats value come from that object.
 * Every path and date getter returns an empty string, and the read flag is null.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.content.Context;

import org.json.JSONObject;

public class JsonBook extends BookMetadata {
    protected JSONObject json;

    public JsonBook(JSONObject json) {
        this.json = json;
    }
    
    @Override
    public JSONObject getMetadata() {
        return json;
    }

    @Override
    public String getFormats() {
        // Reads the "__formats__" key and falls back to "" when it is absent.
        return json.optString("__formats__", "");
    }

    @Override
    public String getFilePath(Context context) {
        return "";
    }

    @Override
    public Boolean getIsRead() {
        // Returns null rather than false, so callers must check before unboxing the read flag.
        return null;
    }

    @Override
    public String getPath() {
        return "";
    }

    @Override
    public String getDateChanged() {
        return "";
    }

    @Override
    public String getDateAddedToCc() {
        return "";
    }

    @Override
    public String getLastReadDate() {
        return "";
    }

    @Override
    public String getDateAccessed() {
        return "";
    }
}
