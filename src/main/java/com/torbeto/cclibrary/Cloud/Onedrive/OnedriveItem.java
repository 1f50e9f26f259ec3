package com.torbeto.cclibrary.Cloud.Onedrive;

import com.torbeto.cclibrary.Cloud.RemoteItem;

/**
 * A Graph driveItem. Only folders carry the folder facet; cTag changes when the content changes.
 */
public class OnedriveItem extends RemoteItem {
    private String cTag;
    private Object folder;

    @Override
    public String getRevision() {
        return cTag;
    }

    @Override
    public boolean isFolder() {
        return folder != null;
    }
}
