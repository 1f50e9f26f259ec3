package com.torbeto.cclibrary.Cloud;

import static com.torbeto.cclibrary.AppRunner.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.MainActivity;

import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.cloud.CloudServices;
import stubs.library.LibraryMaker;

/** Test support: a drive holding a desktop-style library, the replacement services on it, and the steps a person takes in CloudActivity. */
final class CloudRun {
	private CloudRun() {
	}

	/** drive/Books/Library holds a library of the given books (title, author pairs); drive/Books/Old and drive/Empty hold none. */
	static File drive(TemporaryFolder tmp, String... titlesAndAuthors) throws Exception {
		List<LibraryMaker.Book> books = new ArrayList<>();
		for (int i = 0; i < titlesAndAuthors.length; i += 2) {
			File file = tmp.newFile("book" + i + ".epub");
			Files.write(file.toPath(), ("text of " + titlesAndAuthors[i]).getBytes(StandardCharsets.UTF_8));
			books.add(new LibraryMaker.Book(file).set("title", titlesAndAuthors[i]).set("authors", titlesAndAuthors[i + 1])
					.set("tags", "Fiction"));
		}
		File drive = tmp.newFolder("drive");
		LibraryMaker.make(new File(drive, "Books/Library"), books);
		new File(drive, "Books/Old").mkdirs();
		new File(drive, "Empty").mkdirs();
		return drive;
	}

	/** Starts the services on the drive and points the app's cloud providers at them. */
	static CloudServices serve(File drive) throws Exception {
		CloudServices server = CloudServices.start(new InetSocketAddress("127.0.0.1", 0), drive);
		RuntimeEnvironment.getApplication().getSharedPreferences("App settings", Context.MODE_PRIVATE).edit()
				.putString(BaseCloudAPI.CLOUD_HOST_OVERRIDE, server.getAddress()).commit();
		return server;
	}

	/** Starts the app on Wi-Fi and picks the provider of the menu item in the main menu's cloud submenu. */
	static CloudActivity connect(int menuId) {
		AppRunner.onWifi();
		MainActivity main = AppRunner.start();
		shadowOf(main).clickMenuItem(menuId);
		return (CloudActivity) AppRunner.next(main);
	}

	/** Accepts the sign-in notice, plays the browser on the sign-in page and accepts the notice on choosing a library; returns the navigator. */
	static AlertDialog signIn(CloudActivity cloud) throws Exception {
		AppRunner.press(DialogInterface.BUTTON_POSITIVE);
		WebView web = cloud.findViewById(R.id.cloudLoginWebview);
		HttpURLConnection con = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		con.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, con.getHeaderField("Location")));
		Dialog notice = awaitDialog(null, R.id.dontShowAgainMessageText);
		((AlertDialog) notice).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return navigator(notice);
	}

	/** Waits for the folder navigator shown after the given dialog, with its folders loaded. */
	static AlertDialog navigator(Dialog after) {
		AlertDialog navigator = (AlertDialog) awaitDialog(after, R.id.cloudFolderNavigatorListView);
		ListView folders = navigator.findViewById(R.id.cloudFolderNavigatorListView);
		await("folders", () -> folders.getVisibility() == View.VISIBLE && folders.getAdapter() != null);
		return navigator;
	}

	/** The folders the navigator shows, a library marked with " *". */
	static List<String> folders(AlertDialog navigator) {
		ListView list = navigator.findViewById(R.id.cloudFolderNavigatorListView);
		List<String> names = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.cloudFolderRowText)).getText()
					+ (row.findViewById(R.id.cloudFolderRowCheck).getVisibility() == View.VISIBLE ? " *" : ""));
		}
		return names;
	}

	/** Taps the folder in the navigator and waits for its subfolders (or the library's opening). */
	static void tapFolder(AlertDialog navigator, String name) {
		ListView list = navigator.findViewById(R.id.cloudFolderNavigatorListView);
		int position = folders(navigator).indexOf(name);
		assertTrue(name + " not in " + folders(navigator), position >= 0);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		await("folder " + name, () -> !navigator.isShowing() || list.getVisibility() == View.VISIBLE);
	}

	/** Opens drive/Books/Library from the navigator and waits for the library's root list. */
	static void openLibrary(CloudActivity cloud, AlertDialog navigator) {
		tapFolder(navigator, "Books");
		tapFolder(navigator, "Library *");
		awaitRows(cloud, "Newest");
	}

	/** The titles of the rows of the cloud list. */
	static List<String> rows(CloudActivity cloud) {
		ListAdapter adapter = cloud.getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof CloudItem) {
				titles.add(((CloudItem) adapter.getItem(i)).getTitle());
			}
		}
		return titles;
	}

	static void awaitRows(CloudActivity cloud, String row) {
		await("row " + row, () -> rows(cloud).contains(row));
	}

	/** Taps the row of the cloud list with the given title. */
	static void tap(CloudActivity cloud, String title) {
		ListView list = cloud.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof CloudItem && title.equals(((CloudItem) adapter.getItem(i)).getTitle())) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no row " + title + " in " + rows(cloud));
	}

	/** Waits for a showing dialog other than after that holds the view viewId. */
	static Dialog awaitDialog(Dialog after, int viewId) {
		await("a dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != after && d != null && d.isShowing() && d.findViewById(viewId) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Closes the app's cloud databases and stops the services, after a test. */
	static void stop(CloudServices server) {
		CloudDatabase.closeInstance();
		CoverDbManager.closeInstance();
		if (server != null) {
			server.stop();
		}
	}
}
