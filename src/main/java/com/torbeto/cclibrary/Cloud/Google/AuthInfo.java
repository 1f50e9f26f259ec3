package com.torbeto.cclibrary.Cloud.Google;

/**
 * The token endpoint's answer. Field names match Google's JSON keys so Gson fills them directly.
 */
public class AuthInfo {
    private String access_token;
    private String refresh_token;

    public String getAccessToken() {
        return access_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }
}
