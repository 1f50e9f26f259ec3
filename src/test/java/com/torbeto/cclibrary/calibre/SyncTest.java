package com.torbeto.cclibrary.calibre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import stubs.desktop.DesktopStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DesktopStandIn desk;
	private Context context;

	@Before
	public void setUp() throws Exception {
		AppRunner.newProcess();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (desk != null) {
			desk.close();
		}
	}

	private DesktopStandIn desk(int books, String password) throws Exception {
		desk = SyncRig.standIn(SyncRig.books(tmp.newFolder("Library"), books), password);
		return desk;
	}

	private MainActivity connectAndRun(String... commands) throws Exception {
		Thread t = desk.startCommands(3, tmp.getRoot(), commands);
		MainActivity main = SyncRig.connect();
		SyncRig.await(desk, t);
		return main;
	}

	@Test
	public void connectsByFixedAddressAndHandshakes() throws Exception {
		desk(1, null);
		// "device-info" appears twice, so the second one shows what the app stored from the first.
		connectAndRun("init", "device-info", "total-space", "free-space", "library-info", "device-info");
		assertTrue(desk.getInitReply().get("versionOK").getAsBoolean());
		assertTrue(CalibreCommunicator.getInstance().isConnected());
		// Library information is stored under "*" plus the library uuid and maps to the folder
		// name, "Library".
		assertEquals("Library", AppSettings.getLibraryInformation(context).get("*" + desk.getFolder().getLibraryUuid()));
		JsonObject stored = SyncRig.lastWith(desk, "device_info").getAsJsonObject("device_info");
		assertEquals(desk.getFolder().getLibraryUuid(), stored.get("last_library_uuid").getAsString());
	}

	@Test
	public void showsConnectFailedWhenNothingAnswersAtTheAddress() throws Exception {
		int port;
		// The port comes from a socket that is closed again before the app connects, so no
		// listener is there.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		// desk() still sets the app up on Wi-Fi; the address is then replaced with the dead port.
		desk(0, null);
		AppSettings.setCalibreAddress(context, "127.0.0.1", port);
		SyncRig.connect();
		String text = SyncRig.waitForDialogText();
		assertTrue(text, text.contains(context.getString(R.string.connectionToInvalidHostAttempt)));
		assertFalse(CalibreCommunicator.getInstance().isConnected());
	}

	@Test
	public void asksForThePasswordAndRetriesUntilItIsRight() throws Exception {
		desk(1, "secret");
		Thread t = desk.startCommands(3, tmp.getRoot(), "init", "noop");
		SyncRig.connect();
		// Two rounds, the wrong password and then the right one. Each round waits for the dialog
		// with a text field, idles 700 ms so the dialog settles, types the password and presses
		// OK.
		for (String password : new String[] {"wrong", "secret"}) {
			AlertDialog dialog = SyncRig.waitForDialog(EditText.class);
			SyncRig.idle(700);
			AppRunner.find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		SyncRig.await(desk, t);
		// The three replies carrying versionOK are counted together with the final OK reply and
		// the connected state.
		assertEquals(3, SyncRig.countWith(desk, "versionOK"));
		assertTrue(desk.getReceived().get(desk.getReceived().size() - 1).isOk());
		assertTrue(CalibreCommunicator.getInstance().isConnected());
	}

	@Test
	public void receivesBooksWithMetadataCollectionsAndCoversIntoTheList() throws Exception {
		desk(3, null);
		// After the books arrive, disconnecting and idling lets the app finish its database and
		// list updates before the checks.
		MainActivity main = connectAndRun("init", "device-info", "library-info", "book-count", "send-books", "booklists", "free-space", "book-done");
		shadowOf(main).clickMenuItem(R.id.menu_disconnect);
		SyncRig.idle(500);
		BookDatabase db = BookDatabase.peekInstance();
		assertEquals(3, db.getCappedBookCount());
		Set<String> titles = new HashSet<>();
		for (LocalBook b : db.getAllBookRecords()) {
			// Each record is loaded again by its key so that series, tags and thumbnail are read
			// in full.
			LocalBook book = new LocalBook(b.getPrimaryKey());
			titles.add(book.getTitle());
			assertEquals("Saga", book.getSeries());
			assertArrayEquals(new String[] {"Fiction"}, book.getTags());
			assertTrue(book.hasThumbnail());
			assertTrue(FileManager.getFileSize(context, book.getPath()) > 0);
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList("Title 1", "Title 2", "Title 3")), titles);
		// Every book is tagged "Fiction", so that collection holds all 3.
		assertEquals(3, db.readCollections().get("Fiction").size());
		assertEquals(titles, new HashSet<>(AppRunner.shownTitles(main)));
	}

	@Test
	public void reportsTheLibraryWithCachedThenFullMetadata() throws Exception {
		desk(0, null);
		AppRunner.save(AppRunner.book("First Book", "Ann Author", "Ann Author/First Book.epub"));
		AppRunner.save(AppRunner.book("Second Book", "Bob Author", "Bob Author/Second Book.epub"));
		// A first script asks only for the cached book count.
		Thread t = desk.startCommands(3, tmp.getRoot(), "init", "book-count-cached");
		SyncRig.connect();
		SyncRig.await(desk, t);
		assertEquals(2, desk.getDeviceBooks().size());
		assertEquals("Second Book", desk.getDeviceBooks().get("Bob Author/Second Book.epub").get("title").getAsString());
		// A second script runs on the same connection; after it the full metadata carries the
		// title of "First Book", and there are still 2 books, not duplicates.
		SyncRig.await(desk, desk.startCommands(3, tmp.getRoot(), "book-count", "book-count-cached", "noop"));
		assertEquals("First Book", desk.getDeviceBooks().get("Ann Author/First Book.epub").get("title").getAsString());
		assertEquals(2, desk.getDeviceBooks().size());
		assertTrue(desk.getReceived().get(desk.getReceived().size() - 1).isOk());
	}

	@Test
	public void sendsABookFileBack() throws Exception {
		desk(0, null);
		AppRunner.save(AppRunner.book("First Book", "Ann Author", "Ann Author/First Book.epub"));
		connectAndRun("init", "get-book=Ann Author/First Book.epub");
		byte[] got = Files.readAllBytes(new File(tmp.getRoot(), "Ann Author_First Book.epub").toPath());
		assertEquals("content of First Book", new String(got, StandardCharsets.UTF_8));
	}

	@Test
	public void deletesBooksOnRequest() throws Exception {
		desk(0, null);
		AppRunner.save(AppRunner.book("First Book", "Ann Author", "Ann Author/First Book.epub"));
		AppRunner.save(AppRunner.book("Second Book", "Bob Author", "Bob Author/Second Book.epub"));
		connectAndRun("init", "book-count", "delete=Ann Author/First Book.epub");
		assertEquals(1, BookDatabase.peekInstance().getCappedBookCount());
		assertEquals("Bob Author/Second Book.epub", BookDatabase.peekInstance().getAllBookRecords().get(0).getPath());
		assertTrue(FileManager.getFileSize(context, "Ann Author/First Book.epub") <= 0);
		// Building the same book again gives the uuid to compare with the one in the app's last
		// reply.
		assertEquals(AppRunner.book("First Book", "Ann Author", "Ann Author/First Book.epub").getString("uuid"),
				desk.getReceived().get(desk.getReceived().size() - 1).args.get("uuid").getAsString());
	}

	@Test
	public void showsAMessageAndTheBusyNotice() throws Exception {
		desk(0, null);
		// The message shows as a toast, and the busy notice opens a dialog that names the other
		// device.
		connectAndRun("init", "message=Hello from the desktop", "busy=Other Phone");
		assertTrue(ShadowToast.showedToast("Hello from the desktop"));
		String text = SyncRig.waitForDialogText();
		assertTrue(text, text.contains("Other Phone"));
	}

	@Test
	public void theBusyNoticeReachesTheScreenOpenedLast() throws Exception {
		desk(0, null);
		connectAndRun("init");
		// A second MainActivity is opened after connecting; the busy notice must be shown in this
		// one.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		SyncRig.await(desk, desk.startCommands(3, tmp.getRoot(), "busy=Other Phone"));
		Context owner = SyncRig.waitForDialog(TextView.class).getContext();
		// The dialog's context can be a wrapper around the activity, so wrappers are unwrapped
		// until a MainActivity is reached.
		while (owner instanceof ContextWrapper && !(owner instanceof MainActivity))
			owner = ((ContextWrapper) owner).getBaseContext();
		assertSame(second, owner);
	}

	@Test
	public void disconnectsFromTheMenu() throws Exception {
		desk(0, null);
		MainActivity main = connectAndRun("init");
		assertTrue(CalibreCommunicator.getInstance().isConnected());
		shadowOf(main).clickMenuItem(R.id.menu_disconnect);
		SyncRig.idle(200);
		assertNull(desk.receive());
		assertFalse(CalibreCommunicator.getInstance().isConnected());
	}
}
