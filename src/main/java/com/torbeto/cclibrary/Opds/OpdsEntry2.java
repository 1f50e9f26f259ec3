package com.torbeto.cclibrary.Opds;

/**
 * Plain holder for one level of the navigation stack: its feed url, header text, first visible
 * row, scroll offset and selection flag. The header and selection setters are package-private, so
 * only this package can change them.
 */
public class OpdsEntry2 {
    private String url;
    private String headerText;
    private int firstVisiblePosition;
    private int scrollOffset;
    private boolean selected;


    OpdsEntry2(String url, String headerText, int firstVisiblePosition, int scrollOffset) {
        this.url = url;
        this.headerText = headerText;
        this.firstVisiblePosition = firstVisiblePosition;
        this.scrollOffset = scrollOffset;
    }

    public void setUrl(String newUrl) {
        url = newUrl;
    }

    public String getUrl() {
        return url;
    }

    void setHeaderText(String newHeaderText) {
        headerText = newHeaderText;
    }

    String getHeaderText() {
        return headerText;
    }

    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public void setFirstVisiblePosition(int position) {
        firstVisiblePosition = position;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset;
    }

    void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }
}
