package com.torbeto.cclibrary.Cloud.Box;

import android.net.Uri;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Cloud.BaseCloudAPI;
import com.torbeto.cclibrary.Cloud.CloudAPI;
import com.torbeto.cclibrary.Cloud.Google.AuthInfo;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.OkClient;

/**
 * Box implementation of CloudAPI. Sign-in is Box's OAuth2 code flow; the access and refresh
 * tokens are kept in the account prefs, and an access token refused with 401 is refreshed once
 * and the request repeated. Box addresses items by id, so paths are walked from the root folder
 * "0" one folder listing at a time; the folder ids found are remembered for the life of this
 * object.
 */
public class BoxAPI extends BaseCloudAPI implements CloudAPI {
    private static final String APP_KEY = "YOUR_BOX_CLIENT_ID";
    private static final String APP_SECRET = "YOUR_BOX_CLIENT_SECRET";
    private static final String REDIRECT_URI = "https://oauth-redirect.example/AuthRedirect";
    private static final String ACCOUNT_PREFS_NAME = "BOX_ACCT_PREFS";
    private static final String ROOT_ID = "0";
    private static final String FIELDS = "type,id,name,size,sha1";
    private static final int folderFetchLimit = 1000;

    private OkHttpClient getFileClient;
    private BoxAuthAPI authClient;
    private BoxFileAPI fileClient;
    private HashMap<String, BoxItem> folders = new HashMap<>();

    public BoxAPI() {
        super();
        getFileClient = new OkHttpClient();

        authClient = new RestAdapter.Builder().setClient(new OkClient(getFileClient))
                .setEndpoint(overrideHost(BoxAuthAPI.ENDPOINT)).build().create(BoxAuthAPI.class);
        fileClient = new RestAdapter.Builder().setClient(new OAuthClient(getFileClient))
                .setEndpoint(overrideHost(BoxFileAPI.ENDPOINT)).build().create(BoxFileAPI.class);
    }

    //region Authentication
    private void storeAuth(String accessToken, String refreshToken) {
        setPref(ACCESS_TOKEN, accessToken);
        setPref(REFRESH_TOKEN, refreshToken);
    }

    /**
     * Trades the stored refresh token for new tokens; Box's refresh tokens are single-use, so the
     * new refresh token replaces the old one.
     */
    private synchronized boolean refreshAuth() {
        try {
            AuthInfo ai = authClient.refreshToken(APP_KEY, APP_SECRET, getPref(REFRESH_TOKEN), "refresh_token");
            if (ai == null || ai.getAccessToken() == null) {
                return false;
            }
            storeAuth(ai.getAccessToken(), ai.getRefreshToken() != null ? ai.getRefreshToken() : getPref(REFRESH_TOKEN));
            return true;
        } catch (Throwable ex) {
            AppUtils.logDebugException("box refresh token", ex);
            return false;
        }
    }

    @Override
    protected String getAccountPrefsName() {
        return ACCOUNT_PREFS_NAME;
    }

    @Override
    public String getRedirectUri() {
        return REDIRECT_URI;
    }

    @Override
    public boolean initialize() {
        // Only checks that a token is stored; the server is asked nothing.
        String val = getPref(ACCESS_TOKEN);
        return val != null && val.length() != 0;
    }

    @Override
    public String getAuthenticationUri() {
        return overrideHost("https://account.box.com/api/oauth2/authorize") + "?" +
                "response_type=code" + "&" +
                "client_id=" + APP_KEY + "&" +
                "redirect_uri=" + Uri.encode(REDIRECT_URI) + "&" +
                "state=" + "safiuysdf876";
    }

    /**
     * The redirect carries the authorization code as ?code=, which is traded at the token
     * endpoint for the access and refresh tokens.
     */
    @Override
    public void finishAuthentication(String returnUri) {
        Uri callbackUri = Uri.parse(returnUri);
        if (callbackUri != null && callbackUri.toString().startsWith(REDIRECT_URI)) {
            String code = callbackUri.getQueryParameter("code");
            if (code != null) {
                AuthInfo ai = authClient.getAuthToken(APP_KEY, APP_SECRET, code, "authorization_code");
                storeAuth(ai.getAccessToken(), ai.getRefreshToken());
            }
        }
    }

    @Override
    public String getSimpleProviderName() {
        return "Box";
    }

    @Override
    public String getProviderName() {
        return CCApplication.getAppContext().getString(R.string.cloudProviderBox);
    }

    @Override
    public boolean needsNetwork() {
        return true;
    }
    //endregion

    //region Navigating folders

    /**
     * Lists every entry of a folder, page by page.
     */
    private ArrayList<BoxItem> listFolder(String folderId) {
        ArrayList<BoxItem> entries = new ArrayList<>();
        long offset = 0;
        while (true) {
            BoxItems page = fileClient.getItems(folderId, FIELDS, folderFetchLimit, offset);
            if (page.getEntries() == null || page.getEntries().size() == 0) {
                break;
            }
            entries.addAll(page.getEntries());
            offset += page.getEntries().size();
            if (offset >= page.getTotalCount()) {
                break;
            }
        }
        return entries;
    }

    /**
     * Finds the item at a cloud path such as "/Books/Lib/metadata.db" by walking the folders from
     * the root. Returns null when some part of the path is not there.
     */
    private BoxItem findItem(String path) {
        String parentId = ROOT_ID;
        String parentPath = "";
        BoxItem found = null;

        for (String name : path.split("/")) {
            if (name.length() == 0) {
                continue;
            }
            if (found != null && !found.isFolder()) {
                return null;
            }
            String thisPath = parentPath + "/" + name;
            found = folders.get(thisPath);
            if (found == null) {
                for (BoxItem item : listFolder(parentId)) {
                    if (item.isFolder()) {
                        folders.put(parentPath + "/" + item.getName(), item);
                    }
                    if (name.equals(item.getName())) {
                        found = item;
                    }
                }
                if (found == null) {
                    return null;
                }
            }
            parentId = found.getId();
            parentPath = thisPath;
        }
        return found;
    }

    private String translatePathToId(String path) {
        if ("/".equals(path)) {
            return ROOT_ID;
        }
        BoxItem item = findItem(path);
        return item == null ? null : item.getId();
    }

    @Override
    public boolean fileExists(String path) {
        try {
            return translatePathToId(path) != null;
        } catch (Throwable ex) {
            return false;
        }
    }

    @Override
    public ArrayList<FolderInfo> getFoldersAt(String path) throws CloudException {
        ArrayList<FolderInfo> retVal = new ArrayList<>();

        try {
            String folderId = translatePathToId(path);
            if (folderId == null) {
                throw new CloudException("Folder " + path + " not found");
            }

            for (BoxItem item : listFolder(folderId)) {
                if (item.isFolder()) {
                    String folderName = item.getName();
                    File metadataDb = new File(new File(path, folderName), "metadata.db");
                    retVal.add(new FolderInfo(folderName, fileExists(metadataDb.getPath())));
                }
            }
        } catch (RetrofitError ex) {
            AppUtils.logDebugException("box children", ex);
            throw new CloudException(ex.getMessage());
        }

        return retVal;
    }
    //endregion

    //region Downloading database
    @Override
    public boolean getMetadataDb(File destination, CloudProgressReporter progress) throws CloudException, IOException {
        String dbName = new File(getPref(LIBRARY_PATH), "metadata.db").getPath();

        AppUtils.logAtLevelFormatted(14, "Fetching metadata for db %s", dbName);
        progress.reportProgress(CCApplication.getAppContext().getString(R.string.cloudCheckingLocalDatabase), 0);

        BoxItem item = findItem(dbName);
        if (item == null || item.isFolder()) {
            throw new CloudException(dbName);
        }

        // one revision key per library, since each library is stored in its own directory
        String key = METADATA_DB_REV + getPref(LIBRARY_PATH).replace("/", ".");
        String lastRev = getPref(key);
        String currentRev = item.getSha1();
        AppUtils.logAtLevelFormatted(14, "box currentRev=%s, lastRev=%s", currentRev, lastRev);

        if (destination.exists() && currentRev != null && currentRev.equals(lastRev)) {
            AppUtils.logAtLevel(14, "already have metadata.db");
            changeAllLibrariesOpened(getPref(LIBRARY_PATH), false);
            return false;
        }

        FileOutputStream fos = new FileOutputStream(destination);
        AppUtils.logAtLevelFormatted(14, "metadata.db output path %s", destination.getCanonicalPath());
        boolean done;
        try {
            done = download(item.getId(), item.getSize(), fos, progress, CCApplication.getAppContext().getString(R.string.cloudDownloadDatabaseProgress));
        } finally {
            fos.close();
        }
        if (!done) {
            throw new CloudException(dbName);
        }
        // The revision is recorded only once its file is here.
        setPref(key, currentRev);
        setLastUpdated();

        AppUtils.logAtLevel(14, "Done fetching db");
        changeAllLibrariesOpened(getPref(LIBRARY_PATH), false);
        return true;
    }
    //endregion

    //region Downloading files
    @Override
    public byte[] getFile(String path) throws CloudException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (!getFile(path, baos, null, "")) {
            throw new CloudException(path);
        }
        return baos.toByteArray();
    }

    /**
     * Streams the file at the path below the library folder. The output stream stays open.
     */
    @Override
    public boolean getFile(String path, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) {
        try {
            BoxItem item = findItem(new File(getPref(LIBRARY_PATH), path).getPath());
            if (item == null || item.isFolder()) {
                return false;
            }
            return download(item.getId(), item.getSize(), outputStream, progress, progressMessage);
        } catch (Throwable ex) {
            if (!"thread interrupted".equals(ex.getMessage())) {
                AppUtils.logDebugException("box getFile", ex);
            }
            return false;
        }
    }

    /**
     * Reads files/{id}/content, which answers with a redirect to the bytes that OkHttp follows.
     */
    private boolean download(String fileId, long size, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) throws IOException {
        Request request = new Request.Builder().url(overrideHost(BoxFileAPI.ENDPOINT) + "files/" + fileId + "/content").get()
                .addHeader("Authorization", "Bearer " + getPref(ACCESS_TOKEN))
                .build();
        Response response = getFileClient.newCall(request).execute();
        if (response.code() == 401 && getPref(REFRESH_TOKEN) != null && refreshAuth()) {
            response.body().close();
            request = request.newBuilder()
                    .header("Authorization", "Bearer " + getPref(ACCESS_TOKEN))
                    .build();
            response = getFileClient.newCall(request).execute();
        }
        AppUtils.logAtLevelFormatted(14, "box getFile response code=%d", response.code());
        if (response.code() != 200) {
            return false;
        }

        InputStream inputStream = null;
        try {
            inputStream = response.body().byteStream();
            byte[] buffer = new byte[4096];
            long totalBytes = 0;
            int lastPercent = 0;
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;
                if (progress != null && size > 0) {
                    int currentPercent = (int) (totalBytes * 100 / size);
                    if (currentPercent - lastPercent >= 5) {
                        progress.reportProgress(AppUtils.formatString(progressMessage, currentPercent), currentPercent);
                        lastPercent = currentPercent;
                    }
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return true;
    }
    //endregion

    /**
     * Adds the current access token to every API request, and on 401 refreshes it once and
     * repeats the request.
     */
    private class OAuthClient extends OkClient {
        OAuthClient(OkHttpClient client) {
            super(client);
        }

        @Override
        public retrofit.client.Response execute(retrofit.client.Request request) throws IOException {
            retrofit.client.Response response = super.execute(changeTokenInRequest(request));

            if (response.getStatus() == 401 && getPref(REFRESH_TOKEN) != null && refreshAuth()) {
                return super.execute(changeTokenInRequest(request));
            }
            return response;
        }

        private retrofit.client.Request changeTokenInRequest(retrofit.client.Request request) {
            List<Header> newHeaders = new ArrayList<>(request.getHeaders());
            Iterator<Header> newHeadersIter = newHeaders.iterator();
            while (newHeadersIter.hasNext()) {
                if ("Authorization".equals(newHeadersIter.next().getName())) {
                    newHeadersIter.remove();
                }
            }
            newHeaders.add(new Header("Authorization", "Bearer " + getPref(ACCESS_TOKEN)));

            return new retrofit.client.Request(request.getMethod(), request.getUrl(), newHeaders, request.getBody());
        }
    }
}
