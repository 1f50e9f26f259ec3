package com.torbeto.cclibrary.Cloud;

import com.torbeto.cclibrary.Cloud.Google.AuthInfo;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * An OAuth2 token endpoint (Amazon, Box, OneDrive). Providers differ in the form: a null field is
 * left out of it, so each passes only the fields its endpoint takes.
 */
public interface OAuthTokenAPI {
    @FormUrlEncoded
    @POST("/token")
    AuthInfo getAuthToken(@Field("client_id") String appKey, @Field("client_secret") String appSecret,
                          @Field("scope") String scope, @Field("redirect_uri") String callbackUri,
                          @Field("code") String code, @Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("/token")
    AuthInfo refreshToken(@Field("client_id") String appKey, @Field("client_secret") String appSecret,
                          @Field("scope") String scope, @Field("refresh_token") String refreshToken,
                          @Field("grant_type") String grantType);
}
