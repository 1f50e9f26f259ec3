package com.torbeto.cclibrary.Cloud.Google;

import java.util.List;

/**
 * One page of a Drive v2 files listing: the items found plus the token for the next page.
 */
public class Children {
    private List<Item> items;
    private String nextPageToken;

    public List<Item> getItems() {
        return items;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
