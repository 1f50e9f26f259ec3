/*
 * Turns strings into styled text whose links report clicks to a listener. Each string becomes an
 * HTML anchor with a ccil href, whose host is the Base64 category and whose path is the Base64
 * value. toClickableSpans joins the anchors, parses them with Html.fromHtml, and replaces every
 * URLSpan with a ClickableSpan and a colour span. On click, ccil links are decoded back to type
 * and data; other schemes pass only the Uri.
 */
package com.torbeto.cclibrary;

import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;

import java.util.HashMap;

public class LinkSpanBuilder
{
  public interface LinkClickListener
  {
    public void onLinkClicked(String scheme, Uri uri, String type, String data);
  }

  private LinkSpanBuilder.LinkClickListener listener;

  public LinkSpanBuilder(LinkSpanBuilder.LinkClickListener listener)
  {
    this.listener = listener;
  }

  /**
   * Each link is looked up in url for an optional second address, and label is the text of the
   * anchor added for it.
   */
  public SpannableStringBuilder linkifyWithUrls(String category, String[] links, String connector, HashMap<String, String> url, String label)
  {
    String[] newLinks = new String[links.length];
    for(int i = 0 ; i < links.length ; i++)
    {
      String alternative = url.get(links[i]);
      // A missing or empty entry yields only the ccil anchor.
      if((alternative == null) || (alternative.length() <= 0))
      {
        newLinks[i] = buildLinkTag(category, links[i], links[i]);
        continue;
      }

      AppUtils.logFormatted("second link=%s", alternative);
      // A failure in Uri.parse is swallowed, leaving auri null so only the plain anchor is used.
      Uri auri = null;
      try
      {
        auri = Uri.parse(alternative);
      }
      catch(Throwable tt)
      {
      }
      // An address with a scheme, such as one starting with https:, gets the extra parenthesised
      // anchor; a bare word without a scheme is dropped.
      if((auri != null) && (auri.getScheme() != null))
      {
        newLinks[i] = buildLinkTag(category, links[i], links[i]) + AppUtils.formatString(" (<a href=\"%s\">%s</a>)", new Object[]{alternative, label});
      }
      else
      {
        newLinks[i] = buildLinkTag(category, links[i], links[i]);
      }
    }

    return toClickableSpans(newLinks, connector);
  }

  public SpannableStringBuilder linkifyAll(String category, String[] links, String connector)
  {
    String[] newLinks = new String[links.length];
    for(int i = 0 ; i < links.length ; i++)
    {
      newLinks[i] = buildLinkTag(category, links[i], links[i]);
    }

    return toClickableSpans(newLinks, connector);
  }

  public SpannableStringBuilder linkifyOne(String category, String link, String label)
  {
    String[] newLinks = new String[1];
    newLinks[0] = buildLinkTag(category, link, label);

    return toClickableSpans(newLinks, "");
  }

  private SpannableStringBuilder toClickableSpans(String[] hrefs, String connector)
  {
    // Replaces each URLSpan produced by Html.fromHtml with a ClickableSpan that reports to the listener
    if(hrefs.length > 0)
    {
      // For links {a, b} and connector ", " this gives anchorA, anchorB followed by one space.
      String htmlString = TextUtils.join(connector, hrefs) + " ";
      SpannableStringBuilder strBuilder = new SpannableStringBuilder(Html.fromHtml(htmlString));
      URLSpan[] urls = strBuilder.getSpans(0, strBuilder.length(), URLSpan.class);        
      for(final URLSpan span : urls)
      {
        int start = strBuilder.getSpanStart(span);
        // Start and end are read before removal so the replacement spans cover the same range.
        int end = strBuilder.getSpanEnd(span);
        strBuilder.removeSpan(span);

        strBuilder.setSpan(new ClickableSpan(){
          @Override
          public void onClick(View widget)
          {
            // The handler reads the href of the URLSpan it replaced, captured as a final variable.
            String href = span.getURL();
            Uri uri = Uri.parse(href);
            String scheme = uri.getScheme();

            // A link without a scheme does nothing when clicked.
            if(scheme != null)
            {
              if(scheme.equals("ccil"))
              {
                AppUtils.logFormatted("in onclick uri = %s, scheme=%s", href, uri.getScheme());
                // The host holds the encoded category, and the path after its leading slash holds
                // the encoded value; both are decoded with the platform default charset.
                String type = new String(Base64.decode(uri.getHost().getBytes(), Base64.DEFAULT));
                String data = new String(Base64.decode(uri.getPath().substring(1).getBytes(), Base64.DEFAULT));

                listener.onLinkClicked(scheme, uri, type, data);
              }
              else
              {
                listener.onLinkClicked(scheme, uri, null, null);
              }
            }
          }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        strBuilder.setSpan(new ForegroundColorSpan(AppUtils.getLinkColor(CCApplication.getAppContext())), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      return strBuilder;
    }
    else
    {
      // An empty array skips HTML parsing and returns empty text.
      return new SpannableStringBuilder("");
    }
  }

  private String buildLinkTag(String type, String value, String label)
  {
    return "<a href=\"" + AppUtils.formatString("ccil://%s/%s\">%s</a>", new Object[]{Base64.encodeToString(type.getBytes(), Base64.DEFAULT), Base64.encodeToString(value.getBytes(), Base64.DEFAULT), label});
  }
}
