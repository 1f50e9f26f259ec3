package com.torbeto.cclibrary.Cloud;

/**
 * A file or folder as a provider's API lists it (Amazon, Box, OneDrive); Gson fills the fields.
 * The revision changes when the file's content changes.
 */
public abstract class RemoteItem {
    private String id;
    private String name;
    private long size;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public abstract String getRevision();

    public abstract boolean isFolder();
}
