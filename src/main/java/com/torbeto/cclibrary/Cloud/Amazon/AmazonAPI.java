package com.torbeto.cclibrary.Cloud.Amazon;

import android.net.Uri;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Cloud.Google.AuthInfo;
import com.torbeto.cclibrary.Cloud.OAuthCloudAPI;

import java.util.ArrayList;

import retrofit.Endpoint;

/**
 * Amazon Cloud Drive implementation of CloudAPI. Sign-in is the Login with Amazon code flow. The
 * account's own metadata and content addresses come from account/endpoint and are kept in the
 * account prefs as well. Nodes are addressed by id, so paths are walked from the root node.
 */
public class AmazonAPI extends OAuthCloudAPI {
    private static final String APP_KEY = "YOUR_AMAZON_CLIENT_ID";
    private static final String APP_SECRET = "YOUR_AMAZON_CLIENT_SECRET";
    private static final String REDIRECT_URI = "https://oauth-redirect.example/AuthRedirect";
    private static final String SCOPE = "clouddrive:read_all";
    private static final String ACCOUNT_PREFS_NAME = "AMAZON_ACCT_PREFS";
    private static final String METADATA_URL = "METADATA_URL";
    private static final String CONTENT_URL = "CONTENT_URL";

    private AmazonAccountAPI accountClient;
    private AmazonNodeAPI nodeClient;
    private String rootId;

    public AmazonAPI() {
        super("amazon", REDIRECT_URI, "https://api.amazon.com/auth/o2/");

        accountClient = createClient(AmazonAccountAPI.class, AmazonAccountAPI.ENDPOINT, true);
        // The metadata address is read on each request, since it is only known after
        // account/endpoint has answered.
        nodeClient = createClient(AmazonNodeAPI.class, new Endpoint() {
            @Override
            public String getUrl() {
                return getPref(METADATA_URL);
            }

            @Override
            public String getName() {
                return "metadata";
            }
        }, true);
    }

    //region Authentication
    @Override
    protected AuthInfo getAuthToken(String code) {
        return authClient.getAuthToken(APP_KEY, APP_SECRET, null, REDIRECT_URI, code, "authorization_code");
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
        return overrideHost("https://www.amazon.com/ap/oa") + "?" +
                "client_id=" + APP_KEY + "&" +
                "scope=" + Uri.encode(SCOPE) + "&" +
                "response_type=code" + "&" +
                "redirect_uri=" + Uri.encode(REDIRECT_URI);
    }

    @Override
    public String getSimpleProviderName() {
        return "Amazon Cloud Drive";
    }

    @Override
    public String getProviderName() {
        return CCApplication.getAppContext().getString(R.string.cloudProviderAmazon);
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

    @Override
    protected String getRootId() {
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
    @Override
    protected ArrayList<AmazonNode> listFolder(String folderId) {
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
    //endregion

    /**
     * nodes/{id}/content at the account's content address.
     */
    @Override
    protected String getContentUrl(String nodeId) {
        ensureEndpoint();
        String contentUrl = getPref(CONTENT_URL);
        if (!contentUrl.endsWith("/")) {
            contentUrl += "/";
        }
        return contentUrl + "nodes/" + nodeId + "/content";
    }
}
