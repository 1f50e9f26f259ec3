/*
 * Opens the item selector dialog in which the user picks which groups, from tags, series and
 * custom columns, become hierarchical groups, and saves that pick. showHierarchicalGroupsDialog
 * stops with a toast when no library information is stored. Otherwise HierarchicalGroupsCallback
 * offers the options through collectOptions and receives the checked keys through applySelection.
 * The keys are stored, and database changes reapplied, only when the set of keys has changed.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.Collation;
import com.torbeto.cclibrary.MainActivityHelpers.ItemSelectorDialog.SelectionCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HierarchicalGroupsDialogHelper {
	public static void showHierarchicalGroupsDialog(Context context) {
		LinkedHashMap<String, String> columnData = AppSettings.getLibraryInformation(context);
		// With no stored library information there are no column definitions to offer, so the user
		// is told to connect first and no dialog opens.
		if (columnData.size() == 0) {
			Toast.makeText(context, R.string.mustConnectBeforeColumnsMessage, Toast.LENGTH_LONG).show();
			return;
		}
		ItemSelectorDialog dialog = new ItemSelectorDialog();
		// Arguments: not reorderable, not exclusive, an empty selection allowed, and unchecked by
		// default after a reset.
		dialog.showDialog(context, new HierarchicalGroupsCallback(context), false, false, true, false, 
			R.string.hierarchicalGroupsTitle, R.string.hierarchicalGroupsTitle, R.string.hierarchicalGroupsDialogHelp);
	}
	
	private static class HierarchicalGroupsCallback implements SelectionCallback {
		private Context context;
		public HierarchicalGroupsCallback(Context context) {
			this.context = context;
		}
		
		/**
		 * Any failure, including a value that is not an object, yields an empty object, so the
		 * caller can still read from it with defaults.
		 */
		private JSONObject getObjectOrEmpty(String key, JSONObject source) {
			JSONObject result = null;
			try {
				result = source.getJSONObject(key);
			} catch (Throwable e) {
				result = new JSONObject();
			}
			return result;
		}
		
		@Override
		public void collectOptions(ArrayList<String> selectedKeys, ArrayList<String> orderedKeys, LinkedHashMap<String, String> labelsToKeys) {
			// Only groups already chosen in the groups-to-show setting can be offered as
			// hierarchical groups.
			Set<String> selections = new HashSet<String>(AppSettings.getSelectedGroupsToShow(context));
			LinkedHashMap<String, String> allLabelsToKeys = new LinkedHashMap<String, String>();
			if (selections.contains("tags")) {
				allLabelsToKeys.put(context.getString(R.string.tagPlural) + " (tags)", "tags");
			}
			if (selections.contains("series")) {
				allLabelsToKeys.put(context.getString(R.string.seriesPlural) + " (series)", "series");
			}
			LinkedHashMap<String, String> columnData = AppSettings.getLibraryInformation(context);
			for (String key: columnData.keySet()) {
				// Entries whose key starts with "*" are skipped and never parsed as column
				// configuration.
				if (key.startsWith("*")) {
					continue;
				}
				try {
					JSONObject allColumnsConfig = new JSONObject(columnData.get(key));
					Iterator<String>lkeys = allColumnsConfig.keys();
					while (lkeys.hasNext()) {
						String dataSource = lkeys.next();
						JSONObject columnMetadata = getObjectOrEmpty(dataSource, allColumnsConfig);
						// The display name falls back to the library entry's key when the column
						// has no "name".
						String label = columnMetadata.optString("name", key);
						// getBoolean throws when "is_custom" is missing, including on the empty
						// fallback object. The catch below then logs it and skips the rest of that
						// library entry's columns.
						if (columnMetadata.getBoolean("is_custom")) {
							String datatype = columnMetadata.optString("datatype", "unknown");
							// Only columns of the text, enumeration and composite types that are
							// also in the groups-to-show setting become options, labelled as "Name
							// (key)".
							if (datatype.equals("text") || datatype.equals("enumeration") || datatype.equals("composite")) {
								if (selections.contains(dataSource)) {
									allLabelsToKeys.put(label + " (" + dataSource + ")", dataSource);
								}
							}
						}
					}
				} catch (JSONException e) {
					AppUtils.logDebugException("JSON Exception in loadItemSelectorDialogArrays", e);
				}
			}
			ArrayList<String> selectedKeyList = AppSettings.getHierarchicalGroups(context);
			for (String t: selectedKeyList) {
				selectedKeys.add(t);
		    }
			ArrayList<String> sortedKeys = new ArrayList<String>();
			sortedKeys.addAll(allLabelsToKeys.keySet());
			// Options are ordered by their display label using Collation. labelsToKeys is filled
			// the other way round, mapping each data key to its label, and orderedKeys receives
			// the keys in that sorted order.
			Collation.sort(sortedKeys);
			for (String key: sortedKeys) {
				labelsToKeys.put(allLabelsToKeys.get(key), key);
				orderedKeys.add(allLabelsToKeys.get(key));
			}
		}
		
		@Override
		public void applySelection(ArrayList<String> selectedKeys, ArrayList<String> selectedLabels, ArrayList<String> allKeys) {
			// if the current set of groups and the new set of groups have the same contents, no need to do anything
			if (!AppSettings.getHierarchicalGroupsSet(context).equals(new HashSet<String>(selectedKeys))) {
				AppSettings.setHierarchicalGroups(context, selectedKeys);
				SettingsDialogs.applyDatabaseChanges(context, true, false);
			}
		}
	}
}
