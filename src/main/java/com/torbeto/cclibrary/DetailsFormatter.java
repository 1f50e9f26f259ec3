/*
 * Renders one book's metadata as labelled rows in a BookDetails2 host, with one inner renderer per
 * field and a further renderer per custom column. Each renderer reads a value from BookMetadata,
 * decides whether it should appear at all, often only for LocalBook or only when the value is
 * non-empty, and then calls one of the host's add*Row methods. Whether a value is drawn as in-app
 * links through host.formatter or as plain text depends on the AppSettings lists, with cloud books
 * and local books checked against different lists. The read-status row opens a dialog whose
 * buttons write the new state through BookDatabase, update the host's read text and set its
 * dateChanged flag.
 */
package com.torbeto.cclibrary;

import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.Cloud.CloudJsonBook;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookMetadata;
import com.torbeto.cclibrary.LocalData.book.Collation;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.JsonArrays;
import com.torbeto.cclibrary.LocalData.book.LocalBook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display metadata for a single book
 */

public class DetailsFormatter {
    /**
     * Every renderer writes through this host, which also supplies the activity for settings and
     * strings, the formatter for links, and the read-status widgets.
     */
    private BookDetails2 host;

    /**
     * The renderers are inner classes, so each one created from this instance shares this host.
     */
    public DetailsFormatter(BookDetails2 b2) {
        host = b2;
    }

    /**
     * Cloud books are checked against the cloud top-level item list and local books against the
     * selected groups, while any other BookMetadata type gives false, so callers fall back to
     * plain text. Callers pass opt.getTitle() as the key.
     */
    private boolean isShownInDetails(BookMetadata book, String internalKey) {
        if (book instanceof CloudJsonBook) {
            return AppSettings.getCloudSelectedTopLevelItems(host.activity).contains(internalKey);
        }else{
            if (book instanceof LocalBook) {
                return AppSettings.getSelectedGroupsToShow(host.activity).contains(internalKey);
            }
        }
        return false;
    }

    /**
     * Picks between an HTML row and a spanned-text row for the comments field, and adds no row
     * when the comments are empty.
     */
    public class CommentsRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            String s = book.getComments();
            // getComments() is expected to be non-null here, and an empty string adds no row.
            if (s.length() > 0) {
                if (s.startsWith("<")) {  // Easy case, string starts with an HTML tag.
                    host.addHtmlRow(opt.getLabel(), s);
                } else {
                    // text without markup, or whose markup changes nothing when rendered, is shown as plain text
                    boolean plainText;
                    plainText = !s.contains("<");
                    if (!plainText) {
                        // Runs of newlines, and runs of spaces, each become one space before the
                        // comparison, so line-break and spacing differences alone do not force
                        // HTML rendering.
                        String plain = s.replaceAll("\n+| +", " ");
                        plainText = plain.equals(Html.fromHtml(s).toString());
                    }
                    if (plainText) {
                        host.addSpannedTextRow(opt.getLabel(), s);
                    }else {
                        host.addHtmlRow(opt.getLabel(), s);
                    }
                }
            }
        }
    }

    /**
     * Languages are sorted with Collation and joined with ", ", and the label is picked by how
     * many there are.
     */
    public class LanguagesRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            String[] languageList = book.getLanguages();
            if (languageList.length > 0) {
                host.addTextRow(opt.getLabelFor(languageList.length), TextUtils.join(", ", Collation.sortArray(languageList)));
            }
        }
    }

    /**
     * IdentifierLinks returns null when there is nothing to show, and then no row is added. The
     * label is picked by the number of identifiers.
     */
    public class IdentifiersRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {

            SpannableStringBuilder s = new IdentifierLinks().buildLinkText(host.activity, book);
            if (s != null) {
                host.addTextRow(opt.getLabelFor(book.getIdentifiers().size()), s);
            }
        }
    }

    /**
     * Only local books get this row, and the stored value must have at least 10 characters,
     * because substring(0, 10) throws on anything shorter.
     */
    public class DateChangedRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            if (book instanceof LocalBook) {
                host.addTextRow(opt.getLabel(), book.getDateChanged().substring(0, 10));
            }
        }
    }

    /**
     * Same rule as the date-changed row: local books only, first ten characters, and the value
     * must be at least that long.
     */
    public class DateAddedRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            if (book instanceof LocalBook) {
                host.addTextRow(opt.getLabel(), book.getDateAddedToCc().substring(0, 10));
            }
        }
    }

    /**
     * For local books, adds a row with a button at this position, shows the current state, and
     * wires the button to a dialog with three choices: read, not read and not marked.
     */
    public class ReadStatusRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, final BookMetadata book, int position) {
            if (book instanceof LocalBook) {
                host.addReadButtonRow(opt.getLabel(), position);
                host.readText.setText(describeReadState(book, false));
                host.readButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(host.activity);
                        builder.setTitle(R.string.markingBooksReadTitle);
                        book.getIsRead();
                        LayoutInflater inflater = host.activity.getLayoutInflater();
                        // The inflated layout holds the three choice buttons, while the builder's
                        // negative button only cancels.
                        final View customView = inflater.inflate(R.layout.book_details_change_dialog, null);
                        builder.setView(customView);
                        String message = describeReadState(book, true);
                        builder.setMessage(message);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        // The dialog is built before the button listeners are attached, so each
                        // listener can dismiss it after saving its choice.
                        final AlertDialog dialog = builder.create();
                        ((Button) customView.findViewById(R.id.bdReadButtonYes)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setReadState(book, true);
                                dialog.dismiss();
                            }
                        });
                        ((Button) customView.findViewById(R.id.bdReadButtonNo)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setReadState(book, false);
                                dialog.dismiss();
                            }
                        });
                        ((Button) customView.findViewById(R.id.bdReadButtonNotMarked)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setReadState(book, null);
                                dialog.dismiss();
                            }
                        });

                        // Any failure while showing the dialog is swallowed, which leaves the
                        // screen as it was.
                        try {
                            dialog.show();
                        } catch (Throwable ignore) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike the other date rows, the accessed value is shown in full rather than cut to ten
     * characters.
     */
    public class DateAccessedRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            if (book instanceof LocalBook) {
                host.addTextRow(opt.getLabel(), book.getDateAccessed());
            }
        }
    }

    /**
     * Passes the row position with the date, and the value may be null when no usable date exists.
     */
    public class ReadDateRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            if (book instanceof LocalBook) {
                String s;
                try {
                    String readDate = book.getLastReadDate();
                    // A value of at least 10 characters is cut to its first 10. A shorter value
                    // gives null, and so does any exception, including a null value.
                    s = readDate.length() >= 10 ? readDate.substring(0, 10) : null;
                } catch (Throwable ignore) {
                    s = null;
                }
                host.addReadDateRow(opt.getLabel(), s, position);
            }
        }
    }

    /**
     * Always adds a row, whatever kind of book it is.
     */
    public class TitleRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            host.addTextRow(opt.getLabel(), book.getTitle());
        }
    }

    /**
     * No tags means no row. Otherwise the tags are sorted and joined with ", ", and become links
     * under the internal tags key when the field is enabled in settings.
     */
    public class TagsRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            String[] tagList = book.getTags();
            if (tagList.length > 0) {
                if (isShownInDetails(book, opt.getTitle())) {
                    host.addTextRow(opt.getLabelFor(tagList.length), host.formatter.linkifyAll(host.activity.getString(R.string.internalKeyTags), Collation.sortArray(tagList), ", "));
                } else {
                    host.addTextRow(opt.getLabelFor(tagList.length), TextUtils.join(", ", Collation.sortArray(tagList)));
                }
            }
        }
    }

    /**
     * The linked form uses the series name as the link target and the series display string as its
     * text, with the label chosen for a count of one.
     */
    public class SeriesRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            if (isShownInDetails(book, opt.getTitle())) {
                host.addTextRow(opt.getLabelFor(1), host.formatter.linkifyOne(host.activity.getString(R.string.internalKeySeries), book.getSeries(), book.getSeriesDisplay()));
            } else {
                host.addTextRow(opt.getLabel(), book.getSeriesDisplay());
            }
        }
    }

    /**
     * Formats the publication date with the pattern the user picked in settings.
     */
    public class PublishDateRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            host.addTextRow(opt.getLabel(), LocalBook.formatDateWithPattern(book.getPubdate(), AppSettings.getPubdateFormat(host.activity)));
        }
    }

    /**
     * When linked, the publisher name is both the link target and the visible text.
     */
    public class PublisherRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            if (isShownInDetails(book, opt.getTitle())) {
                host.addTextRow(opt.getLabel(), host.formatter.linkifyOne(host.activity.getString(R.string.internalKeyPublisher), book.getPublisher(), book.getPublisher()));
            } else {
                host.addTextRow(opt.getLabel(), book.getPublisher());
            }
        }
    }

    /**
     * Three cases: cloud books with the field enabled get links, and local books with it enabled
     * also get links, plus external links from the author link map when that setting is on. Every
     * other case shows the default display string. Authors are joined with " & " in their stored
     * order.
     */
    public class AuthorsRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            if ((book instanceof CloudJsonBook) && isShownInDetails(book, opt.getTitle())) {
                host.addTextRow(opt.getLabelFor(book.getAuthors().length), host.formatter.linkifyAll(host.activity.getString(R.string.internalKeyAuthors), book.getAuthors(), " & "));
            }else {
                if ((book instanceof LocalBook) && isShownInDetails(book, opt.getTitle())) {
                    if (AppSettings.showAuthorLinksInBookDetails(host.activity)) {        // authors also get an external link
                        host.addTextRow(opt.getLabelFor(book.getAuthors().length), host.formatter.linkifyWithUrls(host.activity.getString(R.string.internalKeyAuthors), book.getAuthors(), " & ", book.getAuthorLinkMap(), host.activity.getString(R.string.externalLink)));
                    }else {
                        host.addTextRow(opt.getLabelFor(book.getAuthors().length), host.formatter.linkifyAll(host.activity.getString(R.string.internalKeyAuthors), book.getAuthors(), " & "));
                    }
                }else {
                    host.addTextRow(opt.getLabelFor(book.getAuthors().length), book.getAuthorsDisplayDefault());
                }
            }
        }
    }

    /**
     * A rating of zero or less adds no row.
     */
    public class RatingRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            float rating = book.getRating();
            if (rating > 0) {
                host.addRatingRow(opt.getLabel(), rating);
            }
        }
    }

    /**
     * Formats the book timestamp with the user's timestamp pattern from settings.
     */
    public class TimestampRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            String dateCode = AppSettings.getTimestampFormat(host.activity);
            String formattedDate = LocalBook.formatDateWithPattern(book.getTimestamp(), dateCode);
            host.addTextRow(opt.getLabel(), formattedDate);
        }
    }

    /**
     * The file path is resolved through the activity and shown for every kind of book.
     */
    public class PathRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            host.addTextRow(opt.getLabel(), book.getFilePath(host.activity));
        }
    }

    /**
     * Shows only the extension of the local file path, so cloud books get no row.
     */
    public class FormatRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            if (book instanceof LocalBook) {
                host.addTextRow(opt.getLabel(), FileManager.getExtension(book.getPath()));
            }
        }
    }

    /**
     * Shows the formats value for every kind of book, without any filtering.
     */
    public class FormatsRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            host.addTextRow(opt.getLabel(), book.getFormats());
        }
    }

    /**
     * The %,d pattern asks for grouping separators, so a size of 1234567 shows as 1,234,567 in an
     * English locale.
     */
    public class FileSizeRenderer extends FieldRenderer {
        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {
            if (book instanceof LocalBook) {
                host.addTextRow(opt.getLabel(), AppUtils.formatString("%,d", FileManager.getFileSize(CCApplication.getAppContext(), book.getPath())));
            }  // else keep blank
        }
    }

    /**
     * Only reached from the read-status dialog, which exists only for LocalBook, so the cast
     * holds. A null state clears the mark. The label is then refreshed from the book, and
     * dateChanged tells the main viewer to refresh.
     */
    private void setReadState(BookMetadata book, Boolean state) {
        BookDatabase.peekInstance().setIsRead(((LocalBook) book).getPrimaryKey(), state);
        host.readText.setText(describeReadState(book, false));
        host.dateChanged = true;                            //  signal GUI to refresh the main viewer
    }

    /**
     * Maps null to "not marked", true to "yes" and false to "no". With prompt set, it returns two
     * lines: the current-value subheading filled with that state, and the hint to tap a button.
     */
    private String describeReadState(BookMetadata book, boolean prompt) {
        Boolean value = book.getIsRead();
        String state;
        if (value == null) {
            state = host.activity.getString(R.string.notMarked);
        }else {
            state = value ? host.activity.getString(R.string.yes) : host.activity.getString(R.string.no);
        }
        if (prompt) {
            return String.format("%s\n%s", String.format(host.activity.getString(R.string.currentValueSubheading), state), host.activity.getString(R.string.tapButtonToChangeIsRead));
        }else {
            return state;
        }
    }

    /**
     * One instance serves one custom column. columnKey selects that column's JSON inside the
     * book's custom metadata, and columnLabel replaces the option's label for every row it adds.
     */
    public class CustomColumnRenderer extends FieldRenderer {

        private String columnKey;
        private String columnLabel;

        public CustomColumnRenderer(String key, String label) {
            columnKey = key;
            columnLabel = label;
        }

        /**
         * A missing key, or a value that is not an object, gives an empty object, so the opt*
         * lookups that follow fall back to their defaults.
         */
        private JSONObject getJsonObject(JSONObject parent, String key) {
            JSONObject child;
            try {
                child = parent.getJSONObject(key);
            } catch (JSONException ignore) {
                child = new JSONObject();
            }
            return child;
        }

        /**
         * A missing key, or a value that is not an array, gives an empty array, which callers
         * treat as nothing to show.
         */
        private JSONArray getJsonArray(JSONObject parent, String key) {
            JSONArray array;
            try {
                array = parent.getJSONArray(key);
            } catch (JSONException ignore) {
                array = new JSONArray();
            }
            return array;
        }

        /**
         * Unlike isShownInDetails, any book that is not a cloud book is checked against the local
         * groups list.
         */
        private boolean isVisible(BookMetadata book) {
            if (book instanceof CloudJsonBook) {
                return AppSettings.getCloudSelectedTopLevelItems(host.activity).contains(columnKey);
            }else {
                return AppSettings.getSelectedGroupsToShow(host.activity).contains(columnKey);
            }
        }

        @Override
        public void render(ChoiceOption opt, BookMetadata book, int position) {

            JSONObject customMetadata = book.getCustomMetadata();
            JSONObject columnData;
            // A book with no data for this column logs the exception and adds no row.
            try {
                columnData = customMetadata.getJSONObject(columnKey);
            } catch (JSONException e) {
                AppUtils.logException("While getting custom metadata", e);
                return;
            }

            // isNull is true for both a missing key and JSON null, so either one skips the column.
            if (columnData.isNull("#value#")) return;

            // A column without a datatype is treated as text.
            String datatype = columnData.optString("datatype", "text");
            switch (datatype) {
                case "text":
                case "enumeration": {
                    // An absent or null is_multiple flag means a single value.
                    if (columnData.isNull("is_multiple")) {
                        String singleAuthorDefaultDisplay = columnData.optString("#value#", "");
                        // An empty single value adds no row.
                        if (singleAuthorDefaultDisplay.length() == 0) return;
                        if (isVisible(book)) {
                            host.addTextRow(columnLabel, host.formatter.linkifyOne(columnKey, singleAuthorDefaultDisplay, singleAuthorDefaultDisplay));
                        } else {
                            host.addTextRow(columnLabel, singleAuthorDefaultDisplay);
                        }
                        break;
                    } else {
                        JSONArray authorArray = getJsonArray(columnData, "#value#");
                        if (authorArray.length() == 0) return;
                        JSONObject authorDisplay = getJsonObject(columnData, "display");
                        // Name-type columns keep their stored order and use " & ", while other
                        // multi-value columns are sorted and joined with ", ".
                        if (authorDisplay.has("is_names") && authorDisplay.optBoolean("is_names")) {
                            if (isVisible(book)) {
                                host.addTextRow(columnLabel, host.formatter.linkifyAll(columnKey, JsonArrays.toStringArray(authorArray), " & "));
                            } else {
                                host.addTextRow(columnLabel, book.joinAuthorNames(authorArray));
                            }
                        } else {
                            if (isVisible(book)) {
                                host.addTextRow(columnLabel, host.formatter.linkifyAll(columnKey, Collation.sortArray(JsonArrays.toStringArray(authorArray)), ", "));
                            } else {
                                host.addTextRow(columnLabel, TextUtils.join(", ", Collation.sortArray(JsonArrays.toStringArray(authorArray))));
                            }
                        }
                        break;
                    }
                }
                // The literal string "None" means no date, and then no row is added. A missing or
                // null date_format passes an empty pattern.
                case "datetime": {
                    String datestamp = columnData.optString("#value#", "");
                    if (!datestamp.equals("None")) {
                        JSONObject dateDisplay = getJsonObject(columnData, "display");
                        String dateCode = dateDisplay.isNull("date_format") ? "" : dateDisplay.optString("date_format", "");
                        String formattedDate = LocalBook.formatDateWithPattern(datestamp, dateCode);
                        host.addTextRow(columnLabel, formattedDate);
                    }
                    break;
                }
                case "float": {
                    double floatValue = columnData.optDouble("#value#", 0);
                    JSONObject floatDisplay = getJsonObject(columnData, "display");
                    if (!floatDisplay.isNull("number_format")) {
                        // Turns a brace-style format into a Formatter pattern: "{0:,.2f}" loses
                        // "{0:" to "%" and drops "}", giving "%,.2f".
                        String floatFormat = floatDisplay.optString("number_format", "%,.2f").replace("{0:", "%").replace("{:", "%").replace("}", "");
                        // A pattern the formatter rejects falls back to two decimals with
                        // grouping.
                        try {
                        host.addTextRow(columnLabel, String.format(floatFormat, floatValue));
                        } catch (Throwable ignore) {
                            host.addTextRow(columnLabel, String.format("%,.2f", floatValue));
                        }
                    } else {
                        host.addTextRow(columnLabel, String.format("%,.2f", floatValue));
                    }
                    break;
                }
                case "bool": {
                    if (!columnData.isNull("#value#")) {
                        host.addBooleanRow(columnLabel, columnData.optBoolean("#value#"));
                    }
                    break;
                }
                case "rating": {
                    // The stored rating is an integer on a doubled scale, so 8 becomes 4.0.
                    float ratingValue = columnData.optInt("#value#", 0) / 2.0F;
                    host.addRatingRow(columnLabel, ratingValue);
                    break;
                }
                // Composite values sorted as numbers are shown with grouping when they parse:
                // "12345" gives "12,345" and "3.5" gives "3.50". A break inside a try leaves the
                // switch, and text that fails both parses is shown unchanged.
                case "composite": {
                    String stringValue = columnData.optString("#value#", "error");
                    JSONObject floatDisplay = getJsonObject(columnData, "display");
                    String sortOrder = floatDisplay.optString("composite_sort", null);
                    if (sortOrder != null) {
                        if (sortOrder.equals("number")) {
                            try {
                                int i = Integer.parseInt(stringValue);
                                host.addTextRow(columnLabel, String.format("%,d", i));
                                break;
                            } catch (NumberFormatException ignore) {
                            }
                            try {
                                double f = Double.parseDouble(stringValue);
                                host.addTextRow(columnLabel, String.format("%,.2f", f));
                                break;
                            } catch (NumberFormatException ignore) {
                            }
                        }
                    }
                    host.addTextRow(columnLabel, stringValue);
                    break;
                }
                // Same conversion as the float case, for example "{:,d}" becomes "%,d". A float
                // pattern such as "%,.2f" throws on an int, so the catch falls back to "%,d".
                case "int": {
                    int intValue = columnData.optInt("#value#", 0);
                    JSONObject intDisplay = getJsonObject(columnData, "display");
                    if (!intDisplay.isNull("number_format")) {
                        String intFormat = intDisplay.optString("number_format", "%,d").replace("{0:", "%").replace("{:", "%").replace("}", "");
                        try {
                        host.addTextRow(columnLabel, String.format(intFormat, intValue));
                        } catch (Throwable ignore) {
                            host.addTextRow(columnLabel, String.format("%,d", intValue));
                        }
                    } else {
                        host.addTextRow(columnLabel, String.format("%,d", intValue));
                    }
                    break;
                }
                // The value is always rendered as HTML, with "error" shown when it is not present.
                case "comments": {
                    String comments = columnData.optString("#value#", "error");
                    host.addHtmlRow(columnLabel, comments);
                    break;
                }
                case "series": {
                    // The series index comes from "#extra#" and defaults to 1.0. A whole number
                    // shows as an integer, so 3.0 gives "Name [3]", while 2.5 gives "Name [2.50]".
                    double number = columnData.optDouble("#extra#", 1.0);
                    String name = columnData.optString("#value#", "");
                    String seriesDisplay;
                    if (Math.floor(number) == number) {
                        seriesDisplay = AppUtils.formatString("%s [%d]", name, Math.round(number));
                    } else {
                        seriesDisplay = AppUtils.formatString("%s [%.2f]", name, number);
                    }
                    if (isVisible(book)) {
                        // The link target is the bare series name, and the visible text includes
                        // the index.
                        host.addTextRow(columnLabel, host.formatter.linkifyOne(columnKey, name, seriesDisplay));
                    } else {
                        host.addTextRow(columnLabel, seriesDisplay);
                    }
                    break;
                }
                // Unknown datatypes show the raw value, or "error" when it is not present.
                default: {
                    String errmsg = columnData.optString("#value#", "error");
                    host.addTextRow(columnLabel, errmsg);
                }
            }
        }
    }

    /**
     * Each renderer is a non-static inner class, so it reaches the host and the helpers of its
     * enclosing DetailsFormatter. The position is the row index that the read-status rows use.
     */
    public abstract class FieldRenderer {
        public abstract void render(ChoiceOption opt, BookMetadata book, int position);
    }
}
