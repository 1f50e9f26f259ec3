package com.torbeto.cclibrary.Cloud.Amazon;

/**
 * A Cloud Drive node (kind FILE or FOLDER). version goes up with every change of the node.
 */
public class AmazonNode {
    private String id;
    private String name;
    private String kind;
    private String version;
    private ContentProperties contentProperties;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public long getSize() {
        return contentProperties == null ? 0 : contentProperties.size;
    }

    public boolean isFolder() {
        return "FOLDER".equals(kind);
    }

    private static class ContentProperties {
        long size;
    }
}
