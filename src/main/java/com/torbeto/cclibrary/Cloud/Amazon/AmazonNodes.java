package com.torbeto.cclibrary.Cloud.Amazon;

import java.util.List;

/**
 * One page of a node listing; nextToken, when present, is passed as startToken for the next page.
 */
public class AmazonNodes {
    private List<AmazonNode> data;
    private String nextToken;

    public List<AmazonNode> getData() {
        return data;
    }

    public String getNextToken() {
        return nextToken;
    }
}
