package com.torbeto.cclibrary;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.view.View;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.LocalData.book.BookMetadata;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.LocalData.book.SortRules;

/**
 * Abstract class with the click handling shared by the book adapters.
 * 
 * @see MainActivity
 */
public abstract class BookAdapterBase extends BaseBookAdapter<BookList> {

    /**
     * Callback reference
     */
    MainActivity activity;

    /**
     * Callback for a long press on the row in the list.
     */
    protected View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        // A long press is always reported as consumed.
        @Override
        public boolean onLongClick(View item) {
            return handleItemClick(item, false);
        }
    };

    /**
     * Callback for a short click on the row in the list.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View item) {
            handleItemClick(item, true);
        }
    };

    /**
     * Creates an adapter from  views created by a given activity.
     * @param activity The calling activity.
     */
    public BookAdapterBase(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    /**
     * Initiates the read operation.
     * @param item The view of the book list item.
     * @return Always true for simplicity.
     */
    private boolean startReading(final View item) {
        try {
            // The tag is set in getView on every bind. A missing tag fails on unboxing and is
            // swallowed by the catch below.
            final int position = (Integer) item.getTag(R.id.position);
            LocalBook book = items.get(position);
            if (book != null && book.getPrimaryKey() != -1) { // book might not yet have a primary key.
                item.setBackgroundColor(0xffADD8E6); // temporarily highlight selected row in light blue.

                // The posted runnable restores the background on a later pass of the message loop,
                // so the highlight is brief.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        item.setBackgroundColor(AppSettings.isNightViewSelected(activity) ? 0xffffff : 0);
                    }
                });

                FileManager.openBook(context, book.getPath(), "Read Long Press");

                // notify the activity when sorting on Date Read CC
                String sortKey = SortRules.getInstance().getPrimarySortKey(activity);
                if (sortKey.equals(activity.getString(R.string.internalKeyDateReadCC))) {
                    activity.isKeepScreenOn();
                }
            }
        } catch (Throwable e) { // failures are ignored.
        }
        return true;
    }

    /**
     * Invokes the Book Details screen.
     * @param item The view of the book list item.
     */
    private void openDetails(final View item) {
        // the item should have a tag with its position index in the list.
        try {
            final int position = (Integer) item.getTag(R.id.position);
            // The selection is recorded before the key check, so rows without a primary key still
            // update it.
            setSelectedPosition(position);
            long key = items.get(position).getPrimaryKey();
            if (key >= 0) { // book might not yet have a primary key.
                item.setBackgroundColor(0xffADD8E6); // temporarily highlight selected row in light blue.

                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        item.setBackgroundColor(0);
                    }
                });

                Intent intent = new Intent(context, BookDetails.class);
                // BookDetails reads these extra names. The request code is 1.
                intent.putExtra("com.torbeto.cclibrary.bookPrimaryKey", key);
                intent.putExtra("com.torbeto.cclibrary.bookListPosition", position);
                Bundle options = null;
                // The shared cover transition is used only when e-ink corrections are off and
                // cover animations are on. Otherwise options stay null and the screen opens
                // without it.
                if (!AppSettings.attemptEinkCorrections(activity)
                        && AppSettings.showBookCoverAnimations(activity)) {
                    @SuppressWarnings("unchecked")
                    ActivityOptionsCompat transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(
                                activity,
                                new Pair<View, String>(item.findViewById(R.id.rowImage),
                                        activity.getString(R.string.details_activity_transition_view)));
                    options = transitionOptions.toBundle();
                }
                ActivityCompat.startActivityForResult(activity, intent, 1, options);
            }
        } catch (Throwable e) { // failures are ignored.
        }
    }

    /**
     * Main method to handle the row click. It may decide to call either the read book or view details function, based on Settings.
     * @param item A view of the book list item.
     * @param shortClick Whether the operation was invoked with a quick tap, as opposed to a long hold.
     * @return Always true for convenience.
     */
    private boolean handleItemClick(final View item, boolean shortClick) {
        // A long press does the opposite of a tap for the two known settings. With any other
        // value, both tap and long press open the details screen.
        String shortClickPref = AppSettings.getTapOnBookAction(activity);

        if (shortClick) {
            if (shortClickPref.equals(activity.getString(R.string.pref_tapToRead)))
                startReading(item);
            else
                openDetails(item);
        } else { // long press
            if (shortClickPref.equals(activity.getString(R.string.pref_tapForDetails)))
                startReading(item);
            else
                openDetails(item);
        }

        return true;
    }

}
