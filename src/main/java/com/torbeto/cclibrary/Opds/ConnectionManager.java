/*
 * Keeps one process-wide Apache HttpClient, backed by a pooling connection manager, that the OPDS
 * classes use for their requests. ensureConnection builds it lazily from a server URL, registering
 * basic credentials for that URL's host when a stored username and password are both non-empty.
 * closeConnection tears down the client and its pool together, and getConnection hands out the
 * current client. The singleton and its two fields are shared static state, so ensureConnection
 * must run before getConnection or closeConnection, and after a close the next ensureConnection
 * builds a fresh client.
 */
package com.torbeto.cclibrary.Opds;

import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;

import java.net.URISyntaxException;

/**
 * Shared HTTP client holder.
 */
class ConnectionManager {

    /**
     * Null until createConnection succeeds and again after closeConnection; ensureConnection
     * relies on this null to decide whether to rebuild.
     */
    private CloseableHttpClient httpClient;

    private PoolingHttpClientConnectionManager connectionManager;
    private static ConnectionManager instance = null;

    /**
     * Any previous client is closed first, so a second call replaces the pool instead of leaving
     * the old one open. If the URL cannot be parsed, the exception is only logged and httpClient
     * stays null.
     */
    private static void createConnection(String serverUrl) {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        closeConnection();
        String baseUrl;
        RequestConfig.Builder rcb = RequestConfig.custom();
        try {
            // Only the host is kept for the credential scope; with port -1 in the AuthScope, the
            // credentials apply to any port on that host.
            baseUrl = new URIBuilder(serverUrl).getHost();
            CredentialsProvider creds = new BasicCredentialsProvider();
            final int timeout = 4500;
            // The 4500 ms limit covers opening a TCP connection and waiting for a free pooled
            // connection; no socket read timeout is set here.
            rcb.setConnectTimeout(timeout).setConnectionRequestTimeout(timeout);
            String password = com.torbeto.cclibrary.LocalData.PasswordStore.retrievePassword(CCApplication.getAppContext(), serverUrl);
            if (password != null) {
                String username = ServerConnection.getUsername(password);
                String pw = ServerConnection.getPassword(password);
                // Both parts must be non-empty; a stored value that does not split into two parts
                // yields empty strings from the helpers, so no credentials are registered.
                if (username.length() > 0 && pw.length() > 0)
                    creds.setCredentials(new AuthScope(baseUrl, -1),
                            new UsernamePasswordCredentials(username, pw));
            }
            instance.connectionManager = new PoolingHttpClientConnectionManager();
            // At most five connections in total and per route, so a sixth concurrent request waits
            // for a free one up to the 4500 ms request timeout.
            instance.connectionManager.setMaxTotal(5);
            instance.connectionManager.setDefaultMaxPerRoute(5);
            instance.httpClient = HttpClientBuilder.create().setDefaultCredentialsProvider(creds).setConnectionManager(instance.connectionManager)
                    .setDefaultRequestConfig(rcb.build()).build();
        } catch (URISyntaxException e) {
            AppUtils.logDebugException("ContentServer: Bad URL in HttpConnection constructor: " + serverUrl, e);
        }
    }

    /**
     * A client is built only when none exists; an existing client is kept even if serverUrl
     * differs from the URL it was built for.
     */
    static void ensureConnection(String serverUrl) {
        if (instance == null || instance.httpClient == null) {
            AppUtils.logAtLevelFormatted(10, "ContentServer: creating connection to %s", new Object[]{serverUrl});
            createConnection(serverUrl);
        }
    }

    /**
     * closeQuietly suppresses I/O errors on close; both fields are then nulled so that
     * ensureConnection will build again.
     */
    static void closeConnection() {
        if (instance.httpClient != null) {
            HttpClientUtils.closeQuietly(instance.httpClient);
            instance.connectionManager.shutdown();
            instance.httpClient = null;
            instance.connectionManager = null;
        }
    }

    public static CloseableHttpClient getConnection() {
        return instance.httpClient;
    }
}
