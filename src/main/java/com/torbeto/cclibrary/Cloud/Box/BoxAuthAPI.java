package com.torbeto.cclibrary.Cloud.Box;

import com.torbeto.cclibrary.Cloud.Google.AuthInfo;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * Box's OAuth2 token endpoint. A refresh token can be used once: each refresh hands out a new one.
 */
public interface BoxAuthAPI {
    public static final String ENDPOINT = "https://api.box.com/oauth2/";

    @FormUrlEncoded
    @POST("/token")
    AuthInfo getAuthToken(@Field("client_id") String appKey, @Field("client_secret") String appSecret,
                          @Field("code") String code, @Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("/token")
    AuthInfo refreshToken(@Field("client_id") String appKey, @Field("client_secret") String appSecret,
                          @Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);
}
