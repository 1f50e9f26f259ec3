/*
 * Robolectric tests of the cloud library screen. Each test builds a library drive in a temporary
 * folder and serves it through the CloudServices stub or the SafStandIn content provider. It then
 * connects from a main-menu item with CloudRun, signs in and opens the library. Tests tap
 * category, letter and book rows and use the search, download, info, change-library and reset menu
 * items, waiting on results with AppRunner.await. A download counts as done when a local book with
 * the cloud book's uuid exists and its file is on disk.
 */
package com.torbeto.cclibrary.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubs.cloud.CloudServices;
import stubs.library.LibraryMaker;

@RunWith(RobolectricTestRunner.class)
public class CloudLibraryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set only by tests that serve over HTTP; stop passes it to CloudRun.stop after every test,
	 * null in the local-folder tests.
	 */
	private CloudServices server;
	private CloudActivity cloud;

	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	@After
	public void stop() {
		CloudRun.stop(server);
	}

	/** Opens the drive's library with Google Drive from the main menu. */
	private void open() throws Exception {
		// Three books, two of them by Ann Author, so Authors holds two values and Ann Author holds
		// two books.
		server = CloudRun.serve(CloudRun.drive(tmp, "First Book", "Ann Author", "Second Book", "Bob Writer", "Third", "Ann Author"));
		cloud = CloudRun.connect(R.id.menu_connect_cloud_google);
		CloudRun.openLibrary(cloud, CloudRun.signIn(cloud));
	}

	/**
	 * Titles of cloud books that are stored locally with their file on disk, in the fixed order
	 * First Book, Second Book, Third; a local book whose file is missing is not counted.
	 */
	private static List<String> localTitles() {
		List<String> titles = new ArrayList<>();
		BookDatabase db = BookDatabase.peekInstance();
		for (String title : new String[] {"First Book", "Second Book", "Third"}) {
			// Local books are matched to a cloud book through the uuid that the cloud database
			// holds for its id.
			for (LocalBook book : db.getBooksWithUuid(CloudDatabase.getInstance().getUuid(bookId(title)))) {
				if (FileManager.bookFileExists(RuntimeEnvironment.getApplication(), book.getPath())) {
					titles.add(book.getTitle());
				}
			}
		}
		return titles;
	}

	/** LibraryMaker numbers the books in the order given to it. */
	private static int bookId(String title) {
		// Position in the list plus one, so Third is 3; an unknown title gives 0.
		return Arrays.asList("First Book", "Second Book", "Third").indexOf(title) + 1;
	}

	private void awaitLocal(String... titles) {
		List<String> want = Arrays.asList(titles);
		// The list must equal the titles exactly, so callers pass them in the order First Book,
		// Second Book, Third.
		AppRunner.await("local books " + want, () -> localTitles().equals(want));
	}

	/** Taps the book and answers the download-or-details question with the button. */
	private void tapBook(String title, int button) {
		// Keeping the dialog shown before the tap lets awaitDialog wait for a newer dialog that
		// holds the show-metadata checkbox.
		Dialog before = ShadowDialog.getLatestDialog();
		CloudRun.tap(cloud, title);
		Dialog question = CloudRun.awaitDialog(before, R.id.showMetadataDirectlyCheckbox);
		((AlertDialog) question).getButton(button).performClick();
	}

	@Test
	public void browsesCategoriesAndFirstLettersDownToBooksWithCovers() throws Exception {
		// A first-letters count of 1 makes Authors list initial letters instead of names; Bob
		// Writer falls under W, not B.
		AppRunner.setting(R.string.pref_cloudShowFirstLettersCount, 1);
		open();
		CloudRun.tap(cloud, "Authors");
		assertEquals(Arrays.asList("A", "W"), CloudRun.rows(cloud));
		CloudRun.tap(cloud, "A");
		assertEquals(Arrays.asList("Ann Author"), CloudRun.rows(cloud));
		CloudRun.tap(cloud, "Ann Author");
		assertEquals(Arrays.asList("First Book", "Third"), CloudRun.rows(cloud));
		// Covers arrive after the rows, so the cover database is polled until it holds both
		// covers.
		AppRunner.await("covers", () -> CoverDbManager.getInstance().getCover(bookId("First Book")) != null
				&& CoverDbManager.getInstance().getCover(bookId("Third")) != null);
		assertTrue(CoverDbManager.getInstance().getCover(bookId("Third")).coverBytes.length > 0);
	}

	@Test
	public void searchesWithAndWithoutMatch() throws Exception {
		open();
		search("second");
		// Once the search is done, the results heading names the query.
		AppRunner.await("results", () -> ((TextView) cloud.findViewById(R.id.cloudHeaderText2)).getText().toString().contains("second"));
		CloudRun.tap(cloud, "Title");
		assertEquals(Arrays.asList("Second Book"), CloudRun.rows(cloud));
		search("zzzz");
		// A search with no match is reported in a toast that names the query.
		AppRunner.await("no match", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("zzzz"));
	}

	private void search(String query) {
		// The search item may first show a notice with a don't-show-again text, which is accepted.
		// If no new dialog appears, notice is the earlier dialog and awaitDialog waits for one
		// newer than it.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(cloud).clickMenuItem(R.id.menu_search);
		Dialog notice = ShadowDialog.getLatestDialog();
		if (notice != before && notice.findViewById(R.id.dontShowAgainMessageText) != null) {
			((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		Dialog dialog = CloudRun.awaitDialog(notice, R.id.searchBox);
		((EditText) dialog.findViewById(R.id.searchBox)).setText(query);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void showsBookDetailsAndDownloadsFromThem() throws Exception {
		open();
		CloudRun.tap(cloud, "Title");
		// The positive answer opens the book's details instead of downloading.
		tapBook("Third", DialogInterface.BUTTON_POSITIVE);
		CloudBookDetails details = (CloudBookDetails) AppRunner.next(cloud);
		AppRunner.await("details", () -> AppRunner.texts(details.getWindow().getDecorView()).toString().contains("Ann Author"));
		// Menu item id 1 of the details screen starts the download, as the later wait for the
		// local file shows.
		shadowOf(details).clickMenuItem(1);
		// The download ends while the screen is paused; resuming reports it (the row's position as result,
		// which the library list marks as downloaded).
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(details);
		awaitLocal("Third");
		// The sleep and idle give the finished download's last callbacks time to run while the
		// screen is still paused.
		Thread.sleep(500);
		AppRunner.idle();
		instrumentation.callActivityOnResume(details);
		// On resume the screen sets a positive result and shows no toast.
		assertTrue(shadowOf(details).getResultCode() > 0);
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void queuesSeveralBooksForDownload() throws Exception {
		open();
		CloudRun.tap(cloud, "Title");
		// The neutral answer queues a download without opening details; both queued books arrive.
		tapBook("First Book", DialogInterface.BUTTON_NEUTRAL);
		tapBook("Third", DialogInterface.BUTTON_NEUTRAL);
		awaitLocal("First Book", "Third");
	}

	@Test
	public void downloadsAllBooksOfACategoryValue() throws Exception {
		open();
		CloudRun.tap(cloud, "Authors");
		CloudRun.tap(cloud, "Ann Author");
		// Download all on Ann Author's book list fetches both of her books.
		shadowOf(cloud).clickMenuItem(R.id.menu_download_all);
		awaitLocal("First Book", "Third");
	}

	@Test
	public void refusesDownloadsPastTheTwentyBookCap() throws Exception {
		// Nineteen local books leave room for one more under the cap of 20. Download all over
		// three cloud books fetches only First Book and shows the trial-limit toast.
		for (int i = 1; i <= 19; i++) {
			AppRunner.save(AppRunner.book("Local " + i, "Local Author", "Local Author/Local " + i + ".epub"));
		}
		open();
		CloudRun.tap(cloud, "Title");
		shadowOf(cloud).clickMenuItem(R.id.menu_download_all);
		AppRunner.await("refusal", () -> cloud.getString(R.string.reachedMaxInTrialVersion).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, localTitles().size());
		assertEquals(20, BookDatabase.peekInstance().getCappedBookCount());
	}

	@Test
	public void showsLibraryInfoChangesLibraryAndResetsConnection() throws Exception {
		open();
		shadowOf(cloud).clickMenuItem(R.id.menu_info);
		String info = AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
		// The info dialog names the provider, the library path and the book count 3.
		assertTrue(info, info.contains(BaseCloudAPI.getCurrentProvider().getProviderName()) && info.contains("/Books/Library") && info.contains("3"));

		Dialog before = ShadowDialog.getLatestDialog();
		// Menu item id 1 with a positive answer shows the folder navigator again;
		// CloudRun.navigator finds the dialog newer than before.
		shadowOf(cloud).clickMenuItem(1);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		CloudRun.openLibrary(cloud, CloudRun.navigator(before));

		// Reset closes the screen, leaves the provider unable to initialize, and deletes the local
		// cloud folder.
		shadowOf(cloud).clickMenuItem(R.id.menu_cloud_reset);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(cloud.isFinishing());
		assertFalse(BaseCloudAPI.getCurrentProvider().initialize());
		assertFalse(FileManager.getCloudFolder(cloud).exists());
	}

	@Test
	@Config(shadows = {SafStandIn.Readlink.class, SafStandIn.Descriptor.class})
	public void opensALibraryFolderOnDiskChosenInTheSystemPickerAndDownloadsFromIt() throws Exception {
		File drive = CloudRun.drive(tmp, "First Book", "Ann Author", "Second Book", "Bob Writer", "Third", "Ann Author");
		// Registers the SafStandIn content provider, which serves folders of the temporary drive
		// as document trees.
		Robolectric.setupContentProvider(SafStandIn.class, SafStandIn.AUTHORITY);
		cloud = CloudRun.connect(R.id.menu_connect_cloud_local);
		// The positive answer to the local-folder prompt starts the system tree picker.
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		Intent picker = shadowOf(cloud).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		// Picking Books instead of Books/Library is answered with the corrupted-database toast,
		// and the test then picks Library.
		shadowOf(cloud).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(SafStandIn.treeUri(new File(drive, "Books"))));
		assertEquals(cloud.getString(R.string.cloudDbCorrupted), ShadowToast.getTextOfLatestToast());
		pick(new File(drive, "Books/Library"));
		// a damaged library clears the local cloud folder; the library then opens again from a new copy
		File damaged = new File(drive, "Books/Damaged");
		damaged.mkdirs();
		// A metadata.db holding plain text makes the library damaged.
		Files.write(new File(damaged, "metadata.db").toPath(), "not a database".getBytes(StandardCharsets.UTF_8));
		shadowOf(cloud).clickMenuItem(1);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		// Toasts are cleared so that the check below sees only the toast from the damaged pick.
		ShadowToast.reset();
		shadowOf(cloud).receiveResult(shadowOf(cloud).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(SafStandIn.treeUri(damaged)));
		// After the damaged pick, the screen starts the picker again without any further action.
		AppRunner.await("the picker again", () -> shadowOf(cloud).peekNextStartedActivity() != null);
		assertEquals(cloud.getString(R.string.cloudDbCorrupted), ShadowToast.getTextOfLatestToast());
		pick(new File(drive, "Books/Library"));
		CloudRun.tap(cloud, "Authors");
		// With the default first-letters setting, the author names show directly.
		assertEquals(Arrays.asList("Ann Author", "Bob Writer"), CloudRun.rows(cloud));
		CloudRun.tap(cloud, "Ann Author");
		AppRunner.await("cover", () -> CoverDbManager.getInstance().getCover(bookId("Third")) != null);
		shadowOf(cloud).clickMenuItem(R.id.menu_download_all);
		awaitLocal("First Book", "Third");
	}

	/** Answers the system folder picker that the cloud screen started last with the folder. */
	private void pick(File folder) {
		// Takes the picker intent the screen started last and answers it with the folder's tree
		// Uri, then waits until the Authors row shows.
		Intent picker = shadowOf(cloud).getNextStartedActivity();
		shadowOf(cloud).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(SafStandIn.treeUri(folder)));
		CloudRun.awaitRows(cloud, "Authors");
	}

	@Test
	@Config(shadows = {SafStandIn.Readlink.class, SafStandIn.Descriptor.class})
	public void localFolderLibraryShowsWhenItWasOpenedAndIsListedToChangeBackTo() throws Exception {
		File first = new File(CloudRun.drive(tmp, "First Book", "Ann Author", "Second Book", "Bob Writer"), "Books/Library");
		File book = tmp.newFile("other.epub");
		File other = new File(tmp.getRoot(), "Other");
		LibraryMaker.make(other, Arrays.asList(new LibraryMaker.Book(book).set("title", "Other Book").set("authors", "Oda Other")));
		Robolectric.setupContentProvider(SafStandIn.class, SafStandIn.AUTHORITY);
		cloud = CloudRun.connect(R.id.menu_connect_cloud_local);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		pick(first);
		shadowOf(cloud).clickMenuItem(R.id.menu_info);
		String info = AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
		// The info dialog shows the folder path and today's date, in the device's date format, as
		// the time the library was opened.
		assertTrue(info, info.contains(first.getPath()) && info.contains(DateFormat.getDateFormat(cloud).format(new Date())));
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		File firstCopy = CloudDatabase.metadataFile(BaseCloudAPI.getCurrentProvider().getLocalLibraryPath());
		// Gives the copied metadata file a fixed modification time, so the end of the test can
		// tell whether it was copied again.
		assertTrue(firstCopy.setLastModified(946684800000L));

		shadowOf(cloud).clickMenuItem(1);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		pick(other);
		// The options menu is built by hand on a MenuBuilder so that the change-library submenu
		// can be read.
		Menu menu = new MenuBuilder(cloud);
		cloud.onCreateOptionsMenu(menu);
		cloud.onPrepareOptionsMenu(menu);
		SubMenu libraries = menu.findItem(R.id.menu_cloud_change_library).getSubMenu();
		List<String> listed = new ArrayList<>();
		for (int i = 0; i < libraries.size(); i++) {
			listed.add(libraries.getItem(i).getTitle().toString());
		}
		// Both folders opened so far are listed by their paths.
		assertTrue(listed.toString(), listed.contains(first.getPath()) && listed.contains(other.getPath()));

		MenuItem back = libraries.getItem(listed.indexOf(first.getPath()));
		cloud.onOptionsItemSelected(back);
		AppRunner.await("the first library", () -> first.getPath().equals(BaseCloudAPI.getCurrentProvider().getLibraryPath())
				&& CloudRun.rows(cloud).contains("Authors"));
		CloudRun.tap(cloud, "Authors");
		assertEquals(Arrays.asList("Ann Author", "Bob Writer"), CloudRun.rows(cloud));
		// Switching back reuses the earlier copy, since its modification time is unchanged.
		assertEquals(946684800000L, firstCopy.lastModified());
	}
}
