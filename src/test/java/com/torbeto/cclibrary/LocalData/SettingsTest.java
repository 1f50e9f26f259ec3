/*
 * Robolectric tests of the settings activity. Rows are tapped through the list adapters the
 * platform uses, and the tests check that sub-screens open, that a changed switch reaches the main
 * screen and the result intent, and that each variant disables the items it should. The password
 * and device-info stores are also checked on empty or broken data. Each test starts from a fresh
 * process, and the two static helpers are shared with other test classes that drive settings.
 */
package com.torbeto.cclibrary.LocalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	/**
	 * Shared helper: presses the menu's settings item and returns the activity this click started,
	 * which must be a Preferences or the cast fails.
	 */
	public static Preferences openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		return (Preferences) AppRunner.next(main);
	}

	/** Taps the row of a preference in the list of the given screen (the activity's own, or an opened sub-screen). */
	public static void click(PreferenceActivity activity, PreferenceScreen screen, int keyId) {
		// The preference is found anywhere in the activity, but its row is searched only in the
		// given screen's adapter, so a key from another screen ends in the AssertionError below.
		Preference pref = activity.findPreference(activity.getString(keyId));
		// Root rows sit in the activity's own list; a nested screen shows its rows in its own
		// dialog, under the standard list id.
		ListView list = screen == activity.getPreferenceScreen() ? activity.getListView()
				: (ListView) screen.getDialog().findViewById(android.R.id.list);
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches by identity, because the adapter's items are the Preference objects
			// themselves.
			if (adapter.getItem(i) == pref) {
				// Going through the list runs the same path a user tap does, including the
				// handling that opens sub-screens and toggles switches.
				list.performItemClick(null, i, adapter.getItemId(i));
				// Runs the posted work so that dialogs, listeners and saved values are in place
				// when the caller checks them.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("not listed: " + pref.getKey());
	}

	@Test
	public void settingsOpenFromMenuWithSubScreensAndAChangeReachesMain() throws Exception {
		MainActivity main = AppRunner.start();
		Preferences prefs = openSettings(main);
		int[] screens = {R.string.pref_wirelessDeviceCategory, R.string.pref_contentServerCategory,
				R.string.pref_cloudPreferencesScreen, R.string.pref_otherPreferencesCategory,
				R.string.pref_gdAutosortPreference};
		for (int key : screens) {
			PreferenceScreen screen = (PreferenceScreen) prefs.findPreference(prefs.getString(key));
			click(prefs, prefs.getPreferenceScreen(), key);
			assertTrue(prefs.getString(key), screen.getDialog() != null && screen.getDialog().isShowing());
			assertTrue(screen.getRootAdapter().getCount() > 0);
			// Dismissing returns to the root screen, so the next key is found in its list.
			screen.getDialog().dismiss();
		}

		View pageUp = main.findViewById(R.id.scrollUpButton);
		// Page buttons start hidden, and toggling the setting must show them on the main activity
		// while it is still running.
		assertEquals(View.GONE, pageUp.getVisibility());
		click(prefs, prefs.getPreferenceScreen(), R.string.pref_showPageButtons);
		assertTrue(AppSettings.showPageButtons(main));
		assertEquals(View.VISIBLE, pageUp.getVisibility());

		click(prefs, prefs.getPreferenceScreen(), R.string.pref_restoreGroupAtStartup);
		assertTrue(AppSettings.isRestoreGroupAtStartup(main));
		prefs.finish();
		assertTrue(shadowOf(prefs).getResultIntent().getBooleanExtra("com.torbeto.cclibrary.setGroupOnStartup", false));
	}

	@Test
	public void variantsOpenWithTheirItemsSwitchedOff() {
		// Every variant must disable aliases and restore and keep backup on. Device name is off
		// only in the two book-details variants, the cloud screen only in the two cloud variants,
		// and the template switch in all but plain book details.
		Class<?>[] variants = {PreferencesBookDetails.class, PreferencesContentServer.class,
				PreferencesCloud.class, PreferencesCloudBookDetails.class};
		for (Class<?> type : variants) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> activityType = (Class<? extends Activity>) type;
			Preferences prefs = (Preferences) Robolectric.buildActivity(activityType,
					new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
			assertFalse(type.getSimpleName(), isEnabled(prefs, R.string.pref_csAliases));
			assertFalse(isEnabled(prefs, R.string.pref_restoreSettings));
			assertTrue(isEnabled(prefs, R.string.pref_backupSettings));
			boolean bookDetails = type == PreferencesBookDetails.class || type == PreferencesCloudBookDetails.class;
			assertEquals(!bookDetails, isEnabled(prefs, R.string.pref_deviceName));
			assertEquals(type.getSimpleName().startsWith("PreferencesCloud"),
					!isEnabled(prefs, R.string.pref_cloudPreferencesScreen));
			assertEquals(type != PreferencesBookDetails.class, !isEnabled(prefs, R.string.pref_CSUseCalibreTemplate));
			prefs.finish();
		}
		// The plain activity is the control case, with aliases still enabled.
		Preferences plain = Robolectric.buildActivity(Preferences.class).setup().get();
		assertTrue(isEnabled(plain, R.string.pref_csAliases));
	}

	private static boolean isEnabled(Preferences prefs, int keyId) {
		return prefs.findPreference(prefs.getString(keyId)).isEnabled();
	}

	@Test
	public void passwordStoreAnswersErrorWhenAbsentAndForgetsAll() {
		Activity context = Robolectric.buildActivity(Activity.class).get();
		// An unknown id gives the string "error", both before saving and after all passwords are
		// deleted.
		assertEquals("error", PasswordStore.retrievePassword(context, "uuid-1"));
		PasswordStore.savePassword(context, "uuid-1", "secret");
		assertEquals("secret", PasswordStore.retrievePassword(context, "uuid-1"));
		PasswordStore.deletePasswords(context);
		assertEquals("error", PasswordStore.retrievePassword(context, "uuid-1"));
	}

	@Test
	public void deviceInfoIsNeverNullAndSettingsKeepTheDeviceNameInIt() throws Exception {
		Activity context = Robolectric.buildActivity(Activity.class).get();
		assertEquals(0, DeviceInfoStore.loadDeviceInfo(context).length());
		// Text that is not valid JSON is written straight into the store's file; loading must
		// still give an empty object rather than fail.
		context.getSharedPreferences("device_info", 0).edit().putString("device info", "{broken").commit();
		assertEquals(0, DeviceInfoStore.loadDeviceInfo(context).length());

		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// Setting the device name through AppSettings also writes it into the stored device info.
		AppSettings.setDeviceName(prefs, "Reading Tablet");
		assertEquals("Reading Tablet", DeviceInfoStore.loadDeviceInfo(prefs).getString("device_name"));
	}
}
