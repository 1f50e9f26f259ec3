/*
 * Keeps book files in per-extension storage folders, opens book files in reader apps, and moves a
 * library when its folder changes. Each extension's folder is a plain path, plus an optional
 * document-tree URI, both stored in the "storage_folder" shared preferences. When a tree URI is
 * set, the storage helpers go through DocumentFile; otherwise they go through java.io.File.
 * Opening a book runs from openBook or openBookById through openBookInternal and
 * showReaderChooserOrOpen to findReaderApps, then openWithReader, an optional dialog, and finally
 * launchBookAndSaveCover. The static package sets, MIME table and reader specs are filled once
 * when the class loads, and every reader lookup reads them.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.MainActivityHelpers.DontShowAgainDialog;
import com.torbeto.cclibrary.Widgets.WidgetUpdater;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class FileManager
{
    /**
     * Belongs to kindlePackages, and findReaderApps puts a prefix on the label of this package's
     * entry.
     */
    private static String kindleAppPackage = "com.amazon.kindlefs";
    /**
     * findReaderApps leaves this package out of the chooser list, and createGoogleBooksIntent
     * targets it directly.
     */
    private static String googleBooksPackage = "com.google.android.apps.books";

    /**
     * getKindlePackages and openWithReader check this set with plain HashSet.contains, which is
     * case-sensitive, so entries must match installed package names exactly.
     */
    private static CaseInsensitiveSet kindlePackages = new CaseInsensitiveSet();
    /**
     * Apps in this set are offered only through the untyped VIEW query in findReaderApps, and only
     * when they are installed.
     */
    private static CaseInsensitiveSet otherReaderPackages = new CaseInsensitiveSet();
    private static CaseInsensitiveSet googleBooksPackages = new CaseInsensitiveSet();
    /**
     * Keyed by lowercase extension, as getExtension returns it, so findReaderApps can look specs
     * up directly.
     */
    private static HashMap<String, List<ReaderSpec>> readerSpecsByExtension = new HashMap<>();
    /**
     * Fallback MIME table that getMimeType consults after MimeTypeMap and before MimeFallback.
     */
    static HashMap<String, String> mimeTypes = new HashMap<>();

    static
    {
        mimeTypes.put("mobi", "application/x-mobipocket-ebook");
        mimeTypes.put("prc", "application/x-mobipocket-ebook");

        // The azw family maps to a different MIME type depending on isAmazonDevice, so the type
        // used in reader queries differs by device.
        if (com.torbeto.cclibrary.AppUtils.isAmazonDevice())
        {
            mimeTypes.put("azw", "application/x-mobipocket-ebook");
            mimeTypes.put("azw1", "application/x-mobipocket-ebook");
            mimeTypes.put("azw3", "application/x-mobipocket-ebook");
            mimeTypes.put("azw4", "application/x-mobipocket-ebook");
        }
        else
        {
            mimeTypes.put("azw", "application/vnd.amazon.ebook");
            mimeTypes.put("azw1", "application/vnd.amazon.ebook");
            mimeTypes.put("azw3", "application/vnd.amazon.ebook");
            mimeTypes.put("azw4", "application/vnd.amazon.ebook");
        }
        mimeTypes.put("cbz", "application/x-cbz");
        mimeTypes.put("cbr", "application/x-cbr");
        mimeTypes.put("chm", "application/x-chm");
        mimeTypes.put("doc", "application/msword");
        mimeTypes.put("epub", "application/epub+zip");
        mimeTypes.put("fb2", "text/fb2+xml");
        mimeTypes.put("kobo", "application/x-koboreader-ebook");
        mimeTypes.put("lit", "application/x-ms-reader");
        mimeTypes.put("lrs", "text/x-sony-bbeb+xml");
        mimeTypes.put("lrf", "application/x-sony-bbeb");
        mimeTypes.put("lrx", "application/x-sony-bbeb");
        mimeTypes.put("ncx", "application/x-dtbncx+xml");
        mimeTypes.put("opf", "application/oebps-package+xml");
        mimeTypes.put("otf", "application/x-font-opentype");
        mimeTypes.put("pdb", "application/vnd.palm");
        mimeTypes.put("pdf", "application/pdf");
        mimeTypes.put("rtf", "application/rtf");
        mimeTypes.put("svg", "image/svg+xml");
        mimeTypes.put("ttf", "application/x-font-truetype");
        mimeTypes.put("wmf", "image/wmf");
        mimeTypes.put("xhtml", "application/xhtml+xml");
        mimeTypes.put("xpgt", "application/adobe-page-template+xml");
        mimeTypes.put("zip", "application/zip");
        mimeTypes.put("xls", "application/vnd.ms-excel");
        mimeTypes.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimeTypes.put("ppt", "application/vnd.ms-powerpointtd");
        mimeTypes.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mimeTypes.put("mhtml", "message/rfc822");

        kindlePackages.add("com.amazon.kindle");
        kindlePackages.add(kindleAppPackage);

        otherReaderPackages.add("org.coolreader");

        otherReaderPackages.add("com.mantano.reader.android.lite");
        otherReaderPackages.add("com.mantano.reader.android");

        otherReaderPackages.add("com.dcco.app.isilo");
        otherReaderPackages.add("com.flyersoft.moonreaderp");
        otherReaderPackages.add("com.flyersoft.moonreader");

        googleBooksPackages.add(googleBooksPackage);

        // The specs for one extension are tried in list order; a spec is skipped once its
        // targetPackage is already in the result list.
        readerSpecsByExtension.put("azw3", Arrays.asList(new ReaderSpec("org.geometerplus.zlibrary.ui.android", "org.geometerplus.zlibrary.ui.android", "android.fbreader.action.VIEW"), new ReaderSpec("com.fbreader", "com.fbreader", "com.fbreader.action.VIEW")));
        readerSpecsByExtension.put("pdf", Collections.singletonList(new ReaderSpec("org.geometerplus.fbreader.plugin.pdf", "org.geometerplus.zlibrary.ui.android", "android.fbreader.action.VIEW")));
        readerSpecsByExtension.put("djvu", Collections.singletonList(new ReaderSpec("org.geometerplus.fbreader.plugin.djvu", "org.geometerplus.zlibrary.ui.android", "android.fbreader.action.VIEW")));
    }

    // keys for storage_folder shared preferences
    private static final String DEFAULT_STORAGE_KEY = "default storage";
    /**
     * On its own, this key holds the default tree URI; with an extension appended (for example
     * "::URI::pdf") it holds that extension's tree URI.
     */
    private static final String URI_KEY = "::URI::";

    /**
     * Each value is appended to the external storage directory by getDefaultFolderFor, and
     * hasNoCustomFolder treats any extension listed here as having a custom folder.
     */
    private static HashMap<String, String> storageFolderOverrides = new HashMap<>(); // folders to be treated as default folder with different extension

    // region Selected folders handling

    // finds a document, optionally creating it and its parent directories
    // parameter: path relative to the tree root
    private static DocumentFile findOrCreateDocument(Context context, Uri parentUri, String relativePath, boolean create)
    {
        // Only "/" separates components, so the relative path must use forward slashes.
        String[] components = relativePath.split("/");

        DocumentFile dir = DocumentFile.fromTreeUri(context, parentUri);
        for (int i = 0; i < components.length; i++)
        {
            // Any ".." component makes the whole lookup fail, so a path can never climb out of the
            // tree root.
            if ("..".equals(components[i]))
                return null;

            DocumentFile newDocument = dir.findFile(components[i]);

            if (newDocument == null)
            {
                if (!create)
                    return null;

                // Missing intermediate components become directories and a missing last component
                // becomes a file, e.g. "a/b/c.epub" creates a, then b, then c.epub; the empty MIME
                // type leaves the type to the provider.
                if (i < components.length -1)
                    newDocument = dir.createDirectory(components[i]);
                else
                    newDocument = dir.createFile("", components[i]);
            }

            // Each found or created document becomes the parent for the next component.
            dir = newDocument;
        }

        // Returns the document for the last component, or null if a component was missing and
        // create was false.
        return dir;
    }

    // check lname components and replace with respect to real case-sensitive names in Document Tree
    // returns the list with matching components replaced by their real names, or null on error
    // parameters: containing folder and lname path components of key
    public static ArrayList<String> checkLpathComponents(Context context, ArrayList<String> pathComponents, String ext)
    {
        try
        {
            // A null tree URI means the extension uses a plain folder, so the lookup walks
            // java.io.File listings; otherwise it walks the document tree.
            Uri selectedTreeUri = getUriFor(context, ext);
            com.torbeto.cclibrary.AppUtils.logFormatted("checkLpathComponents started %s w/URI=%b", TextUtils.join("/", pathComponents), selectedTreeUri != null);
            if (selectedTreeUri == null)
            {
                File folder = new File(FileManager.getFolderFor(context, ext));

                // Each pass lists the current folder and matches the next component
                // case-insensitively, e.g. ["authors","book.epub"] against a folder "Authors"
                // becomes ["Authors", ...].
                for (int i = 0; i < pathComponents.size(); i++)
                {
                    File[] files = folder.listFiles();
                    File found = null;
                    if (files != null)
                    {
                        for (File file : files)
                        {
                            String fileName = file.getName();
                            if (pathComponents.get(i).equalsIgnoreCase(fileName))
                            {
                                pathComponents.set(i, fileName);
                                found = file;
                                break;
                            }
                        }
                    }
                    // Components after the first unmatched one keep the case the caller gave.
                    if (found == null)
                        break; // stop when no matching folder found
                    folder = found;
                 }
            }
            else
            {
                // Same walk as the plain branch, over DocumentFile listings of the selected tree.
                DocumentFile folder = DocumentFile.fromTreeUri(context, selectedTreeUri);

                for (int i = 0; i < pathComponents.size(); i++)
                {
                    DocumentFile[] files = folder.listFiles();
                    DocumentFile found = null;
                    if (files != null) {
                        for (DocumentFile file : files) {
                            String fileName = file.getName();
                            if (pathComponents.get(i).equalsIgnoreCase(fileName))
                            {
                                pathComponents.set(i, fileName);
                                found = file;
                                break;
                            }
                        }
                    }
                    if (found == null)
                        break; // stop when no matching folder found
                    folder = found;
                }
            }
            com.torbeto.cclibrary.AppUtils.logFormatted("checkLpathComponents finished %s", TextUtils.join("/", pathComponents));
            // The caller's list is edited in place and returned; null comes back only when an
            // exception is caught.
            return pathComponents;
        }
        catch (Exception ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Error checkLpathComponents", ex);
        }
        return null;
    }

    /**
     * Returns a stream the caller must close, or null. A null safFolderUri selects the plain
     * folder; otherwise the file is found or created inside the document tree.
     */
    private static OutputStream openOutputStream(Context context, String plainFolder, Uri safFolderUri, String relativePath)
    {
        if (safFolderUri == null)
        {
            try
            {
                File file = new File(plainFolder, relativePath);
                // Rejects relative paths whose canonical form lands outside the folder, e.g.
                // "../x.epub" under "/books/".
                if (!isInsideFolder(plainFolder, file))
                {
                    com.torbeto.cclibrary.AppUtils.logFormatted("Path outside of folder %s %s", plainFolder, relativePath);
                    return null;
                }
                File parentFile = file.getParentFile();
                if (parentFile != null)
                {
                    // Creates missing parent folders so that nested relative paths such as
                    // "Author/Title.epub" can be written.
                    parentFile.mkdirs();
                }
                // FileOutputStream truncates an existing file, so writing replaces the previous
                // contents.
                return new FileOutputStream(file);
            }
            catch (Throwable ex)
            {
                com.torbeto.cclibrary.AppUtils.logFormatted("Couldn't open file %s %s", plainFolder, relativePath);
                com.torbeto.cclibrary.AppUtils.logDebugException("exception", ex);
            }
        }
        else
        {
            // The document and any missing parent folders are created; a ".." component makes this
            // null, which gives a null stream.
            DocumentFile file = findOrCreateDocument(context, safFolderUri, relativePath, true);
            if (file != null)
            {
                try
                {
                    return context.getContentResolver().openOutputStream(file.getUri());
                }
                catch (FileNotFoundException e)
                {
                    com.torbeto.cclibrary.AppUtils.log("couldn't open file");
                }
            }
        }
        return null;
    }

    // parameter: key (relative path of the book)
    // return: null or file stream
    public static OutputStream openFileForWrite(Context context, String key)
    {
        try
        {
            String ext = getExtension(key);
            return openOutputStream(context, getFolderFor(context, ext), getUriFor(context, ext), key);
        }
        catch (Exception ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Error opening file for write", ex);
        }
        return null;
    }

    // parameter: open file stream
    // throws IOException on failure
    public static void writeBytes(OutputStream fileStream, byte[] bytes, int size) throws IOException
    {
        fileStream.write(bytes, 0, size);
    }

    /**
     * Opening the file for write creates it, or truncates it if it exists, and the stream is
     * closed at once; returns whether the open succeeded.
     */
    public static boolean touchFile(Context context, String plainFolder, Uri safFolderUri, String relativePath)
    {
        OutputStream stream = openOutputStream(context, plainFolder, safFolderUri, relativePath);
        if (stream != null)
        {
            closeQuietly(stream);
            return true;
        }
        return false;
    }

    /**
     * Deletes one file or folder below the storage folder, returning true only if something was
     * actually deleted.
     */
    public static boolean deleteFile(Context context, String plainFolder, Uri safFolderUri, String relativePath)
    {
        if (safFolderUri != null)
        {
            DocumentFile file = FileManager.findOrCreateDocument(context, safFolderUri, relativePath, false);

            if (file != null)
            {
                try
                {
                    // In a document tree, a folder is deleted only when it is empty; this is what
                    // lets deleteEmptyFolders stop at the first folder that still has content.
                    if (file.isDirectory())
                    {
                        DocumentFile[] files = file.listFiles();
                        if (files != null && files.length > 0)
                            return false;
                    }

                    return file.delete();
                }
                catch (Throwable ex)
                {
                    com.torbeto.cclibrary.AppUtils.logDebugException("couldn't delete file", ex);
                }
            }
        }
        else
        {
            // In the plain branch, File.delete also fails on a non-empty folder, and paths outside
            // the folder are refused.
            File file = new File(plainFolder, relativePath);
            if (!isInsideFolder(plainFolder, file))
                return false;
            return file.delete();
        }

        return false;
    }

    /**
     * Answers for the folder that the extension resolves to: plain folders use File.canWrite,
     * document trees use DocumentFile.canWrite. Any exception yields false.
     */
    public static boolean isFolderWritable(Context context, String ext)
    {
        try
        {
            Uri selectedTreeUri = getUriFor(context, ext);
            String pathUsed = getFolderFor(context, ext);
            if (selectedTreeUri == null)
            {
                File folder = new File(pathUsed);
                boolean canWrite = folder.canWrite();
                com.torbeto.cclibrary.AppUtils.logFormatted("folderIsWritable PLAIN ext=%s, path=%s, canWrite=%b", ext, pathUsed, canWrite);
                return canWrite;
            }
            else
            {
                DocumentFile file = DocumentFile.fromTreeUri(context, selectedTreeUri);
                com.torbeto.cclibrary.AppUtils.logFormatted("folderIsWritable SAF ext=%s, path=%s, URI=%s, exists=%b, canWrite=%b, canRead=%b, isDirectory=%b, getName=%s", ext, pathUsed, selectedTreeUri, file.exists(), file.canWrite(), file.canRead(), file.isDirectory(), file.getName());
                return file.canWrite();
            }
        }
        catch (Throwable exception)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Error checking folder is writable", exception);
        }

        return false;
    }

    // parameter: key (relative path of the book)
    // return: null or file stream
    public static FileInputStream openFileForRead(Context context, String key)
    {
        try
        {
            return new FileInputStream(getFilePath(context, key));
        }
        catch (Exception ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Error opening file for read", ex);
        }

        return null;
    }

    // parameters: open file stream, byte array
    // returns: number of bytes read (-1 implies end of file or error)
    public static int readBytes(FileInputStream fileStream, byte[] bytes)
    {
        try
        {
            return fileStream.read(bytes);
        }
        catch (Exception ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Error reading from file", ex);
        }

        return -1;
    }

    // closes the stream, logging any error
    public static void closeQuietly(Closeable closeable)
    {
        try
        {
            closeable.close();
        }
        catch (IOException io)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Error closing file", io);
        }
    }

    /**
     * File.length returns 0 for a missing file, so callers cannot tell an empty book from an
     * absent one.
     */
    public static long getFileSize(Context context, String key)
    {
        return new File(getFilePath(context, key)).length();
    }

    /**
     * Asks the media scanner to re-index the book's full path, so other apps see it appear or
     * disappear; scanner failures are only logged.
     */
    public static void scanMediaFile(Context context, String key)
    {
        try
        {
            MediaScannerConnection.scanFile(context, new String[]{getFilePath(context, key)}, null, null);
        }
        catch (Throwable e)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Mediascanner tossed exception", e);
        }
    }

    /**
     * Falls back to the absolute path when canonicalization throws, so callers always get a
     * non-null path string.
     */
    public static String canonicalPathOf(File file)
    {
        try
        {
            return file.getCanonicalPath();
        }
        catch (IOException ignore)
        {
            return file.getAbsolutePath();
        }
    }

    /**
     * Returns true when the book file is already absent. Otherwise it deletes the file, has the
     * media scanner drop it, and on success removes folders the book leaves empty.
     */
    public static boolean deleteBook(Context context, String key)
    {
        String path = getFilePath(context, key);

        String ext = getExtension(key);
        Uri selectedTreeUri = getUriFor(context, ext);
        String containingFolder = getFolderFor(context, ext);

        boolean bookExists = new File(path).exists();

        // A missing file counts as deleted, so deleting twice does not report failure.
        if (!bookExists)
            return true;

        boolean deleted = deleteFile(context, containingFolder, selectedTreeUri, key);

        com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "FileManager: deleting book %s, result %b", path, deleted);

        // The scan runs after the delete attempt, whatever its result, so the media index reflects
        // the file's current state.
        scanMediaFile(context, key);

        if (deleted)
        {
            // Keys without "/" sit directly in the storage folder, so there is no subfolder to
            // clean up.
            if (key.contains("/"))
                deleteEmptyFolders(context, containingFolder, selectedTreeUri, key);
        }

        return deleted;
    }

    /**
     * Walks up the parent chain of the relative path, e.g. "A/B/c.epub" tries "A/B", then "A". It
     * stops at the first folder that cannot be deleted and never reaches the storage folder
     * itself.
     */
    public static void deleteEmptyFolders(Context context, String plainFolder, Uri safFolderUri, String lpath)
    {
        try
        {
            // The canonical storage folder is used only to build the full paths that are logged.
            File containingFolderName = new File(plainFolder).getCanonicalFile();
            File folderToDelete = new File(lpath).getParentFile();
            while (folderToDelete != null)
            {
                String tryPath = folderToDelete.getPath();
                boolean deletedFolder = deleteFile(context, plainFolder, safFolderUri, tryPath);
                if (deletedFolder)
                    com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "FileManager: deleted folder %s", new File(containingFolderName, tryPath).getPath());
                else
                {
                    com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "FileManager: failed to delete probably not empty folder %s", new File(containingFolderName, tryPath).getPath());
                    // A failed delete usually means the folder still holds other files, so its
                    // ancestors are not empty either and the walk ends.
                    return;
                }
                folderToDelete = folderToDelete.getParentFile();
            }
        }
        catch (IOException e)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("exception while deleting book folders", e);
        }
    }

    // endregion

    public static void openBookById(final Context context, long bookID, final Activity activity, String source) {
        // Opens the book only when the database has sort keys for this ID. Otherwise, or on any
        // error, it shows a toast and finishes the calling activity, if one was given.
        try {
            if (BookDatabase.peekInstance().getSortKeys(bookID) != null)
                openBookWithChooser(context, new LocalBook(bookID).getPath(), activity, source);
            else {
                Toast.makeText(context, R.string.fileNotExist, Toast.LENGTH_LONG).show();

                if(activity != null)
                    activity.finish();
            }
        }
        catch(Throwable ex) {
            Toast.makeText(context, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();

            if(activity != null)
                activity.finish();
        }
    }

    // parameter: fully vetted key (relative path)
    public static void openBook(Context context, String lpath, String analyticsSource)
    {
        // No activity is passed, so cancelling a chooser shown from here finishes nothing.
        openBookWithChooser(context, lpath, null, analyticsSource);
    }

    public static void openBookWithChooser(Context context, String lpath, Activity activity, String analyticsSource)
    {
        // Passes ignoreDefaultApp as false, so a saved default reader, or a single candidate app,
        // opens the book without a chooser.
        openBookInternal(context, lpath, activity, false, analyticsSource);
    }

    /**
     * Tries the saved default reader for the extension first and falls back to
     * showReaderChooserOrOpen. With ignoreDefaultApp set, the chooser is shown even when only one
     * reader exists.
     */
    public static void openBookInternal(Context context, String lpath, Activity activity, boolean ignoreDefaultApp, String analyticsSource)
    {
        String ext = getExtension(lpath);
        // Default readers are stored per extension, so choosing one for epub does not affect pdf.
        String selectedPackage = com.torbeto.cclibrary.LocalData.AppSettings.getDefaultReader(context, ext);
        boolean openedByDefaultReader = false;

        if (!ignoreDefaultApp && selectedPackage != null)
        {
            try
            {
                // The saved package counts only if it is still among the apps findReaderApps
                // offers for this exact file.
                List<ReaderOptionsAdapter.OptionItem> list = findReaderApps(context, lpath);
                for (ReaderOptionsAdapter.OptionItem readerApp : list)
                {
                    if (selectedPackage.equalsIgnoreCase(readerApp.getPackageName()))
                    {
                        openWithReader(context, readerApp, analyticsSource);
                        openedByDefaultReader = true;
                        break;
                    }
                }
            }
            catch (ActivityNotFoundException ignore)
            {
            }

            // Clears a saved default that is no longer installed or able to open the file, so the
            // next open does not retry it before showing the chooser.
            if (!openedByDefaultReader)
            {
                com.torbeto.cclibrary.LocalData.AppSettings.setDefaultReader(context, ext, null);
            }
        }
        if (ignoreDefaultApp || !openedByDefaultReader)
        {
            showReaderChooserOrOpen(context, lpath, activity, ignoreDefaultApp, analyticsSource);
        }
    }

    /**
     * Records the access date before launching. On an isAmazonDevice device, for packages in
     * kindlePackages and while the warning setting is on, it shows the reset-position dialog;
     * every other case goes through the don't-show-again help dialog. Both paths end in
     * launchBookAndSaveCover.
     */
    public static void openWithReader(Context context, final ReaderOptionsAdapter.OptionItem readerApp, final String analyticsSource)
    {
        try
        {
            // Failures here, such as a missing database or book, are only logged, so the launch
            // still goes ahead.
            BookDatabase db = BookDatabase.peekInstance();
            LocalBook book = db.getBookByLpath(readerApp.getTag());
            db.setDateAccessed(book.getPrimaryKey(), null);
            // When the primary sort key is the access date, the flag records that the order
            // changed while the book was opened elsewhere.
            if ("date_accessed_cc".equals(SortRules.getInstance().getPrimarySortKey(context)))
                AppSettings.setOpenedInBackground(context, true);
        }
        catch (Throwable ex) {
            com.torbeto.cclibrary.AppUtils.logDebugException("Couldn't write accessed date for lpath", ex);
        }
        final Intent openIntent = readerApp.getIntent();
        // getComponent is assumed non-null here; an intent without a component would throw in this
        // check.
        if (AppSettings.showNativeKindleAppWarning(context) && com.torbeto.cclibrary.AppUtils.isAmazonDevice() && FileManager.kindlePackages.contains(openIntent.getComponent().getPackageName()))
        {
            showResetPositionDialog(context, readerApp, analyticsSource);
        }
        else
        {
            // The key "openBookSync" identifies this help message for the don't-show-again
            // setting; the runnable is what launches the book.
            DontShowAgainDialog dlg = new DontShowAgainDialog();
            dlg.showDontShowAgainWithHelp(context, R.string.helpWithReadPositionSyncTitle, R.string.helpWithReadPositionSyncMessage, "openBookSync", "http://faq.example/index.php?solution_id=1061", new Runnable()
            {
                @Override
                public void run()
                {
                    launchBookAndSaveCover(context, readerApp, analyticsSource);
                }
            }, null);
        }
    }

    /**
     * Checks that the file exists, starts the reader, then updates the read date, the optional
     * cover image file, the opened-by-reader list and the widgets. Each stage has its own try
     * block, so a failure in a later stage does not undo the launch.
     */
    private static void launchBookAndSaveCover(Context context, ReaderOptionsAdapter.OptionItem readerApp, String analyticsSource)
    {
        String lpath = readerApp.getTag();
        final Intent openIntent = readerApp.getIntent();

        // Stops before starting any app when the file is gone, so the reader is never handed a
        // missing path.
        if (!bookFileExists(context, lpath))
        {
            com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "FileManager: book file is missing %s", getFilePath(context, lpath));
            Toast.makeText(context, R.string.bookFileGone, Toast.LENGTH_LONG).show();
            return;
        }

        try
        {
            // Adds an extra for readers whose package starts with "com.mantano.reader"; a missing
            // component only skips the extra.
            if (openIntent.getComponent().getPackageName().startsWith("com.mantano.reader"))
            {
                openIntent.putExtra("OPEN_BOOK_ON_SUCCESS", true);
            }
        }
        catch (Throwable ignored)
        {

        }
        try
        {
            // A failed launch shows a toast, but the code below still runs.
            context.startActivity(openIntent);
        }
        catch (Throwable e)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Attempting to start reader app in FileManager", e);
            Toast.makeText(context, "Cannot launch reader app!", Toast.LENGTH_LONG).show();
        }
        // The analytics event is sent after the launch attempt, whatever its outcome.
        com.torbeto.cclibrary.Analytics.trackEvent("Read Book", analyticsSource);

        LocalBook book;
        boolean saveCover;

        try
        {
            BookDatabase db = BookDatabase.peekInstance();
            // Without a database or a matching book record there is nothing to update, so the
            // method returns quietly.
            if (db == null)
            {
                return;
            }
            book = db.getBookByLpath(lpath);
            if (book == null)
            {
                return;
            }
            // Passing null to setLastReadDate is the same convention as setDateAccessed above.
            if (AppSettings.updateDateReadOnReaderLaunch(context))
            {
                db.setLastReadDate(book.getPrimaryKey(), null);
            }
            // Read inside the try block so that a settings failure ends the method before any
            // cover work.
            saveCover = AppSettings.saveCoverImageToFile(context);
        }
        catch (Throwable ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Attempting to update read info/cover in FileManager", ex);
            return;
        }

        if (saveCover)
        {
            try
            {
                String saveCoverImageToFile = AppSettings.getSaveCoverToFileLocation(context);

                Bitmap.CompressFormat format = null;
                String extension = FileManager.getExtension(saveCoverImageToFile);
                // The output format comes from the target file's extension, e.g. "cover.png" gives
                // PNG; other extensions skip the save entirely.
                if ("jpg".equals(extension))
                {
                    format = Bitmap.CompressFormat.JPEG;
                }
                else if ("png".equals(extension))
                {
                    format = Bitmap.CompressFormat.PNG;
                }
                // unknown formats are skipped
                if (format != null)
                {
                    Bitmap coverImage = book.getThumbnail();
                    int rotation = AppSettings.getSaveCoverRotation(context);
                    // A non-zero rotation makes a rotated copy of the thumbnail, with filtering,
                    // before compressing, e.g. 90 turns a 300x400 cover into 400x300.
                    if (rotation != 0)
                    {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        coverImage = Bitmap.createBitmap(coverImage, 0, 0, coverImage.getWidth(), coverImage.getHeight(), matrix, true);
                    }

                    FileOutputStream out = null;

                    try
                    {
                        out = new FileOutputStream(saveCoverImageToFile);
                        // Quality 95 affects JPEG output.
                        coverImage.compress(format, 95, out);
                    }
                    finally
                    {
                        if (out != null)
                        {
                            try
                            {
                                out.close();
                            }
                            catch (Throwable ex)
                            {
                                com.torbeto.cclibrary.AppUtils.logDebugException("failed to close cover bitmap", ex);
                            }
                        }
                    }
                    // make the saved cover visible to other apps
                    try
                    {
                        MediaScannerConnection.scanFile(context, new String[]{saveCoverImageToFile}, null, null);
                    }
                    catch (Throwable e)
                    {
                        com.torbeto.cclibrary.AppUtils.logDebugException("Mediascanner tossed exception while saving cover", e);
                    }
                }
            }
            catch (Throwable ex)
            {
                com.torbeto.cclibrary.AppUtils.logDebugException("Attempting to update cover in FileManager", ex);
                Toast.makeText(context, R.string.saveCoverImageFailed, Toast.LENGTH_LONG).show();
            }
        }

        try
        {
            // Runs only after a book was found, so book is set on every path that reaches here.
            com.torbeto.cclibrary.LocalData.AppSettings.addOpenedByReaderApp(context, book.getPrimaryKey());
            WidgetUpdater.updateAllWidgets(context);
        }
        catch (Throwable ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Attempting to update read info/cover in FileManager", ex);
        }
    }

    /**
     * Returns the default storage folder with a trailing "/". On first use it picks a
     * device-dependent folder under external storage and saves it. Each call also makes sure the
     * folder exists.
     */
    public static String getStorageFolder(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("storage_folder", Context.MODE_PRIVATE);
        String folderName = prefs.getString(DEFAULT_STORAGE_KEY, "");

        // An empty stored value counts as unset, which is how the first call is detected.
        if (folderName.length() == 0)
        {
            // default to a sub-directory in external storage folder
            if (com.torbeto.cclibrary.AppUtils.isAmazonDevice())
            {
                folderName = Environment.getExternalStorageDirectory() + "/Kindle/";
            }
            else
            {
                folderName = Environment.getExternalStorageDirectory() + "/" + "Calibre_Companion" + "/";
            }
            new File(folderName).mkdirs();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(DEFAULT_STORAGE_KEY, folderName);
            edit.apply();
        }

        // The trailing slash lets callers append relative paths directly.
        if (!folderName.endsWith("/"))
            folderName += "/";

        // mkdirs runs on every call, so a folder deleted outside the app is recreated.
        new File(folderName).mkdirs();

        return folderName;
    }

    /**
     * Returns the default document-tree URI, or null when the default storage uses a plain folder.
     */
    public static Uri getStorageUri(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("storage_folder", Context.MODE_PRIVATE);
        String safFolderUri = prefs.getString(URI_KEY, null);
        if (safFolderUri == null)
            return null;

        return Uri.parse(safFolderUri);
    }

    /**
     * When an override exists for the type, this creates the override folder and saves it under
     * the type's key, so later getFolderFor calls find it. This call itself still returns the
     * default storage folder.
     */
    public static String getDefaultFolderFor(Context context, String forFileType)
    {
        if (storageFolderOverrides.containsKey(forFileType))
        {
            String folderName = Environment.getExternalStorageDirectory() + storageFolderOverrides.get(forFileType);

            File folder = new File(folderName);
            if (!folder.exists())
                folder.mkdirs();

            SharedPreferences prefs = context.getSharedPreferences("storage_folder", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(forFileType, folderName);
            edit.apply();
        }

        return getStorageFolder(context);
    }

    /**
     * Resolves an extension's folder: a saved per-type path if present, otherwise
     * getDefaultFolderFor. The result is canonical, ends with "/", and is created if missing.
     */
    public static String getFolderFor(Context context, String forFileType)
    {
        // always treat null as default, as we have a default, it is never null
        if (forFileType == null)
        {
            return getStorageFolder(context);
        }

        String folderName;
        SharedPreferences prefs = context.getSharedPreferences("storage_folder", Context.MODE_PRIVATE);
        // The preference key is the bare extension, e.g. "pdf"; the default folder is saved under
        // a separate key, so the two do not collide.
        folderName = prefs.getString(forFileType, null);

        if (folderName == null)
        {
            folderName = FileManager.getDefaultFolderFor(context, forFileType);
        }

        // Canonicalizing resolves symlinks and "..", so two different stored spellings of one
        // folder compare equal, which getKindlePackages relies on.
        String canonicalPath = FileManager.canonicalPathOf(new File(folderName));
        if (!canonicalPath.endsWith("/"))
            canonicalPath += "/";

        new File(canonicalPath).mkdirs();

        return canonicalPath;
    }

    /**
     * Returns the extension's tree URI, falling back to the default tree URI, or null when neither
     * is set; e.g. with only "::URI::" saved, every extension uses the default tree.
     */
    public static Uri getUriFor(Context context, String forFileType)
    {
        // always treat null as default, as we have a default, it is never null
        if (forFileType == null)
            return getStorageUri(context);

        SharedPreferences prefs = context.getSharedPreferences("storage_folder", Context.MODE_PRIVATE);
        String folderName = prefs.getString(URI_KEY + forFileType, null);
        if (folderName == null)
        {
            folderName = prefs.getString(URI_KEY, null);
        }

        if (folderName == null)
            return null;

        return Uri.parse(folderName);
    }

    /**
     * True when the type has neither a saved folder nor an override, meaning its books follow the
     * default folder; saveStorageFolder uses this when the default folder moves.
     */
    public static boolean hasNoCustomFolder(Context context, String forFileType)
    {
        // always treat null as default, as we have a default, it is never null
        if (forFileType == null)
            return true;

        SharedPreferences prefs = context.getSharedPreferences("storage_folder", Context.MODE_PRIVATE);
        String folderName = prefs.getString(forFileType, null);

        return folderName == null && !storageFolderOverrides.containsKey(forFileType);
    }

    //endregion

    //region Calibre interaction

    public static boolean bookFileExists(Context context, String key)
    {
        // Checks the plain path resolved by getFilePath.
        return new File(getFilePath(context, key)).exists();
    }

    /**
     * With UUID names the result is "<uuid>.<ext>"; otherwise the template yields a path without
     * extension, and ".<ext>" is appended.
     */
    public static String buildExportName(Context context, BookMetadata bookMetadata, String extension)
    {
        if (AppSettings.useUuidFileNames(context))
            return bookMetadata.getUuid() + "." + extension;

        String template = AppSettings.getCcFileTemplate(context);
        return com.torbeto.cclibrary.AppUtils.formatString("%s.%s", FilenameTemplate.buildPath(template, bookMetadata, extension), extension);
    }

    /**
     * Saves the new folder for one extension, or for the default when ext is
     * "extension_not_specified", then moves the matching books. Returns null when nothing went
     * wrong or the move was skipped, otherwise the result list described below.
     */
    public static ArrayList<FileOpResult> saveStorageFolder(Context context, String ext, String newFolderName, Uri safFolderUri)
    {
        // The current folder and URI are read before the preferences change, because afterwards
        // they would already return the new location.
        String currentFolder = FileManager.getFolderFor(context, ext);
        Uri currentSafFolderUri = FileManager.getUriFor(context, ext);
        com.torbeto.cclibrary.AppUtils.logFormatted("saveStorageFolder: ext: %s, newFolder: %s, newUrl: %s, prevFolder: %s, prevUri: %s",
                ext, newFolderName, (safFolderUri == null ? "NULL" : safFolderUri.toString()), currentFolder, (currentSafFolderUri == null ? "NULL" : currentSafFolderUri.toString()));

        SharedPreferences prefs = context.getSharedPreferences("storage_folder", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        String newFolderPath = newFolderName;
        // For a real extension, a null folder removes the custom setting so the type falls back to
        // the default. For the default entry, the folder is stored as given, without adding a
        // trailing slash.
        if (!ext.equals("extension_not_specified"))
        {
            if (newFolderName != null)
            {
                if (!newFolderName.endsWith("/"))
                    newFolderPath = newFolderName + "/";

                edit.putString(ext, newFolderPath);
                if (safFolderUri == null)
                    edit.remove(URI_KEY + ext);
                else
                    edit.putString(URI_KEY + ext, safFolderUri.toString());
            }
            else
            {
                edit.remove(ext);
                edit.remove(URI_KEY + ext);
            }
        }
        else
        {
            edit.putString(DEFAULT_STORAGE_KEY, newFolderName);
            if (safFolderUri == null)
                edit.remove(URI_KEY);
            else
                edit.putString(URI_KEY, safFolderUri.toString());
        }

        // commit writes synchronously, so the getStorageFolder and getFolderFor calls below
        // already see the new values.
        edit.commit();

        ArrayList<FileOpResult> errorBooks = new ArrayList<>();

        Uri newSafFolderUri = safFolderUri;

        if (newFolderPath == null)
        {
            newFolderPath = FileManager.getStorageFolder(context);
            newSafFolderUri = FileManager.getStorageUri(context);
        }

        // The list always starts with these two code-0 entries for the old and new folder, so a
        // size of three or more means at least one real result was added.
        errorBooks.add(new FileOpResult(0, currentFolder));
        errorBooks.add(new FileOpResult(0, newFolderPath));

        // Stale marker files are removed from both folders first, so the check below sees only the
        // marker it creates itself.
        deleteFile(context, currentFolder, currentSafFolderUri, ".calIBRE_CompanION_TEMp.Mark.fILE");
        deleteFile(context, newFolderPath, newSafFolderUri, ".calIBRE_CompanION_TEMp.Mark.fILE");

        File copyMarkerFile = new File(newFolderPath, ".calIBRE_CompanION_TEMp.Mark.fILE");
        try
        {
            // check if folders are the same before leaving user hanging
            if (new File(currentFolder, ".calIBRE_CompanION_TEMp.Mark.fILE").exists())
            {
                // A marker that survived deletion in the old folder is only logged, and the move
                // goes on.
                com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Checking if folders are the same. Source still exists! Assume read-only");
                // for now do nothing - harmless
            }
            else if (copyMarkerFile.exists())
            {
                // A marker left in the new folder adds a code-3 result, and the list is returned
                // before any book is moved.
                com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Checking if folders are the same. Dest still exists!");
                errorBooks.add(new FileOpResult(3, newFolderPath));
            }
            else if (!touchFile(context, currentFolder, currentSafFolderUri, ".calIBRE_CompanION_TEMp.Mark.fILE"))
            {
                // If no marker can be created in the old folder, the check cannot run, and null
                // stops the move.
                com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "cannot create marker file");
                return null;
            }
            else if (copyMarkerFile.exists())
            {
                // The marker written in the old folder is visible through the new path, so both
                // settings name one folder and there is nothing to move.
                com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "folders are the same");
                return null;
            }
        }
        catch (Throwable ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Exception checking if files are the same. Assume they are", ex);
            return null;
        }
        finally
        {
            // The finally block removes the marker on every path, including the early returns.
            deleteFile(context, currentFolder, currentSafFolderUri, ".calIBRE_CompanION_TEMp.Mark.fILE");
        }

        if (errorBooks.size() >= 3)
        {
            return errorBooks;
        }

        for (LocalBook curBook : BookDatabase.peekInstance().getAllBookRecords())
        {
            String bookPath = curBook.getPath();

            String fileExtension = FileManager.getExtension(bookPath);
            // Moving the default folder moves only books whose extension has no custom folder;
            // moving one extension moves only books with exactly that extension.
            if ((ext.equals("extension_not_specified") && FileManager.hasNoCustomFolder(context, fileExtension)) ||
                    ext.equals(fileExtension))
            {
                String fileName = FilenameTemplate.sanitizePath(bookPath);

                // Each failing book adds one entry to the list; the other books are still
                // processed.
                FileOpResult err = copyBookToFolder(context, currentFolder, currentSafFolderUri, newFolderPath, newSafFolderUri, curBook);

                if (err != null)
                {
                    errorBooks.add(err);
                }
                else
                {
                    // The sanitized name is the book's path after the move, so the scan indexes
                    // the new file.
                    scanMediaFile(context, fileName);
                }
            }
        }

        if (errorBooks.size() >= 3)
            return errorBooks;

        // everything processed or ignored
        return null;
    }

    /**
     * Moves one book by copy and delete, returning null on success or a FileOpResult carrying the
     * code and path of the step that failed. The source is always read as a plain file, and the
     * destination may be a document tree.
     */
    private static FileOpResult copyBookToFolder(Context context, String plainSourceFolder, Uri safSourceFolderUri, String plainDestFolder, Uri safDestFolderUri, LocalBook curBook)
    {
        String bookPath = curBook.getPath();
        String fileName = FilenameTemplate.sanitizePath(bookPath);
        File source = new File(resolveChildPath(plainSourceFolder, curBook.getPath()));
        // Code 2 is returned when the source file is missing in the old folder.
        if (!source.exists())
            return new FileOpResult(2, bookPath);

        FileInputStream fis;
        try
        {
            fis = new FileInputStream(source);
        }
        catch (FileNotFoundException e)
        {
            return new FileOpResult(5, bookPath);
        }

        File target = new File(resolveChildPath(plainDestFolder, fileName));
        // When the target already exists, its content decides: identical content skips the copy
        // and goes on to finish the move, different content returns code 1 and leaves both files
        // alone.
        boolean doCopy = !target.exists();

        if (!doCopy)
        {
            closeQuietly(fis);

            if (!hasSameContent(source, target))
            {
                return new FileOpResult(1, fileName);
            }
        }
        else
        {
            OutputStream fos = openOutputStream(context, plainDestFolder, safDestFolderUri, fileName);
            // Code 4 is returned when the target cannot be opened; folders created along the way
            // are removed first.
            if (fos == null)
            {
                closeQuietly(fis);
                deleteEmptyFolders(context, plainDestFolder, safDestFolderUri, fileName);
                return new FileOpResult(4, fileName);
            }
            try
            {
                byte[] bytes = new byte[1024];
                int c;

                // Copies in 1 KB chunks until read returns 0 or -1.
                while ((c = fis.read(bytes)) > 0)
                {
                    fos.write(bytes, 0, c);
                }

                closeQuietly(fis);
                closeQuietly(fos);
            }
            catch (IOException e)
            {
                com.torbeto.cclibrary.AppUtils.logDebugException("Exception while copying file", e);
                closeQuietly(fis);
                closeQuietly(fos);
                // delete unfinished copy
                deleteFile(context, plainDestFolder, safDestFolderUri, fileName);
                deleteEmptyFolders(context, plainDestFolder, safDestFolderUri, fileName);
                return new FileOpResult(6, fileName);
            }
        }

        // When sanitizing changed the relative path, the database record is updated to the new
        // path so the book can still be found.
        if (!bookPath.equals(fileName))
        {
            BookDatabase.peekInstance().setLpath(curBook.getPrimaryKey(), fileName);
        }

        // The source is deleted only after the copy succeeded or an identical target was found; a
        // failed delete returns code 7 with the old path.
        boolean deleted = deleteFile(context, plainSourceFolder, safSourceFolderUri, bookPath);
        if (!deleted)
            return new FileOpResult(7, bookPath);

        // Folders under the old location that the move left empty are removed.
        deleteEmptyFolders(context, plainSourceFolder, safSourceFolderUri, bookPath);

        return null;
    }

    // compare by checksum
    private static boolean hasSameContent(File source, File target)
    {
        // Compares MD5 digests of both files. Any exception, such as an unreadable target, counts
        // as different content, which makes copyBookToFolder report code 1.
        try
        {
            byte[] buffer = new byte[8192];
            int size;

            FileInputStream sourcestream = new FileInputStream(source);
            MessageDigest sourceDigest = MessageDigest.getInstance("MD5");

            while ((size = sourcestream.read(buffer)) > 0)
                sourceDigest.update(buffer, 0, size);

            byte[] digest = sourceDigest.digest();

            closeQuietly(sourcestream);

            FileInputStream targetstream = new FileInputStream(target);
            MessageDigest targetDigest = MessageDigest.getInstance("MD5");

            while ((size = targetstream.read(buffer)) > 0)
                targetDigest.update(buffer, 0, size);

            byte[] targetDigestDigest = targetDigest.digest();

            closeQuietly(targetstream);

            return MessageDigest.isEqual(digest, targetDigestDigest);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    // endregion

    // region Utilities

    public static String getExtension(String key)
    {
        try
        {
            // Returns the lowercased text after the last '.', e.g. "Author/Title.EPUB" gives
            // "epub". Without a '.', the whole key comes back lowercased, and a null key gives "".
            int periodPos = key.lastIndexOf('.');
            return key.substring(periodPos + 1).toLowerCase();
        }
        catch (Throwable t)
        {
            return "";
        }
    }

    // parameter: key (relative path)
    // returns: full path to file
    private static String getFilePath(Context context, String book)
    {
        // The extension picks the folder, so a key resolves only within the folder of its own
        // type.
        String ext = FileManager.getExtension(book);
        String path = FileManager.getFolderFor(context, ext);
        return resolveChildPath(path, book);
    }

    /**
     * Plain add and contains stay case-sensitive; only containsIgnoreCase ignores case, by a
     * linear scan.
     */
    private static class CaseInsensitiveSet extends HashSet<String>
    {
        public boolean containsIgnoreCase(String t)
        {
            for (String curT : this)
            {
                if (t.equalsIgnoreCase(curT))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Recursively collects relative paths of files with the given extension under root/base,
     * skipping names that start with "."; base is built up as the relative prefix, e.g. "" then
     * "Author/".
     */
    private static void walkDirectory(File root, String base, String ext, CaseInsensitiveSet foundBooks, HashSet<String> existingBooks)
    {
        if (!root.isDirectory())
            return;

        // root stays fixed across the recursion, and base selects the subfolder being listed.
        File dir = new File(root, base);

        File[] files = dir.listFiles();

        // The slash is added after listing, so file paths join as "Author/Title.epub" while the
        // top level stays "Title.epub".
        if (base.length() != 0)
            base += "/";
        try
        {
            for (File file : files)
            {
                String candidate = file.getName();
                if (file.isDirectory())
                {
                    // Subfolders are searched before later files in the same folder, in listing
                    // order.
                    walkDirectory(root, base + candidate, ext, foundBooks, existingBooks);
                }
                else if (!candidate.startsWith(".") && ext.equals(getExtension(candidate)))
                {
                    String foundBook = base + file.getName();
                    // The size limit is checked against the shared result set, so the whole search
                    // stops growing at 20 books across all extensions. Known books are matched by
                    // lowercased path, so existingBooks must hold lowercase entries.
                    if (foundBooks.size() < 20 && !existingBooks.contains(foundBook.toLowerCase()))
                    {
                        foundBooks.add(foundBook);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
            // A failing listing, such as a null array, is caught here and ends the scan of this
            // folder only.
            com.torbeto.cclibrary.AppUtils.logDebugException("WalkDirectory threw exception", ex);
            com.torbeto.cclibrary.AppUtils.logFormatted("WalkDirectory parameters are: base: %s, candidate: %s", root.getName(), base);
        }
    }

    /**
     * Searches the folder of each extension selected in the settings and returns books not listed
     * in existingBooks, at most 20 in total.
     */
    public static CaseInsensitiveSet findBooks(Context context, HashSet<String> existingBooks)
    {
        ArrayList<String> selectedExt = AppSettings.getSelectedExtensions(context);
        CaseInsensitiveSet foundBooks = new CaseInsensitiveSet();

        for (String curExt : selectedExt)
        {
            File dir = new File(FileManager.getFolderFor(context, curExt));
            String base = "";
            com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Searching for books with extension %s in directory %s", curExt, dir.getAbsolutePath());
            int originalSize = foundBooks.size();
            // Each extension is searched in its own folder, so two extensions that share a folder
            // cause that folder to be walked twice, once per extension.
            walkDirectory(dir, base, curExt, foundBooks, existingBooks);
            int secondarySize = foundBooks.size();
            com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Search for books with extension %s: found %d", curExt, secondarySize - originalSize);
        }

        com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Search for books: total found = %d", foundBooks.size());
        return foundBooks;
    }

    /**
     * Joins the folder and child and returns the canonical path, so "." and ".." in the child are
     * resolved.
     */
    private static String resolveChildPath(String plainFolder, String childName)
    {
        return canonicalPathOf(new File(new File(plainFolder), childName));
    }

    // true if the file lies below the given folder
    private static boolean isInsideFolder(String plainFolder, File file)
    {
        String base = canonicalPathOf(new File(plainFolder));
        // Adding the separator keeps a sibling with a common prefix out, e.g. "/sd/books2/x" does
        // not count as inside "/sd/books".
        if (!base.endsWith(File.separator))
            base += File.separator;
        return canonicalPathOf(file).startsWith(base);
    }

    /**
     * Tries the platform MimeTypeMap first, then the class's own table, then MimeFallback; returns
     * the type lowercased, or null if no source knows the extension.
     */
    private static String getMimeType(String key)
    {
        String ext = getExtension(key);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        if (type == null)
        {
            type = mimeTypes.get(ext);
        }
        if (type == null)
        {
            type = com.torbeto.cclibrary.LocalData.book.MimeFallback.getMimeType(ext);
        }
        
        return type != null ? type.toLowerCase() : type;
    }

    private static Uri getFileUri(Context context, String key)
    {
        return Uri.fromFile(new File(getFilePath(context, key)));
    }

    /**
     * Builds a VIEW intent, or a SEND intent, used only for querying installed apps; the data
     * points at a made-up file name with the book's extension, so the match depends on the
     * extension and type alone.
     */
    @SuppressLint("InlinedApi")
    private static Intent createReadIntent(Context context, boolean view, String key, boolean typed)
    {
        Intent in = new Intent(view ? Intent.ACTION_VIEW : Intent.ACTION_SEND);
        
        String type = getMimeType(key);
        File f = new File(FAKE_READ_LNAME + "." + getExtension(key));
        com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Creating intent to read book. useType=%b, path=%s, mimetype=%s", typed, getFilePath(context, key), type);
        if (view)
        {
            // typed decides whether the MIME type is part of the query, which changes the set of
            // apps that match.
            if (typed)
                in.setDataAndType(Uri.fromFile(f), type);
            else
                in.setData(Uri.fromFile(f));
        }
        else
        {
            in.setType(type);
            in.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        }
        // NEW_TASK lets the intent start from a non-activity context, and CLEAR_TASK clears that
        // task's existing activities.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return in;
    }

    /**
     * Builds the chooser list in four stages: activities matching the typed query, matching
     * packages from getKindlePackages, installed packages from otherReaderPackages answering the
     * untyped query, and reader specs for the extension. readerSet keeps a package from being
     * added twice across stages.
     */
    private static List<ReaderOptionsAdapter.OptionItem> findReaderApps(Context context, String key)
    {
        PackageManager pm = context.getPackageManager();
        // Empty unless the book is in a matching format and stored in one of the folders
        // getKindlePackages checks.
        ArrayList<PackageInfo> packages = getKindlePackages(context, key, pm);
        List<ReaderOptionsAdapter.OptionItem> resapp = new ArrayList<>();
        CaseInsensitiveSet readerSet = new CaseInsensitiveSet();
        Intent in = createReadIntent(context, true, key, true);

        // Each matching activity gets a copy of the query intent, aimed at that exact activity.
        for (ResolveInfo info : pm.queryIntentActivities(in, 0))
        {
            Intent first = new Intent(in);
            String pkg = info.activityInfo.packageName;
            first.setClassName(pkg, info.activityInfo.name);
            // Packages in googleBooksPackages never appear in the chooser.
            if (googleBooksPackages.containsIgnoreCase(pkg))
                continue;
            // The made-up query URI is replaced by the real file URI and type, so the chosen
            // reader receives the actual book.
            first.setDataAndType(getFileUri(context, key), getMimeType(key));
            ReaderOptionsAdapter.OptionItem item = new ReaderOptionsAdapter.OptionItem(info.loadLabel(pm).toString(), info.loadIcon(pm), first, key);
            resapp.add(item);
            readerSet.add(info.activityInfo.packageName);
            // Packages already listed through their activities are removed from the other list, so
            // they are not added a second time below.
            for (int i = 0; i < packages.size(); i++)
            {
                if (packages.get(i) == null)
                    continue;
                if (pkg.equalsIgnoreCase(packages.get(i).packageName))
                    packages.set(i, null);
            }
        }
        // Remaining packages are opened through their launcher intent, which starts the app
        // without passing the file.
        for (PackageInfo info : packages)
        {
            if (info != null)
            {
                String name = info.applicationInfo.loadLabel(pm).toString();
                if (info.packageName.equalsIgnoreCase(kindleAppPackage))
                {
                    name = "Samsung " + name;
                }

                // The book key is stored in each item, which is how openWithReader and
                // launchBookAndSaveCover find the book record later.
                ReaderOptionsAdapter.OptionItem item = new ReaderOptionsAdapter.OptionItem(name, info.applicationInfo.loadIcon(pm), pm.getLaunchIntentForPackage(info.packageName), key);
                resapp.add(item);
                readerSet.add(info.packageName);
            }
        }

        com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Reader app found: %s", readerSet.toString());
        CaseInsensitiveSet oReaders = findOtherReaderApps(pm);
        in = createReadIntent(context, true, key, false);
        // The untyped query also reaches readers that do not declare a MIME type for this
        // extension.
        List<ResolveInfo> allOthers = pm.queryIntentActivities(in, 0);
        CaseInsensitiveSet allOtherSet = new CaseInsensitiveSet();
        for (ResolveInfo info : allOthers)
        {
            allOtherSet.add(info.activityInfo.packageName);
        }
        com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Other reader apps answering broadcast: %s", allOtherSet.toString());

        for (ResolveInfo info : allOthers)
        {
            // only supported other readers that are not listed yet
            if (oReaders.containsIgnoreCase(info.activityInfo.packageName) && !readerSet.containsIgnoreCase(info.activityInfo.packageName))
            {
                // These intents carry only the real file URI and no type, matching the untyped
                // query they came from.
                Intent oIn = new Intent(in);
                oIn.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                oIn.setData(getFileUri(context, key));

                ReaderOptionsAdapter.OptionItem item = new ReaderOptionsAdapter.OptionItem(info.loadLabel(pm).toString(), info.loadIcon(pm), oIn, key);
                resapp.add(item);
                readerSet.add(info.activityInfo.packageName);
                com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Other reader app added to result list: %s", info.activityInfo.packageName);
            }
        }

        String ext = getExtension(key);
        // Specs apply only to the extensions listed in readerSpecsByExtension.
        List<ReaderSpec> readerSpecs = readerSpecsByExtension.get(ext);
        if (readerSpecs != null)
        {
            for (ReaderSpec readerSpec : readerSpecs)
            {
                for (PackageInfo info : pm.getInstalledPackages(0))
                {
                    // The spec's packageName must be installed, but the intent goes to
                    // targetPackage, so an add-on package can enable a reader hosted by another
                    // app.
                    if (readerSpec.packageName.equals(info.packageName.toLowerCase()) && !readerSet.containsIgnoreCase(readerSpec.targetPackage))
                    {
                        Intent oIn = new Intent(readerSpec.action);
                        oIn.setData(Uri.fromFile(new File(getFilePath(context, key))));
                        oIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        oIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        oIn.setPackage(readerSpec.targetPackage);
                        ReaderOptionsAdapter.OptionItem item = new ReaderOptionsAdapter.OptionItem(info.applicationInfo.loadLabel(pm).toString(), info.applicationInfo.loadIcon(pm), oIn, key);
                        resapp.add(item);
                        readerSet.add(readerSpec.targetPackage);
                        com.torbeto.cclibrary.AppUtils.logFormatted("Reader app accepting extension %s: %s", ext, item.getPackageName());
                    }
                }
            }
        }

        return resapp;
    }

    /**
     * Returns a VIEW intent for the book aimed at googleBooksPackage only when exactly one
     * activity in that package resolves; otherwise it returns null, and errors are logged.
     */
    @SuppressWarnings("SameParameterValue")
    @SuppressLint("InlinedApi")
    public static Intent createGoogleBooksIntent(Context context, LocalBook book)
    {
        try
        {
            String key = book.getPath();

            Intent in = new Intent(Intent.ACTION_VIEW);

            String type = getMimeType(key);
            File f = new File(getFilePath(context, key));
            com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Creating google books intent. path=%s, mimetype=%s", getFilePath(context, key), type);

            in.setDataAndType(Uri.fromFile(f), type);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            in.setPackage(googleBooksPackage);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> resolvedList = pm.queryIntentActivities(in, 0);

            com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Creating google books intent. Count=%d", resolvedList.size());

            // Zero matches means the package is missing or cannot open this type, and both cases
            // return null.
            if (resolvedList.size() == 1)
                return in;
        }
        catch (Throwable e)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Exception getting google books intent", e);
        }

        return null;
    }

    /**
     * Shares the book file with any app that accepts SEND for its MIME type, through the system
     * chooser; failures are only logged.
     */
    @SuppressWarnings("SameParameterValue")
    @SuppressLint("InlinedApi")
    public static void createSendIntent(Context context, LocalBook book)
    {
        try
        {
            Intent in = new Intent(Intent.ACTION_SEND);

            String path = getFilePath(context, book.getPath());
            String type = getMimeType(path);
            com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Creating intent to to send to app. path=%s, mimetype=%s", path, type);

            in.setType(type);
            in.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            context.startActivity(Intent.createChooser(in, "Send book to app"));
        }
        catch (Throwable e)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Exception getting SEND intent", e);
        }
    }

    /**
     * Returns the installed packages from kindlePackages, but only for formats that isKindleFormat
     * accepts, and only when that extension's folder is one of three fixed folders under external
     * storage; otherwise it returns an empty list.
     */
    private static ArrayList<PackageInfo> getKindlePackages(Context context, String key, PackageManager pm)
    {
        ArrayList<PackageInfo> packages = new ArrayList<>();
        try
        {
            String ext = getExtension(key);
            if (isKindleFormat(ext))
            {
                // The ext variable is reused here to hold the canonical folder path, which is
                // compared with each candidate folder, ignoring case.
                ext = new File(FileManager.getFolderFor(context, ext)).getCanonicalPath();
                String fp = new File(Environment.getExternalStorageDirectory(), "/kindle").getCanonicalPath();
                // All three folder branches build the same list; they differ only in the folder
                // that has to match.
                if (ext.equalsIgnoreCase(fp))
                {
                    packages = new ArrayList<>();
                    for (PackageInfo info : pm.getInstalledPackages(0))
                    {
                        if (kindlePackages.contains(info.packageName))
                            packages.add(info);
                    }
                }
                else
                {
                    fp = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.amazon.kindle/files").getCanonicalPath();
                    if (ext.equalsIgnoreCase(fp))
                    {
                        packages = new ArrayList<>();
                        for (PackageInfo info : pm.getInstalledPackages(0))
                        {
                            if (kindlePackages.contains(info.packageName))
                                packages.add(info);
                        }
                    }
                    else
                    {
                        fp = new File(Environment.getExternalStorageDirectory(), "/Books").getCanonicalPath();
                        if (ext.equalsIgnoreCase(fp))
                        {
                            packages = new ArrayList<>();
                            for (PackageInfo info : pm.getInstalledPackages(0))
                            {
                                if (kindlePackages.contains(info.packageName))
                                    packages.add(info);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Error checking if kindle book", ex);
        }
        return packages;
    }

    /**
     * The comparison ignores case, so "MOBI" also counts.
     */
    private static boolean isKindleFormat(String ext)
    {
        return ext.equalsIgnoreCase("mobi") || ext.equalsIgnoreCase("prc") || ext.equalsIgnoreCase("azw") || ext.equalsIgnoreCase("azw1") || ext.equalsIgnoreCase("azw3") || ext.equalsIgnoreCase("azw4");
    }

    /**
     * Returns the packages from otherReaderPackages that are installed; an error in listing
     * packages gives an empty or partial set.
     */
    private static CaseInsensitiveSet findOtherReaderApps(PackageManager pm)
    {
        CaseInsensitiveSet readerApps = new CaseInsensitiveSet();
        com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Other reader apps supported: %s", otherReaderPackages.toString());
        try
        {
            for (PackageInfo info : pm.getInstalledPackages(0))
            {
                if (otherReaderPackages.containsIgnoreCase(info.packageName))
                {
                    readerApps.add(info.packageName);
                }
            }
        }
        catch (Exception ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Error checking if other reader", ex);
        }
        com.torbeto.cclibrary.AppUtils.logAtLevelFormatted(12, "Other reader apps installed: %s", readerApps.toString());
        return readerApps;
    }

    /**
     * No candidate shows the no-reader dialog, a single candidate opens directly unless
     * ignoreDefaultApp is set, and anything else shows the chooser.
     */
    private static void showReaderChooserOrOpen(Context context, String lpath, Activity activity, boolean ignoreDefaultApp, String analyticsSource)
    {
        List<ReaderOptionsAdapter.OptionItem> list = findReaderApps(context, lpath);

        if (list.size() == 0)
            showNoReaderDialog(context);
        else
        {
            if (!ignoreDefaultApp && list.size() == 1)
            {
                openWithReader(context, list.get(0), analyticsSource);
            }
            else
            {
                showReaderChooser(context, lpath, list, activity, analyticsSource);
            }
        }
    }

    /**
     * Shows the list of reader options with a checkbox for making the choice the default for this
     * extension; the adapter receives the dialog and the analytics source.
     */
    @SuppressLint("SetTextI18n")
    private static void showReaderChooser(Context context, String lpath, List<ReaderOptionsAdapter.OptionItem> list, final Activity activity, String analyticsSource)
    {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        builder.setTitle(R.string.chooseReader);

        LayoutInflater factory = LayoutInflater.from(context);
        final View selectReaderDialogView = factory.inflate(R.layout.reader_options_list, null);
        ListView readerOptionsList = (ListView)selectReaderDialogView.findViewById(android.R.id.list);

        final CheckBox checkbox = (CheckBox)selectReaderDialogView.findViewById(R.id.checkbox);
        com.torbeto.cclibrary.AppUtils.setSwitchTextColor(context, checkbox);
        checkbox.setText(context.getString(R.string.setAsDefaultFor) + " " + getExtension(lpath));
        // The extension is stored on the checkbox under R.id.extension, where code holding the
        // view can read it.
        checkbox.setTag(R.id.extension, getExtension(lpath));

        builder.setView(selectReaderDialogView);

        AlertDialog dialog = builder.create();

        ReaderOptionsAdapter itemsAdapter = new ReaderOptionsAdapter(dialog, list.toArray(new ReaderOptionsAdapter.OptionItem[list.size()]), analyticsSource);
        readerOptionsList.setAdapter(itemsAdapter);
        try
        {
            // Cancelling the chooser finishes the calling activity, if one was given, so a screen
            // opened only to pick a reader does not stay open.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if(activity != null)
                        activity.finish();
                }
            });
            dialog.show();
        }
        catch (Throwable ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Exception showing book app chooser dialog", ex);
        }
    }

    /**
     * Asks for confirmation before opening the book in a package from kindlePackages; only the
     * positive button launches the book.
     */
    private static void showResetPositionDialog(final Context context, final ReaderOptionsAdapter.OptionItem readerApp, final String analyticsSource)
    {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        builder.setTitle(R.string.okToResetReadingPosition);

        LayoutInflater factory = LayoutInflater.from(context);
        final View selectReaderDialogView = factory.inflate(R.layout.kindle_native_app_warning, null);

        final CheckBox checkbox = (CheckBox)selectReaderDialogView.findViewById(R.id.checkbox);
        com.torbeto.cclibrary.AppUtils.setSwitchTextColor(context, checkbox);

        builder.setView(selectReaderDialogView);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // A checked box turns the warning setting off, so later launches skip this dialog.
                com.torbeto.cclibrary.LocalData.AppSettings.setShowNativeKindleAppWarning(context, !checkbox.isChecked());
                launchBookAndSaveCover(context, readerApp, analyticsSource);
            }
        });
        // Cancel only closes the dialog and launches nothing.
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();

        try
        {
            dialog.show();
        }
        catch (Throwable ex)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("Exception showing book app chooser dialog", ex);
        }
    }

    /**
     * Tells the user that no app can open the book; the OK handler does nothing, so the button
     * only closes the dialog.
     */
    private static void showNoReaderDialog(Context context)
    {
        final Context finalContext = context;
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);

        builder.setTitle(R.string.noReaderAppTitle);
        builder.setMessage(R.string.noReaderAppMessage);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        builder.setNegativeButton(R.string.faq, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The second button opens the FAQ page in a browser, and a toast appears when no
                // browser can handle it.
                Uri uri = Uri.parse("http://faq.example/");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);

                try
                {
                    finalContext.startActivity(launchBrowser);
                }
                catch (Throwable e)
                {
                    Toast.makeText(finalContext, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.show();
    }

    /**
     * Reads OPF metadata from an epub file and returns it with lpath and last_modified added.
     * Returns null for other extensions, unreadable archives, errors, or metadata that isComplete
     * rejects.
     */
    public static JSONObject getEpubMetadata(Context context, String lpath)
    {
        if (!FileManager.getExtension(lpath).equals("epub"))
        {
            return null;
        }

        String key = FileManager.getFilePath(context, lpath);

        ZipFile epubZipFile;
        try
        {
            // An archive that cannot be opened yields null at once; nothing needs closing yet.
            epubZipFile = new ZipFile(key);
        }
        catch (IOException ignore)
        {
            // Can't create ZipFile
            return null;
        }

        try
        {
            // Get container.xml
            ZipEntry containerEntry = epubZipFile.getEntry("META-INF/container.xml");
            // The container entry text is read as UTF-8 and passed to OpfMetadata, which locates
            // and parses the package file inside the same archive.
            InputStream istream = epubZipFile.getInputStream(containerEntry);
            BufferedReader br = new BufferedReader(new InputStreamReader(istream, "UTF-8"));
            String info;
            StringBuilder sb = new StringBuilder();
            while ((info = br.readLine()) != null)
            {
                sb.append(info).append('\n');
            }
            br.close();
            istream.close();
            OpfMetadata metadata = new OpfMetadata();
            metadata.readEpub(epubZipFile, sb.toString(), lpath);
            // The archive is closed before the completeness check, so the incomplete path also
            // leaves it closed.
            epubZipFile.close();
            if (metadata.isComplete())
            {
                metadata.put("lpath", lpath);
                // last_modified is the current time, not the file's timestamp, formatted in the
                // default time zone as "yyyy-MM-dd'T'HH:mm:ss".
                java.util.Date modifiedDate = new java.util.Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                metadata.put("last_modified", sdf.format(modifiedDate));
                return metadata;
            }
        }
        catch (Exception e)
        {
            com.torbeto.cclibrary.AppUtils.logDebugException("GetMetadataFromBook finding metadata file", e);
            try
            {
                epubZipFile.close();
            }
            catch (IOException ignore)
            {
            }
        }
        return null;
    }

    /**
     * Formats the file's modification time in the same pattern as getEpubMetadata; a missing file
     * has time 0, which formats as the epoch in local time.
     */
    public static String getLastModifiedString(Context context, String lpath)
    {
        File f = new File(FileManager.getFilePath(context, lpath));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(new java.util.Date(f.lastModified()));
    }

    /**
     * Returns a secondary external directory: the cache directories when useInternal is true, the
     * files directories when it is false. Returns null when only the primary one exists.
     */
    public static File getCacheDirectory(Context context, boolean useInternal)
    {
        File[] cacheDirs;
        File cacheDir;
        if (useInternal)
        {
            cacheDirs = ContextCompat.getExternalCacheDirs(context);
            cacheDir = context.getExternalCacheDir();
        }
        else
        {
            cacheDirs = ContextCompat.getExternalFilesDirs(context, null);
            cacheDir = context.getExternalFilesDir(null);
        }
        // return the first directory other than the primary one
        if (cacheDir != null)
        {
            // Returns the first non-null entry that differs from the primary directory, e.g.
            // [primary, card] gives card.
            for (File f : cacheDirs)
            {
                if (f != null && !cacheDir.equals(f))
                {
                    return f;
                }
            }
        }
        // no primary directory: take the second one if there is one
        else
        {
            // When the primary directory is unavailable, index 1 is taken as the secondary one; a
            // single-entry array gives null.
            if (cacheDirs.length > 1)
                return cacheDirs[1];
        }
        return null;
    }

    /**
     * Returns the "cloud" folder under external files storage: the primary directory when forced
     * by the settings or when no secondary one exists, otherwise the secondary one.
     */
    public static File getCloudFolder(Context context)
    {
        File cacheDir;

        if (AppSettings.forceCloudCacheToMainMemory(context))
        {
            cacheDir = context.getExternalFilesDir(null);
        }
        else
        {
            cacheDir = FileManager.getCacheDirectory(context, false);
            if (cacheDir == null) {
                cacheDir = context.getExternalFilesDir(null);
            }
        }
        // The folder is not created here.
        return new File(cacheDir, "/cloud/");
    }

    /**
     * Deletes depth-first so each folder is empty by the time its own delete runs; failures are
     * logged per node and do not stop the walk.
     */
    public static void deleteTree(File file)
    {
        if (file != null)
        {
            // delete children first
            try
            {
                if (file.isDirectory())
                {
                    for (File child : file.listFiles())
                    {
                        deleteTree(child);
                    }
                }
            }
            catch (Throwable e)
            {
                com.torbeto.cclibrary.AppUtils.logDebugException("deleteTree1", e);
            }
            // then object
            try
            {
                // The result is only logged, so a file that cannot be deleted is skipped quietly.
                boolean status = file.delete();
                com.torbeto.cclibrary.AppUtils.logFormatted("deleting %s %b", file.getPath(), status);
            }
            catch (Throwable e)
            {
                com.torbeto.cclibrary.AppUtils.logDebugException("deleteTree2", e);
            }
        }
    }

    /**
     * createReadIntent uses this name plus the book's extension as the data of query intents, so
     * queries never point at a real book.
     */
    private static final String FAKE_READ_LNAME = "fOfOfOzzZZzzZZzz-z"; // don't use a valid lname by mistake!!

    /**
     * Describes a reader that findReaderApps offers for an extension even when the MIME queries do
     * not find it.
     */
    private static class ReaderSpec
    {
        /**
         * Installed package whose presence enables the spec, compared with lowercased installed
         * package names.
         */
        public String packageName;
        /**
         * Package the open intent is sent to, and the name used to skip duplicates in the result
         * list.
         */
        public String targetPackage;
        /**
         * Intent action used instead of ACTION_VIEW for this reader.
         */
        public String action;

        public ReaderSpec(String packageName, String targetPackage, String action)
        {
            this.packageName = packageName;
            this.targetPackage = targetPackage;
            this.action = action;
        }
    }

    //endregion Utilities
}
