/*
 * Shows books as a grid of shelf cells, with each cell loading its cover or title on a background
 * task. configure must run before setItems, because setItems divides by the column count that
 * configure stores; it also sets the sizes and shelf backgrounds that getView applies. getView
 * reuses cell views through ViewHolder and starts a CoverLoadTask through loadCoverAsync. The task
 * reads the book off the UI thread and applies the result in applyCover, but only if the holder
 * still shows the same position. Each holder keeps a weak reference to its current task so that a
 * rebind can cancel it.
 */
package com.torbeto.cclibrary;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import java.lang.ref.WeakReference;

public class BookGridAdapter extends BookAdapterBase 
{
	/**
	 * Reads one book's cover bitmap, or its title when it has no thumbnail, plus its read flag in
	 * doInBackground, then writes them into the holder on the UI thread.
	 */
	class CoverLoadTask extends AsyncTask<Void, Void, Void> 
	{
		/**
		 * Weak so that a pending task does not keep a recycled cell's holder alive.
		 */
		private WeakReference<ViewHolder> holderRef;
		private Bitmap cover;
		private String title;
		private Boolean isRead;
		int position;		
		CoverLoadTask(ViewHolder holder, int position) 
		{
			holderRef = new WeakReference<>(holder);
			cover = null;
			this.position = position;
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			if(isCancelled())
				return null;
			LocalBook book = null;
			try
			{
				book = items.get(position);
			}
			catch(Throwable e) // book has disappeared
			{
				AppUtils.logFormatted("BookGridListAdapter: book at position %d has disappeared.", position);
				book = null;
			}
			// Padding books made by setItems have key -1, so they fall to the else branch and give
			// an empty cell.
			if(book != null && book.getPrimaryKey() >= 0)
			{
				try
				{
					isRead = book.getIsRead();
				}
				catch(Throwable e)
				{
					AppUtils.logDebugException("BookGridListAdapter: Error fetching isRead in background.",e);
				}
				if(!book.hasThumbnail()) // use the title for display
				{
					try
					{
						title = book.getTitle();
					}
					catch(Throwable e)
					{
						AppUtils.logDebugException("BookGridListAdapter: Error fetching title in background.",e);
						title = "?";
					}
					cover = null; 
				}
				else
				{
					title = null;
					try
					{
						cover = book.getThumbnail();
					} 
					catch (Throwable e)
					{
						AppUtils.logDebugException("BookGridListAdapter: Error downloading cover in background.",e);
						cover = null;
					}
				}
			}
			else
			{
				cover = null; // book not found
				title = null;
				isRead = null;
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			applyCover(result);
		}
		protected void applyCover(Void result)
		{
			// A cancelled task throws away its bitmap; with cover and title both null, the holder
			// below is shown a blank image instead.
			if(isCancelled())
			{
				if(cover != null)
				{
					cover.recycle();
				}
				cover = null;
				title = null;
			}
			ViewHolder holder = holderRef.get();
			if(holder != null)
			{
				// A recycled holder may now show another position; in that case this stale result
				// is not applied.
				if(holder.position == position) // only apply if the holder still shows this position
				{
					if(cover == null && title == null)
					{
						holder.titleView.setVisibility(View.GONE);
						holder.cover.setVisibility(View.VISIBLE);
						holder.cover.setImageBitmap(null);
					}
					else
					{
						if(cover != null)
						{
							holder.titleView.setVisibility(View.GONE);
							holder.cover.setVisibility(View.VISIBLE);
							if(holder.cover != null) 
							{
								ImageView coverHolder = holder.cover;
								coverHolder.setAdjustViewBounds(true);
								// Picks the scale type from the bitmap's aspect ratio. For
								// example, in portrait a 400x500 cover (0.8 > 0.65) uses FIT_END,
								// while a 300x500 cover (0.6) uses FIT_CENTER. With keepAspect
								// off, the cover is stretched to fill the view.
								if(!keepAspect)
									coverHolder.setScaleType(ImageView.ScaleType.FIT_XY);
								else if(portrait && (float)cover.getWidth()/cover.getHeight() > 0.65)
									coverHolder.setScaleType(ImageView.ScaleType.FIT_END);
								else if(!portrait && (float)cover.getWidth()/cover.getHeight() > 1.0)
									coverHolder.setScaleType(ImageView.ScaleType.FIT_END);
								else
									coverHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
								coverHolder.setImageBitmap(cover);
							}
						}
						else if(title != null)
						{
							holder.titleView.setVisibility(View.VISIBLE);
							holder.cover.setVisibility(View.GONE);
							holder.titleView.setText(title);
						}
					}
					if(showReadMarks && isRead != null)
					{
						if(isRead)
							holder.readMark.setImageResource(R.drawable.ic_tick);
						else
							holder.readMark.setImageResource(R.drawable.ic_cross);
					}
					// Clears the link so the next load for this holder has no task to cancel.
					holder.loadTask = null;
				}
			}
			else if(cover != null)
				cover.recycle();
		}
	}
	
	class ViewHolder
	{
		RelativeLayout rowLayout;
		ImageView cover;
		ImageView readMark;
		TextView titleView;
		/**
		 * Weak link to the running load, which loadCoverAsync cancels before starting another one.
		 */
		WeakReference <CoverLoadTask> loadTask;
		int position;
		/**
		 * Primary key of the bound book; together with position it lets getView skip a reload.
		 */
		long bookKey;
		ViewHolder(View theView, int position)
		{
			rowLayout = (RelativeLayout)theView.findViewById(R.id.rowLayout);
			cover = (ImageView)theView.findViewById(R.id.rowImage);
			readMark = (ImageView)theView.findViewById(R.id.gvRowRead);
			titleView = (TextView)theView.findViewById(R.id.rowText1);
			theView.setTag(R.id.holder, this);
			loadTask = null;
			this.position = position;
		}
	}
	/**
	 * Real number of books, not counting the padding added by setItems.
	 */
	private int itemCount;
	private int columns;
	private int cellWidth;
	private int cellHeight;
	private int coverWidth;
	private int coverHeight;
	/**
	 * Drawable resource ids looked up by configure for the shelf material.
	 */
	private int leftBackground;
	private int rightBackground;
	private int centreBackground;
	private boolean useSolidColor;
	private int solidColor;
	private int titleWidth;
	private boolean showReadMarks;
	private boolean portrait;
	private boolean keepAspect;
	protected static Bitmap placeholderBitmap; // 1x1 transparent bitmap
	public BookGridAdapter(MainActivity theActivity)
	{
		super(theActivity);
		// Created once and shared by every adapter instance.
		if(placeholderBitmap == null)
		{ 
			int[] pixels = new int[1];
			pixels[0] = 0;
			placeholderBitmap = Bitmap.createBitmap(pixels, 1, 1, Bitmap.Config.ARGB_8888);
		}
	}
	@Override
	public int getBookCount()
	{
		return itemCount;
	}
	@Override 
	public void setItems(BookList theItems)
	{
		itemCount = theItems.size(); // the real count, before padding
		// Rounds up to a whole number of rows. For example, 10 books in 4 columns gives (10+3)/4*4
		// = 12, so 2 dummy books are added.
		int filledItems = ((theItems.size() + (columns-1))/columns) * columns;
		while(theItems.size() < filledItems) // pad with dummy books to fill the last row
		{
			theItems.add(new LocalBook(-1L));
		}
		super.setItems(theItems);
	}
	public int configure(int cellWidth, int cellHeight, int columns, int coverWidth, boolean portrait, boolean keepAspect)
	{
		showReadMarks = AppSettings.showMarkedReadInfoInGrid(activity);
		this.cellWidth = cellWidth; 
		this.cellHeight = cellHeight;
		this.columns = columns;
		this.portrait = portrait;
		this.keepAspect = keepAspect;
		String material = AppSettings.getShelfMaterial(activity);
		Resources res = activity.getResources();
		String pack = activity.getPackageName();
		// Cover width is capped by the cell height and then scaled to 90%. For example, coverWidth
		// 200 and cellHeight 300 give 180, and coverHeight is 270.
		this.coverWidth = Math.min(coverWidth, cellHeight) * 90/100;
		this.coverHeight = cellHeight * 90/100;
		titleWidth = cellWidth * 80/100;
		// A single-colour shelf returns Color.WHITE and skips the drawable lookups, so the three
		// cell backgrounds stay unset while useSolidColor is true.
		if(material.equals(context.getString(R.string.materialOneColor)))
		{
			useSolidColor = true;
			solidColor = AppSettings.getSingleBookshelfColor(context);
			return Color.WHITE; // no background tile for a single colour
		}
		String drawableType = "drawable";
		centreBackground = res.getIdentifier("centre_cell_gridview_" + material, drawableType, pack);
		leftBackground = res.getIdentifier("left_cell_gridview_" + material, drawableType, pack);
		rightBackground = res.getIdentifier("right_cell_gridview_" + material, drawableType, pack);
		// Returns the resource id of the material's background tile, looked up by name in this
		// package.
		return res.getIdentifier("background_tile_" + material, drawableType, pack);
	}
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder = null;
		if(convertView == null)
		{
			convertView = inflater.inflate(R.layout.book_grid_cell, null);
			convertView.setOnClickListener(clickListener);
			convertView.setOnLongClickListener(longClickListener);
			holder = new ViewHolder(convertView, position);
		}
		else
		{
			// The recycled view already shows this position and book, so only the read mark is
			// refreshed and no new load starts.
			holder = (ViewHolder)convertView.getTag(R.id.holder); 
			// The recycled view already shows this position and book, so only the read mark is refreshed
			// and no new load starts.
			if(holder.position == position && holder.bookKey == items.get(position).getPrimaryKey())
			{ 
				// view already shows this position: only refresh the read mark
				Boolean stored = BookDatabase.peekInstance().getIsRead(items.get(position).getPrimaryKey());
				
				if(showReadMarks && stored != null)
				{
					if(stored.booleanValue())
						holder.readMark.setImageResource(R.drawable.ic_tick);
					else
						holder.readMark.setImageResource(R.drawable.ic_cross);
				}
				else
				{
					holder.readMark.setImageBitmap(null);
				}
				return convertView;
			}
		}
		Bitmap coverBitmap;
		Drawable cover = holder.cover.getDrawable();
		// Recycles the bitmap of the previous cover before the cell is rebound, so the old image
		// is dropped before a new load starts.
		if(cover != null && cover instanceof BitmapDrawable)
		{
			coverBitmap = ((BitmapDrawable)cover).getBitmap();
			if(coverBitmap != null)
			{
				coverBitmap.recycle();
				holder.cover.setImageBitmap(null);
			}
		}
		
		holder.readMark.setImageBitmap(null);

		// set cell size
		holder.cover.getLayoutParams().width = coverWidth;
		holder.cover.getLayoutParams().height = coverHeight;
		holder.titleView.getLayoutParams().width = titleWidth;
		// set cell background
		ViewGroup.LayoutParams cellParams = holder.rowLayout.getLayoutParams();
		cellParams.width = cellWidth;
		cellParams.height = cellHeight;
		if(useSolidColor)
		{
			holder.rowLayout.setBackgroundColor(solidColor);
		}
		else if(position % columns == 0)
		{
			holder.rowLayout.setBackgroundResource(leftBackground);
			holder.cover.setPadding(cellWidth/9, cellHeight/15, 0, cellHeight/15);
		}
		else if((position + 1) % columns == 0)
		{
			holder.rowLayout.setBackgroundResource(rightBackground);
			holder.cover.setPadding(0, cellHeight/15, cellWidth/9, cellHeight/15);
		}
		else
		{
			holder.rowLayout.setBackgroundResource(centreBackground);
			holder.cover.setPadding(cellWidth/18, cellHeight/15, cellWidth/18, cellHeight/15);
		}
		convertView.setTag(R.id.position, Integer.valueOf(position));
		holder.position = position;
		// Stored so that a later getView for the same position and key can take the refresh-only
		// path.
		holder.bookKey = items.get(position).getPrimaryKey();
		if(AppSettings.coverGridShowText(activity))
		{
			String[] keys = BookDatabase.peekInstance().getSortKeys(items.get(position).getPrimaryKey());
			if(keys != null)
			{
				// Key 0 is shown for title sorting and key 1 for author sorting. Other sort modes
				// leave the text as it was but still make it visible.
				switch(sortMode)
				{
					case TITLE:
						holder.titleView.setText(keys[0]);
						break;
					case AUTHOR:
						holder.titleView.setText(keys[1]);
						break;
					default:				
				}
				holder.titleView.setVisibility(View.VISIBLE);
			}
		}
		loadCoverAsync(holder, position);
		return convertView;
	}
	/**
	 * Cancels any load still running for this holder before starting a new one, so only the latest
	 * position's result can land. If execute throws, the holder is left with no task.
	 */
	private void loadCoverAsync(ViewHolder holder, int position)
	{
		if(holder.loadTask != null)
		{
			CoverLoadTask previous = holder.loadTask.get();
			if(previous != null)
			{
				previous.cancel(true);
				holder.loadTask = null;
			}
		}
		CoverLoadTask loadTask = new CoverLoadTask(holder, position);
		try
		{
			loadTask.execute();
			holder.loadTask = new WeakReference <CoverLoadTask> (loadTask);
		}
		catch(Throwable e) // the task could not be started
		{
			holder.loadTask = null;
		}
	}
}
