package com.torbeto.cclibrary.Cloud.Box;

/**
 * A Box file or folder (type "file" or "folder"). sha1 is the file content's hash, so it changes
 * when the content changes.
 */
public class BoxItem {
    private String type;
    private String id;
    private String name;
    private long size;
    private String sha1;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public String getSha1() {
        return sha1;
    }

    public boolean isFolder() {
        return "folder".equals(type);
    }
}
