package com.torbeto.cclibrary.Cloud.Onedrive;

/**
 * A Graph driveItem. Only folders carry the folder facet; cTag changes when the content changes.
 */
public class OnedriveItem {
    private String id;
    private String name;
    private long size;
    private String cTag;
    private Object folder;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getCTag() {
        return cTag;
    }

    public boolean isFolder() {
        return folder != null;
    }
}
