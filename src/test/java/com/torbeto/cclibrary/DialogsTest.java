/*
 * Drives the main menu's actions and dialogs: random book, night theme, about with its help link,
 * and the translator credits. menuItem builds a fresh menu through the activity's create and
 * prepare steps on each call, so visibility, titles and check marks reflect the state at that
 * moment. Each test starts from a new process.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	/**
	 * A new MenuBuilder per call means an item held from before a toggle is stale; the night theme
	 * test fetches the item again to see the new check mark.
	 */
	private static MenuItem menuItem(MainActivity main, int id) {
		Menu menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	@Test
	public void randomBookOpensTheDetailsOfABookInTheList() throws Exception {
		AppRunner.save(AppRunner.book("Alpha Book", "Ann Author", "Ann Author/Alpha Book.epub"));
		AppRunner.save(AppRunner.book("Beta Book", "Bob Writer", "Bob Writer/Beta Book.epub"));
		MainActivity main = AppRunner.start();
		assertTrue(menuItem(main, R.id.menu_random_book).isVisible());
		main.onOptionsItemSelected(menuItem(main, R.id.menu_random_book));
		BookDetails details = (BookDetails) AppRunner.next(main);
		// With two books saved either may be picked, so the title is matched against both.
		assertTrue(BookDetailsTest.rows(details).get("Title").toString().matches("Alpha Book|Beta Book"));
	}

	@Test
	public void nightThemeIsSwitchedOnAndOffFromTheMenu() throws Exception {
		MainActivity main = AppRunner.start();
		MenuItem night = menuItem(main, R.id.menu_nightTheme);
		assertFalse(night.isChecked());
		main.onOptionsItemSelected(night);
		// Runs whatever the toggle posted to the main looper before the setting is checked.
		ShadowLooper.idleMainLooper();
		assertTrue(AppSettings.isNightViewSelected(context));
		assertTrue(menuItem(main, R.id.menu_nightTheme).isChecked());
		main.onOptionsItemSelected(menuItem(main, R.id.menu_nightTheme));
		ShadowLooper.idleMainLooper();
		assertFalse(AppSettings.isNightViewSelected(context));
	}

	@Test
	public void aboutShowsTheVersionAndItsHelpButtonOpensTheHelpPages() throws Exception {
		MainActivity main = AppRunner.start();
		// The menu entry joins the about and help strings with a slash.
		assertEquals(context.getString(R.string.about) + " / " + context.getString(R.string.help),
				menuItem(main, R.id.menu_about).getTitle().toString());
		shadowOf(main).clickMenuItem(R.id.menu_about);
		Dialog about = ShadowDialog.getLatestDialog();
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		assertTrue(((TextView) about.findViewById(R.id.dialogAboutVersion)).getText().toString().contains(version));
		// The about dialog's negative button is its help button; it starts a view intent for an
		// http page.
		AppRunner.press(DialogInterface.BUTTON_NEGATIVE);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http", help.getData().getScheme());
	}

	@Test
	public void creditsListTheTranslators() throws Exception {
		MainActivity main = AppRunner.start();
		shadowOf(main).clickMenuItem(R.id.menu_translators);
		Dialog credits = ShadowDialog.getLatestDialog();
		assertTrue(credits.isShowing());
		TextView text = credits.findViewById(R.id.creditsDialogTextbox);
		// The expected text is the credits string formatted with an empty argument, compared with
		// surrounding whitespace trimmed.
		assertEquals(AppUtils.formatString(context.getString(R.string.translationCreditsText), "").trim(), text.getText().toString().trim());
	}
}
