/*
 * Turns a book's metadata into display text, one field at a time, through a table that maps field
 * ids to renderer objects. The static initializer fills the table once, when the class loads; four
 * keys come from string resources, so the application context must already be available at that
 * moment. renderField finds the renderer for an id and passes both date patterns along, even to
 * renderers that ignore them. Most renderers wrap one getter in a plain SpannedString. Comments is
 * the exception: it interprets the stored HTML.
 */
package com.torbeto.cclibrary.LocalData.book;

import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;

import java.util.HashMap;
import java.util.HashSet;

public class BookFields {

    /**
     * The result is whatever the renderer's render returns. Only PubDate and Date2 use the
     * caller's patterns. An id with no entry, such as "isbn", returns the literal text "error"
     * rather than null or an exception, so a misspelt id shows up on screen instead of crashing.
     */
    public static Spanned renderField(String fieldId, BookMetadata book,
            String dateShortFormat, String dateLongFormat) {
        FieldRenderer renderer = renderers.get(fieldId);
        if (renderer != null)
            return renderer.render(book, dateShortFormat, dateLongFormat);
        else
            return new SpannedString("error");
    }

    /**
     * A package-visible mutable map with no synchronization, filled only in the static block
     * below. A put with a key that is already present replaces the earlier renderer, so if a
     * resource string equals one of the literal ids, the later entry wins.
     */
    static HashMap<String, FieldRenderer> renderers = new HashMap<String, FieldRenderer>();
    static {
        renderers.put("authors", new Authors());
        renderers.put("publisher", new Publisher());
        renderers.put("title", new Title());
        renderers.put("series", new Series());
        renderers.put("rating", new Rating());
        renderers.put("tags", new Tags());
        renderers.put("languages", new Languages());
        renderers.put("pubdate", new PubDate());
        renderers.put("date", new Date2());
        // These keys are read through CCApplication.getAppContext() during class initialization. A
        // failure here makes BookFields itself fail to load, not just this one entry.
        renderers.put(CCApplication.getAppContext().getString(R.string.internalKeyDateReadCC),
                new DateRead());
        renderers.put(CCApplication.getAppContext().getString(R.string.internalKeyDateUpdatedCC),
                new DateUpdated());
        renderers.put(CCApplication.getAppContext().getString(R.string.internalKeyDateAddedToCC),
                new DateAdded());
        renderers.put(CCApplication.getAppContext().getString(R.string.internalKeyDateAccessedCC),
                new DateAccessed());
        renderers.put("comments", new Comments());
        renderers.put("author_sort", new AuthorSort());
        renderers.put("title_sort", new TitleSort());
        renderers.put("formats", new Formats());
        renderers.put("empty_line", new EmptyLine());
    }

    /**
     * Returns a fresh HashSet, so a caller that adds or removes ids in the result leaves the
     * renderer table untouched.
     */
    public static HashSet<String> keys() {
        return new HashSet<String>(renderers.keySet());
    }
    
    /**
     * Every render receives the book plus a short and a long date pattern. An implementation may
     * ignore the patterns but must return a non-null Spanned.
     */
    public static abstract class FieldRenderer {
        public abstract Spanned render(BookMetadata book, String shortDateFormat,
                String longDateFormat);
    }

    public static class Authors extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(book.getAuthorsDisplayDefault());
        }
    }

    public static class Publisher extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(book.getPublisher());
        }
    }

    public static class Title extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(book.getTitle());
        }
    }

    public static class Series extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(book.getSeries());
        }
    }

    public static class Rating extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            // The rating is passed to AppUtils.getStarRating exactly as stored, with no scaling
            // here.
            return new SpannedString(AppUtils.getStarRating(book.getRating()));
        }
    }

    /**
     * sortArray sorts a copy of the values before joining, e.g. ["b", "A"] becomes "A,
     * b".
     */
    public static class Tags extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(TextUtils.join(", ", Collation.sortArray(book.getTags())));
        }
    }

    public static class Languages extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            // Languages go through the same copy, collator sort and ", " join as tags.
            return new SpannedString(TextUtils.join(", ", Collation.sortArray(book.getLanguages())));
        }
    }

    public static class PubDate extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            // The publication date uses the caller's short pattern, while Date2 below formats the
            // timestamp with the long pattern.
            return new SpannedString(BookMetadata.formatDateWithPattern(book.getPubdate(),
                    shortDateFormat));
        }
    }

    public static class Date2 extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(BookMetadata.formatDateWithPattern(book.getTimestamp(),
                    longDateFormat));
        }
    }

    public static class DateRead extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            // Ignores both patterns passed in and formats with the dateBookListFormat resource
            // through the book's own formatDate. DateUpdated, DateAdded and DateAccessed follow
            // the same scheme.
            return new SpannedString(book.formatDate(CCApplication.getAppContext(),
                    book.getLastReadDate(),
                    CCApplication.getAppContext().getString(R.string.dateBookListFormat)));
        }
    }

    public static class DateUpdated extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(book.formatDate(CCApplication.getAppContext(),
                    book.getDateChanged(),
                    CCApplication.getAppContext().getString(R.string.dateBookListFormat)));
        }
    }

    public static class DateAdded extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(book.formatDate(CCApplication.getAppContext(),
                    book.getDateAddedToCc(),
                    CCApplication.getAppContext().getString(R.string.dateBookListFormat)));
        }
    }

    public static class DateAccessed extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(book.formatDate(CCApplication.getAppContext(),
                    book.getDateAccessed(),
                    CCApplication.getAppContext().getString(R.string.dateBookListFormat)));
        }
    }

    public static class Comments extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            // Html.fromHtml turns the stored HTML into styled spans, so this is the only renderer
            // whose result can carry formatting.
            return Html.fromHtml(book.getComments());
        }
    }

    public static class AuthorSort extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(book.getAuthorSort());
        }
    }

    public static class TitleSort extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            return new SpannedString(book.getTitleSort());
        }
    }

    public static class Formats extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            // Shows the extension of the book's path, as computed by FileManager.getExtension, not
            // the value returned by getFormats.
            return new SpannedString(FileManager.getExtension(book.getPath()));
        }
    }

    public static class EmptyLine extends FieldRenderer {
        @Override
        public Spanned render(BookMetadata book, String shortDateFormat, String longDateFormat) {
            // Returns one space character, not an empty string.
            return new SpannedString(" ");
        }
    }

}
