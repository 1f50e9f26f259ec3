/*
 * Fills the reader-choice list with one row per OptionItem, showing its icon and label. Rows are
 * recycled through a ViewHolder stored on each row under R.id.holder. Every row shares one click
 * listener, which finds its item through the position stored under R.id.position. getView rewrites
 * that position each time it binds a row.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.ccdemo.R;

/**
 * Adapter for the reader-choice dialog. Clicking a row opens the book with that reader. If the dialog's
 * checkbox is ticked, it saves that reader as the default for the checkbox's extension. Then it
 * closes the dialog.
 */
public class ReaderOptionsAdapter extends BaseAdapter {

	// classes for my list
	public static class OptionItem {
		private String label;
		private Drawable icon;
		private Intent intent;
		private String tag;

		public OptionItem(String label, Drawable icon, Intent intent, String tag) {
			this.label = label;
			this.icon = icon;
			this.intent = intent;
			this.tag = tag;
		}
		
		/**
		 * Uses the package of the explicit component when the intent names one, otherwise the
		 * package set on the intent; this is the value saved as the default reader.
		 */
		public String getPackageName() {
			if (intent.getComponent() != null)
				return intent.getComponent().getPackageName();
			else
				return intent.getPackage();
		}

		public Intent getIntent() {
			return intent;
		}

		public String getTag() {
			return tag;
		}
	}


	/**
	 * Caches the row's two child views and stores itself on the row, so recycled rows skip the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		ImageView iconView;
		TextView labelView;
		ViewHolder(View row) {
			iconView = (ImageView) row.findViewById(R.id.image);
			labelView = (TextView) row.findViewById(R.id.text);
			row.setTag(R.id.holder, this);
		}
	}

	private Dialog dialog;
	private String sourceKey;
	private LayoutInflater inflater;
	private Context context;
	private OptionItem[] items;

	/**
	 * The context comes from the dialog, so inflation and the click actions use the dialog's
	 * context; sourceKey is passed unchanged to FileManager.openWithReader.
	 */
	ReaderOptionsAdapter(Dialog dialog, OptionItem[] items, String sourceKey) {
		this.dialog = dialog;
		this.context = dialog.getContext();
		inflater = LayoutInflater.from(context);
		this.items = items;
		this.sourceKey = sourceKey;
	}

	@Override
	public int getCount() {
		return (items.length);
	}

	@Override
	public Object getItem(int position) {
		return (items[position]);
	}

	/**
	 * A single listener serves every row; the row's R.id.position tag is the only link from the
	 * clicked view back to its OptionItem.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.position);
			// open the book with the chosen reader
			FileManager.openWithReader(context, items[position], sourceKey);
			// check if default is needed
			CheckBox box = (CheckBox) dialog.findViewById(R.id.checkbox);
			AppUtils.setSwitchTextColor(context, box);
			// The extension used as the settings key is read from the checkbox's R.id.extension
			// tag, not from the chosen item.
			if (box.isChecked()) {
				AppSettings.setDefaultReader(v.getContext(),
						(String) box.getTag(R.id.extension),
						items[position].getPackageName());
			}
			dialog.dismiss();
		}
	};

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only freshly inflated rows need the listener and holder attached; a recycled row already
		// carries both.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.reader_options_row, null);
			convertView.setOnClickListener(clickListener);
			holder = new ViewHolder(convertView);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.holder);
		}
		// The position must be reset on every call because a recycled row may last have shown a
		// different item.
		convertView.setTag(R.id.position, position);

		holder.iconView.setImageDrawable(items[position].icon);
		holder.labelView.setText(items[position].label);

		return convertView;
	}

	@Override
	public long getItemId(int position) {
		return (position);
	}

}
