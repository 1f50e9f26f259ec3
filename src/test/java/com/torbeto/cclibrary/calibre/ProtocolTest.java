package com.torbeto.cclibrary.calibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.MainActivity;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.desktop.DesktopStandIn;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private DesktopStandIn desk;

	@Before
	public void setUp() throws Exception {
		AppRunner.newProcess();
	}

	@After
	public void tearDown() {
		if (desk != null) {
			desk.close();
		}
	}

	private MainActivity connect(int books, String... commands) throws Exception {
		desk = SyncRig.standIn(SyncRig.books(tmp.newFolder("Library"), books), null);
		Thread t = desk.startCommands(3, tmp.getRoot(), commands);
		MainActivity main = SyncRig.connect();
		SyncRig.await(desk, t);
		return main;
	}

	/**
	 * Arguments of a display-message command carrying the text, with messageKind set to 3.
	 */
	private static JsonObject message(String text) {
		JsonObject args = new JsonObject();
		args.addProperty("messageKind", 3);
		args.addProperty("message", text);
		return args;
	}

	@Test
	public void framesMultibyteAndLongMessagesSentBackToBack() throws Exception {
		connect(0, "init");
		// "Grüße " is 6 characters but 8 bytes in UTF-8, and each 'ü' is 2 bytes. The text is
		// therefore 3006 characters and 6008 bytes, which tests that frame lengths count bytes
		// rather than characters.
		StringBuilder b = new StringBuilder("Grüße ");
		for (int i = 0; i < 3000; i++) {
			b.append('ü');
		}
		final String longText = b.toString();
		// Both messages are sent before either reply is read, so two frames arrive back to back.
		// `ok` counts the OK replies and is 2 only if both came back OK.
		int ok = SyncRig.onDesk(desk, () -> {
			desk.send(DesktopStandIn.DISPLAY_MESSAGE, message(longText));
			desk.send(DesktopStandIn.DISPLAY_MESSAGE, message("zwei"));
			return (desk.receive().isOk() ? 1 : 0) + (desk.receive().isOk() ? 1 : 0);
		});
		assertEquals(2, ok);
		assertTrue(ShadowToast.showedToast(longText));
		assertTrue(ShadowToast.showedToast("zwei"));
	}

	@Test
	public void answersAnUnknownOpcodeWithNoOp() throws Exception {
		connect(0, "init");
		// The app answers opcode 10 with NOOP.
		int opcode = SyncRig.onDesk(desk, () -> desk.call(10, new JsonObject()).opcode);
		assertEquals(DesktopStandIn.NOOP, opcode);
	}

	@Test
	public void reportsAtMostTwentyBooks() throws Exception {
		for (int i = 1; i <= 22; i++) {
			AppRunner.save(AppRunner.book("Book " + i, "Author " + i, "Author " + i + "/Book " + i + ".epub"));
		}
		connect(0, "init", "book-count", "noop");
		assertEquals(20, SyncRig.lastWith(desk, "count").get("count").getAsInt());
		assertEquals(20, desk.getDeviceBooks().size());
		assertTrue(desk.getReceived().get(desk.getReceived().size() - 1).isOk());
	}

	@Test
	public void receivingPastTwentyBooksKeepsTheLibraryAtTwenty() throws Exception {
		MainActivity main = connect(22, "init", "send-books", "free-space", "book-done", "disconnect");
		SyncRig.idle(500);
		assertEquals(20, BookDatabase.peekInstance().getCappedBookCount());
		assertEquals(20, AppRunner.shownTitles(main).size());
	}
}
