/*
 * Two POST calls that share the path body; DropboxAPI sends an empty path to list_folder for the
 * root instead of "/".
 */
package com.torbeto.cclibrary.Cloud.Dropbox;

import retrofit.http.Body;
import retrofit.http.POST;

public interface DropboxMetadataAPI {
    String ENDPOINT = "https://api.dropboxapi.com/2/";

    @POST("/files/get_metadata")
    DropboxMetadata getMetadata(@Body DropboxFilePath path);

    @POST("/files/list_folder")
    DropboxChildren getChildren(@Body DropboxFilePath path);


}
