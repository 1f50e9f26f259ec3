package com.torbeto.cclibrary.Cloud.Dropbox;

import android.net.Uri;

import com.google.gson.Gson;
import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Cloud.BaseCloudAPI;
import com.torbeto.cclibrary.Cloud.CloudAPI;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.mime.TypedByteArray;

/**
 * Dropbox implementation of CloudAPI. The access token is kept in the account prefs and sent as a
 * bearer token on every request.
 */
public class DropboxAPI extends BaseCloudAPI implements CloudAPI {

    /**
     * This one OkHttpClient backs both the Retrofit services, through okClient, and the streaming
     * download in getFile, so they share one connection pool.
     */
    private OkHttpClient getFileClient = new OkHttpClient();
    private OkClient okClient = new OkClient(getFileClient);

    private DropboxFileAPI fileClient;
    private DropboxMetadataAPI metadataClient;

    private Gson gson= new Gson();

    //region Constants
    private final static String DB_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private final static String REDIRECT_URI = "https://oauth-redirect.example/AuthRedirect";
    private final static String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    private final static String ACCOUNT_PREFS_NAME = "DB_ACCT_PREFS";
    //endregion

    public DropboxAPI() {
        fileClient = makeService(DropboxFileAPI.class,
                overrideHost("https://content.dropboxapi.com/2/"));
        metadataClient = makeService(DropboxMetadataAPI.class,
                overrideHost("https://api.dropboxapi.com/2/"));
    }

    @Override
    public String getProviderName() {
        return CCApplication.getAppContext().getString(R.string.cloudProviderDropbox);
    }

    @Override
    public String getSimpleProviderName() {
        return "Dropbox";
    }

    /**
     * The interceptor reads the token on each request, not when the service is built, so a token
     * stored later by finishAuthentication is used without rebuilding the service.
     */
    private <S> S makeService(Class<S> service, String endpoint) {
        RestAdapter.Builder builder = new RestAdapter.Builder().setClient(okClient)
                .setEndpoint(endpoint);
        builder.setRequestInterceptor(new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade request) {
                request.addHeader("Authorization", "Bearer " + getPref(ACCESS_SECRET_NAME));
            }
        });
        RestAdapter adapter = builder.build();
        return adapter.create(service);
    }

    //region Authentication
    private boolean loadAuth() {
        String secret = getPref(ACCESS_SECRET_NAME);
        // A missing token and an empty token both count as not authenticated.
        return secret != null && secret.length() != 0;
    }

    private void storeAuth(String token) {
        setPref(ACCESS_SECRET_NAME, token);
    }

    @Override
    public String getAuthenticationUri() {
        // With response_type=token the token comes back in the fragment of the redirect URI, which
        // finishAuthentication parses.
        return overrideHost("https://www.dropbox.com/1/oauth2/authorize?client_id=" +
                DB_APP_KEY + "&redirect_uri=" + REDIRECT_URI + "&response_type=token");
    }


    @Override
    public String getRedirectUri() {
        return REDIRECT_URI;
    }

    @Override
    public void finishAuthentication(String returnUri) {
        Uri uri = Uri.parse(returnUri);
        // Only URIs beginning with REDIRECT_URI are accepted. Anything else is ignored and no
        // token is stored.
        if (uri != null && uri.toString().startsWith(REDIRECT_URI)) {
            // parse the uri
            String fragment = uri.getFragment();
            // If several access_token parts occur, the last one is the one kept.
            for (String part : (fragment == null ? "" : fragment).split("&")) {
                if (part.startsWith("access_token=")) {
                    storeAuth(part.substring("access_token=".length()));
                }
            } // whether we found the token or not, let's call it done
        }
    }

    @Override
    public boolean initialize() {
        // This only checks that a non-empty token is stored. The server is not asked whether it is
        // still valid.
        return loadAuth();
    }

    @Override
    public boolean needsNetwork () {
        return true;
    }

    //endregion

    //region Downloading database

    /***
     * Look up the metadata for the Dropbox metadata.db file.  If it's missing, blow up (since really nothing useful
     * will happen -- we won't even be able to read a library here).  If we haven't done a download yet, do it.
     * Also do a download if there's a new revision.
     * Otherwise just go on our merry way.
     *
     * @param localFile where the downloaded database is written
     * @param progress how we report our progress
     * @return true if a new copy of the database was downloaded
     * @throws com.torbeto.cclibrary.Cloud.CloudAPI.CloudException if the database isn't found
     */
    @Override
    public boolean getMetadataDb(File localFile, CloudAPI.CloudProgressReporter progress) throws CloudException {
        String dbPath = new File(getPref("LIBRARY_PATH"), "metadata.db").getPath();
        AppUtils.logAtLevel(14, "Dropbox fetching metadata for db");

        progress.reportProgress(CCApplication.getAppContext().getString(R.string.cloudCheckingLocalDatabase), 0);     // todo: better string?

        DropboxMetadata metadata;

        try {
            // A 404 from Dropbox becomes a CloudException naming the path. Any other RetrofitError
            // is rethrown unchanged.
            metadata = metadataClient.getMetadata(new DropboxFilePath(dbPath));
            if (metadata == null) {
                throw new CloudAPI.CloudException(dbPath);
            }
        } catch (RetrofitError ex) {
            if (ex.getResponse() != null && ex.getResponse().getStatus() == 404) {
                throw new CloudAPI.CloudException(dbPath);
            }
            throw ex;
        }

        // we want a separate key per library, since each library is stored in its own directory
        String key = "METADATA_DB_REV" + getPref("LIBRARY_PATH").replace("/", ".");

        // With LIBRARY_PATH "/Books/Calibre" the key is "METADATA_DB_REV.Books.Calibre".
        String lastRev = getPref(key);
        String currentRev = metadata.getRev();

        AppUtils.logAtLevelFormatted(14, "dropbox currentRev=%s, lastRev=%s", currentRev, lastRev);
        // The download is skipped only when the local file exists and the revision matches. A
        // missing local file forces a download even if the revision is unchanged.
        if (localFile.exists() && currentRev.equals(lastRev)) {        // have we gotten this revision before?  If so we're done
            AppUtils.logAtLevel(14, "already have metadata.db");
            changeAllLibrariesOpened(getPref("LIBRARY_PATH"), false);
            return false;}

        try {
            OutputStream outputStream = new FileOutputStream(localFile);

            AppUtils.logAtLevelFormatted(14, "metadata.db output path %s", localFile.getCanonicalPath());
            // getFile resolves names against LIBRARY_PATH, so "metadata.db" here is the same
            // dbPath looked up above.
            boolean downloaded = getFile("metadata.db", outputStream, progress, CCApplication.getAppContext().getString(R.string.cloudDownloadDatabaseProgress));
            outputStream.close();
            if (!downloaded) {
                return false;
            }
            setPref(key, currentRev);

            setLastUpdated();


        } catch (Throwable ex) {
            AppUtils.logDebugException("Couldn't write the metadata.db file", ex);
            // Any failure returns false, the same result as an unchanged revision.
            return false;
        }
        changeAllLibrariesOpened(getPref("LIBRARY_PATH"), false);
        AppUtils.logAtLevel(14, "Done fetching db");
        return  true;
    }
    //endregion

    //region Navigating folders
    @Override
    public ArrayList<CloudAPI.FolderInfo> getFoldersAt(String folder) {
        ArrayList<CloudAPI.FolderInfo> result = new ArrayList<>();
        try {
            // Dropbox names its root "" rather than "/", so "/" is mapped to the empty string.
            DropboxChildren children = metadataClient.getChildren(new DropboxFilePath(("/".equals(folder) ? "" : folder)));

            // Only the entries of this one response are listed. has_more and cursor are not used
            // here.
            for (DropboxMetadata m : children.getChildren()) {
                if (m.isDir()) {
                    // call it a folder
                    String path = m.getName();

                    // check whether that folder holds a metadata.db. Do this before we add it
                    // to the list so we know the boolean to use
                    String dbPath = new File(new File(folder, path), "metadata.db").getPath();
                    // This costs one extra metadata request per subfolder.
                    boolean hasMetadata = fileExists(dbPath);
                    result.add(new CloudAPI.FolderInfo(path, hasMetadata));
                }
            }
        } catch (Throwable ex) {
            // Errors are logged and whatever folders were collected so far are returned. A failed
            // listing gives an empty list.
            AppUtils.logDebugException("getFolders", ex);
        }
        return result;
    }


    @Override
    public boolean fileExists(String dbPath) {
        try {
            // The root is treated as always existing and is never sent to get_metadata.
            if ("/".equals(dbPath)) {
                return true;
            }
            DropboxMetadata metadata = metadataClient.getMetadata(new DropboxFilePath(dbPath));
            return metadata != null;
        } catch (Throwable ex) {
            return false;
        }
    }
    //endregion


    @Override
    protected String getAccountPrefsName() {
        return ACCOUNT_PREFS_NAME;
    }

    //region Downloading files

    /***
     * Download an individual file (probably a cover). The path is taken relative to the library
     * folder, as with the {@link #getMetadataDb} download.
     *
     * @param cloudPath the path to look for
     * @return the data as a byte array
     * @throws CloudException if the file isn't found
     */
    @Override
    public byte[] getFile(String cloudPath) throws CloudException {
        try {
            // The path is relative to LIBRARY_PATH, so "cover.jpg" under "/Books" is sent as
            // {"path":"/Books/cover.jpg"} in the Dropbox-API-Arg header.
            DropboxFilePath path = new DropboxFilePath(new File(getPref("LIBRARY_PATH"), cloudPath).getPath());
            String arg = gson.toJson(path);
            retrofit.client.Response response = fileClient.getFile(arg);
            return ((TypedByteArray) response.getBody()).getBytes();
        } catch (RetrofitError ex) {
            if (ex.getResponse() != null && ex.getResponse().getStatus() == 404) {
                throw new CloudAPI.CloudException(cloudPath);
            }
            throw ex;
        }
    }

    /***
     * Alternate version of the above that streams its output.  Does less error-checking.
     *
     * @param cloudPath cloud path to read the file from
     * @param outputStream local target for the bytes
     * @param progress how we report our progress
     * @param progressString the progress string to combine with the percentage done to say where we are
     * @return true if the whole file was downloaded
     */
    @Override
    public boolean getFile(String cloudPath, OutputStream outputStream, CloudProgressReporter progress, String progressString) {

        try {
            DropboxFilePath path = new DropboxFilePath(new File(getPref("LIBRARY_PATH"), cloudPath).getPath());
            String arg = gson.toJson(path);
            // OkHttp is called directly so the body can be read in 4096-byte chunks with progress.
            // The token must be added here because the Retrofit interceptor is not involved.
            Request req = new Request.Builder()
                .url(overrideHost("https://content.dropboxapi.com/2/files/download"))
                .addHeader("Dropbox-API-Arg", arg)
                .addHeader("Authorization", "Bearer " + getPref(ACCESS_SECRET_NAME))
                .build();
            Response response = getFileClient.newCall(req).execute();
            AppUtils.logAtLevelFormatted(14, "Dropbox getFile response code=%d", response.code());

            // Every status other than 200 returns false without throwing.
            if (response.code() != 200) { response.body().close(); }
            if (response.code() == 404) {   // not found;
                return false;
            }
            if (response.code() != 200) {       // some other error
                return false;
            }

            InputStream i = null;
            try {
                i = response.body().byteStream();
                byte [] buffer = new byte[4096];

                int sizeDownloaded = 0;
                // contentLength is -1 when unknown. Percentages then come out negative, never
                // reach the 5-point step, and no progress is reported.
                int size = (int) response.body().contentLength();
                int lastPercentage = 0;
                while (true) {
                    int bytes = i.read(buffer);
                    if (bytes == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, bytes);
                    sizeDownloaded += bytes;
                    if (progress != null) {
                        int percentage = 0;
                        if (size != 0) {
                            // The long multiply avoids int overflow: 30,000,000 bytes times 100
                            // exceeds the int range. For example, 1,000,000 of 4,000,000 bytes
                            // gives 25.
                            percentage = (int) (((long) sizeDownloaded * 100) / size);
                        }
                        // 100% is reported only if it is at least 5 points past the last report.
                        if (percentage - lastPercentage >= 5) {         // report at least every 5
                            String s = AppUtils.formatString(progressString, percentage);
                            progress.reportProgress(s, percentage);
                            lastPercentage = percentage;
                        }
                    }
                }
            }
            finally {
                if (i != null) {
                    // Only the input stream is closed here. outputStream stays with the caller.
                    i.close();
                }
            }
        } catch (Throwable ex) {
            // Interrupted downloads are not logged but still return false.
            if (!"thread interrupted".equals(ex.getMessage())) {
                AppUtils.logDebugException("dropbox getFile", ex);
            }
            return false;
        }
        return true;
    }
    //endregion
}
