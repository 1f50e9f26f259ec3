package com.torbeto.cclibrary;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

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
}
