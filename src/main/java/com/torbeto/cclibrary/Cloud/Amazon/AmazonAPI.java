package com.torbeto.cclibrary.Cloud.Amazon;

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

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.OkClient;

/**
 * Amazon Cloud Drive implementation of CloudAPI. Sign-in is the Login with Amazon code flow; the
 * access and refresh tokens are kept in the account prefs, and an access token refused with 401
 * is refreshed once and the request repeated. The account's own metadata and content addresses
 * come from account/endpoint and are kept in the account prefs as well. Nodes are addressed by
 * id, so paths are walked from the root node one folder listing at a time; the folders found are
 * remembered for the life of this object.
 */
public class AmazonAPI extends BaseCloudAPI implements CloudAPI {
    private static final String APP_KEY = "YOUR_AMAZON_CLIENT_ID";
    private static final String APP_SECRET = "YOUR_AMAZON_CLIENT_SECRET";
    private static final String REDIRECT_URI = "https://oauth-redirect.example/AuthRedirect";
    private static final String SCOPE = "clouddrive:read_all";
    private static final String ACCOUNT_PREFS_NAME = "AMAZON_ACCT_PREFS";
    private static final String METADATA_URL = "METADATA_URL";
    private static final String CONTENT_URL = "CONTENT_URL";

    private OkHttpClient getFileClient;
    private AmazonAuthAPI authClient;
    private AmazonAccountAPI accountClient;
    private AmazonNodeAPI nodeClient;
    private String rootId;
    private HashMap<String, AmazonNode> folders = new HashMap<>();

    public AmazonAPI() {
        super();
        getFileClient = new OkHttpClient();
        OAuthClient oauthClient = new OAuthClient(getFileClient);

        authClient = new RestAdapter.Builder().setClient(new OkClient(getFileClient))
                .setEndpoint(overrideHost(AmazonAuthAPI.ENDPOINT)).build().create(AmazonAuthAPI.class);
        accountClient = new RestAdapter.Builder().setClient(oauthClient)
                .setEndpoint(overrideHost(AmazonAccountAPI.ENDPOINT)).build().create(AmazonAccountAPI.class);
        // The metadata address is read on each request, since it is only known after
        // account/endpoint has answered.
        nodeClient = new RestAdapter.Builder().setClient(oauthClient)
                .setEndpoint(new Endpoint() {
                    @Override
                    public String getUrl() {
                        return getPref(METADATA_URL);
                    }

                    @Override
                    public String getName() {
                        return "metadata";
                    }
                }).build().create(AmazonNodeAPI.class);
    }

    //region Authentication
    private void storeAuth(String accessToken, String refreshToken) {
        setPref(ACCESS_TOKEN, accessToken);
        setPref(REFRESH_TOKEN, refreshToken);
    }

    private synchronized boolean refreshAuth() {
        try {
            AuthInfo ai = authClient.refreshToken(APP_KEY, APP_SECRET, getPref(REFRESH_TOKEN), "refresh_token");
            if (ai == null || ai.getAccessToken() == null) {
                return false;
            }
            storeAuth(ai.getAccessToken(), ai.getRefreshToken() != null ? ai.getRefreshToken() : getPref(REFRESH_TOKEN));
            return true;
        } catch (Throwable ex) {
            AppUtils.logDebugException("amazon refresh token", ex);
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
        return overrideHost("https://www.amazon.com/ap/oa") + "?" +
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
                AuthInfo ai = authClient.getAuthToken(APP_KEY, APP_SECRET, REDIRECT_URI, code, "authorization_code");
                storeAuth(ai.getAccessToken(), ai.getRefreshToken());
            }
        }
    }

    @Override
    public String getSimpleProviderName() {
        return "Amazon Cloud Drive";
    }

    @Override
    public String getProviderName() {
        return CCApplication.getAppContext().getString(R.string.cloudProviderAmazon);
    }

    @Override
    public boolean needsNetwork() {
        return true;
    }
    //endregion

    //region Navigating folders

    /**
     * Asks account/endpoint for the account's addresses unless they are stored already.
     */
    private void ensureEndpoint() {
        if (getPref(METADATA_URL) == null || getPref(CONTENT_URL) == null) {
            AmazonEndpoint endpoint = accountClient.getEndpoint();
            setPref(METADATA_URL, endpoint.getMetadataUrl());
            setPref(CONTENT_URL, endpoint.getContentUrl());
        }
    }

    private String getRootId() {
        ensureEndpoint();
        if (rootId == null) {
            AmazonNodes roots = nodeClient.getNodes("isRoot:true");
            rootId = roots.getData().get(0).getId();
        }
        return rootId;
    }

    /**
     * Lists every child node of a folder, page by page.
     */
    private ArrayList<AmazonNode> listFolder(String folderId) {
        ArrayList<AmazonNode> children = new ArrayList<>();
        String startToken = null;
        while (true) {
            AmazonNodes page = nodeClient.getChildren(folderId, startToken);
            if (page.getData() != null) {
                children.addAll(page.getData());
            }
            startToken = page.getNextToken();
            if (startToken == null || startToken.length() == 0 || page.getData() == null || page.getData().size() == 0) {
                break;
            }
        }
        return children;
    }

    /**
     * Finds the node at a cloud path such as "/Books/Lib/metadata.db" by walking the folders from
     * the root. Returns null when some part of the path is not there.
     */
    private AmazonNode findNode(String path) {
        String parentId = getRootId();
        String parentPath = "";
        AmazonNode found = null;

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
                for (AmazonNode node : listFolder(parentId)) {
                    if (node.isFolder()) {
                        folders.put(parentPath + "/" + node.getName(), node);
                    }
                    if (name.equals(node.getName())) {
                        found = node;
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
            return getRootId();
        }
        AmazonNode node = findNode(path);
        return node == null ? null : node.getId();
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

            for (AmazonNode node : listFolder(folderId)) {
                if (node.isFolder()) {
                    String folderName = node.getName();
                    File metadataDb = new File(new File(path, folderName), "metadata.db");
                    retVal.add(new FolderInfo(folderName, fileExists(metadataDb.getPath())));
                }
            }
        } catch (RetrofitError ex) {
            AppUtils.logDebugException("amazon children", ex);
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

        AmazonNode node = findNode(dbName);
        if (node == null || node.isFolder()) {
            throw new CloudException(dbName);
        }

        // one revision key per library, since each library is stored in its own directory
        String key = METADATA_DB_REV + getPref(LIBRARY_PATH).replace("/", ".");
        String lastRev = getPref(key);
        String currentRev = node.getVersion();
        AppUtils.logAtLevelFormatted(14, "amazon currentRev=%s, lastRev=%s", currentRev, lastRev);

        if (destination.exists() && currentRev != null && currentRev.equals(lastRev)) {
            AppUtils.logAtLevel(14, "already have metadata.db");
            changeAllLibrariesOpened(getPref(LIBRARY_PATH), false);
            return false;
        }

        FileOutputStream fos = new FileOutputStream(destination);
        AppUtils.logAtLevelFormatted(14, "metadata.db output path %s", destination.getCanonicalPath());
        boolean done;
        try {
            done = download(node.getId(), node.getSize(), fos, progress, CCApplication.getAppContext().getString(R.string.cloudDownloadDatabaseProgress));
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
            AmazonNode node = findNode(new File(getPref(LIBRARY_PATH), path).getPath());
            if (node == null || node.isFolder()) {
                return false;
            }
            return download(node.getId(), node.getSize(), outputStream, progress, progressMessage);
        } catch (Throwable ex) {
            if (!"thread interrupted".equals(ex.getMessage())) {
                AppUtils.logDebugException("amazon getFile", ex);
            }
            return false;
        }
    }

    /**
     * Reads nodes/{id}/content from the account's content address; a redirect is followed by
     * OkHttp.
     */
    private boolean download(String nodeId, long size, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) throws IOException {
        ensureEndpoint();
        String contentUrl = getPref(CONTENT_URL);
        if (!contentUrl.endsWith("/")) {
            contentUrl += "/";
        }
        Request request = new Request.Builder().url(contentUrl + "nodes/" + nodeId + "/content").get()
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
        AppUtils.logAtLevelFormatted(14, "amazon getFile response code=%d", response.code());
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
     * Adds the current access token to every Cloud Drive request, and on 401 refreshes it once and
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
