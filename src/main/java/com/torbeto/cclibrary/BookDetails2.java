/*
 * Fills a book-details screen with one table row per metadata field for a single book, using the
 * cover image and table views already in the activity's layout. show rebuilds the row definitions
 * and their renderers, then walks the user's selected keys in order, then any rows the settings do
 * not mention. Each renderer calls back into the add...Row helpers here to inflate and append its
 * row. Link taps come back through onLinkClicked, which opens the read-date dialog, records a
 * field and value and finishes the activity, or hands the URI to a browser. getView has to run
 * before show, because show reads the views it looks up.
 */
package com.torbeto.cclibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Layout;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.Cloud.CloudJsonBook;
import com.torbeto.cclibrary.DetailsFormatter.FieldRenderer;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookMetadata;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.Widgets.WidgetUpdater;

import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

// This class populates the Book Details view with the contents of the metadata for
// one book.
//
// The main usage of this class is:
// - create an instance when it is time to display the details
// - call getView() to get the view that contains the details
// - call show() with the metadata
// - onLinkClicked is called when a link is tapped
// - call isDateChanged() to find out whether the read date was changed

@SuppressLint("InflateParams")
public class BookDetails2 implements LinkSpanBuilder.LinkClickListener {
    Activity activity;             // to use R.layout
    /**
     * Screen density, used to turn dp values such as the key width and cover size into pixels.
     */
    private float density;

    // the visible rows
    private  ArrayList<String> visibleKeys;     // the rows to display
    /**
     * Keys the second pass in show skips: every key listed in the settings plus every selected
     * key, so a known but unselected field stays hidden.
     */
    private  HashSet<String> hiddenKeys;        // all keys known to the settings

    /**
     * True when the comments-in-one-column setting is on; the spanned row layouts are then used
     * for text and HTML values.
     */
    private boolean spanned;

    private TableLayout table;

    private ImageView coverImage;
    private BookMetadata book;
    /**
     * Read from settings; when false, HTML values are converted with Html.fromHtml into text rows
     * instead of being loaded into a WebView.
     */
    private boolean useWebView;
    /**
     * Set together with linkValue when an internal field link is tapped, just before the activity
     * finishes; it holds the tapped field name, not the link category.
     */
    private String linkCategory;
    private String linkValue;
    private boolean coverExpanded;       // true => cover is expanded
    
    /**
     * Refreshed as a new set from the group-on-custom-columns setting each time customRows runs.
     */
    HashSet<String> customKeys;

    /**
     * Both colors are kept as 24-bit RGB with the alpha byte cleared, ready for the %06x
     * formatting in loadHtml.
     */
    private int textColor;         // the default text color
    private int backColor;         // the default background color
    private int fontSize;          // the default font size
    /**
     * Pixel cap on the key column; setKeyLabel starts from it and may shrink each label further.
     */
    private int maxKeyWidth;       //the size for key labels
    /**
     * Construct a BookDetails object for use
     * @param a  the Activity that is calling us
     */
    public BookDetails2(Activity a) {
        activity = a;
        // get the density
        DisplayMetrics ms = new DisplayMetrics();
        // The default display's metrics are read once here, so density stays the same for the life
        // of this object.
        Display disp = activity.getWindowManager().getDefaultDisplay();
        disp.getMetrics(ms);
        density = ms.density;
        
        // Scales the configured text size by the system font scale and truncates; e.g. a scale of
        // 1.15 with size 14 gives 16.1, stored as 16. This value also becomes the WebView default
        // font size.
        fontSize = (int)(activity.getResources().getConfiguration().fontScale *
        		AppSettings.getTextSize(activity, 2));
        // Night view takes its text color from resources on a black background; otherwise text is
        // black on white.
        if (AppSettings.isNightViewSelected(activity)) {
            textColor = activity.getResources().getColor(R.color.nightViewTextColor);
            backColor = 0;
        } else {
            textColor = 0;
            backColor = 0xffffff;
        }
        // Masking drops the alpha byte from the resource color so %06x prints exactly six hex
        // digits.
        textColor &= 0xffffff;
        backColor &= 0xffffff;
        
        useWebView = AppSettings.useWebView(activity);
        spanned = AppSettings.commentsInOneColumn(activity);
        
        // the 7.142857142857143 is 100/14
        maxKeyWidth = (int)(fontSize * 7.142857142857143 * density + 0.5);  // maximum width of key column
        AppUtils.logAtLevelFormatted(13, "BookDetails: useWV=%b, maxwidth=%d, WVfontsize=%d, density=%f",
                new Object[]{useWebView, maxKeyWidth, fontSize, density});
    }
    
    // definitions of the items in the book details list
    public ArrayList<ChoiceOption> rows; // the row label, prompt, and when valid
    // keyed by row title, the row content handler
    private HashMap<String, FieldRenderer> handlers;
    /**
     * Lets both passes of show find a renderer's row definition by its key.
     */
    private HashMap<String, ChoiceOption> rowsByKey;
    // these fields are for the read date selection subsystem
    LinkSpanBuilder formatter;
    Button readButton;
    TextView readText;
    TextView readDateValue;
    /**
     * Row number given to the read-status row; addReadDateRow compares against it to decide
     * whether the date can share that row.
     */
    int readRowIndex;
    /**
     * Set by the OK or Clear button of the read-date dialog and never reset here, so it stays true
     * for the rest of this object's life.
     */
    boolean dateChanged;
    /**
     * Appends a row definition in display order and indexes it by title; a null handler leaves the
     * row listed but show never renders it. A repeated title replaces the earlier map entries
     * while both definitions stay in rows.
     */
    private void addRow(ChoiceOption item, FieldRenderer handler) {
        rows.add(item);
        if (handler != null)
            handlers.put(item.getTitle(), handler);
        rowsByKey.put(item.getTitle(), item);
    }
    /**
     * Rebuilds all row definitions on every call, so keys and handlers always match the book being
     * shown. Built-in rows come first in the order written here, then one row per custom column;
     * the second pass of show follows that order.
     */
    private void buildRows(BookMetadata md) {
        rows = new ArrayList<ChoiceOption>();
        handlers = new HashMap<String, FieldRenderer>();
        rowsByKey = new HashMap<String, ChoiceOption>();
        DetailsFormatter fmt = new DetailsFormatter(this);
        // Each renderer is an inner instance of one DetailsFormatter bound to this object, so its
        // render calls end in the add...Row helpers below.
        addRow(new ChoiceOption(activity, R.string.internalKeyIsRead,         R.string.readPastTense,   -1, true),                    fmt.new ReadStatusRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyIsReadDate,     R.string.sortNameDateReadCC, -1, true),                 fmt.new ReadDateRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyTitle,          R.string.title,           -1, true),                    fmt.new TitleRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyAuthors,        R.string.authorPlural,    R.string.author, true),       fmt.new AuthorsRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyPublisher,      R.string.publisher,       -1, true),                    fmt.new PublisherRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyDatePublished,  R.string.pubDate,         -1, true),                    fmt.new PublishDateRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeySeries,         R.string.seriesPlural,    R.string.series, true),       fmt.new SeriesRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyTags,           R.string.tagPlural,       R.string.tag, true),          fmt.new TagsRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyIdentifiers,    R.string.identifierPlural,R.string.identifier, true),   fmt.new IdentifiersRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyComments,       R.string.comments,        -1, true),                    fmt.new CommentsRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyLanguages,      R.string.languagePlural,  R.string.language, true),     fmt.new LanguagesRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyRating,         R.string.rating,          -1, true),                    fmt.new RatingRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyDateCalibre,    R.string.addedToCalibre,  -1, true),                    fmt.new TimestampRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyDateAddedToCC,  R.string.dateAddedToCC,   -1, true),                    fmt.new DateAddedRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyDateUpdatedCC,  R.string.updated,         -1, true),                    fmt.new DateChangedRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyDateAccessedCC, R.string.dateAccessedCC,  -1, true),                    fmt.new DateAccessedRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyPath,           R.string.path,            -1, true),                    fmt.new PathRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyFormat,         R.string.formatSingular,  -1, true),                    fmt.new FormatRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyFormats,        R.string.formatsOnDevice, -1, false),                   fmt.new FormatsRenderer());
        addRow(new ChoiceOption(activity, R.string.internalKeyFileSize,       R.string.fileSize,        -1, true),                    fmt.new FileSizeRenderer());

        // Custom rows arrive sorted by column name and are appended after all built-in rows.
        for (ChoiceOption opt : customRows(md)) {
            addRow(opt, fmt.new CustomColumnRenderer(opt.getTitle(), opt.getLabel()));
        }
        
        // Local books read the main details selection from settings, while cloud books use a
        // separate pair of lists.
        if (md instanceof com.torbeto.cclibrary.LocalData.book.LocalBook) {
            visibleKeys = AppSettings.getSelectedBookDetailsItems(activity);
            hiddenKeys = new HashSet<String>(AppSettings.getAllBookDetailsItems(activity));
            // Selected keys are also added to hiddenKeys so the second pass in show skips them.
            // Without this, a selected key missing from the full list would be rendered twice.
            for (String k : visibleKeys)
                hiddenKeys.add(k);	// so we can find them in hiddenKeys also
            // An empty selection would leave the first pass with nothing, so the read field is
            // forced in and also marked known so the second pass does not show it again.
            if (visibleKeys.size() == 0) {
                // make sure there is at least one field
                visibleKeys.add(activity.getString(R.string.internalKeyIsRead));
                hiddenKeys.add(activity.getString(R.string.internalKeyIsRead));
            }
            // make sure the ReadDate field is known, and show it after the read field
            if (!hiddenKeys.contains(activity.getString(R.string.internalKeyIsReadDate))) {
                hiddenKeys.add(activity.getString(R.string.internalKeyIsReadDate));
                ArrayList<String> keys = AppSettings.getAllBookDetailsItems(activity); // make sure this key gets in the pref
                keys.add(activity.getString(R.string.internalKeyIsReadDate));
                AppSettings.setAllBookDetailsItems(activity, keys);
                // The date is placed right after the read field only when the read field is
                // selected; otherwise it is only marked known, and neither pass shows it.
                int i = visibleKeys.indexOf(activity.getString(R.string.internalKeyIsRead)); // just to the right
                if (i >= 0) {
                    visibleKeys.add(i+1, activity.getString(R.string.internalKeyIsReadDate));
                    AppSettings.setSelectedBookDetailsItems(activity, visibleKeys);
                }
            }
        } else if (md instanceof CloudJsonBook) {
            visibleKeys = AppSettings.getCloudSelectedBookDetailsItems(activity);
            hiddenKeys = new HashSet<String>(AppSettings.getCloudAllBookDetailsItems(activity));
            for (String k : visibleKeys)
                hiddenKeys.add(k);	// so we can find them in hiddenKeys also
        } else {
            // Other book types get empty lists. Only the second pass in show then runs, rendering
            // every row that has a handler in built order.
            visibleKeys = new ArrayList<String>();
            hiddenKeys = new HashSet<String>();
        }
    }
    /**
     * Show the metadata for a book.
     * @param md  the BookMetadata object
     */
    public void show(BookMetadata md) {
        // The book is kept for setupCover and the read-date dialog, which read it after this call.
        book = md;
        buildRows(md);
        // Logging the title is wrapped so an exception from getTitle cannot stop the details from
        // showing.
        try {
            AppUtils.logAtLevelFormatted(13, "book details: title=%s", new Object[]{md.getTitle()});
        } catch (Throwable ex) {
            AppUtils.logDebugException("Exception attempting to log which book", ex);
        }
        
        // Uses coverImage from getView; without that earlier call coverImage is null and this
        // fails.
        setupCover();  
        // row numbers start at 1
        int rowNumber = 1;
        // A new link builder for each show; the read-date dialog also uses it to rebuild the date
        // link.
        formatter = new LinkSpanBuilder(this);
        // first, process all of the visible selected fields
        for (String k : visibleKeys) {
            if (handlers.containsKey(k) && handlers.get(k) != null) {
                handlers.get(k).render(rowsByKey.get(k), md, rowNumber++);
            }
        }
        // then, all the fields not known to the settings
        for (ChoiceOption opt : rows) {
            String k = opt.getTitle();
            if (hiddenKeys.contains(k))     // skip the known rows
                continue;
            if (handlers.get(k) != null)
                handlers.get(k).render(rowsByKey.get(k), md, rowNumber++);
        }

    }

    /**
     * Provide the view that is to be included o the dialog
     * @return  a View to add to the dialog
     */
    public View getView() {
        // Looks up views already in the activity's layout and caches the table and cover image for
        // the rendering helpers; must run before show.
        coverImage = (ImageView) activity.findViewById(R.id.bdCoverImage);
        table = (TableLayout)activity.findViewById(R.id.bdTable);
        return activity.findViewById(R.id.bdBaseView);
    }

    ///// column sorting related stuff

    /*
     * Name Comparator Class
     */
    private class NameComparator implements Comparator<Object>
    {
        /**
         * Orders custom-column JSON objects by their "name" with the library's collator; elements
         * have to be JSONObjects for the casts in compare, and a missing name compares as "error".
         */
        RuleBasedCollator collator = com.torbeto.cclibrary.LocalData.book.Collation.getCollator();
        
        public NameComparator() {
        }
        
        @Override
        public int compare(Object a, Object b)
        {
            return compareNames((JSONObject)a, (JSONObject)b);
        }

        public int compareNames(JSONObject a, JSONObject b)
        {
        	return collator.compare(a.optString("name", "error"), b.optString("name", "error"));
        }
        
    }
    
    ///// custom column stuff
    @SuppressWarnings("unchecked")
	private ArrayList<ChoiceOption> customRows(BookMetadata md) {
        customKeys = new HashSet<String>(AppSettings.getGroupOnCustomColumns(activity));
        JSONObject custom = md.getCustomMetadata();
        ArrayList<JSONObject> allJson = new ArrayList<JSONObject>();
        // Each top-level value is expected to be a JSONObject describing one column; a value that
        // is not is logged and left out.
        Iterator<String> iter = custom.keys();
        while (iter.hasNext()) {
        	try {
				allJson.add(custom.getJSONObject(iter.next()));
			} catch (JSONException e) {
				AppUtils.logDebugException("While getting custom metadata", e);
			}
        }
        // Sorting by display name sets the order in which custom rows appear in the fallback pass.
        Collections.sort(allJson, new NameComparator());
        ArrayList<ChoiceOption> opts = new ArrayList<ChoiceOption>();
        for (JSONObject element : allJson) {
            // Custom rows are keyed by "#" plus the column label. This key is matched against the
            // settings lists in show. A missing label yields "#error", and a missing name is
            // displayed as "errorName".
            opts.add(new ChoiceOption("#"+element.optString("label", "error"),
                                      element.optString("name","errorName"), null, true));
        }
        return opts;
    }

    /////// Read date stuff. /////////////////////////////////////////////////////////////////
    @Override
    public void onLinkClicked(String category, Uri uri, String field, String value) {
        AppUtils.logFormatted("Clicked %s:%s/%s", category, field, value);
        // "ccil" links are built inside this app; any other category is treated as an external
        // URL.
        if (category.equals("ccil")) {
            // A tap on the read-date link opens the date picker instead of leaving the screen.
            if (field.equals(activity.getString(R.string.internalKeyIsReadDate))) {
                AppUtils.logAtLevel(13, "Setting date read");
                showReadDateDialog(activity);
            } else {
                // Go get the books with this value for the field
                AppUtils.logAtLevelFormatted(13, "Clicked a link, Category=%s, value=%s", new Object[]{field, value});
                // Stores the tapped field and value, then finishes the activity; both stay
                // readable through getLinkCategory and getLinkValue.
                linkCategory = field;
                linkValue = value;
                activity.finish();
            }
        } else {
            // not our URL scheme, launch a browser and go to the URL
            Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
            // If no activity can handle the URI, startActivity throws and the long toast reports
            // it instead of the app crashing.
            try {
                activity.startActivity(myIntent);
                Toast.makeText(activity, R.string.openingExternalLink, Toast.LENGTH_SHORT).show();
            } catch (Throwable ex) {
                Toast.makeText(activity, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
            }
        }
    }

    // implements the dialog for setting the read date for some book
    private void showReadDateDialog(final Context context) {
        // Read dates are stored only for local books, so other book types get no dialog.
        if (!(book instanceof LocalBook))
            return;
        final LocalBook lb = (LocalBook)book;
        Date currentDate;
        AlertDialog.Builder alertDialogBuilder = AppUtils.createAlertDialogBuilder(context);
        // set dialog message
        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.date_picker_dialog, null);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setTitle(R.string.setDateRead);
        BookDatabase bookDatabase = BookDatabase.peekInstance();
        AppUtils.logAtLevelFormatted(13, "Set Read Date: current date string is %s",
                new Object[]{bookDatabase.getLastReadDate(lb.getPrimaryKey())});
        // The stored string is parsed back into a Date; when parseDate returns null the picker
        // opens on today.
        currentDate = LocalBook.parseDate(bookDatabase.getLastReadDate(lb.getPrimaryKey()));
        if (currentDate == null)
            currentDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        final DatePicker datePicker = (DatePicker) promptsView.findViewById(R.id.dpdDatePicker);
        // Calendar months and DatePicker months are both zero-based, so the values pass straight
        // through.
        datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
        alertDialogBuilder
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK saves the picked day with the time set to 12:00:00, refreshes widgets,
                    // and rewrites the date link in the details table with the yyyy-MM-dd form of
                    // the same day.
                    public void onClick(DialogInterface dialog, int id) {
                        Calendar c = Calendar.getInstance();
                        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                12,0,0);
                        // Locale.US keeps the digits and separators the same whatever the device
                        // language.
                        String result = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
                        AppUtils.logAtLevelFormatted(13, "Set Read Date: OK clicked: year=%d, month=%d, day=%d, result=%s",
                                new Object[]{datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), result});
                        BookDatabase.peekInstance().setLastReadDate(lb.getPrimaryKey(), c.getTime());
                        WidgetUpdater.updateAllWidgets(context);
                        // Relies on readDateValue having been set by addReadButtonRow or
                        // addReadDateRow during show.
                        readDateValue.setText(formatter.linkifyOne(activity.getString(R.string.internalKeyIsReadDate),
                                "", result));
                        dateChanged = true;
                    }
                });
        alertDialogBuilder
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // Cancel does nothing besides letting the dialog close.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        Button todayLink = (Button) promptsView.findViewById(R.id.dpdTodayLink);
        // selectableItemBackground exists only from Honeycomb on, so older devices keep the
        // button's default background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // use the theme's selectable background for the today link
            try {
                TypedArray ta = context.obtainStyledAttributes(
                        new int[]{android.R.attr.selectableItemBackground});
                Drawable linkDrawable = ta.getDrawable(0);
                // The TypedArray is recycled once its drawable has been read.
                ta.recycle();
                todayLink.setBackgroundDrawable(linkDrawable);
            } catch (Throwable e) {
                AppUtils.logDebugException("Failed to get selectableItemBackground", e);
            }
        }
        todayLink.setTextColor(AppUtils.getLinkColor(activity));
        // Today only moves the picker to the current day; nothing is saved until OK, and only the
        // year, month and day reach the picker.
        todayLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), null);
                AppUtils.logAtLevel(13, "Set Read Date: Today clicked");
            }
        });
        alertDialogBuilder
                .setNeutralButton(R.string.clearButton, new DialogInterface.OnClickListener() {
                    // Clear removes the stored date and puts the set-date prompt back as a link,
                    // so the user can tap it again.
                    public void onClick(DialogInterface dialog, int id) {
                        AppUtils.logAtLevel(13, "Set Read Date: Clear clicked");
                        BookDatabase.peekInstance().clearLastReadDate(lb.getPrimaryKey());
                        readDateValue.setText(formatter.linkifyOne(activity.getString(R.string.internalKeyIsReadDate),
                                "", activity.getString(R.string.setDateRead)));
                        dateChanged = true;
                    }
                });
        alertDialogBuilder.show();
    }
    
    /**
     * Null until an internal field link is tapped.
     */
    public String getLinkCategory() {
        return linkCategory;
    }
    
    public String getLinkValue() {
        return linkValue;
    }
    
    //////////// misc utilities //////////////////////////////////////////
    private void setupCover() {
        // Each show starts with the cover collapsed at the configured size.
        coverExpanded = false;
        Bitmap b = book.getThumbnail();
        // Thumbnails 10 pixels tall or less count as no cover, and the view is hidden.
        if (b != null && b.getHeight() > 10) {
            // A square box; e.g. a cover size of 100 at density 2 gives 200 by 200 pixels, with
            // FIT_CENTER keeping the aspect ratio inside it.
            coverImage.getLayoutParams().width = coverImage.getLayoutParams().height =
                    (int)(AppSettings.getCoverSize(activity)*density);
            coverImage.setImageBitmap(b);
            coverImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            coverImage.setVisibility(View.GONE);
        }
        // Each tap toggles between the configured size and the maxCoverDimension resource, both
        // scaled by density; requestLayout makes the new size take effect.
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int coverSize;
                if (coverExpanded) {
                    coverSize = AppSettings.getCoverSize(activity);
                    coverExpanded = false;
                } else {
                    coverSize = activity.getResources().getInteger(R.integer.maxCoverDimension);
                    coverExpanded = true;
                }
                coverImage.getLayoutParams().width = coverImage.getLayoutParams().height =
                        (int)(coverSize*density);
                coverImage.requestLayout();
            }
        });
    }
    
    /**
     * True once the read date has been saved or cleared from the dialog.
     */
    public boolean isDateChanged() {
        return dateChanged;
    }
    
    ////////// routines to add rows with rendered content ////////////////
    @SuppressLint("SetTextI18n")
	private void setKeyLabel(TableRow row, String value) {
        // this routine makes single-line key labels that are as narrow
        // as possible without moving the value to another line.
        // keylabel is the TextView holding the key label
        TextView keyLabel = (TextView)row.findViewById(R.id.bdRowKey);
        // Starts from the full cap so the first measure sees the widest label allowed.
        keyLabel.setMaxWidth(maxKeyWidth);
        keyLabel.setText(value + activity.getString(R.string.colon));
        double max = 0;
        // measure(0,0) passes UNSPECIFIED specs, so the label lays out its text with no parent
        // constraint, only within the max width set above.
        keyLabel.measure(0,0);
        Layout l = keyLabel.getLayout();
        if (l != null) {
            // Width becomes the widest line plus 2 px; e.g. line widths 58.3 and 41.0 give 60.3,
            // cast to 60. If no layout exists, the cap stays at maxKeyWidth.
            for (int l2 = 0; l2 < l.getLineCount(); l2++) {
                max = Math.max(max, l.getLineMax(l2)+2);
            }
            keyLabel.setMaxWidth((int)max);
        }
    }
    
    /**
     * Builds the read-status row and keeps its button, text and date views in fields so the
     * renderer and a following read-date row can reach them.
     */
    void addReadButtonRow(String key, int rowIndex) {
        TableRow row = (TableRow)LayoutInflater.from(activity).inflate(R.layout.book_details_read_button_row, null);
        ViewTextSizer.setTextSizeForChildren(row, AppSettings.getTextSize(activity,2));
        setKeyLabel(row, key);
        readButton = (Button)row.findViewById(R.id.bdReadRowButton);
        readText = (TextView)row.findViewById(R.id.bdReadRowText);
        // Clears any text transformation the theme applies to buttons, such as all caps, so the
        // label shows as given.
        readButton.setTransformationMethod(null);
        readDateValue = (TextView)row.findViewById(R.id.bdReadDateRowValue);
        readRowIndex = rowIndex;
        table.addView(row);
        // With one-way read sync the read state cannot be changed from this screen.
        if (AppSettings.isOneWayReadSync(activity))
            readButton.setEnabled(false);  // disable interaction if one-way sync
    }
    
    void addReadDateRow(String key, String value, int rowIndex) {
        // If the read row was rendered just before (its number is one less), its date view is
        // reused and no new row is added; e.g. read row 3 and date row 4 share one row, while date
        // row 5 after a title row gets its own.
        if ((readDateValue == null) || (readRowIndex != rowIndex-1)) {
            TableRow row = (TableRow)LayoutInflater.from(activity).inflate(
                    R.layout.book_details_read_date_row, null);
            ViewTextSizer.setTextSizeForChildren(row, AppSettings.getTextSize(activity,2));
            setKeyLabel(row, key);
            readDateValue = (TextView)row.findViewById(R.id.bdReadDateRowValue);
            table.addView(row);
        }
        // Normally the value becomes a tappable link that opens the dialog, with a prompt when no
        // date exists; with one-way sync it is plain text and dashes are shown when no date
        // exists.
        if (!AppSettings.isOneWayReadSync(activity)) {
            if (value == null)
                value = CCApplication.getAppContext().getString(R.string.setDateRead);
            readDateValue.setText(formatter.linkifyOne(activity.getString(R.string.internalKeyIsReadDate),
                    "", value));
            readDateValue.setMovementMethod(LinkMovementMethod.getInstance());
            readDateValue.setLinkTextColor(AppUtils.getLinkColor(activity));
        } else {
            if (value == null) {
                value = "--------";
            }
            readDateValue.setText(value);
        }
    }
    
    /**
     * An empty value produces no row and returns null; otherwise the value TextView is returned so
     * the caller can adjust it, and LinkMovementMethod makes its link spans tappable.
     */
    TextView addTextRow(String key,  CharSequence value) {
        if (value.length() == 0)
            return null;
        TableRow row = (TableRow)LayoutInflater.from(activity).inflate(R.layout.book_details_text_row, null);
        ViewTextSizer.setTextSizeForChildren(row, AppSettings.getTextSize(activity,2));
        setKeyLabel(row, key);
        TextView tv = (TextView)row.findViewById(R.id.bdTextRowValue);
        tv.setText(value);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setLinkTextColor(ContextCompat.getColor(activity, R.color.link_dark_blue));

        table.addView(row);
        return tv;
    }
    
    @SuppressLint("SetTextI18n")
	void addSpannedTextRow(String key, CharSequence value) {
        if (value.length() == 0)
            return;
        // With one-column mode off this uses a normal two-column row; in one-column mode the key
        // label is neither capped nor shrunk.
        if (!spanned) {
            addTextRow(key, value);
        } else {
            View rowView = LayoutInflater.from(activity).inflate(R.layout.book_details_text_row_spanned,null);
            ViewTextSizer.setTextSize(rowView,AppSettings.getTextSize(activity,2));
            ((TextView)rowView.findViewById(R.id.bdRowKey)).setText(key + activity.getString(R.string.colon));
            ((TextView)rowView.findViewById(R.id.bdTextRowValue)).setText(value);
            table.addView(rowView);
        }
    }
    
    private void loadHtml(WebView wv, String html) {
        WebSettings settings = wv.getSettings();
        settings.setDefaultFontSize(fontSize);
        // Wraps the HTML in a body with no margin, the background color and a font tag for the
        // text color; e.g. night view gives a #000000 background.
        String data = AppUtils.formatString("<body style=\"margin: 0; padding: 0; background-color: #%06x\">" +
                        "<font color=#%06x>%s</font></body>", backColor, textColor, html);
        // The charset is given as the encoding argument, and no base URL is needed.
        wv.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    private void addHtmlTextRow(String key, String value) {
        // Without WebView the HTML is turned into styled text; addSpannedTextRow does its own
        // empty check, so only the WebView branch needs one here.
        if (!useWebView) {
            addSpannedTextRow(key, Html.fromHtml(value));
        } else {
            if (value.length() == 0)
                return;
            TableRow row = (TableRow)LayoutInflater.from(activity).inflate(R.layout.book_details_html_row, null);
            ViewTextSizer.setTextSizeForChildren(row, AppSettings.getTextSize(activity,2));
            setKeyLabel(row, key);
            WebView wv = (WebView)row.findViewById(R.id.bdTextRowWebViewValue);
            loadHtml(wv, value);
            table.addView(row);
        }
    }
    
    @SuppressLint("SetTextI18n")
	void addHtmlRow(String key, String value) {
        // Same conversion as addHtmlTextRow when WebView is off; with it on, one-column mode picks
        // the spanned WebView layout and two-column mode goes through addHtmlTextRow.
        if (!useWebView) {
            addSpannedTextRow(key, Html.fromHtml(value));
        } else {
            if (value.length() == 0)
                return;
            if (!spanned) {
                addHtmlTextRow(key, value);
            } else {
                View rowView = LayoutInflater.from(activity).inflate(R.layout.book_details_html_row_spanned,null);
                ViewTextSizer.setTextSize(rowView,AppSettings.getTextSize(activity,2));
                ((TextView)rowView.findViewById(R.id.bdRowKey)).setText(key + activity.getString(R.string.colon));
                WebView wv = (WebView)rowView.findViewById(R.id.bdTextRowWebViewValue);
                // A zero color is fully transparent, so the WebView itself paints no background
                // behind the loaded body.
                wv.setBackgroundColor(0x0);
                loadHtml(wv, value);
                table.addView(rowView);
            }
        }
    }
    
    void addBooleanRow(String key, boolean value) {
        TableRow row = (TableRow)LayoutInflater.from(activity).inflate(R.layout.book_details_boolean_row, null);
        ViewTextSizer.setTextSizeForChildren(row, AppSettings.getTextSize(activity,2));
        setKeyLabel(row, key);
        ImageView iv = (ImageView)row.findViewById(R.id.bdBoolRowValue);
        // Shows a tick for true and a cross for false.
        iv.setImageResource(value ? R.drawable.ic_tick : R.drawable.ic_cross);
        table.addView(row);
    }
    
    @SuppressLint("SetTextI18n")
	void addRatingRow(String key, float rating) {
    	TableRow row;
        // E-ink devices get their own rating layout.
        if (AppUtils.isEInkDevice(activity)) {
        	row = (TableRow)LayoutInflater.from(activity).inflate(R.layout.book_details_rating_row_eink, null);
        } else {
            row = (TableRow)LayoutInflater.from(activity).inflate(R.layout.book_details_rating_row, null);
        }
        ViewTextSizer.setTextSizeForChildren(row, AppSettings.getTextSize(activity,2));
        // Unlike setKeyLabel, the label here keeps the full maxKeyWidth cap and is not shrunk to
        // fit its text.
        TextView keyLabel = (TextView)row.findViewById(R.id.bdRowKey);
        keyLabel.setMaxWidth(maxKeyWidth);
        keyLabel.setText(key + activity.getString(R.string.colon));
        TextView ratingText = (TextView)row.findViewById(R.id.bdRatingRowTextValue);
        // The float rating is turned into star text by AppUtils.getStarRating.
        ratingText.setText(AppUtils.getStarRating(rating));
        table.addView(row);
    }
    
}
