/*
 * Lets the user choose which fields appear in one of four booklist positions, picked by a
 * preference string id passed as mapTag. The inner source builds the choices from an empty-line
 * entry, four fixed date fields and the columns listed in the stored library information JSON,
 * sorts them by display text, and preselects the keys already saved under that preference. On
 * apply it saves the checked keys with their labels, taken from keyLabels, which collectOptions
 * fills, so collectOptions must run before applySelection. Nothing is offered until library
 * information has been stored.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookFields;
import com.torbeto.cclibrary.LocalData.book.Collation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayOnBooklistDialog {

    /**
     * mapTag picks the dialog title and is also the preference id the selection is read from and
     * saved under.
     */
    public static void showDisplayOnBooklistDialog(Context context, int mapTag) {
        LinkedHashMap<String, String> libraries = AppSettings.getLibraryInformation(context);

        // With no stored library information there are no columns to list, so the user is told to
        // connect first.
        if (libraries.size() == 0) {
            Toast.makeText(context, R.string.mustConnectBeforeColumnsMessage, Toast.LENGTH_LONG).show();
            return;
        }

        int stringRes;
        switch (mapTag) {
            case R.string.pref_displayOnBooklistTop:
                stringRes = R.string.displayOnBooklistTopTitle;
                break;
            case R.string.pref_displayOnBooklistMidLeft:
                stringRes = R.string.displayOnBooklistMidLeftTitle;
                break;
            case R.string.pref_displayOnBooklistMidRight:
                stringRes = R.string.displayOnBooklistMidRightTitle;
                break;
            case R.string.pref_displayOnBooklistBottom:
                stringRes = R.string.displayOnBooklistBottomTitle;
                break;
            // An unknown tag gets an error title, but the source still reads and saves under that
            // tag.
            default:
                stringRes = R.string.error;
        }
        new ItemSelectorDialog().showDialog(context,
                new DisplayOnBooklistSource(context, mapTag), true, false, true, false,
                stringRes,
                stringRes,
                R.string.displayOnBookListDialogHelp);
    }

    private static class DisplayOnBooklistSource implements ItemSelectorDialog.SelectionCallback {

        private Context context;
        private int prefId;
        /**
         * Internal key to label, filled while the options are collected and read when saving;
         * empty_line maps to an empty label.
         */
        private HashMap<String,String> keyLabels;

        public DisplayOnBooklistSource(Context context, int prefId) {
            super();
            this.context = context;
            this.prefId = prefId;
            keyLabels = new HashMap<String, String>();
        }

        /**
         * Falls back to an empty object when the node is missing or not an object, so optString
         * below returns its default instead of throwing.
         */
        private JSONObject optObject(String name, JSONObject source) {
            JSONObject result;
            try {
                result = source.getJSONObject(name);
            } catch (Throwable t) {
                result = new JSONObject();
            }
            return result;
        }

        @Override
        public void collectOptions(ArrayList<String> currentSelection, ArrayList<String> keys,
                LinkedHashMap<String, String> items) {

            LinkedHashMap<String, String> libraries = AppSettings.getLibraryInformation(context);
            LinkedHashMap<String,String> sortedToLabelMap = new LinkedHashMap<String, String>();

            HashSet<String> loadedFields = BookFields.keys();

            String label;
            String key;

            // Each map key is "label (key)" so the sort runs on what the user sees and two fields
            // sharing a label stay distinct; the value is the internal key.
            label = "<" + context.getString(R.string.emptyLine) +">";
            sortedToLabelMap.put(label + " (empty_line)", "empty_line");
            keyLabels.put("empty_line", "");

            key = context.getString(R.string.internalKeyDateReadCC);
            label = context.getString(R.string.dateRead);
            sortedToLabelMap.put(label + " (" + key + ")", key);
            keyLabels.put(key, label);

            key = context.getString(R.string.internalKeyDateAddedToCC);
            label = context.getString(R.string.dateAddedToCC);
            sortedToLabelMap.put(label + " (" + key + ")", key);
            keyLabels.put(key, label);

            key = context.getString(R.string.internalKeyDateUpdatedCC);
            label = context.getString(R.string.dateUpdated);
            sortedToLabelMap.put(label + " (" + key + ")", key);
            keyLabels.put(key, label);

            key = context.getString(R.string.internalKeyDateAccessedCC);
            label = context.getString(R.string.dateAccessedCC);
            sortedToLabelMap.put(label + " (" + key + ")", key);
            keyLabels.put(key, label);

            // Ids starting with * are skipped; every other value is parsed as a JSON object whose
            // keys are column names.
            for (String id : libraries.keySet()) {
                if (id.startsWith("*")) {
                    continue;
                }
                try {
                    JSONObject customColumns = new JSONObject(libraries.get(id));
                    Iterator<String> nodes = customColumns.keys();
                    while (nodes.hasNext()) {
                        String node = nodes.next();
                        JSONObject details = optObject(node, customColumns);
                        // A column without a name is labelled with the library id; formats always
                        // gets the localized singular label.
                        String name = details.optString("name",id);
                        if (node.equals("formats")) {
                            name = context.getString(R.string.formatSingular);
                        }
                        // getBoolean throws when is_custom is absent; the catch below then skips
                        // the remaining columns of that library.
                        boolean isCustom = details.getBoolean("is_custom");
                        // timestamp and sort are renamed before the BookFields check, so the check
                        // and the stored key use date and title_sort.
                        if (node.equals("timestamp")) {
                            node = "date";
                        }
                        if (node.equals("sort")) {
                            node = "title_sort";
                        }
                        // Custom columns are always offered; built-in ones only when
                        // BookFields.keys() contains them.
                        if (isCustom || loadedFields.contains(node)) {
                            sortedToLabelMap.put(name + " (" + node + ")", node);
                            keyLabels.put(node, name);
                        }
                    }
                } catch (JSONException je) {
                    AppUtils.logException("JSON Exception in loadItemSelectorDialogArrays", je);
                }
            }

            // The keys saved for this position, in their stored order, become the preselection.
            LinkedHashMap<String, String> menuItems = AppSettings.getMapPreference(context, prefId);
            for (String key2 : menuItems.keySet()) {
                currentSelection.add(key2);
            }

            ArrayList<String> keysList = new ArrayList<String>();
            keysList.addAll(sortedToLabelMap.keySet());
            // Sorting the display strings with Collation fixes the list order; items then maps
            // each internal key to its display text and keys holds the internal keys in the same
            // order.
            Collation.sort(keysList);

            for (String key2 : keysList) {
                items.put(sortedToLabelMap.get(key2), key2);
                keys.add(sortedToLabelMap.get(key2));
            }
        }

        @Override
        public void applySelection(ArrayList<String> checkedItems, ArrayList<String> keys, ArrayList<String> initialSelection) {
            // LinkedHashMap keeps the checked order, so it becomes the saved order; a checked key
            // not collected in this session is saved with a null label.
            LinkedHashMap<String,String> map = new LinkedHashMap<String, String>();
            for (String key : checkedItems) {
                map.put(key, keyLabels.get(key));
            }
            AppSettings.setMapPreference(context, map, prefId);
        }
    }
}
