/*
 * Builds a JSONObject of book metadata by pull-parsing an EPUB package document. readEpub first
 * scans the container XML for the package path and then parses that zip entry, while readOpf
 * parses raw bytes directly. Both reach parsePackage, which hands the metadata element to
 * parseMetadata; that method dispatches each child to a handler that stores keys such as title,
 * authors, author_sort, tags, pubdate and series. Every method shares the single parser field,
 * which each read replaces. Each handler starts on an element's start tag and should leave the
 * parser on its end tag. Failures are logged and either stop the read or drop that element.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.torbeto.cclibrary.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpfMetadata extends JSONObject {
    private XmlPullParser parser;
    /**
     * Once any creator with role "aut" is seen, later creators whose role is "author" are skipped.
     * Only the first "aut" creator clears earlier author data.
     */
    private boolean authorRoleSeen;
    /**
     * Matches a leading English article so a series sort key can move it to the end. For example,
     * "The Expanse" gives groups "The" and "Expanse".
     */
    private Pattern titleArticlePattern = Pattern.compile(
            "^(A|The|An)\\s+(.*)$", Pattern.CASE_INSENSITIVE);

    public OpfMetadata() {
        super();
    }
    
    /**
     * Works in two passes: first it finds the package path in the container XML, then it parses
     * that zip entry. If the container cannot be read or yields no path, nothing is stored, not
     * even lpath.
     */
    public void readEpub(ZipFile zipfile, String containerMeta, String lpath) {
        String opfPath;
        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(containerMeta));
            opfPath = findOpfPath();
        } catch (Throwable ex) {
            AppUtils.logDebugException("Exception parsing containerMeta", ex);
            return;
        }
        if (opfPath == null)
            return;
        // Make sure these entries exist before parsing
        optJSONArray("tags");
        optJSONObject("author_sort_map");
        try {
            put("lpath", lpath);
        } catch (JSONException e1) {
            AppUtils.logDebugException("Exception storing lpath", e1);
            return;
        }

        InputStream input = null;
        try {
            // If the path is not in the zip, getEntry returns null and getInputStream throws. The
            // catch below logs this, leaving only lpath and the pre-created empty entries.
            ZipEntry opfEntry = zipfile.getEntry(opfPath);
            input = zipfile.getInputStream(opfEntry);
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);
            // nextTag moves to the root start tag, which parsePackage requires to be literally
            // named "package". With namespace processing off, a prefixed root such as
            // "opf:package" fails that check.
            parser.nextTag();
            parsePackage();
        } catch (Throwable ex) {
            AppUtils.logDebugException("XML exception", ex);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Tried in order by parseDate. SimpleDateFormat.parse does not need to consume the whole
     * string, so the last pattern accepts any string that begins with a date.
     */
    static String[] DATE_FORMATS = new String[] {
        "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ", "yyyy-MM-dd",
    };

    /**
     * Returns the normalized input string, not a reformatted date, or null when no pattern parses
     * it. A wrapped value {"__class__":"x","__value__":"V"} becomes V: p+12 skips the key, quote
     * and colon, and length-2 drops the closing quote and brace. The wrapper must therefore have
     * no space after the colon.
     */
    private String parseDate(String sDate) {
        if (sDate.startsWith("{\"__class__")) {
            int p = sDate.indexOf("__value__");
            if (p > 0)
                sDate = sDate.substring(p + 12, sDate.length() - 2);
        }
        // Only a '+' offset is rewritten. For example, "…+05:30" becomes "…+0530", which the Z
        // pattern accepts; the colon is removed only when the last one lies after the plus sign.
        int p = sDate.indexOf('+');
        if (p > 0) { // Look for colon in the zone
            int q = sDate.lastIndexOf(':');
            if (q >= 0 && q > p)
                sDate = sDate.substring(0, q) + sDate.substring(q + 1);
        }
        for (String sFormat : DATE_FORMATS) {
            SimpleDateFormat f = new SimpleDateFormat(sFormat);
            try {
                f.parse(sDate);
                return sDate;
            } catch (ParseException e) {
            }
        }
        return null;
    }

    /**
     * Depth-first search of the container XML that returns the full-path of the first rootfile
     * whose media-type is the package type. It recurses into every other start tag to scan its
     * children up to their end tag, returns null on any event other than text or a start tag, and
     * logs and returns null on parse errors.
     */
    private String findOpfPath() {
        try {
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.TEXT)
                    continue;
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    return null;
                if (parser.getName().equals("rootfile")) {
                    String mtype = parser.getAttributeValue(null, "media-type");
                    if (mtype != null && mtype.equals("application/oebps-package+xml")) {
                        return parser.getAttributeValue(null, "full-path");
                    }
                }
                String s = findOpfPath();
                if (s != null) {
                    return s;
                }
            }
        } catch (Throwable ex) {
            AppUtils.logDebugException("findOPFPath exception", ex);
        }
        return null;
    }

    /**
     * Unlike readEpub, this sets no lpath and pre-creates nothing. The tags and author entries are
     * still created on demand by the overriding opt methods when those elements occur.
     */
    public void readOpf(byte[] data) {
        try {
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            InputStream input = new ByteArrayInputStream(data);
            parser.setInput(input, null);
            parser.nextTag();
            parsePackage();
        } catch (Throwable ex) {
            AppUtils.logDebugException("XML exception", ex);
        }
    }

    /**
     * Each start tag named metadata is handed to parseMetadata, which consumes everything up to
     * that element's end tag. The loop itself ends at the next END_TAG it meets.
     */
    private void parsePackage() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "package");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("metadata")) {
                parseMetadata();
            }
        }
    }

    /**
     * Relies on every handler consuming through its element's end tag, so the END_TAG seen by this
     * loop is the end of metadata itself. Element names keep their prefix, such as "dc:title",
     * because namespaces are not processed. A nested dc-metadata element is parsed with these same
     * rules.
     */
    private void parseMetadata() throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();
            if (name.equals("dc:creator")) {
                parseAuthor();
            } else if (name.equals("dc:title")) {
                parseTitle();
            } else if (name.equals("dc:date")) {
                parsePubDate();
            } else if (name.equals("dc:identifier")) {
                parseUuid();
            } else if (name.equals("dc:subject")) {
                parseTags();
            } else if (name.equals("dc:description")) {
                parseComments();
            } else if (name.equals("meta")) {
                if (parser.getAttributeValue(null, "name") == null) {
                    // meta elements without a name attribute are not used
                    skipElement();
                } else if (parser.getAttributeValue(null, "name").equals("calibre:title_sort")) {
                    parseTitleSort();
                } else if (parser.getAttributeValue(null, "name").equals("calibre:series")) {
                    parseSeries();
                } else if (parser.getAttributeValue(null, "name").equals("calibre:series_index")) {
                    parseSeriesIndex();
                } else if (parser.getAttributeValue(null, "name").equals("calibre:timestamp")) {
                    parseTimestamp();
                } else if (parser.getAttributeValue(null, "name").equals("calibre:rating")) {
                    parseRating();
                } else if (parser.getAttributeValue(null, "name").startsWith(
                        "calibre:user_metadata:")) {
                    parseUserMetadata();
                } else {
                    skipElement();
                }
            } else if (parser.getName().equals("dc-metadata")) {
                parseMetadata();
            } else {
                skipElement();
            }
        }
    }

    /**
     * The key is the part of the name after the prefix, and the content attribute must be a JSON
     * object with a datatype field. For datetime columns the value goes through parseDate. If that
     * returns null, put removes "#value#" from the column object.
     */
    private void parseUserMetadata() {
        String jsonName = parser.getAttributeValue(null, "name").substring(
                "calibre:user_metadata:".length());
        String jsonValue = parser.getAttributeValue(null, "content");
        JSONObject um = optJSONObject("user_metadata");
        try {
            JSONObject mine = new JSONObject(jsonValue);
            if (mine.getString("datatype").equals("datetime") && !mine.isNull("#value#")) {
                String newDate = parseDate(mine.getString("#value#"));
                mine.put("#value#", newDate);
            }
            um.put(jsonName, mine);
            skipElement();
        } catch (Exception e) {
            AppUtils.logDebugException("metadata exception", e);
        }
    }

    /**
     * An integer content is stored as is, for example "8" stays 8. A decimal is rounded and then
     * doubled, for example "3.5" rounds to 4 and is stored as 8.
     */
    private void parseRating() {
        String rating = parser.getAttributeValue(null, "content");
        try {
            int r = Integer.parseInt(rating);
            put("rating", r);
            skipElement();
        } catch (Exception e) {
            try {
                float fr = Float.parseFloat(rating);
                int ir = 2 * Math.round(fr);
                put("rating", ir);
                skipElement();
                return;
            } catch (Exception e2) {
                AppUtils.logDebugException("metadata exception", e2);
                return;
            }
        }
    }

    /**
     * Stores the timestamp only when one of the date patterns accepts it. The element is skipped
     * either way.
     */
    private void parseTimestamp() {
        String timestamp = parser.getAttributeValue(null, "content");
        try {
            timestamp = parseDate(timestamp);
            if (timestamp != null) {
                put("timestamp", timestamp);
            }
            skipElement();
            return;
        } catch (Exception e) {
            AppUtils.log("metadata exception in date " + timestamp);
        }
    }

    /**
     * Stores both the series and a sort key with any leading article moved to the end, for example
     * "The Expanse" gives "Expanse, The". A series with no article is its own sort key.
     */
    private void parseSeries() {
        String series = parser.getAttributeValue(null, "content");
        try {
            put("series", series);
            Matcher m = titleArticlePattern.matcher(series);
            String sSort;
            if (m.find()) {
                sSort = AppUtils.formatString("%s, %s",
                        new Object[] {
                            m.group(2), m.group(1)
                        }).trim();
            } else {
                sSort = series;
            }
            put("_series_sort_", sSort);
            skipElement();
        } catch (Exception e) {
            AppUtils.logDebugException("metadata exception", e);
        }
    }

    /**
     * The index is stored as a float, for example "2.5" gives 2.5. Text that is not a number is
     * logged and not stored.
     */
    private void parseSeriesIndex() {
        String text = parser.getAttributeValue(null, "content");
        try {
            float value = Float.parseFloat(text);
            put("series_index", value);
            skipElement();
        } catch (Exception e) {
            AppUtils.logDebugException("metadata exception", e);
        }
    }

    private void parseTitleSort() {
        String titleSort = parser.getAttributeValue(null, "content");
        try {
            put("title_sort", titleSort);
            skipElement();
        } catch (Exception e) {
            AppUtils.logDebugException("metadata exception", e);
        }
    }

    /**
     * Takes only the text event directly after the start tag. The second next() is expected to
     * land on the closing tag.
     */
    private void parseComments() {
        try {
            parser.next();
            String comments = parser.getText();
            put("comments", comments);
            parser.next();
        } catch (Exception e) {
            AppUtils.logDebugException("metadata exception", e);
        }
    }

    /**
     * Each dc:subject appends one string to the tags array, which the override creates if it is
     * missing.
     */
    private void parseTags() {
        try {
            parser.next();
            String tag = parser.getText();
            JSONArray tags = optJSONArray("tags");
            tags.put(tag);
            parser.next();
        } catch (Exception e) {
            AppUtils.logDebugException("metadata exception", e);
        }
    }

    /**
     * Stores the text only when opf:scheme is exactly "uuid" or "calibre", and each such
     * identifier overwrites the last. Both next() calls always run, so the parser still finishes
     * on the end tag.
     */
    private void parseUuid() {

        try {
            boolean isCalibre = false;
            if ("uuid".equals(parser.getAttributeValue(null, "opf:scheme"))
                    || "calibre".equals(parser.getAttributeValue(null, "opf:scheme"))) {
                isCalibre = true;
            }
            parser.next();
            if (isCalibre) {
                String uuid = parser.getText();
                put("uuid", uuid);
            }
            parser.next();
        } catch (Exception e) {
            AppUtils.logDebugException("UUID metadata exception", e);
        }
    }

    /**
     * Stores the normalized date only when a pattern accepts it.
     */
    private void parsePubDate() {
        try {
            parser.next();
            String pubDate = parser.getText();
            pubDate = parseDate(pubDate);
            if (pubDate != null)
                put("pubdate", pubDate);
            parser.next();
        } catch (Exception e) {
            AppUtils.log("pubDate metadata exception");
        }
    }

    private void parseTitle() {
        try {
            parser.next();
            String title = parser.getText();
            put("title", title);
            parser.next();
        } catch (Exception e) {
            AppUtils.logDebugException("title metadata exception", e);
        }
    }

    /**
     * The sort name comes from opf:file-as, then ns1:file-as, then the previously stored
     * author_sort. The sort-map entry for the n-th author is the n-th '&'-separated part of that
     * value. For example, a creator "X Y" with file-as "Y, X & W, V" maps to "Y, X". A following
     * "V W" without file-as reuses the same string and maps to part 2, "W, V", and author_sort
     * stays at the full string.
     */
    private void parseAuthor() {
        try {
            String role = parser.getAttributeValue(null, "opf:role");
            if (role != null) {
                if (role.toLowerCase().equals("aut")) { // Author
                    if (!authorRoleSeen) {
                        remove("author_sort");
                        remove("authors");
                        remove("author_sort_map");
                    }
                    authorRoleSeen = true;
                } else if (role.toLowerCase().equals("author")) {
                    // The two next() calls step over the text and the end tag, leaving this
                    // creator unrecorded.
                    if (authorRoleSeen) {
                        parser.next();
                        parser.next();
                        return;
                    }
                }
            }
            String fileAs = parser.getAttributeValue(null, "opf:file-as");
            if (fileAs == null)
                fileAs = parser.getAttributeValue(null, "ns1:file-as");
            if (fileAs == null && has("author_sort"))
                fileAs = getString("author_sort");
            parser.next();
            JSONArray authors = optJSONArray("authors");
            String author = parser.getText();
            authors.put(author);
            if (fileAs == null) {
                put("author_sort", author);
            } else {
                put("author_sort", fileAs);
            }
            JSONObject auth_map = optJSONObject("author_sort_map");
            int config = authors.length();
            if (config > 0 && auth_map.length() < config) {
                if (fileAs == null) { // no file-as
                    auth_map.put(author, author);
                } else if (config <= fileAs.split("&").length) {
                    String fileAsParts[] = fileAs.split("&");
                    auth_map.put(author, fileAsParts[config - 1].trim());
                }
            }
            parser.next();
        } catch (Exception e) {
            AppUtils.logDebugException("author metadata exception", e);
        }

    }

    /**
     * Unlike JSONObject's version, this never returns null. A missing or non-object entry is
     * replaced by a new empty object that is stored under the name, so even a lookup adds the key.
     */
    @Override
    public JSONObject optJSONObject(String name) {
        JSONObject retval = super.optJSONObject(name);
        if (retval == null) {
            retval = new JSONObject();
            try {
                put(name, retval);
            } catch (JSONException e) {
                AppUtils.logDebugException("cannot put object", e);
            }
        }
        return retval;
    }

    /**
     * Same as the object version: a missing entry becomes a stored empty array, which lets the
     * handlers append without null checks.
     */
    @Override
    public JSONArray optJSONArray(String name) {
        JSONArray retval = super.optJSONArray(name);
        if (retval == null) {
            retval = new JSONArray();
            try {
                put(name, retval);
            } catch (JSONException e) {
                AppUtils.logDebugException("cannot put object", e);
            }
        }
        return retval;
    }

    /**
     * Must start on a start tag and counts nesting until the matching end tag. For example,
     * <a><b/></a> goes to depth 2, then 1, then 0, and stops on </a>.
     */
    private void skipElement() throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * True when the title and authors keys both exist. An empty authors array still counts.
     */
    public boolean isComplete() {
        return has("title") && has("authors");
    }
}
