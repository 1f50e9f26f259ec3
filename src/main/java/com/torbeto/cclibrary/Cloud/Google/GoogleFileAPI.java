/*
 * Retrofit declaration of the Drive v2 calls GoogleAPI uses. A folder's contents are listed
 * through a q filter, and pageToken is passed back until none is returned. One file's metadata is
 * fetched by id.
 */
package com.torbeto.cclibrary.Cloud.Google;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface GoogleFileAPI {
    public static final String ENDPOINT = "https://www.googleapis.com/drive/v2/";

    @GET("/files")
    Children getFirstChildren(@Query("q") String queryStr, @Query("maxResults") long maxResults);

    @GET("/files")
    Children getNextChildren(@Query("q") String queryStr, @Query("pageToken") String pageToken, @Query("maxResults") long maxResults);

    @GET("/files/{id}")
    Item getFile(@Path("id") String id);

}
