/*
 * Connects the app's cloud layer to Google Drive: an OAuth flow stores access and refresh tokens
 * in preferences, Retrofit services make Drive calls, and library paths are resolved to Drive file
 * ids by walking folder listings. The caller opens getAuthenticationUri and passes the resulting
 * callback to finishAuthentication, after which initialize returns true. Drive metadata calls go
 * through the inner OAuthClient, which adds the stored access token and, on a 401 or 403 with a
 * stored refresh token, refreshes it and retries once. Downloads use a separate OkHttpClient with
 * redirects handled by hand. A size-bounded cache of folder path to id is shared by every path
 * lookup.
 */
package com.torbeto.cclibrary.Cloud.Google;

import android.net.Uri;
import android.text.TextUtils;
import android.util.LruCache;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Cloud.BaseCloudAPI;
import com.torbeto.cclibrary.Cloud.CloudAPI;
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
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.Header;
import retrofit.client.OkClient;

public class GoogleAPI extends BaseCloudAPI implements CloudAPI {
    private static final String APP_KEY = "YOUR_GOOGLE_CLIENT_ID";
    private static final String APP_SECRET = "YOUR_GOOGLE_CLIENT_SECRET";
    private static final String REDIRECT_URI = "http://localhost";
    private static final String ACCOUNT_PREFS_NAME = "GOOGLE_ACCT_PREFS";

    /**
     * Uses Retrofit's default client, not OAuthClient, so token exchange and refresh never set off
     * another refresh.
     */
    private GoogleAuthInfoAPI authClient;
    private GoogleFileAPI fileClient;
    private OkClient oauthOkClient;
    /**
     * Redirects are off so the redirected download request can be rebuilt with the Authorization
     * header.
     */
    private OkHttpClient getFileClient;
    /**
     * Created lazily in translatePathToId; keys are slash-joined titles relative to the Drive root
     * without a leading slash, and values are folder ids.
     */
    private FolderNameCache nameCache;

    /**
     * Sent as maxResults, so each listing page holds at most this many items.
     */
    private static final long folderFetchLimit = 1000;

    public GoogleAPI() {
        super();
        getFileClient = new OkHttpClient();
        getFileClient.setFollowRedirects(false);

        // Must be assigned before the makeService call with useAuth true, which reads this field;
        // otherwise the file service would be given a null client.
        oauthOkClient = new OAuthClient();
        authClient = makeService(GoogleAuthInfoAPI.class,
                overrideHost(GoogleAuthInfoAPI. ENDPOINT), false);
        fileClient = makeService(GoogleFileAPI.class, overrideHost(GoogleFileAPI.ENDPOINT), true);
    }

    /**
     * Only services built with useAuth true send their requests through OAuthClient.
     */
    private <S> S makeService(Class<S> serviceClass, String endPoint, boolean useAuth) {
        RestAdapter.Builder builder = new RestAdapter.Builder().setEndpoint(endPoint);
        if (useAuth)
            builder.setClient(oauthOkClient);

        RestAdapter newAdapter = builder.build();
        return newAdapter.create(serviceClass);
    }

    /**
     * Overwrites both tokens; the refresh path passes the already stored refresh token back in.
     */
    private void storeAuth(String accessToken, String refreshToken) {
        setPref("ACCESS_TOKEN", accessToken);
        setPref("REFRESH_TOKEN", refreshToken);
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
        // Any non-empty stored token counts as initialized; the token is not checked against the
        // server.
        String val = getPref("ACCESS_TOKEN");
        return val != null && val.length() != 0;
    }

    @Override
    public String getAuthenticationUri() {
        // Builds the consent URL with read-only Drive scope; access_type=offline asks Google for
        // the refresh token that OAuthClient depends on.
        return overrideHost("https://accounts.google.com/o/oauth2/auth") + "?" +
                "client_id=" + APP_KEY + "&" +
                "redirect_uri=" + REDIRECT_URI + "&" +
                "response_type=code" + "&" +
                "state=" + "safiuysdf876" + "&" +
                "scope=https://www.googleapis.com/auth/drive.readonly" + "&" +
                "access_type=offline";
    }

    @Override
    public void finishAuthentication(String uranium) {
        Uri callbackUri = Uri.parse(uranium);
        // Callbacks that do not start with REDIRECT_URI, or that carry no code, leave the stored
        // tokens unchanged.
        if (callbackUri != null && callbackUri.toString().startsWith(REDIRECT_URI)) {
            String code = callbackUri.getQueryParameter("code");
            if (code != null) {
                // Synchronous Retrofit call that blocks the calling thread while the code is
                // exchanged for tokens.
                AuthInfo ai = authClient.getAuthToken(APP_KEY, APP_SECRET, REDIRECT_URI, code,
                        "authorization_code");
                storeAuth(ai.getAccessToken(), ai.getRefreshToken());
            }
        }
    }

    @Override
    public String getSimpleProviderName() {
        return "Google";
    }

    @Override
    public boolean fileExists(String path) {
        boolean retVal;

        // Any error, including a network failure, is reported as the file not existing.
        try {
            String fileId = translatePathToId(path);
            retVal = fileId != null;
        } catch (Throwable e) {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public byte[] getFile(String path) throws CloudException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Buffers the whole file in memory; a false result from the streaming overload becomes a
        // CloudException whose message is the path.
        if (!getFile(path, baos, null, ""))
            throw new CloudException(path);

        return baos.toByteArray();
    }

    /**
     * Downloads the file through a client that does not follow redirects. A
     * 302 response is followed by hand to its (encoded) Location, again with
     * the access token in the Authorization header.
     */
    @Override
    public boolean getFile(String path, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) {
        boolean retVal = false;


        try {
            // Paths are relative to the LIBRARY_PATH preference, e.g. "/Books" with "metadata.db"
            // gives "/Books/metadata.db".
            String pathToFind = new File(getPref("LIBRARY_PATH"), path).getPath();

            String fileId = translatePathToId(pathToFind);
            if (fileId == null)
                return false;

            Item item = fileClient.getFile(fileId);
            String downloadUrl = item.getDownloadUrl();

            long itemSizeLong = 0;

            // A missing or unparsable size leaves itemSizeLong at 0, which keeps reported progress
            // at 0.
            try {
                itemSizeLong = Long.parseLong(item.getFileSize());
            } catch (Throwable e) {

            }

            Request request = new Request.Builder().url(downloadUrl).get()
                    .addHeader("Authorization", "Bearer " + getPref("ACCESS_TOKEN"))
                    .build();
            Response response = getFileClient.newCall(request).execute();
            if (response.code() == 0x12e) {
                String redirectLocation = response.header("Location");
                // The 302 body is closed before the second request so the first response is
                // released.
                response.body().close();
                redirectLocation = encodeBracketsEtc(redirectLocation);

                request = new Request.Builder().url(redirectLocation).get()
                        .addHeader("Authorization", "Bearer " + getPref("ACCESS_TOKEN"))
                        .build();
                response = getFileClient.newCall(request).execute();
            }

            if (response.code() == 200) {
                InputStream inputStream = null;
                try {
                    inputStream = response.body().byteStream();
                    int bytesRead;
                    byte[] buffer = new byte[4096];
                    long totalBytes = 0;
                    int lastPercent = 0;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytes += bytesRead;
                        if (progress != null) {
                            int currentPercent;
                            // The percentage is computed in long before the cast, so large files
                            // do not overflow. Example: for 1,000,000 bytes, after 52,000 bytes it
                            // is 5.
                            if (itemSizeLong != 0)
                                currentPercent = (int)(totalBytes * 100 / itemSizeLong);
                            else
                                currentPercent = 0;
                            // Reports only when at least 5 points above the last report, so 0 then
                            // 5, 10 and so on, never on every buffer.
                            if (currentPercent - lastPercent >= 5) {
                                progress.reportProgress(AppUtils.formatString(progressMessage, new Object[]{currentPercent}), currentPercent);
                                lastPercent = currentPercent;
                            }
                        }
                    }
                } finally {
                    // Only the response stream is closed; the caller's outputStream stays open and
                    // is the caller's to close.
                    if (inputStream != null)
                        inputStream.close();
                }

                retVal = true;
            } else {
                // Any final status other than 200 closes the body and returns false.
                response.body().close();
            }
        } catch (Throwable ex) {
            // Every error turns into a false result; only errors whose message is "thread
            // interrupted" are not logged.
            if (!"thread interrupted".equals(ex.getMessage()))
                AppUtils.logDebugException("google getFile", ex);
        }

        return retVal;
    }

    @Override
    public boolean getMetadataDb(File destination, CloudProgressReporter progress) throws CloudException, IOException
    {
        File dbSpecifier = new File(getPref("LIBRARY_PATH"), "metadata.db");
        String dbName = dbSpecifier.getPath();

        AppUtils.logAtLevelFormatted(14, "Fetching metadata for db %s", new Object[]{dbName});
        progress.reportProgress(CCApplication.getAppContext().getString(R.string.cloudCheckingLocalDatabase), 0);

        String fileId = translatePathToId(dbName);
        if (fileId == null)
            throw new CloudException(dbName);

        Item item = fileClient.getFile(fileId);

        // The revision key is kept per library, e.g. LIBRARY_PATH "/Books/Fiction" gives
        // "METADATA_DB_REV.Books.Fiction".
        String lastRev = getPref("METADATA_DB_REV" + getPref("LIBRARY_PATH").replace("/", "."));
        String currentRev = item.getVersion();
        AppUtils.logAtLevelFormatted(14, "google currentRev=%s, lastRev=%s", new Object[]{currentRev, lastRev});

        // The download is skipped only when a local copy exists and the Drive version matches the
        // stored revision.
        if (destination.exists() && currentRev.equals(lastRev)) {
            AppUtils.logAtLevel(14, "already have metadata.db");
            changeAllLibrariesOpened(getPref("LIBRARY_PATH"), false);
            return false;
        }

        try {
            FileOutputStream fos = new FileOutputStream(destination);
            AppUtils.logAtLevelFormatted(14, "metadata.db output path %s", new Object[]{destination.getCanonicalPath()});
            // getFile joins "metadata.db" onto LIBRARY_PATH again, so it fetches the same file as
            // dbName.
            boolean gotDb = getFile("metadata.db", fos, progress, CCApplication.getAppContext().getString(R.string.cloudDownloadDatabaseProgress));
            fos.close();
            if (!gotDb)
                throw new CloudException(dbName);
            // The revision is saved only after a full download, so a failed download is retried on
            // the next call.
            setPref("METADATA_DB_REV" + getPref("LIBRARY_PATH").replace("/", "."), currentRev);
            setLastUpdated();
        } catch (Throwable ex) {
            AppUtils.logDebugException("Couldn't write the metadata.db file", ex);
            // Rethrown after logging, so the caller still sees the IOException or CloudException.
            throw ex;
        }

        AppUtils.logAtLevel(14, "Done fetching db");
        changeAllLibrariesOpened(getPref("LIBRARY_PATH"), false);

        return true;
    }

    private Children getFirstChildren(String fileId) {
        // Drive query for the non-trashed items whose parent is fileId.
        String queryStr = "'" + fileId + "' in parents and trashed = false";

        return fileClient.getFirstChildren(queryStr, folderFetchLimit);
    }

    private Children getNextChildren(String folderId, String nextPageToken) {
        String queryStr = "'" + folderId + "' in parents and trashed = false";

        return fileClient.getNextChildren(queryStr, nextPageToken, folderFetchLimit);
    }

    /**
     * Walks the path one segment at a time from "root". A cached prefix gives the next parent id
     * directly. A missing one lists every page of the current parent and matches the segment by
     * title. Returns null when a segment is not found.
     */
    private String translatePathToId(String pathToFind) {
        if (nameCache == null)
            nameCache = new FolderNameCache(4194304);

        // "/" maps to Drive's "root" alias without a request.
        if ("/".equals(pathToFind))
            return "root";

        if (pathToFind.startsWith("/"))
            pathToFind = pathToFind.substring(1);

        // For example, "Books/Fiction/metadata.db" gives three segments, each looked up under the
        // previous segment's id.
        ArrayList<String> pathInfo = new ArrayList<String>(
                Arrays.asList(pathToFind.split("/")));

        String parentId = "root";
        boolean found = false;
        for (int i = 0; i < pathInfo.size(); i++) {
            // Cache key for the path so far, e.g. "Books/Fiction" when i is 1.
            String thisPath = TextUtils.join("/", pathInfo.subList(0, i + 1));
            String cachedValue = nameCache.get(thisPath);
            if (cachedValue == null) {
                // We don't have this one, build the caches underneath us

                // Need this for the caches
                String cachePrefix = TextUtils.join("/", pathInfo.subList(0, i));

                // The listing of this parent caches every subfolder in it, so lookups of sibling
                // paths later skip the request.
                String folderId = parentId;
                Children children = getFirstChildren(folderId);

                boolean matchFound = false;
                while (true) {
                    for (Item p : children.getItems()) {
                        // If the cache hasn't been populated for this folder, do
                        // so.

                        String actualCachePrefix;
                        if (cachePrefix.length() > 0)
                            actualCachePrefix = cachePrefix + "/" + p.getTitle();
                        else
                            actualCachePrefix = p.getTitle();

                        // Only folders are cached, so the final file segment is always looked up
                        // by listing its parent.
                        if (p.getMimeType().equals("application/vnd.google-apps.folder") &&
                                nameCache.get(actualCachePrefix) == null)
                            nameCache.put(actualCachePrefix, p.getId());

                        // Items with duplicate titles do not stop the scan; the last match in
                        // listing order sets parentId.
                        if (pathInfo.get(i).equals(p.getTitle())) {
                            parentId = p.getId();
                            if (i == pathInfo.size() - 1) {
                                found = true;
                            }
                            matchFound = true;
                        }
                    }

                    String nextToken = children.getNextPageToken();
                    if (nextToken != null && nextToken.length() != 0)
                        children = getNextChildren(folderId, nextToken);
                    else
                        break;
                }

                // When no item has this title, the loop stops with found still false, so the
                // result is null.
                if (!matchFound)
                    break;
            } else {
                // A cache hit at the last segment means the path names a folder, and its cached id
                // is returned.
                if (i == pathInfo.size() - 1) {
                    found = true;
                }
                parentId = cachedValue;
            }
        }

        return found ? parentId : null;
    }

    @Override
    public ArrayList<FolderInfo> getFoldersAt(String path) throws CloudException {
        ArrayList<FolderInfo> retVal = new ArrayList<FolderInfo>();

        try {
            // The path is not prefixed with LIBRARY_PATH here, unlike getFile.
            String parentId = translatePathToId(path);

            Children children = getFirstChildren(parentId);

            if (children.getItems() != null) {
                while (true) {
                    for (Item item : children.getItems()) {
                        if (item.getMimeType().equals("application/vnd.google-apps.folder")) {
                            String folderName = item.getTitle();
                            // A leading slash in a title is stripped so that File joins it under
                            // path.
                            if (folderName.startsWith("/"))
                                folderName = folderName.substring(1);

                            File newPath = new File(path, folderName);
                            File metadataDb = new File(newPath, "metadata.db");
                            // Each folder costs a fileExists lookup, which can list that folder's
                            // contents.
                            boolean fileExists = fileExists(metadataDb.getPath());
                            retVal.add(new FolderInfo(folderName, fileExists));
                        }
                    }

                    String nextToken = children.getNextPageToken();
                    if (nextToken == null || nextToken.length() == 0)
                        break;

                    children = getNextChildren(parentId, nextToken);
                }
            } else {
                // The error is also logged by the catch below before it reaches the caller.
                throw new CloudException("Folder ID " + parentId + " path " + path + " returned null for children");
            }
        } catch (Throwable ex) {
            AppUtils.logDebugException("children", ex);
            throw ex;
        }

        return retVal;
    }

    @Override
    public String getProviderName() {
        return CCApplication.getAppContext().getString(R.string.cloudProviderGoogleShort);
    }

    @Override
    public boolean needsNetwork() {
        return true;
    }

    /**
     * Retrofit client that puts the current access token on every request and retries once after a
     * refresh.
     */
    private class OAuthClient extends OkClient {
        @Override
        public retrofit.client.Response execute(retrofit.client.Request request) throws IOException {
            request = changeTokenInRequest(request);
            retrofit.client.Response response = super.execute(request);

            int status = response.getStatus();
            // After the refresh the retried response is returned whatever its status, so a request
            // is never refreshed twice.
            if ((status == 401 || status == 403) && getPref("REFRESH_TOKEN") != null) {
                AuthInfo ai = authClient.refreshToken(APP_KEY, APP_SECRET
                        , getPref("REFRESH_TOKEN"), "refresh_token");
                // If the refresh returns no AuthInfo, the original 401 or 403 response is
                // returned.
                if (ai == null)
                    return response;

                storeAuth(ai.getAccessToken(), getPref("REFRESH_TOKEN"));

                request = changeTokenInRequest(request);
                return super.execute(request);

            }

            if (status != 200) {
                AppUtils.logAtLevelFormatted(14, "google: status not 200. Is %d request is %s", new Object[]{status, request.getUrl()});
            }

            return response;
        }

        /**
         * Copies the header list and replaces any Authorization header with one built from the
         * stored token, leaving the original request untouched.
         */
        private retrofit.client.Request changeTokenInRequest(retrofit.client.Request request) {
            List<Header> oldHeaders = request.getHeaders();
            List<Header> newHeaders = new ArrayList<>();
            newHeaders.addAll(oldHeaders);
            Iterator<Header> newHeadersIter = newHeaders.iterator();
            while (newHeadersIter.hasNext()) {
                Header nh = newHeadersIter.next();
                if (nh.getName().equals("Authorization"))
                    newHeadersIter.remove();
            }
            newHeaders.add(new Header("Authorization", "Bearer " + getPref("ACCESS_TOKEN")));

            return new retrofit.client.Request(request.getMethod(), request.getUrl(),
                    newHeaders, request.getBody());
        }
    }

    /**
     * Counts each entry as the id's length plus 4 against the 4194304 budget, and keys are not
     * counted; a 28-character id costs 32.
     */
    class FolderNameCache extends LruCache<String, String> {
        public FolderNameCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, String value) {
            return value.length() + 4;
        }
    }

}
