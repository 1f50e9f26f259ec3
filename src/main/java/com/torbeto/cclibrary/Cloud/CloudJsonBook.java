/*
 * A JsonBook whose formats come from the "__formats__" key of its JSON, or an empty string when
 * that key is absent.
 */
package com.torbeto.cclibrary.Cloud;

import org.json.JSONObject;

import com.torbeto.cclibrary.LocalData.book.JsonBook;

public class CloudJsonBook extends JsonBook {

	public CloudJsonBook(JSONObject objectJson) {
		super(objectJson);
	}

	@Override
	public String getFormats() {
		return json.optString("__formats__", "");
	}
}
