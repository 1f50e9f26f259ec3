/*
 * Sorts strings with one shared collator for the default locale, created on first use. At
 * SECONDARY strength, accent differences count and case differences do not. For example, "apple"
 * and "Apple" compare equal and keep their input order under Collections.sort. The locale is fixed
 * when the collator is first built.
 */
package com.torbeto.cclibrary.LocalData.book;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Collation {
    private static RuleBasedCollator collator = null;
    public static RuleBasedCollator getCollator() {
        if (collator == null) {
            collator = (RuleBasedCollator) Collator.getInstance(Locale.getDefault());
            collator.setStrength(Collator.SECONDARY);
        }
        return collator;
    }
    
    /**
     * Sorts the caller's list in place before copying it to an array. sortArray below copies
     * first, which leaves its input array unchanged.
     */
    public static String[] sortToArray(List<String> values) {
        Collections.sort(values, getCollator());
        return values.toArray(new String[values.size()]);
    }
    
    public static String[] sortArray(String[] values) {
        ArrayList<String> list = new ArrayList<String>();
        Collections.addAll(list, values);
        Collections.sort(list, getCollator());
        return list.toArray(new String[list.size()]);
    }
    
    /**
     * Sorts in place, so the caller's list itself is reordered.
     */
    public static void sort(List<String> values) {
        Collections.sort(values, getCollator());
    }
}
