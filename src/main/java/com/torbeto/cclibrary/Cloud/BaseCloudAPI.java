/*
 * Base class for cloud storage providers that keeps each provider's account state in its own
 * private SharedPreferences file, named by the subclass through getAccountPrefsName. That file
 * holds the selected library path, the set of libraries opened, a last-update time for each
 * library and serialized maps, and clearConnectionInformation wipes all of it. The static
 * getCurrentProvider builds a new provider object from the app setting on every call, and
 * clearAllConnectionInformation wipes every provider's file in turn. overrideHost lets one app
 * setting point all provider addresses at another scheme and host. Subclasses supply
 * authentication, folder listing and file download.
 */
package com.torbeto.cclibrary.Cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Cloud.Amazon.AmazonAPI;
import com.torbeto.cclibrary.Cloud.Box.BoxAPI;
import com.torbeto.cclibrary.Cloud.Dropbox.DropboxAPI;
import com.torbeto.cclibrary.Cloud.Google.GoogleAPI;
import com.torbeto.cclibrary.Cloud.local.LocalLibraryProvider;
import com.torbeto.cclibrary.Cloud.Onedrive.OnedriveAPI;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseCloudAPI implements CloudAPI {

    /**
     * Keys inside each provider's own prefs file, so the same key names never collide between
     * providers.
     */
    protected static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    protected static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    protected static final String METADATA_DB_REV = "METADATA_DB_REV";
    protected static final String LIBRARY_PATH = "LIBRARY_PATH";
    protected static final String LIBRARIES_OPENED = "LIBRARIES_OPENED";
    /**
     * Key in the app settings of an address such as "http://127.0.0.1:8080" that stands in for the
     * scheme and host of every provider's sign-in, token, API and content addresses.
     */
    public static final String CLOUD_HOST_OVERRIDE = "CLOUD_HOST_OVERRIDE";

    /**
     * Returns the literal address with its scheme and host replaced by the CLOUD_HOST_OVERRIDE
     * setting, so "https://api.box.com/2.0/" becomes "http://127.0.0.1:8080/2.0/". Unset, the
     * address is returned as it is.
     */
    protected static String overrideHost(String url) {
        Context context = CCApplication.getAppContext();
        String override = AppSettings.getPreferenceString(context, CLOUD_HOST_OVERRIDE);
        // Null, an empty string or the "none" resource string all mean that no override is set.
        if (override == null || override.length() == 0 || override.equals(context.getString(R.string.internalKeyNone))) {
            return url;
        }
        if (override.endsWith("/")) {
            override = override.substring(0, override.length() - 1);
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return override + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    /**
     * Removes every key in this provider's file, including tokens, library path, opened libraries
     * and update times; apply writes to disk asynchronously.
     */
    public void clearConnectionInformation() {
        AppUtils.logAtLevelFormatted(13 + 1, "%s clearConnectionInformation",
                getSimpleProviderName());

        SharedPreferences settings = CCApplication.getAppContext().getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();

        edit.clear();

        edit.apply();
    }

    public String getLibraryPath() {
        return getPref(LIBRARY_PATH);
    }

    public void setLibraryPath(String path) {
        setPref(LIBRARY_PATH, path);
    }

    /**
     * Returns a new list in the set's iteration order, not insertion order, and an empty list when
     * nothing has been stored yet.
     */
    public ArrayList<String> getAllLibrariesOpened() {
        Set<String> libraries = CCApplication.getAppContext().getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE).
                getStringSet(LIBRARIES_OPENED, null);

        if (libraries == null) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(libraries);
        }

    }

    /**
     * A null path is ignored. Adding a path already present or removing one that is absent leaves
     * the set unchanged, but it is still written back.
     */
    protected void changeAllLibrariesOpened(String path, boolean remove) {

        if (path == null) {
            return;
        }
        SharedPreferences settings = CCApplication.getAppContext().getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);

        Set<String> librariesSet = settings.getStringSet(LIBRARIES_OPENED, null);
        SharedPreferences.Editor edit = settings.edit();
        HashSet<String> libraries;

        // Android requires that the set returned by getStringSet is not modified, so a new HashSet
        // is built, changed and stored in its place.
        if (librariesSet == null) {
            libraries = new HashSet<>();
        } else {
            libraries = new HashSet<>(librariesSet);
        }

        if (remove) {
            libraries.remove(path);
        } else {
            libraries.add(path);
        }

        edit.putStringSet(LIBRARIES_OPENED, libraries);

        edit.apply();
    }

    public void removeFromLibrariesOpened(String path) {
        changeAllLibrariesOpened(path, true);
    }

    /**
     * Returns null when no library is selected. Otherwise it returns a folder under the app's
     * cloud folder, named by provider and then by library path with slashes turned into dots:
     * provider "P" with path "/Books/Lib" gives "<cloud>/P/.Books.Lib". mkdirs does nothing if the
     * folder already exists.
     */
    public File getLocalLibraryPath() {
        if (getPref(LIBRARY_PATH) == null) {
            return null;
        }

        File root = FileManager.getCloudFolder(CCApplication.getAppContext());

        File path = new File(root, getSimpleProviderName() + "/" + getPref(LIBRARY_PATH).replace("/", "."));
        path.mkdirs();

        return path;
    }

    /**
     * The key is "updated" plus the dotted library path, so each library keeps its own time:
     * "/Books" is stored under "updated.Books". A library path must already be set.
     */
    protected void setLastUpdated() {

        Date now = new Date();
        long millis = now.getTime();
        SharedPreferences settings = CCApplication.getAppContext().getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();

        edit.putLong("updated" + getPref(LIBRARY_PATH).replace("/", "."), millis);

        edit.apply();
    }

    /**
     * Reads the same key as setLastUpdated and returns the epoch, Date(0), when no time has been
     * stored for the current library.
     */
    public Date getLastUpdated() {
        SharedPreferences settings = CCApplication.getAppContext().getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);
        long millis = settings.getLong("updated" + getPref(LIBRARY_PATH).replace("/", "."), 0);

        return new Date(millis);
    }

    /**
     * Percent-encodes only these three characters, so "a[1]#b" becomes "a%5B1%5D%23b" and
     * everything else passes through unchanged.
     */
    protected String encodeBracketsEtc(String url) {

        return url.replace("[", "%5B").replace("]", "%5D").replace("#", "%23");
    }

    /**
     * Returns null when the key has never been set or was cleared.
     */
    protected String getPref(String key) {
        SharedPreferences settings = CCApplication.getAppContext().getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);

        return settings.getString(key, null);
    }

    protected void setPref(String key, String value) {
        SharedPreferences settings = CCApplication.getAppContext().getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * The map is stored as a string through AppSettings.serialize, and getHashMapPreference reads
     * it back.
     */
    protected void setHashMapPreference(String key, HashMap<?, ?> data) {
        SharedPreferences settings = CCApplication.getAppContext().getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString(key, AppSettings.serialize(data));
        edit.apply();
    }

    /**
     * Has three outcomes: an empty map when nothing is stored, null when the stored data does not
     * deserialize to a HashMap, and otherwise the map.
     */
    protected HashMap<?, ?> getHashMapPreference(String key) {
        SharedPreferences settings = CCApplication.getAppContext().getSharedPreferences(getAccountPrefsName(), Context.MODE_PRIVATE);
        String data = settings.getString(key, null);

        if (data == null) {
            return new HashMap<>();
        }

        Object hm = AppSettings.deserialize(data);

        if (hm == null || hm instanceof HashMap<?, ?> == false) {
            return null;
        }

        try {
            return (HashMap<?, ?>) hm;
        } catch (Throwable t) {

        }

        return null;
    }

    /**
     * Returns null when no provider is chosen or when the stored name matches none of the cases.
     */
    public static CloudAPI getCurrentProvider() {
        String provider = AppSettings.getCurrentCloudProvider(CCApplication.getAppContext());

        if (provider == null) {
            return null;
        }

        BaseCloudAPI api = null;

        switch (provider) {
            case "Onedrive":
                api = new OnedriveAPI();
                break;
            case "Dropbox":
                api = new DropboxAPI();
                break;
            case "Box":
                api = new BoxAPI();
                break;
            case "Amazon Cloud Drive":
                api = new AmazonAPI();
                break;
            case "Google":
                api = new GoogleAPI();
                break;
            case "LocalLibrary":
                api = new LocalLibraryProvider();
                break;
        }

        return api;
    }

    /**
     * Each provider is created only to reach its prefs file, so every provider's state is cleared,
     * not just the current one.
     */
    public static void clearAllConnectionInformation() {
        new DropboxAPI().clearConnectionInformation();
        new OnedriveAPI().clearConnectionInformation();
        new BoxAPI().clearConnectionInformation();
        new AmazonAPI().clearConnectionInformation();
        new GoogleAPI().clearConnectionInformation();
        new LocalLibraryProvider().clearConnectionInformation();
    }

    /**
     * Provider-specific operations that each subclass implements; getAccountPrefsName picks the
     * prefs file used by every helper above.
     */
    public abstract void finishAuthentication(String key);

    public abstract String getAuthenticationUri();

    protected abstract String getAccountPrefsName();

    public abstract String getSimpleProviderName();

    public abstract String getProviderName();

    public abstract boolean initialize();

    public abstract boolean fileExists(String path);

    public abstract ArrayList<FolderInfo> getFoldersAt(String path) throws CloudException;

    public abstract boolean getMetadataDb(File destFile, CloudAPI.CloudProgressReporter progressReporter) throws CloudException, IOException;

    public abstract boolean getFile(String path, OutputStream output, CloudAPI.CloudProgressReporter progressReporter, String originalPath) throws IOException;

    public abstract byte[] getFile(String path) throws CloudException, IOException;
}
