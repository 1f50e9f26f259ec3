/*
 * Builds the rows of the main book list in two passes. getView inflates a left- or right-aligned
 * row once per recycled view, keeps its widgets in a RowHolder tagged on that view, fills three
 * lines from the database's sort keys, clears the rest and calls loadCover. A CoverLoadTask reads
 * the thumbnail off the UI thread, then sets the cover and calls bindRow, which fills all text
 * from the book's metadata. Task and row are matched through holder.position. Most display
 * settings are read once, in the constructor.
 */
package com.torbeto.cclibrary;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.LocalData.book.BookMetadata;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.LocalData.book.SortRules;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Adapter for the book list in the main activity
 * 
 * @see MainActivity
 */
public class BookListAdapter extends BookAdapterBase {
    /**
     * Static, so every adapter instance shares it; it is created on first construction as a single
     * fully transparent pixel.
     */
    private static Bitmap placeholderBitmap;

    /**
     * Title size comes from getTextSize index 0 and body size from index 1; RowHolder applies them
     * when a row is first inflated.
     */
    private double titleTextSize;
    private double bodyTextSize;
    /**
     * Used as both width and height of the cover view, so covers sit in a square box.
     */
    private int coverSize;
    private boolean showReadIcon, topGravity;
    private String calibreDateFormat, dateFormat; // formats for the Calibre date and publication date fields.
    /**
     * bindRow adds a date line only when the current primary sort key is in this set.
     */
    private HashSet<String> enabledDateKeys; // list of sort keys whose date to display.

    // fields shown in the custom text boxes of each row.
    private LinkedHashMap<String, String> topFields, bottomFields, midRightFields, midLeftFields;
    /**
     * Despite the names, these flags make buildFieldText put each field's header name before its
     * value.
     */
    private boolean topWrapLines, bottomWrapLines, midLeftWrapLines, midRightWrapLines;
    /**
     * When true, a field whose formatted value is empty still takes its own line in the box.
     */
    private boolean topShowEmpty, bottomShowEmpty, midLeftShowEmpty, midRightShowEmpty;
    private boolean rightAligned;

    /**
     * Constructor
     * @param activity A callback to the calling activity.
     */
    BookListAdapter(MainActivity activity) {
        // The list starts empty rather than null, so getCount returns 0 until setItems supplies
        // books.
        super(activity);
        items = new BookList();
        sortMode = DisplayMode.AUTHOR;

        // Checked so the shared pixel bitmap is created once, not once per adapter.
        if (placeholderBitmap == null)
            placeholderBitmap = Bitmap.createBitmap(new int[] {0}, 1, 1, Bitmap.Config.ARGB_8888); // 1x1 bitmap.

        // preference values
        titleTextSize = AppSettings.getTextSize(activity, 0);
        bodyTextSize = AppSettings.getTextSize(activity, 1);
        coverSize = AppSettings.getThumbnailSizeList(activity);
        showReadIcon = AppSettings.showMarkedReadInformation(activity);
        calibreDateFormat = AppSettings.getTimestampFormat(activity);
        dateFormat = AppSettings.getPubdateFormat(activity);
        // Copied into a HashSet because bindRow only needs contains lookups on it.
        enabledDateKeys = new HashSet<>(AppSettings.getAllSortsToShowOnBooklist(activity));

        // custom column lists.
        topFields = AppSettings.getMapPreference(activity, R.string.pref_displayOnBooklistTop);
        midLeftFields = AppSettings.getMapPreference(activity, R.string.pref_displayOnBooklistMidLeft);
        midRightFields = AppSettings.getMapPreference(activity, R.string.pref_displayOnBooklistMidRight);
        bottomFields = AppSettings.getMapPreference(activity, R.string.pref_displayOnBooklistBottom);
        // Each flag is passed to buildFieldText as wrapLines for the matching box.
        topWrapLines = AppSettings.displayOnBooklistTopShowNames(activity);
        midLeftWrapLines = AppSettings.displayOnBooklistMidLeftShowNames(activity);
        midRightWrapLines = AppSettings.displayOnBooklistMidRightShowNames(activity);
        bottomWrapLines = AppSettings.displayOnBooklistBottomShowNames(activity);
        // Each flag is passed to buildFieldText as addWhenEmpty for the matching box.
        topShowEmpty = AppSettings.displayOnBookListShowEmptyTop(activity);
        midLeftShowEmpty = AppSettings.displayOnBookListShowEmptyMidLeft(activity);
        midRightShowEmpty = AppSettings.displayOnBookListShowEmptyMidRight(activity);
        bottomShowEmpty = AppSettings.displayOnBookListShowEmptyBottom(activity);

        // align the cover to the top of the row.
        topGravity = AppSettings.alignCoverAtTopInBookList(activity);

        // choose the right- or left-aligned row layout.
        rightAligned = AppSettings.moveThumbnailsToRightInBooklist(context);
    }

    /**
     * Counts every book in the list, the same number getCount returns.
     */
    @Override
    public int getBookCount() {
        return items.size();
    }

    /**
     * Returns at once with cheap text; the cover and full metadata are filled later by the
     * CoverLoadTask that loadCover starts.
     */
    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // A new view gets its listeners and RowHolder only here; a recycled view already carries
        // both.
        if (convertView == null){
            if (rightAligned)
                convertView = inflater.inflate(R.layout.book_list_row_right, null);
            else
                convertView = inflater.inflate(R.layout.book_list_row_left, null);

            convertView.setOnClickListener(clickListener);
            convertView.setOnLongClickListener(longClickListener);

            // The RowHolder constructor stores itself under R.id.holder, which the else branch
            // reads back.
            holder = new RowHolder(convertView);
        } else {
            holder = (RowHolder) convertView.getTag(R.id.holder);
        }

        // Must be set before loadCover: a task started for this row's previous item then sees a
        // different position and drops its bitmap. The R.id.position tag is what the click
        // handlers read to find the book.
        holder.position = position;
        convertView.setTag(R.id.position, position);

        // dump any existing drawable.
        Drawable oldDrawable = holder.coverView.getDrawable();
        // A recycled view may still show the previous book's cover; that bitmap is recycled and
        // detached at once so the view never draws a recycled bitmap.
        if (oldDrawable != null && oldDrawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) oldDrawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
                holder.coverView.setImageBitmap(null);
            }
        }

        // Sort keys are looked up by primary key; a null result means none were found.
        String pattern[] = BookDatabase.peekInstance().getSortKeys(items.get(position).getPrimaryKey());

        if (pattern != null) {
            // Both modes show the same three keys in a different order; bindRow later overwrites
            // these lines with the book's own metadata.
            switch (sortMode) {
            case AUTHOR:
                holder.secondaryText.setText(pattern[0]);
                holder.primaryText.setText(pattern[1]);
                holder.tertiaryText.setText(pattern[2]);
                break;

            case TITLE:
                holder.primaryText.setText(pattern[0]);
                holder.secondaryText.setText(pattern[2]);
                holder.tertiaryText.setText(pattern[1]);
                break;
            default:
                break;
            }
        } else {
            // Cleared so a recycled row does not keep the previous book's text.
            holder.primaryText.setText(null);
            holder.secondaryText.setText(null);
            holder.tertiaryText.setText(null);
        }

        // These views are only filled by bindRow, so they stay blank until the cover task
        // finishes.
        holder.quaternaryText.setText(null);
        holder.readText.setText(null);
        holder.readIcon.setImageDrawable(null);
        holder.topTextView.setText(null);
        holder.bottomTextView.setText(null);
        holder.midLeftTextView.setText(null);
        holder.midRightTextView.setText(null);

        // load the cover on a background thread.
        loadCover(holder);

        return convertView;
    }

    /**
     * Null or empty text hides the view without clearing it; any non-empty text makes it visible
     * again.
     */
    private void setTextOrHide(String text, TextView view) {
        if (text != null && text.length() > 0) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the data to the widgets.
     * @param holder The holder of the row.
     * @param book The data.
     */
    private void bindRow(RowHolder holder, BookMetadata book){
        String dateValue = null;
        String dateText = null;
        // This local shadows the dateFormat field: dates relative to this app use this resource
        // pattern, while the published date and buildFieldText use the field's preference pattern.
        String dateFormat = activity.getString(R.string.dateBookListFormat);
        // The date shown depends on the current primary sort; a sort key not in enabledDateKeys
        // gives no date line.
        String primarySortKey = SortRules.getInstance().getPrimarySortKey(activity);

        // check if date is enabled.
        if (enabledDateKeys.contains(primarySortKey)) {
            // determine primary date on-the-fly.
            if (primarySortKey.equals(activity.getString(R.string.internalKeyDatePublished))) {
                dateValue = BookMetadata.formatDateWithPattern(book.getPubdate(), this.dateFormat);
                dateText = activity.getString(R.string.publicationDate);
            } else if (primarySortKey.equals(activity.getString(R.string.internalKeyDateUpdatedCC))) {
                dateValue = book.formatDate(activity, book.getDateChanged(), dateFormat);
                dateText = activity.getString(R.string.dateUpdated);
            } else if (primarySortKey.equals(activity.getString(R.string.internalKeyDateAddedToCC))) {
                dateValue = book.formatDate(activity, book.getDateAddedToCc(), dateFormat);
                dateText = activity.getString(R.string.dateAddedToCC);
            } else if (primarySortKey.equals(activity.getString(R.string.internalKeyDateReadCC))) {
                dateValue = book.formatDate(activity, book.getLastReadDate(), dateFormat);
                dateText = activity.getString(R.string.dateRead);
            } else if (primarySortKey.equals(activity.getString(R.string.internalKeyDateCalibre))) {
                dateValue = BookMetadata.formatDateWithPattern(book.getTimestamp(), this.calibreDateFormat);
                dateText = activity.getString(R.string.dateCalibre);
            } else if (primarySortKey.equals(activity.getString(R.string.internalKeyDateAccessedCC))) {
                dateValue = book.formatDate(activity, book.getDateAccessed(), dateFormat);
                dateText = activity.getString(R.string.dateAccessedCC);
            } else { // custom column.
                // Only a key starting with "#" is read as a custom column; any other key leaves
                // dateValue null, so no date line appears.
                dateText = SortRules.getInstance().getPrimarySortKey(activity);
                if (dateText.startsWith("#")) {
                    Spanned date = book.getCustomColumnSpanned(activity,dateText);
                    if (date != null)
                        dateValue = date.toString();
                }
            }
        }

        // A label "X" with value "Y" becomes "X: Y"; a null or empty value gives "", which
        // setTextOrHide then hides.
        if (dateValue != null && dateValue.length() > 0) {
            dateText = AppUtils.formatString("%s: %s", new Object[] {dateText, dateValue});
        } else {
            dateText = "";
        }

        String seriesText = book.getSeriesDisplay();

        // In AUTHOR mode authors lead and series goes third; in TITLE mode series moves to the
        // second line. The author length limit is read from settings on every bind.
        switch (sortMode) {
        case AUTHOR:
            holder.primaryText.setText(book.getAuthorsDisplay(AppSettings.getMaxBookListAuthorLength(activity)));
            holder.secondaryText.setText(book.getTitle());
            setTextOrHide(seriesText, holder.tertiaryText);
            setTextOrHide(dateText, holder.quaternaryText);
            break;

        case TITLE:
            holder.primaryText.setText(book.getTitle());
            setTextOrHide(seriesText, holder.secondaryText);
            holder.tertiaryText.setText(book.getAuthorsDisplay(AppSettings.getMaxBookListAuthorLength(activity)));
            setTextOrHide(dateText, holder.quaternaryText);
            break;
        default:
            break;
        }

        // update Read Status if Read icon is enabled.
        Boolean readStatus = book.getIsRead();
        // A null read status or a disabled icon clears both views; read and unread show the same
        // label and differ only in the tick or cross.
        if (showReadIcon && readStatus != null) {
            if (readStatus) {
                holder.readIcon.setImageResource(R.drawable.ic_tick);
                holder.readText.setText(R.string.readPastTense);
            } else {
                holder.readIcon.setImageResource(R.drawable.ic_cross);
                holder.readText.setText(R.string.readPastTense);
            }
        } else {
            holder.readIcon.setImageDrawable(null);
            holder.readText.setText("");
        }

        // handle custom columns lines.
        { // top
            String text;
            // With no fields configured the box is hidden without building text.
            if (topFields.size() > 0) {
                text = buildFieldText(topFields, topWrapLines, topShowEmpty, book);
                // allowHiding is true, so a box whose fields all come out empty is hidden too.
                setFieldText(topFields, text, true, holder.topTextView, R.string.pref_displayOnBookListTopMaxLines);
            } else {
                holder.topTextView.setVisibility(View.GONE);
            }
        }
        { // middle
            String leftText, rightText;
            leftText = buildFieldText(midLeftFields, midLeftWrapLines, midLeftShowEmpty, book);
            rightText = buildFieldText(midRightFields, midRightWrapLines, midRightShowEmpty, book);
            // Both middle boxes are built even with empty maps; they are hidden only when both
            // texts are empty, otherwise both are shown, so an empty side stays visible next to a
            // filled one.
            if (leftText.length() == 0 && rightText.length() == 0) {
                holder.midLeftTextView.setVisibility(View.GONE);
                holder.midRightTextView.setVisibility(View.GONE);
            } else {
                setFieldText(midLeftFields, leftText, false, holder.midLeftTextView, R.string.pref_displayOnBookListMiddleMaxLines);
                setFieldText(midRightFields, rightText, false, holder.midRightTextView, R.string.pref_displayOnBookListMiddleMaxLines);
            }
        }
        { // bottom
            String text;
            if (bottomFields.size() > 0) {
                text = buildFieldText(bottomFields, bottomWrapLines, bottomShowEmpty, book);
                setFieldText(bottomFields, text, true, holder.bottomTextView, R.string.pref_displayOnBookListBottomMaxLines);
            } else {
                holder.bottomTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the view only when allowHiding is set and the text is empty. A max-lines setting of 0
     * means no limit; otherwise the limit is raised to the field count, e.g. setting 2 with 3
     * fields gives 3 lines.
     */
    private void setFieldText(LinkedHashMap<String, String> fields, String text, boolean allowHiding, TextView view, int prefMax) {
        if (allowHiding && text.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            int maxLines = AppSettings.getPreferenceInt(activity, prefMax);
            if (maxLines == 0) {
                maxLines = Integer.MAX_VALUE;
            } else {
                maxLines = Math.max(maxLines, fields.size());
            }
            view.setMaxLines(maxLines);
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes one line per field, in the map's insertion order, joined with newlines. A field whose
     * formatting throws is logged and skipped, and a null result is skipped even when addWhenEmpty
     * is set. For a header "Tags" with value "a, b" and wrapLines true, the line is "Tags: a, b".
     */
    private String buildFieldText(LinkedHashMap<String, String> fields, boolean wrapLines, boolean addWhenEmpty, BookMetadata book) {
        StringBuilder builder = new StringBuilder();
        int iCount = 0;
        Object[] keys = fields.keySet().toArray();
        for (Object key : keys) {
            Spanned formatted;
            try {
                formatted = book.getFormatted(activity, (String)key, dateFormat, calibreDateFormat);
            } catch (Throwable e) {
                formatted = null;
                AppUtils.logDebugException("Problem in computeCustomBox", e);
            }
            if (formatted != null && (addWhenEmpty || formatted.length() > 0)) {
                // Adds a newline before every line except the first, so the text never ends with
                // one.
                if (iCount++ > 0) builder.append("\n");
                if (wrapLines) {
                    String header = fields.get(key);
                    builder.append(header);
                    // An empty header adds no ": ", leaving just the value.
                    if (header.length() > 0) builder.append(": ");
                    builder.append(formatted);
                } else {
                    builder.append(formatted);
                }
            }
        }
        return builder.toString();
    }

    /**
     * The holder is held weakly so a discarded row can be collected while its task runs; position
     * is captured at creation and compared when the task completes.
     */
    class CoverLoadTask extends AsyncTask<Void,Void,Void> {
        private Bitmap cover;
        int position;
        private WeakReference<RowHolder> holderRef;

        CoverLoadTask(RowHolder holder) {
            super();
            holderRef = new WeakReference<>(holder);
            this.cover = null;
            this.position = holder.position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stops before touching the list if the task was cancelled before it began.
            if (isCancelled()) return null;

            LocalBook book = null;
            try {
                // The list may have changed since the task was created; a failing lookup is logged
                // and treated as no book.
                book = items.get(position);
            } catch (Throwable e) {
                AppUtils.logFormatted("BookGridListAdapter: book at position %d has disappeared.", position);
            }
            // Books without a primary key yet (negative) get no cover.
            if (book == null || book.getPrimaryKey() < 0L)
            {
                cover = null;
                return null;
            }

            // there is no cover for this book.
            if (!book.hasThumbnail()) {
                cover = null;
            }

            // load the cover.
            else {
                try {
                    // A failing thumbnail load is logged and treated like a book with no cover.
                    cover = book.getThumbnail();
                } catch (Throwable e) {
                    AppUtils.logDebugException("BookGridListAdapter: Error downloading cover in background.", e);
                    cover = null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            // When cancelled, the bitmap is recycled and the row is then handled as having no
            // cover.
            if (isCancelled()){
                if (cover != null) cover.recycle();
                cover = null;
            }

            RowHolder holder = holderRef.get();
            if (holder != null) {
                // A mismatch means getView has since rebound this holder to another item, so this
                // task's bitmap is recycled instead of shown.
                if (holder.position == position) { // make sure view wasn't recycled.
                    if (holder.coverView != null) {
                        holder.coverView.setVisibility(View.VISIBLE);

                        if (cover == null) {
                            holder.coverView.setImageBitmap(null);
                        } else {
                            // Scales the cover to fit inside the square box set up by RowHolder,
                            // keeping its aspect ratio.
                            holder.coverView.setAdjustViewBounds(true);
                            holder.coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            holder.coverView.setImageBitmap(cover);
                        }
                    }

                    // Full text is bound only after the cover step, replacing getView's sort-key
                    // lines.
                    bindRow(holder, items.get(position));

                    // With no reference left, the next loadCover for this row has nothing to
                    // cancel.
                    holder.coverLoader = null; // it's done, so allow over-writing next time we populate this view.
                } else {
                    if (cover != null) cover.recycle();
                }
            } else {
                if (cover != null) cover.recycle();
            }
        }
    }

    private void loadCover (RowHolder holder){
        // The weak reference may already be empty; only a task still reachable is cancelled.
        if (holder.coverLoader != null) {
            CoverLoadTask task = holder.coverLoader.get();
            if (task != null) {
                // true lets the background thread be interrupted if the load is already running.
                task.cancel(true);
                holder.coverLoader = null;
            }
        }

        CoverLoadTask task = new CoverLoadTask(holder);
        try {
            holder.coverLoader = new WeakReference<>(task);
            // If execute throws, the reference is dropped and the row keeps the text getView set.
            task.execute();
        } catch (Throwable e) {
            holder.coverLoader = null;
        }
    }

    /**
     * A class that manages the information displayed in each row.
     */
    class RowHolder {
        ImageView coverView;
        TextView primaryText, secondaryText, tertiaryText, quaternaryText, readText, topTextView, bottomTextView, midLeftTextView, midRightTextView;
        ImageView readIcon;
        /**
         * Weak reference to the task currently loading this row's cover, used by loadCover to
         * cancel it.
         */
        WeakReference<CoverLoadTask> coverLoader;
        /**
         * The list position this row was last bound to, set by getView and checked by
         * CoverLoadTask.
         */
        int position;

        /**
         * Constructor.
         * @param view The view to bind the row to.
         */
        RowHolder(View view) {
            coverView = (ImageView) view.findViewById(R.id.rowImage);

            // The cast requires the cover's parent in both row layouts to be a LinearLayout; the
            // box is made square at coverSize, optionally aligned to the top.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) coverView.getLayoutParams();
            params.width = params.height = coverSize;
            if (topGravity) params.gravity = Gravity.TOP;
            coverView.setLayoutParams(params);

            primaryText = (TextView) view.findViewById(R.id.rowText1);
            secondaryText = (TextView) view.findViewById(R.id.rowText2);
            tertiaryText = (TextView) view.findViewById(R.id.rowText3);
            quaternaryText = (TextView) view.findViewById(R.id.rowText4);
            readIcon = (ImageView) view.findViewById(R.id.rowRead);
            readText = (TextView) view.findViewById(R.id.rowReadText);

            topTextView = (TextView) view.findViewById(R.id.bookListTv1);
            bottomTextView = (TextView) view.findViewById(R.id.bookListTv3);
            midLeftTextView = (TextView) view.findViewById(R.id.bookListTv2Left);
            midRightTextView = (TextView) view.findViewById(R.id.bookListTv2Right);

            // Only the primary line uses the title size; every other text view uses the body size.
            ViewTextSizer.setTextSize(primaryText, titleTextSize);
            ViewTextSizer.setTextSize(secondaryText, bodyTextSize);
            ViewTextSizer.setTextSize(tertiaryText, bodyTextSize);
            ViewTextSizer.setTextSize(quaternaryText, bodyTextSize);
            ViewTextSizer.setTextSize(topTextView, bodyTextSize);
            ViewTextSizer.setTextSize(bottomTextView, bodyTextSize);
            ViewTextSizer.setTextSize(midLeftTextView, bodyTextSize);
            ViewTextSizer.setTextSize(midRightTextView, bodyTextSize);

            // Stored on the view so getView can fetch this holder again when the view is recycled.
            view.setTag(R.id.holder, this);
            coverLoader = null;
        }
    }
}
