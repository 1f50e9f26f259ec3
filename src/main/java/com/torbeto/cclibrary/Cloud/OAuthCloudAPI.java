package com.torbeto.cclibrary.Cloud;

import android.net.Uri;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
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

import retrofit.Endpoint;
import retrofit.Endpoints;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.OkClient;

/**
 * The flow shared by the providers that sign in with an OAuth2 code flow (Amazon, Box, OneDrive).
 * The access and refresh tokens are kept in the account prefs, and an access token refused with
 * 401 is refreshed once and the request repeated. Where items are addressed by id, paths are
 * walked from the root folder one folder listing at a time; the folders found are remembered for
 * the life of this object. Each provider supplies its token form, listings and content addresses.
 */
public abstract class OAuthCloudAPI extends BaseCloudAPI {
    private final String logName;
    private final String redirectUri;
    private final OkHttpClient getFileClient = new OkHttpClient();
    private HashMap<String, RemoteItem> folders = new HashMap<>();
    protected final OAuthTokenAPI authClient;

    /**
     * logName starts this provider's log lines; tokenEndpoint is the address of its OAuthTokenAPI.
     */
    protected OAuthCloudAPI(String logName, String redirectUri, String tokenEndpoint) {
        super();
        this.logName = logName;
        this.redirectUri = redirectUri;
        authClient = createClient(OAuthTokenAPI.class, tokenEndpoint, false);
    }

    /**
     * A client of the API at the literal address, through overrideHost. A signed client sends the
     * access token with every request.
     */
    protected <T> T createClient(Class<T> api, String endpoint, boolean signed) {
        return createClient(api, Endpoints.newFixedEndpoint(overrideHost(endpoint)), signed);
    }

    protected <T> T createClient(Class<T> api, Endpoint endpoint, boolean signed) {
        return new RestAdapter.Builder().setClient(signed ? new OAuthClient() : new OkClient(getFileClient))
                .setEndpoint(endpoint).build().create(api);
    }

    //region Authentication

    /**
     * Trades the authorization code from the redirect at the token endpoint.
     */
    protected abstract AuthInfo getAuthToken(String code);

    protected abstract AuthInfo refreshToken(String refreshToken);

    private void storeAuth(String accessToken, String refreshToken) {
        setPref(ACCESS_TOKEN, accessToken);
        setPref(REFRESH_TOKEN, refreshToken);
    }

    /**
     * Trades the stored refresh token for a new access token. Where the endpoint hands out a new
     * refresh token as well (Box's can be used only once), it replaces the old one.
     */
    private synchronized boolean refreshAuth() {
        try {
            AuthInfo ai = refreshToken(getPref(REFRESH_TOKEN));
            if (ai == null || ai.getAccessToken() == null) {
                return false;
            }
            storeAuth(ai.getAccessToken(), ai.getRefreshToken() != null ? ai.getRefreshToken() : getPref(REFRESH_TOKEN));
            return true;
        } catch (Throwable ex) {
            AppUtils.logDebugException(logName + " refresh token", ex);
            return false;
        }
    }

    @Override
    public String getRedirectUri() {
        return redirectUri;
    }

    @Override
    public boolean initialize() {
        // Only checks that a token is stored; the server is asked nothing.
        String val = getPref(ACCESS_TOKEN);
        return val != null && val.length() != 0;
    }

    /**
     * The redirect carries the authorization code as ?code=, which is traded at the token
     * endpoint for the access and refresh tokens.
     */
    @Override
    public void finishAuthentication(String returnUri) {
        Uri callbackUri = Uri.parse(returnUri);
        if (callbackUri != null && callbackUri.toString().startsWith(redirectUri)) {
            String code = callbackUri.getQueryParameter("code");
            if (code != null) {
                AuthInfo ai = getAuthToken(code);
                storeAuth(ai.getAccessToken(), ai.getRefreshToken());
            }
        }
    }

    @Override
    public boolean needsNetwork() {
        return true;
    }
    //endregion

    //region Navigating folders
    protected abstract String getRootId();

    /**
     * Lists every child of a folder, page by page.
     */
    protected abstract List<? extends RemoteItem> listFolder(String folderId) throws CloudException, IOException;

    /**
     * Finds the item at a cloud path such as "/Books/Lib/metadata.db" by walking the folders from
     * the root. Returns null when some part of the path is not there.
     */
    protected RemoteItem findItem(String path) throws CloudException, IOException {
        String parentId = getRootId();
        String parentPath = "";
        RemoteItem found = null;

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
                for (RemoteItem item : listFolder(parentId)) {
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

    protected String translatePathToId(String path) throws CloudException, IOException {
        if ("/".equals(path)) {
            return getRootId();
        }
        RemoteItem item = findItem(path);
        return item == null ? null : item.getId();
    }

    @Override
    public boolean fileExists(String path) {
        try {
            if ("/".equals(path)) {
                return getRootId() != null;
            }
            return findItem(path) != null;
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

            for (RemoteItem item : listFolder(folderId)) {
                if (item.isFolder()) {
                    String folderName = item.getName();
                    File metadataDb = new File(new File(path, folderName), "metadata.db");
                    retVal.add(new FolderInfo(folderName, fileExists(metadataDb.getPath())));
                }
            }
        } catch (RetrofitError | IOException ex) {
            AppUtils.logDebugException(logName + " children", ex);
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

        RemoteItem item = findItem(dbName);
        if (item == null || item.isFolder()) {
            throw new CloudException(dbName);
        }

        // one revision key per library, since each library is stored in its own directory
        String key = METADATA_DB_REV + getPref(LIBRARY_PATH).replace("/", ".");
        String lastRev = getPref(key);
        String currentRev = item.getRevision();
        AppUtils.logAtLevelFormatted(14, "%s currentRev=%s, lastRev=%s", logName, currentRev, lastRev);

        if (destination.exists() && currentRev != null && currentRev.equals(lastRev)) {
            AppUtils.logAtLevel(14, "already have metadata.db");
            changeAllLibrariesOpened(getPref(LIBRARY_PATH), false);
            return false;
        }

        FileOutputStream fos = new FileOutputStream(destination);
        AppUtils.logAtLevelFormatted(14, "metadata.db output path %s", destination.getCanonicalPath());
        boolean done;
        try {
            done = downloadDb(item, fos, progress, CCApplication.getAppContext().getString(R.string.cloudDownloadDatabaseProgress));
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

    /**
     * Streams metadata.db, found as item.
     */
    protected boolean downloadDb(RemoteItem item, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) throws IOException {
        return download(getContentUrl(item.getId()), item.getSize(), outputStream, progress, progressMessage);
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
            return downloadFile(new File(getPref(LIBRARY_PATH), path).getPath(), outputStream, progress, progressMessage);
        } catch (Throwable ex) {
            if (!"thread interrupted".equals(ex.getMessage())) {
                AppUtils.logDebugException(logName + " getFile", ex);
            }
            return false;
        }
    }

    /**
     * Streams the file at a cloud path; false when it is not there.
     */
    protected boolean downloadFile(String path, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) throws CloudException, IOException {
        RemoteItem item = findItem(path);
        if (item == null || item.isFolder()) {
            return false;
        }
        return download(getContentUrl(item.getId()), item.getSize(), outputStream, progress, progressMessage);
    }

    /**
     * The address of the content of the file with this id.
     */
    protected abstract String getContentUrl(String fileId);

    /**
     * Streams the answer to a GET of the address, where a redirect is followed by OkHttp. Progress
     * is reported against size, or when size is negative against the length the answer gives.
     */
    protected boolean download(String url, long size, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) throws IOException {
        Response response = execute(url);
        AppUtils.logAtLevelFormatted(14, "%s getFile response code=%d", logName, response.code());
        if (response.code() != 200) {
            response.body().close();
            return false;
        }

        InputStream inputStream = null;
        try {
            inputStream = response.body().byteStream();
            if (size < 0) {
                size = response.body().contentLength();
            }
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
     * A GET with the access token, repeated once with a refreshed token when it is refused.
     */
    protected Response execute(String url) throws IOException {
        Request request = new Request.Builder().url(url).get()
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
        return response;
    }

    /**
     * Adds the current access token to every API request, and on 401 refreshes it once and
     * repeats the request.
     */
    private class OAuthClient extends OkClient {
        OAuthClient() {
            super(getFileClient);
        }

        @Override
        public retrofit.client.Response execute(retrofit.client.Request request) throws IOException {
            retrofit.client.Response response = super.execute(changeTokenInRequest(request));

            if (response.getStatus() == 401 && getPref(REFRESH_TOKEN) != null && refreshAuth()) {
                if (response.getBody() != null) {
                    response.getBody().in().close();
                }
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
