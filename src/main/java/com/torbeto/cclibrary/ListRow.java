package com.torbeto.cclibrary;

/**
 * One row of the group pane (TwoLineListAdapter): a group, first letter, category value or header.
 * The value is also the text shown; level sets the indent; count and detail are shown in brackets
 * after it; autosortField names the automatic sort of a group row.
 */
public class ListRow {

	private String value;
	private int level;
	private boolean expandable;
	private int count;
	private String detail;
	private String autosortField;
	private boolean selected;
	private boolean highlighted;

	public ListRow(String value, int level, boolean expandable, int count, String detail, String autosortField) {
		this.value = value;
		this.level = level;
		this.expandable = expandable;
		this.count = count;
		this.detail = detail;
		this.autosortField = autosortField;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return value;
	}

	public int getLevel() {
		return level;
	}

	public boolean isExpandable() {
		return expandable;
	}

	public int getCount() {
		return count;
	}

	public String getDetail() {
		return detail;
	}

	public String getAutosortField() {
		return autosortField;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
}
