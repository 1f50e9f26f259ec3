/*
 * Gson serializes this into the path JSON sent on every Dropbox call.
 */
package com.torbeto.cclibrary.Cloud.Dropbox;

import com.google.gson.annotations.Expose;

public class DropboxFilePath {
    @Expose
    final String path;

    DropboxFilePath(String path) {
        this.path = path;
    }
}
