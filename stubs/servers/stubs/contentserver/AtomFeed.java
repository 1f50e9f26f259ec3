// Part of the replacement content server (see ContentServer): writes the OPDS (Atom) feeds in the
// form the app's feed parser reads (Opds/FeedParser): the feed's first <id> tells the kind of feed
// ("urn:calibre:main", "calibre-category:<field>:<item id>", "calibre-all:<sort>", other ids for
// plain navigation lists and searches), <link rel="start"> carries ?library_id=, <link rel="next">
// the next page; a navigation entry has a link without rel, a book entry has "urn:uuid:<uuid>" as
// id, its authors as <name>s of one <author>, a text <content> with a "SERIES: name [index]" line,
// acquisition links per format and a thumbnail link.
package stubs.contentserver;

import java.util.List;

final class AtomFeed {

    private final StringBuilder xml = new StringBuilder();

    AtomFeed(String id, String title, String updated) {
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                .append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n")
                .append("  <id>").append(esc(id)).append("</id>\n")
                .append("  <title>").append(esc(title)).append("</title>\n")
                .append("  <updated>").append(esc(updated)).append("</updated>\n")
                .append("  <author><name>content server</name></author>\n");
    }

    /** A feed-level link (rel "start", "up", "next", "search"). */
    AtomFeed link(String rel, String href, String type) {
        xml.append("  <link rel=\"").append(esc(rel)).append("\" href=\"").append(esc(href))
                .append("\" type=\"").append(esc(type)).append("\"/>\n");
        return this;
    }

    /** A navigation entry: its only link has no rel, which the app takes as "open this feed". */
    AtomFeed navEntry(String id, String title, String content, String href, String updated) {
        xml.append("  <entry>\n")
                .append("    <title>").append(esc(title)).append("</title>\n")
                .append("    <id>").append(esc(id)).append("</id>\n")
                .append("    <updated>").append(esc(updated)).append("</updated>\n")
                .append("    <content type=\"text\">").append(esc(content)).append("</content>\n")
                .append("    <link type=\"application/atom+xml;profile=opds-catalog;kind=navigation\" href=\"")
                .append(esc(href)).append("\"/>\n")
                .append("  </entry>\n");
        return this;
    }

    /**
     * A book entry. formats holds {mime type, href} pairs; thumbnail and cover may be null.
     */
    AtomFeed bookEntry(String uuid, String title, List<String> authors, String updated, String content,
                       List<String[]> formats, String cover, String thumbnail) {
        xml.append("  <entry>\n")
                .append("    <title>").append(esc(title)).append("</title>\n")
                .append("    <id>urn:uuid:").append(esc(uuid)).append("</id>\n")
                .append("    <updated>").append(esc(updated)).append("</updated>\n");
        if (!authors.isEmpty()) {
            xml.append("    <author>");
            for (String a : authors) {
                xml.append("<name>").append(esc(a)).append("</name>");
            }
            xml.append("</author>\n");
        }
        xml.append("    <content type=\"text\">").append(esc(content)).append("</content>\n");
        for (String[] f : formats) {
            xml.append("    <link rel=\"http://opds-spec.org/acquisition\" type=\"").append(esc(f[0]))
                    .append("\" href=\"").append(esc(f[1])).append("\"/>\n");
        }
        if (cover != null) {
            xml.append("    <link rel=\"http://opds-spec.org/image\" type=\"image/jpeg\" href=\"")
                    .append(esc(cover)).append("\"/>\n");
        }
        if (thumbnail != null) {
            xml.append("    <link rel=\"http://opds-spec.org/image/thumbnail\" type=\"image/jpeg\" href=\"")
                    .append(esc(thumbnail)).append("\"/>\n");
        }
        xml.append("  </entry>\n");
        return this;
    }

    String finish() {
        return xml.append("</feed>\n").toString();
    }

    static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    // characters XML 1.0 does not allow are left out
                    if (c >= 0x20 || c == '\n' || c == '\t' || c == '\r') sb.append(c);
            }
        }
        return sb.toString();
    }
}
