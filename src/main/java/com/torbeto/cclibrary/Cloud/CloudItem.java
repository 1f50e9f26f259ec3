/*
 * Holds one row of a cloud list: title, subtitle, cloud book id, a count shown as the book count
 * on letter and category rows (0 when built with the three-argument constructor), a selection flag
 * and a link to the owning list.
 */
package com.torbeto.cclibrary.Cloud;

import java.io.Serializable;

public class CloudItem implements Serializable {

	private int bookId;
	private String title;
	private String subtitle;
	private int pageCount;
	/**
	 * CloudAdapter rewrites this on every bind to whether the book is on the device.
	 */
	private boolean selected;
	private CloudItemList owner;

	public CloudItem(String title, String subtitle, int bookId) {
		this.title = title;
		this.bookId = bookId;
		this.subtitle = subtitle;
	}

	public CloudItem(String title, String subtitle, int bookId, int pageCount) {
		this.title = title;
		this.bookId = bookId;
		this.subtitle = subtitle;
		this.pageCount = pageCount;
	}

	public void setOwner(CloudItemList owner) {
		this.owner = owner;
	}

	public CloudItemList getOwner() {
		return owner;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getBookId() {
		return bookId;
	}

	public String getTitle() {
		return title;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
}
