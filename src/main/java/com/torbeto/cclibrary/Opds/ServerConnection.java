/*
 * Talks to a content server over the shared client from ConnectionManager. Constructing an
 * instance records the server URL in a static field and makes sure a client exists.
 * buildCompleteUrl turns relative hrefs found in feeds into absolute URLs against that server URL,
 * and openUrlAsBytes, openUrlAsString and fetchLibraryInfo perform GET requests on them.
 * checkAuthentication requests the OPDS root and maps the response to "OK", "FAIL" or a localized
 * message. Credentials are kept as one string of username and password joined by a fixed
 * separator, which getUsername and getPassword split again.
 */
package com.torbeto.cclibrary.Opds;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.auth.AuthProtocolState;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.EntityUtils;

import android.content.Context;
import android.net.Uri;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content server connection.
 */
public class ServerConnection {

    /**
     * The localized messages are loaded once, when the class initializes, so the application
     * context must exist before first use.
     */
    private static String refusedRequestMessage;
    private static String serverUrl;
    private static String urlErrorMessage;
    private static String loginRefusedMessage;

    static {
        Context context = CCApplication.getAppContext();
        refusedRequestMessage = context.getString(R.string.csServerRefusedRequest);
        urlErrorMessage = context.getString(R.string.csServerUrlError);
        loginRefusedMessage = context.getString(R.string.csRefusesLogins);
    }

    /**
     * Writes the shared static serverUrl, so every instance and the static helpers see the most
     * recently constructed server.
     */
    ServerConnection(String serverUrl) {
        this.serverUrl = serverUrl;
        ConnectionManager.ensureConnection(serverUrl);
    }

    void shutdown() {
        AppUtils.logAtLevel(10, "ContentServer: shutting down connection");
        ConnectionManager.closeConnection();
    }

    /**
     * Returns null when the request fails, gives no body, or the body is not valid JSON.
     */
    JSONObject fetchLibraryInfo() {
        JSONObject jo = null;
        try {
            String libraryInfo = openUrlAsString("ajax/library-info");
            if (libraryInfo != null) {
                try {
                    jo = new JSONObject(libraryInfo);
                } catch (JSONException e) {
                }
            }
        } catch (Throwable e) {
            AppUtils.logDebugException("getNewServerLibraryMap exception", e);
        }
        return jo;
    }

    static String buildCompleteUrl(String url) {
        if (url.toLowerCase().startsWith("http")) {
            // we received a complete url from the server
            return url;
        }
        try {
            Uri base = Uri.parse(ServerConnection.getServerUrl());
            String basePath = base.getPath();
            // The server URL with its path cleared, so the path can be set anew.
            Uri nuri = Uri.parse(base.buildUpon().path("").toString());
            Uri.Builder builder = nuri.buildUpon();

            String[] sa = url.split("\\?");
            // decode the first part of this url, paths don't have to be encoded
            sa[0] = Uri.decode(sa[0]);
            if (sa[0].startsWith("/")) {
                // we have the entire path, starting from the root
                builder = builder.path(sa[0]);
            } else {
                // we assume we only got the last part
                builder = builder.path(basePath);
                for (String pathPiece : sa[0].split("/")) {
                    builder = builder.appendPath(pathPiece);
                }
            }
            if (sa.length > 1) {
                for (String qv : sa[1].split("&")) {
                    // The limit of 2 keeps "=" inside values, so "q=a=b" gives key "q" and value
                    // "a=b"; a piece without "=" is encoded and appended to the raw query.
                    String[] asa = qv.split("=", 2);
                    if (asa.length == 2) {
                        // we received a parameter. We need to decode the value
                        // because builder will re-encode it
                        builder = builder.appendQueryParameter(asa[0], Uri.decode(asa[1]));
                    } else {
                        // invalid parameter received, just re-build it and throw
                        // it into the mix of the new query string
                        String q = builder.build().getEncodedQuery();
                        builder = builder.encodedQuery(q == null ? Uri.encode(qv) : q + "&" + Uri.encode(qv));
                    }
                }
            }
            return builder.toString();
        } catch (Throwable e) {
            AppUtils.log("ContentServer: Bad URL in buildCompleteUrl: " +getServerUrl() + ":" + url);
            return null;
        }
    }

    /**
     * Returns "OK" for a 200 response without failed authentication, "FAIL" for a 401 or failed
     * authentication, the refused message with status code and body for other statuses, and null
     * when the URL cannot be built. IOExceptions from execute propagate to the caller, and a
     * received response is closed in every case.
     */
    String checkAuthentication() throws IOException {
        String s = null;
        AppUtils.logAtLevelFormatted(10, "ContentServer: checking authentication: %s", new Object[]{ServerConnection.getServerUrl()});
        HttpContext ctx = new BasicHttpContext();
        String url = buildCompleteUrl("opds");
        if (url == null) {
            return null;
        }
        HttpGet getRequest = new HttpGet(url);
        CloseableHttpResponse response = null;
        try {
            response = ConnectionManager.getConnection().execute(getRequest, ctx);
            if (response != null) {
                // HttpClient stores the target AuthState under this context attribute during
                // execute.
                AuthState targetAuthState = (AuthState) ctx.getAttribute("http.auth.target-scope");
                if (response.getStatusLine().getStatusCode() == 401) {
                    logAuthDetails(targetAuthState, response);
                    s = "FAIL";
                } else if (response.getStatusLine().getStatusCode() == 200) {
                    // A 200 is still treated as failure when the client recorded a failed
                    // authentication attempt in the context.
                    if (targetAuthState.getState() == AuthProtocolState.FAILURE) {
                        logAuthDetails(targetAuthState, response);
                        s = "FAIL";
                    } else
                        s = "OK";
                } else {
                    logAuthDetails(targetAuthState, response);
                    String reason = "";
                    try {
                        reason = " (" + EntityUtils.toString(response.getEntity()) + ")";
                    } catch (Throwable e) {
                        // Do nothing
                    }
                    s = AppUtils.formatString(refusedRequestMessage, new Object[]{response.getStatusLine().getStatusCode()}) + reason;
                }
            } else {
                // no response: the server URL could not be used
                s = urlErrorMessage;
            }
        } catch (IllegalStateException e) {
            AppUtils.logDebugException("ContentServer: checkAuthentication: illegal state", e);
            s = AppUtils.formatString(loginRefusedMessage, new Object[]{e.getMessage()});
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return s;
    }

    private void logAuthDetails(AuthState targetAuthState, CloseableHttpResponse response) {
        AppUtils.logAtLevel(10, "ContentServer: Target auth state: " + targetAuthState.getState());
        AppUtils.logAtLevel(10, "ContentServer: Target auth scheme: " + targetAuthState.getAuthScheme());
        AppUtils.logAtLevel(10, "ContentServer: Target status code:" + response.getStatusLine().getStatusCode());
        for (Header header : response.getAllHeaders()) {
            AppUtils.logAtLevelFormatted(10, "ContentServer: header: %s", new Object[]{header.toString() + ":" + header.getName() + ":" + header.getValue()});
        }
    }

    /**
     * Only a 200 response yields bytes; another status, a missing entity, an unbuildable URL or an
     * IOException all return null. Each received response is closed on its own branch.
     */
    byte[] openUrlAsBytes(String url) {
        BasicHttpContext ctx = new BasicHttpContext();
        String cUrl = buildCompleteUrl(url);
        if (cUrl == null)
            return null;
        HttpGet getRequest = new HttpGet(cUrl);
        CloseableHttpResponse response = null;
        byte[] rcd = null;
        try {
            response = ConnectionManager.getConnection().execute(getRequest, ctx);
            if (response != null) {
                if (response.getStatusLine().getStatusCode() == 200) {
                    try {
                        HttpEntity entity = response.getEntity();
                        rcd = entity != null ? EntityUtils.toByteArray(entity) : null;
                    } finally {
                        response.close();
                    }
                } else {
                    response.close();
                }
            }
        } catch (IOException e) {
            AppUtils.logDebugException("ContentServer: openUrlAsString: IOException", e);
            AppUtils.logFormatted("ContentServer: openUrlAsString: url=%s", url);
        }
        return rcd;
    }

    String openUrlAsString(String url) {
        byte[] rcb = openUrlAsBytes(url);
        String rcs = null;
        if (rcb != null) {
            // Decodes with the platform default charset, which is UTF-8 on Android.
            rcs = new String(rcb);
        }
        return rcs;
    }

    static String buildBaseUrl(String url, int port) {
        if (port == 0) return url;
        URIBuilder ub = new URIBuilder();
        ub.setScheme("http").setHost(url).setPort(port).setPath("/");
        String ru = url;
        try {
            ru = ub.build().toString();
        } catch (URISyntaxException e) {
            AppUtils.logDebugException("ContentServer: Exception building base URL", e);
            ru = null;
        }
        return ru;
    }

    static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Returns "" for null input or when the split does not give exactly two parts. String.split
     * drops trailing empty strings, so a stored empty password also yields "".
     */
    static String getUsername(String credentials) {
        if (credentials == null)
            return "";
        String[] cs = credentials.split("##%sep%##");
        if (cs.length != 2)
            return "";
        return cs[0];
    }

    /**
     * Same rules as getUsername; "" comes back for a null value, a missing separator, or more than
     * one separator.
     */
    static String getPassword(String credentials) {
        if (credentials == null)
            return "";
        String[] cs = credentials.split("##%sep%##");
        if (cs.length != 2)
            return "";
        return cs[1];
    }

    /**
     * Inverse of getUsername and getPassword, but an empty part or a separator inside either part
     * will not split back into the same two values.
     */
    static String joinCredentials(String username, String password) {
        return username + "##%sep%##" + password;
    }
}
