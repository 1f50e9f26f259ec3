package com.torbeto.cclibrary.Cloud.Box;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Box content API calls. Items are addressed by id; the root folder's id is "0".
 */
public interface BoxFileAPI {
    public static final String ENDPOINT = "https://api.box.com/2.0/";

    @GET("/folders/{id}/items")
    BoxItems getItems(@Path("id") String folderId, @Query("fields") String fields,
                      @Query("limit") int limit, @Query("offset") long offset);
}
