/*
 * Robolectric tests of the app's two logs. The debug log is opened at start-up and sent from
 * settings as a mail attachment. The connection log is shown in a settings dialog and can be
 * cleared. A log past its size limit is trimmed to its newest whole lines. Each test starts a
 * fresh process, and preferences are tapped by calling their click listener directly.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.CrashLogger.LogType;
import com.torbeto.cclibrary.LocalData.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	private static String read(File file) throws Exception {
		// A missing file reads as empty, so a cleared log and an empty one look alike.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	private static Preferences settings() {
		MainActivity main = AppRunner.start();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		return (Preferences) AppRunner.next(main);
	}

	@SuppressWarnings("deprecation")
	private static void tap(Preferences settings, int key) {
		Preference preference = settings.findPreference(settings.getString(key));
		// This works only for preferences that set a click listener; otherwise it throws a
		// NullPointerException.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void theDebugLogIsWrittenFromTheStartAndOfferedByMail() throws Exception {
		Preferences settings = settings();
		AppUtils.logDebugException("details failed", new IllegalStateException("broken row"));
		tap(settings, R.string.pref_sendDebugLog);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		String log = read(new File(attachment.getPath()));
		// The first line must be the start-up entry with a date and a millisecond time stamp,
		// which shows the log was open from the start.
		assertTrue(log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} Application .* started.*"));
		assertTrue(log.contains("details failed\njava.lang.IllegalStateException: broken row"));
	}

	@Test
	public void theConnectionLogIsShownAndCleared() throws Exception {
		Preferences settings = settings();
		// Running the news service with its option off writes one connection-log line for the
		// dialog to show.
		org.robolectric.Robolectric.buildService(DeleteNewsAlarmService.class).create().get().onHandleIntent(new Intent());
		tap(settings, R.string.pref_viewAutoconnectLog);
		TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.autoConnectLogTextView);
		// Connection-log lines carry only a time of day, and other lines may come before the
		// service's entry.
		assertTrue(shown.getText().toString().matches("(?s)(.*\n)?\\d\\d:\\d\\d:\\d\\d DeleteNewsService: Option to delete is false\n.*"));
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		// Pending writes are flushed so the file check sees the result of clearing.
		CrashLogger.flush();
		assertFalse(CrashLogger.getLogFile(LogType.CONNECTION_LOG).exists());
		tap(settings, R.string.pref_viewAutoconnectLog);
		assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.autoConnectLogTextView)).getText().toString());
	}

	@Test
	public void aLogPastItsLimitKeepsItsNewestWholeLines() throws Exception {
		StringBuilder line = new StringBuilder();
		// Each of the 300 entries is about 95 characters, about 28000 in all, which is past the
		// 20000 checked below.
		for (int i = 0; i < 90; i++) {
			line.append('x');
		}
		for (int i = 0; i < 300; i++) {
			AppUtils.logMessage(LogType.CONNECTION_LOG, i + " " + line);
		}
		String log = read(CrashLogger.getLogFile(LogType.CONNECTION_LOG));
		// After trimming the log holds between 5000 and 20000 characters. It must start at a whole
		// line and still end with entry 299.
		assertTrue(log.length() <= 20000);
		assertTrue(log.length() > 5000);
		assertTrue(log.matches("(?s)\\d\\d:\\d\\d:\\d\\d \\d+ x+\n.*"));
		assertTrue(log.endsWith(" 299 " + line + "\n"));
	}
}
