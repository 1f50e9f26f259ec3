/*
 * Holds one catalog entry's display data and loads its cover. loadCover reads only the activity's
 * cover cache and falls back to a shared placeholder, while cacheCover downloads a resized cover
 * into that cache when it is not yet there. setActivity rebinds the activity reference when the
 * screen changes.
 */
package com.torbeto.cclibrary.Opds;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;

public class OpdsEntry
{
	
	/**
	 * fromCache is false only when the placeholder is returned.
	 */
	class LoadedCover
	{
		public Bitmap bitmap;
		public boolean fromCache;
		
		LoadedCover(Bitmap bitmap, boolean fromCache)
		{
			super();
			this.bitmap = bitmap;
			this.fromCache = fromCache;
		}
	}
	
	public OpdsEntry(OpdsActivity activity)
	{
		super();
		this.activity = activity;
		// The placeholder is decoded by the first entry created and shared by every entry after
		// it.
		if (placeholderBitmap == null)
		{
			placeholderBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable
					.cs_placeholder_image);
		}
	}
	
	private String title;
	private String href;
	private String coverUrl;
	
	public LoadedCover loadCover()
	{
		LoadedCover result = null;
		if (coverUrl != null)
		{
			byte[] data = activity.getCoverCache().queryCover(coverUrl);
			if (data != null)
			{
				result = new LoadedCover(BitmapFactory.decodeByteArray(data, 0, data.length), true);
			}
		}
		if (result == null)
		{
			result = new LoadedCover(placeholderBitmap, false);
		}
		return result;
	}
	
	void cacheCover()
	{
		if (coverUrl == null)
		{
			return;
		}
		if (activity.getCoverCache().queryCover(coverUrl) != null)
		{
			return;
		}
		try
		{
			int coverSize = AppSettings.getThumbnailSizeList(activity);
			ServerConnection httpClient = new ServerConnection(ServerConnection.getServerUrl());
			int lastSlash = coverUrl.lastIndexOf('/');
			byte[] coverBytes = null;
			// Requests a size-specific variant, e.g. a/b/c with size 150 becomes a/b_150_150/c; a
			// URL without a slash past position 0 is fetched unchanged.
			if (lastSlash > 0)
			{
				String fullCoverUrl = AppUtils.formatString(
						"%s_%d_%d%s", coverUrl.substring(0, lastSlash),
						coverSize, coverSize, coverUrl.substring(lastSlash));
				coverBytes = httpClient.openUrlAsBytes(fullCoverUrl);
			}
			else
			{
				coverBytes = httpClient.openUrlAsBytes(coverUrl);
			}
			// Stored under the unmodified URL, the key that loadCover and the early check above
			// look up.
			activity.getCoverCache().saveCover(coverUrl, coverBytes);
		}
		catch (Throwable ex)
		{
			// A failure leaves the cache without this cover, so loadCover keeps returning the
			// placeholder.
			AppUtils.logDebugException("ContentServer: Error downloading bitmap.", ex);
		}
	}
	
	public String getHref()
	{
		return href;
	}
	
	void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setHref(String href)
	{
		this.href = href;
	}
	
	void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}
	
	String getSubtitle()
	{
		return subtitle;
	}
	
	public void setKey(String key)
	{
		this.key = key;
	}
	
	private String subtitle;
	
	int getEntryType()
	{
		return entryType;
	}
	
	void setCoverUrl(String coverUrl)
	{
		this.coverUrl = coverUrl;
	}
	
	public String getTitle()
	{
		return title;
	}
	
	private String key;
	
	public String getKey()
	{
		// A null key reads as "<>", so comparisons such as markIfPresent's never receive null.
		return (key == null) ? "<>" : key;
	}
	
	void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	boolean isSelected()
	{
		return selected;
	}
	
	private int entryType;
	private boolean selected;
	private OpdsActivity activity;
	private static Bitmap placeholderBitmap;
	
	public void setActivity(OpdsActivity activity)
	{
		this.activity = activity;
	}
	
	void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
