/*
 * Serves a folder tree on disk through the documents provider calls, each document id being an
 * absolute path. query describes one document or lists a folder's children, call creates or
 * deletes a document, and openFile opens a file in the asked mode or, for a folder, records its
 * path and returns the read end of a pipe. That recorded path is the state shared with the
 * Readlink shadow, which returns it for every readlink, so a folder's openFile has to come before
 * the readlink that resolves its descriptor. Descriptor keeps getFd and close away from the JVM's
 * own descriptor internals.
 */
package com.torbeto.cclibrary.Cloud;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's storage documents provider that the folder picker's tree URI points at (document ids are
 * absolute paths on disk), and for the kernel's descriptor of the folder it opened and its readlink, which Robolectric
 * cannot give on this JVM.
 */
public class SafStandIn extends ContentProvider {
	static final String AUTHORITY = "com.android.externalstorage.documents";
	/**
	 * Written by openFile for a folder and read by Readlink on whichever thread asks, hence
	 * volatile; it is null until a folder has been opened.
	 */
	private static volatile String lastOpenedFolder;

	/** The tree URI the picker returns for the folder. */
	static Uri treeUri(File folder) {
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
	}

	/** Os.readlink of the descriptor; sysconf and lseek stay as Robolectric's ShadowOs answers them. */
	@Implements(Os.class)
	public static class Readlink {
		@Implementation
		protected static String readlink(String path) {
			// The path argument is ignored: any descriptor resolves to the folder opened most
			// recently.
			return lastOpenedFolder;
		}

		@Implementation
		protected static long sysconf(int name) {
			// Reaches ShadowOs's own static implementation by reflection, naming the int parameter
			// type so the matching method is found.
			return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ReflectionHelpers.ClassParameter.from(int.class, name));
		}

		@Implementation
		protected static long lseek(FileDescriptor fd, long offset, int whence) {
			return ReflectionHelpers.callStaticMethod(ShadowOs.class, "lseek", ReflectionHelpers.ClassParameter.from(FileDescriptor.class, fd),
					ReflectionHelpers.ClassParameter.from(long.class, offset), ReflectionHelpers.ClassParameter.from(int.class, whence));
		}
	}

	@Implements(ParcelFileDescriptor.class)
	public static class Descriptor extends ShadowParcelFileDescriptor {
		@Implementation
		protected int getFd() {
			return 0;
		}

		/** Robolectric's own close reaches into java.io.FileDescriptor, which this JVM keeps closed to it. */
		@Implementation
		protected void close() {
		}
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Takes the document id from a tree document URI (tree, tree id, document, document id: four
	 * segments, id at index 3) or from a bare tree or document URI (id at index 1); for treeUri of
	 * /x/Books the segments are tree and /x/Books, giving /x/Books.
	 */
	private static File file(Uri uri) {
		return new File(uri.getPathSegments().size() >= 4 ? uri.getPathSegments().get(3) : uri.getPathSegments().get(1));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = file(uri);
		// A URI ending in children lists the folder's entries, and any other URI describes the
		// document itself; listFiles gives null for a plain file or an unreadable folder, which
		// yields an empty cursor.
		File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[] {file};
		MatrixCursor cursor = new MatrixCursor(projection);
		for (File f : files == null ? new File[0] : files) {
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				switch (projection[i]) {
					case DocumentsContract.Document.COLUMN_DOCUMENT_ID:
						row[i] = f.getAbsolutePath();
						break;
					case DocumentsContract.Document.COLUMN_DISPLAY_NAME:
						row[i] = f.getName();
						break;
					case DocumentsContract.Document.COLUMN_MIME_TYPE:
						row[i] = f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream";
						break;
					case DocumentsContract.Document.COLUMN_FLAGS:
						row[i] = DocumentsContract.Document.FLAG_SUPPORTS_WRITE | DocumentsContract.Document.FLAG_SUPPORTS_DELETE
								| (f.isDirectory() ? DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE : 0);
						break;
					default:
						// Every column other than the four above, such as the size, gets the
						// file's length, or null if the file does not exist.
						row[i] = f.exists() ? f.length() : null;
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri uri = extras.getParcelable("uri");
		Bundle out = new Bundle();
		try {
			if ("android:createDocument".equals(method)) {
				// The new document is named by the display name extra and placed under the folder
				// the uri extra names; the returned URI keeps the tree so later calls can reach
				// it.
				File created = new File(file(uri), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
				if (DocumentsContract.Document.MIME_TYPE_DIR.equals(extras.getString(DocumentsContract.Document.COLUMN_MIME_TYPE))) {
					created.mkdirs();
				} else {
					created.createNewFile();
				}
				out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, created.getAbsolutePath()));
			} else if ("android:deleteDocument".equals(method)) {
				file(uri).delete();
			}
		} catch (IOException e) {
			// createNewFile's IOException is rethrown unchecked, since call declares no checked
			// exception.
			throw new IllegalStateException(e);
		}
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = file(uri);
		if (file.isDirectory()) {
			// Remembered so that a later readlink on the returned descriptor yields this folder's
			// path.
			lastOpenedFolder = file.getAbsolutePath();
			try {
				return ParcelFileDescriptor.createPipe()[0];
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
