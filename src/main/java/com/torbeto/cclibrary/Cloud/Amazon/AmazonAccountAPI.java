package com.torbeto.cclibrary.Cloud.Amazon;

import retrofit.http.GET;

/**
 * The Cloud Drive account call that names the customer's own metadata and content addresses.
 */
public interface AmazonAccountAPI {
    public static final String ENDPOINT = "https://drive.amazonaws.com/drive/v1/";

    @GET("/account/endpoint")
    AmazonEndpoint getEndpoint();
}
