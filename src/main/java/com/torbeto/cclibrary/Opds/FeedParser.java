/*
 * Downloads an OPDS Atom feed off the UI thread and turns it into OpdsEntry rows for
 * OpdsActivity's list. doInBackground calls parseFeed, which fetches the bytes through
 * ServerConnection, parses them with DOM, reads the feed's id to learn whether it is a category or
 * the server root, records the next-page link, and builds one entry per entry element that is not
 * a library. onPostExecute passes the list to showFeed, which shows an error dialog for a null
 * list or otherwise adds the page to the adapter's data manager, replacing or appending according
 * to mode. Fields written in the background are read afterwards on the UI thread.
 */
package com.torbeto.cclibrary.Opds;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Feed fetcher and parser.
 */

public class FeedParser extends AsyncTask<Void, Void, List<OpdsEntry>> {

    /**
     * REPLACE starts a new list at this feed; APPEND adds the fetched page after the entries
     * already shown.
     */
    public enum LoadMode {REPLACE, APPEND}

    private OpdsActivity activity;
    private String url;
    private String nextUrl;
    private LoadMode mode;
    private boolean isCategory;
    private String categoryPrefix, categoryId;
    private JSONObject libraryInfo;
    private String libraryId;
    private boolean isNewServer;
    /**
     * List position and pixel offset from the top, restored after a REPLACE load.
     */
    private int showPosition, showOffset;

    /**
     * A failed download or XML parse returns an empty list, while a failure to build the parser or
     * to read the entries returns null; showFeed treats only null as an error, so an unreachable
     * server produces an empty list.
     */
    protected List<OpdsEntry> parseFeed(Void... params) {
        List<OpdsEntry> result = new ArrayList<>();
        ServerConnection connection;
        // Constructing the connection also makes sure the shared HTTP client exists for the
        // current server URL.
        connection = new ServerConnection(ServerConnection.getServerUrl());
        DocumentBuilder DOMparser;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DOMparser = dbf.newDocumentBuilder();
        } catch (Throwable e) {
            AppUtils.logDebugException("ContentServer: Error parsing in DOM", e);
            return null;
        }
        Document dom;
        Element docEle;
        NodeList idNodes;
        // Fetch and parse the feed; a failure here yields an empty list
        try {
            AppUtils.logAtLevelFormatted(8, "Feedparser have url=%s", new Object[]{url});
            byte[] feedData = connection.openUrlAsBytes(url);
            InputStream bais = new ByteArrayInputStream(feedData);
            AppUtils.logAtLevelFormatted(8, "Feedparser have bytearray length=%d", new Object[]{feedData.length});
            dom = DOMparser.parse(bais);
            bais.close();

            docEle = dom.getDocumentElement();
            isCategory = false;
            // getElementsByTagName searches all descendants, so item 0 is the first id in document
            // order, which comes before the ids inside the entries.
            idNodes = docEle.getElementsByTagName("id");
        } catch (Throwable e) {
            return result;
        }
        try {
            if (idNodes.getLength() > 0) {
                String ftype = idNodes.item(0).getTextContent();
                AppUtils.logAtLevelFormatted(8, "Feedparser got category string %s", new Object[]{ftype});
                String[] urnParts;
                if (ftype.startsWith("calibre-category:")) {
                    // Example: "calibre-category:authors:42" gives prefix "authors" and id "42".
                    urnParts = ftype.split(":");
                    isCategory = true;
                    categoryPrefix = urnParts[1];
                    categoryId = urnParts[2];
                }
                else if (ftype.startsWith("calibre-all:")) {
                    urnParts = ftype.split(":");
                    isCategory = true;
                    // Example: "calibre-all:x" gives prefix "calibre-all:" and id "x".
                    categoryPrefix = urnParts[0] + ":";
                    categoryId = urnParts[1];
                }
                else if (ftype.startsWith("urn:calibre:main")) {
                    // fetch list of libraries on server
                    try {
                        // isNewServer becomes true exactly when the href of a rel="start" link
                        // carries a library_id query parameter; showFeed then hands libraryId and
                        // the fetched info to the activity.
                        NodeList ftypeNodes = docEle.getElementsByTagName("link");
                        for (int i = 0; i < ftypeNodes.getLength(); i++) {
                            Node ftypeNode = ftypeNodes.item(i);
                            NamedNodeMap attrs = ftypeNode.getAttributes();
                            Node rel = attrs.getNamedItem("rel");
                            if (rel != null && rel.getNodeValue().equals("start")) {
                                String relVal = attrs.getNamedItem("href").getNodeValue();
                                Uri startUri = Uri.parse(relVal);
                                libraryId = startUri.getQueryParameter("library_id");
                                isNewServer = libraryId != null;
                                AppUtils.logAtLevelFormatted(8, "Feedparser isNewServer %b, %s", new Object[]{isNewServer, libraryId});
                                if (isNewServer) {
                                    // new Calibre version, fetch library info
                                    libraryInfo = connection.fetchLibraryInfo();
                                }
                                else {
                                    // old Calibre version, set current library to null
                                    OpdsActivity.currentLibrary = null;
                                }
                            }
                        }
                    } catch (Throwable e1) {
                        AppUtils.logDebugException("Feedparser ftype link analysis exception", e1);
                    }
                }
            }
            // Must run on the feed element so that nextUrl is set before showFeed stores it in the
            // data manager.
            readNextLink(docEle);

            NodeList entries = docEle.getElementsByTagName("entry");

            // Iterate through the entries
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element)entries.item(i);
                // An entry without an id or title element throws here, and the whole feed is then
                // reported as failed by returning null.
                String key = ((Element)entry.getElementsByTagName("id").item(0)).getTextContent();
                if (key.startsWith("calibre-library:")) {
                    // skip libraries
                }
                else {
                    OpdsEntry opdse = new OpdsEntry(activity);
                    opdse.setTitle(((Element)entry.getElementsByTagName("title").item(0)).getTextContent());
                    Element author = (Element)entry.getElementsByTagName("author").item(0);
                    if (author != null) {
                        readAuthors(opdse, author, entry);
                    } else {
                        readContent(opdse, entry);
                    }
                    if (key.startsWith("urn:uuid:")) {
                        // Strips the 9-character "urn:uuid:" prefix so the key is the bare UUID
                        // that markDownloaded looks up; other ids set no key.
                        opdse.setKey(key.substring(9));
                    }
                    readLinks(opdse, entry);
                    markDownloaded(opdse, BookDatabase.peekInstance());
                    result.add(opdse);
                }
            }
            return result;
        } catch (Throwable e) {
            AppUtils.logDebugException("ContentServer: Error parsing in DOM", e);
        }
        return null;
    }

    FeedParser(OpdsActivity activity, String url, int showPosition, int showOffset)
    {
        this.activity = activity;
        mode = LoadMode.REPLACE;
        // A null url falls back to the relative "opds" root, which buildCompleteUrl resolves
        // against the server URL.
        this.url = (url != null) ? url : "opds";
        this.showPosition = showPosition;
        this.showOffset = showOffset;
    }

    /**
     * Returns this so the mode can be chained after construction and before execute.
     */
    FeedParser setMode(LoadMode newMode)
    {
        mode = newMode;
        return this;
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress();
    }

    @Override
    protected List<OpdsEntry> doInBackground(Void... params) {
        return parseFeed(params);
    }

    @Override
    protected void onPostExecute(List<OpdsEntry> entries) {
        showFeed(entries);
    }

    /**
     * Runs on the UI thread with the result of parseFeed.
     */
    protected void showFeed(List<OpdsEntry> entries) {
        // Library info is passed before the null check, so the activity receives it even when the
        // feed failed.
        if (isNewServer) {
            activity.setLibraries(libraryId, libraryInfo);
        }
        if (entries == null) {
            // parsing the feed failed
            activity.setNavigationState(isCategory, categoryPrefix, categoryId);
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
            builder
                    .setMessage(activity.getString(R.string.csDoesntAnswerCorrectly))
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.finish();
                        }
                    });
            try {
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Throwable e) {
                // ignore failures to show the dialog
            }
            return;
        }
        // The page's start index comes from the offset query parameter, defaulting to 0 and
        // staying 0 if it is missing or not a number. Example: a url with offset=25 and 25 entries
        // gives offset 25 and limit 49.
        int offset = 0;
        try {
            Uri uri = Uri.parse(url);
            String sa = uri.getQueryParameter("offset");
            if (sa != null) {
                offset = Integer.parseInt(sa);
            }
        } catch (Throwable e) {
            AppUtils.logDebugException("malformed URI in feedparser", e);
        }
        // limit is the inclusive index of the last entry, so an empty list gives limit = offset -
        // 1.
        int limit = offset + entries.size() - 1;
        OpdsAdapter adapter = (OpdsAdapter) activity.getListAdapter();
        OpdsDataManager dataManager = adapter.getEntries();
        switch (mode) {
            case REPLACE:
                // replace content (or initialize)
                dataManager.setListUrl(url);
                // A new adapter wraps the same data manager; because adapter is reassigned,
                // notifyDataSetChanged below goes to this new adapter.
                adapter = new OpdsAdapter(activity, dataManager);
                activity.setListAdapter(adapter);
                dataManager.addPage(offset, limit, url, entries);
                break;

            case APPEND:
                // adding to existing list
                dataManager.addPage(offset, limit, url, entries);
                break;
        }

        dataManager.setNextUrl(nextUrl);
        final ListView listView = activity.getListView();
        if (mode == LoadMode.REPLACE) {
            listView.setSelection(0);
            AppUtils.logFormatted(
                    "OPDS FeedParser: before add change listener. showPosition=%d, showOffset=%d, LV count=%d, manager count=%d",
                    showPosition, showOffset, listView.getCount(), dataManager.getCount());
            // The listener removes itself, so it fires only on the next layout, when the new rows
            // exist; posting defers setSelectionFromTop until that layout pass has finished.
            activity.getListView().addOnLayoutChangeListener(
                    new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            AppUtils.log("OPDS FeedParser: before remove change listener and post");
                            listView.removeOnLayoutChangeListener(this);
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.log("OPDS FeedParser: in post before setSelection");
                                    listView.setSelectionFromTop(showPosition, showOffset);
                                }
                            });
                        }
                    });
        }
        AppUtils.log("OPDS FeedParser: before notifyDataSetChanged");
        adapter.notifyDataSetChanged();

        activity.setNavigationState(isCategory, categoryPrefix, categoryId);
    }

    /**
     * Joins the name elements of the first author element with " & ", so "A" and "B" become "A &
     * B". Then appends the first "SERIES: " line of the entry's content in parentheses, as in "A &
     * B (Dune [3])".
     */
    private void readAuthors(OpdsEntry opdse, Element author, Element node) {
        NodeList names = author.getElementsByTagName("name");
        StringBuilder authors = new StringBuilder();
        for (int ii = 0; ii < names.getLength(); ii++) {
            authors.append(names.item(ii).getTextContent());
            if (ii != names.getLength() - 1)
                authors.append(" & ");
        }
        Element el = (Element)node.getElementsByTagName("content").item(0);
        if (el != null) {
            try {
                for (String ln : el.getTextContent().split("\n")) {
                    ln = ln.trim();
                    if (ln.startsWith("SERIES: ")) {
                        authors.append(" (").append(extractSeries(ln)).append(")");
                        break;
                    }
                }
            } catch (Throwable e) {
                // ignored
            }
        }
        opdse.setSubtitle(authors.toString());
    }

    // extract series information, with or without index
    private String extractSeries(String fullSeriesName) {
        // Example: "SERIES: Dune [3] extra" matches, and taking the text from index 8, the length
        // of "SERIES: ", through "]" gives "Dune [3]"; "SERIES: Dune" does not match and yields
        // "Dune".
        if (fullSeriesName.matches("SERIES: [^\\[]+?\\[\\d+\\].*")) {
            int bracketPos = fullSeriesName.indexOf(']'); // stored as SERIES: no [0]
            return fullSeriesName.substring(8, bracketPos+1);
        }
        else {
            // assume there is no index
            return fullSeriesName.substring(8);
        }
    }

    private void readContent(OpdsEntry opdse, Element node) {
        Element el = (Element)node.getElementsByTagName("content").item(0);
        if (el != null) {
            opdse.setSubtitle(el.getTextContent());
        }
    }

    /**
     * Each matching link overwrites earlier values, so with several acquisition or rel-less links
     * the last one wins; entry type 1 marks a book and 0 a navigation link.
     */
    private void readLinks(OpdsEntry opdse, Element node) {
        NodeList links = node.getElementsByTagName("link");
        for (int ii = 0; ii < links.getLength(); ii++) {
            Node link = links.item(ii);
            NamedNodeMap attrs = link.getAttributes();
            Node node1 = attrs.getNamedItem("rel");
            if (node1 != null) {
                // first try acquisition link
                if (node1.getNodeValue().equals("http://opds-spec.org/acquisition")) {
                    opdse.setEntryType(1); // mark as book type
                    opdse.setHref(attrs.getNamedItem("href").getNodeValue());
                }
                else {
                    if (node1.getNodeValue().equals("http://opds-spec.org/thumbnail") ||
                            node1.getNodeValue().equals("http://opds-spec.org/image/thumbnail")) {
                        opdse.setCoverUrl(attrs.getNamedItem("href").getNodeValue());
                    }
                }
            }
            else {
                // no rel attribute: treat as navigation link
                opdse.setEntryType(0); // mark as navigation link
                opdse.setHref(attrs.getNamedItem("href").getNodeValue());
            }
        }
    }

    /**
     * An entry counts as downloaded when the local book database has at least one book with its
     * key as UUID.
     */
    private void markDownloaded(OpdsEntry opdse, BookDatabase db) {
        if (db.getBooksWithUuid(opdse.getKey()).size() > 0) {
            opdse.setSelected(true);
        }
    }

    /**
     * nextUrl is reset first so that a feed without a next link ends paging. The search covers
     * every link in the document, entries included, and the last rel="next" found wins.
     */
    private void readNextLink(Element docEle) {
        NodeList nl = docEle.getElementsByTagName("link");
        nextUrl = null;
        if (nl != null) {
            int length = nl.getLength();
            for (int lix = 0; lix < length; ++lix) {
                Element el = (Element) nl.item(lix);
                String rel = el.getAttribute("rel");
                if (rel != null && rel.equals("next")) {
                    nextUrl = el.getAttribute("href");
                }
            }
        }
    }

}
