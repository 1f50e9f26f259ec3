package com.torbeto.cclibrary.Cloud.Box;

import com.torbeto.cclibrary.Cloud.RemoteItem;

/**
 * A Box file or folder (type "file" or "folder"). sha1 is the file content's hash, so it changes
 * when the content changes.
 */
public class BoxItem extends RemoteItem {
    private String type;
    private String sha1;

    @Override
    public String getRevision() {
        return sha1;
    }

    @Override
    public boolean isFolder() {
        return "folder".equals(type);
    }
}
