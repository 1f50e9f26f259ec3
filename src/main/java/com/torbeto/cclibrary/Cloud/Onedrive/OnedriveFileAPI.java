package com.torbeto.cclibrary.Cloud.Onedrive;

import retrofit.http.GET;
import retrofit.http.Path;

/**
 * Microsoft Graph calls on the signed-in user's drive. Paths are addressed relative to the root,
 * "/me/drive/root:/Books/metadata.db:", and arrive here already percent-encoded.
 */
public interface OnedriveFileAPI {
    public static final String ENDPOINT = "https://graph.microsoft.com/v1.0/";

    @GET("/me/drive/root:{path}:")
    OnedriveItem getItem(@Path(value = "path", encode = false) String path);

    @GET("/me/drive/root/children")
    OnedriveChildren getRootChildren();

    @GET("/me/drive/root:{path}:/children")
    OnedriveChildren getChildren(@Path(value = "path", encode = false) String path);
}
