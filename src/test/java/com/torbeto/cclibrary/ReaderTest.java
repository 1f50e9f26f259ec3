/*
 * Checks how the app hands a stored epub to an outside reader app, found through Robolectric's
 * package manager. registerReader adds a fake reader activity with a filter for ACTION_VIEW on
 * epub file URIs; details saves one book and opens its details screen. readerStarted presses the
 * positive dialog button and checks that the next started intent views the book file. Tests cover
 * one reader, two readers with a choice kept as default, no reader, and OpenBookActivity, which
 * opens a book from the primary key in its extra.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	/**
	 * A library-relative path; readerStarted expects the full file to be the epub folder joined
	 * with it.
	 */
	private static final String LPATH = "Ann Author/Alpha Book.epub";
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	static void registerReader(Context context, String pkg) {
		// Only the package of this component is asserted later; the class name just has to be
		// unique per package.
		ComponentName reader = new ComponentName(pkg, pkg + ".ReadActivity");
		// The activity is declared before the filter is attached, so intent resolution can return
		// it.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(reader);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		// addDataType declares a checked exception; the type here is fixed and valid, so any
		// failure is turned into an AssertionError.
		try {
			filter.addDataType("application/epub+zip");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(reader, filter);
	}

	private BookDetails details() throws Exception {
		AppRunner.save(AppRunner.book("Alpha Book", "Ann Author", LPATH));
		// Position 0 is the only saved book.
		return BookDetailsTest.openDetails(AppRunner.start(), 0);
	}

	private Intent readerStarted(Activity from) {
		// The opening path goes through a dialog, confirmed with its positive button, before the
		// started intent is checked.
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The started intent must view the absolute path of the epub folder joined with LPATH.
		assertEquals(new File(FileManager.getFolderFor(context, "epub") + LPATH).getAbsolutePath(), started.getData().getPath());
		return started;
	}

	private void chooseReader(int position, boolean asDefault) {
		// The chooser is the latest dialog, and its ListView holds one row per matching reader.
		ListView list = AppRunner.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Checking the box before choosing keeps the choice as the default reader for the format.
		if (asDefault) {
			((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkbox)).setChecked(true);
		}
		// Clicking the row view built by the adapter at that position picks the reader; idling
		// runs what the click posted.
		list.getAdapter().getView(position, null, list).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void openBookStartsTheOnlyReaderWithTheBookFile() throws Exception {
		registerReader(context, "org.example.reader");
		BookDetails details = details();
		shadowOf(details).clickMenuItem(R.id.menu_openBook);
		Intent started = readerStarted(details);
		assertEquals("org.example.reader", started.getComponent().getPackageName());
		assertEquals("application/epub+zip", started.getType());
		// Opening records the book's primary key among those opened by a reader app and sets a
		// non-empty access date.
		long key = BookDatabase.peekInstance().getBookByLpath(LPATH).getPrimaryKey();
		assertTrue(AppSettings.getOpenedByReaderAppIds(context).contains(key));
		assertTrue(BookDatabase.peekInstance().getDateAccessed(key).length() > 0);
	}

	@Test
	public void chosenDefaultReaderOpensLaterBooksWithoutTheChooser() throws Exception {
		registerReader(context, "org.example.one");
		registerReader(context, "org.example.two");
		BookDetails details = details();
		shadowOf(details).clickMenuItem(R.id.menu_openBook);
		ListView list = AppRunner.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		// Two registered readers give two rows.
		assertEquals(2, list.getAdapter().getCount());
		chooseReader(1, true);
		String pkg = readerStarted(details).getComponent().getPackageName();
		// Row order is not asserted, only that one of the two registered packages started.
		assertTrue(pkg.startsWith("org.example."));
		// The chosen package is kept as the default reader for "epub".
		assertEquals(pkg, AppSettings.getDefaultReader(context, "epub"));

		// A second open goes straight to the reader with no chooser, and it is the same package.
		shadowOf(details).clickMenuItem(R.id.menu_openBook);
		assertEquals(pkg, readerStarted(details).getComponent().getPackageName());

		// Clearing the default choices brings the chooser back for the next open.
		shadowOf(details).clickMenuItem(R.id.menu_clearDefaultReaderChoices);
		chooseReader(0, false);
		assertTrue(readerStarted(details).getComponent().getPackageName().startsWith("org.example."));
	}

	@Test
	public void withoutAReaderTheAppExplainsWhatIsMissing() throws Exception {
		// No reader is registered in this test.
		BookDetails details = details();
		shadowOf(details).clickMenuItem(R.id.menu_openBook);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.noReaderAppMessage),
				((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// Only the explaining dialog shows; nothing is started.
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	public void openBookActivityFromAShortcutOpensTheBookInTheReader() throws Exception {
		registerReader(context, "org.example.reader");
		AppRunner.save(AppRunner.book("Alpha Book", "Ann Author", LPATH));
		AppRunner.start();
		long key = BookDatabase.peekInstance().getBookByLpath(LPATH).getPrimaryKey();
		// The extra name is the app's package name plus ".prikey" and carries the book's primary
		// key as a long.
		Intent intent = new Intent(context, OpenBookActivity.class).setAction(Intent.ACTION_MAIN)
				.putExtra(context.getPackageName() + ".prikey", key);
		OpenBookActivity open = Robolectric.buildActivity(OpenBookActivity.class, intent).setup().get();
		assertEquals("org.example.reader", readerStarted(open).getComponent().getPackageName());
	}

	@Test
	public void openBookActivityForAnUnknownBookSaysSoAndCloses() throws Exception {
		AppRunner.start();
		Intent intent = new Intent(context, OpenBookActivity.class).setAction(Intent.ACTION_MAIN)
				.putExtra(context.getPackageName() + ".prikey", 999L);
		OpenBookActivity open = Robolectric.buildActivity(OpenBookActivity.class, intent).setup().get();
		assertEquals(context.getString(R.string.fileNotExist), ShadowToast.getTextOfLatestToast());
		assertTrue(open.isFinishing());
	}
}
