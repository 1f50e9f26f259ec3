package com.torbeto.cclibrary.Cloud.Onedrive;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of a Graph children listing; nextLink is the full address of the next page, if any.
 */
public class OnedriveChildren {
    private List<OnedriveItem> value;

    @SerializedName("@odata.nextLink")
    private String nextLink;

    public List<OnedriveItem> getItems() {
        return value;
    }

    public String getNextLink() {
        return nextLink;
    }
}
