package com.torbeto.cclibrary.Cloud.Amazon;

import com.torbeto.cclibrary.Cloud.Google.AuthInfo;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The Login with Amazon token endpoint.
 */
public interface AmazonAuthAPI {
    public static final String ENDPOINT = "https://api.amazon.com/auth/o2/";

    @FormUrlEncoded
    @POST("/token")
    AuthInfo getAuthToken(@Field("client_id") String appKey, @Field("client_secret") String appSecret,
                          @Field("redirect_uri") String callbackUri, @Field("code") String code,
                          @Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("/token")
    AuthInfo refreshToken(@Field("client_id") String appKey, @Field("client_secret") String appSecret,
                          @Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);
}
