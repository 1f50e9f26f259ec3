/*
 * Binds OPDS feed entries from an OpdsDataManager to rows inflated from opds_row, with text and
 * thumbnail sizes read from AppSettings once at construction. getView reuses rows through a
 * ViewHolder kept under the R.id.holder tag. It fills in the title, subtitle and the cover bitmap
 * the entry has now, and for entries of type 1 it shows download state and may start a background
 * cover load. CoverLoadTask caches the cover on a worker thread, then posts notifyDataSetChanged
 * to the activity's UI thread so the list rebinds. Each holder keeps only a weak reference to its
 * task, and a new task starts when that reference is gone or belongs to another position.
 */
package com.torbeto.cclibrary.Opds;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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
import com.torbeto.cclibrary.ViewTextSizer;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.lang.ref.WeakReference;

public class OpdsAdapter extends BaseAdapter {
    private OpdsActivity activity;
    private LayoutInflater inflater;
    /**
     * Source for the count and every row. It is never null after construction, because a null
     * argument is replaced by a new manager built from the activity.
     */
    private OpdsDataManager entries;
    /**
     * These three sizes are read once in the constructor, so a change in AppSettings only shows in
     * a newly created adapter.
     */
    private double titleSize;
    private double subtitleSize;
    private int thumbSize;

    /*------------------------------------------------------------------------*/
    OpdsAdapter(OpdsActivity activity, OpdsDataManager entries) {
        super();
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        if(entries == null) {
            this.entries = new OpdsDataManager(activity);
        } else {
            this.entries = entries;
        }
        titleSize = AppSettings.getTextSize(activity, 0); //title
        subtitleSize = AppSettings.getTextSize(activity, 1); //subtitle
        thumbSize = AppSettings.getThumbnailSizeList(activity);
    }

    /*------------------------------------------------------------------------*/
    OpdsDataManager getEntries() {
        return entries;
    }

    /*------------------------------------------------------------------------*/
    @Override
    public int getCount() {
        return entries.getCount();
    }

    /*------------------------------------------------------------------------*/
    @Override
    public Object getItem(int position) {
        return entries.getEntry(position);
    }

    /*------------------------------------------------------------------------*/
    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so an id moves whenever entries shift.
        return position;
    }

    /*------------------------------------------------------------------------*/
    class ViewHolder {
        /**
         * Position this holder was last bound to. ensureCoverLoad compares it with a running
         * task's position to detect a row that was recycled.
         */
        int position;
        TextView title;
        TextView subtitle;
        ImageView thumb;
        CheckBox checkBox;
        LinearLayout onDeviceLayout;
        ProgressSpinner spinner;

        /**
         * Held weakly so a finished task can be collected. A cleared reference is treated like no
         * task, and a new load starts.
         */
        WeakReference<CoverLoadTask> task;

        ViewHolder(View row) {
            title = row.findViewById(R.id.text1);
            subtitle = row.findViewById(R.id.text2);
            thumb = row.findViewById(R.id.image);
            checkBox = row.findViewById(R.id.checkBox);
            onDeviceLayout = row.findViewById(R.id.onDeviceLayout);
            spinner =  row.findViewById(R.id.downloadIndicator);
            // Stored under a resource-id tag, and getView reads it back with the same key.
            row.setTag(R.id.holder, this);
        }
    };

    /*------------------------------------------------------------------------*/
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so layout attributes that depend on a root are not
            // applied. The SuppressLint on this method covers this.
            convertView =  inflater.inflate(R.layout.opds_row, null);
            holder = new ViewHolder(convertView);
            // Text sizes are set only on new rows. Recycled rows keep theirs, since the sizes stay
            // fixed for the adapter's life.
            ViewTextSizer.setTextSize(holder.title, titleSize);
            ViewTextSizer.setTextSize(holder.subtitle, subtitleSize);
        } else {
            holder = (ViewHolder)convertView.getTag(R.id.holder);
        }
        // Updated on every bind, so a recycled holder points at its new position before
        // ensureCoverLoad reads it.
        holder.position = position;
        OpdsEntry e = entries.getEntry(position);
        holder.title.setText(e.getTitle());
        holder.subtitle.setText(e.getSubtitle());
        // loadCover returns the bitmap the entry has now plus a fromCache flag. Only when the flag
        // is false does a type-1 entry start a background load.
        OpdsEntry.LoadedCover lc = e.loadCover();
        setThumbnail(holder, lc.bitmap);
        // Only type 1 entries get the cover load and the on-device and checkbox controls. Every
        // other type hides onDeviceLayout completely.
        if(e.getEntryType() == 1) {
            if(!lc.fromCache) {
                ensureCoverLoad(holder);
            }
            holder.onDeviceLayout.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            // Downloaded and queued keys both start the spinner and make the checkbox INVISIBLE,
            // which keeps its space. Any other key removes the spinner with GONE.
            if(activity.isDownloaded(e.getKey())) {
                holder.spinner.startSpinning();
                holder.checkBox.setVisibility(View.INVISIBLE);
            } else {
                if(activity.isQueued(e.getKey())) {
                    holder.spinner.startSpinning();
                    holder.checkBox.setVisibility(View.INVISIBLE);
                } else {
                    holder.spinner.setVisibility(View.GONE);
                }
            }
        } else {
            holder.onDeviceLayout.setVisibility(View.GONE);
        }
        // The checked state is set on every row, even when the checkbox is hidden, so a recycled
        // row does not carry over the previous entry's selection.
        holder.checkBox.setChecked(e.isSelected());
        return convertView;
    }
    /*------------------------------------------------------------------------*/
    private void setThumbnail(ViewHolder holder, Bitmap bitmap) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)holder.thumb.getLayoutParams();
        // Forces a square of thumbSize on each side. The cast requires the thumb's parent to be a
        // LinearLayout.
        p.width = p.height = thumbSize;
        holder.thumb.setLayoutParams(p);
        holder.thumb.setImageBitmap(bitmap);
    }

    /*------------------------------------------------------------------------*/
    private class CoverLoadTask extends AsyncTask<Void, Void, Void> {
        int position;
        OpdsEntry entry;
        /*--------------------------------------------------------------------*/
        CoverLoadTask(int position) {
            this.position = position;
            this.entry = entries.getEntry(position);
        }
        /*--------------------------------------------------------------------*/
        @Override
        protected Void doInBackground(Void... params) {
            try {
                entry.cacheCover();
                // This runs on a worker thread, so the refresh is posted to the UI thread instead
                // of calling notifyDataSetChanged here.
                notifyDataChangedOnUi();
            } catch(Throwable e) {
                // Any Throwable, errors included, is only logged, and the row keeps its current
                // bitmap.
                AppUtils.logDebugException("XmlAdapter loading cover thumb", e);
            }
            return null;
        }
    };
    /*------------------------------------------------------------------------*/
    private void startCoverLoad(int position, ViewHolder holder) {
        // executeOnExecutor can reject a task when the pool is full. The catch clears holder.task
        // so the next bind tries again.
        try {
            CoverLoadTask loadTask = new CoverLoadTask(position);
            holder.task = new WeakReference<>(loadTask);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch(Throwable e) {
            AppUtils.log("XmlAdapter: Too many threads");
            holder.task = null;
        }
    }
    /*------------------------------------------------------------------------*/
    private void ensureCoverLoad(ViewHolder holder) {
        int position = holder.position;
        if(holder.task == null) {
            startCoverLoad(position, holder);
        } else {
            CoverLoadTask task = holder.task.get();
            if (task == null) {
                startCoverLoad(position, holder);
            } else {
                if (task.position != position) {
                    task.cancel(false);
                    startCoverLoad(position, holder);
                }
            }
        }
    }
    /*------------------------------------------------------------------------*/
    private void notifyDataChangedOnUi() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        activity.runOnUiThread(r);
    }
}
