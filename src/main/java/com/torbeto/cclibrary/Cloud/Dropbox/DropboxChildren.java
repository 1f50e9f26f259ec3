package com.torbeto.cclibrary.Cloud.Dropbox;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/***
 * The result of listing a Dropbox folder: the entries found in it plus the paging information.
 */
public class DropboxChildren {
    /**
     * Field names match Dropbox's JSON keys so Gson fills them directly.
     */
    @Expose
    private boolean has_more;

    @Expose
    private String cursor;

    /**
     * This stays an empty list when the response has no entries field.
     */
    @Expose
    private List<DropboxMetadata> entries = new ArrayList<>();


    public boolean getHasMore () {
        return has_more;
    }

    public String getCursor () {
        return cursor;
    }

    public List<DropboxMetadata> getChildren() {
        return entries;
    }
}
