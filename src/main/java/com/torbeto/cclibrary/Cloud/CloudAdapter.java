/*
 * Backs a list view of cloud library entries, turning each CloudItem of the shared CloudItemList
 * into a recycled row. Book rows show author names, series, an on-device check, download state and
 * a cover read from the cover database. When no cover is stored, a background CoverLoadTask
 * fetches, shrinks and saves one, then posts notifyDataSetChanged so getView runs again and finds
 * the stored bytes. Other list types get a placeholder cover, and letter or category rows also
 * show a book count. Each ViewHolder keeps a weak reference to its latest cover task so a recycled
 * row can cancel a task bound to an old position.
 */
package com.torbeto.cclibrary.Cloud;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.Opds.ProgressSpinner;
import com.torbeto.cclibrary.ViewTextSizer;

import java.io.File;
import java.lang.ref.WeakReference;

public class CloudAdapter extends BaseAdapter {

	/**
	 * Checked for null only in the constructor; getView and the cover tasks call it directly.
	 */
	private CoverDbManager coverDb;
	private CloudItemList items;
	/**
	 * Side length in pixels for every cover view, read from the thumbnail list size setting.
	 */
	private int coverSize;
	/**
	 * Text sizes read from AppSettings.getTextSize with indexes 0 and 1. They are applied to the
	 * title view and to the subtitle and author views, not to covers.
	 */
	private double coverWidth, coverHeight;

	private CloudActivity activity;
	private LayoutInflater inflater;
	private CloudDatabase cloudData;
	private CloudAPI cloudApi;
	private CoverProcessor coverProcessor;

	/**
	 * Caches the child views of one row and is stored on the row under the tag key R.id.holder.
	 * position is rewritten on each bind, and coverTask is checked against it to spot stale cover
	 * loads.
	 */
	class ViewHolder {
		TextView titleView, subtitleView, authorView;
		TextView bookCountView;
		ImageView coverView;
		CheckBox checkBox;
		LinearLayout onDeviceLayout;
		ProgressSpinner downloadSpinner;
		int position;
		WeakReference<CoverLoadTask> coverTask;

		ViewHolder(View fromView) {
			titleView = (TextView)fromView.findViewById(R.id.text1);
			subtitleView = (TextView)fromView.findViewById(R.id.text2);
			authorView = (TextView)fromView.findViewById(R.id.text3);
			bookCountView = (TextView)fromView.findViewById(R.id.cloudItemBookCount);
			coverView = (ImageView)fromView.findViewById(R.id.image);
			checkBox = (CheckBox)fromView.findViewById(R.id.checkBox);
			onDeviceLayout = (LinearLayout)fromView.findViewById(R.id.onDeviceLayout);
			downloadSpinner = (ProgressSpinner)fromView.findViewById(R.id.downloadIndicator);
			fromView.setTag(R.id.holder, this);
		}
	}

	CloudItemList getItems() {
		return items;
	}

	CloudAdapter(CloudActivity activity, CloudItemList items, CloudDatabase cloudData, 
			CoverDbManager db, CloudAPI cloudApi) {
		this.activity = activity;
		this.items = items;
		inflater = LayoutInflater.from(activity);
		coverWidth = AppSettings.getTextSize(activity, 0);
		coverHeight = AppSettings.getTextSize(activity, 1);	
		coverSize = AppSettings.getThumbnailSizeList(activity);
		this.cloudData = cloudData;
		this.coverDb = db;
		this.cloudApi = cloudApi;
		coverProcessor = new CoverProcessor();

		// Opening a top-level list drops covers not saved in the last 43200000 ms (12 hours). For
		// example, a cover saved 13 hours ago is deleted here and fetched again the next time its
		// book row is bound.
		if (db != null && items.getListType() == CloudItemList.ListType.TYPE_TOP) {
			db.deleteExpired(43200000L);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is the list position, not the cloud book id.
		return position;
	}

	@Override
	public Object getItem(int p) {
		return getCloudItem(p);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public CloudItem getCloudItem(int position) {
		return items.get(position);
	}

	CloudItemList.ListType getListType() {
		return items.getListType();
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View rowView = null;
		// Text sizes are applied only when a row is inflated, because recycled rows keep the sizes
		// already set on them.
		if (convertView == null) {
			rowView = inflater.inflate(R.layout.cloud_row, null);
			holder = new ViewHolder(rowView);
			ViewTextSizer.setTextSize(holder.titleView, coverWidth);		
			ViewTextSizer.setTextSize(holder.subtitleView, coverHeight);
			ViewTextSizer.setTextSize(holder.authorView, coverHeight);
		} else {
			rowView = convertView;
			holder = (ViewHolder)convertView.getTag(R.id.holder);
		}

		// holder.position must match the row being bound, because ensureCoverLoad compares it with
		// the position a running task captured.
		rowView.setTag(R.id.position, position);
		holder.position = position;
		CloudItem item = items.get(position);

		// The count comes from getPageCount. A value of 5, for example, is formatted as "5", a
		// newline, then the plural label for 5.
		if (items.getListType() == CloudItemList.ListType.TYPE_FIRST_LETTER ||
				items.getListType() == CloudItemList.ListType.TYPE_CATEGORY_VALUE) {
			holder.bookCountView.setVisibility(View.VISIBLE);
			holder.bookCountView.setText(AppUtils.formatString("%d\n%s", item.getPageCount(), 
					CloudActivity.pluralBookLabel(activity, item.getPageCount())));
		} else {
			holder.bookCountView.setVisibility(View.GONE);
		}

		holder.titleView.setText(item.getTitle());
		if (items.getListType() == CloudItemList.ListType.TYPE_BOOK) {
			int bookId = item.getBookId();
			CoverDbManager.CoverRecord cover = coverDb.getCover(bookId);			
			holder.subtitleView.setText(TextUtils.join(" & ", 
					cloudData.getAuthorNames(bookId)));
			holder.authorView.setText(cloudData.getSeriesString(bookId));
			// True when the local database has at least one book with this cloud book's uuid. It
			// is passed boxed, so updateCheckState always shows the checkbox for book rows.
			boolean onDevice = (BookDatabase.peekInstance().getBooksWithUuid(cloudData.getUuid(bookId)).size() > 0);
			updateCheckState(holder, item, onDevice);
			updateDownloadState(holder, bookId);
			// Stored bytes are PNG data written by saveCover and are decoded on the UI thread at
			// every bind.
			if (cover != null && cover.coverBytes != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(cover.coverBytes, 0, cover.coverBytes.length);
				setCoverBitmap(holder, bitmap);
			} else {
				// load thumb from server
				holder.coverView.setImageBitmap(null);
				// Clearing the image first keeps a recycled row from showing the previous book's
				// cover while this one loads.
				ensureCoverLoad(holder);
			}
		} else {
			// not a book - hide the book-only views and show the placeholder cover
			holder.onDeviceLayout.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.subtitleView.setVisibility(View.GONE);
			holder.authorView.setVisibility(View.GONE);
			Bitmap bitmap = BitmapFactory.decodeResource(
					CCApplication.getAppContext().getResources(),
					R.drawable.cs_placeholder_image
					);
			// The placeholder is decoded again and copied to a mutable bitmap on every non-book
			// bind.
			bitmap = bitmap.copy(bitmap.getConfig(), true);
			setCoverBitmap(holder, bitmap);
		}

		return rowView;
	}

	/**
	 * Forces a square of coverSize pixels. The cast requires the cover view's layout params to be
	 * LinearLayout params.
	 */
	private void setCoverBitmap(ViewHolder holder, Bitmap bitmap) {
		LinearLayout.LayoutParams params =
				(LinearLayout.LayoutParams) holder.coverView.getLayoutParams();
		params.width = params.height = coverSize;
		holder.coverView.setLayoutParams(params);
		holder.coverView.setImageBitmap(bitmap);
	}

	/**
	 * Resets the item's selection, then, for a non-null flag, shows the on-device layout and
	 * checkbox and copies the flag into the item. After each bind, an item's selected state
	 * therefore equals its on-device state.
	 */
	private void updateCheckState(ViewHolder holder,
			CloudItem currentBook, Boolean checked) {
		currentBook.setSelected(false);
		if (checked != null) {
			holder.onDeviceLayout.setVisibility(View.VISIBLE);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(checked);
			currentBook.setSelected(checked);
		} 
	}

	/**
	 * Must run after updateCheckState: that method makes the checkbox visible, and this one hides
	 * it again while the book is downloading or queued.
	 */
	private void updateDownloadState(ViewHolder holder,
			int bookId) {
		if (activity.isBookDownloading(bookId)) {
			holder.downloadSpinner.startSpinning();
			holder.checkBox.setVisibility(View.INVISIBLE);
		} else if (activity.isBookQueued(bookId)) {
			holder.downloadSpinner.startSpinning();
			holder.checkBox.setVisibility(View.INVISIBLE);
		} else {
			holder.downloadSpinner.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads one book's cover off the UI thread. Its result is always null; it reports completion
	 * only through notifyChanged.
	 */
	private class CoverLoadTask extends AsyncTask<Void,Void,Void> {
		@Override
		protected Void doInBackground(Void... args) {
			return loadCover(args);
		}

		int bookId;
		int position;

		/**
		 * Position and book id are captured at creation, so rebinding the holder to another row
		 * does not change which book this task loads.
		 */
		CoverLoadTask(ViewHolder holder) {
			this.position = holder.position;
			this.bookId = getCloudItem(position).getBookId();
		}

		protected Void loadCover(Void... args) {
			try {

				CoverDbManager.CoverRecord cover = coverDb.getCover(bookId);
				// Another task may have stored the cover in the meantime, so only a refresh is
				// needed.
				if (cover != null && cover.coverBytes != null) {
					notifyChanged();
				} else {
					final long currentTime = System.currentTimeMillis();
					// A placeholder PNG is stored for books with no cloud cover, so later binds
					// read it from the database instead of starting another load.
					if (!cloudData.hasCover(bookId)) {
						// replace missing cover w placeholder
						Bitmap missingCoverBitmap = BitmapFactory.decodeResource(
								CCApplication.getAppContext().getResources(),
								R.drawable.cs_placeholder_image
								);
						missingCoverBitmap = missingCoverBitmap.copy(missingCoverBitmap.getConfig(), true);
						coverDb.saveCover(bookId, 
								coverProcessor.compressToPng(missingCoverBitmap), currentTime);
						notifyChanged();
					} else {
						String coverPath = cloudData.getBookPath(bookId);
						// The cover is expected as cover.jpg inside the book's directory; for
						// example "books/12" becomes "books/12/cover.jpg".
						coverPath = new File(new File(coverPath), "cover.jpg").getPath();
						// download thumb from server and save
						if (!isCancelled()) {
							try {
								byte[] blob = cloudApi.getFile(coverPath);
								CoverProcessor.CoverResult coverResult = coverProcessor.decodeCover(blob);
								// decodeCover returns null bytes when decoding fails. Nothing is
								// stored then, so a later bind can try again, but a refresh is
								// still posted.
								if (coverResult.bytes != null) {
									coverDb.saveCover(bookId, coverResult.bytes, currentTime);
								}
								notifyChanged();
							} catch (CloudAPI.CloudException e) {
								// ignore http errors
							} catch (NullPointerException e) {
								AppUtils.log("cloudadapter fetch file NPE");
							} catch (Throwable e) {
								AppUtils.logDebugException("cloudadapter", e);
							}
						}
					}
				}
			} catch (Throwable ex) {
				AppUtils.logDebugException("Exception when trying to load cover thumb", ex);
			}
			return null;
		}
	}

	/**
	 * The task is recorded before it starts, so ensureCoverLoad can find it on the next bind.
	 */
	private void startCoverLoad(ViewHolder holder) {
		CoverLoadTask task = new CoverLoadTask(holder);
		try {
			holder.coverTask = new WeakReference<CoverLoadTask>(task);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} catch (Throwable t) {
			// the executor rejects new tasks when it is full
			AppUtils.log("CloudAdapter: Too many threads");
			holder.coverTask = null;
		}
	}

	/**
	 * Starts a task when none is recorded, when the weak reference has been cleared, or when the
	 * recorded task belongs to another position; in that last case it cancels the old task without
	 * interrupting it. A live task for the same position is left running, so repeated binds do not
	 * start duplicates.
	 */
	private void ensureCoverLoad(ViewHolder holder) {
		if (holder.coverTask == null) {
			startCoverLoad(holder);
		} else {
			CoverLoadTask task = holder.coverTask.get();
			if (task == null) {
				startCoverLoad(holder);
			} else if (task.position != holder.position) {
				task.cancel(false);
				startCoverLoad(holder);
			}
		}
	}

	/**
	 * Cover tasks call this from worker threads, and adapter change notifications have to run on
	 * the UI thread, so the call is posted through runOnUiThread.
	 */
	private void notifyChanged() {
		Runnable myRunnable = new Runnable() { 
			@Override
			public void run() { 
				notifyDataSetChanged(); 
			} 
		};
		activity.runOnUiThread(myRunnable);
	}
}
