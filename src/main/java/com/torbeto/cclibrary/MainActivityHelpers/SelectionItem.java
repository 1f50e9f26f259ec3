package com.torbeto.cclibrary.MainActivityHelpers;

/**
 * One row of the item selector: its key, the label shown and whether it is checked. A fixed row
 * cannot be removed from the list.
 */
public class SelectionItem {
	private boolean checked;
	private final String key;
	private final String label;
	private final boolean fixed;

	public SelectionItem(boolean checked, String key, String label, boolean fixed) {
		this.checked = checked;
		this.key = key;
		this.label = label;
		this.fixed = fixed;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public boolean isFixed() {
		return fixed;
	}
}
