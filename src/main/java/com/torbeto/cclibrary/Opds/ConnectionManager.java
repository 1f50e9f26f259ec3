package com.torbeto.cclibrary.Opds;

import a.a.a.a.i.c.p;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;

import java.net.URISyntaxException;

/**
 * Shared HTTP client holder.
 */
class ConnectionManager {

    private a.a.a.a.i.b.e httpClient;

    private p connectionManager;
    private static ConnectionManager instance = null;

    private static void createConnection(String serverUrl) {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        closeConnection();
        String baseUrl;
        a.a.a.a.b.a.a_2.a_3 rcb = a.a.a.a.b.a.a_2.r();
        try {
            baseUrl = new a.a.a.a.b.f.d(serverUrl).d();
            a.a.a.a.b.h creds = new a.a.a.a.i.b.d();
            final int timeout = 4500;
            rcb.c(timeout).b(timeout);
            String password = com.torbeto.cclibrary.LocalData.PasswordStore.retrievePassword(CCApplication.getAppContext(), serverUrl);
            if (password != null) {
                String username = ServerConnection.getUsername(password);
                String pw = ServerConnection.getPassword(password);
                if (username.length() > 0 && pw.length() > 0)
                    creds.a(new a.a.a.a.a.e(baseUrl, -1),
                            new a.a.a.a.a.p(username, pw));
            }
            instance.connectionManager = new p();
            instance.connectionManager.a(5);
            instance.connectionManager.b(5);
            instance.httpClient = a.a.a.a.i.b.j.a().a(creds).a(instance.connectionManager)
                    .a(rcb.a()).b();
        } catch (URISyntaxException e) {
            AppUtils.logDebugException("ContentServer: Bad URL in HttpConnection constructor: " + serverUrl, e);
        }
    }

    static void ensureConnection(String serverUrl) {
        if (instance == null || instance.httpClient == null) {
            AppUtils.logAtLevelFormatted(10, "ContentServer: creating connection to %s", new Object[]{serverUrl});
            createConnection(serverUrl);
        }
    }

    static void closeConnection() {
        if (instance.httpClient != null) {
            a.a.a.a.b.f.c.a(instance.httpClient);
            instance.connectionManager.b();
            instance.httpClient = null;
            instance.connectionManager = null;
        }
    }

    public static a.a.a.a.i.b.e getConnection() {
        return instance.httpClient;
    }
}
