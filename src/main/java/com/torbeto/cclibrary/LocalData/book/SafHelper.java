/*
 * Lets the user pick a storage folder through the Storage Access Framework on API 21 and later,
 * and maps it back to a filesystem path. startTreeChooser launches the directory picker with
 * request code 1. resolveTreeUri takes a tree URI such as the picker returns, keeps persistent
 * read/write access to it, and converts it to the document URI of the tree's root. resolveRealPath
 * takes that document URI, writes a uniquely named cookie file into it, and finds that file under
 * one of the device's storage roots. Failures are logged rather than thrown and are reported as
 * null.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.system.Os;
import android.text.TextUtils;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.Analytics;
import com.torbeto.cclibrary.LocalData.Preferences;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

@TargetApi(21)
public class SafHelper {
	
	/**
	 * When the parent is the Preferences activity, ext is stored on it before launch; any other
	 * activity ignores ext.
	 */
	public static void startTreeChooser(Activity actParent, String ext) {
		try {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				// Limits the picker to directories on local storage.
				intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { DocumentsContract.Document.MIME_TYPE_DIR });
				if (actParent instanceof Preferences) {
					((Preferences) actParent).setStorageExtension(ext);
				}
				actParent.startActivityForResult(intent, 1);
		} catch (Throwable ex) {
			AppUtils.logDebugException("opening Lollipop chooser", ex);
		}
	}
	
	public static Uri resolveTreeUri(Activity actParent, Uri treeUri) {
		Uri docUri = null;
		try {
			AppUtils.logFormatted("result URI is %s", treeUri.toString());
			// it appears this directory, from here on down, can be used without asking permission
			actParent.getContentResolver().takePersistableUriPermission(treeUri,
					Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// The tree URI alone names a subtree; this builds the document URI for that subtree's
			// root document, and the DocumentFile state logged below is diagnostic only.
			docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
			DocumentFile lollipopStorageFolder = DocumentFile.fromTreeUri(actParent, docUri);
			AppUtils.logFormatted("DocumentFile exists %b, canWrite %b, canRead %b, isDirectory %b, getName %s, getMimeType %s",
					lollipopStorageFolder.exists(),
					lollipopStorageFolder.canWrite(),
					lollipopStorageFolder.canRead(),
					lollipopStorageFolder.isDirectory(),
					lollipopStorageFolder.getName(),
					lollipopStorageFolder.getType());
		} catch (Throwable ex) {
			AppUtils.logDebugException("Couldn't finish resolving docURI", ex);
			// Any failure, including a null treeUri, yields null instead of a partial URI.
			return(null);
		}
		return(docUri);
	}
	
	public static String resolveRealPath(Context context, Uri docUri) {
		String realPath = null;
		// The current millisecond time makes the cookie name unique per call, so a file left
		// behind by an earlier attempt will not match.
		String cookie = "fgASDHJnbnasASDASD1234-" + (new Date()).getTime();
		// Index of the storage volume where the cookie was found, or -1 if none; it is only
		// reported to analytics.
		int index = -1;
		ParcelFileDescriptor pfd = null;
		try {
			// to get the real path, try writing a file to docUri
			if (FileManager.touchFile(context, "", docUri, cookie)) {
				// a FileDescriptor is exactly what I need to convert to a real path
				pfd = context.getContentResolver().openFileDescriptor(docUri, "r");
				if (pfd == null) {
					return(null);
				}
				int fd = pfd.getFd();
				// The /proc/self/fd/N symlink names the file the descriptor refers to, so readlink
				// yields the kernel's path for the picked directory.
				String proc = "/proc/self/fd/" + fd;
				realPath = Os.readlink((new File(proc)).getAbsolutePath());
				// Rejects an empty or relative link target, since neither can be joined with the
				// cookie name below.
				if (TextUtils.isEmpty(realPath) || realPath.charAt(0) != '/') {
					AppUtils.logFormatted("SAF failed to find android path: %s", realPath);
					return(null);
				}
				String fileName = (new File(realPath, cookie)).getPath();
				AppUtils.logFormatted("SAF path to cookie file is %s", fileName);
				// Because the path is absolute, the first element is an empty string.
				String[] parts = fileName.split("/");
				// look for the cookie below the root of each visible storage
				File[] extForms = context.getExternalFilesDirs(null);
				testingLoop:
				for (int loop = 0; loop < extForms.length; loop++) {
					fileName = extForms[loop].getPath();
					AppUtils.logFormatted("SAF checking visible path %s", fileName);
					// The storage root is everything before "/Android/data" in each app-specific
					// directory, e.g. "/storage/emulated/0/Android/data/pkg/files" becomes
					// "/storage/emulated/0".
					int len = fileName.indexOf("/Android/data");
					if (len > 0) {
						fileName = fileName.substring(0, len);
						AppUtils.logFormatted("SAF path to root of storage is %s", fileName);
						File rootStorage = new File(fileName);
						// try the shortest trailing part of the cookie path first
						for (int lbIdx = parts.length - 1; lbIdx >= 0; lbIdx--) {
							File candidate = new File(rootStorage, TextUtils.join("/", Arrays.copyOfRange(parts, lbIdx, parts.length)));
							AppUtils.logFormatted("SAF test path %s", candidate.getPath());
							if (candidate.exists()) {
								AppUtils.logFormatted("SAF found cookie %s", candidate.getPath());
								// The cookie's parent is the picked folder as seen under that
								// storage root; the labelled break leaves both loops at the first
								// match.
								realPath = candidate.getParent();
								index = loop;
								break testingLoop;
							}
						}
					} else {
						AppUtils.log("SAF failed to find proper substring of visible path");
					}
				}
			}
		} catch (Throwable ex) {
			AppUtils.logDebugException("SAF Trying to resolve path", ex);
		} finally {
			if (pfd != null) {
				try {
					pfd.close();
				} catch (Throwable ex) {
					AppUtils.logDebugException("SAF closing descriptor", ex);
				}
			}
			FileManager.deleteFile(context, "", docUri, cookie);
		}
		// If readlink succeeded but no root contained the cookie, realPath is still the readlink
		// target and index stays -1.
		AppUtils.logFormatted("SAF real path = %s, index = %d", realPath, index);
		Analytics.trackEventWithLabel("SAF Storage Selected",
				"SAF_API:" + Integer.toString(Build.VERSION.SDK_INT), Integer.toString(index));
		return(realPath);
	}
}
