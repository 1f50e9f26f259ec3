/*
 * Builds clickable identifier links for a book's details. The constructor fills a table from
 * identifier type to link names and URL templates, first from built-in defaults, then from library
 * entries whose id starts with "**". buildLinkText formats each of the book's identifiers as an
 * HTML fragment and joins them with commas. It parses the result and replaces each parsed link
 * span with a ClickableSpan that opens the URL in a view intent.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookMetadata;
import com.torbeto.cclibrary.LocalData.book.Collation;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdentifierLinks
{
	/**
	 * Maps an identifier type to a map of link name to a URL template containing %s.
	 */
	HashMap <String, HashMap<String,String>> idLinkTemplates = new HashMap <String, HashMap<String,String>>();
	
	private void addDefaultTemplate(String key, String template)
	{
		// Defaults use the key as the link name, so a library rule with the same key and name
		// replaces the default.
		putTemplate(key, key, template);
	}
	
	/**
	 * Creates the inner map on first use. A repeated name under the same key overwrites the
	 * earlier template.
	 */
	private void putTemplate(String key, String name, String template)
	{
		HashMap <String, String> templateInfo = idLinkTemplates.get(key);
		if(templateInfo == null)
		{
			templateInfo = new HashMap <String,String>();
			idLinkTemplates.put(key, templateInfo);
		}				
		templateInfo.put(name, template);
	}
	
	public IdentifierLinks()
	{
		// sets up standard {keyword -> url template} dictionary
		addDefaultTemplate("amazon", "http://amzn.com/%s");
		addDefaultTemplate("asin", "http://amzn.com/%s");
		addDefaultTemplate("amazon_fr", "http://www.amazon.fr/dp/%s");
		addDefaultTemplate("amazon_de","http://www.amazon.de/dp/%s");
		addDefaultTemplate("amazon_uk","http://www.amazon.co.uk/dp/%s");
		addDefaultTemplate("amazon_it","http://www.amazon.it/dp/%s");
		addDefaultTemplate("amazon_jp","http://www.amazon.jp/dp/%s");
		addDefaultTemplate("amazon_es","http://www.amazon.es/dp/%s");
        addDefaultTemplate("amazon_br","http://www.amazon.com.br/dp/%s");
		addDefaultTemplate("goodreads","http://www.goodreads.com/book/show/%s");
		addDefaultTemplate("isbn","http://www.worldcat.org/isbn/%s");
		addDefaultTemplate("doi","http://dx.doi.org/%s");
		addDefaultTemplate("arxiv","http://arxiv.org/abs/%s");
		addDefaultTemplate("oclc","http://www.worldcat.org/oclc/%s");
		addDefaultTemplate("google","http://books.google.com/books?id=%s");
		addDefaultTemplate("barnesnoble","http://www.barnesandnoble.com/%s");
		// look in the library list for more link rules
		LinkedHashMap <String, String> libraryInfo = AppSettings.getLibraryInformation(CCApplication.getAppContext());
		Iterator <String> idIter = libraryInfo.keySet().iterator();
		String id;
		JSONObject libraryObject, idArray;
		JSONArray templateArray;
		while(idIter.hasNext())
		{
			id = idIter.next();
			if(!id.startsWith("**")) // only entries whose id starts with ** are used; skip others
				continue;
			String info = libraryInfo.get(id);
			if(info == null)
				continue;
			// expects { id_link_rules: { identifier: [[name, template], ...] } }
			try 
			{
				libraryObject = new JSONObject(info);
				idArray = libraryObject.getJSONObject("id_link_rules");
				Iterator <String> ruleIter = idArray.keys();
				while(ruleIter.hasNext())
				{
					String identifier = ruleIter.next();
					templateArray = idArray.getJSONArray(identifier);
					for(int i = 0; i < templateArray.length(); ++i)
					{
						// Each rule is a [name, template] pair; "{id}" becomes "%s" so formatLink
						// can substitute the identifier value.
						putTemplate(identifier, templateArray.getJSONArray(i).getString(0),	templateArray.getJSONArray(i).getString(1).replace("{id}","%s"));
					} 
				}		
			} 
			catch (Throwable e) 
			{
				// A malformed entry is skipped, but rules already added from it before the error
				// are kept.
				continue;
			}				
		}
	}
	
	public SpannableStringBuilder buildLinkText(final Activity context, BookMetadata book)
	{
		HashMap <String,String> identifiers = book.getIdentifiers();
		Set <String> keys = identifiers.keySet();
		ArrayList <String> idList = new ArrayList <String>(); 
// prefix:id -> id become clickable, prefix is wrapped round them to indicate type
		Iterator <String> iter = keys.iterator();
		String key, value;
		while(iter.hasNext())
		{
			key = iter.next();
			String keyLower = key.toLowerCase();
			value = identifiers.get(key);
			// Lookup uses the lowercased key, so only templates stored under lowercase keys can
			// match.
			if(idLinkTemplates.containsKey(keyLower))
			{
				HashMap <String,String> linkRules = idLinkTemplates.get(keyLower);
				Iterator <String> ruleIter = linkRules.keySet().iterator();
				String linkKey;
				while(ruleIter.hasNext())
				{
					linkKey = ruleIter.next();
					// Adds one link per rule, so an identifier type with two templates shows two
					// entries.
					idList.add(formatLink(linkKey, linkRules.get(linkKey), value, value));
				}
			}
			else if(keyLower.equals("url") || keyLower.equals("uri")) // if it looks like a URL make it a link
			{
				try
				{
					if(value.length() >= 8)
						value = value.substring(0,8).replace('|', ':') + value.substring(8,value.length()).replace('|', ','); 
					idList.add(formatLink(keyLower, "%s", value, new URL(value).getHost()));
				}
				catch(MalformedURLException ex)
				{
					idList.add(formatLink(keyLower, null, value, value)); // not actually a valid URL after all
				}				
			}
			else
			{
				idList.add(formatLink(keyLower, null, value, value)); // not clickable
			}
		}

		if(idList.size() > 0)
		{
			// Entries are sorted as whole strings with their name prefix and HTML included.
			Collation.sort(idList);
			String idString = TextUtils.join(", ", idList);
			// Html.fromHtml turns each anchor into a URLSpan, which the loop then swaps for a
			// ClickableSpan over the same range.
			SpannableStringBuilder contents = new SpannableStringBuilder(Html.fromHtml(idString));
			// after applying the html parsing we get url spans. these can link to anything without my say
			URLSpan[] realSpans = contents.getSpans(0, contents.length(), URLSpan.class);		
			for(URLSpan span:realSpans)
			{ 
				int start = contents.getSpanStart(span);
				int end = contents.getSpanEnd(span);
				contents.removeSpan(span);
				ClickableSpan theSpan = new ClickableSpan()
				{
					// Opens the span's URL with an ACTION_VIEW intent; any failure is logged and
					// reported with a toast.
					public void onClick(View widget)
					{
						try
						{
							Intent i = new Intent(Intent.ACTION_VIEW); 
							AppUtils.logFormatted("URL: %s - %s",span.getURL(), Uri.parse(span.getURL()));
							i.setData(Uri.parse(span.getURL()));
							context.startActivity(i);
						}
						catch(Throwable e)
						{
							AppUtils.logDebugException("Clicking on an identifier", e);
							Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_SHORT).show();
						}
					}
				};
				contents.setSpan(theSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Gives the link text the app's link colour.
				ForegroundColorSpan colour  = new ForegroundColorSpan(AppUtils.getLinkColor(CCApplication.getAppContext()));
				contents.setSpan(colour, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return contents;
		}
		// Returned when the book has no identifiers.
		return null;
	}
		
	private String formatLink(String name, String template, String id, String tip)
	{
		String nameText = TextUtils.htmlEncode(String.valueOf(name));
		if(template == null)
			return nameText + ":" + TextUtils.htmlEncode(String.valueOf(id));
		return nameText + ":" + "<a href=\"" + template.replace("%s", TextUtils.htmlEncode(String.valueOf(id))) + "\">"
				+ TextUtils.htmlEncode(String.valueOf(tip)) + "</a>";
	}
}
