package com.torbeto.cclibrary.Cloud.Google;

/**
 * A Drive v2 file resource. Folders have the mimeType application/vnd.google-apps.folder. Drive
 * sends fileSize and version as strings.
 */
public class Item {
    private String id;
    private String title;
    private String mimeType;
    private String downloadUrl;
    private String fileSize;
    private String version;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getVersion() {
        return version;
    }
}
