/*
 * Runs the main library screen, a sliding pane that holds a grouping drawer (a two-line list of
 * groups, first letters and values) beside a book list or cover grid. A NavigationState object
 * holds where the user has drilled to (display mode 0 to 6, category, value, first letter), and
 * taps and long presses in the drawer push, pop and change it. isKeepScreenOn then renders that
 * state through a FilterHelper, and showTwoLineEntries and setBookListData are the public entry
 * points that receive the drawer rows and the book list. Rendering waits on the global layout
 * listener: until it sets layoutFinished, isKeepScreenOn and recomputeTwoLinePane return at once,
 * so any path that changes the layout clears layoutFinished and layoutPassCount and requests a
 * layout. Some preference changes apply at once, while others only set needsRecreate, which
 * onActivityResult acts on.
 */
package com.torbeto.cclibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SlidingPaneLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.Cloud.BaseCloudAPI;
import com.torbeto.cclibrary.Cloud.CloudActivity;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Preferences;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.LocalData.book.SortRules;
import com.torbeto.cclibrary.MainActivityHelpers.DontShowAgainDialog;
import com.torbeto.cclibrary.MainActivityHelpers.FilterHelper;
import com.torbeto.cclibrary.MainActivityHelpers.NavigationState;
import com.torbeto.cclibrary.MainActivityHelpers.SettingsDialogs;
import com.torbeto.cclibrary.Opds.OpdsActivity;
import com.torbeto.cclibrary.Widgets.WidgetUpdater;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers as the database change listener in onResume, so onDbChanged can queue a refresh. As
 * the search callback it receives the text from the search dialog in onSearch.
 */
public class MainActivity extends BaseActivity
	implements BookDatabase.ChangeListener, SettingsDialogs.SearchCallback
{
	// closes the grouping pane on a right-to-left fling
	private class FlingListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * The fling is measured from its first touch to its last. Example: a start at x=400 and an
		 * end at x=200 gives dx=200, and with a vertical drift of 40 the pane closes and the event
		 * is consumed. A rightward or mostly vertical fling returns false, so the list keeps
		 * scrolling normally.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
			// Either event can be null, so a fling without both ends is ignored rather than
			// dereferenced.
			if (e1 == null || e2 == null)
				return false;
			int dx = (int) e1.getX() - (int) e2.getX();
			int dy = (int) e1.getY() - (int) e2.getY();
			if (dx > 150 && Math.abs(dy) < 100) {
				slidingPane.closePane();
				return true;
			} else {
				return false;
			}
		}
	}
	
	// pane-open count at which the pane button dialog is shown
	private static int paneButtonDialogOpenCount = 3;

	private ImageView emptyLibraryImage;
	private TextView emptyLibraryText;
	private View noBooksView;
	/**
	 * Set by the first back press at the root and cleared by onResume, by any options item and by
	 * drawer taps, so an exit needs two back presses with nothing in between.
	 */
	protected boolean exitPending;
	private Toast exitToast;
	protected AbsListView bookView;						// abslistview is superclass of gridview and listview
	private boolean inGridMode = false;

	public String authorsKey;			// authors
	public String seriesKey;			// series
	public String tagsKey;
	public String publisherKey;
	public String ratingKey;
	public String isReadKey;
	public String titleKey;
	/**
	 * The sort key that means no sorting. The autosort lookups fall back to it, and labels are not
	 * shown for it.
	 */
	public String noneKey;
	public String dateReadKey;
	public String dateAccessedKey;

	private ImageButton scrollUpButton;					// page up
	private ImageButton scrollDownButton;				// page down

	/**
	 * When false, a placeholder view replaces the grouping pane, the navigation is reset to mode 0
	 * and drawer taps are ignored. It is kept across recreation through the instance state bundle.
	 */
	private boolean groupingEnabled = true;
    /**
     * Set by the preference listener for settings that only take effect in a fresh activity, and
     * acted on the next time any child activity returns a result.
     */
    private boolean needsRecreate;
    
	private FilterHelper twoLinePane;					// stuff for managing the twoline list
	private NavigationState navStack;
	private ListView twoLineList;

    GestureDetector gestureDetector;
	 
	/**
	 * Rows currently shown in the drawer. Click positions index into it, and the first
	 * headerEntryCount rows are headers rather than values.
	 */
	private ArrayList<ListRow> twoLineEntries;
	/**
	 * Either 0 or 1. It is 1 only in display mode 4, where showTwoLineEntries inserts the first
	 * letter as a header row at index 0.
	 */
	private int headerEntryCount;
	/**
	 * The list last given to setBookListData, after capping. openBookDetails and the random-book
	 * item index into it, so it must match the adapter's rows.
	 */
	private BookList bookList;
	
	/**
	 * Category keys in menu order, which mode 0 turns into the top-level rows of the drawer.
	 * Rebuilt by loadCategories.
	 */
	private ArrayList<String> groupKeys;
	private HashMap<String, String> labelByKey;			// used by getLabelForKey
	private HashMap<String, String> keyByLabel;			// used by getKeyForLabel

	private TextView infoLine1;
	private TextView infoLine2;

	private CheckBox firstLetterCheckBox;
	
	/**
	 * Gate for all rendering; see the global layout listener. layoutFinishedSeen only keeps the
	 * "finished" log line from repeating on each later pass.
	 */
	private boolean layoutFinished;
	private boolean layoutFinishedSeen;
	/**
	 * Counts re-layouts spent waiting for the pane to span the screen; capped at 10 passes.
	 */
	private int layoutPassCount;

	private SlidingPaneLayout slidingPane;
	/**
	 * True while a chain of next/previous book details is open. onResume then returns early, so
	 * the listener and alarms are not set up again between the detail screens.
	 */
	private boolean bookDetailsOpen;

	/**
	 * Marks that the open/close pane buttons need setting up again. It is consumed by
	 * clearAllDialogs on the next layout pass and set again after configuration or preference
	 * changes.
	 */
	private boolean paneButtonsPending;
	private PulsingImageView closePaneButton;
	private LinearLayout openPaneButton;

	/**
	 * Book-list scroll position captured in onPause, onConfigurationChanged and toggleListGrid and
	 * applied once by positionBookList, which then sets it to -1.
	 */
	private int firstVisibleItem;
	private int firstVisibleOffset;
	/**
	 * Drawer value to highlight after a redraw. Reset to null by each isKeepScreenOn and set only
	 * in modes 2 and 5.
	 */
	private String currentValue;
	
	/**
	 * Runs on every layout pass. Each step that changes something requests another layout and
	 * returns, so the steps finish on later passes: make the pane visible, wait until the pane is
	 * as wide as the screen, set up pane buttons, clamp the grouping pane's width, and only then
	 * render.
	 */
	ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // A hidden pane is made visible and this pass ends; the resulting layout calls the
            // listener again to continue.
            if (slidingPane.getVisibility() == View.GONE) {
                AppUtils.logAtLevel(1, "GlobalLayout: spl made visible");
                slidingPane.setVisibility(View.VISIBLE);
                layoutFinishedSeen = false;
                return;
            }
            
            // if we have already done all this for this invocation of the activity,
            // make note of the fact and return
            if (layoutFinished) {
                if (!layoutFinishedSeen)
                    AppUtils.logAtLevel(1, "GlobalLayout: globalLayoutFinished=true");
                layoutFinishedSeen = true;
                return;
            }
            layoutFinishedSeen = false;
            // The screen width in pixels is the target the sliding pane's width must reach before
            // anything is sized from it.
            int sw = getResources().getDisplayMetrics().widthPixels;
            AppUtils.logAtLevelFormatted(1,
                    "GlobalLayout: slpw=%d, sw=%d", new Object[]{slidingPane.getWidth(), sw});
            
            // keep requesting layout until the sliding pane spans the screen, at most 10 passes
            if (sw != slidingPane.getWidth()) {
                layoutPassCount += 1;
                if (layoutPassCount < 10) {
                    slidingPane.requestLayout();
                    return;
                } else {
                    // After ten passes the counter is reset and the code goes on with the width
                    // mismatch rather than waiting forever.
                    AppUtils.logAtLevel(1, "GlobalLayout max pass count exceeded");
                    layoutPassCount = 0;
                }
            }
            AppUtils.logAtLevelFormatted(1,
                    "GlobalLayout before setupPaneButtons slp width=%d, ncpb=%b",
                    new Object[]{slidingPane.getWidth(), paneButtonsPending});
            // Returns true only on the pass where pending button changes were applied, so the
            // buttons are set once and a fresh layout is measured before continuing.
            if (clearAllDialogs()) {
                AppUtils.logAtLevel(1, "GlobalLayout pane buttons processing done");
                slidingPane.requestLayout();
                return;
            }
            AppUtils.logAtLevelFormatted(1,
                    "GlobalLayout after pane buttons slp width=%d", new Object[]{slidingPane.getWidth()});
            if (groupingEnabled && slidingPane.isSlideable())
                AppUtils.logAtLevel(1, "GlobalLayout is slide");
            
            // the grouping pane must leave a 32dp overhang of the book list visible
            LinearLayout gView = (LinearLayout) findViewById(R.id.realGroupingView);
            LinearLayout.LayoutParams pLayout = (LinearLayout.LayoutParams)gView.getLayoutParams();
            
            // Converts 32dp to pixels with rounding; at density 2.0 this is 64.5, truncated to 64.
            int overhang = (int) (getResources().getDisplayMetrics().density * 32 + 0.5f);
            // Example: a specified width of 320px on a 360px screen with a 64px overhang gives
            // min(320, 296) = 296, so the width is rewritten and another pass runs. On that pass
            // 296 equals the target and the code goes on.
            int targetWidth = Math.min(pLayout.width, sw - overhang);
            AppUtils.logAtLevelFormatted(1,
               "GlobalLayout grouping view widths specified=%d, overhang=%d, new=%d",
                new Object[]{pLayout.width, overhang, targetWidth});
            if (targetWidth != pLayout.width) {
                pLayout.width = targetWidth;
                slidingPane.requestLayout();
                AppUtils.logAtLevelFormatted(1, "GlobalLayout resetting width to %d", new Object[]{targetWidth});
                return;
            }
            
            // Set before the calls below because each of them returns at once while the flag is
            // false.
            layoutFinished = true;
            applyScrollThumbSettings();
            recomputeTwoLinePane();
            isKeepScreenOn();
            AppUtils.logAtLevel(1, "GlobalLayout done");
        }
    };
	
	/**
	 * Loads the category keys, chooses list or grid from settings, wires the page buttons, the
	 * drawer, the first-letter box and the pane buttons, and loads navigation state. It may
	 * restore a startup group and may show the rating and statistics dialogs. Nothing is rendered
	 * here; the first render comes from the global layout listener once the pane has its final
	 * width.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logAtLevel(2, "OnCreate");
		
		// set up some constants used everywhere
		authorsKey = getString(R.string.internalKeyAuthors);
		seriesKey = getString(R.string.internalKeySeries);
		tagsKey = getString(R.string.internalKeyTags);
		publisherKey = getString(R.string.internalKeyPublisher);
		ratingKey = getString(R.string.internalKeyRating);
		isReadKey = getString(R.string.internalKeyIsRead);
		titleKey = getString(R.string.internalKeyTitle);
		noneKey = getString(R.string.internalKeyNone);
		dateAccessedKey = getString(R.string.internalKeyDateAccessedCC);
		dateReadKey = getString(R.string.internalKeyDateReadCC);

		// catch preferences changed
		needsRecreate = false;
		// Registered here and unregistered in onDestroy, so the listener lives exactly as long as
		// the activity.
		AppSettings.registerPreferenceListener(this, prefListener);

        gestureDetector = new GestureDetector(this, new FlingListener());

		setContentView(R.layout.activity_main);
		
		Analytics.trackTiming("Demo Version", BookDatabase.peekInstance().getCappedBookCount());
		
		Analytics.trackEvent("View Type", AppSettings.getViewAs(this) ? "View Grid" : "View List");

		// Only the chosen view is fetched. Visibility of the grid and list is switched later by
		// toggleListGrid.
		inGridMode = AppSettings.getViewAs(this);
		
		if (inGridMode)
			bookView = (AbsListView) findViewById(R.id.bookgrid);
		else
			bookView = (AbsListView) findViewById(R.id.booklist);

		if (!AppSettings.openGroupingDrawerOnWideDevices(this)) {
			View v = findViewById(R.id.mainBooksView);
			// Makes the book view far wider than any screen, so the two panes can never fit side
			// by side and the grouping pane must slide over the books instead of staying open
			// beside them.
			v.getLayoutParams().width = 10000;               // a big number should do it
		}
		
		scrollUpButton = (ImageButton) findViewById(R.id.scrollUpButton);
		scrollDownButton = (ImageButton) findViewById(R.id.scrollDownButton);
		if (!AppSettings.showPageButtons(this)) {
			scrollUpButton.setVisibility(View.GONE);
			scrollDownButton.setVisibility(View.GONE);
		}
		
		scrollUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A negative distance of one view height scrolls up by a page; the down button
				// uses the positive height.
				bookView.smoothScrollBy(-bookView.getHeight(), 0);
			} });
		scrollDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bookView.smoothScrollBy(bookView.getHeight(), 0);
			} });

		setupInfoHeader();

		bookView.setVisibility(View.VISIBLE);

		slidingPane = (SlidingPaneLayout) findViewById(R.id.sliding_pane);
		slidingPane.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        // Resetting these makes the global layout listener run all its steps from the start.
        layoutFinished = false;
        layoutPassCount = 0;

		// A fully transparent fade color means the book list is not dimmed while the pane slides
		// over it.
		slidingPane.setSliderFadeColor(0x00000000);
		
		bookDetailsOpen = false;
		noBooksView = findViewById(R.id.noBooksInLibrary);
		emptyLibraryText = (TextView) findViewById(R.id.empty_library_textview);
		emptyLibraryImage = (ImageView) findViewById(R.id.emptyLibraryHelpImage);
		
		openPaneButton = (LinearLayout) findViewById(R.id.openPaneButton);
		
		firstLetterCheckBox = (CheckBox) findViewById(R.id.groupDrawerFirstLetters);
		AppUtils.setSwitchTextColor(this, firstLetterCheckBox);

        // onclick, we need to add or remove the current category from
        // the first-letters set.
        firstLetterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentCat = navStack.getCategory();
                // With no current category there is no group to record a first-letter choice for.
                if (currentCat == null)
                    return;
                // The set is edited in place and then saved back as a list, which is the only
                // thing that persists the change.
                HashSet<String> fl1 = AppSettings.getShowFirstLettersForGroupsSet(MainActivity.this);
                if (fl1.contains(currentCat)) {
                    fl1.remove(currentCat);
                    firstLetterCheckBox.setChecked(false);
                } else {
                    fl1.add(currentCat);
                    firstLetterCheckBox.setChecked(true);
                }
                ArrayList<String> newFL = new ArrayList<>(fl1);

                AppSettings.setShowFirstLettersForGroups(MainActivity.this, newFL);
                // Re-derives mode 3 or 6 for the current category from the new setting before
                // redrawing.
                recomputeTwoLinePane();

                isKeepScreenOn();
            } });

		if (!AppSettings.showFirstLetterBoxInGroupPane(this))
			firstLetterCheckBox.setVisibility(View.GONE);
		
		// sliding drawer setup - twoline list and manipulator object
		twoLinePane = new FilterHelper();
		twoLineList = (ListView) findViewById(R.id.twoline_list);
        // set up to handle flings over the group list
		((InterceptingListView) twoLineList).setGestureDetector(gestureDetector);

        slidingPane.setParallaxDistance(50);
		
		groupKeys = new ArrayList<String>();
		keyByLabel = new HashMap<String, String>();
		labelByKey = new HashMap<String, String>();
        // Categories are loaded before navigation state is restored, because restored states refer
        // to them.
        loadCategories();
        navStack = new NavigationState();
        // The stack is emptied before loadState so nothing from an earlier state survives.
        navStack.clearStack();
        navStack.loadState(this);

		maybeShowRatingPrompt();
		
		TextView level0 = (TextView) findViewById(R.id.am_group_text);
		ViewTextSizer.setTextSize(level0, AppSettings.getTextSize(this, 0));
		level0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap clears the pressed highlight and returns to the root list of groups (mode
                // 0) with the sort used when not grouping. The first-letter box is disabled
                // because no category is selected.
                level0.setBackgroundColor(Color.TRANSPARENT);
                firstLetterCheckBox.setChecked(false);
                firstLetterCheckBox.setEnabled(false);
                navStack.clearStack();
                navStack.setDisplayMode(MainActivity.this, 0);

                SortRules.getInstance().setSort(MainActivity.this,
                        AppSettings.getSortWhenNotGrouping(MainActivity.this), false);

                isKeepScreenOn();
            }});
		level0.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int a = ev.getAction();
                // Highlights on press and clears on cancel; on a normal release the click handler
                // clears it. Returning false lets the click listener still fire.
                if (a == MotionEvent.ACTION_DOWN)
                    level0.setBackgroundColor(0x6639A9CF);
                else if (a == MotionEvent.ACTION_CANCEL)
                    level0.setBackgroundColor(Color.TRANSPARENT);
                return false;
            }});
		
		TextView level1 = (TextView) findViewById(R.id.am_subgroup_text);
		ViewTextSizer.setTextSize(level1, AppSettings.getTextSize(this, 0));
		level1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                level1.setBackgroundColor(Color.TRANSPARENT);
                // The tag holds the category label set by showTwoLineEntries, so the tap re-enters
                // that category from its top level.
                selectGroupInDrawer((String) level1.getTag());
            }});
		level1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int a = ev.getAction();
                if (a == MotionEvent.ACTION_DOWN)
                    level1.setBackgroundColor(0x6639A9CF);
                else if (a == MotionEvent.ACTION_CANCEL)
                    level1.setBackgroundColor(Color.TRANSPARENT);
                
                return false; // hand event to any other listeners
            }});

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setTitle("");
			supportActionBar.setDisplayShowTitleEnabled(true);
			supportActionBar.setHomeAsUpIndicator(R.drawable.action_bar_show_drawer);
			supportActionBar.setDisplayHomeAsUpEnabled(true);
		} else
			AppUtils.log("No action bar!"); 
		
		final int chevCloseDelay = 500;

		// Three frames shown in turn, 500 ms each, for the pulsing open chevrons.
		int chevronFrames[] = new int[] { R.drawable.open_pane_chevron_1, R.drawable.open_pane_chevron_2,
				R.drawable.open_pane_chevron_3 };
		final PulsingImageView chevPres = (PulsingImageView) findViewById(R.id.paneOpenChevronLeft);
		chevPres.setFrames(chevronFrames, 500, 500);
		
		final PulsingImageView chevDis = (PulsingImageView) findViewById(R.id.paneOpenChevronRight);
		chevDis.setFrames(chevronFrames, 500, 500);
		
		int closeChevronFrames[] = new int[] { R.drawable.close_pane_chevron_3,
				R.drawable.close_pane_chevron_1, R.drawable.close_pane_chevron_2 };
		closePaneButton = (PulsingImageView) findViewById(R.id.pulsingImageViewClose);
		closePaneButton.setFrames(closeChevronFrames, chevCloseDelay, chevCloseDelay);
		
		// Set so the first complete layout pass installs the pane buttons.
		paneButtonsPending = true;
		SlidingPaneLayout.PanelSlideListener spListener = new SlidingPaneLayout.PanelSlideListener() {
			
			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}
			
			@Override
			public void onPanelOpened(View panel) {
				// Swaps the open button for the close button only when the open button was
				// showing, so an opening with buttons disabled changes nothing.
				if (openPaneButton.getVisibility() == View.VISIBLE) {
					openPaneButton.setVisibility(View.INVISIBLE);
					openPaneButton.setEnabled(false);
					closePaneButton.setVisibility(View.VISIBLE);
				}
				chevPres.stop();
				chevDis.stop();
				if (groupingEnabled && AppSettings.usePaneButtons(MainActivity.this)) {
					int paneOpenCount = AppSettings.getPaneOpenPressedCount(MainActivity.this);
					// Pre-increment stores and tests the new value: a stored 2 becomes 3, matches
					// the threshold, and shows the dialog once.
					AppSettings.setPaneOpenPressedCount(MainActivity.this, ++paneOpenCount);
					if (paneOpenCount == paneButtonDialogOpenCount) {
						SettingsDialogs.showPaneButtonDialog(MainActivity.this);
					}
				}
				// enable the checkbox and turn it on or off based on user desires
				String currentCat = navStack.getCategory();
				// Internal keys such as title have no first-letter setting, so the box is turned
				// off and disabled for them.
				if (currentCat == null || AppUtils.isInternalKey(MainActivity.this, currentCat)) {
					firstLetterCheckBox.setChecked(false);
					firstLetterCheckBox.setEnabled(false);
				} else {
					firstLetterCheckBox.setEnabled(true);
					firstLetterCheckBox.setChecked(AppSettings.getShowFirstLettersForGroupsSet(MainActivity.this)
							.contains(currentCat));
				}
			}
			
			@Override
			public void onPanelClosed(View panel) {
				if (openPaneButton.getVisibility() == View.INVISIBLE) {
					openPaneButton.setVisibility(View.VISIBLE);
					openPaneButton.setEnabled(true);
					closePaneButton.setVisibility(View.GONE);
				}
				closePaneButton.stop();
			}
		};
		slidingPane.setPanelSlideListener(spListener);
		
		// Runs only on a fresh start; after recreation with a saved state the bundle restores the
		// screen instead.
		if (savedInstanceState == null && AppSettings.isRestoreGroupAtStartup(this)) {
			try {
                // restore the saved group unless its top-level category is no longer shown
				String s = AppSettings.getStartupGroupBy(this);
                ArrayList<String> groupSelections = AppSettings.getSelectedGroupsToShow(this);
                HashSet<String> allowableCategories = new HashSet<>(groupSelections);

				JSONArray startupGroups = new JSONArray(s);
                // The first element of the saved JSON array holds the top level. An empty
                // currentCategory means the saved state has no grouping and is always accepted.
                JSONObject topLevel = (JSONObject) startupGroups.get(0);
				String currentCategory = topLevel.optString("currentCategory");
				if (currentCategory.length() == 0 || allowableCategories.contains(currentCategory)) {
					navStack.restoreState(AppSettings.getStartupGroupBy(this));

					// set the sort based on which group we are now on.
					String category = navStack.getCategory();
					String newSort;
					// At the root the sort is the one used when not grouping; inside a category it
					// is that category's autosort.
					if (category.length() == 0)
						newSort = AppSettings.getSortWhenNotGrouping(this);
					else
						newSort = getAutosortKey(category);
					SortRules.getInstance().setSort(this, newSort, false);
					AppUtils.logAtLevelFormatted(2, "Applying startup group sort: %s, JSON: %s",
							new Object[]{newSort, s});
				} else {
					AppUtils.logFormatted("startup group went away %s", currentCategory);
					SettingsDialogs.showRestoreGroupMissingDialog(this, currentCategory);
					// Turning the setting off means the missing-group dialog is shown only once.
					AppSettings.setRestoreGroupAtStartup(this, false);
				}
			} catch (Throwable e) {
				// Any parse or restore failure is only logged, and startup continues with the
				// state loaded from navStack.loadState.
				AppUtils.logDebugException("attempting to process startupGroup", e);
			}
		}

		// ask permission to send anonymous stats
		DontShowAgainDialog shower = new DontShowAgainDialog();
		// The key string records a "don't show again" choice. The settings button opens
		// Preferences with request code 2, which onActivityResult handles.
		shower.showDontShowAgainCore(this, R.string.allowStatisticsTitle,
				AppUtils.formatString(getString(R.string.allowStatisticsDialogSummary),
					new Object[]{getString(R.string.privacyPolicySummary)}),
				"allowStatisticsMessage",
				R.string.privacyPolicyTitle,
				"http://help.example/privacy_policy",
				android.R.string.ok, null,
				R.string.settings, new Runnable() {
					@Override
					public void run() {
						Intent i = new Intent(MainActivity.this, Preferences.class);
						startActivityForResult(i, 2);
					}});
	}
	
	// required for action bar.
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		AppUtils.logAtLevel(2, "OnPostCreate");
		super.onPostCreate(savedInstanceState);
		invalidateOptionsMenu();
		recomputeTwoLinePane();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
		AppUtils.logAtLevel(2, "onConfigurationChanged");

        AppUtils.applyLocale(this);

        LinearLayout gView = (LinearLayout) findViewById(R.id.realGroupingView);
        LinearLayout.LayoutParams pLayout = (LinearLayout.LayoutParams)gView.getLayoutParams();
		pLayout.width = (int) getResources().getDimension(R.dimen.groupingPaneLeftSideWidth);
		
		AppUtils.logAtLevelFormatted(1,
				"onConfigurationChanged slp width=%d, groupPaneWidth=%d",
				new Object[]{slidingPane.getWidth(), pLayout.width});
		
		layoutFinished = false;
		layoutPassCount = 0;	
		paneButtonsPending = true;

		// Keeps the list position so positionBookList can restore it after the new layout. The
		// grid has no pixel offset to restore, so it is zeroed.
		firstVisibleItem = bookView.getFirstVisiblePosition();
		if (inGridMode)
			firstVisibleOffset = 0;
    }
	
	/**
	 * Tapping the header shows a search help message, which the user can silence, and then the
	 * search dialog filled with the last search. In a MissingBooksActivity the tap does nothing.
	 */
	private void setupInfoHeader() {
		View v = findViewById(R.id.headerView);
		infoLine1 = (TextView) findViewById(R.id.infoRowText1);
		infoLine2 = (TextView) findViewById(R.id.infoRowText2);
		v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MainActivity activity = MainActivity.this;
                if (!(activity instanceof MissingBooksActivity)) {
                    DontShowAgainDialog dialog = new DontShowAgainDialog();
                    dialog.showDontShowAgain(activity,
                            R.string.searchHelpTitle, R.string.searchHelpMessage,
                            "mainSearchHelp", new Runnable() {
                                @Override
                                public void run() {
                                    SettingsDialogs.showSearchDialog(activity,
                                            AppSettings.getLastSearchString(activity),
                                            AppSettings.isLastSearchSimple(activity), activity);
                                }
                            });
                }
            }});
		// Only text sizes are applied; no colors are set.
		applyInfoRowColors();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppUtils.logAtLevel(2, "onSaveInstanceState");
    	super.onSaveInstanceState(outState);
    	try {
	    	outState.putBoolean("menuGroupingEnabled", groupingEnabled);
			outState.putInt("firstVisibleItem", firstVisibleItem);
			View top = bookView.getChildAt(0);
			int firstVisibleItemOffset = top != null ? top.getTop() : 0;
			outState.putInt("firstVisibleItemOffset", firstVisibleItemOffset);
    	} catch (Throwable e) { }
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		AppUtils.logAtLevel(2, "onRestoreInstanceState");
    	super.onRestoreInstanceState(savedInstanceState);    	
		if (savedInstanceState != null) {
			// setGroupingEnabled returns early when the value is unchanged, so restoring the
			// default true does no work.
			setGroupingEnabled(savedInstanceState.getBoolean("menuGroupingEnabled", true));
			firstVisibleItem = savedInstanceState.getInt("firstVisibleItem", 0);
			firstVisibleOffset = savedInstanceState.getInt("firstVisibleItemOffset", 0);
		}
	}
	
	@Override
    protected synchronized void onResume() {
		AppUtils.logAtLevel(2, "onResume");
		super.onResume();
		if (AppSettings.isOpenedInBackground(this)) {
			AppSettings.setOpenedInBackground(this, false);
			recreate();
			return;
		}
		if (bookDetailsOpen)
			return;
		// Registering here means database changes reach onDbChanged only while the screen is
		// resumed outside a details chain.
		BookDatabase.setListener((BookDatabase.ChangeListener) this);
		LogStub.attach(this);

        if (!(this instanceof MissingBooksActivity))
            DbUpgradeChecker.getInstance(this).ensureUpgradeThreadRunning();

		exitPending = false;
		applyScrollThumbSettings();

		AppUtils.scheduleConnectionAlarm((Context) this);
		AppUtils.scheduleDeleteNewsAlarm((Context) this);
    }
    
	@Override
	protected synchronized void onPause() {
		AppUtils.logAtLevel(2, "onPause");
		if (bookView != null) {
			firstVisibleItem = bookView.getFirstVisiblePosition();
			View top = bookView.getChildAt(0);
			firstVisibleOffset = top != null ? top.getTop() : 0;
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		AppUtils.logAtLevel(2, "onDestroy");
		AppSettings.unregisterPreferenceListener(this, prefListener);
		super.onDestroy();
	}
	
	// request codes: 1 book details and similar, 2 preferences, 3 cloud
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppUtils.logAtLevelFormatted(2, "onActivityResult req=%d, res=%d",
				new Object[]{requestCode, resultCode});
		if (Build.VERSION.SDK_INT >= 11) {
			if (needsRecreate) {
				recreate();
				return;
			}
		}
		applyInfoRowColors();
		BaseBookAdapter<?> adapter = (BaseBookAdapter<?>) bookView.getAdapter();
		int position = 0;
		
		if (data != null)
			position = data.getIntExtra("com.torbeto.cclibrary.bookListPosition", 0);
		
		// Cleared before the next/previous handling, which sets it again through openBookDetails
		// if another detail screen opens.
		bookDetailsOpen = false;
		// result 4 asks for the next book's details, 3 for the previous one
		if (resultCode == 4) {
			if (adapter == null) {
				Toast.makeText(this, R.string.cannotGetBookDetailsNext, Toast.LENGTH_SHORT)
					.show();
			} else {
				// Example: position 7 becomes 8. With 10 books it opens book 8 and returns, so the
				// rest of this handling waits for that screen's result. At position 9 it becomes
				// 10 and the end toast shows instead.
				position += 1;
				int count = adapter.getBookCount();
				AppUtils.logAtLevelFormatted(2, "VIEW NEXT: position=%d, max=%d, fv=%d",
						new Object[]{position, count, bookView.getFirstVisiblePosition()});
				if (position < count) {
					if (data != null)
						openBookDetails(position, data.getBooleanExtra("com.torbeto.cclibrary.somethingChangedBefore", false), true);
					return;
				} else {
					Toast.makeText(this, R.string.atEndOfBookList, Toast.LENGTH_SHORT)
						.show();
					if (adapter.getSelectedPosition() != position)
						bookView.smoothScrollToPosition(position);
				}
			}
		} else if (resultCode == 3) {
			if (adapter == null) {
				Toast.makeText(this, R.string.cannotGetBookDetailsPrevious, Toast.LENGTH_SHORT)
					.show();
			} else {
				// Going below 0 means the first book was showing, so the beginning toast is shown
				// instead of opening details.
				position -= 1;
				AppUtils.logAtLevelFormatted(2, "VIEW PREVIOUS: position=%d, v=%d",
						new Object[]{position, bookView.getFirstVisiblePosition()});
				if (position >= 0) {
					if (data != null)
						openBookDetails(position, data.getBooleanExtra("com.torbeto.cclibrary.somethingChangedBefore", false), true);
					return;
				} else {
					Toast.makeText(this, R.string.atBeginningOfBookList, Toast.LENGTH_SHORT)
						.show();
					if (adapter.getSelectedPosition() != position)
						bookView.smoothScrollToPosition(position);
				}
			}
		}
		
		
		if (requestCode == 3) {
			// Returning from the cloud screen reruns the layout steps, which re-render the whole
			// screen.
			slidingPane.requestLayout();
			layoutFinished = false;
			layoutPassCount = 0;
		} else if (requestCode == 1) {
			// result 5: a category value was clicked in the book details
			if (resultCode == 5 && data != null) {
				if (AppSettings.clearSearchOnBookDetailsItemClick(this))
					BookDatabase.peekInstance().clearSearchResults();
				navStack.clearStack();
				String category = data.getStringExtra("com.torbeto.cclibrary.clickedCategory");
				String categoryValue = data.getStringExtra("com.torbeto.cclibrary.clickedCategoryValue");
				String firstLetter = data.getStringExtra("com.torbeto.cclibrary.clickedCategoryFL");
				// For first-letter categories an intermediate mode 3 state with the value's first
				// letter is pushed, so back returns to the letter list before the category list.
				if (AppSettings.getShowFirstLettersForGroupsSet(this).contains(category)) {
					navStack.setDisplayMode(this, 3);
					navStack.setCategory(this, category);
					navStack.setFirstLetterAndItem(this, firstLetter, -1, -1);
					navStack.pushState();
				}
				// The current state becomes mode 5, the books having the clicked value, sorted by
				// that category's autosort.
				navStack.setDisplayMode(this, 5);
				navStack.setCategory(this, category);
				navStack.setCategoryValue(this, categoryValue);

				String newSort = getAutosortKey(category);
				SortRules.getInstance().setSort(this, newSort, false);
				Analytics.trackEventWithLabel("Grouped On", "In Details", displayColumnName(category));
				// Treated as an ordinary positive result, so the branch below relays out and
				// re-renders with the new grouping.
				resultCode = 1;
			}
			if (adapter != null && adapter.getSelectedPosition() != position)
				bookView.setSelection(position);
			String sort = SortRules.getInstance().getPrimarySortKey(this);
			if (resultCode == 6) {
				// if the sort depends on the read state, redisplay, otherwise just redraw
				if (isReadKey.equals(sort) || dateReadKey.equals(sort))
					isKeepScreenOn();
				else if (adapter != null)
					adapter.notifyDataSetChanged();
				recomputeTwoLinePane();
			} else if (resultCode >= 0) {
				// Any other non-negative result reruns the layout steps for a full redraw.
				slidingPane.requestLayout();
				layoutFinished = false;
				layoutPassCount = 0;
			} else if (dateAccessedKey.equals(sort)) {
				// With a negative result only a sort by date accessed is re-rendered, since
				// viewing a book can change that order; otherwise only the menu is refreshed.
				isKeepScreenOn();
			} else {
				invalidateOptionsMenu();
			}
		} else if (requestCode == 2) {
			if (data != null
					&& data.getBooleanExtra("com.torbeto.cclibrary.setGroupOnStartup", false)
					&& AppSettings.isRestoreGroupAtStartup(this)) {
				// Saves the current navigation as the startup group when Preferences asked for it
				// and restoring at startup is on.
				AppSettings.setStartupGroupBy(this,	navStack.getStateJson());
			}
			slidingPane.requestLayout();
			layoutFinished = false;
			layoutPassCount = 0;
		} else
			super.onActivityResult(requestCode, resultCode, data);					
	}

    /**
     * Opens details for the book at position in bookList, passing its primary key, the position
     * and whether something changed earlier in the chain. setBDO marks a next/previous chain so
     * onResume skips its setup. Any failure, such as a position outside bookList, shows a toast
     * instead.
     */
    private void openBookDetails(final int position, final boolean sci, final boolean setBDO) {
		Intent details = null;
		try {
			details = new Intent(this, BookDetails.class);
			details.putExtra("com.torbeto.cclibrary.bookPrimaryKey", bookList.get(position).getPrimaryKey());
			details.putExtra("com.torbeto.cclibrary.bookListPosition", position);
			details.putExtra("com.torbeto.cclibrary.somethingChangedBefore", sci);

			bookDetailsOpen = setBDO;
			startActivityForResult(details, 1);
		} catch (Throwable ex) {
			Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_SHORT)
			.show();
		}
	}

	// sets up the open/close pane buttons if a change is pending; returns whether it did
	public boolean clearAllDialogs() {
		if (!paneButtonsPending)
			return false;
		if (groupingEnabled && AppSettings.usePaneButtons(this)) {
			if (slidingPane.isSlideable()) {
				AppUtils.logAtLevel(1, "Adding pane buttons");
				closePaneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						slidingPane.closePane();
						closePaneButton.setVisibility(View.GONE);
					}
				});
				// The open button shows only while the pane is closed, matching what onPanelOpened
				// and onPanelClosed maintain afterwards.
				int v = slidingPane.isOpen() ? View.INVISIBLE : View.VISIBLE;
				openPaneButton.setVisibility(v);
				openPaneButton.setEnabled(!slidingPane.isOpen());
				openPaneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						slidingPane.openPane();
					}
				});
			} else {
				AppUtils.logAtLevel(1, "Removing pane buttons not slidable");
				closePaneButton.setVisibility(View.GONE);
				openPaneButton.setVisibility(View.GONE);
			}
		} else {
			AppUtils.logAtLevel(1, "Removing pane buttons user request");
			closePaneButton.setVisibility(View.GONE);
			openPaneButton.setVisibility(View.GONE);
		}
		paneButtonsPending = false;
		return true;
	}

	/**
	 * Turning grouping off swaps in the placeholder pane, resets navigation to mode 0 and titles
	 * the action bar; turning it on restores the real pane and rebuilds the drawer. Both rebuild
	 * the menu.
	 */
	private void setGroupingEnabled(boolean isEnabled) {
		AppUtils.logAtLevelFormatted(1,"setGroupingEnabled isEnabled=%b", new Object[]{isEnabled});
		
		if (groupingEnabled == isEnabled)
			return; // prevent recursion
		groupingEnabled = isEnabled;

		if (groupingEnabled == false) {
			findViewById(R.id.fakeGroupingView).setVisibility(View.VISIBLE);
			findViewById(R.id.realGroupingView).setVisibility(View.GONE);
			navStack.clearStack();
			navStack.setDisplayMode(this, 0);
			getSupportActionBar().setTitle(R.string.groupingDisabled);
			invalidateOptionsMenu();
			
		} else {
			findViewById(R.id.fakeGroupingView).setVisibility(View.GONE);
			findViewById(R.id.realGroupingView).setVisibility(View.VISIBLE);
			getSupportActionBar().setTitle("");
			recomputeTwoLinePane();
			invalidateOptionsMenu();
		}
		
	}

	@Override
	protected void onWirelessIdle() {
		if (bookView != null) {
			ListAdapter adapter = bookView.getAdapter();
			if (adapter != null && adapter.getCount() <= 1)
				onDbChanged();
			WidgetUpdater.updateAllWidgets(this);
		}
	}

	/**
	 * Despite its name, only sets the text size of the two info lines from the size setting.
	 */
	private void applyInfoRowColors() {
		ViewTextSizer.setTextSize(infoLine1, AppSettings.getTextSize(this, 1));
		ViewTextSizer.setTextSize(infoLine2, AppSettings.getTextSize(this, 1));
	}

	// handle database changed notification; post the refresh to the handler
	private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            isKeepScreenOn();
        }
    };
	@Override
	public void onDbChanged() {
		try {
			handler.post(refreshTask);
		} catch (Throwable e) {
			AppUtils.logDebugException("OnDatabaseChanged tossed exception", e);
		}
	}
	
	/**
	 * A null key falls back to the name, so the same string is used on both sides of the maps.
	 */
	private void addCategory(String key, String name) {
		if (key == null)
			key = name;
		groupKeys.add(key);
		labelByKey.put(name, key);
		keyByLabel.put(key, name);
	}
	
	/**
	 * The LinkedHashSet keeps the first of any duplicate selections in order; for example [a, b,
	 * a] yields a then b. User collections are appended last when the database has them and they
	 * are not already among the groups.
	 */
	private void loadCategories() {
		groupKeys.clear();
		keyByLabel.clear();
		LinkedHashMap<String, String> groupsToShow = AppSettings.getAllGroupsToShow(this);
		ArrayList<String> selectedGroups = AppSettings.getSelectedGroupsToShow(this);
		LinkedHashSet<String> shownCats =  new LinkedHashSet<String>(selectedGroups);
		for (String s : shownCats)
			addCategory(groupsToShow.get(s), s);
		BookDatabase db = BookDatabase.peekInstance();
		if (db.hasUserCollections() && !groupsToShow.containsKey("userCollections"))
			addCategory(getString(R.string.userCategories), "userCollections");
	}

	@SuppressLint("AlwaysShowAction")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppUtils.logAtLevel(2, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.activity_main, menu);
		loadCategories();
		// menu items for sorting
		
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.id.menu_sort_bar_title, 2, R.string.sort);
		subMenu.setIcon(R.drawable.ic_sort);
		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		SortRules.getInstance().initialize(this);
		SortRules sr = SortRules.getInstance();
		for (String key : AppSettings.getAllSortsToShowOnMenu(this)) {
			int ident = sr.getIndex(key);

            MenuItem item = subMenu.add(R.id.menu_sort_bar_group, ident, Menu.NONE,
                                                         sr.getLabel(key));
            item.setCheckable(true);

            // user-defined sorts without a spec are shown disabled
            if (ident == R.id.menu_sort_custom_1 && !AppSettings.hasSortSpec(this, R.string.pref_userDefinedSort1))
                AppUtils.setMenuItemEnabledThemed(item, false);
            else if (ident == R.id.menu_sort_custom_2 && !AppSettings.hasSortSpec(this, R.string.pref_userDefinedSort2))
                AppUtils.setMenuItemEnabledThemed(item, false);
		}
		// Makes the sort items exclusive, so checking one unchecks the others.
		subMenu.setGroupCheckable(R.id.menu_sort_bar_group, true, true);
		
		SortRules.getInstance().setUserDefinedSort(this, 0);
		SortRules.getInstance().setUserDefinedSort(this, 1);
		
		return true;
	}
	
	@SuppressLint("AlwaysShowAction")
	private void setShowAsAction(MenuItem menuItem, boolean action) {
		if (action)
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppUtils.logAtLevel(2, "onPrepareOptionsMenu");
		MenuItem menuItem;
		updateConnectMenu(menu);
		
		menuItem = menu.findItem(R.id.menu_sort_bar_title);
		setShowAsAction(menuItem, !AppSettings.sortOffActionBar(this));
		if (navStack.getCategory() != null &&
                navStack.getCategory().equals(BookDatabase.peekInstance().getUserCollectionsKey())) {
			menuItem.setVisible(false);
		} else {
			menuItem.setVisible(true);
			// Restores the icon to full opacity, 255 being the opaque maximum.
			menuItem.getIcon().setAlpha(255);
			String selectedKey = SortRules.getInstance().getPrimarySortKey(this);
			int selectedSort = SortRules.getInstance().getIndex(selectedKey);
			menuItem = menu.findItem(selectedSort);
			if (menuItem != null)
				menuItem.setChecked(true);
		}
		
		menuItem = menu.findItem(R.id.menu_nightTheme);
		if (!AppUtils.isEInkDevice(this) && AppSettings.showNightViewInMenu(this))
			menuItem.setChecked(AppSettings.isNightViewSelected(this));
		else {
			menuItem.setEnabled(false);
			menuItem.setVisible(false);
		}
		
		menuItem = menu.findItem(R.id.menu_random_book);
		menuItem.setVisible(AppSettings.showRandomBookInMenu(this));
		menuItem = menu.findItem(R.id.menu_about);
		menuItem.setTitle(AppUtils.formatString("%s / %s",
				new Object[]{getString(R.string.about), getString(R.string.help)}));
		
		menuItem = menu.findItem(R.id.menu_list_grid_toggle);
		menuItem.setIcon(R.drawable.menu_list_grid_toggle_grid);
		setShowAsAction(menuItem, !AppSettings.viewOffActionBar(this));
		if (AppSettings.getViewAs(this)) {
			menuItem.setIcon(R.drawable.menu_list_grid_toggle_list);
			menuItem.setTitle(R.string.showBookList);
		} else {
			menuItem.setIcon(R.drawable.menu_list_grid_toggle_grid);
			menuItem.setTitle(R.string.showBookCovers);
		}
		
		// Same value as the current one, so this returns early.
		setGroupingEnabled(groupingEnabled);
		return true;
	}

	/**
	 * Reset at the start of each disconnected menu update; counts the visible connect items, and
	 * connectItemId keeps the last one shown. With exactly one, the connect group item runs it
	 * directly.
	 */
	private int connectItemCount;					// count number showing on menu
	private int connectItemId;
	private MenuItem showMenuItem(Menu menu, int id, boolean status) {
		MenuItem item = menu.findItem(id);
		if (status) {
			item.setVisible(true);
			connectItemCount += 1;
			connectItemId = id;
		} else
			item.setVisible(false);
		return item;
	}
	
	// Set up the connect menu items depending on how many
	// connection schemes are enabled. 
	protected void updateConnectMenu(Menu menu) {
		if (CalibreCommunicator.getInstance().isConnected()) {
			MenuItem item = menu.findItem(R.id.menu_connect_group);
			item.setVisible(false);
			setShowAsAction(item, !AppSettings.connectOffActionBar(this));
			item = menu.findItem(R.id.menu_disconnect);
			item.setVisible(true);
			setShowAsAction(item, !AppSettings.disconnectOffActionBar(this));
		} else {
			MenuItem item = menu.findItem(R.id.menu_connect_group);
			item.setVisible(true);
			AppUtils.setMenuItemEnabled(item, groupingEnabled);
			setShowAsAction(item, !AppSettings.connectOffActionBar(this));

            connectItemCount = 0;
			item = showMenuItem(menu, R.id.menu_connect_wireless_device,
					AppSettings.enableWirelessDeviceConnection(this));
			// With format syncing enabled the plain wireless item is retitled, so it reads
			// differently from the syncing item shown next to it.
			if (AppSettings.syncBookFormats(this))
				item.setTitle(R.string.asWirelessDeviceNotSyncing);
			showMenuItem(menu, R.id.menu_connect_wireless_device_syncing,
					AppSettings.syncBookFormats(this));

			showMenuItem(menu, R.id.menu_connect_content_server,
					AppSettings.enableContentServerConnection(this));

			Set<String> cloudProviders;
			if (AppSettings.enableCloudConnection(this)) {
				cloudProviders = AppSettings.getCloudProviders(this);
				// The generic cloud item counts only when no provider is configured; with
				// providers, one item per provider is shown instead.
				MenuItem ccItem = showMenuItem(menu, R.id.menu_connect_cloud, cloudProviders.size() == 0);
				
				if (cloudProviders.size() > 0) {
					ccItem.setVisible(false);
					String[] ids = getResources().getStringArray(R.array.pref_cloudProviderValues);
					String[] labels = getResources().getStringArray(R.array.pref_cloudProviderEntries);
					TypedArray menuIds = getResources().obtainTypedArray(R.array.pref_cloudProviderMenus);
					
					// The three resource arrays are parallel by index: provider value, display
					// label and menu id. Only providers present in the settings set get an item.
					for (int i = 0; i < ids.length; i++) {
						if (cloudProviders.contains(ids[i])) {
							int k = menuIds.getResourceId(i, i);
							item = showMenuItem(menu, k, true);
							item.setTitle(k == R.id.menu_connect_cloud_google ?
									String.format("%s (%s)",
											getString(R.string.cloudConnectTo),
											getString(R.string.cloudProviderGoogleShort)) :
								String.format("%s (%s)", getString(R.string.cloudConnectTo),
										labels[i]));
							item.setVisible(true);
						}
					}
					menuIds.recycle();
				}
			} else
				showMenuItem(menu, R.id.menu_connect_cloud, false);

			// Example: with only content server enabled the count is 1, so that item is hidden and
			// tapping the connect group runs it.
			if (connectItemCount == 0) {
				item = menu.findItem(R.id.menu_connect_group);
				AppUtils.setMenuItemEnabledThemed(item, false);
			} else if (connectItemCount == 1) {
				// the single item is reached through the connect group item itself
				menu.findItem(connectItemId).setVisible(false);
			}
			item = menu.findItem(R.id.menu_disconnect);
			item.setVisible(false);
			setShowAsAction(item, !AppSettings.disconnectOffActionBar(this));
		}	
	}
	
	/**
	 * Turns grouping off, which swaps in the placeholder pane and resets navigation to the root.
	 */
	void dismissConnectionDialog() {
		setGroupingEnabled(false);
	}
	
	/**
	 * Turns grouping back on, which restores the grouping pane and rebuilds its list.
	 */
	void dismissSyncDialog() {
		setGroupingEnabled(true);
	}
	
	@Override
	public void onBackPressed() {
		if (navStack == null) {
			super.onBackPressed();
			return;
		}
		AppUtils.logAtLevelFormatted(2,"Back pressed. depth = %d", new Object[]{navStack.getDepth()});
		if (navStack.isAtRoot()) {
			if (isTaskRoot()) {
				if (navStack.getDisplayMode() != 0) {
					navStack.reset(this);
					SortRules.getInstance().setSort(this,
							AppSettings.getSortWhenNotGrouping(this), false);
					isKeepScreenOn();
				} else if (slidingPane.isSlideable() && slidingPane.isOpen())
					slidingPane.closePane();
				else if (!exitPending) {
					exitToast = Toast.makeText(this, R.string.tapBackAgainToExit, Toast.LENGTH_SHORT);
					exitToast.show();
					exitPending = true;
				} else {
                    // Any connection is ended before the activity finishes.
                    cancelConnection();
                    if (exitToast != null) {
                        exitToast.cancel();
                        exitToast = null;
                    }
					exitPending = false;
					super.onBackPressed();
				}
			} else
				super.onBackPressed();			// go to previous task
		} else {
			navStack.popState(this);
			isKeepScreenOn();
		}
	}

	/**
	 * Categories with first letters enabled open at their letter list (mode 3); others list all
	 * their values (mode 6).
	 */
	private void selectCategory(String currentCat) {
		if (AppSettings.getShowFirstLettersForGroupsSet(this).contains(currentCat))
			navStack.setDisplayMode(this, 3);
		else
			navStack.setDisplayMode(this, 6);
		navStack.setCategory(this, currentCat);
	}

	@SuppressLint("NewApi")
	private void applyScrollThumbSettings() {
	    AppUtils.logAtLevelFormatted(2, "setupScrollThumb onLeft=%b, inGrid=%b, inList=%b, inDrawer=%b, always=%b",
	    		new Object[]{AppSettings.showScrollThumbOnLeft(this),
	    		AppSettings.showScrollThumbInBookGrid(this),
	    		AppSettings.showScrollThumbInBookList(this),
	    		AppSettings.showScrollThumbInGroupDrawer(this),
	    		AppSettings.showScrollThumbPermanently(this)});
	    int pos;
	    if (Build.VERSION.SDK_INT >= 11) {
	    	 pos = AppSettings.showScrollThumbOnLeft(this) ?
	 	            View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT;
             bookView.setVerticalScrollbarPosition(pos);
	    }
	    // handle booklist
	    if ((inGridMode && AppSettings.showScrollThumbInBookGrid(this)) ||
	        (!inGridMode && AppSettings.showScrollThumbInBookList(this))) {
	            bookView.setFastScrollEnabled(true);
	            if (AppSettings.showScrollThumbPermanently(this)) {
                    if (Build.VERSION.SDK_INT >= 11)
                        bookView.setFastScrollAlwaysVisible(true);
                    // An always-visible thumb is drawn outside the content as an overlay; style 0
                    // returns to the default inside overlay.
                    bookView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
	            } else {
                    if (Build.VERSION.SDK_INT >= 11)
                        bookView.setFastScrollAlwaysVisible(false);
	                bookView.setScrollBarStyle(0);
                }
	    } else
            bookView.setFastScrollEnabled(false);
        // handle twolinelist
        if (AppSettings.showScrollThumbInGroupDrawer(this)) {
            twoLineList.setFastScrollEnabled(true);
            // In the drawer the side and permanent-thumb settings are applied only on API 11 and
            // above, as the version check shows.
            if (Build.VERSION.SDK_INT >= 11) {
                pos = AppSettings.showScrollThumbOnLeft(this) ?
                        View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT;
                twoLineList.setVerticalScrollbarPosition(pos);
                if (AppSettings.showScrollThumbPermanently(this)) {
                    twoLineList.setFastScrollAlwaysVisible(true);
                    twoLineList.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
                } else {
                    twoLineList.setFastScrollAlwaysVisible(false);
                    twoLineList.setScrollBarStyle(0);
                }
            }
        } else
            twoLineList.setFastScrollEnabled(false);
	}
	
	/**
	 * Refused for an empty library. Switches views, saves the choice and the first visible item
	 * with no offset, and clears the layout flags. The global layout listener then renders into
	 * the new view once it is laid out, which createGridAdapter needs because it reads the grid's
	 * measured width.
	 */
	private void toggleListGrid() {
		if (noBooksView.getVisibility() == View.VISIBLE) {
			Toast.makeText(this, AppUtils.formatString("Can't show %s with empty library",
					new Object[]{inGridMode ? "list" : "covers"}),
				Toast.LENGTH_SHORT).show();
			return;
		}
		layoutFinished = false;
		layoutPassCount = 0;

		firstVisibleItem = bookView.getFirstVisiblePosition();
        firstVisibleOffset = 0;
		setupInfoHeader();
		
		inGridMode = !inGridMode;
		AppSettings.setViewAs(this, inGridMode);
		AbsListView grid = (AbsListView) findViewById(R.id.bookgrid);
		AbsListView list = (AbsListView) findViewById(R.id.booklist);		
		bookView = inGridMode ? grid : list;

		list.setVisibility(inGridMode ? View.GONE : View.VISIBLE);
		grid.setVisibility(inGridMode ? View.VISIBLE : View.GONE);
		
		applyScrollThumbSettings();

        if (!inGridMode)
            isKeepScreenOn();

		Analytics.trackEvent("View Type", AppSettings.getViewAs(this) ? "View Grid" : "View List");
	}
	
	/**
	 * Uses the empty-library view's visibility as the test for an empty library.
	 */
	private boolean checkLibraryNotEmpty() {
		if (noBooksView.getVisibility() == View.VISIBLE) {
			Toast.makeText(this, "Can't sort an empty library", Toast.LENGTH_SHORT).show();
			return false;
		} else
			return true;
	}
	
	// checks that the folders of all selected extensions are writable
	private boolean checkNoMissingBooks() {
		// Every unwritable folder is collected so a single dialog can list them all. An empty
		// selection passes.
		ArrayList<String> x = AppSettings.getSelectedExtensions(this);
		ArrayList<String> missingFolders = new ArrayList<String>();
		for (String f : x) {
			if (!FileManager.isFolderWritable(this, f))
				missingFolders.add(f);
		}
		if (missingFolders.size() > 0) {
			SettingsDialogs.showReadOnlyFolderDialog(this, missingFolders);
			return false;
		} else
			return true;
	}
	
	/**
	 * Returns false for ids it does not handle, so onOptionsItemSelected can try its other items.
	 * The plain cloud item means no provider is chosen, so it only shows the dialog saying so.
	 */
	private boolean handleConnectMenuItem(int itemId) {
		switch (itemId) {
		case R.id.menu_connect_cloud:
			dismissProgressDialog();
			break;
        case R.id.menu_connect_cloud_amazon:
        case R.id.menu_connect_cloud_box:
        case R.id.menu_connect_cloud_dropbox:
        case R.id.menu_connect_cloud_google:
        case R.id.menu_connect_cloud_local:
        case R.id.menu_connect_cloud_onedrive:
            connectCloudProvider(itemId);
            break;
		case R.id.menu_connect_content_server:
			if (checkNoMissingBooks()) {
				// Without Wi-Fi and with mobile data disallowed, a dialog is shown that is given
				// the target class and request code 1.
				if (!AppSettings.getAllow3g(this) && !AppUtils.isWifiConnected())
					SettingsDialogs.showNotConnectedDialog(this, OpdsActivity.class, 1);
				else
					startActivityForResult(new Intent(this, OpdsActivity.class), 1);
			}
			break;
		case R.id.menu_connect_wireless_device:
		case R.id.menu_connect_wireless_device_syncing:
            // Records whether this connection syncs formats before connecting, based on which of
            // the two items was tapped.
            AppSettings.setSyncBooksThisTime(this, itemId == R.id.menu_connect_wireless_device_syncing);
			if (checkNoMissingBooks()) {
				connectWireless();
				invalidateOptionsMenu();
			}
			break;
        default:
            return false;
		}
		return true;
	}

    /**
     * Finds the provider whose menu id matches the tapped item and stores it as current; without a
     * match the earlier provider stays. Providers that don't need a network, or allowed mobile
     * data, or Wi-Fi let CloudActivity start with request code 3.
     */
    private void connectCloudProvider(int itemId) {
        if (checkNoMissingBooks()) {
            String[] ids = getResources().getStringArray(R.array.pref_cloudProviderValues);
            TypedArray menuIds = getResources().obtainTypedArray(R.array.pref_cloudProviderMenus);
            for (int i = 0; i < ids.length; i += 1) {
                if (menuIds.getResourceId(i, i) == itemId) {
                    AppSettings.setCurrentCloudProvider(this, ids[i]);
                    break;
                }
            }
            menuIds.recycle();
            if (!BaseCloudAPI.getCurrentProvider().needsNetwork() ||
                    AppSettings.cloudAllowConnectionOver3G(this) ||
                    AppUtils.isWifiConnected()) {
                startActivityForResult(new Intent(this, CloudActivity.class), 3);
            } else {
                SettingsDialogs.showNotConnectedDialog(this, CloudActivity.class, 3);
            }
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		exitPending = false;
		int itemId = item.getItemId();
		
		if (itemId == android.R.id.home) {

            if (slidingPane.isOpen())
				slidingPane.closePane();
			else
				slidingPane.openPane();
			return true;
		}
		
		// with only one connection item, the connect group item applies it directly
		if (itemId == R.id.menu_connect_group && connectItemCount == 1) {
			handleConnectMenuItem(connectItemId);
			return true;
		}
		
		if (itemId == R.id.menu_nightTheme) {
			boolean selected = item.isChecked();
			item.setChecked(!selected);

			AppSettings.setNightViewSelected(this, !selected);
			recreate();
			return true;
		} else 
			if (itemId == R.id.menu_sort_bar_title) {
			// With an empty library the sort entries are hidden and checkLibraryNotEmpty shows a
			// toast.
			if (checkLibraryNotEmpty())
				item.getSubMenu().setGroupVisible(R.id.menu_sort_bar_group, true);
			else
				// empty library
				item.getSubMenu().setGroupVisible(R.id.menu_sort_bar_group, false);
		}
		else if (itemId == R.id.menu_list_grid_toggle)
			toggleListGrid();			
		else if (!handleConnectMenuItem(itemId)) {
			if (itemId == R.id.menu_disconnect) {
				cancelConnection();
				invalidateOptionsMenu();
			} else if (SortRules.getInstance().hasIndex(itemId)) {
				// set the sort order
				String newSort = SortRules.getInstance().getKeyAt(itemId);
				SortRules.getInstance().setSort(this, newSort, true);
				Analytics.trackEvent("Sort", displayColumnName(newSort));
				isKeepScreenOn();
			} else if (itemId == R.id.menu_about)
				SettingsDialogs.showAboutDialog(this);
			else if (itemId == R.id.menu_translators)
				SettingsDialogs.showCreditsDialog(this);
			else if (itemId == R.id.menu_settings) {
				Intent i = new Intent(this, Preferences.class);
				startActivityForResult(i, 2);	
			} else if (itemId == R.id.menu_missing_books){ 
				// Sets authors then title through setSort and clears pending database changes
				// before the missing-books screen opens with request code 1.
				SortRules.getInstance().setSort(this, authorsKey, true);
				SortRules.getInstance().setSort(this, titleKey, true);
				BookDatabase.peekInstance().clearPendingChanges();
				startActivityForResult(new Intent(this, MissingBooksActivity.class), 1);
            } else if (itemId == R.id.menu_random_book) {
				int choice;
				try {
					// Math.random is in [0, 1), so the choice runs from 0 to size-1; for 20 books
					// a draw of 0.999 gives 19. An empty or null list fails inside the try and
					// shows the toast.
					choice = (int) (Math.random() * ((double) bookList.size()));
					AppUtils.logAtLevelFormatted(0, "Find random book. List length=%d, choice=%d",
							new Object[]{bookList.size(), choice});
					Analytics.trackEvent("Find Random Book", "no label");
					bookView.setSelection(choice);
					((BaseBookAdapter<?>) bookView.getAdapter()).setSelectedPosition(choice);
					openBookDetails(choice, false, false);
				} catch (Throwable e) {
					Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_SHORT)
					.show();
					AppUtils.logDebugException("Find random book exception", e);
				}
			}
		}
		return true;
	}

	// tells the user that no cloud provider is set and offers the settings
	public void dismissProgressDialog() {
		AlertDialog.Builder alertBuilder = AppUtils.createAlertDialogBuilder(this);
		alertBuilder.setTitle(R.string.cloudProviderNotSet);
		alertBuilder.setMessage(getString(R.string.cloudNoProviderChosenSummary));
		alertBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(MainActivity.this, Preferences.class);
				startActivityForResult(i, 2);
			}});
		alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			} });
        try {
            alertBuilder.show();
        } catch (WindowManager.BadTokenException ignored) {

        }
	}

    @Override
    public void onSearch(String crit, boolean simple) {
        AppUtils.logAtLevelFormatted(3, "MainActivity: doing search %b, %s", new Object[]{simple, crit});
        if (crit.length() == 0) {
            BookDatabase db = BookDatabase.peekInstance();
            if (db.refreshSearchActive()) {
                db.clearSearchResults();
                db.notifyDbChange();
            }
        } else {
            Analytics.trackEvent("Search", simple ? "Simple Search" : "Complex Search");
            navStack.clearStack();
            navStack.setDisplayMode(this, 0);
            SearchTask.start(this, crit, simple);
            AppSettings.setLastSearchString(this, crit);
            AppSettings.setLastSearchSimple(this, simple);
        }
        recomputeTwoLinePane();
    }

	/**
	 * Takes a drawer label, maps it back to its category key and starts browsing that category
	 * from its top with the category's autosort. An unknown label shows a toast and leaves the
	 * stack empty.
	 */
	private void selectGroupInDrawer(String itemName) {
		navStack.clearStack();
		findViewById(R.id.am_subgroup_layout).setVisibility(View.GONE);
		String nextCategory = getKeyForLabel(itemName);		// convert label back to data base key
		if (nextCategory == null) {
			Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (!AppUtils.isInternalKey(this, nextCategory)) {
			firstLetterCheckBox.setEnabled(true);
			firstLetterCheckBox.setChecked(AppSettings.getShowFirstLettersForGroupsSet(this).contains(nextCategory));
		} else {
			firstLetterCheckBox.setEnabled(false);
			firstLetterCheckBox.setChecked(false);			
		}

		// Title gets its own mode 1, a first-letter list of titles.
		if (nextCategory.equals(titleKey)) {
			navStack.setDisplayMode(this, 1);
			navStack.setCategory(this, titleKey);
			SortRules.getInstance().setSort(this,
					AppSettings.getPreferenceString(this, getString(R.string.pref_gdAutosortTitle)), false);
		} else if (nextCategory.equals(getString(R.string.userCategories))) {
			// User collections first clear any search, so every collection's books are reachable.
			onSearch("", false);
			selectCategory(BookDatabase.peekInstance().getUserCollectionsKey());
		} else {
			// Built-in categories use their own autosort preference; any other key uses the prefix
			// plus the key, so "#genre" reads the preference named prefix + "#genre".
			String prefName = nextCategory.equals(authorsKey) ? getString(R.string.pref_gdAutosortAuthors)
                    : nextCategory.equals(seriesKey) ? getString(R.string.pref_gdAutosortSeries)
                    : nextCategory.equals(tagsKey) ? getString(R.string.pref_gdAutosortTags)
                    : nextCategory.equals(publisherKey) ? getString(R.string.pref_gdAutosortPublisher)
                    : nextCategory.equals(ratingKey) ? getString(R.string.pref_gdAutosortRating)
                    : nextCategory.equals(isReadKey) ? getString(R.string.pref_gdAutosortRead)
                    : getString(R.string.gdAutosortPrefNamePrefix) + nextCategory;

            String tmp = AppSettings.getPreferenceString(this, prefName);
            SortRules.getInstance().setSort(this, tmp, false);
			Analytics.trackEventWithLabel("Grouped On", "In Drawer", displayColumnName(nextCategory));
			selectCategory(nextCategory);
		}

		isKeepScreenOn();
	}
	
	/**
	 * Custom column keys begin with "#", and they all report under one generic label.
	 */
	private String displayColumnName(String category) {
		return category.startsWith("#") ? "Custom Column" : category;
	}
	
	/**
	 * Mode 0 rows are groups, so the tap selects that group. Otherwise the value is stored, and
	 * modes 1 and 3 push the state first so back returns to the letter list. Then the mode
	 * advances: 1 or 2 go to 2 (titles under a letter), 3 goes to 4 (values under a letter) and
	 * keeps the pane open, and 4, 5 or 6 go to 5 (books with the value), closing the pane if the
	 * setting asks.
	 */
	public void onTwoLineItemClick(int position) {
        if (!groupingEnabled)
            return;
        exitPending = false;

		if (navStack.getDisplayMode() == 0) {
			selectGroupInDrawer(twoLineEntries.get(position).getValue());
			return;
		}
		AppUtils.logAtLevelFormatted(3,"onListItemClick Tap: stack depth=%d, mode=%d",
				new Object[]{navStack.getDepth(), navStack.getDisplayMode()});
        String currentValue = twoLineEntries.get(position).getValue();
        // "<<>>" stands for an empty value in the drawer rows and is turned back into the empty
        // string before it is stored.
        if (currentValue.equals("<<>>"))
            currentValue = "";

        // tapping a header row goes back up one level
        boolean poppedState = false;
        // The header row in mode 4 is the first letter; tapping it pops back to the letter list,
        // and the scroll position is then not recorded again.
        if (position < headerEntryCount) {
            navStack.popState(this);
            poppedState = true;
        }

        if (navStack.getDisplayMode() == 1 ||
            navStack.getDisplayMode() == 3) {
            if (!poppedState) {
                // Records the drawer's first visible row and its pixel offset, so
                // positionFirstLetter can bring the letter list back to the same place after back;
                // with no child rows both are -1.
                View v = twoLineList.getChildAt(0);
                if (v == null)
                    navStack.setFirstLetterAndItem(this, currentValue, -1, -1);
                else
                    navStack.setFirstLetterAndItem(this, currentValue,
                            twoLineList.getFirstVisiblePosition(),
                            v.getTop());
            }
            navStack.pushState();
        }
        AppUtils.logAtLevelFormatted(3, "onListItemClick Setting current cat to '%s'", new Object[]{currentValue});
        navStack.setCategoryValue(this, currentValue);

		boolean needClose = true;
		switch (navStack.getDisplayMode()) {
			case 1:
			case 2:
                navStack.setDisplayMode(this, 2);
                navStack.setFirstLetterAndItem(this, currentValue, -1, 0);
				break;
			// Example: tapping "B" in a first-letter category pushes the letter list, stores "B"
			// and moves to mode 4. It then falls into default, so the pane stays open for choosing
			// a value.
			case 3:
                navStack.setDisplayMode(this, 4);
                navStack.setFirstLetterAndItem(this, currentValue, -1, 0);
                // fall through
			default:
				needClose = false;
				break;
			case 4:
			case 5:
			case 6:
                navStack.setDisplayMode(this, 5);
				break;
		}
		
		isKeepScreenOn();
		if (needClose && AppSettings.closeGroupPaneOnSelect(this))
			slidingPane.closePane();
	}

    /**
     * Builds the books for the pressed row and a readable clause for the search header, for
     * example tags:"=Fantasy", prefixed with "not " when match is false. Letter modes query by
     * first letter and value modes by exact value. In any other mode the clause stays empty and
     * nothing further happens. The results are then navigated to by replaying the tap.
     */
    private void searchFromLongClick(int position, boolean match) {
        String currentValue = twoLineEntries.get(position).getValue();
        AppUtils.logAtLevelFormatted(3, "MainActivity: doing longClick search. position=%d, match=%b, value=%s",
                new Object[]{position, match, currentValue});
        BookDatabase db = BookDatabase.peekInstance();
        // Earlier results are cleared first, so the new query starts from the whole library.
        db.clearSearchResults();
        BookList bookList;
        String clause = "";
        
        if (currentValue.equals("<<>>"))
            currentValue = "";
        
        switch (navStack.getDisplayMode()) {
            case 1:
            case 2:
                clause = AppUtils.formatString("%s:\"%s%s\"", new Object[]{"title", "~^", currentValue});
                bookList = db.getBooksByFirstLetter(currentValue, -1, match);
                break;

            case 3:
                String cat = navStack.getCategory();
                clause = AppUtils.formatString("%s:\"%s%s\"", new Object[]{cat, "~^", currentValue});
                bookList = db.getBooksByFirstLetterInCategory(navStack.getCategory(), currentValue, -1, match);
                break;

            case 4:
            case 6:
                clause = AppUtils.formatString("%s:\"%s%s\"", new Object[]{navStack.getCategory(), "=",
                        currentValue});
                bookList = db.getBooksInCategory(navStack.getCategory(), currentValue, match);
                break;

            case 5:
                clause = AppUtils.formatString("%s:\"%s%s\"", new Object[]{navStack.getCategory(), "=",
                        currentValue});
                bookList = db.getBooksInCategory(navStack.getCategory(), currentValue, match);
                break;

            default:
                bookList = null;
                break;
        }
        if (clause.length() > 0) {
            if (!match)
                clause = "not " + clause;
            db.setSearchResults(bookList);
            AppSettings.setLastSearchString(this, clause);
            onTwoLineItemClick(position);
            recomputeTwoLinePane();
        }
    }

    /**
     * Long presses are refused inside user collections and at the root list of groups. Otherwise a
     * dialog offers a matching search, a not-matching search or cancel, each acting on the pressed
     * position.
     */
    public void onTwoLineItemLongClick(int position) {
		AppUtils.logAtLevelFormatted(3, "onTwoLineListItemLongClick: position=%d, mode=%d",
				new Object[]{position, navStack.getDisplayMode()});
        exitPending = false;
        if (navStack.getCategory() != null &&
                navStack.getCategory().equals(BookDatabase.peekInstance().getUserCollectionsKey())) {
            Toast.makeText(this, R.string.searchCantLongPressUserCollections, Toast.LENGTH_SHORT)
            .show();
            return;
        }
        if (navStack.getDisplayMode() == 0) {
            Toast.makeText(this, R.string.cannotLongPressSearch, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.search);
        builder.setMessage(getString(R.string.howToSearchText));
        builder.setPositiveButton(R.string.searchMatching, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchFromLongClick(position, true);
            }});
        builder.setNeutralButton(R.string.searchNotMatching, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                searchFromLongClick(position, false);
            }});
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            } });
        builder.show();
    }
    
	// returns the label of the autosort used for a category, or null if none is shown
	private String getAutosortLabel(String category) {
		String ret = null;
		if (AppSettings.showAutosortSpecInGroupingDrawer(this)) {
			String key = getAutosortKey(getKeyForLabel(category));
			if (!noneKey.equals(key))
				ret = SortRules.getInstance().getLabel(key);
		}
		return ret;
	}
	
    // applies the current navigation state to the grouping drawer and the book list
    @SuppressLint("SetTextI18n")
	void isKeepScreenOn() {
        if (!layoutFinished)
            return;

		AppUtils.logAtLevelFormatted(3, "ApplyDisplaySettings: setting=%d, stack depth=%d",
				new Object[]{navStack.getDisplayMode(), navStack.getDepth()});
		
		currentValue = null;

		// need to rebuild the options menu to enable the sort item
		invalidateOptionsMenu();
		switch (navStack.getDisplayMode()) {
        case 0:
            findViewById(R.id.am_subgroup_layout).setVisibility(View.GONE);
            // Each group row carries its autosort label, or null when labels are off or the
            // autosort is none.
            ArrayList<ListRow> alf = new ArrayList<ListRow>();
            for (String s : groupKeys) {
                String al = getAutosortLabel(s);
                alf.add(new ListRow(s, 0, false, 0, null, al));
            }
            String baseLabel = "";
            // Example: with labels on and a non-grouping sort of title, the header reads the group
            // text followed by a space and the formatted autosort-by text.
            if (AppSettings.showAutosortSpecInGroupingDrawer(this)) {
                String autoSort = AppSettings.getSortWhenNotGrouping(this);
                if (!noneKey.equals(autoSort))
                    baseLabel = " " + AppUtils.formatString(getString(R.string.autosortBy),
                            new Object[]{SortRules.getInstance().getLabel(autoSort)});
            }
            TextView tv1 = (TextView) findViewById(R.id.am_group_text);
            tv1.setText(getString(R.string.group) + baseLabel);
            ViewTextSizer.setTextSize(tv1, AppSettings.getTextSize(this, 0));

            showTwoLineEntries(alf, "", "");
            twoLinePane.showNoFilter(this);
            break;
            
        case 1:
			twoLinePane.filterByTitle(this, true);
            positionFirstLetter();
			break;
			
		case 2:
			currentValue = navStack.getCategoryValue();
            twoLinePane.expandTitleByFirstLetter(this, currentValue);
            selectTappedItem(currentValue);
			break;
			
		case 3:
			String autoPickListFirstLetter = twoLinePane.filterByCategory(this, navStack.getCategory(),
					AppSettings.showEmptyValuesInGroupingDrawer(this));
			// A null result means the letter list is shown, and the saved letter-list position is
			// restored.
			if (autoPickListFirstLetter == null) {
                positionFirstLetter();
                break;
            } else {
                navStack.setFirstLetterAndItem(this, autoPickListFirstLetter, -1, -1);
                navStack.setDisplayMode(this, 6);
                // fall through
            }
		case 6:
			String cat = navStack.getCategory();
            twoLinePane.showAllInCategory(this, cat, true,
					AppSettings.showEmptyValuesInGroupingDrawer(this));

			break;

		case 4:
			twoLinePane.expandCategoryByFirstLetter(this, navStack.getCategory(),
					navStack.getCategoryValue(), true);
			break;

        case 5:
            currentValue = navStack.getCategoryValue();
			String cat1 = navStack.getCategory();
            twoLinePane.showBooksWithCategoryValue(this, cat1, currentValue);
            selectTappedItem(currentValue);
			break;

		default:
			break;
		}
		positionBookList();
	}

	/**
	 * Posted so the selection is applied after the list has its new adapter and rows, using the
	 * row index and pixel offset saved when a letter was tapped.
	 */
	private void positionFirstLetter() {
		AppUtils.logAtLevelFormatted(3,"positionFirstLetter category want FL=%s at position %d and offset %d",
				new Object[]{navStack.getFirstLetter(), navStack.getItemIndex(), navStack.getItemOffset()});

        final int index = navStack.getItemIndex(), offset = navStack.getItemOffset();
		twoLineList.post(new Runnable() {
            @Override
            public void run() {
                twoLineList.setSelectionFromTop(index, offset);
            }
        });
	}

    /**
     * Applies the saved scroll position only once, then sets the item to -1 so later redraws don't
     * jump back. A list gets the exact pixel offset; a grid gets the item and then a posted scroll
     * by the negative offset, which onConfigurationChanged and toggleListGrid set to 0 for grids.
     */
    private void positionBookList() {
        AppUtils.logAtLevelFormatted(3, "positionBooklist: first visible=%d, offset=%d",
                new Object[]{firstVisibleItem, firstVisibleOffset});
        if (firstVisibleItem < 0)
            return;

        if (bookView instanceof ListView)
            ((ListView)bookView).setSelectionFromTop(firstVisibleItem, firstVisibleOffset);
        else {
            bookView.setSelection(firstVisibleItem);
            bookView.post(new Runnable() {
                @Override
                public void run() {
                    if (bookView instanceof GridView)
                        bookView.smoothScrollBy(-firstVisibleOffset, 0);
                }
            });
        }

        firstVisibleItem = -1;
    }

	/**
	 * Rebuilds the drawer for the current state without changing it for later. Mode 5 redraws its
	 * parent list, the values under the letter (mode 4 only for the duration of the call) or all
	 * values. Mode 2 redraws the title letters with mode 1 in the same way and then re-renders.
	 * Modes 3 and 6 re-derive the mode from the first-letter setting, and mode 1 re-renders. Modes
	 * 0 and 4 change nothing here.
	 */
	private void recomputeTwoLinePane() {
        if (!layoutFinished)
            return;
		AppUtils.logAtLevel(3, "recomputeTwoLinePane: curmode=" + navStack.getDisplayMode());

		firstLetterCheckBox.setText(R.string.firstLettersWhenGrouping);
		
		int itemDisplayMode = navStack.getDisplayMode();
		if (itemDisplayMode == 5) {
			String currentCat = navStack.getCategory();
			if (AppSettings.getShowFirstLettersForGroupsSet(this).contains(currentCat) &&
					navStack.getFirstLetter() != null) {
				navStack.setDisplayMode(this, 4);
				twoLinePane.expandCategoryByFirstLetter(this, currentCat, navStack.getFirstLetter(), false);
                navStack.setDisplayMode(this, 5);
			} else
				twoLinePane.showAllInCategory(this, currentCat, false,
							AppSettings.showEmptyValuesInGroupingDrawer(this));
			updateTitle(navStack.getCategoryValue());
		} else if (itemDisplayMode == 2) {
			navStack.setDisplayMode(this, 1);
			twoLinePane.filterByTitle(this, false);
			navStack.setDisplayMode(this, 2);
			updateTitle(navStack.getFirstLetter());
			isKeepScreenOn();
		} else if (itemDisplayMode == 3
					|| itemDisplayMode == 6) {
			selectCategory(navStack.getCategory());
		} else if (itemDisplayMode == 1)
			isKeepScreenOn();

		if (currentValue != null)
			selectTappedItem(currentValue);
	}
	
	/**
	 * Clears every row's selection, selects rows whose value equals the argument and highlights
	 * the header when one matches. If several match, only the last stays selected. An empty value
	 * is matched as the "<<>>" placeholder.
	 */
	private void selectTappedItem(String currentValue) {
		AppUtils.logAtLevel(3, "selectTappedItem: currentVal=" + currentValue);

		if (currentValue.length() == 0)
			currentValue = "<<>>";
		if (twoLineEntries == null)
			return;

		int selectedPos = -1;
		
		if (headerEntryCount > 0)
			twoLineEntries.get(headerEntryCount - 1).setHighlighted(false);
		for (int i = 0; i < twoLineEntries.size(); i++) {
			ListRow tle = twoLineEntries.get(i);
			tle.setSelected(false);
			if (currentValue.equals(tle.getValue())) {
				if (selectedPos >= 0)
					twoLineEntries.get(selectedPos).setSelected(false);
				tle.setSelected(true);
				if (headerEntryCount > 0)
					twoLineEntries.get(headerEntryCount - 1).setHighlighted(true);
				selectedPos = i;
			}
		}
		
		((TwoLineListAdapter)twoLineList.getAdapter()).notifyDataSetChanged();
		if (selectedPos >= 0) {
            final int savePos = selectedPos;
            twoLineList.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so the scroll happens after the adapter has redrawn the new
                    // selection.
                    twoLineList.smoothScrollToPosition(savePos + 1);
                }
            });
        }
	}
	
	// builds the search line shown above the book list
	private String buildSearchHeader(BookDatabase db) {
		String searchHeader;
		if (db.refreshSearchActive()) {
			int count = db.countSearchResults();
			searchHeader = AppUtils.formatString(getString(R.string.searchHeaderLine),
					new Object[]{AppSettings.getLastSearchString(this), count, bookCountLabel(count)});
		} else
			searchHeader = getString(R.string.search);

		return searchHeader;
	}

    /**
     * Only a count of exactly 1 is singular; 0 uses the plural.
     */
    public String bookCountLabel(int cnt) {
        return getString(cnt == 1 ? R.string.book : R.string.books);
    }

    /**
     * Line one holds the grouping text or "no grouping" and a book count, followed by the sort
     * and, for built-in sorts, its direction, 1 being ascending. Line two holds the search header.
     * In grid mode only entries with a non-negative primary key count; 12 entries with 2 at -1
     * count as 10.
     */
    private void updateInfoLines(BookList bl, String line1, String optCat) {
        int bookCount;
        if (bookView instanceof GridView) {
            bookCount = 0;
            for (LocalBook lb : bl) {
                if (lb.getPrimaryKey() >= 0) {
                    bookCount += 1;
                }
            }
        } else {
            bookCount = bl.size();
        }

        String infoLine;
        if (line1.length() == 0) {
            infoLine = AppUtils.formatString("%s\n%d %s", new Object[]{getString(R.string.noGrouping),
                    bookCount, bookCountLabel(bookCount)});
            if (groupingEnabled)
                getSupportActionBar().setTitle(R.string.noGrouping);
        } else {
            infoLine = AppUtils.formatString("%s\n%d %s", new Object[]{line1,
                    bookCount, bookCountLabel(bookCount)});
            updateTitle(optCat);
        }
        SortRules sortRules = SortRules.getInstance();
        String info = sortRules.getPrimarySortKey(this);
        if (sortRules.isNoneKey(info))
            infoLine = infoLine + getString(R.string.notSorted);
        else if (sortRules.isUserDefinedKey(info))
            infoLine = infoLine + AppUtils.formatString(" %s %s", new Object[]{getString(R.string.sortedby),
                    sortRules.getLabel(sortRules.getPrimarySortKey(this))});
        else {
            int sortDirection = sortRules.getSortDirection(this);
            infoLine = infoLine + AppUtils.formatString(" %s %s (%s)", new Object[]{getString(R.string.sortedby),
                    sortRules.getLabel(sortRules.getPrimarySortKey(this)),
                    sortDirection == 1 ? getString(R.string.ascending)
                            : getString(R.string.descending)});
        }
        infoLine1.setText(infoLine);
        String dataLine = buildSearchHeader(BookDatabase.peekInstance());
        infoLine2.setText(dataLine);
    }

	// sets the action bar title to the current category and optional value
	private void updateTitle(String optCat) {
		String s = getLabelForKey(navStack.getCategory());
		if (optCat != null && optCat.length() > 0)
			s += ": " + optCat;
		getSupportActionBar().setTitle(s);
	}

	// displays the list of entries shown in the sliding drawer
	public void showTwoLineEntries(ArrayList<ListRow> inputEntries, String infoLine, String optCat) {
        if (bookList != null) {
            updateInfoLines(bookList, infoLine, optCat);
        }
		for (int i = 0; i < inputEntries.size(); i += 1) {
			ListRow tle = inputEntries.get(i);
			if (tle.getValue().length() == 0)
				tle.setValue("<<>>");
		}
		TextView tapGroupIndicator = (TextView) findViewById(R.id.am_group_tap_indicator);
		if (navStack.getDisplayMode() != 0) {
			TextView level1 = (TextView) findViewById(R.id.am_subgroup_text);		// category name
			ViewTextSizer.setTextSize(level1, AppSettings.getTextSize(this, 0));
			String category = getLabelForKey(navStack.getCategory());
			level1.setTag(category);
			String autosortInfo = getAutosortLabel(category);
			if (autosortInfo != null)
				autosortInfo = category + " " + AppUtils.formatString(getString(R.string.autosortBy),
						new Object[]{autosortInfo});
			else
				autosortInfo = category;
			
			level1.setText(autosortInfo);
			level1.setPadding((int)getResources().getDimension(R.dimen.twoLineLevelPadding) ,0, 0, 0);
			findViewById(R.id.am_subgroup_layout).setVisibility(View.VISIBLE);
			// when showing values under a first letter, the first letter is added as a header row
			headerEntryCount = 0;
			if (navStack.getDisplayMode() == 4) {
                String tmp = navStack.getFirstLetter();
				if (tmp.length() == 0)
					tmp = "<<>>";
				inputEntries.add(0, new ListRow(tmp, 1, true, 0,
                        optCat, null));
                headerEntryCount = 1;
			}
			tapGroupIndicator.setText("<");
		} else {
            tapGroupIndicator.setText("");
        }
		
		twoLineEntries = inputEntries;

        boolean isHierarchical;
        // Rows are shown as a hierarchy only in mode 4, with a value given, for a category listed
        // in the hierarchical groups setting.
        if (optCat == null || optCat.length() == 0)
            isHierarchical = false;
        else
            isHierarchical = navStack.getCategory() != null
                    && AppSettings.getHierarchicalGroupsSet(this).contains(navStack.getCategory())
                    && navStack.getDisplayMode() == 4;
        AppUtils.logAtLevelFormatted(3, "creating twoline adapter. Category=%s, currentCat=%s, isHier=%b",
                new Object[]{optCat, navStack.getCategory(), isHierarchical});
		TwoLineListAdapter adapter = new TwoLineListAdapter(this, isHierarchical);
        twoLineList.setAdapter(adapter);
		adapter.setItems(inputEntries);
        if (slidingPane.isOpen())
            twoLineList.requestFocus();
	}
	
	/**
	 * Built-in categories read their own autosort preference; any other name reads the preference
	 * named by the prefix plus the name. Any failure, including a null name, leaves the none key.
	 */
	private String getAutosortKey(String catName) {
		String ret = noneKey;
        try {
            if (catName.equals(titleKey))
                ret = AppSettings.getPreferenceString(this, getString(R.string.pref_gdAutosortTitle));
            else if (catName.equals(authorsKey))
                ret = AppSettings.getPreferenceString(this, getString(R.string.pref_gdAutosortAuthors));
            else if (catName.equals(publisherKey))
                ret = AppSettings.getPreferenceString(this, getString(R.string.pref_gdAutosortPublisher));
            else if (catName.equals(tagsKey))
                ret = AppSettings.getPreferenceString(this, getString(R.string.pref_gdAutosortTags));
            else if (catName.equals(seriesKey))
                ret = AppSettings.getPreferenceString(this, getString(R.string.pref_gdAutosortSeries));
            else if (catName.equals(ratingKey))
                ret = AppSettings.getPreferenceString(this, getString(R.string.pref_gdAutosortRating));
            else if (catName.equals(isReadKey))
                ret = AppSettings.getPreferenceString(this, getString(R.string.pref_gdAutosortRead));
            else
                ret = AppSettings.getPreferenceString(this,
                        getString(R.string.gdAutosortPrefNamePrefix) + catName);
        } catch (Throwable e) {
        }
		return ret;
	}

	/**
	 * Unknown keys give null from the map.
	 */
	private String getLabelForKey(String key) {
        try {
            return labelByKey.get(key);
        } catch (Throwable e) {
            return key;
        }
    }

	private String getKeyForLabel(String label) {
        try {
            return keyByLabel.get(label);
        } catch (Throwable e1) {
            return label;
        }
    }
	
	/**
	 * Fits columns to the grid's measured width. Example: margin 8 and image 100 give a base cell
	 * of 116; portrait gives 75. A 720px grid gives (720 + 18.75) / 75 = 9.85, so 9 columns of
	 * 80px. The scale 75/80 = 0.9375 makes the cell height 116 / 0.9375 = 123 and the inset 80.
	 */
	private BaseBookAdapter<BookList> createGridAdapter() {
		BookGridAdapter currentAdapter = new BookGridAdapter(this);
		int gridImageSize = AppSettings.getThumbnailSizeGrid(this);
		int baseCellWidth = (int) getResources().getDimension(R.dimen.gridviewImageMargin) * 2
                            + gridImageSize;
		int parentWidth = bookView.getWidth();

		boolean isPortrait, useAspectRatio;
		String aspectPref = AppSettings.getGridAspectRatio(this);			
		if (aspectPref.equals(getString(R.string.square_ar))) {
			isPortrait = false;
			useAspectRatio = true;
		} else if (aspectPref.equals(getString(R.string.square_noar))) {
			isPortrait = false;
			useAspectRatio = false;
		} else if (aspectPref.equals(getString(R.string.portrait_noar))) {
			isPortrait = true;
			useAspectRatio = false;
		} else {
			isPortrait = true;
			useAspectRatio = true;
		}
		// portrait cells are narrower than square ones
		int cellWidth = isPortrait ? (int) (baseCellWidth * 0.65) : baseCellWidth;

		double ncd = cellWidth;

		// Adding a quarter cell before truncating adds a column once the width reaches that count
		// less a quarter cell: at 75px cells, 656px gives 9 columns and 655px gives 8. The max
		// keeps at least one column.
		int numColumns = Math.max(1, (int) ((parentWidth + ncd * 0.25) / ncd));
		int cellWidth2 = (parentWidth / numColumns)
		- (int)getResources().getDimension(R.dimen.gridviewInterCellPadding);
		
		double scalingFactor = cellWidth / ((float) parentWidth / numColumns);

		int cellHeight2 = (int) (baseCellWidth / scalingFactor);
		int overlayInsetWidth = (int) (ncd / scalingFactor);

		AppUtils.logAtLevelFormatted(3, "computeGridViewParams W=%d, NC=%d, SF=%f"
				+ ", PCW=%d, GCW=%d, GCH=%d, GIS=%d",
				new Object[]{parentWidth, numColumns, scalingFactor,
				overlayInsetWidth, cellWidth2, cellHeight2, gridImageSize});
		// set columns
		((GridView) bookView).setNumColumns(numColumns);
		int backgroundResID =
			currentAdapter.configure(cellWidth2, cellHeight2, numColumns,
							overlayInsetWidth, isPortrait, useAspectRatio);
		// A non-negative id from configure is a background drawable; otherwise the single
		// bookshelf color setting is used.
		if (backgroundResID >= 0)
			bookView.setBackgroundResource(backgroundResID);
		else
			bookView.setBackgroundColor(AppSettings.getSingleBookshelfColor(this));

		return currentAdapter;
	}
	
	/**
	 * Shows the empty view with a message chosen by whether the library itself is empty and
	 * whether a connection is active, or shows the books. It caps the list, picks author or title
	 * display and installs a new adapter. The info line counts the list before capping.
	 */
	public void setBookListData(BookList initializedBookList, String infoLine, String optCat) {
		AppUtils.logAtLevelFormatted(3, "setBookListData: count=%d, line1=%s, category=%s",
            new Object[]{initializedBookList.size(), infoLine, optCat});

		updateInfoLines(initializedBookList, infoLine, optCat);
		
		if (initializedBookList.size() == 0) {
			if (bookView.getVisibility() != View.GONE) {
				noBooksView.setVisibility(View.VISIBLE);
				bookView.setVisibility(View.GONE);
				if (BookDatabase.peekInstance().getCappedBookCount() == 0) {
					emptyLibraryImage.setImageResource(R.drawable.empty_library_help_graphic);
					if (CalibreCommunicator.getInstance().isConnected())
						emptyLibraryText.setText(R.string.emptyListMessageConnected);
					else
						emptyLibraryText.setText(R.string.emptyListMessage);
				} else {
					emptyLibraryImage.setImageResource(R.drawable.no_books_image);
					emptyLibraryText.setText(R.string.emptyListNothingToDisplay);
				}
			}
		} else if (bookView.getVisibility() == View.GONE) {
			noBooksView.setVisibility(View.GONE);
			bookView.setVisibility(View.VISIBLE);
		}
		
		// enforce the book limit
		View bli = findViewById(R.id.bookLimitReached);
			// Example: 35 books keep indices 0 to 19 and show the banner; exactly 20 shows the
			// banner and removes nothing; 19 hides it.
			if (initializedBookList.size() >= 20) {
				if (bli.getVisibility() != View.VISIBLE)
					bli.setVisibility(View.VISIBLE);
				if (initializedBookList.size() > 20) {
					initializedBookList.removeRange(20, initializedBookList.size());
				}
			} else
				if (bli.getVisibility() != View.GONE)
					bli.setVisibility(View.GONE);
			
        BaseBookAdapter.DisplayMode mode;
		String sort = SortRules.getInstance().getPrimarySortKey(this);
		// Author display is used only when the primary sort is authors; the list view always uses
		// title display in modes 2 and 5.
		if (sort.equals(authorsKey))
			mode = BaseBookAdapter.DisplayMode.AUTHOR;
		else
			mode = BaseBookAdapter.DisplayMode.TITLE;
		
		BaseBookAdapter<BookList> adapter;
		if (inGridMode) {
			adapter = createGridAdapter();
			adapter.setSortMode(mode);
			
        } else {
			adapter = new BookListAdapter(this);
            if (navStack.getDisplayMode() != 2
                    && navStack.getDisplayMode() != 5) {
                adapter.setSortMode(mode);
            }
            else
                adapter.setSortMode(BaseBookAdapter.DisplayMode.TITLE);
        }

		adapter.setItems(initializedBookList);

        if (bookView instanceof ListView)
            ((ListView)(bookView)).setAdapter(adapter);
        else if (bookView instanceof GridView)
            ((GridView) bookView).setAdapter(adapter);
        else
            throw new IllegalStateException("booklist should only be a ListView or GridView");

        // Focus goes to the books only while the drawer is closed; showTwoLineEntries gives it to
        // the drawer when open.
        if (!slidingPane.isOpen())
            bookView.requestFocus();
        // Stored after capping, so positions used by details and random book match the adapter's
        // rows.
        bookList = initializedBookList;
    }
	
	/**
	 * Asks at most once, and only when at least 24 hours (86,400,000 ms) have passed since the
	 * first connection and wireless plus content-server connections total 3 or more, such as 2
	 * plus 1.
	 */
	private void maybeShowRatingPrompt() {
		if (AppSettings.hasBeenAskedToRate(this))
			return;
		long connectionInterval = System.currentTimeMillis() -
				AppSettings.getFirstTimeConnected(this);
		boolean waitedLongEnough = connectionInterval >= (24 * 60 * 60 * 1000);
		boolean connectedEnough = (AppSettings.getWirelessDeviceConnectionCount(this) +
				AppSettings.getContentServerConnectionCount(this)) >= 3;
		if (waitedLongEnough && connectedEnough) {
			AppSettings.setHasBeenAskedToRate(this, true);
			SettingsDialogs.showRateDialog(this);		
		}
	}
	
	/**
	 * Grouping-related changes clear the stack and reload categories; pane and page button
	 * settings update their views or mark the pane buttons pending. User sorts and orientation are
	 * reapplied at once. The listed display settings only set needsRecreate, which
	 * onActivityResult acts on when the settings screen returns.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener =
        new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) {
			if (key == null) // from API 30 a clear(), as a restore does, is reported with a null key
				return;
			if (key.equals(getString(R.string.pref_firstLetterGrouping)) ||
				key.equals(getString(R.string.pref_selectedGroupsToShow))) {
				navStack.clearStack();
				loadCategories();
			} else if (key.equals(getString(R.string.pref_usePaneButtons))) {
				// Applied by clearAllDialogs on the next pass of the global layout listener.
				paneButtonsPending = true;
			} else if (key.equals(getString(R.string.pref_showPageButtons))) {
				if (!AppSettings.showPageButtons(MainActivity.this)) {
					scrollUpButton.setVisibility(View.GONE);
					scrollDownButton.setVisibility(View.GONE);
				} else {
					scrollUpButton.setVisibility(View.VISIBLE);
					scrollDownButton.setVisibility(View.VISIBLE);
				}

			} else if (key.equals(getString(R.string.pref_showFirstLetterBoxInGroupPane))) {
				firstLetterCheckBox.setVisibility(AppSettings.showFirstLetterBoxInGroupPane(MainActivity.this) ?
						View.VISIBLE : View.GONE);			
			} else if (key.equals(getString(R.string.pref_groupOnCustomColumns1))) {
				loadCategories();
			} else if (key.equals(getString(R.string.pref_userDefinedSort1))) {
				SortRules.getInstance().setUserDefinedSort(MainActivity.this, 0);
			} else if (key.equals(getString(R.string.pref_userDefinedSort2))) {
				SortRules.getInstance().setUserDefinedSort(MainActivity.this, 1);
			} else if (key.equals(getString(R.string.pref_orientationLock))) {
				AppUtils.applyOrientation(MainActivity.this);
			} else if (key.equals(getString(R.string.pref_showScrollThumbOnLeft)) ||
					   key.equals(getString(R.string.pref_showScrollThumbInBookList)) ||
					   key.equals(getString(R.string.pref_showScrollThumbInBookGrid)) ||
					   key.equals(getString(R.string.pref_showScrollThumbInGroupDrawer)) ||
					   key.equals(getString(R.string.pref_showScrollThumbPermanently)) ||
					   key.equals(getString(R.string.pref_openGroupingDrawerOnWideDevices)) ||
					   key.equals(getString(R.string.pref_ccApplicationLanguage)) ||
					   key.equals(getString(R.string.pref_attemptEinkCorrections)) ||
					   key.equals(getString(R.string.pref_booklistUseDeviceDateFormat))) {
                // these take effect by recreating the activity
                needsRecreate = true;
			}
		}
	};

}
