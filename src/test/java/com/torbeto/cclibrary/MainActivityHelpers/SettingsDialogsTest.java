/*
 * Robolectric tests of the dialogs opened from settings and from book details: the file template
 * tester, database clean-up, shelf colour picker, group pane selector, storage folder chooser and
 * the file picker's name check. Most tests open settings on a fresh start and tap a row with the
 * SettingsTest helpers. They then work the latest dialog and press its buttons through AppRunner.
 * The checks read AppSettings, the book database or the file system, so each one confirms the
 * choice was stored and not just shown.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.MainActivity;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.BackupRestoreTest;
import com.torbeto.cclibrary.LocalData.Preferences;
import com.torbeto.cclibrary.LocalData.SettingsTest;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	private static Preferences settings() {
		return SettingsTest.openSettings(AppRunner.start());
	}

	/**
	 * Taps a nested screen's row on the root screen and returns that screen, so the rows inside it
	 * can be tapped next.
	 */
	private static PreferenceScreen openScreen(Preferences prefs, int keyId) {
		SettingsTest.click(prefs, prefs.getPreferenceScreen(), keyId);
		return (PreferenceScreen) prefs.findPreference(prefs.getString(keyId));
	}

	/**
	 * ShadowDialog keeps the dialog shown last, which is the one the previous step opened.
	 */
	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void turningOnTheFileTemplateOffersTheTesterWhichSavesTheTemplate() {
		Preferences prefs = settings();
		// Turning on the file template first asks for confirmation. After the positive press the
		// tester opens, filled with the stored template.
		SettingsTest.click(prefs, openScreen(prefs, R.string.pref_wirelessDeviceCategory), R.string.pref_useCCFileTemplate);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		TextView edit = latest().findViewById(R.id.templateTestEditbox);
		assertEquals(AppSettings.getCcFileTemplate(prefs), edit.getText().toString());
		edit.setText("{authors}/{title} [{series}]");
		// Only the tester's positive button saves the edited template.
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("{authors}/{title} [{series}]", AppSettings.getCcFileTemplate(prefs));
	}

	@Test
	public void testerFromBookDetailsPreviewsThePathOfThatBook() throws Exception {
		AppRunner.save(AppRunner.book("Kept Book", "Ann Author", "Ann Author/Kept Book.epub"));
		MainActivity main = AppRunner.start();
		AbsListView books = main.findViewById(R.id.booklist);
		// Clicking the first book row starts its details screen, which is the next started
		// activity.
		books.getAdapter().getView(0, null, books).performClick();
		Activity details = AppRunner.next(main);
		shadowOf(details).clickMenuItem(R.id.menu_template_tester);
		TextView edit = latest().findViewById(R.id.templateTestEditbox);
		// The preview follows each edit, and when opened from details it shows the path this book
		// would get.
		edit.setText("{authors}/{title}");
		TextView preview = latest().findViewById(R.id.templateTextResult);
		assertTrue(preview.getText().toString(), preview.getText().toString().startsWith("Ann Author/Kept Book"));
		edit.setText(":if:{title}:then:{authors} $:::/{title}");
		assertTrue(preview.getText().toString(), preview.getText().toString().startsWith("Ann Author $/Kept Book"));
	}

	@Test
	public void cleanDatabaseGivesBackTheSpaceOfDeletedBooks() throws Exception {
		StringBuilder comments = new StringBuilder();
		// The 20000 comment pieces make the book large enough that freeing its pages cuts the
		// database by more than the 100000 bytes checked at the end.
		for (int i = 0; i < 20000; i++)
			comments.append("long comment ").append(i);
		JSONObject big = AppRunner.book("Big Book", "Ann Author", "Ann Author/Big Book.epub").put("comments", comments);
		// Android's SQLite frees deleted pages at once (auto_vacuum FULL); incremental keeps them for VACUUM to free
		BookDatabase.getInstance(RuntimeEnvironment.getApplication()).openWritableDb().execSQL("PRAGMA auto_vacuum = INCREMENTAL");
		AppRunner.save(big);
		Preferences prefs = settings();
		BookDatabase.peekInstance().deleteBook("Ann Author/Big Book.epub", true);
		// The size is measured after the delete, so it still counts the pages the clean-up is
		// expected to give back.
		long before = BookDatabase.peekInstance().getDatabaseSize();

		SettingsTest.click(prefs, openScreen(prefs, R.string.pref_otherPreferencesCategory), R.string.pref_cleanDatabase);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		// The clean-up runs in the background, so the test waits for its progress to finish.
		BackupRestoreTest.waitForProgress();
		assertTrue(BookDatabase.peekInstance().getDatabaseSize() < before - 100000);
	}

	@Test
	public void oneColourShelfOpensTheColourPickerWhoseColourIsStored() {
		Preferences prefs = settings();
		SettingsTest.click(prefs, prefs.getPreferenceScreen(), R.string.pref_gridview_shelf_material);
		ListPreference material = (ListPreference) prefs.findPreference(prefs.getString(R.string.pref_gridview_shelf_material));
		// Picking the one-colour value, found by its index in the list, makes the app open the
		// colour picker.
		shadowOf((android.app.AlertDialog) latest()).clickOnItem(material.findIndexOfValue(prefs.getString(R.string.materialOneColor)));
		// Runs the posted work so the picker becomes the latest dialog.
		ShadowLooper.idleMainLooper();

		Dialog picker = latest();
		((TextView) picker.findViewById(R.id.ambilwarna_redBox)).setText("00");
		((TextView) picker.findViewById(R.id.ambilwarna_greenBox)).setText("ff");
		((TextView) picker.findViewById(R.id.ambilwarna_blueBox)).setText("00");
		// Typed values take effect only after the update button. Red 00, green ff and blue 00
		// become opaque green, 0xff00ff00.
		picker.findViewById(R.id.ambilwarna_updateRGB).performClick();
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0xff00ff00, AppSettings.getSingleBookshelfColor(prefs));
		// Both the list value and the colour itself are stored.
		assertEquals(prefs.getString(R.string.materialOneColor), material.getValue());
	}

	@Test
	public void groupPaneSelectorStoresTheCheckedGroupsInTheirNewOrder() {
		Preferences prefs = settings();
		SettingsTest.click(prefs, prefs.getPreferenceScreen(), R.string.pref_gdShowScreenPreference);
		ListView list = AppRunner.find(latest().getWindow().getDecorView(), ListView.class);
		ItemSelectorAdapter adapter = (ItemSelectorAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		ArrayList<String> expected = new ArrayList<>();
		// Collects the checked keys in their shown order, and the moves below are copied onto this
		// list. The copy is only right if rows 0 to 2 are checked, so at least three checked
		// groups are required.
		for (SelectionItem item : adapter.getRows())
			if (item.isChecked())
				expected.add(item.getKey());
		assertTrue(expected.size() >= 3);

		// Moving row 1 up swaps it with row 0, so checked keys [a, b, c] become [b, a, c].
		adapter.getView(1, null, list).findViewById(R.id.bds_upButton).performClick();
		expected.add(0, expected.remove(1));
		// Tapping row 2's item unchecks it, so [b, a, c] becomes [b, a].
		adapter.getView(2, null, list).findViewById(R.id.bds_item).performClick();
		expected.remove(2);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(expected, AppSettings.getSelectedGroupsToShow(prefs));
	}

	@Test
	public void itemSelectorRefusesAnEmptySelectionWhereOneIsRequired() {
		Preferences prefs = settings();
		ArrayList<String> before = AppSettings.getSelectedGroupsToShow(prefs);
		SettingsTest.click(prefs, prefs.getPreferenceScreen(), R.string.pref_gdShowScreenPreference);
		Dialog selector = latest();
		ListView list = AppRunner.find(selector.getWindow().getDecorView(), ListView.class);
		ItemSelectorAdapter adapter = (ItemSelectorAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Unchecks every checked row, leaving the selection empty.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getRows().get(i).isChecked())
				adapter.getView(i, null, list).findViewById(R.id.bds_item).performClick();
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		// The positive press is refused with a message dialog, and the stored groups stay as they
		// were.
		assertEquals(prefs.getString(R.string.noItemsAreChecked),
				((TextView) latest().findViewById(android.R.id.message)).getText().toString());
		assertEquals(before, AppSettings.getSelectedGroupsToShow(prefs));
	}

	@Test
	public void storageFolderChooserMovesTheBooksToTheNewFolder() throws Exception {
		AppRunner.save(AppRunner.book("Moved Book", "Ann Author", "Ann Author/Moved Book.epub"));
		File old = new File(FileManager.getStorageFolder(context), "Ann Author/Moved Book.epub");
		assertTrue(old.exists());
		Preferences prefs = settings();
		SettingsTest.click(prefs, prefs.getPreferenceScreen(), R.string.pref_bookFormatsAndFolders);
		ListView list = AppRunner.find(latest().getWindow().getDecorView(), ListView.class);
		// Row 0 is the default folder's row, and its third child starts the system folder chooser.
		ViewGroup defaultRow = (ViewGroup) list.getAdapter().getView(0, null, list);
		defaultRow.getChildAt(2).performClick();
		Intent chooser = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, chooser.getAction());

		File folder = new File(context.getExternalFilesDir(null), "Books elsewhere");
		assertTrue(folder.mkdirs());
		// The move is started directly with the path of a newly made folder, then runs in the
		// background like the clean-up.
		prefs.storageFolderChooser.moveBooks(folder.getPath(), null, null);
		BackupRestoreTest.waitForProgress();
		assertTrue(new File(folder, "Ann Author/Moved Book.epub").exists());
		assertFalse(old.exists());
		// Afterwards the file is only in the new folder, the storage setting points there, and the
		// book keeps its database entry under the same lpath.
		assertEquals(folder.getPath(), new File(FileManager.getStorageFolder(context)).getPath());
		assertNotEquals(null, BookDatabase.peekInstance().getBookByLpath("Ann Author/Moved Book.epub"));
	}

	@Test
	public void filePickerKeepsTheSaveDialogOpenWithoutAName() {
		Preferences prefs = settings();
		SettingsTest.click(prefs, prefs.getPreferenceScreen(), R.string.pref_backupSettings);
		Dialog picker = latest();
		// Runs the posted work so the picker's views exist before the name box is looked up.
		ShadowLooper.idleMainLooper();
		android.widget.EditText name = AppRunner.find(picker.getWindow().getDecorView(), android.widget.EditText.class);
		// A name of only a space is refused: the dialog stays open, the box shows an error and no
		// file starting with CC_ is written.
		name.setText(" ");
		((android.support.v7.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(picker.isShowing());
		assertEquals(prefs.getString(R.string.filePickerNameNotAccepted), name.getError().toString());
		assertEquals(0, android.os.Environment.getExternalStorageDirectory().listFiles((d, n) -> n.startsWith("CC_")).length);
	}
}
