/*
 * List adapter for the rows of the item selector dialog. Each row is a checkbox with up, down and
 * remove buttons, backed by a list of SelectionItem objects. Click handlers are attached once per
 * inflated view in RowHolder. They find their item through the position tag that getView writes on
 * each bind, so a recycled view acts on the row it currently shows. Checking and moving change the
 * list in place and call notifyDataSetChanged; the dialog reads the same list back through
 * getRows.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;

import java.util.ArrayList;

public class ItemSelectorAdapter extends BaseAdapter {
	private ArrayList<SelectionItem> rows = new ArrayList<SelectionItem>();
	private LayoutInflater inflater;
	private boolean reorderable;
	private boolean exclusive;
	private Context context;

	/**
	 * reorderable shows the up and down buttons and wires them; exclusive lets only one row stay
	 * checked at a time.
	 */
	public ItemSelectorAdapter(Context context, boolean reorderable, boolean exclusive) {
		this.inflater = LayoutInflater.from(context);
		this.reorderable = reorderable;
		this.exclusive = exclusive;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int arg0) {
		return rows.get(arg0);
	}

	/**
	 * Keeps the caller's list itself, not a copy, so the dialog and the adapter change the same
	 * rows.
	 */
	public void setRows(ArrayList<SelectionItem> rows) {
		this.rows = rows;
		notifyDataSetChanged();
	}
	
	public ArrayList<SelectionItem> getRows() {
		return rows;
	}
	
	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	/**
	 * Holds a row's views and wires their listeners once, when the row view is first inflated.
	 */
	class RowHolder {
		CheckBox checkBox;
		View upButton;
		View downButton;
		View removeButton;
		
		public RowHolder(final View row) { 
			checkBox = (CheckBox)row.findViewById(R.id.bds_item);
			AppUtils.setSwitchTextColor(context, checkBox);
	    	upButton = (View)row.findViewById(R.id.bds_upButton);
	    	downButton = (View)row.findViewById(R.id.bds_downButton);
	    	removeButton = (View)row.findViewById(R.id.bds_redX);
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<SelectionItem> rows = getRows();
					// In exclusive mode every item is cleared first, so afterwards only the
					// clicked row can be checked, or none if it was just unchecked.
					if (exclusive) {
						for (SelectionItem i: rows) {
							i.setChecked(false);
						}
					}
					rows.get((int) row.getTag(R.id.position)).setChecked(((CheckBox)v).isChecked());
					notifyDataSetChanged();
				}
			});
			if (reorderable) {
				upButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (int) row.getTag(R.id.position);
						// The top row cannot move up, so a click on its up button changes nothing.
						if (position > 0) {
							ArrayList<SelectionItem> rows = getRows();
							SelectionItem itemToMove = rows.get(position);
							rows.remove(position);
							rows.add(position - 1, itemToMove);
							notifyDataSetChanged();
						}
					}
				});
				upButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						int position = (int) row.getTag(R.id.position);
						// A long press moves the item up to five places, stopping at the top. For
						// example, an item at position 3 ends at 0.
						for (int i=0; i<5; i++) {
							if (position > 0) {
								ArrayList<SelectionItem> rows = getRows();
								SelectionItem itemToMove = rows.get(position);
								rows.remove(position);
								rows.add(position - 1, itemToMove);
								position--;
							}
						}
						notifyDataSetChanged();
						return true;
					}
				});
				downButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (int) row.getTag(R.id.position);
						ArrayList<SelectionItem> rows = getRows();
						if (position < rows.size() - 1) {
							SelectionItem itemToMove = rows.get(position);
							rows.remove(position);
							rows.add(position + 1, itemToMove);
							notifyDataSetChanged();
						}
					}
				});
				downButton.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						int position = (int) row.getTag(R.id.position);
						for (int i=0; i<5; i++) {
							// Mirrors the long press on up: at most five places down, stopping at
							// the last row.
							if (position < rows.size() - 1) {
								SelectionItem itemToMove = rows.get(position);
								rows.remove(position);
								rows.add(position + 1, itemToMove);
								position++;
							}
						}
						notifyDataSetChanged();
						return true;
					}
				});
			} else {
				upButton.setVisibility(View.GONE);
				downButton.setVisibility(View.GONE);
			}
			// Stored so getView can reuse this holder when the view is recycled.
			row.setTag(R.id.holder, this);
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		RowHolder holder;
		if (arg1 == null) {
			arg1 = inflater.inflate(R.layout.item_selector_dialog_list_row, null);
			holder = new RowHolder(arg1);
		} else {
			// A recycled view already has its holder and listeners; only the data and the position
			// tag need updating.
			holder = (RowHolder) arg1.getTag(R.id.holder);
		}
		SelectionItem i = rows.get(arg0);
		holder.checkBox.setChecked(i.isChecked());
		holder.checkBox.setText(i.getLabel());
		// Fixed items hide the remove button.
		if (i.isFixed()) {
			holder.removeButton.setVisibility(View.GONE);
		} else {
			holder.removeButton.setVisibility(View.VISIBLE);
		}
		// Must be written on every bind, because the click handlers read it to find their item.
		arg1.setTag(R.id.position, arg0);
		return arg1;
	}
}
