/*
 * Holds one Dropbox entry as Gson reads it from get_metadata or list_folder replies; DropboxAPI
 * compares getRev with a stored revision and uses isDir to keep folders.
 */
package com.torbeto.cclibrary.Cloud.Dropbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DropboxMetadata {

    @Expose
    private String size;

    @Expose
    private String name;

    @Expose
    private String rev;

    @Expose
    private String server_modified;

    /**
     * The JSON key ".tag" is not a legal Java name, so SerializedName maps it here.
     */
    @Expose
    @SerializedName(value=".tag")
    private String tag;

    @Expose
    private String path_lower;

    @Expose
    private String revision;


    public String getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public String getRev() {
        return rev;
    }

    public String getModified() {
        return server_modified;
    }

    public String getPath() {
        return path_lower;
    }

    public String getRevision() { return revision; }

    /**
     * A null tag gives false, since equals is called on the constant.
     */
    public boolean isDir() {
        return "folder".equals(tag);
    }
}
