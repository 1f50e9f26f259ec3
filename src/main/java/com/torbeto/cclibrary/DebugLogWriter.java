/*
 * Supplies AsyncLogWriter with the debug log's settings: its file name and temporary file name, a
 * millisecond timestamp format, and lengths of 500000 for the maximum and 250000 for the truncated
 * size.
 */
package com.torbeto.cclibrary;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;

public class DebugLogWriter extends AsyncLogWriter {

	@SuppressLint("SimpleDateFormat")
	public DebugLogWriter(Context context) {
		super(context);
	}

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	protected SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	@Override
	protected String getLogFileName() {
		return "calibre.companion.debug.log.txt";
	}

	@Override
	protected String getTruncatedFileName() {
		return "calibre.companion.debug.log.txt.tmp";
	}
	
	@Override
	protected int getMaxLength() {
		return 500000;
	}
	
	@Override
	protected int getTruncatedLength() {
		return 250000;
	}
}
