package com.torbeto.cclibrary.Opds;

/**
 * Plain holder for one entry's title, link, page count, position and selection flag. The link and
 * selection setters are package-private, so only this package can change them.
 */
public class OpdsEntry2 {
    private String title;
    private String href;
    private int pages;
    private int position;
    private boolean selected;


    OpdsEntry2(String title, String href, int pages, int position) {
        this.title = title;
        this.href = href;
        this.pages = pages;
        this.position = position;
    }

    public void setTitle(String newTitle) {
        title = newTitle;
    }

    public String getTitle() {
        return title;
    }

    void setHref(String newHref) {
        href = newHref;
    }

    String getHref() {
        return href;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pageCount) {
        pages = pageCount;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    public boolean isSelected() {
        return selected;
    }
}
