package com.torbeto.cclibrary.Cloud.Box;

import java.util.List;

/**
 * One page of a Box folder listing, paged by offset up to total_count.
 */
public class BoxItems {
    private long total_count;
    private List<BoxItem> entries;

    public long getTotalCount() {
        return total_count;
    }

    public List<BoxItem> getEntries() {
        return entries;
    }
}
