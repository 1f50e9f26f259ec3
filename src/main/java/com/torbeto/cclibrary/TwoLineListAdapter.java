/*
 * Builds the row views for an indented list of ListRow items, each showing a name, optional count
 * or autosort text, and an expand marker. getView inflates a new row for each call and tags it
 * with its position, so the shared click and long-click listeners can pass that position to
 * MainActivity. Rows are tinted while touched and when selected. Dots in the text become tabs
 * before layout; LineWrapListener then rewrites the wrapped text with hard line breaks and
 * restores the dots.
 */
package com.torbeto.cclibrary;

import android.annotation.SuppressLint;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.ArrayList;

public class TwoLineListAdapter extends BaseBookAdapter<ArrayList<ListRow>> {

	private MainActivity activity;
	private double textScale;
	private int levelPadding;
	private boolean showCount;
	private boolean stripPrefix;
	String autosortLabel;

	TwoLineListAdapter(MainActivity activity, boolean stripPrefix) {
		super(activity);
		items = new ArrayList<ListRow>();
		this.activity = activity;
		// Text scale, padding, count flag and label are read once here, so settings changed later
		// only apply to a newly built adapter.
		textScale = AppSettings.getTextSize(activity, 0);
		levelPadding = (int) activity.getResources().getDimension(R.dimen.twoLineLevelPadding);
		showCount = AppSettings.showCountInfoInGroupPane(activity);
		autosortLabel = activity.getString(R.string.autosortBy);
		this.stripPrefix = stripPrefix;
	}

	@Override
	public int getBookCount() {
		return items.size();
	}

	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call builds a fresh row and RowHolder.
		View row = inflater.inflate(R.layout.two_line_list_row, null);
		row.setOnClickListener(clickListener);
		row.setOnLongClickListener(longClickListener);
		RowHolder holder = new RowHolder(row);
		ViewTextSizer.setTextSize(holder.primaryText, textScale);
		ViewTextSizer.setTextSize(holder.tapIndicator, textScale);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			holder.primaryText.addOnLayoutChangeListener(new LineWrapListener(holder.primaryText));
		}
		holder.rowLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View pView, MotionEvent pEvent) {
				switch (pEvent.getAction()) {
				case android.view.MotionEvent.ACTION_DOWN:
					holder.rowLayout.setBackgroundColor(0x6639A9CF);
					break;
				case android.view.MotionEvent.ACTION_CANCEL:
				case android.view.MotionEvent.ACTION_UP:
					// Restores the colour assigned further down in getView, so a selected row
					// returns to its selection tint rather than to transparent.
					holder.rowLayout.setBackgroundColor(holder.backgroundColor);
					break;
				}
				// Returning false leaves the event unconsumed so the row's click and long-click
				// listeners still fire.
				return false;
			}
		});
		row.setTag(R.id.position, Integer.valueOf(position));
		ListRow item = items.get(position);
		String text = item.getName();
		// Every row after the first drops the first row's name length minus one characters,
		// keeping one character of that prefix; e.g. a first row "Fic" turns "Fiction" into
		// "ction".
		if (stripPrefix && (position > 0))
			text = text.substring(items.get(0).getName().length() - 1);
		// A positive count takes precedence over the autosort label; with a detail, "Poe" becomes
		// "Poe [detail, 3 label]", where the label comes from the activity for that count.
		if (showCount && (item.getCount() > 0)) {
			if (item.getDetail() != null)
				text = AppUtils.formatString("%s [%s, %d %s]", new Object[] { text, item.getDetail(), item.getCount(),
						activity.bookCountLabel(item.getCount()) });
			else
				text = AppUtils.formatString("%s [%d %s]",
						new Object[] { text, item.getCount(), activity.bookCountLabel(item.getCount()) });
		} else if (item.getAutosortField() != null)
			text = text + " " + AppUtils.formatString(autosortLabel, new Object[] { item.getAutosortField() });
		// Dots become tabs until layout; LineWrapListener turns them back into dots
		String t = text.replace(".", "\t");
		// Indent grows one step per level and starts at one step; with levelPadding 10, a level-2
		// row gets 30 pixels.
		holder.primaryText.setPadding(levelPadding + levelPadding * item.getLevel(), 0, 0, 0);
		holder.primaryText.setText(t);
		if (item.isExpandable())
			holder.tapIndicator.setText("<");
		else
			holder.tapIndicator.setText("");
		// The chosen colour is kept in the holder for the touch listener to restore after a press.
		if (item.isSelected()) {
			holder.backgroundColor = 0x66DEA221;
			holder.rowLayout.setBackgroundColor(holder.backgroundColor);
		} else {
			holder.backgroundColor = 0;
			holder.rowLayout.setBackgroundColor(0);		
		}
		return row;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The position comes from the tag set in getView.
			activity.onTwoLineItemClick((int) view.getTag(R.id.position));
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			activity.onTwoLineItemLongClick((int) view.getTag(R.id.position));
			// Returning true consumes the long press so no click follows it.
			return true;
		}
	};

	@SuppressLint("NewApi")
	class LineWrapListener implements View.OnLayoutChangeListener {
		TextView textView;

		public LineWrapListener(TextView textView) {
			this.textView = textView;
		}

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
				int oldRight, int oldBottom) {
			// After the rewrite below the text holds no tabs, so the layout pass triggered by
			// setText stops here instead of looping.
			if (!textView.getText().toString().contains("\t"))
				return;
			String[] lines = new String[textView.getLineCount()];
			for (int line = 0; line < textView.getLineCount(); line++) {
				int lineStart = textView.getLayout().getLineStart(line);
				int lineEnd = textView.getLayout().getLineEnd(line);
				// Each laid-out line is cut at the wrap points found while dots were tabs, then
				// the tabs are turned back into dots.
				lines[line] = textView.getText().subSequence(lineStart, lineEnd).toString().replace("\t", ".");
			}
			textView.setText(TextUtils.join("\n", lines));
		}
	}

	class RowHolder {

		LinearLayout rowLayout;
		TextView primaryText;
		TextView tapIndicator;
		int backgroundColor;

		RowHolder(View row) {
			rowLayout = (LinearLayout) row.findViewById(R.id.tlLayout);
			primaryText = (TextView) row.findViewById(R.id.rowText1);
			tapIndicator = (TextView) row.findViewById(R.id.tlRowTapIndicator);
			// The holder is also stored on the row under its own tag key.
			row.setTag(R.id.holder, this);
		}
	}

}
