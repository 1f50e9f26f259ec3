/*
 * Covers the app's start: the splash screen through to the main list, the storage permission flow
 * on the splash, the empty-library view and the twenty-book cap on what is counted and shown. Each
 * test begins with AppRunner.newProcess, then saves books or builds the splash directly and checks
 * views, toasts and started activities.
 */
package com.torbeto.cclibrary;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	@Test
	public void startsThroughSplashToMainWithItsBooks() throws Exception {
		AppRunner.save(AppRunner.book("First Book", "Ann Author", "Ann Author/First Book.epub"));
		MainActivity main = AppRunner.start();
		// One saved book gives a count of one, and neither the empty help nor the limit banner
		// shows.
		assertEquals(1, BookDatabase.peekInstance().getCappedBookCount());
		assertEquals(asList("First Book"), AppRunner.shownTitles(main));
		assertEquals(View.GONE, main.findViewById(R.id.noBooksInLibrary).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.bookLimitReached).getVisibility());
		main.finish();
	}

	@Test
	public void splashWithThePermissionAlreadyGrantedAsksNothing() {
		// With the permission already granted, the splash shows no dialog and goes straight to the
		// main screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(AppRunner.next(splash) instanceof MainActivity);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashFinishesWhenThePermissionIsRefused() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The positive button on the splash dialog leads on to the permission request, and the
		// refusal is then delivered directly through onRequestPermissionsResult.
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		splash.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(splash.isFinishing());
		assertEquals(splash.getString(R.string.marshmallowCantRunWithoutPermissions), ShadowToast.getTextOfLatestToast());

		SplashScreen cancelled = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The negative button finishes the splash too; every intent it started must lack an
		// explicit component, so the main screen was never started.
		AppRunner.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(cancelled.isFinishing());
		for (Intent started; (started = shadowOf(cancelled).getNextStartedActivity()) != null; ) {
			assertNull(started.getComponent());
		}
	}

	@Test
	public void emptyLibraryShowsItsHelp() {
		MainActivity main = AppRunner.start();
		assertEquals(View.VISIBLE, main.findViewById(R.id.noBooksInLibrary).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.booklist).getVisibility());
		assertEquals(main.getString(R.string.emptyListMessage), ((TextView) main.findViewById(R.id.empty_library_textview)).getText().toString());
		// Toggling to covers on an empty library is refused with a toast, and the list setting
		// stays off.
		shadowOf(main).clickMenuItem(R.id.menu_list_grid_toggle);
		assertEquals("Can't show covers with empty library", ShadowToast.getTextOfLatestToast());
		assertFalse(AppSettings.getViewAs(main));
	}

	@Test
	public void moreThan20BooksShowTheLimitBanner() throws Exception {
		// Twenty-one books are saved; the capped count and the shown list both stop at 20, and the
		// banner appears.
		for (int i = 1; i <= 21; i++) {
			AppRunner.save(AppRunner.book("Book " + i, "Ann Author", "Ann Author/Book " + i + ".epub"));
		}
		MainActivity main = AppRunner.start();
		assertEquals(20, BookDatabase.peekInstance().getCappedBookCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bookLimitReached).getVisibility());
		assertEquals(20, AppRunner.shownTitles(main).size());
	}
}
