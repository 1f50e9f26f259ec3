package com.torbeto.cclibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Preferences;
import com.torbeto.cclibrary.LocalData.StorageFolderChooser;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.SafHelper;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The book formats and folders dialog: the user checks the formats the device accepts from
 * calibre and picks the storage folder, the default one or one for a single format. A folder is
 * picked with the storage access framework chooser; the result comes back to the Preferences
 * activity, whose StorageFolderChooser moves the books, after which refresh shows the new folder.
 */
public class FormatSelectorDialog {

	private static final String DEFAULT_FOLDER_EXTENSION = "extension_not_specified";

	private final ArrayList<String> extensions = new ArrayList<String>();
	private final HashSet<String> selected = new HashSet<String>();
	private FormatAdapter adapter;

	public void show(final Activity activity) {
		// the selected formats first, in their order, then the others the device knows
		extensions.clear();
		selected.clear();
		for (String ext : AppSettings.getSelectedExtensions(activity)) {
			if (!extensions.contains(ext)) {
				extensions.add(ext);
				selected.add(ext);
			}
		}
		for (String ext : AppSettings.getAllExtensions(activity)) {
			if (!extensions.contains(ext))
				extensions.add(ext);
		}

		ListView list = new ListView(activity);
		adapter = new FormatAdapter(activity);
		list.setAdapter(adapter);

		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
		builder.setTitle(R.string.bookFormatsAndFoldersTitle);
		builder.setView(list);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<String> result = new ArrayList<String>();
				for (String ext : extensions) {
					if (selected.contains(ext))
						result.add(ext);
				}
				AppSettings.setSelectedExtensions(activity, result);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}

	/**
	 * Show the folders again, after a folder has changed.
	 */
	public void refresh(Activity activity) {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	private void chooseFolder(Activity activity, String ext) {
		if (activity instanceof Preferences)
			((Preferences) activity).storageFolderChooser = new StorageFolderChooser(activity, ext);
		SafHelper.startTreeChooser(activity, ext);
	}

	/**
	 * Row 0 is the default folder; each other row is a format with its check box and its folder.
	 */
	private class FormatAdapter extends BaseAdapter {
		private final Activity activity;

		FormatAdapter(Activity activity) {
			this.activity = activity;
		}

		@Override
		public int getCount() {
			return extensions.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position == 0 ? DEFAULT_FOLDER_EXTENSION : extensions.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				int pad = (int) (8 * activity.getResources().getDisplayMetrics().density);
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.VERTICAL);
				row.setPadding(pad, pad, pad, pad);
				CheckBox checkBox = new CheckBox(activity);
				row.addView(checkBox);
				TextView title = new TextView(activity);
				row.addView(title);
				TextView folder = new TextView(activity);
				folder.setPadding(pad, 0, 0, 0);
				row.addView(folder);
			}
			CheckBox checkBox = (CheckBox) row.getChildAt(0);
			TextView title = (TextView) row.getChildAt(1);
			TextView folder = (TextView) row.getChildAt(2);
			final String ext = (String) getItem(position);

			if (position == 0) {
				checkBox.setVisibility(View.GONE);
				title.setVisibility(View.VISIBLE);
				title.setText(R.string.defaultStorageFolder);
				folder.setText(FileManager.getStorageFolder(activity));
			} else {
				checkBox.setVisibility(View.VISIBLE);
				title.setVisibility(View.GONE);
				checkBox.setText(ext);
				checkBox.setChecked(selected.contains(ext));
				checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (((CheckBox) v).isChecked())
							selected.add(ext);
						else
							selected.remove(ext);
					}
				});
				if (FileManager.hasNoCustomFolder(activity, ext))
					folder.setText(R.string.formatUsesDefaultFolder);
				else
					folder.setText(FileManager.getFolderFor(activity, ext));
			}
			// tapping the folder picks a new one
			folder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseFolder(activity, ext);
				}
			});
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseFolder(activity, ext);
				}
			});
			return row;
		}
	}
}
