/*
 * Drives the app's content server screen against a stub server on the loopback address under
 * Robolectric, then polls the list, dialogs and book database until the expected state appears.
 * Each test builds library folders of epub books in a temporary folder and starts the stub on a
 * free port, with optional credentials and a page size. It then opens the screen from the main
 * menu. Helpers share the server and opds fields: serve sets both, the list helpers read the
 * current adapter, and stopServer shuts the server after each test. Failure cases use a plain
 * socket that closes every connection, or a JDK HttpServer that answers 503.
 */
package com.torbeto.cclibrary.Opds;

import static com.torbeto.cclibrary.AppRunner.await;
import static com.torbeto.cclibrary.AppRunner.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.CsHelpConnection;
import com.torbeto.cclibrary.MainActivity;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import stubs.contentserver.ContentServer;
import stubs.library.LibraryMaker;

@RunWith(RobolectricTestRunner.class)
public class ContentServerTest {
	/**
	 * Gives each test fresh files and folders; TemporaryFolder refuses to create a name that
	 * already exists, so two libraries in one test need different names.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set only by serve, so tests that connect to a socket or HttpServer of their own leave it
	 * null and stopServer skips it.
	 */
	private ContentServer server;
	/**
	 * Helpers always read this field rather than a saved copy, because the rotation test replaces
	 * it with the recreated activity.
	 */
	private OpdsActivity opds;

	@Before
	public void setUp() throws Exception {
		AppRunner.newProcess();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** A library folder of books "<prefix> 1".."<prefix> n" by author, one epub each. */
	private File library(String name, String author, String prefix, int n) throws Exception {
		List<LibraryMaker.Book> books = new ArrayList<>();
		for (int i = 1; i <= n; i++) {
			// Files are named after the library and the index, for example "lib1.epub" and
			// "other1.epub", which keeps them apart when two libraries share the temporary folder.
			File file = tmp.newFile(name + i + ".epub");
			// Each epub holds only a short text such as "text of Book 2", which is enough for a
			// download to produce a file.
			Files.write(file.toPath(), ("text of " + prefix + " " + i).getBytes(StandardCharsets.UTF_8));
			// Series name and index follow the prefix and i: with prefix "Book" and n = 5 the last
			// book is "Book 5" in "Book Saga" at index 5, which the browse test reads back as the
			// subtitle "Ann Author (Book Saga [5])".
			books.add(new LibraryMaker.Book(file).set("title", prefix + " " + i).set("authors", author)
					.set("series", prefix + " Saga").set("series_index", Integer.toString(i)));
		}
		File folder = tmp.newFolder(name);
		LibraryMaker.make(folder, books);
		return folder;
	}

	private void serve(String user, String password, int pageSize, File... folders) throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getPort, so no fixed
		// port is needed. Null user and password serve without a login, as the tests that pass
		// null reach the root list with no password dialog.
		server = ContentServer.start(new InetSocketAddress("127.0.0.1", 0), Arrays.asList(folders), user, password, pageSize);
		opds = connectTo(server.getPort());
	}

	/** Points the app at 127.0.0.1:port, starts it on Wi-Fi and opens the content server screen from the main menu. */
	static OpdsActivity connectTo(int port) {
		// The address is stored before the app starts, so the screen opened from the menu below
		// connects to this port.
		AppSettings.setCalibreCsAddress(RuntimeEnvironment.getApplication(), "127.0.0.1", port);
		AppRunner.onWifi();
		MainActivity main = AppRunner.start();
		shadowOf(main).clickMenuItem(R.id.menu_connect_content_server);
		// AppRunner.next returns the activity that main started, which must be the content server
		// screen for the cast to hold.
		return (OpdsActivity) AppRunner.next(main);
	}

	/**
	 * Rebuilds the titles from the adapter on each call, so polling sees entries as they arrive,
	 * including those from later pages.
	 */
	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		ListAdapter adapter = opds.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((OpdsEntry) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	/**
	 * Compares the whole ordered list; with no arguments it waits for an empty list, as after a
	 * search with no hits.
	 */
	private void awaitList(String... expected) {
		List<String> want = Arrays.asList(expected);
		await("list " + want, () -> titles().equals(want));
	}

	private void tap(String title) {
		ListView list = opds.getListView();
		int position = titles().indexOf(title);
		assertTrue(title + " not in " + titles(), position >= 0);
		// A null view with the position as the id is enough to reach the list's item click
		// listener; idling the main looper then runs the work the click posted.
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Waits for a showing dialog other than after that matches (the app's start may show others meanwhile). */
	private static AlertDialog awaitDialog(Dialog after, Predicate<Dialog> match) {
		// A one-element array lets the lambda store its find, since a local captured by a lambda
		// cannot be reassigned.
		AlertDialog[] found = new AlertDialog[1];
		await("a dialog", () -> {
			// Scans every dialog shown so far and keeps the last showing match. Excluding after
			// keeps a dialog that was already handled, such as the first password dialog after a
			// wrong password, from counting again.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d != after && d.isShowing() && match.test(d)) {
					found[0] = (AlertDialog) d;
				}
			}
			// The array is not cleared between polls, so a match found in an earlier poll ends the
			// wait.
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Matches a dialog by a view id that only the wanted layout contains, such as the password or
	 * search fields.
	 */
	private static AlertDialog awaitDialog(Dialog after, int viewId) {
		return awaitDialog(after, d -> d.findViewById(viewId) != null);
	}

	/**
	 * Matches the title text anywhere in the dialog's view tree; with null as after, any showing
	 * dialog may match.
	 */
	static AlertDialog awaitDialogTitled(int title) {
		String text = RuntimeEnvironment.getApplication().getString(title);
		return awaitDialog(null, d -> texts(d.getWindow().getDecorView()).contains(text));
	}

	private OpdsEntry entry(String title) {
		int position = titles().indexOf(title);
		// The failure message lists the current titles, which shows what the screen had when the
		// entry was missing.
		assertTrue(title + " not in " + titles(), position >= 0);
		return (OpdsEntry) opds.getListAdapter().getItem(position);
	}

	/** Waits until the book is in the library with its file, metadata and cover, and marked on the list. */
	private void awaitDownloaded(String title) {
		// The entry key is the book uuid that the local database is searched by.
		String uuid = entry(title).getKey();
		await(title + " downloaded", () -> entry(title).isSelected());
		List<LocalBook> books = BookDatabase.peekInstance().getBooksWithUuid(uuid);
		// Exactly one local book per uuid, so a second copy from a repeated download would fail
		// here.
		assertEquals(1, books.size());
		LocalBook book = books.get(0);
		assertEquals(title, book.getTitle());
		// Every library used with this helper is written by "Ann Author", so the check fits only
		// those libraries.
		assertEquals(Collections.singletonList("Ann Author"), Arrays.asList(book.getAuthors()));
		assertTrue(book.hasThumbnail());
		// The file check uses the path stored with the local book, not a path built by the test.
		assertTrue(FileManager.bookFileExists(opds, book.getPath()));
	}

	private OpdsBookDetails openDetails(String title) {
		tap(title);
		// Tapping a book shows a dialog holding showMetadataDirectlyCheckbox; its positive button
		// leads to the details screen, while the queue test presses the neutral one and gets the
		// book downloaded.
		awaitDialog(null, R.id.showMetadataDirectlyCheckbox).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OpdsBookDetails details = (OpdsBookDetails) AppRunner.next(opds);
		// Waits for the title in the details view tree, since the details fill in after the screen
		// starts.
		await("the details", () -> texts(details.getWindow().getDecorView()).contains(title));
		return details;
	}

	/**
	 * Serves one library of Ann Author books with no login and walks root, Authors and the author;
	 * callers then wait for the book titles themselves.
	 */
	private void openAuthor(int pageSize, int books) throws Exception {
		serve(null, null, pageSize, library("lib", "Ann Author", "Book", books));
		awaitList(ROOT);
		tap("Authors");
		awaitList("Ann Author");
		tap("Ann Author");
	}

	/**
	 * The root entries in the order awaitList expects, since it compares order as well as content.
	 */
	private static final String[] ROOT = {"By Newest", "Title", "Authors", "Series"};

	@Test
	public void connectsAskingForThePasswordUntilItIsRight() throws Exception {
		serve("reader", "secret", 25, library("lib", "Ann Author", "Book", 1));
		// With credentials set, a dialog asking for them appears before any list.
		AlertDialog dialog = awaitDialog(null, R.id.csPasswordUsername);
		((EditText) dialog.findViewById(R.id.csPasswordUsername)).setText("reader");
		((EditText) dialog.findViewById(R.id.csPasswordPassword)).setText("wrong");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A wrong password brings a new dialog, found by passing the old one as after, with the
		// user name still filled in.
		dialog = awaitDialog(dialog, R.id.csPasswordUsername);
		assertEquals("reader", ((EditText) dialog.findViewById(R.id.csPasswordUsername)).getText().toString());
		((EditText) dialog.findViewById(R.id.csPasswordPassword)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitList(ROOT);
	}

	@Test
	public void browsesRootCategoryNextPageAndBack() throws Exception {
		// Page size 2 with five books makes pages of 2, 2 and 1; seeing all five titles shows the
		// screen fetched every page.
		serve(null, null, 2, library("lib", "Ann Author", "Book", 5));
		awaitList(ROOT);
		tap("Authors");
		awaitList("Ann Author");
		tap("Ann Author");
		awaitList("Book 1", "Book 2", "Book 3", "Book 4", "Book 5");
		assertEquals("Ann Author (Book Saga [5])", entry("Book 5").getSubtitle());
		// Each back press climbs one level: from the books to the author list, then to the root.
		opds.onBackPressed();
		awaitList("Ann Author");
		opds.onBackPressed();
		awaitList(ROOT);
	}

	@Test
	public void showsTheFixedAddressHelpWhenTheAddressDoesNotAnswerAsAServer() throws Exception {
		// A plain socket that accepts connections and closes them at once, so the port answers but
		// never sends an HTTP reply.
		try (ServerSocket notAServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			// The loop ends only when accept throws, which happens once try-with-resources closes
			// the socket; as a daemon thread it cannot hold the JVM open.
			Thread closer = new Thread(() -> {
				while (true) {
					try {
						notAServer.accept().close();
					} catch (IOException e) {
						return;
					}
				}
			});
			closer.setDaemon(true);
			closer.start();
			opds = connectTo(notAServer.getLocalPort());
			// Pressing the negative button on the how-to-connect dialog leads away to the help
			// screen.
			awaitDialogTitled(R.string.csHowToConnectTitle2).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		leavesForTheHelp(opds);
	}

	/** After the how-to-connect dialog is declined: the screen closes and the content server help opens and closes. */
	static void leavesForTheHelp(OpdsActivity opds) {
		// Idling first lets the dialog's posted work run, so isFinishing is already set when
		// checked.
		ShadowLooper.idleMainLooper();
		assertTrue(opds.isFinishing());
		CsHelpConnection help = (CsHelpConnection) AppRunner.next(opds);
		help.findViewById(R.id.done).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void switchesLibrary() throws Exception {
		// Two libraries are served at once; the header text shows the current one, "lib" first.
		serve(null, null, 25, library("lib", "Ann Author", "Book", 1), library("other", "Bob Writer", "Tale", 1));
		awaitList(ROOT);
		TextView header = opds.findViewById(R.id.text1);
		await("the library menu", () -> "lib".contentEquals(header.getText()));
		shadowOf(opds).clickMenuItem(2);
		await("the other library", () -> "other".contentEquals(header.getText()));
		tap("Authors");
		awaitList("Bob Writer");
		// Searching in the other library finds only its book, and "writer" in lower case still
		// finds Bob Writer's "Tale 1".
		search("writer");
		awaitList("Tale 1");
	}

	/**
	 * Does not wait for results; callers follow with awaitList.
	 */
	private void search(String words) {
		shadowOf(opds).clickMenuItem(R.id.menu_search);
		AlertDialog dialog = awaitDialog(null, R.id.searchBox);
		((EditText) dialog.findViewById(R.id.searchBox)).setText(words);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void searchesAndAnEmptySearchGoesBack() throws Exception {
		serve(null, null, 25, library("lib", "Ann Author", "Book", 3));
		awaitList(ROOT);
		// "book 2" narrows three books to one title.
		search("book 2");
		awaitList("Book 2");
		search("book 2?");
		awaitList();
		// The last dialog shown is the earlier search dialog, which is passed as after so only the
		// newly opened one matches.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(opds).clickMenuItem(R.id.menu_search);
		AlertDialog dialog = awaitDialog(before, R.id.searchBox);
		// The neutral button leaves the search, and the test expects the root list back.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		awaitList(ROOT);
	}

	@Test
	public void showsDetailsAndDownloadsAFormatFromThem() throws Exception {
		// Page size 25 keeps both books on one page.
		openAuthor(25, 2);
		awaitList("Book 1", "Book 2");
		OpdsBookDetails details = openDetails("Book 1");
		shadowOf(details).clickMenuItem(1);
		// Waits until the details screen sets any result other than RESULT_CANCELED, then hands
		// that result to the list screen by hand through receiveResult.
		await("the download", () -> shadowOf(details).getResultCode() != Activity.RESULT_CANCELED);
		shadowOf(opds).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
		awaitDownloaded("Book 1");
		// Only the downloaded book is marked on the list.
		assertFalse(entry("Book 2").isSelected());
		shadowOf(opds).clickMenuItem(R.id.menu_disconnect);
		// Disconnecting from the menu ends the screen with RESULT_FIRST_USER.
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(opds).getResultCode());
	}

	@Test
	public void downloadsSeveralThroughTheQueue() throws Exception {
		openAuthor(25, 3);
		awaitList("Book 1", "Book 2", "Book 3");
		ListView list = opds.getListView();
		// Long clicks at positions 0 and 2 queue Book 1 and Book 3; the neutral button on Book 2's
		// dialog adds the third, and all three must end up stored.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		tap("Book 2");
		awaitDialog(null, R.id.showMetadataDirectlyCheckbox).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		awaitDownloaded("Book 1");
		awaitDownloaded("Book 2");
		awaitDownloaded("Book 3");
	}

	@Test
	public void keepsTheQueueAndTheCoverCacheThroughARotation() throws Exception {
		openAuthor(25, 3);
		awaitList("Book 1", "Book 2", "Book 3");
		// The cover check must pass before the rotation, so the later check shows the cache
		// survived it.
		await("the covers cached", () -> entry("Book 2").loadCover().fromCache);
		ListView list = opds.getListView();
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The activity controller is read by reflection from the shadow, so the screen can be
		// recreated as on a configuration change.
		ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(opds), "controller");
		opds = (OpdsActivity) controller.recreate().get();
		// The cover is served from cache right after recreate, without waiting.
		assertTrue(entry("Book 2").loadCover().fromCache);
		list = opds.getListView();
		// One book queued before the recreate and one after both finish downloading.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		awaitDownloaded("Book 1");
		awaitDownloaded("Book 3");
	}

	@Test
	public void downloadsAllOfACategory() throws Exception {
		// Page size 2 with three books puts Book 3 on a second page, which download all still
		// fetches.
		openAuthor(2, 3);
		awaitList("Book 1", "Book 2", "Book 3");
		shadowOf(opds).clickMenuItem(R.id.menu_download_all);
		awaitDownloaded("Book 1");
		awaitDownloaded("Book 2");
		awaitDownloaded("Book 3");
	}

	@Test
	public void refusesDownloadsPastTwentyBooks() throws Exception {
		// Nineteen local books leave room for one more under the twenty-book limit, so Book 1 is
		// stored while Books 2 and 3 are refused with a toast.
		for (int i = 1; i <= 19; i++) {
			AppRunner.save(AppRunner.book("Local " + i, "Lou Local", "Lou Local/Local " + i + ".epub"));
		}
		openAuthor(25, 3);
		awaitList("Book 1", "Book 2", "Book 3");
		shadowOf(opds).clickMenuItem(R.id.menu_download_all);
		String refused = opds.getString(R.string.reachedMaxInTrialVersion);
		await("the refusal", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
		// Waits until Book 3 leaves the queue, so the database counts below are final.
		await("the queue", () -> !opds.isQueued(entry("Book 3").getKey()));
		assertEquals(1, BookDatabase.peekInstance().getBooksWithUuid(entry("Book 1").getKey()).size());
		assertEquals(0, BookDatabase.peekInstance().getBooksWithUuid(entry("Book 2").getKey()).size());
		assertEquals(0, BookDatabase.peekInstance().getBooksWithUuid(entry("Book 3").getKey()).size());
		// Counting the toasts first lets the check below prove that exactly one new toast came
		// from the details screen.
		int toasts = ShadowToast.shownToastCount();
		OpdsBookDetails details = openDetails("Book 3");
		shadowOf(details).clickMenuItem(1);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		// The refusal from the details screen is immediate, with nothing stored for Book 3.
		assertEquals(0, BookDatabase.peekInstance().getBooksWithUuid(entry("Book 3").getKey()).size());
	}

	@Test
	public void cancellingThePasswordDialogClosesTheScreen() throws Exception {
		serve("reader", "secret", 25, library("lib", "Ann Author", "Book", 1));
		// Cancelling the password dialog alone must finish the screen.
		awaitDialog(null, R.id.csPasswordUsername).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(opds.isFinishing());
	}

	@Test
	public void showsTheStatusOfAServerThatRefusesAndCloses() throws Exception {
		// Answers every path with status 503 and the body "busy"; port 0 again picks a free port.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", exchange -> {
			byte[] body = "busy".getBytes(StandardCharsets.UTF_8);
			// The length sent matches the body's byte count, so the client reads exactly "busy".
			exchange.sendResponseHeaders(503, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refusing.start();
		try {
			opds = connectTo(refusing.getAddress().getPort());
			AlertDialog dialog = awaitDialogTitled(R.string.csConnectionErrorTitle);
			String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
			// The message must end with the formatted refusal for 503 followed by the body in
			// parentheses.
			assertTrue(message, message.endsWith(opds.getString(R.string.csServerRefusedRequest, 503) + " (busy)"));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertTrue(opds.isFinishing());
		} finally {
			// Stops the server even when an assert fails; a delay of 0 does not wait for open
			// exchanges.
			refusing.stop(0);
		}
	}

	@Test
	public void downloadingAllOfTheLibraryAboveTenAsksFirst() throws Exception {
		// Eleven books is above ten, so download all asks for confirmation first.
		serve(null, null, 25, library("lib", "Ann Author", "Book", 11));
		awaitList(ROOT);
		tap("Title");
		// Waits on the count alone, because titles sort by name and "Book 10" and "Book 11" come
		// before "Book 2".
		await("the books", () -> titles().size() == 11);
		shadowOf(opds).clickMenuItem(R.id.menu_download_all);
		awaitDialogTitled(R.string.downloadAll).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (String title : titles()) {
			awaitDownloaded(title);
		}
	}
}
