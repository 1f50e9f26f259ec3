package com.torbeto.cclibrary.LocalData.book;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Converts JSON arrays of strings (authors, column values, extensions) to Java arrays and lists.
 */
public class JsonArrays {

	public static String[] toStringArray(JSONArray array) {
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.optString(i);
		}
		return result;
	}

	public static ArrayList<String> toStrings(JSONArray array) {
		ArrayList<String> result = new ArrayList<String>(array.length());
		for (int i = 0; i < array.length(); i++) {
			result.add(array.optString(i));
		}
		return result;
	}
}
