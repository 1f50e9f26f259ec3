/*
 * Derives alphabet-index headings by uppercasing titles and keeping only the characters covered by
 * their first collation element.
 */
package com.torbeto.cclibrary.LocalData.book;

import java.text.CollationElementIterator;
import java.util.ArrayList;
import java.util.List;

public class IndexLetters {
    /**
     * Returns the prefix of the uppercased title that the first collation element spans. For
     * example, "the" becomes "T". An empty title gives offset 0 and therefore "".
     */
    public static String indexKey(String title) {
        String caps = title.toUpperCase();
        CollationElementIterator it = Collation.getCollator().getCollationElementIterator(caps);
        it.next();
        return caps.substring(0, it.getOffset());
    }

    /**
     * Sorts the caller's list in place, then emits a heading each time a title's first collation
     * element differs from the previous title's. For example, sorted ["apple", "Avocado", "beet"]
     * yields ["A", "B"].
     */
    static List<String> indexGroups(List<String> values) {
        Collation.sort(values);
        List<String> result = new ArrayList<String>();
        String caps;
        CollationElementIterator it;
        int elt;
        int lastElt = 0;
        for (String title : values) {
            caps = title.toUpperCase();
            it = Collation.getCollator().getCollationElementIterator(caps);
            elt = it.next();
            if (elt != lastElt) {
                result.add(caps.substring(0, it.getOffset()));
                lastElt = elt;
            }
        }
        return result;
    }
}
