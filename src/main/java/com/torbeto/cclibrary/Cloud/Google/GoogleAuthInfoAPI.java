/*
 * Retrofit declaration of Google's OAuth2 token endpoint. GoogleAPI uses it for the first code
 * exchange and for later refreshes; both calls post form-encoded fields to /token and parse the
 * reply into AuthInfo.
 */
package com.torbeto.cclibrary.Cloud.Google;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface GoogleAuthInfoAPI {
    public static final String ENDPOINT = "https://accounts.google.com/o/oauth2/";

    @FormUrlEncoded
    @POST("/token")
    AuthInfo getAuthToken(@Field("client_id") String appKey, @Field("client_secret") String appSecret,
                          @Field("redirect_uri") String callbackUri, @Field("code") String code,
                          @Field("grant_type") String grantType);

    /**
     * grant_type is "refresh_token" here; no redirect URI or code is sent.
     */
    @FormUrlEncoded
    @POST("/token")
    AuthInfo refreshToken(@Field("client_id") String appKey, @Field("client_secret") String clientSecret,
                          @Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);

}
