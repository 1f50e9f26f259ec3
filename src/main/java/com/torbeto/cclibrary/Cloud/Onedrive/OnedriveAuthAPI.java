package com.torbeto.cclibrary.Cloud.Onedrive;

import com.torbeto.cclibrary.Cloud.Google.AuthInfo;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The Microsoft identity platform token endpoint, for a public (native) client: no client secret.
 */
public interface OnedriveAuthAPI {
    public static final String ENDPOINT = "https://login.microsoftonline.com/common/oauth2/v2.0/";

    @FormUrlEncoded
    @POST("/token")
    AuthInfo getAuthToken(@Field("client_id") String appKey, @Field("scope") String scope,
                          @Field("redirect_uri") String callbackUri, @Field("code") String code,
                          @Field("grant_type") String grantType);

    @FormUrlEncoded
    @POST("/token")
    AuthInfo refreshToken(@Field("client_id") String appKey, @Field("scope") String scope,
                          @Field("refresh_token") String refreshToken, @Field("grant_type") String grantType);
}
