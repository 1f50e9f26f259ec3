/*
 * An ArrayList of CloudItem, tagged with a display name and a ListType that decides how
 * CloudAdapter draws its rows.
 */
package com.torbeto.cclibrary.Cloud;

import java.util.ArrayList;

public class CloudItemList extends ArrayList<CloudItem> {
	
	private String name;
	private ListType listType;
	
	public CloudItemList(ListType listType) {
		super();
		name = "ERROR - NAME NOT SET";
		this.listType = listType;
	}
	
	public CloudItemList(int initialCap) {
		super(initialCap);
	}
	
	/**
	 * Returns a CloudItem[] typed array. getItemArray calls ArrayList's generic toArray(T[]), not
	 * this override, so the two do not recurse.
	 */
	@Override
	public Object[] toArray() {
		return getItemArray();
	}
	
	public CloudItem[] getItemArray() {
		return toArray(new CloudItem[size()]);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public ListType getListType() {
		return listType;
	}
	
	public enum ListType {
		TYPE_TOP, TYPE_FIRST_LETTER, TYPE_CATEGORY_VALUE, TYPE_BOOK
	}
}
