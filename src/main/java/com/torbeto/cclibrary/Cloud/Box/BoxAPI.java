package com.torbeto.cclibrary.Cloud.Box;

import android.net.Uri;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Cloud.Google.AuthInfo;
import com.torbeto.cclibrary.Cloud.OAuthCloudAPI;

import java.util.ArrayList;

/**
 * Box implementation of CloudAPI. Sign-in is Box's OAuth2 code flow; its refresh tokens can be
 * used once, so each refresh hands out a new one. Box addresses items by id, so paths are walked
 * from the root folder "0".
 */
public class BoxAPI extends OAuthCloudAPI {
    private static final String APP_KEY = "YOUR_BOX_CLIENT_ID";
    private static final String APP_SECRET = "YOUR_BOX_CLIENT_SECRET";
    private static final String REDIRECT_URI = "https://oauth-redirect.example/AuthRedirect";
    private static final String ACCOUNT_PREFS_NAME = "BOX_ACCT_PREFS";
    private static final String ROOT_ID = "0";
    private static final String FIELDS = "type,id,name,size,sha1";
    private static final int folderFetchLimit = 1000;

    private BoxFileAPI fileClient;

    public BoxAPI() {
        super("box", REDIRECT_URI, "https://api.box.com/oauth2/");

        fileClient = createClient(BoxFileAPI.class, BoxFileAPI.ENDPOINT, true);
    }

    //region Authentication
    @Override
    protected AuthInfo getAuthToken(String code) {
        return authClient.getAuthToken(APP_KEY, APP_SECRET, null, null, code, "authorization_code");
    }

    @Override
    protected AuthInfo refreshToken(String refreshToken) {
        return authClient.refreshToken(APP_KEY, APP_SECRET, null, refreshToken, "refresh_token");
    }

    @Override
    protected String getAccountPrefsName() {
        return ACCOUNT_PREFS_NAME;
    }

    @Override
    public String getAuthenticationUri() {
        return overrideHost("https://account.box.com/api/oauth2/authorize") + "?" +
                "response_type=code" + "&" +
                "client_id=" + APP_KEY + "&" +
                "redirect_uri=" + Uri.encode(REDIRECT_URI) + "&" +
                "state=" + "safiuysdf876";
    }

    @Override
    public String getSimpleProviderName() {
        return "Box";
    }

    @Override
    public String getProviderName() {
        return CCApplication.getAppContext().getString(R.string.cloudProviderBox);
    }
    //endregion

    //region Navigating folders
    @Override
    protected String getRootId() {
        return ROOT_ID;
    }

    /**
     * Lists every entry of a folder, page by page.
     */
    @Override
    protected ArrayList<BoxItem> listFolder(String folderId) {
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
    //endregion

    /**
     * files/{id}/content, which answers with a redirect to the bytes.
     */
    @Override
    protected String getContentUrl(String fileId) {
        return overrideHost(BoxFileAPI.ENDPOINT) + "files/" + fileId + "/content";
    }
}
