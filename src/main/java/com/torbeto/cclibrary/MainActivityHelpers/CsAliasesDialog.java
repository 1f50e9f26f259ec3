/*
 * Shows a dialog that lists each content server stored in the alias settings, with an edit box
 * holding its current alias, and saves the edited aliases when OK is pressed. The names and edit
 * boxes are kept in two parallel lists, so the OK handler can pair each box with its server by
 * index. Cancel closes the dialog without writing anything.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets the user edit the names shown for the content servers found on the network. Each server
 * name found so far is listed with its alias; an empty alias shows the server's own name again.
 */
public class CsAliasesDialog {

	public void show(final Context context) {
		final LinkedHashMap<String, String> aliases = AppSettings.getCsAliases(context);
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<EditText> edits = new ArrayList<EditText>();

		// The padding is 16 dp converted to pixels; at density 2.0 this gives 32 px at the sides
		// and 16 px at the top.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad / 2, pad, 0);
		// With no servers stored, a note is shown instead, and OK then saves an empty map.
		if (aliases.size() == 0) {
			TextView empty = new TextView(context);
			empty.setText(R.string.csAliasesNoServersFound);
			layout.addView(empty);
		}
		// The map keeps insertion order, so the rows appear in stored order, and index i in names
		// matches index i in edits.
		for (Map.Entry<String, String> e : aliases.entrySet()) {
			TextView name = new TextView(context);
			name.setText(e.getKey());
			layout.addView(name);
			EditText alias = new EditText(context);
			alias.setSingleLine(true);
			alias.setText(e.getValue());
			layout.addView(alias);
			names.add(e.getKey());
			edits.add(alias);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(layout);

		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setTitle(R.string.csAliasesTitle);
		builder.setView(scroll);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
				// The result map is built afresh from every listed server, so each server keeps an
				// entry even when its box was left untouched.
				for (int i = 0; i < names.size(); i++) {
					String alias = edits.get(i).getText().toString().trim();
					// A blank or all-space box stores the server's own name as its alias.
					result.put(names.get(i), alias.length() == 0 ? names.get(i) : alias);
				}
				AppSettings.setCsAliases(context, result);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
}
