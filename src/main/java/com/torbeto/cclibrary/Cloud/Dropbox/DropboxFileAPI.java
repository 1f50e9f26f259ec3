/*
 * Retrofit download call that sends the file path as JSON in the Dropbox-API-Arg header.
 */
package com.torbeto.cclibrary.Cloud.Dropbox;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Header;

public interface DropboxFileAPI {
    String ENDPOINT = "https://content.dropboxapi.com/2/";
    @GET("/files/download")
    Response getFile(@Header("Dropbox-API-Arg") String path);
}
