/*
 * Supplies the auto-connection log's settings to AsyncLogWriter: a time-only timestamp format, its
 * own log file name with a temporary name beside it, and lengths of 20000 and 10000.
 */
package com.torbeto.cclibrary;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;

public class AutoConnectionLog extends AsyncLogWriter {
    /**
     * Hours, minutes and seconds only, with no date part; getDateFormat returns this one instance
     * on every call.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    @SuppressLint("SimpleDateFormat")
    public AutoConnectionLog(Context context) {
        super(context);
    }

    @Override
    protected SimpleDateFormat getDateFormat() {
        return timeFormat;
    }

    @Override
    protected String getLogFileName() {
        return "calibre.companion.auto_connection.log.txt";
    }

    @Override
    protected String getTruncatedFileName() {
        return "calibre.companion.auto_connection.log.txt.tmp";
    }

    @Override
    protected int getMaxLength() {
        return 20000;
    }

    @Override
    protected int getTruncatedLength() {
        return 10000;
    }
}
