package com.torbeto.cclibrary.Cloud.Amazon;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Cloud Drive node calls, made against the account's metadata address.
 */
public interface AmazonNodeAPI {
    @GET("/nodes")
    AmazonNodes getNodes(@Query("filters") String filters);

    @GET("/nodes/{id}/children")
    AmazonNodes getChildren(@Path("id") String id, @Query("startToken") String startToken);
}
