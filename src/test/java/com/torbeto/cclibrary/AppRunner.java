package com.torbeto.cclibrary;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test support: starts the app as a person would and puts books into its library. */
public final class AppRunner {
	private AppRunner() {
	}

	/** Starts SplashScreen, accepts its storage permission dialog and the system's grant, and returns the MainActivity it starts. */
	public static MainActivity start() {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			splash.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					new int[] {PackageManager.PERMISSION_GRANTED});
		}
		ShadowLooper.idleMainLooper();
		return (MainActivity) next(splash);
	}

	/** Builds and shows the next activity that the given one starts, waiting up to 10 s for its background work. */
	public static Activity next(Activity from) {
		Intent intent = null;
		for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			intent = shadowOf(from).getNextStartedActivity();
			while (intent != null && intent.getComponent() == null) { // system screens such as the permission request
				intent = shadowOf(from).getNextStartedActivity();
			}
			if (intent == null) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		assertNotNull("no activity was started", intent);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Metadata of a book as the desktop program sends it; more fields may be put before saving. */
	public static JSONObject book(String title, String author, String lpath) throws Exception {
		JSONObject json = new JSONObject();
		json.put("title", title);
		json.put("title_sort", title);
		json.put("authors", new JSONArray().put(author));
		json.put("author_sort", author);
		json.put("uuid", java.util.UUID.nameUUIDFromBytes(lpath.getBytes(StandardCharsets.UTF_8)).toString());
		json.put("lpath", lpath);
		json.put("last_modified", "2024-01-02T03:04:05+00:00");
		json.put("timestamp", "2024-01-02T03:04:05+00:00");
		json.put("pubdate", "2020-05-06T00:00:00+00:00");
		json.put("tags", new JSONArray());
		return json;
	}

	/** Writes the book's file and saves its metadata, the way a received book is stored. */
	public static void save(JSONObject metadata) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		byte[] bytes = ("content of " + metadata.getString("title")).getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = FileManager.openFileForWrite(context, metadata.getString("lpath"))) {
			FileManager.writeBytes(out, bytes, bytes.length);
		}
		metadata.put("size", bytes.length);
		BookDatabase.getInstance(context).saveBook(metadata, true, true);
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last, as a person would. */
	public static void press(int which) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog) {
			((AlertDialog) dialog).getButton(which).performClick();
		} else {
			((android.app.AlertDialog) dialog).getButton(which).performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	/** Hands the result a finished activity set back to the activity that started it. */
	public static void returnResult(Activity parent, Activity child) {
		ShadowLooper.idleMainLooper();
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Starts the app's process afresh: Robolectric gives each test a new Application and data folder but keeps the
	 * app's static singletons and log writers, so they are dropped (the content server's connection and cover database
	 * closed) and CCApplication.onCreate runs again on this test's folder.
	 */
	public static void newProcess() throws Exception {
		if (BookDatabase.peekInstance() != null) {
			BookDatabase.peekInstance().openWritableDb().close();
		}
		for (String[] field : new String[][] {{"com.torbeto.cclibrary.LocalData.book.BookDatabase", "instance"},
				{"com.torbeto.cclibrary.DbUpgradeChecker", "instance"}, {"com.torbeto.cclibrary.DbUpgradeChecker", "handler"},
				{"com.torbeto.cclibrary.SearchTask", "current"}, {"com.torbeto.cclibrary.calibre.CalibreCommunicator", "instance"},
				{"com.torbeto.cclibrary.CrashLogger", "debugLog"}, {"com.torbeto.cclibrary.CrashLogger", "connectionLog"},
				{"com.torbeto.cclibrary.Opds.OpdsActivity", "currentLibrary"}, {"com.torbeto.cclibrary.Opds.BookDownloadTask", "currentTask"},
				{"com.torbeto.cclibrary.Opds.BookDownloadTask2", "instance"}, {"com.torbeto.cclibrary.calibre.ServerFinderTask", "instance"}}) {
			java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		RuntimeEnvironment.getApplication().onCreate();
		Class<?> connections = Class.forName("com.torbeto.cclibrary.Opds.ConnectionManager");
		if (ReflectionHelpers.getStaticField(connections, "instance") != null) {
			ReflectionHelpers.callStaticMethod(connections, "closeConnection");
		}
		ReflectionHelpers.callStaticMethod(Class.forName("com.torbeto.cclibrary.Opds.CoverDatabase"), "closeAndDelete");
	}

	/** Puts the device on Wi-Fi. */
	public static void onWifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Keeps the main looper going until done holds, failing after 15 s. */
	public static void await(String what, BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); ) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts of the view's text views, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The first visible view of the type in the view's tree, or null. */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The values of the rows the group pane of the main screen shows. */
	public static java.util.List<String> paneRows(MainActivity main) {
		android.widget.ListAdapter adapter = ((android.widget.ListView) main.findViewById(com.torbeto.ccdemo.R.id.twoline_list)).getAdapter();
		java.util.List<String> rows = new java.util.ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((ListRow) adapter.getItem(i)).getValue());
		}
		return rows;
	}

	/** Taps (or long-presses) the group pane row showing the given value, as a person would. */
	public static void tapRow(MainActivity main, String value, boolean longPress) {
		android.widget.ListView list = main.findViewById(com.torbeto.ccdemo.R.id.twoline_list);
		int position = paneRows(main).indexOf(value);
		if (position < 0) {
			throw new AssertionError("no row " + value + " in " + paneRows(main));
		}
		android.view.View row = list.getAdapter().getView(position, null, list);
		if (longPress) {
			row.performLongClick();
		} else {
			row.performClick();
		}
		idle();
	}

	/** Runs the main thread's due work and the next 200 ms of its timers and frames (layout, scrolling). */
	public static void idle() {
		ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** The titles of the books the list or grid of the main screen shows, in their order. */
	public static java.util.List<String> shownTitles(MainActivity main) {
		android.widget.AbsListView list = main.findViewById(com.torbeto.ccdemo.R.id.booklist);
		android.widget.AbsListView grid = main.findViewById(com.torbeto.ccdemo.R.id.bookgrid);
		android.widget.ListAdapter adapter = (grid.getVisibility() == android.view.View.VISIBLE ? grid : list).getAdapter();
		java.util.List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			com.torbeto.cclibrary.LocalData.book.LocalBook book = (com.torbeto.cclibrary.LocalData.book.LocalBook) adapter.getItem(i);
			if (book.getPrimaryKey() >= 0) { // the grid pads its last row with empty cells
				titles.add(book.getTitle());
			}
		}
		return titles;
	}

	/** Waits up to 10 s until the background upgrade has built the groups of all books, then lets the screen redraw. */
	public static void settle() throws InterruptedException {
		BookDatabase db = BookDatabase.peekInstance();
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
				&& (db.getBooksNeedingCollectionUpgrade().size() > 0 || db.getBooksNeedingIsReadInitialization().size() > 0); ) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		Thread.sleep(50);
		idle();
	}

	/** Stores a setting in the app's settings file as its settings screen does (String, Boolean or Integer value). */
	public static void setting(int keyRes, Object value) {
		Context context = RuntimeEnvironment.getApplication();
		android.content.SharedPreferences.Editor edit = context.getSharedPreferences("App settings", Context.MODE_PRIVATE).edit();
		String key = context.getString(keyRes);
		if (value instanceof Boolean) {
			edit.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			edit.putInt(key, (Integer) value);
		} else {
			edit.putString(key, (String) value);
		}
		edit.commit();
		ShadowLooper.idleMainLooper();
	}
}
