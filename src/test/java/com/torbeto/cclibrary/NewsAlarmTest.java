/*
 * Robolectric tests of the daily news clean-up. With the delete-older-news setting on, starting
 * the app schedules a repeating alarm. Its receiver starts a service that deletes old news books,
 * both their database entry and their file. save builds a book with tags and a backdated added
 * date. runAlarm finds the news alarm, fires it and runs the started service by hand, and kept
 * checks that the entry and the file agree.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NewsAlarmTest {
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	private void save(String title, int daysOld, boolean fromDesktop, String... tags) throws Exception {
		JSONObject book = AppRunner.book(title, "News Desk", "News/" + title + ".epub");
		book.put("tags", new JSONArray(java.util.Arrays.asList(tags)));
		// Only these books get an application_id; the side-loaded test depends on its absence.
		if (fromDesktop) {
			book.put("application_id", 40 + daysOld);
		}
		AppRunner.save(book);
		// Backdates by whole days plus one hour, so daysOld 2 means 49 hours and the age never
		// falls exactly on a day boundary.
		String added = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(System.currentTimeMillis() - daysOld * 86400000L - 3600000L));
		// Overwrites the added date saved with the book, so the age is set by the test.
		BookDatabase.peekInstance().openWritableDb().execSQL("UPDATE Books SET date_added_to_cc=? WHERE lpath=?",
				new Object[] {added, "News/" + title + ".epub"});
	}

	private boolean kept(String title) {
		boolean inLibrary = BookDatabase.peekInstance().getBookByLpath("News/" + title + ".epub") != null;
		// Entry and file must agree, so a deletion has to remove both.
		assertEquals(inLibrary, new File(FileManager.getFolderFor(context, "epub") + "News/" + title + ".epub").exists());
		return inLibrary;
	}

	private void runAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// Keeps the last scheduled alarm whose intent targets the news receiver and ignores other
		// alarms.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(DeleteNewsAlarmReceiver.class.getName())) {
				alarm = a;
			}
		}
		assertNotNull("no news alarm was set", alarm);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		alarms.fireAlarm(alarm);
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent service = shadowOf(context).getNextStartedService();
		assertEquals(DeleteNewsAlarmService.class.getName(), service.getComponent().getClassName());
		// The service is built and its onHandleIntent called directly with the started intent, so
		// the deletion is done before the checks.
		Robolectric.buildService(DeleteNewsAlarmService.class, service).create().get().onHandleIntent(service);
	}

	@Test
	public void theDailyAlarmDeletesNewsPastItsDaysAndKeepsTheRest() throws Exception {
		AppRunner.setting(R.string.pref_deleteOlderNews, true);
		save("Old News", 6, true, "News");
		save("Fresh News", 2, true, "News");
		// A 30-day-old book without the News tag shows that age alone deletes nothing.
		save("Old Novel", 30, true, "Fiction");
		AppRunner.start();
		runAlarm();
		assertFalse(kept("Old News"));
		assertTrue(kept("Fresh News"));
		assertTrue(kept("Old Novel"));
	}

	@Test
	public void aDeleteAfterTagOverridesTheDefaultDays() throws Exception {
		AppRunner.setting(R.string.pref_deleteOlderNews, true);
		// A cc_delete_after tag sets the age per book: 10 keeps a 6-day-old book, 1 deletes a
		// 2-day-old one, and a tag that is not a number still deletes at 6 days.
		save("Weekly", 6, true, "News", "cc_delete_after_10");
		save("Daily", 2, true, "News", "cc_delete_after_1");
		save("Odd Tag", 6, true, "News", "cc_delete_after_x");
		AppRunner.start();
		runAlarm();
		assertTrue(kept("Weekly"));
		assertFalse(kept("Daily"));
		assertFalse(kept("Odd Tag"));
	}

	@Test
	public void newsNotFromTheDesktopLibraryStays() throws Exception {
		AppRunner.setting(R.string.pref_deleteOlderNews, true);
		save("Side Loaded", 30, false, "News");
		AppRunner.start();
		runAlarm();
		assertTrue(kept("Side Loaded"));
	}

	@Test
	public void withTheSettingOffNothingIsDeleted() throws Exception {
		save("Old News", 30, true, "News");
		AppRunner.start();
		// With the setting off, the receiver called directly starts no service, so the old book
		// stays.
		new DeleteNewsAlarmReceiver().onReceive(context, new Intent(context, DeleteNewsAlarmReceiver.class));
		assertNull(shadowOf(context).getNextStartedService());
		assertTrue(kept("Old News"));
	}
}
