package com.torbeto.cclibrary.Cloud;

/**
 * One level of the cloud library's navigation stack: the list shown, its title, the scroll
 * position to come back to, and the category path and id it was read from.
 */
public class NavigationEntry {
	private String title;
	private int position;
	private int offset;
	private CloudItemList items;
	private String path;
	private int categoryId;

	public NavigationEntry(String title, int position, int offset, CloudItemList items, String path, int categoryId) {
		this.title = title;
		this.position = position;
		this.offset = offset;
		this.items = items;
		this.path = path;
		this.categoryId = categoryId;
	}

	public String getTitle() {
		return title;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getOffset() {
		return offset;
	}

	public CloudItemList getItems() {
		return items;
	}

	public void setItems(CloudItemList items) {
		this.items = items;
	}

	public String getPath() {
		return path;
	}

	public int getCategoryId() {
		return categoryId;
	}
}
