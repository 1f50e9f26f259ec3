/*
 * Builds a relative file path for a book from a path template and the book's metadata. buildPath
 * first expands ":if:...:then:...:::" conditionals, then "{field}" placeholders. It then replaces
 * characters outside an allowed set with underscores, splits the result on slashes and cleans each
 * segment. When the joined path is too long, every segment is cut by the same ratio and cleaned
 * again. Extra lpath components, when given, go through FileManager.checkLpathComponents, and
 * accents are removed last. Expansion is recursive, because the test and both branches of a
 * conditional are themselves expanded as templates.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.text.Spanned;
import android.text.TextUtils;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilenameTemplate {
    /**
     * Group 1 is the test template and group 2 the "then" text, which may still hold an ":else:"
     * part; the closing ":::" must be followed by a non-colon or the end. For example
     * ":if:{series}:then:{series}/:::{title}" gives the test "{series}" and the branch
     * "{series}/".
     */
    private static Pattern ifThenPattern = Pattern.compile(":if:(.*?):then:(.*?):::((?=[^:])|$)");
    /**
     * Group 1 is greedy, so the split happens at the last ":else:" in the branch text.
     */
    private static Pattern elsePattern = Pattern.compile("^(.*):else:(.*)$");
    /**
     * Each match is the text before a brace, the field inside the braces and the text up to the
     * next brace. For example "a{title}b{x}" matches "a{title}b" and then "{x}".
     */
    private static Pattern bracePattern = Pattern.compile("([^\\{]*)\\{([^\\}]*)\\}([^\\{]*)");
    /**
     * Splits "name:args|prefix|suffix". For example "series_index:%02d|[|]" gives the name
     * "series_index", the args "%02d", the prefix "[" and the suffix "]".
     */
    private static Pattern fieldPattern = Pattern.compile("^([^:]*):(.*?)(\\|([^\\|]*)\\|(.*))?$");

    public static String buildPath(String template, BookMetadata metadata, String lpath_components) {
        /* *
         * Truncate the path components proportionally so that the whole path
         * stays below a (somewhat arbitrary) maximum length.
         */

        int MAX_LEN = 210 - (lpath_components.length() + 4);      // Maximum acceptable length for (sum of) path components

        // The character filter runs after expansion, so it also covers metadata values; '/' is
        // allowed and still splits segments.
        ArrayList<String> components = splitPath(expandTemplate(template, metadata).replaceAll("[^-\\w !$%^&()={}\\[\\]@~'#,\\._/]", "_"));

        String cp = TextUtils.join("/", components);
        if (cp.length() > MAX_LEN) {
            // Worked example: with MAX_LEN 100 and a joined length of 200, the ratio is 0.5, so a
            // 30-character segment becomes 15 characters. The ratio uses the joined length,
            // slashes included.
            double ratio = MAX_LEN / (double) cp.length();
            int tlen;
            for (int i = 0; i < components.size(); i++) {
                String t = components.get(i);
                tlen = (int) Math.floor(t.length() * ratio);
                // Every segment keeps at least one character, even when its scaled length rounds
                // down to zero.
                if (tlen <= 0) tlen = 1;
                components.set(i, t.substring(0, tlen));
            }

            // Cutting a segment can leave trailing dots or spaces, and cleaning again strips them;
            // a segment left empty is dropped.
            components = sanitizeSegments(components);  // clean up the truncated components again
        }
        if (lpath_components.length() > 0) {
            // Only runs when extra lpath components were passed in.
            components = FileManager.checkLpathComponents(CCApplication.getAppContext(), components, lpath_components );
        }
        return AppUtils.removeAccents(TextUtils.join("/", components));
    }

    /**
     * Applies the same per-segment cleanup without template expansion, length scaling or character
     * replacement. For example " a/.b./ /c " becomes "a/_b/c".
     */
    public static String sanitizePath(String template) {
        return TextUtils.join("/", splitPath(template));
    }

    private static ArrayList<String> splitPath(String template) {
        return sanitizeSegments(Arrays.asList(template.split("/")));
    }

    /**
     * Each segment is trimmed, a leading dot becomes '_', trailing dots are removed and the
     * segment is capped at 255 bytes. Segments that end up empty are dropped, so "a//b" becomes
     * "a/b".
     */
    private static ArrayList<String> sanitizeSegments(List<String> segments) {
        ArrayList<String> sanitized = new ArrayList<>();
        for (String component : segments) {
            component = component.trim();
            component = component.replaceAll("^\\.", "_"); // no hidden files
            component = component.replaceAll("\\.*$", ""); // no trailing dots
            // The length is counted in bytes of the platform default charset, so multi-byte
            // characters count for more than one. Characters are removed one at a time until the
            // segment fits.
            while (component.getBytes().length > 255) { // no components longer than 255
                component = component.substring(0, component.length() - 1);
            }
            if (component.length() > 0) {
                sanitized.add(component);
            }
        }
        return sanitized;
    }

    private static String expandTemplate(String template, BookMetadata metadata) {
        // Conditionals are expanded first, so their tests and branches can contain brace fields.
        return expandBraces(expandConditionals(template, metadata), metadata);
    }

    /**
     * Each match is replaced by its expanded branch, with ":tv:" in the branch replaced by the
     * expanded test value. A template without conditionals is returned unchanged.
     */
    private static String expandConditionals(String template, BookMetadata metadata) {
        boolean found = false;
        StringBuffer sb = new StringBuffer();
        Matcher m = ifThenPattern.matcher(template);
        while (m.find()) {
            found = true;
            String testValue;
            String ifTrue;
            String ifFalse = null;

            testValue = m.group(1);                     // test this value ...
            ifTrue = m.group(2);
            Matcher m2 = elsePattern.matcher(ifTrue);
            if (m2.find()) {
                ifTrue = m2.group(1);
                ifFalse = m2.group(2);
            }
            String test_result = expandTemplate(testValue, metadata);   // First test... if we have a value
            String replacement;
            // The test counts as true when its expansion is non-empty; for example an empty series
            // selects the else branch, or nothing if there is none.
            if (test_result.length() > 0) {
                replacement = expandTemplate(ifTrue.replace(":tv:", test_result), metadata);        // ...use ifTrue
            } else if (ifFalse != null) {
                replacement = expandTemplate(ifFalse.replace(":tv:", test_result), metadata);       // or use ifFalse
            } else {
                replacement = "";                                                                                  // or nothing
            }
            // quoteReplacement stops '$' and '\' in metadata from being read as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        // appendTail is only needed when at least one match was appended.
        if (found) {
            m.appendTail(sb);
            return sb.toString();
        }
        return template;
    }

    private static String expandBraces(String template, BookMetadata metadata) {
        boolean first = true;
        Matcher m = bracePattern.matcher(template);
        String expanded = template;
        while (m.find()) {
            if (first) {
                first = false;
                expanded = "";
            }
            expanded += m.group(1) + expandField(m.group(2), metadata) + m.group(3);
        }
        // Runs of spaces collapse to one and the result is trimmed.
        return expanded.replaceAll("  *", " ").trim().replace("^/+", "").replace("/+$", "");
    }

    /**
     * Whole values use the first format, or plain integer text when there is no template.
     * Fractional values use the second format if one is given, otherwise Double.toString. For
     * example "%02d/%05.2f" formats 3.0 as "03" and 3.5 as "03.50".
     */
    private static String formatNumber(Double value, String template) {
        // template is "intFormat" or "intFormat/doubleFormat"
        String[] strs = ((template == null) ? new String[1] : template.split("/"));
        if (strs.length > 2) {
            // More than one '/' yields the localized invalid-format message instead of a number.
            return AppUtils.formatString(CCApplication.getAppContext().getString(R.string.invalidTempateFormat), new Object[]{template});
        }
        String v;
        if (value == value.intValue()) {
            if (strs[0] == null) v = Integer.toString(value.intValue());
            else v = formatValue(strs[0], value.intValue());
        } else if (strs.length == 2) {
            v = formatValue(strs[1], value);
        } else {
            v = Double.toString(value);
        }
        return v;
    }

    /**
     * Parses "name[:args[|prefix|suffix]]", fetches the matching metadata value and formats it.
     * Unknown names, and custom "#" columns missing from the custom metadata, return localized
     * error text.
     */
    private static String expandField(String template, BookMetadata metadata) {
        String value;
        String pfx = "", sfx = "";
        String name = template;
        String args = null;

        if (name.contains(":")) {
            Matcher m = fieldPattern.matcher(name);
            if (!m.find()) {
                return CCApplication.getAppContext().getString(R.string.invalidTemplate);
            }
            name = m.group(1);
            args = m.group(2);
            // An empty argument is treated as none, so formatValue returns the raw value.
            if (args != null && args.length() == 0) {
                args = null;
            }
            if (m.group(3) != null) {
                pfx = m.group(4);
                sfx = m.group(5);
            }
        }
        if ("title".equals(name)) {
            value = formatValue(args, metadata.getTitle());
        } else if ("title_sort".equals(name)) {
            value = formatValue(args, metadata.getTitleSort());
        } else if ("authors".equals(name)) {
            value = formatValue(args, metadata.getAuthorsDisplayDefault());
        } else if ("first_author".equals(name)) {
            value = formatValue(args, metadata.getAuthors()[0]);
        } else if ("author_sort".equals(name)) {
            value = formatValue(args, metadata.getAuthorSort());
        } else if ("first_author_sort".equals(name)) {
            // Uses the part of the author sort before the first '&', trimmed.
            value = formatValue(args, metadata.getAuthorSort().split("&")[0].trim());
        } else if ("series".equals(name)) {
            value = formatValue(args, metadata.getSeries());
        } else if ("id".equals(name)) {
            value = formatValue(args, metadata.getApplicationId());
        } else if ("uuid".equals(name)) {
            value = formatValue(args, metadata.getUuid());
        } else if ("series_index".equals(name)) {
            // series_index is empty when the book has no series.
            if (metadata.getSeries().length() == 0) {
                value = "";
            } else {
                value = formatNumber(Double.valueOf(metadata.getSeriesIndex()), args);
            }
        } else if (name.startsWith("#")) {
            // "#name_index" asks for the index of the custom series column "#name"; 6 is the
            // length of "_index".
            boolean want_series_index = name.endsWith("_index");
            if (want_series_index) {
                name = name.substring(0, name.length() - 6);
            }

            if (!metadata.getCustomMetadata().has(name)) {
                value = CCApplication.getAppContext().getString(R.string.invalidTemplateCustomColumn);
            } else if (metadata.hasSeriesColumn(name)) {
                if (want_series_index) {
                    value = formatNumber(metadata.getSeriesIndexValue(name), args);
                } else {
                    value = formatValue(args, metadata.getSeriesValue(name));
                }
            } else {
                Spanned r = metadata.getCustomColumnSpanned(CCApplication.getAppContext(), name);
                if( r == null ){
                    value = "";
                } else {
                    value = formatValue(args, r.toString());
                }
            }
        } else {
            value = CCApplication.getAppContext().getString(R.string.invalidTemplateColumn);
        }

        // Slashes become underscores unless args is exactly "allowslashes", so a value cannot add
        // path levels unless this is asked for.
        if (!"allowslashes".equals(args)) {
            value = value.replace('/', '_');
        }
        value = value.replace('\\', '_');
        // The prefix and suffix are added only around a non-empty value, so "{series:|[|]}"
        // disappears when there is no series.
        if (value.length() > 0) {
            value = pfx + value + sfx;
        }
        return value;
    }

    /**
     * A null or "allowslashes" argument returns the value as a String. Otherwise String.format
     * runs with Locale.US. If that fails, it retries with the value parsed as a long and then as a
     * double, so "%03d" with "7" gives "007". If all three fail, the localized error is built from
     * the first exception's message.
     */
    private static String formatValue(String args, Object v) {
        if (args == null || args.equals("allowslashes")) {
            return (String) v;
        }

        try {
            return String.format(Locale.US, args, v);
        } catch (Throwable t) {
            String msg = t.getMessage();
            try {
                long longValue = Long.parseLong((String) v);
                return String.format(Locale.US, args, longValue);
            } catch (Throwable t2) {
                try {
                    double doubleValue = Double.parseDouble((String) v);
                    return String.format(Locale.US, args, doubleValue);
                } catch (Throwable t3) {
                    return AppUtils.formatString(CCApplication.getAppContext().getString(R.string.invalidTempateFormat), new Object[]{msg});
                }
            }
        }
    }
}
