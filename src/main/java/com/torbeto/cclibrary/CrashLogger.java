package com.torbeto.cclibrary;

import android.content.Context;

import java.io.File;

/**
 * The app's log files: the debug log (DebugLogWriter) and the automatic connection log
 * (AutoConnectionLog). Messages are routed to one of them by their LogType. Until init() has run
 * logging is off: messages are dropped and getLogFile returns null.
 */
public class CrashLogger {

	public enum LogType {
		DEBUG_LOG,
		CONNECTION_LOG
	}

	private static AsyncLogWriter debugLog;
	private static AsyncLogWriter connectionLog;

	public static synchronized void init(Context context) {
		if (debugLog == null) {
			debugLog = new DebugLogWriter(context);
			connectionLog = new AutoConnectionLog(context);
		}
	}

	private static synchronized AsyncLogWriter getWriter(LogType type) {
		return type == LogType.CONNECTION_LOG ? connectionLog : debugLog;
	}

	public static void log(LogType type, String msg, Throwable e) {
		AsyncLogWriter writer = getWriter(type);
		if (writer != null) {
			writer.log(msg, e);
		}
	}

	public static void flush() {
		for (LogType type : LogType.values()) {
			AsyncLogWriter writer = getWriter(type);
			if (writer != null) {
				writer.flush();
			}
		}
	}

	public static File getLogFile(LogType type) {
		AsyncLogWriter writer = getWriter(type);
		if (writer == null) {
			return null;
		}
		// Lines still queued are written first, so the file is complete when it is read or sent.
		writer.flush();
		return writer.getLogFile();
	}

	public static void clearLog(LogType type) {
		AsyncLogWriter writer = getWriter(type);
		if (writer != null) {
			writer.clear();
		}
	}
}
