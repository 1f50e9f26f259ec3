/*
 * Fills the library from the files of an optional folder, then launches the app as a user would
 * and checks what the main screen shows. Each file becomes one book, with its metadata derived
 * from its file name. The app is then started through its splash screen, and any first-run dialog
 * is accepted. The test checks how many titles are shown and whether the empty-library message is
 * visible. If a screen file is named, it also saves a PNG of the whole window.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The app's start: mvn -q test -Dtest=AppStart [-Dapp.books=FOLDER] [-Dapp.screen=FILE.png]. Puts the book files of
 * FOLDER ("Author - Title.ext", or "Title.ext") into the library, starts the app from its launcher activity, answers
 * its first-run dialogs and saves a picture of the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		// Static state is reset before anything is stored, so the books go into this test's fresh
		// data folder.
		AppRunner.newProcess();
		int books = 0;
		String folder = System.getProperty("app.books");
		// With no folder property, the test runs on an empty library.
		File[] files = folder == null ? new File[0] : new File(folder).listFiles(File::isFile);
		// The files are sorted by path, so books are saved in a repeatable order.
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			// For "Anon - Rain - Two.epub", the base is "Anon - Rain - Two" and the split limit of
			// 2 gives the author "Anon" and the title "Rain - Two". For "Rain.txt", the author is
			// "Unknown" and the lpath is "Unknown/Rain.txt".
			String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			String[] parts = base.split(" - ", 2);
			String author = parts.length == 2 ? parts[0] : "Unknown";
			JSONObject metadata = AppRunner.book(parts[parts.length - 1], author, author + "/" + name);
			Context context = RuntimeEnvironment.getApplication();
			byte[] bytes = Files.readAllBytes(file.toPath());
			// The file's real bytes are written here, not the short placeholder text that
			// AppRunner.save writes.
			try (OutputStream out = FileManager.openFileForWrite(context, metadata.getString("lpath"))) {
				FileManager.writeBytes(out, bytes, bytes.length);
			}
			// The size recorded in the metadata is the byte count just written.
			metadata.put("size", bytes.length);
			BookDatabase.getInstance(context).saveBook(metadata, true, true);
			books++;
		}

		MainActivity main = AppRunner.start();
		// This waits for the background upgrade of all stored books, so the screen reflects them.
		AppRunner.settle();
		// The positive button of every AlertDialog still showing is pressed, to answer the
		// first-run questions.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			}
		}
		AppRunner.idle();
		// The test expects at most 20 shown titles; with 25 books it expects 20.
		assertEquals(Math.min(books, 20), AppRunner.shownTitles(main).size());
		// The no-books message is expected only when the folder held no files.
		assertEquals(books == 0 ? View.VISIBLE : View.GONE, main.findViewById(R.id.noBooksInLibrary).getVisibility());

		String screen = System.getProperty("app.screen");
		if (screen != null) {
			View decor = main.getWindow().getDecorView();
			// The bitmap has the decor view's laid-out size, which the configured qualifiers set
			// to 360x640 dp at xhdpi.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			try (OutputStream out = new FileOutputStream(screen)) {
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + new File(screen).getAbsolutePath());
		}
	}
}
