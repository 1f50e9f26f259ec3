package com.torbeto.cclibrary.Cloud.Onedrive;

import android.net.Uri;

import com.google.gson.Gson;
import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Cloud.Google.AuthInfo;
import com.torbeto.cclibrary.Cloud.OAuthCloudAPI;
import com.torbeto.cclibrary.Cloud.RemoteItem;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import retrofit.RetrofitError;

/**
 * OneDrive implementation of CloudAPI, through Microsoft Graph. Sign-in is the OAuth2 code flow
 * of the Microsoft identity platform. Graph addresses items by path ("root:{path}:"), so a path
 * serves as the id here and no folders are walked.
 */
public class OnedriveAPI extends OAuthCloudAPI {
    private static final String APP_KEY = "YOUR_ONEDRIVE_CLIENT_ID";
    private static final String REDIRECT_URI = "https://login.microsoftonline.com/common/oauth2/nativeclient";
    private static final String SCOPE = "files.read offline_access";
    private static final String ACCOUNT_PREFS_NAME = "ONEDRIVE_ACCT_PREFS";
    /**
     * The Microsoft identity platform's token endpoint, for a public (native) client: no client
     * secret.
     */
    private static final String AUTH_ENDPOINT = "https://login.microsoftonline.com/common/oauth2/v2.0/";

    private OnedriveFileAPI fileClient;
    private Gson gson = new Gson();

    public OnedriveAPI() {
        super("onedrive", REDIRECT_URI, AUTH_ENDPOINT);

        fileClient = createClient(OnedriveFileAPI.class, OnedriveFileAPI.ENDPOINT, true);
    }

    //region Authentication
    @Override
    protected AuthInfo getAuthToken(String code) {
        return authClient.getAuthToken(APP_KEY, null, SCOPE, REDIRECT_URI, code, "authorization_code");
    }

    @Override
    protected AuthInfo refreshToken(String refreshToken) {
        return authClient.refreshToken(APP_KEY, null, SCOPE, refreshToken, "refresh_token");
    }

    @Override
    protected String getAccountPrefsName() {
        return ACCOUNT_PREFS_NAME;
    }

    @Override
    public String getAuthenticationUri() {
        return overrideHost(AUTH_ENDPOINT + "authorize") + "?" +
                "client_id=" + APP_KEY + "&" +
                "scope=" + Uri.encode(SCOPE) + "&" +
                "response_type=code" + "&" +
                "redirect_uri=" + Uri.encode(REDIRECT_URI);
    }

    @Override
    public String getSimpleProviderName() {
        return "Onedrive";
    }

    @Override
    public String getProviderName() {
        return CCApplication.getAppContext().getString(R.string.cloudProviderOnedrive);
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
    protected String getRootId() {
        return "/";
    }

    @Override
    protected String translatePathToId(String path) {
        return path;
    }

    /**
     * Asks Graph for the item at the path; null when it answers 404.
     */
    @Override
    protected RemoteItem findItem(String path) {
        try {
            return fileClient.getItem(encodePath(path));
        } catch (RetrofitError ex) {
            if (ex.getResponse() != null && ex.getResponse().getStatus() == 404) {
                return null;
            }
            throw ex;
        }
    }

    @Override
    protected ArrayList<OnedriveItem> listFolder(String path) throws CloudException, IOException {
        ArrayList<OnedriveItem> items = new ArrayList<>();
        OnedriveChildren children;
        if ("/".equals(path)) {
            children = fileClient.getRootChildren();
        } else {
            children = fileClient.getChildren(encodePath(path));
        }

        while (children != null && children.getItems() != null) {
            items.addAll(children.getItems());

            // Further pages are fetched from the full address Graph gives for them.
            String nextLink = children.getNextLink();
            if (nextLink == null || nextLink.length() == 0) {
                break;
            }
            Response response = execute(nextLink);
            try {
                if (response.code() != 200) {
                    throw new CloudException("Folder " + path + " page returned " + response.code());
                }
                children = gson.fromJson(response.body().charStream(), OnedriveChildren.class);
            } finally {
                response.body().close();
            }
        }
        return items;
    }
    //endregion

    //region Downloading files

    /**
     * Through getFile, so a failure while downloading ends as false.
     */
    @Override
    protected boolean downloadDb(RemoteItem item, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) {
        return getFile("metadata.db", outputStream, progress, progressMessage);
    }

    /**
     * The /content address answers with a redirect to the bytes, so the file is not looked up
     * first; progress is reported against the length of the answer.
     */
    @Override
    protected boolean downloadFile(String path, OutputStream outputStream, CloudProgressReporter progress, String progressMessage) throws IOException {
        return download(getContentUrl(path), -1, outputStream, progress, progressMessage);
    }

    @Override
    protected String getContentUrl(String path) {
        return overrideHost(OnedriveFileAPI.ENDPOINT) + "me/drive/root:" + encodePath(path) + ":/content";
    }
    //endregion
}
