/*
 * Shows a dialog with a list of checkable options, which can be reordered, and reports the user's
 * choice to a SelectionCallback. showDialog asks the callback to fill selectedKeys, orderedKeys
 * and labelsToKeys, turns them into SelectionItem rows with populateItems, and shows the rows
 * through an ItemSelectorAdapter. The reset button rebuilds the rows with default check states. OK
 * passes the checked keys, their labels and all keys, in the current row order, to applySelection.
 * populateItems reads the fields that showDialog sets, so they must be set before rows are built.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class ItemSelectorDialog {
	private boolean hierarchical;
	private boolean checkedByDefault;
	
	@SuppressLint("InflateParams")
	public void showDialog(final Context context, final SelectionCallback callback, final boolean hierarchical, boolean exclusive, final boolean allowEmpty, boolean checkedByDefault,
			int titleId, final int helpTitleId, final int helpMessageId) {
		// Stored in fields because populateItems, which is also run later by the reset button,
		// reads them.
		this.hierarchical = hierarchical;
		this.checkedByDefault = checkedByDefault;
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		LayoutInflater inflater =  LayoutInflater.from(context);
	    final ListView list = (ListView)inflater.inflate(R.layout.item_selector_dialog_list, null);
	    LinearLayout buttonAdder = (LinearLayout)inflater.inflate(R.layout.item_selector_dialog_list_row_footer, null);
	    Button b = (Button)buttonAdder.findViewById(R.id.bds_resetButton);
	    // Night view gives the reset button a fixed background color.
	    if (AppSettings.isNightViewSelected(context)) {
			b.setBackgroundDrawable(new ColorDrawable(-9408400));
	    }
		// The footer holding the reset button is added as a view that cannot be selected.
		list.addFooterView(buttonAdder, null, false);
	
	    builder.setView(list);
	    builder.setTitle(titleId);
	    
	    // The collections are created fresh on each call, and the callback fills them before the
	    // rows are built from them.
	    this.items = new ArrayList<SelectionItem>();
	    selectedKeys = new ArrayList<String>();
	    orderedKeys = new ArrayList<String>();
	    labelsToKeys = new LinkedHashMap<String, String>();
	    
	    callback.collectOptions(selectedKeys, orderedKeys, labelsToKeys);
	    populateItems(items, false);
	    
	    final ItemSelectorAdapter adapter = new ItemSelectorAdapter(context, hierarchical, exclusive);
	    adapter.setRows(items);
	    list.setAdapter(adapter);
	    
	    b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reset clears selectedKeys and orderedKeys but keeps labelsToKeys. populateItems
				// then rebuilds every option from that map with its default check state, and the
				// new list replaces the adapter's rows.
				selectedKeys = new ArrayList<String>();
			    orderedKeys = new ArrayList<String>();
			    items = new ArrayList<SelectionItem>();
				populateItems(items, true);
				adapter.setRows(items);
			}
		});
	    
	    builder.setNegativeButton(android.R.string.cancel, noOpListener);
	    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads the adapter's rows so that reordering and check changes made in the list
				// are included.
				ArrayList<SelectionItem> items = adapter.getRows();
				ArrayList<String> result = new ArrayList<String>();
				ArrayList<String> selectedLabels = new ArrayList<String>();
				ArrayList<String> allKeys = new ArrayList<String>();
				for (SelectionItem i:items) {
					if (i.isChecked()) {
						result.add(i.getKey());
						selectedLabels.add(i.getLabel());
					}
					allKeys.add(i.getKey());
				}
				// When an empty selection is not allowed, a message is shown and applySelection is
				// not called.
				if (!allowEmpty && result.size() == 0) {
					AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
					builder.setMessage(R.string.noItemsAreChecked).setCancelable(false).setPositiveButton("OK", noOpListener);
					builder.show();
					return;
				}
				dialog.dismiss();
				callback.applySelection(result, selectedLabels, allKeys);
			}
		});
	    builder.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
				builder.setTitle(helpTitleId);
				builder.setMessage(context.getString(helpMessageId)).setCancelable(false).setPositiveButton("OK", noOpListener);
				builder.show();
			}
		});
	    // The dialog is built first so that the show listener can reach its buttons.
	    final AlertDialog dialog = builder.create();
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Replaces the neutral button's click handler once the dialog is shown.
				// AlertDialog would otherwise dismiss the selector when Help is tapped; this way
				// the help message opens on top of it.
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
						builder.setTitle(helpTitleId);
						builder.setMessage(context.getString(helpMessageId)).setCancelable(false).setPositiveButton("OK", noOpListener);
						builder.show();
					}
				});
			}
		});
		dialog.show();
	}
	
	private DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// do nothing
		}
	};
	
	/**
	 * Working state shared by showDialog, the reset button and populateItems. labelsToKeys maps
	 * each option's key to its display text, as filled by collectOptions.
	 */
	ArrayList<SelectionItem> items;
	ArrayList<String> selectedKeys;
	ArrayList<String> orderedKeys;
	LinkedHashMap<String, String> labelsToKeys;
	
	/**
	 * Appends one row per option to result. useDefault is true only for reset, where check states
	 * come from checkedByDefault instead of the saved selection.
	 */
	public void populateItems(ArrayList<SelectionItem> result, boolean useDefault) {
		if (hierarchical) {
			// In hierarchical mode the selected keys come first, checked and in their saved order;
			// keys no longer offered are dropped.
			for (String s: selectedKeys) {
				if (labelsToKeys.containsKey(s)) {
					String value = labelsToKeys.get(s);
					result.add(new SelectionItem(true, s, value, true));
				}
			}
			// Next come options in neither list, checked unless this is a reset with
			// checkedByDefault false. After a reset both lists are empty, so every option is
			// placed here.
			for (String s: labelsToKeys.keySet()) {
				if (selectedKeys.contains(s)) {
					continue;
				}
				if (orderedKeys.contains(s)) {
					continue;
				}
				boolean checked = false;
				if (!useDefault || checkedByDefault) {
					checked = true;
				}
				String value = labelsToKeys.get(s);
				result.add(new SelectionItem(checked, s, value, true));
			}
			// Last come keys from orderedKeys that are not selected, unchecked and in that order.
			for (String s: orderedKeys) {
				if (selectedKeys.contains(s)) {
					continue;
				}
				if (!labelsToKeys.containsKey(s)) {
					continue;
				}
				String value = labelsToKeys.get(s);
				result.add(new SelectionItem(false, s, value, true));
			}
		} else {
			// The flat mode inverts the map to text-to-key and sorts by display text. Two keys
			// with the same text keep only the later key.
			LinkedHashMap<String, String> temp = new LinkedHashMap<String, String>();
			for (String s: labelsToKeys.keySet()) {
				temp.put(labelsToKeys.get(s), s);
			}
			ArrayList<String> sortedValues = new ArrayList<String>();
			sortedValues.addAll(temp.keySet());
			Collections.sort(sortedValues);
			for (String value: sortedValues) {
				String s = temp.get(value);
				boolean checked = false;
				if (useDefault) {
					checked = checkedByDefault;
				} else {
					// Outside a reset, a row is checked exactly when its key is among the selected
					// keys.
					checked = selectedKeys.contains(s);
				}
				String label = labelsToKeys.get(s);
				result.add(new SelectionItem(checked, s, label, true));
			}
		}
	}
	
	/**
	 * collectOptions fills the three empty collections passed by showDialog. applySelection
	 * receives the checked keys, their labels and all keys, each in row order.
	 */
	public interface SelectionCallback {
		public void collectOptions(ArrayList<String> selectedKeys, ArrayList<String> orderedKeys, LinkedHashMap<String, String> labelsToKeys);
		public void applySelection(ArrayList<String> selectedKeys, ArrayList<String> selectedLabels, ArrayList<String> allKeys);
	}
}
