package com.torbeto.cclibrary.Cloud.Amazon;

import com.torbeto.cclibrary.Cloud.RemoteItem;

/**
 * A Cloud Drive node (kind FILE or FOLDER). version goes up with every change of the node.
 */
public class AmazonNode extends RemoteItem {
    private String kind;
    private String version;
    private ContentProperties contentProperties;

    @Override
    public String getRevision() {
        return version;
    }

    @Override
    public long getSize() {
        return contentProperties == null ? 0 : contentProperties.size;
    }

    @Override
    public boolean isFolder() {
        return "FOLDER".equals(kind);
    }

    private static class ContentProperties {
        long size;
    }
}
