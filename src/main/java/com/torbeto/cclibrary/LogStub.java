package com.torbeto.cclibrary;

import android.app.Activity;

/**
 * MainActivity.onResume calls attach(this). Nothing is known that must happen there: the logs
 * (CrashLogger) are set up once in CCApplication and need no activity. So attach does nothing;
 * the class only exists for that call.
 */
public class LogStub {

	public static void attach(Activity activity) {
	}
}
