package com.torbeto.cclibrary.Cloud.Onedrive;

import android.net.Uri;

import com.google.gson.Gson;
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
import java.util.Iterator;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.OkClient;

/**
 * OneDrive implementation of CloudAPI, through Microsoft Graph. Sign-in is the OAuth2 code flow
 * of the Microsoft identity platform; the access and refresh tokens are kept in the account prefs,
 * and an access token that Graph refuses with 401 is refreshed once and the request repeated.
 */
public class OnedriveAPI extends BaseCloudAPI implements CloudAPI {
    private static final String APP_KEY = "YOUR_ONEDRIVE_CLIENT_ID";
    private static final String REDIRECT_URI = "https://login.microsoftonline.com/common/oauth2/nativeclient";
    private static final String SCOPE = "files.read offline_access";
    private static final String ACCOUNT_PREFS_NAME = "ONEDRIVE_ACCT_PREFS";

    private OkHttpClient getFileClient;
    private OnedriveAuthAPI authClient;
    private OnedriveFileAPI fileClient;
    private Gson gson = new Gson();

    public OnedriveAPI() {
        super();
        getFileClient = new OkHttpClient();

        authClient = new RestAdapter.Builder().setClient(new OkClient(getFileClient))
                .setEndpoint(overrideHost(OnedriveAuthAPI.ENDPOINT)).build().create(OnedriveAuthAPI.class);
        fileClient = new RestAdapter.Builder().setClient(new OAuthClient(getFileClient))
                .setEndpoint(overrideHost(OnedriveFileAPI.ENDPOINT)).build().create(OnedriveFileAPI.class);
    }

    //region Authentication
    private void storeAuth(String accessToken, String refreshToken) {
        setPref(ACCESS_TOKEN, accessToken);
        setPref(REFRESH_TOKEN, refreshToken);
    }

    /**
     * Trades the stored refresh token for a new access token. The identity platform may hand out
     * a new refresh token as well, which then replaces the old one.
     */
    private synchronized boolean refreshAuth() {
        try {
            AuthInfo ai = authClient.refreshToken(APP_KEY, SCOPE, getPref(REFRESH_TOKEN), "refresh_token");
            if (ai == null || ai.getAccessToken() == null) {
                return false;
            }
            storeAuth(ai.getAccessToken(), ai.getRefreshToken() != null ? ai.getRefreshToken() : getPref(REFRESH_TOKEN));
            return true;
        } catch (Throwable ex) {
            AppUtils.logDebugException("onedrive refresh token", ex);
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
        return overrideHost(OnedriveAuthAPI.ENDPOINT + "authorize") + "?" +
                "client_id=" + APP_KEY + "&" +
                "scope=" + Uri.encode(SCOPE) + "&" +
                "response_type=code" + "&" +
                "redirect_uri=" + Uri.encode(REDIRECT_URI);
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
                AuthInfo ai = authClient.getAuthToken(APP_KEY, SCOPE, REDIRECT_URI, code, "authorization_code");
                storeAuth(ai.getAccessToken(), ai.getRefreshToken());
            }
        }
    }

    @Override
    public String getSimpleProviderName() {
        return "Onedrive";
    }

    @Override
    public String getProviderName() {
        return CCApplication.getAppContext().getString(R.string.cloudProviderOnedrive);
    }

    @Override
    public boolean needsNetwork() {
        return true;
    }
    //endregion

    /**
     * Percent-encodes each segment of a cloud path, keeping the slashes: "/My Books/a.db" becomes
     * "/My%20Books/a.db", ready for the root:{path}: addressing.
     */
    private String encodePath(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        return Uri.encode(path, "/");
    }

    //region Navigating folders
    @Override
    public boolean fileExists(String path) {
        try {
            // The root always exists.
            if ("/".equals(path)) {
                return true;
            }
            return fileClient.getItem(encodePath(path)) != null;
        } catch (Throwable ex) {
            return false;
        }
    }

    @Override
    public ArrayList<FolderInfo> getFoldersAt(String path) throws CloudException {
        ArrayList<FolderInfo> retVal = new ArrayList<>();

        try {
            OnedriveChildren children;
            if ("/".equals(path)) {
                children = fileClient.getRootChildren();
            } else {
                children = fileClient.getChildren(encodePath(path));
            }

            while (children != null && children.getItems() != null) {
                for (OnedriveItem item : children.getItems()) {
                    if (item.isFolder()) {
                        String folderName = item.getName();
                        File metadataDb = new File(new File(path, folderName), "metadata.db");
                        retVal.add(new FolderInfo(folderName, fileExists(metadataDb.getPath())));
                    }
                }

                // Further pages are fetched from the full address Graph gives for them.
                String nextLink = children.getNextLink();
                if (nextLink == null || nextLink.length() == 0) {
                    break;
                }
                Response response = execute(nextLink);
                if (response.code() != 200) {
                    throw new CloudException("Folder " + path + " page returned " + response.code());
                }
                children = gson.fromJson(response.body().charStream(), OnedriveChildren.class);
            }
        } catch (RetrofitError | IOException ex) {
            AppUtils.logDebugException("onedrive children", ex);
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

        OnedriveItem item;
        try {
            item = fileClient.getItem(encodePath(dbName));
        } catch (RetrofitError ex) {
            if (ex.getResponse() != null && ex.getResponse().getStatus() == 404) {
                throw new CloudException(dbName);
            }
            throw ex;
        }
        if (item == null) {
            throw new CloudException(dbName);
        }

        // one revision key per library, since each library is stored in its own directory
        String key = METADATA_DB_REV + getPref(LIBRARY_PATH).replace("/", ".");
        String lastRev = getPref(key);
        String currentRev = item.getCTag();
        AppUtils.logAtLevelFormatted(14, "onedrive currentRev=%s, lastRev=%s", currentRev, lastRev);

        if (destination.exists() && currentRev != null && currentRev.equals(lastRev)) {
            AppUtils.logAtLevel(14, "already have metadata.db");
            changeAllLibrariesOpened(getPref(LIBRARY_PATH), false);
            return false;
        }

        FileOutputStream fos = new FileOutputStream(destination);
        AppUtils.logAtLevelFormatted(14, "metadata.db output path %s", destination.getCanonicalPath());
        boolean done;
        try {
            done = getFile("metadata.db", fos, progress, CCApplication.getAppContext().getString(R.string.cloudDownloadDatabaseProgress));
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
     * Streams the file at the path below the library folder from its /content address, which
     * answers with a redirect to the bytes; the redirect is followed by OkHttp. The output stream
     * stays open.
     */
    @Override
    public boolean getFile(String path, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) {
        try {
            String cloudPath = new File(getPref(LIBRARY_PATH), path).getPath();
            Response response = execute(overrideHost(OnedriveFileAPI.ENDPOINT) + "me/drive/root:" + encodePath(cloudPath) + ":/content");
            AppUtils.logAtLevelFormatted(14, "onedrive getFile response code=%d", response.code());
            if (response.code() != 200) {
                return false;
            }

            InputStream inputStream = null;
            try {
                inputStream = response.body().byteStream();
                long size = response.body().contentLength();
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
        } catch (Throwable ex) {
            if (!"thread interrupted".equals(ex.getMessage())) {
                AppUtils.logDebugException("onedrive getFile", ex);
            }
            return false;
        }
        return true;
    }
    //endregion

    /**
     * A GET with the access token, repeated once with a refreshed token when it is refused.
     */
    private Response execute(String url) throws IOException {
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
     * Adds the current access token to every Graph request, and on 401 refreshes it once and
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
