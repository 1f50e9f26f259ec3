package com.torbeto.cclibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Abstract class with the code shared by the book adapters.
 * 
 * @see MainActivity
 */
public abstract class BaseBookAdapter<T extends ArrayList<?>> extends BaseAdapter {

    /**
     * A given DisplayMode defines the different ways that the data can be arranged.
     */
    public enum DisplayMode {
        /**
         * List or grid will be organized with top level author and secondary title.
         */
        AUTHOR,
        /**
         * List or grid will be organized with a top level title and secondary author.
         */
        TITLE
    }

    /**
     * The data being displayed in the list.
     */
    protected T items;

    /**
     * The way information is organized in the view right now - author or title centric.
     */
    protected DisplayMode sortMode;

    /**
     * The layout inflater for the rows.
     */
    protected LayoutInflater inflater;

    /**
     * The context, obtained from the constructor.
     */
    protected Context context;

    /**
     * The position in the list of the last selected book.
     */
    protected int selectedPosition;

    /**
     * Creates an adapter for the given context.
     * @param context The calling context.
     */
    public BaseBookAdapter(Context context) {
        // Items and sort mode are not set here. Subclasses must assign items before getCount is
        // called.
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id does not follow a book when the list changes.
        return position;
    }

    /**
     * Replacing the list refreshes every visible row. setSortMode does not, so its caller must
     * trigger a refresh.
     */
    public void setItems(T items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return selectedPosition;
    }

    /**
     * The position is stored without a bounds check.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setSortMode(DisplayMode displayMode) {
        this.sortMode = displayMode;
    }

    public abstract int getBookCount();
}
