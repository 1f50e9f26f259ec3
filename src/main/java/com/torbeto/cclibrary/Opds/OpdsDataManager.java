package com.torbeto.cclibrary.Opds;

import android.net.Uri;

import com.torbeto.cclibrary.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the list as page chunks keyed by absolute entry index, and requests the next page as the
 * user nears the end of the loaded range.
 */
public class OpdsDataManager
{
	private OpdsActivity activity;
	
	OpdsDataManager(OpdsActivity activity)
	{
		setActivity(activity);
		defaultEntry.setTitle("[Data is reloading]");
		pages = new ArrayList<PageChunk>(4);
	}
	
	public synchronized void setActivity(OpdsActivity activity)
	{
		this.activity = activity;
		this.defaultEntry = new OpdsEntry(activity);
		this.defaultEntry.setTitle("[Data is reloading]");
	}
	
	private OpdsEntry defaultEntry;
	
	// URL of the list currently being displayed
	private String listUrl;
	
	class PageChunk
	{
		int start;
		int end;
		String url;
		OpdsEntry[] entries;
		
		/**
		 * index must lie within start..end, because entries is offset by start.
		 */
		OpdsEntry getEntry(int index)
		{
			if (entries == null)
			{
				return null;
			}
			else
			{
				return entries[index - start];
			}
		}
	}
	
	private List<PageChunk> pages;
	
	/**
	 * Entries not loaded yet come back as the shared placeholder titled "[Data is reloading]".
	 */
	synchronized OpdsEntry getEntry(int index)
	{
		maybePreload(index);
		int pageIndex = findPageIndex(index);
		if (pageIndex == -1)
		{
			return defaultEntry;
		}
		OpdsEntry result = pages.get(pageIndex).getEntry(index);
		if (result == null)
		{
			return defaultEntry;
		}
		else
		{
			result.setActivity(activity);
			return result;
		}
	}
	
	// URL to retrieve the next chunk
	// will be null while we are already loading it, for example
	private String nextUrl;
	
	/**
	 * Chunks are only prepended or appended. A chunk that starts inside the loaded range is
	 * dropped, but it still clears preloading. A chunk for another list returns early and leaves
	 * preloading set.
	 */
	synchronized void addPage(int start, int finish, String url, List<OpdsEntry> entries)
	{
		if (listUrl != null)
		{
			String strippedUrl = stripQuery(url);
			if (!listUrl.equalsIgnoreCase(strippedUrl))
			{
				// data for a list other than the current one; drop it
				return;
			}
		}
		AppUtils.logAtLevelFormatted(8, "Opds DataManager addData: start=%d, finish=%d, url=%s",
				start, finish, url);
		PageChunk newPage = new PageChunk();
		newPage.start = start;
		newPage.end = finish;
		newPage.url = url;
		newPage.entries = entries.toArray(new OpdsEntry[0]);
		int lastIndex = lastIndex();
		int firstIndex = firstIndex();
		if (start < firstIndex || firstIndex == -1)
		{
			pages.add(0, newPage);
		}
		else if (start > lastIndex)
		{
			pages.add(newPage);
		}
		preloading = false;
	}
	
	public synchronized int getCount()
	{
		int count = 0;
		for (PageChunk page : pages)
		{
			// end is inclusive, so a chunk covering 0..24 counts 25.
			count += page.end - page.start + 1;
		}
		return count;
	}
	
	private String stripQuery(String url)
	{
		int q = url.indexOf('?');
		if (q < 0)
		{
			return url;
		}
		else
		{
			return url.substring(0, q);
		}
	}
	
	public synchronized void setListUrl(String url)
	{
		// The query is stripped so that pages of the same list, which differ only in their query
		// string, still match in addPage.
		this.listUrl = stripQuery(url);
		pages.clear();
		this.nextUrl = null;
	}
	
	// Whether we are currently loading a new chunk of data
	private boolean preloading;
	
	private void maybePreload(int index)
	{
		if (preloading)
		{
			return;
		}
		// Loads when the requested index is within five of the loaded end, for example last 24 and
		// index 20. Clearing nextUrl and setting preloading stops duplicate requests until addPage
		// runs.
		if ((lastIndex() < index + 5) && (nextUrl != null))
		{
			AppUtils.logAtLevelFormatted(8,
					"Opds DataManager preloading at position %d, URL %s", index, nextUrl);
			activity.loadUrl(nextUrl, FeedParser.LoadMode.APPEND);
			nextUrl = null;
			preloading = true;
		}
		return;
	}
	
	/**
	 * Null is ignored. With offsets 25 and 50, the URL with 50 is kept.
	 */
	synchronized void setNextUrl(String url)
	{
		if (url == null)
		{
			return;
		}
		else if (nextUrl == null)
		{
			nextUrl = url;
		}
		else
		{
			try
			{
				// we always want to store the one with the LARGEST offset
				String nextOffset = Uri.parse(nextUrl).getQueryParameter("offset");
				String urlOffset = Uri.parse(url).getQueryParameter("offset");
				if ((nextOffset != null) && (urlOffset != null))
				{
					if (Integer.parseInt(nextOffset) < Integer.parseInt(urlOffset))
					{
						nextUrl = url;
					}
				}
			}
			catch (Throwable ex)
			{
				// store whatever's the most recent in this case
				nextUrl = url;
			}
		}
	}
	
	private int lastIndex()
	{
		if (pages.size() == 0)
		{
			return -1;
		}
		return (pages.get(pages.size() - 1).end);
	}
	
	private int firstIndex()
	{
		if (pages.size() == 0)
		{
			return -1;
		}
		return (pages.get(0).start);
	}
	
	private int findPageIndex(int index)
	{
		for (int i = 0, n = pages.size(); i < n; i++)
		{
			PageChunk page = pages.get(i);
			if (index >= page.start && index <= page.end)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Check whether an entry with the given key is in the list of loaded entries.
	 *
	 * @param coverUrl The key to search for
	 * @param select   true to mark the entry as selected, false otherwise
	 * @return true if a matching entry was found, false otherwise
	 */
	synchronized boolean markIfPresent(String coverUrl, boolean select)
	{
		for (PageChunk page : pages)
		{
			OpdsEntry[] entries = page.entries;
			if (entries != null)
			{
				for (OpdsEntry entry : entries)
				{
					if (coverUrl.equals(entry.getKey()))
					{
						if (select)
						{
							entry.setSelected(true);
						}
						return true;
					}
				}
			}
		}
		return false;
	}
}
