/*
 * Checks settings backup and restore: a full round trip through the settings screen into a zip on
 * external storage and back, and direct calls to BackupRestore with hand-made zips. The round trip
 * changes one preference and the cloud providers, backs up, undoes the preference and deletes the
 * book, then restores and checks that everything returned. The direct tests use a zip whose
 * settings entry holds a foreign class and lacks the other entries, and a zip with the database
 * under its older entry name.
 */
package com.torbeto.cclibrary.LocalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.MainActivity;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	/**
	 * Captures the latest dialog at the moment of the call, so it has to run after the progress
	 * dialog is shown; it then waits for that dialog to close.
	 */
	public static void waitForProgress() throws Exception {
		final Dialog progress = ShadowDialog.getLatestDialog();
		AppRunner.await("the progress", () -> !progress.isShowing());
	}

	@Test
	public void backupWritesAZipThatRestoreReadsBackIntoSettingsAndLibrary() throws Exception {
		AppRunner.save(AppRunner.book("Kept Book", "Ann Author", "Ann Author/Kept Book.epub"));
		MainActivity main = AppRunner.start();
		final Preferences prefs = SettingsTest.openSettings(main);
		SettingsTest.click(prefs, prefs.getPreferenceScreen(), R.string.pref_showPageButtons);
		main.getSharedPreferences("App settings", Context.MODE_PRIVATE).edit()
				.putStringSet(main.getString(R.string.pref_cloudProvider), Collections.singleton("Dropbox")).commit();

		SettingsTest.click(prefs, prefs.getPreferenceScreen(), R.string.pref_backupSettings);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The backup is written to the external storage directory, where exactly one zip with the
		// backup prefix is then expected.
		ShadowLooper.idleMainLooper();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForProgress();
		File[] zips = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("CC_settings_backup_"));
		assertEquals(1, zips.length);
		List<String> names = new ArrayList<>();
		try (ZipFile zip = new ZipFile(zips[0])) {
			for (ZipEntry e : Collections.list(zip.entries()))
				names.add(e.getName());
		}
		// The entry names and their order: EmptyEntry, the two preference files, then database2.
		assertEquals(java.util.Arrays.asList("EmptyEntry", "App settings", "storage_folder", "database2"), names);

		// Clicking the page-button preference again turns it back off, so the restore has
		// something to bring back; deleting the only book leaves the count at 0.
		SettingsTest.click(prefs, prefs.getPreferenceScreen(), R.string.pref_showPageButtons);
		BookDatabase.peekInstance().deleteBook("Ann Author/Kept Book.epub", true);
		assertEquals(0, BookDatabase.peekInstance().getCappedBookCount());

		SettingsTest.click(prefs, prefs.getPreferenceScreen(), R.string.pref_restoreSettings);
		ListView files = AppRunner.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		int row = -1;
		for (int i = 0; i < files.getAdapter().getCount(); i++)
			if (files.getAdapter().getItem(i).equals(zips[0].getName()))
				row = i;
		// Picking the file starts the restore, and the settings screen closing marks its end.
		files.performItemClick(null, row, row);
		AppRunner.await("the settings closing", prefs::isFinishing);

		assertTrue(AppSettings.showPageButtons(main));
		assertEquals(Collections.singleton("Dropbox"), AppSettings.getCloudProviders(main));
		assertNotNull(BookDatabase.peekInstance().getBookByLpath("Ann Author/Kept Book.epub"));
		// The folder of the last backup or restore is remembered as the external storage
		// directory.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), AppSettings.getCcLastBackupRestore(main));
	}

	@Test
	public void restoreRejectsForeignClassesAndToleratesMissingEntries() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getCacheDir(), "foreign.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry("App settings"));
			ObjectOutputStream objects = new ObjectOutputStream(out);
			// An ArrayList is not a preference map, so restoring App settings from it returns
			// false.
			objects.writeObject(new ArrayList<String>());
			objects.flush();
			out.closeEntry();
		}
		Handler handler = new Handler(Looper.getMainLooper());
		BookDatabase.getInstance(context);
		try (ZipFile zip = new ZipFile(file)) {
			assertFalse(BackupRestore.restoreSharedPreferences(context, handler, zip, "App settings"));
			// A missing entry is not a failure: the call returns true and posts a toast through
			// the handler, which shows once the main looper idles.
			assertTrue(BackupRestore.restoreSharedPreferences(context, handler, zip, "storage_folder"));
			ShadowLooper.idleMainLooper();
			assertEquals(context.getString(R.string.backupFolderPrefsNotPresent), ShadowToast.getTextOfLatestToast());
			// This zip has neither database entry, so the database restore returns false.
			assertFalse(BackupRestore.restoreDatabase(context, zip));
		}
	}

	@Test
	public void restoreReadsTheOldFormatDatabaseEntry() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppRunner.save(AppRunner.book("Old Book", "Ann Author", "Ann Author/Old Book.epub"));
		java.io.ByteArrayOutputStream copy = new java.io.ByteArrayOutputStream();
		assertTrue(BookDatabase.peekInstance().saveDatabaseCopy(context, copy));
		File file = new File(context.getCacheDir(), "old.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			// The older format stores the raw database copy under the name database, wrapped as
			// block data in an object stream.
			out.putNextEntry(new ZipEntry("database"));
			ObjectOutputStream objects = new ObjectOutputStream(out);
			objects.write(copy.toByteArray());
			objects.flush();
			out.closeEntry();
		}
		// The book is deleted so that only the restore can bring it back.
		BookDatabase.peekInstance().deleteBook("Ann Author/Old Book.epub", true);
		try (ZipFile zip = new ZipFile(file)) {
			assertTrue(BackupRestore.restoreDatabase(context, zip));
		}
		assertNotNull(BookDatabase.peekInstance().getBookByLpath("Ann Author/Old Book.epub"));
	}
}
