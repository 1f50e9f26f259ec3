/*
 * Robolectric tests of the missing books screen, which lists books that have a database entry but
 * no file. Books are saved through AppRunner, then some of their files are deleted, and the screen
 * is opened from the main menu. The list fills in the background, so waitForList polls until the
 * adapter holds the expected count. The tests cover refreshing, deleting all missing books,
 * deleting one from its details and leaving with back.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MissingBooksTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	/**
	 * Polls up to 200 times, each round running 20 ms of looper time and sleeping 20 ms. A list
	 * built off the main thread gets about four seconds to reach exactly this count; more or fewer
	 * rows keep it waiting.
	 */
	private static ListAdapter waitForList(MainActivity activity, int count) throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			ListAdapter adapter = activity.bookView.getAdapter();
			if (adapter != null && adapter.getCount() == count) {
				return adapter;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the list never showed " + count + " books");
	}

	/** Starts the app and opens the missing books screen from its menu. */
	private static MissingBooksActivity open() {
		MainActivity main = AppRunner.start();
		shadowOf(main).clickMenuItem(R.id.menu_missing_books);
		return (MissingBooksActivity) AppRunner.next(main);
	}

	private File file(String lpath) {
		// Joins the folder text and the lpath as plain strings, without adding a separator.
		return new File(FileManager.getFolderFor(context, "epub") + lpath);
	}

	@Test
	public void listsBooksWithoutFilesRefreshesAndDeletesThemAll() throws Exception {
		JSONObject gone = AppRunner.book("Gone Book", "Ann Author", "Ann Author/Gone Book.epub");
		AppRunner.save(gone);
		AppRunner.save(AppRunner.book("Lost Book", "Bob Writer", "Bob Writer/Lost Book.epub"));
		AppRunner.save(AppRunner.book("Kept Book", "Cid Writer", "Cid Writer/Kept Book.epub"));
		assertTrue(file("Ann Author/Gone Book.epub").delete());
		assertTrue(file("Bob Writer/Lost Book.epub").delete());

		MissingBooksActivity missing = open();
		ListAdapter adapter = waitForList(missing, 2);
		// Row order is not fixed, so each row is only checked to be one of the two missing titles.
		for (int i = 0; i < 2; i++) {
			assertTrue(((LocalBook) adapter.getItem(i)).getTitle().matches("Gone Book|Lost Book"));
		}

		// Saving the first book again restores its file, so after the refresh only one book is
		// missing.
		AppRunner.save(gone);
		shadowOf(missing).clickMenuItem(R.id.menu_refresh_missing_books);
		adapter = waitForList(missing, 1);
		assertEquals("Lost Book", ((LocalBook) adapter.getItem(0)).getTitle());

		shadowOf(missing).clickMenuItem(R.id.menu_delete_all_missing_books);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		// Delete-all finishes the screen from background work, so the test waits up to 200 rounds
		// for that.
		for (int i = 0; i < 200 && !missing.isFinishing(); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertTrue(missing.isFinishing());
		assertEquals(1, shadowOf(missing).getResultCode());
		BookDatabase db = BookDatabase.peekInstance();
		// Only the still-missing book is removed, and the restored one stays, leaving two books.
		assertNull(db.getBookByLpath("Bob Writer/Lost Book.epub"));
		assertNotNull(db.getBookByLpath("Ann Author/Gone Book.epub"));
		assertEquals(2, db.getCappedBookCount());
	}

	@Test
	public void aBookDeletedFromItsDetailsLeavesTheList() throws Exception {
		AppRunner.save(AppRunner.book("Gone Book", "Ann Author", "Ann Author/Gone Book.epub"));
		AppRunner.save(AppRunner.book("Lost Book", "Bob Writer", "Bob Writer/Lost Book.epub"));
		assertTrue(file("Ann Author/Gone Book.epub").delete());
		assertTrue(file("Bob Writer/Lost Book.epub").delete());
		MissingBooksActivity missing = open();
		waitForList(missing, 2);
		// Deleting the first row's book in its details and returning that result makes the list
		// reload without it.
		BookDetails details = BookDetailsTest.openDetails(missing, 0);
		shadowOf(details).clickMenuItem(R.id.menu_deleteBook);
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		AppRunner.returnResult(missing, details);
		assertEquals(1, waitForList(missing, 1).getCount());
		assertEquals(1, BookDatabase.peekInstance().getCappedBookCount());
	}

	@Test
	public void backTwiceLeavesAndForgetsTheList() throws Exception {
		AppRunner.save(AppRunner.book("Gone Book", "Ann Author", "Ann Author/Gone Book.epub"));
		assertTrue(file("Ann Author/Gone Book.epub").delete());
		MissingBooksActivity missing = open();
		waitForList(missing, 1);
		missing.onBackPressed();
		// The first back press leaves the screen open and only the second one finishes it; after
		// that the database must have no pending changes.
		assertTrue(!missing.isFinishing());
		missing.onBackPressed();
		assertTrue(missing.isFinishing());
		assertTrue(BookDatabase.peekInstance().hasNoPendingChanges());
	}
}
