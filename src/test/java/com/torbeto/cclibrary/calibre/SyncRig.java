package com.torbeto.cclibrary.calibre;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.MainActivity;
import com.torbeto.cclibrary.LocalData.AppSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.desktop.BookFolder;
import stubs.desktop.DesktopStandIn;

/** Test support for the wireless sync: a folder of books, the desktop stand-in, the app on Wi-Fi pointed at it. */
final class SyncRig {
	private SyncRig() {
	}

	/** A folder of n books "Author i - Title i.epub", each tagged "Fiction" and in series "Saga". */
	static File books(File dir, int n) throws IOException {
		dir.mkdirs();
		for (int i = 1; i <= n; i++) {
			String base = "Author " + i + " - Title " + i;
			Files.write(new File(dir, base + ".epub").toPath(), ("book " + i).getBytes(StandardCharsets.UTF_8));
			Files.write(new File(dir, base + ".json").toPath(),
					("{\"tags\":[\"Fiction\"],\"series\":\"Saga\",\"series_index\":" + i + "}").getBytes(StandardCharsets.UTF_8));
		}
		return dir;
	}

	/** The stand-in listening on loopback, the app's fixed address pointed at it, the device on Wi-Fi. */
	static DesktopStandIn standIn(File folder, String password) throws IOException {
		DesktopStandIn desk = new DesktopStandIn(new BookFolder(folder), password, System.out);
		desk.setTimeoutMillis(30000);
		AppSettings.setCalibreAddress(RuntimeEnvironment.getApplication(), "127.0.0.1", desk.listen(null, 0));
		AppRunner.onWifi();
		return desk;
	}

	/** Starts the app and picks "connect to wireless device" from its menu. */
	static MainActivity connect() {
		MainActivity main = AppRunner.start();
		shadowOf(main).clickMenuItem(R.id.menu_connect_wireless_device);
		return main;
	}

	/** Keeps the app's main looper going until the stand-in's commands are done; fails on the stand-in's failure. */
	static void await(DesktopStandIn desk, Thread t) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000; t.isAlive() && System.currentTimeMillis() < end; ) {
			pump();
			t.join(20);
		}
		assertFalse("the stand-in's commands did not finish", t.isAlive());
		assertNull(String.valueOf(desk.getFailure()), desk.getFailure());
		idle(300);
	}

	/** Runs work against the stand-in on a thread of its own while the app's main looper keeps going. */
	static <T> T onDesk(DesktopStandIn desk, final Callable<T> work) throws Exception {
		final Object[] result = new Object[2];
		Thread t = new Thread(() -> {
			try {
				result[0] = work.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		});
		t.start();
		await(desk, t);
		if (result[1] != null) {
			throw new AssertionError(result[1]);
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** The arguments of the app's last reply that holds the key. */
	static JsonObject lastWith(DesktopStandIn desk, String key) {
		JsonObject found = null;
		for (DesktopStandIn.Reply r : desk.getReceived()) {
			if (r.args.has(key)) {
				found = r.args;
			}
		}
		assertNotNull("no reply with " + key, found);
		return found;
	}

	static int countWith(DesktopStandIn desk, String key) {
		int n = 0;
		for (DesktopStandIn.Reply r : desk.getReceived()) {
			if (r.args.has(key)) {
				n++;
			}
		}
		return n;
	}

	/** Waits for a dialog on screen that holds a view of the given type. */
	static AlertDialog waitForDialog(Class<? extends View> holding) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			pump();
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && d.isShowing() && AppRunner.find(d.getWindow().getDecorView(), holding) != null) {
				return (AlertDialog) d;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog with a " + holding.getSimpleName());
	}

	/** The texts of the latest dialog on screen, once there is one. */
	static String waitForDialogText() throws InterruptedException {
		return AppRunner.texts(waitForDialog(TextView.class).getWindow().getDecorView()).toString();
	}

	/** Runs the main looper's due work, its clock moving on with the real one (for the app's delayed posts). */
	static void pump() {
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
	}

	/** Keeps the main looper going for a while (posted and delayed work of the app's callbacks). */
	static void idle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			pump();
			Thread.sleep(20);
		}
		pump();
	}
}
