package com.torbeto.cclibrary.Cloud.Amazon;

/**
 * The answer of account/endpoint: the base addresses of the node metadata and content calls.
 */
public class AmazonEndpoint {
    private String contentUrl;
    private String metadataUrl;

    public String getContentUrl() {
        return contentUrl;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }
}
