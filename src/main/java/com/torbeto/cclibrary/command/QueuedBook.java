package com.torbeto.cclibrary.command;

import org.json.JSONObject;

public class QueuedBook {

    public QueuedBook(JSONObject metadata, int bookIndex) {
        this.metadata = metadata;
        if (metadata != null) {
            title = metadata.optString("title", "Unknown Title");
            lpath = metadata.optString("lpath", "Unknown lpath");
        }
        this.bookIndex = bookIndex;
    }

    // book metadata; null marks the end of the queue
    public JSONObject metadata;

    // position of the book in the sequence being received
    public int bookIndex;

    public String title;
    public String lpath;
}
