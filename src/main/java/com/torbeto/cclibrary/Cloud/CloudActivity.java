/*
 * Lets the user sign in to a book library provider, pick a library folder, browse its metadata
 * database by category, first letter, value and book, search it, and queue books for download to
 * the device. A static stack of NavigationEntry objects holds each level's title, field path,
 * category id, items and scroll position. Clicks push entries and back pops them, and every level
 * change builds a new CloudAdapter from the top entry. Startup runs onCreate, then onResume, which
 * either starts a web login or calls onAuthenticationFinished. That method reuses an open database
 * or starts InitialConnectTask, which fetches and opens metadata.db and then shows the root list.
 * Background work runs in AsyncTask subclasses, and finish closes both database singletons and
 * clears the stack.
 */
package com.torbeto.cclibrary.Cloud;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.Analytics;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.MainActivityHelpers.DontShowAgainDialog;
import com.torbeto.cclibrary.MainActivityHelpers.ItemSelectorDialog;
import com.torbeto.cclibrary.MainActivityHelpers.SettingsDialogs;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.PreferencesCloud;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.SafHelper;
import com.torbeto.cclibrary.ViewTextSizer;
import com.torbeto.cclibrary.ThemedListActivity;
import com.torbeto.cclibrary.SearchTask;

import java.io.File;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Stack;

/**
 * Sub-activity allowing to connect to cloud providers and add books to the library.
 */
@SuppressLint("InflateParams")
public class CloudActivity extends ThemedListActivity implements SettingsDialogs.SearchCallback
	{
	/**
	 * Shows initialization, authentication and connection progress text; it is hidden again once a
	 * library opens or the folder navigator appears.
	 */
	protected TextView progressView;
	/**
	 * Both page buttons scroll the list by one list height; updateScrollButtonVisibility shows or
	 * hides them to match the showPageButtons setting.
	 */
	private ImageButton scrollUpButton;
	private ImageButton scrollDownButton;

	// shared between instances, so the navigation survives recreation of the activity
	private static Stack<NavigationEntry> navStack;

	/**
	 * Taken from BaseCloudAPI.getCurrentProvider by ensureProviderReady, which sets it only once;
	 * every method that talks to the provider depends on that call having returned true.
	 */
	private CloudAPI cloudApi;
	private TextView headerTitle;
	private TextView headerSubtitle;

	/**
	 * Replaced rather than refilled on every navigation step; the list type of its items decides
	 * what a click or a long click does.
	 */
	protected CloudAdapter adapter;
	/**
	 * Created in onResume, so it is null until the first resume; the queue checks treat null as
	 * nothing queued.
	 */
	protected DownloadQueue downloader;

	/**
	 * Null until onCreateOptionsMenu runs; setDownloadAllEnabled keeps its flag in
	 * downloadAllEnabled so that menu creation can apply it later.
	 */
	private Menu optionsMenu;

	/**
	 * Set once any download reports status 0; finish turns it into result code 1 unless
	 * layoutChanged takes priority with 2.
	 */
	private boolean downloadedAny;
	/**
	 * Set by the preference listener and consumed in onActivityResult, which rebuilds the adapter
	 * so that the new row sizes apply.
	 */
	private boolean displayChanged;
	private boolean layoutChanged;
	/**
	 * The first back press at the root sets this and shows a toast, and a second press
	 * disconnects; list clicks and long clicks clear it.
	 */
	private boolean backPressedOnce;
	private Toast exitToast;

	/**
	 * Result of cloudApi.initialize(); it is also set to true when the login redirect is caught,
	 * after which onResume goes on to onAuthenticationFinished.
	 */
	private boolean providerInitialized;
	/**
	 * True while the login web page is in use, so that onResume doesn't show the login prompt a
	 * second time.
	 */
	private boolean loginInProgress;
	/**
	 * When true, the next onResume calls onAuthenticationFinished to attach the list; that method
	 * clears it at the end.
	 */
	private boolean reloadPending;

	/**
	 * Created on the UI thread in onCreate, so runnables that refreshBookList posts to it run on
	 * the UI thread.
	 */
	private Handler uiHandler;
	/**
	 * Last search text; it is shown in the header, offered again when the search dialog opens, and
	 * also written by the long click search.
	 */
	private String searchQuery;
	private boolean searchBooksOnly;
	/**
	 * Saved in the instance state. It becomes true once InitialConnectTask has opened a database,
	 * so a recreated activity reuses the open database and the navigation stack instead of
	 * connecting again.
	 */
	private boolean hadOpenDatabase;
	private boolean mustReinitializeState; // if true, don't reattach the saved state
	/**
	 * 0 is automatic, 1 title, 2 author and 3 series, matching the sort menu items; it is passed
	 * to the database whenever a book list is built.
	 */
	private int sortMode;
	private boolean downloadAllEnabled;

	// current folder of the library folder navigator
	File currentFolder;
	boolean navigatorPending;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		// Window features have to be requested before setContentView, which is why they come
		// before super.onCreate and the layout.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		if (AppUtils.isLollipopOrLater())
			{
			requestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
			}
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		super.onCreate(savedInstanceState);
		AppUtils.logAtLevel(14, "onCreate cloud");

		// Unregistered again in onDestroy.
		AppSettings.registerPreferenceListener(this, prefsListener);

		setContentView(R.layout.activity_cloud);

		uiHandler = new Handler();
		progressView = (TextView)findViewById(R.id.cloud_progress);

		// The header row takes list position 0 and is added before any adapter is set, as older
		// platform versions require for addHeaderView.
		addListHeader();
		
	    getListView().setLongClickable(true);
	    getListView().setOnItemLongClickListener(new ItemLongClickListener());
	    
		// A false return means ensureProviderReady has already called finish, so nothing else is
		// set up.
		if (!ensureProviderReady())
			{
			return;
			}
		
		// With saved state, the static navigation stack is kept only if a database was open;
		// otherwise browsing starts again from the top.
		if (null != savedInstanceState)
			{
			mustReinitializeState = false;
			hadOpenDatabase = savedInstanceState.getBoolean("hadOpenDatabase", false);
			sortMode = savedInstanceState.getInt("currentSort");
			AppUtils.logFormatted("onCreate hadOpenDatabase=%b", hadOpenDatabase);
			if (!hadOpenDatabase)
				{
				mustReinitializeState = true;
				}
			}
		else
			{
			mustReinitializeState = true;
			// Only a fresh start records the connection event and offers the one-time help dialog.
			Analytics.trackEventWithLabel("Connection", "Connect Cloud", cloudApi.getSimpleProviderName());

			new DontShowAgainDialog().showDontShowAgainWithButtons(this,
				R.string.compositeAllowedTitle,
				R.string.compositeAllowedSummary, 
				"cloudCompositeColumnsPossible",
				R.string.faq, "http://faq.example/index.php?solution_id=1092", 
				android.R.string.ok, null, -1, null);
			}

		ensureNavigationStack();

		// Empty adapter with no databases so that the list has one until showRootLibrary or
		// onAuthenticationFinished replaces it.
		adapter = new CloudAdapter(this, new CloudItemList(null), null, null, cloudApi);
		setListAdapter(adapter);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progressView.setText(R.string.initializing);
		// The result decides in onResume whether a web login is needed first.
		providerInitialized = cloudApi.initialize();
		
		loginInProgress = false;
		// Makes the first onResume attach the list once the provider is ready.
		reloadPending = true;
		downloadAllEnabled = false;
		
		scrollUpButton = (ImageButton)findViewById(R.id.cloudScrollUpButton);
		scrollDownButton = (ImageButton)findViewById(R.id.cloudScrollDownButton);
		
		scrollUpButton.setOnClickListener(new View.OnClickListener()
			{	
			@Override
			public void onClick(View v)
				{
				// A negative height scrolls up by one screen; the down button uses the positive
				// height.
				getListView().smoothScrollBy(-getListView().getHeight(), 0);
				}
			});
		
		scrollDownButton.setOnClickListener(new View.OnClickListener()
			{	
			@Override
			public void onClick(View v)
				{
				getListView().smoothScrollBy(getListView().getHeight(), 0);
				}
			});
		
		updateScrollButtonVisibility();
		}
	
	private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
			{
			// Row size, thumbnail size and disconnect placement changes need the list and the menu
			// redrawn; layoutChanged also makes finish report result code 2.
			if (key.equals(getString(R.string.pref_sizeBoldLine))
				|| key.equals(getString(R.string.pref_sizeNormalLine))
				|| key.equals(getString(R.string.pref_thumbnailSize))
				|| key.equals(getString(R.string.pref_disconnectOffActionBar)))
				{
				displayChanged = true;
				layoutChanged = true;
				}
			else if (key.equals(getString(R.string.pref_orientationLock)))
				{
				AppUtils.applyOrientation(CloudActivity.this);
				}
			else if (key.equals(getString(R.string.pref_showPageButtons)))
				{
				updateScrollButtonVisibility();

				}
			}
		};
	
	/**
	 * Called at the end of onCreate and again whenever the page button preference changes.
	 */
	private void updateScrollButtonVisibility()
		{
		if (!AppSettings.showPageButtons(this))
			{
			scrollUpButton.setVisibility(View.GONE);
			scrollDownButton.setVisibility(View.GONE);				
			}
		else
			{
			scrollUpButton.setVisibility(View.VISIBLE);
			scrollDownButton.setVisibility(View.VISIBLE);				
			}
		}

	/**
	 * Resolves the provider once and caches it, and returns true at once on later calls. On
	 * failure it shows a toast and calls finish, so callers must return immediately when it
	 * returns false.
	 */
	private boolean ensureProviderReady()
		{
		if (null != cloudApi)
			{
			return true;
			}

		cloudApi = BaseCloudAPI.getCurrentProvider();
		if (null == cloudApi)
			{
			Toast.makeText(CloudActivity.this, R.string.cloudNoProviderChosenSummary, Toast.LENGTH_LONG).show();
			AppUtils.log("Cloud provider is null");
			finish();
			return false;
			}

		// a database that was open before must still be available
		if (hadOpenDatabase && null == CloudDatabase.getInstance())
			{
			Toast.makeText(CloudActivity.this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
			AppUtils.log("no calibre db manager in getCloudProvider");
			finish();
			return false;
			}

		return true;
		}

	private void ensureNavigationStack()
		{
		// reinitialize to top if the saved navigation state is missing or unusable
		if (mustReinitializeState
			|| null == navStack
			|| navStack.size() == 0
			|| navStack.peek().getItems() == null)
			{
			AppUtils.logAtLevel(14, "onCreate forcing state reinitialize");
			navStack = new Stack<>();

			// placeholder top entry, replaced once the library has been loaded
			navStack.push(new NavigationEntry("Change Me", 0, 0, null, null, 0));
			// Makes onAuthenticationFinished show the root library instead of this placeholder
			// entry.
			mustReinitializeState = true;
			}
		}

	@Override
	protected void onDestroy()
		{
		AppUtils.logAtLevel(14, "onDestroy cloud");
		// Pairs with the registration in onCreate so that the listener doesn't outlive the
		// activity.
		AppSettings.unregisterPreferenceListener(this, prefsListener);
		super.onDestroy();
		}

	/**
	 * Handle navigation through cloud data.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
		{
		backPressedOnce = false; // always cancel the disconnect behavior on other input
		CloudItem item = (CloudItem)listView.getItemAtPosition(position);
		
		if (null == item || null == navStack)
			{
			Toast.makeText(CloudActivity.this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
			return;
			}
		
		NavigationEntry nav = navStack.peek();
		// Stores the current list in the entry being left, so that going back shows exactly these
		// items again.
		nav.setItems(adapter.getItems());

		CloudItemList nextItems = null;
		String nextTitle = null;
		String nextPath = null;
		int categoryId = 0;
		boolean downloadAll = false;

		// A book row opens its details without pushing a level; the other list types work out the
		// next level's items, title and path.
		switch (adapter.getListType())
			{
			case TYPE_BOOK:
				openBookDetails(view, item, position);
				break;

			case TYPE_CATEGORY_VALUE:
				// Show all books in a particular category
				nextPath = item.getSubtitle();
				// In a category value row the subtitle holds the field key and the book id holds
				// the value's id. For example, a row titled "Smith" in a list named "Authors"
				// leads to the title "Authors: Smith" and that author's books.
				categoryId = item.getBookId();
				nextItems = CloudDatabase.getInstance().getBooksForField(nextPath, categoryId, sortMode);
				nextTitle = adapter.getItems().getName() + ": " + item.getTitle();
				downloadAll = true;
				break;

			case TYPE_FIRST_LETTER:
				nextTitle = adapter.getItems().getName() + ": " + item.getTitle();
				// A letter group row carries its own sublist, and the field path stays that of the
				// current level.
				nextItems = item.getOwner();
				nextPath = nav.getPath();
				downloadAll = nextItems.getListType() == CloudItemList.ListType.TYPE_BOOK;
				break;

			case TYPE_TOP:
				// top level list, these all feed into individual categories
				nextTitle = item.getTitle();
				nextPath = item.getSubtitle();
				// Depending on the first-letter count setting, the result is either letter groups
				// or plain values; download all is enabled only when it already is a book list.
				nextItems = CloudDatabase.getInstance().getBooksForCategory(nextPath, item.getTitle(),
					AppSettings.getCloudShowFirstLettersCount(this));
				downloadAll = nextItems.getListType() == CloudItemList.ListType.TYPE_BOOK;
				break;

			default:
				break;
			}

		if (null != nextItems)
			{
			// Records the clicked list position minus one, because the header row occupies
			// position 0.
			navStack.push(new NavigationEntry(nextTitle, position - 1, 0, nextItems, nextPath, categoryId));

			updateHeader(nextTitle);
			setDownloadAllEnabled(downloadAll);
			adapter = new CloudAdapter(this, nextItems, CloudDatabase.getInstance(), CoverDbManager.getInstance(), cloudApi);
			setListAdapter(adapter);
			// Each new level starts at the top of its list.
			getListView().setSelection(0);
			}
		// The sort, choose items and download all menu entries depend on the new top entry.
		invalidateOptionsMenu();
		}

	// ==========================================================================
	// book details handling
	// ==========================================================================
	
	private void launchBookDetails(View view, CloudItem item, int position)
		{
		if (null == item)
			{
			Toast.makeText(CloudActivity.this, R.string.cloudInternalError, Toast.LENGTH_LONG).show();
			}
		else
			{
			// Request code 101 is handled in onActivityResult; the details screen gets the list
			// position and the book id.
			Intent i = new Intent(this, CloudBookDetails.class);
			i.putExtra("com.torbeto.cclibrary.csLastPosition", position);
			i.putExtra("com.torbeto.cclibrary.bookId", item.getBookId());
			// The row's cover image is shared as a scene transition unless e-ink corrections are
			// on or cover animations are off, in which case no options bundle is passed.
			ActivityCompat.startActivityForResult(CloudActivity.this, i, 101, (AppSettings.attemptEinkCorrections(CloudActivity.this) || !AppSettings.showBookCoverAnimations(CloudActivity.this)) ?
				null :
				ActivityOptionsCompat.makeSceneTransitionAnimation(CloudActivity.this,
				new Pair<View, String>(view.findViewById(R.id.image), getString(R.string.details_activity_transition_view))).toBundle());	// Pass the image element to the transition animation
			}
		}

	/**
	 * Ask whether to download the book or show its details, unless the user chose to always show details.
	 */
	public void openBookDetails(final View view, final CloudItem item, final int position)
		{
		// Once the user has ticked the checkbox, details open straight away; the reset menu item
		// clears this setting again.
		if (AppSettings.isCsDontShowDownloadOption(this))
			{
			launchBookDetails(view, item, position);
			return;
			}

		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
		builder.setTitle(R.string.downloadOrShow);
		View dialogView = LayoutInflater.from(this).inflate(R.layout.queue_or_display_metadata, null);
		final CheckBox showDirectly = (CheckBox)dialogView.findViewById(R.id.showMetadataDirectlyCheckbox);
		AppUtils.setSwitchTextColor(this, showDirectly);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.showMetadata, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					// The checkbox is stored only when Show or Download is pressed; Cancel leaves
					// the setting as it was.
					AppSettings.setCsDontShowDownloadOption(CloudActivity.this, showDirectly.isChecked());
					launchBookDetails(view, item, position);
					}
			});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					// nothing
					}
			});
		builder.setNeutralButton(R.string.download, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					AppSettings.setCsDontShowDownloadOption(CloudActivity.this, showDirectly.isChecked());
					queueBookForDownload(item);
					}
			});
		try
			{
			builder.show();
			}
		catch (WindowManager.BadTokenException e)
			{
			// activity went away, ignore showing it
			}
		}

	/**
	 * Set up library access if it wasn't finished during onCreate.
	 */
	@Override
	protected void onResume()
		{
		super.onResume();
		AppUtils.logAtLevel(14, "onResume cloud");

		if (!ensureProviderReady())
			{
			return;
			}
		// Created here rather than in onCreate, and only once per activity instance.
		if (null == downloader)
			{
			downloader = new DownloadQueue(this);
			}

		// There are three cases. A ready provider with a reload pending attaches the list. A
		// provider that isn't ready with no login running asks the user and starts the login.
		// Otherwise nothing happens, because the login page is in use or the list is already
		// attached.
		if (providerInitialized)
			{
			if (reloadPending)
				{
				onAuthenticationFinished();
				}
			}
		else if (!loginInProgress)
			{
			progressView.setVisibility(View.VISIBLE);
			// Continuing runs startLogin; the other choice finishes the activity.
			new DontShowAgainDialog().showDontShowAgainWithHelp(this,
				R.string.cloudConnection, 
				R.string.cloudConnectionStartupHelp,
				"cloudAuthenticationRequired", 
				null, 
				new Runnable() {
					@Override
					public void run()
						{
						progressView.setVisibility(View.VISIBLE);
						progressView.setText(R.string.authenticating);
						startLogin();
						} },
				new Runnable() {
					@Override
					public void run()
						{
						// exit
						finish();
						} });
			}
		}

	/**
	 * Launch the 2nd part of logging in. This should
	 * be called after the cloud API has a valid access token.
	 * If the database was already open, it is reused here.
	 */
	private void onAuthenticationFinished()
		{
		AppUtils.logAtLevelFormatted(14, "onAuthenticationFinished hadOpenDatabase=%b, mustReinitializeState=%b", hadOpenDatabase, mustReinitializeState);

		progressView.setVisibility(View.GONE);
		// Without a database from before, either the user picks a library folder or the remembered
		// library path is opened in the background.
		if (!hadOpenDatabase)
			{
			if (null == cloudApi.getLibraryPath())
				{
				// no library chosen yet, let the user pick one
				new DontShowAgainDialog().showDontShowAgain(this, 
					R.string.cloudChoosingLibraryTitle, 
					R.string.cloudChoosingLibrarySummary, 
					"cloudFolderNavigatorHelp",
					new Runnable() {
						@Override
						public void run()
							{
							showFolderNavigator();
							}
					});
				}
			else
				{
				// open the library; when finished, it will show the library
				new InitialConnectTask(cloudApi.getLibraryPath()).execute();
				}
			}
		else
			{
			try
				{
				if (null == CloudDatabase.getInstance() || null == CoverDbManager.getInstance())
					{
					Toast.makeText(CloudActivity.this, R.string.cloudFailedToInitializeDb, Toast.LENGTH_LONG).show();
					finish();
					}
				progressView.setVisibility(View.GONE);
				// mustReinitializeState means the static stack is a placeholder or stale, so the
				// root list is rebuilt; otherwise the stack top is shown again at its saved scroll
				// position and offset.
				if (mustReinitializeState)
					{
					showRootLibrary();
					}
				else
					{
					NavigationEntry nav = navStack.peek();
					adapter = new CloudAdapter(this, nav.getItems(), CloudDatabase.getInstance(), CoverDbManager.getInstance(), cloudApi);
					setListAdapter(adapter);
					getListView().setSelectionFromTop(nav.getPosition(), nav.getOffset());
					setDownloadAllEnabled(adapter.getListType() == CloudItemList.ListType.TYPE_BOOK);
					}
				}
			catch (Throwable t2)
				{
				AppUtils.logDebugException("Failed to reopen database!", t2);
				// Clearing the path makes the next connection ask for a library again.
				cloudApi.setLibraryPath(null);
				}
			}

		// Both flags are consumed here so that later resumes don't reload again.
		mustReinitializeState = false;
		reloadPending = false;
		}

	/**
	 * Discards the whole navigation stack and starts a new one holding only the root category
	 * list, so back at this point asks to disconnect.
	 */
	private void showRootLibrary()
		{
		navStack = new Stack<>();
		CloudItemList rootItems = CloudDatabase.getInstance().getBrowseCategories(false);
		navStack.push(new NavigationEntry(getString(R.string.cloudIndexOfCloudCalibreLibrary), 0, 0, rootItems, null, 0));
		updateHeader(getString(R.string.cloudIndexOfCloudCalibreLibrary));
		adapter = new CloudAdapter(this, rootItems, CloudDatabase.getInstance(), CoverDbManager.getInstance(), cloudApi);
		setListAdapter(adapter);
		}

	/**
	 * Shows the root of the library on the UI thread.
	 */
	public void refreshBookList()
		{
		// Posting through uiHandler lets callers on other threads request the reset, because views
		// may only be changed on the UI thread.
		uiHandler.post(new Runnable()
			{
				@Override
				public void run()
					{
					showRootLibrary();
					}
			});
		}

	/**
	 * Save whether a database was open and the current sort mode.
	 */
	@Override
	protected void onSaveInstanceState(Bundle state)
		{
		super.onSaveInstanceState(state);
		AppUtils.logAtLevel(14, "onSaveInstanceState cloud");
		// Only this flag and the sort mode go into the bundle; the navigation itself survives in
		// the static navStack.
		state.putBoolean("hadOpenDatabase", hadOpenDatabase);
		state.putInt("currentSort", sortMode);
		}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		AppUtils.logAtLevel(14, "onRestoreInstanceState cloud");
		if (!ensureProviderReady())
			{
			return;
			}
		hadOpenDatabase = savedInstanceState.getBoolean("hadOpenDatabase", false);
		// Same rule as in onCreate: without an open database the navigation starts over from the
		// top.
		mustReinitializeState = !hadOpenDatabase;
		ensureNavigationStack();
		}

	@Override
	public void onBackPressed()
		{
		// With more than one level, going back restores the parent level's list, header, scroll
		// position and download all state.
		if (null != navStack && navStack.size() > 1)
			{
			navStack.pop();
			NavigationEntry nav = navStack.peek();
			updateHeader(nav.getTitle());

			adapter = new CloudAdapter(this, nav.getItems(), CloudDatabase.getInstance(), CoverDbManager.getInstance(), cloudApi);
			setListAdapter(adapter);
			getListView().setSelectionFromTop(nav.getPosition(), nav.getOffset());
			setDownloadAllEnabled(adapter.getListType() == CloudItemList.ListType.TYPE_BOOK);
			invalidateOptionsMenu();
			}
		else if (!backPressedOnce)
			{
			// At the root the first press only warns; the toast is kept so that the second press
			// can cancel it.
			exitToast = Toast.makeText(this, R.string.tapBackAgainToDisconnect, Toast.LENGTH_SHORT);
			exitToast.show();
			backPressedOnce = true;
			}
		else
			{
			if (null != exitToast)
				{
				exitToast.cancel();
				exitToast = null;
				}
			backPressedOnce = false;
			super.onBackPressed();
			// While downloads are queued, finish only asks first; the databases stay open until
			// the activity is really finishing.
			if (isFinishing())
				{
				CloudDatabase.closeInstance();
				CoverDbManager.closeInstance();
				}
			}
		}

	@Override
	public void finish()
		{
		// Pending downloads turn finish into a question; the dialog's Disconnect button stops the
		// queue and then calls finish again.
		boolean warnAboutDownloads = null != downloader && downloader.hasPending();

		if (warnAboutDownloads)
			{
			confirmDisconnectDuringDownloads();
			return;
			}

		// Result codes in order of priority: 2 when display preferences changed, 1 when any
		// download succeeded, and RESULT_OK otherwise.
		if (layoutChanged)
			{
			setResult(2);
			}
		else if (downloadedAny)
			{
			setResult(1);
			}
		else
			{
			setResult(RESULT_OK);
			}

		if (null != downloader)
			{
			downloader.stop();
			}

		CloudDatabase.closeInstance();
		CoverDbManager.closeInstance();
		// Clearing the static stack makes the next instance start at the top.
		navStack = null;
		super.finish();
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if (!ensureProviderReady())
			{
			return;
			}

		// 101 is the book details request started by launchBookDetails.
		if (requestCode == 101)
			{
			if (null != data)
				{
				try
					{
					// The details screen returns the category field and the value the user tapped;
					// the stack is rebuilt so that the books with that value are shown.
					String category = data.getStringExtra("com.torbeto.cclibrary.clickedCategory");
					String categoryValue = data.getStringExtra("com.torbeto.cclibrary.clickedCategoryValue");
					// The display name comes from the field metadata's "name" entry and falls back
					// to the field key.
					String userCategory = CloudDatabase.getInstance().getFieldMetadata(category).optString("name", category);
					int itemId = CloudDatabase.getInstance().getItemId(category, categoryValue);
					AppUtils.logFormatted("Handling click: have category %s, value %s, pc %s, v %d", category, categoryValue, userCategory, itemId);

					// An id of 0 means the value wasn't found, and the navigation stays unchanged.
					if (itemId == 0)
						{
						AppUtils.log("Didn't find category id");
						}
					else
						{
						if (AppSettings.clearSearchOnBookDetailsItemClick(this))
							{
							CloudDatabase.getInstance().clearSearchResults();
							}

						// Starting from the root gives a stack of root, category, optional letter
						// group and books, so back walks up through each of them.
						showRootLibrary();
						boolean endFound = false;

						// rebuild the navigation down to the clicked category value
						CloudItemList nextCloudItems = CloudDatabase.getInstance().getBooksForCategory(category, userCategory, AppSettings.getCloudShowFirstLettersCount(this));
						if (nextCloudItems.getListType() == CloudItemList.ListType.TYPE_FIRST_LETTER)
							{
							// With letter groups, each group's sublist is searched for the value
							// id; the category entry and the group entry are pushed with the
							// matching indices, so going back shows them scrolled near the match.
							for (int i = 0; i < nextCloudItems.size() && !endFound; i++)
								{
								CloudItemList items = nextCloudItems.get(i).getOwner();
								for (int j = 0; j < items.size() && !endFound; j++)
									{
									if (items.get(j).getBookId() == itemId)
										{
										endFound = true;
										AppUtils.logFormatted("found w/first letter: %d %d", i, j);
										navStack.push(new NavigationEntry(userCategory, i, 20, nextCloudItems, category, 0));
										navStack.push(new NavigationEntry(userCategory + ":" + nextCloudItems.get(i).getTitle(), j, 20, nextCloudItems.get(i).getOwner(), category, 0));
										break;
										}
									}
								}
							}
						else
							{
							for (int i = 0; i < nextCloudItems.size() && !endFound; i++)
								{
								if (nextCloudItems.get(i).getBookId() == itemId)
									{
									endFound = true;
									AppUtils.logFormatted("found w/o first letter: %d", i);
									navStack.push(new NavigationEntry(userCategory, i, 20, nextCloudItems, category, 0));
									}
								}
							}

						if (endFound)
							{
							// Show all books in a particular category
							CloudItemList categoryItems = CloudDatabase.getInstance().getBooksForField(category, itemId, sortMode);
							String nextTitle = userCategory + ": " + categoryValue;
							navStack.push(new NavigationEntry(nextTitle, 0, 0, categoryItems, category, itemId));

							updateHeader(nextTitle);
							setDownloadAllEnabled(true);
							}
						else
							{
							Toast.makeText(CloudActivity.this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
							}
						}
					// onActivityResult runs before onResume, so that resume calls
					// onAuthenticationFinished, which shows the new stack top unless
					// mustReinitializeState is set.
					reloadPending = true;
					}
				catch (Throwable t)
					{
					AppUtils.logDebugException("handling clicked category", t);
					Toast.makeText(CloudActivity.this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
					}
				}
			else if (resultCode > 0)
				{
				try
					{
					CloudItem selectedItem = (CloudItem)getListView().getItemAtPosition(resultCode);
					selectedItem.setSelected(true);
					BaseAdapter dataAdapter = (BaseAdapter)getListAdapter();
					dataAdapter.notifyDataSetChanged();
					}
				catch (Throwable t2)
					{
					// not too bad if it fails, just the look of the list
					}
				}
			}
		else if (requestCode == 1)
			{
			// Request 1 carries the folder picked in the system tree chooser.
			handleFolderChosen(data);
			}
		else if (displayChanged)
			{
			// Any other result, such as returning from the settings started with request 102,
			// rebuilds the adapter only if display preferences changed in the meantime.
			adapter = new CloudAdapter(this, navStack.peek().getItems(), CloudDatabase.getInstance(), CoverDbManager.getInstance(), cloudApi);
			setListAdapter(adapter);
			invalidateOptionsMenu();
			displayChanged = false;
			}
		}

	/**
	 * Turns the chooser's result into a library path. No data or no resolvable path finishes the
	 * activity, and a folder without metadata.db reopens the chooser.
	 */
	private void handleFolderChosen(Intent data)
		{
		if (null == data)
			{
			Toast.makeText(this, R.string.lollipopNoFolderChosen, Toast.LENGTH_LONG).show();
			finish();
			}
		else
			{
			Uri treeUri = SafHelper.resolveTreeUri(this, data.getData());
			if (treeUri != null)
				{
				String pathFromPicker = SafHelper.resolveRealPath(this, treeUri);
				if (null == pathFromPicker)
					{
					Toast.makeText(this, R.string.lollipopNoFolderChosen, Toast.LENGTH_LONG).show();
					finish();
					}
				else
					{
					AppUtils.logFormatted("Storage Access Manager returned uri: %s, path: %s", treeUri.toString(), pathFromPicker);
					// Only a folder that contains metadata.db is accepted as a library; otherwise
					// the chooser opens again.
					if (!cloudApi.fileExists(new File(pathFromPicker, "metadata.db").getPath()))
						{
						Toast.makeText(this, R.string.cloudDbCorrupted, Toast.LENGTH_LONG).show();
						SafHelper.startTreeChooser(this, "");
						}
					else
						{
						new InitialConnectTask(pathFromPicker).execute();
						}
					}
				}
			else
				{
				Toast.makeText(this, "Could not get permissions to use that folder", Toast.LENGTH_LONG).show();
				finish();
				}
			}
		}

	/**
	 * Records the flag even when the menu doesn't exist yet, so that onCreateOptionsMenu can apply
	 * it.
	 */
	private void setDownloadAllEnabled(boolean enabled)
		{
		if (null != optionsMenu)
			{
			AppUtils.setMenuItemEnabledThemed(optionsMenu.findItem(R.id.menu_download_all), enabled);
			}
		downloadAllEnabled = enabled;
		}

	/**
	 * Construct menu to show main actions.
	 * 
	 * @param menu
	 *            the menu resource
	 * @return true to show it
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Without a provider, finish is already under way; returning true with an empty menu
		// avoids touching cloudApi.
		if (!ensureProviderReady())
			{
			return true;
			}

		getMenuInflater().inflate(R.menu.info_button, menu);
		getMenuInflater().inflate(R.menu.search_button, menu);
		getMenuInflater().inflate(R.menu.cloud_sort_button, menu);
		getMenuInflater().inflate(R.menu.cloud_main, menu);
		// Kept so that setDownloadAllEnabled can change the download all entry later.
		optionsMenu = menu;
		
		AppUtils.setMenuItemEnabledThemed(optionsMenu.findItem(R.id.menu_download_all), downloadAllEnabled);
		return true;
		}

	/**
	 * Highlight items in sort modes etc.
	 */
	@SuppressLint("AlwaysShowAction")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		if (!ensureProviderReady())
			{
			return true;
			}

		MenuItem menuDc = menu.findItem(R.id.menu_disconnect);
		menuDc.setVisible(true);
		if (!AppSettings.disconnectOffActionBar(this))
			{
			menuDc.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		else
			{
			menuDc.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}

		// The library submenu is rebuilt on every prepare: id 1 opens the navigator, then one item
		// follows per library opened before, sorted by the collator and numbered from 2 upward.
		// onOptionsItemSelected reads ids below 100 as these items.
		SubMenu libraryMenu = menu.findItem(R.id.menu_cloud_change_library).getSubMenu();
		libraryMenu.clear();
		libraryMenu.add(Menu.NONE, 1, 2, R.string.cloudUseNavigator);
		ArrayList<String> otherLibs = cloudApi.getAllLibrariesOpened();
		final RuleBasedCollator collator = (RuleBasedCollator)Collator.getInstance(Locale.getDefault());
		// PRIMARY strength: only differences between base characters count
		collator.setStrength(Collator.PRIMARY);
		Collections.sort(otherLibs, new Comparator()
			{
				@Override
				public int compare(Object lhs, Object rhs)
					{
					return compareNames((String)lhs, (String)rhs);
					}

				private int compareNames(String s1, String s2)
					{
					return collator.compare(s1, s2);
					}
			});

		int groupId = 2;
		for (String lib: otherLibs)
			{
			// For example, three libraries get ids 2, 3 and 4 with orders 3, 4 and 5, after the
			// navigator item's order 2.
			libraryMenu.add(Menu.NONE, groupId, groupId + 1, lib);
			groupId++;
			}

		if (null != navStack && navStack.size() > 0)
			{
			// Choosing the top-level categories is allowed only at the root level.
			AppUtils.setMenuItemEnabledThemed(menu.findItem(R.id.menu_cloud_choose_items), navStack.size() == 1);

			// sorting only makes sense if books are showing
			NavigationEntry currentNav = navStack.peek();
			MenuItem sortItem = menu.findItem(R.id.menu_sort);
			if (null != currentNav
				&& null != currentNav.getPath()
				&& null != currentNav.getItems()
				&& currentNav.getItems().getListType() == CloudItemList.ListType.TYPE_BOOK)
				{
				AppUtils.setMenuItemEnabledThemed(sortItem, true);
				sortItem.getIcon().setAlpha(255); // draw it normally
				switch (sortMode)
					{
					case 1:
						menu.findItem(R.id.menu_sort_title).setChecked(true);
						break;
					case 2:
						menu.findItem(R.id.menu_sort_author).setChecked(true);
						break;
					case 3:
						menu.findItem(R.id.menu_sort_series).setChecked(true);
						break;
					default:
						menu.findItem(R.id.menu_sort_automatic).setChecked(true);
						break;
					}
				}
			else
				{
				sortItem.getIcon().setAlpha(64); // draw it greyed out
				AppUtils.setMenuItemEnabledThemed(sortItem, false);
				}
			}
		return true;
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// The sort items set this flag, and the block after the branch chain then reloads the
		// shown book list.
		boolean newSortOrder = false;
		int id = item.getItemId();

		if (id == R.id.menu_disconnect)
			{
			// finish itself handles pending downloads and the result code.
			finish();
			return true;
			}
		else if (id == R.id.menu_search)
			{
			new DontShowAgainDialog().showDontShowAgain(this, 
				R.string.searchHelpTitle, 
				R.string.searchHelpMessage, 
				"cloudSearchHelp",
				new Runnable() {
					@Override
					public void run()
						{
						SettingsDialogs.showSearchDialog(CloudActivity.this, searchQuery, searchBooksOnly, CloudActivity.this);
						} });
			}
		else if (id == R.id.menu_download_all)
			{
			new DownloadAllTask().execute();
			}
		else if (id == R.id.menu_settings)
			{
			startActivityForResult(new Intent(this, PreferencesCloud.class), 102);
			}
		else if (id == R.id.menu_reset_download_dialog)
			{
			AppSettings.setCsDontShowDownloadOption(this, false);
			}
		else if (id == android.R.id.home)
			{
			onBackPressed();
			}
		else if (id == R.id.menu_info)
			{
			showLibraryInfoDialog();
			}
		else if (id == R.id.menu_cloud_choose_items)
			{
			CategoryChooserCallback callback = new CategoryChooserCallback();
			new ItemSelectorDialog().showDialog(this, callback, true, false, false, true,
				R.string.bookDetailsDialogTitle,
				R.string.bookDetailsDialogTitle,
				R.string.cloudSelectItemsHelpMessage);
			}
		else if (id == R.id.menu_cloud_reset)
			{
			SettingsDialogs.showConfirmDialog(this,
				R.string.cloudResetConnectionInfoSummary,
				new Runnable()
					{
						@Override
						public void run()
							{
							// Reset clears the stored connection information, closes both
							// databases and deletes the local cloud folder before leaving.
							cloudApi.clearConnectionInformation();
							CloudDatabase.closeInstance();
							CoverDbManager.closeInstance();
							FileManager.deleteTree(FileManager.getCloudFolder(CloudActivity.this));
							finish();
							}
					});
			}
		else if (id == R.id.menu_sort_automatic)
			{
			item.setChecked(true);
			sortMode = 0;
			newSortOrder = true;
			}
		else if (id == R.id.menu_sort_title)
			{
			item.setChecked(true);
			sortMode = 1;
			newSortOrder = true;
			}
		else if (id == R.id.menu_sort_author)
			{
			item.setChecked(true);
			sortMode = 2;
			newSortOrder = true;
			}
		else if (id == R.id.menu_sort_series)
			{
			item.setChecked(true);
			sortMode = 3;
			newSortOrder = true;
			}
		else if (id < 100)
			{
			if (id == 1)
				{
				// "use navigator" item
				new DontShowAgainDialog().showDontShowAgain(this, 
					R.string.areYouSure, 
					R.string.cloudResetLibraryHelp, 
					"cloudChangeLibrary",
					new Runnable() {
						@Override
						public void run()
							{
							changeLibrary(null);
							}
					});
				}
			else
				{
				// library named what the submenu item says
				changeLibrary(item.getTitle().toString());
				}
			}

		if (null != navStack)
			{
			NavigationEntry nav = navStack.peek();
			// Only a book list with a field path can be queried again; it is rebuilt from the
			// entry's path and category id with the new sortMode.
			if (newSortOrder && nav.getPath() != null && nav.getItems().getListType() == CloudItemList.ListType.TYPE_BOOK)
				{
				try
					{
					CloudItemList cl = CloudDatabase.getInstance().getBooksForField(nav.getPath(), nav.getCategoryId(), sortMode);
					adapter = new CloudAdapter(this, cl, CloudDatabase.getInstance(), CoverDbManager.getInstance(), cloudApi);
					setListAdapter(adapter);
					}
				catch (Throwable t)
					{
					AppUtils.logDebugException("gettingAllBooksForItem column= " + nav.getPath(), t);
					Toast.makeText(CloudActivity.this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
					}
				}
			}
		// Refreshes the checked sort item and the other menu states.
		invalidateOptionsMenu();
		return true;
		}

	/**
	 * An empty list replaces the old library's rows; a null path clears the stored library and
	 * opens the navigator, and any other path is opened in the background.
	 */
	private void changeLibrary(String newPath)
		{
		// close open files and reset the list
		CloudDatabase.closeInstance();
		CoverDbManager.closeInstance();
		adapter = new CloudAdapter(CloudActivity.this, new CloudItemList(0), CloudDatabase.getInstance(),
			CoverDbManager.getInstance(), cloudApi);
		setListAdapter(adapter);

		if (null == newPath)
			{
			cloudApi.setLibraryPath(null);
			showFolderNavigator();
			}
		else
			{
			new InitialConnectTask(newPath).execute();
			}
		}
	
	// ==========================================================================
	// Long click support: search in a category or queue a book for download
	// ==========================================================================
	
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener
		{
		/**
		 * Long clicks on category type lists offer a search, and on book lists they queue the
		 * book. Returning false when nothing was queued leaves the press unhandled, so it is
		 * treated as a normal press.
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
			ListView lv = (ListView)parent;
			CloudItem item = (CloudItem)lv.getAdapter().getItem(position);
			
			// show search options if long pressing a category list, or queue up for download otherwise
			if (adapter.getListType() != CloudItemList.ListType.TYPE_BOOK)
				{
				showItemLongClickDialog(position, item);
				return true;
				}
			
			return queueBookForDownload(item);
			}
		}

	/**
	 * Given a valid book item, queue it up for downloading, but only in BOOK mode
	 * 
	 * @param item the book item that was clicked on
	 * @return true if the book was queued
	 */
	private boolean queueBookForDownload(CloudItem item)
		{
		// Queues only in a book list, only a row that isn't already selected or queued, and only
		// once the downloader exists.
		if (null != item
			&& adapter.getListType() == CloudItemList.ListType.TYPE_BOOK 
			&& !item.isSelected()
			&& null != downloader
			&& !downloader.isQueued(item.getBookId()))
			{
			downloader.enqueue(new DownloadRequest(item.getBookId(), item.getTitle()));
			adapter.notifyDataSetChanged();
			return true;
			}
		return false;
		}
	
	/**
	 * Show a dialog if downloads are queued, asking whether to stop them and finish this activity.
	 */
	public void confirmDisconnectDuringDownloads()
		{
		// The Disconnect button stops the queue before calling finish again; Cancel keeps the
		// activity and the downloads running.
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
		builder.setTitle(R.string.downloadsInProgress);
		builder.setMessage(getString(R.string.queuedDownloadsNotFinished));
		builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					if (null != downloader)
						{
						downloader.stop();
						}
					finish();
					}
			});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					// nothing
					}
			});
		try
			{
			builder.show();
			}
		catch (WindowManager.BadTokenException e)
			{
			// activity went away, ignore showing it
			}
		}

	/**
	 * Fetches one folder's subfolders in the background and reports them to a FolderListener on
	 * the UI thread.
	 */
	private class FolderFetchTask extends AsyncTask<Void, Void, ArrayList<CloudAPI.FolderInfo>>
		{
		FolderListener listener;
		String path;
		String errorMessage;

		public FolderFetchTask(String path, FolderListener callback)
			{
			listener = callback;
			this.path = path;
			}

		@Override
		protected ArrayList<CloudAPI.FolderInfo> doInBackground(Void... args)
			{
			try
				{
				// Any exception yields null with its message kept in errorMessage, which
				// onPostExecute passes to the listener.
				return cloudApi.getFoldersAt(path);
				}
			catch (Throwable t)
				{
				AppUtils.logDebugException("FolderGetter doInBackground", t);
				errorMessage = t.getMessage();
				}
			return null;
			}

		/**
		 * Pass the folders, or the error message if they could not be fetched, to the listener.
		 */
		@Override
		protected void onPostExecute(ArrayList<CloudAPI.FolderInfo> folders)
			{
			// The listener gets either an array and a null message, or null and the error message.
			if (null == folders)
				{
				listener.onFoldersLoaded(null, errorMessage);
				}
			else
				{
				listener.onFoldersLoaded(folders.toArray(new CloudAPI.FolderInfo[folders.size()]), null);
				}
			}
		}

	/**
	 * Opens a library once access to the provider is available: fetches its
	 * metadata.db and opens it, reporting progress on the way.
	 */
	private class InitialConnectTask extends AsyncTask<Void, String, Integer> implements CloudAPI.CloudProgressReporter
		{
		/**
		 * Status codes returned by doInBackground and checked in onPostExecute.
		 */
		private final static int SUCCESS = 1;
		private final static int DB_CORRUPT = 2;
		private final static int NO_ROOT = 3;
		private final static int ERROR_MESSAGE = 4;

		private String libraryPath;
		/**
		 * Message of the last failure other than a CloudException while fetching metadata.db; a
		 * non-null value makes the result ERROR_MESSAGE.
		 */
		private String errorText;

		public InitialConnectTask(String path)
			{
			libraryPath = path;
			}

		@Override
		protected void onPreExecute()
			{
			progressView.setText(getString(R.string.checkingCalibreDb));

			// close anything left over from last time
			CloudDatabase.closeInstance();
			CoverDbManager.closeInstance();
			}

		/**
		 * The provider calls this from the background thread during getMetadataDb; publishProgress
		 * moves the text to onProgressUpdate on the UI thread, and the numeric progress isn't
		 * used.
		 */
		@Override
		public void reportProgress(String message, int progress)
			{
			publishProgress(message);
			}

		@Override
		protected void onProgressUpdate(String... item)
			{
			progressView.setVisibility(View.VISIBLE);
			progressView.setText(item[0]);
			}

		@Override
		protected Integer doInBackground(Void... args)
			{
			// At most two attempts are made; the second runs only if opening the downloaded
			// database threw.
			for (int i = 0; i < 2; i++)
				{
				try
					{
					// A missing or unreachable root means the provider can't be used at all.
					if (!cloudApi.fileExists("/"))
						{
						return NO_ROOT;
						}
					}
				catch (Throwable t)
					{
					return NO_ROOT;
					}

				// The path is stored on the provider before the download and stays stored
				// afterwards; recoverCorruptLibrary clears it if the database turns out to be
				// unusable.
				cloudApi.setLibraryPath(libraryPath);
				errorText = null;
				try
					{
					cloudApi.getMetadataDb(CloudDatabase.metadataFile(cloudApi.getLocalLibraryPath()), this);
					}
				catch (CloudAPI.CloudException ex)
					{
					return DB_CORRUPT;
					}
				catch (Throwable t)
					{
					AppUtils.logDebugException("Exception in cloud InitialConnecter", t);
					errorText = t.getMessage();
					}

				try
					{
					if (null == CloudDatabase.getInstance())
						{
						// delete file and redownload because it failed to open
						CloudDatabase.metadataFile(cloudApi.getLocalLibraryPath()).delete();
						return DB_CORRUPT;
						}
					}
				catch (Throwable t)
					{
					AppUtils.logDebugException("Metadata.db could not be opened", t);
					// An exception while opening repeats the whole sequence once; after a second
					// failure the loop ends and the result depends only on errorText.
					continue;
					}
				break;
				}
			// For example, if the download throws with the message "timeout" and the database then
			// opens, errorText is "timeout" and the result is ERROR_MESSAGE, which shows the
			// provider error dialog.
			return null == errorText ? SUCCESS : ERROR_MESSAGE;
			}

		@Override
		protected void onPostExecute(Integer result)
			{
			boolean wantDelete = false;
			progressView.setVisibility(View.GONE);
			switch (result)
				{
				case SUCCESS:
					try
						{
						// SUCCESS still checks the database again, because two failed open
						// attempts also end as SUCCESS when no error message was stored.
						if (null == CloudDatabase.getInstance())
							{
							wantDelete = true;
							break;
							}
						showRootLibrary();
						// From here on, a recreated activity reuses this database instead of
						// connecting again.
						hadOpenDatabase = true;
						}
					catch (Throwable t)
						{
						AppUtils.logDebugException("Failed to reopen database!", t);
						wantDelete = true;
						}
					break;

				case DB_CORRUPT:
					wantDelete = true;
					break;

				case NO_ROOT:
					showProviderError("No root folder available");
					break;

				case ERROR_MESSAGE:
					AppUtils.logAtLevel(10, "Cloud: onPostExecute: status ERROR_MESSAGE");
					showProviderError(errorText);
					break;

				default:
					break;
				}

			if (wantDelete)
				{
				recoverCorruptLibrary();
				}
			}

		/**
		 * Closes the databases, deletes the local cloud folder and removes this library from the
		 * opened list. It then clears the library path and lets the user pick a library again.
		 */
		private void recoverCorruptLibrary()
			{
			CloudDatabase.closeInstance();
			CoverDbManager.closeInstance();
			Toast.makeText(CloudActivity.this, R.string.cloudDbCorrupted, Toast.LENGTH_LONG).show();

			if (null != cloudApi.getLocalLibraryPath())
				{
				FileManager.deleteTree(FileManager.getCloudFolder(CCApplication.getAppContext()));
				}

			cloudApi.removeFromLibrariesOpened(cloudApi.getLibraryPath());
			cloudApi.setLibraryPath(null);
			showFolderNavigator();
			}
		}

	/**
	 * Collects the ids and titles of the shown list in the background; on the UI thread, up to 10
	 * books are queued directly and more only after a confirmation.
	 */
	class DownloadAllTask extends AsyncTask<Void, Void, Boolean>
		{
		ArrayList<Integer> bookIds;
		ArrayList<String> bookTitles;

		@Override
		protected Boolean doInBackground(Void... args)
			{
			// collect ids and titles of all books in the current list
			bookIds = new ArrayList<>();
			bookTitles = new ArrayList<>();
			try
				{
				// Any exception while reading the list is logged and gives false, so nothing is
				// queued.
				for (CloudItem item: adapter.getItems())
					{
					bookIds.add(item.getBookId());
					bookTitles.add(item.getTitle());
					}
				return true;
				}
			catch (Throwable t)
				{
				AppUtils.logDebugException("cloud downloadAll queuing", t);
				}
			return false;
			}

		@Override
		protected void onPostExecute(Boolean success)
			{
			if (success)
				{
				// For example, 10 books are queued at once, while 11 books show the dialog with
				// the count 11.
				if (bookIds.size() <= 10)
					{
					enqueueBooks();
					}
				else
					{
					confirmLargeDownload(bookIds.size());
					}
				}
			}

		private void enqueueBooks()
			{
			for (int i = 0; i < bookIds.size(); i++)
				{
				try
					{
					// A book whose uuid already exists in the device library is skipped and only
					// logged.
					if (BookDatabase.peekInstance().getBooksWithUuid(
						CloudDatabase.getInstance().getUuid(bookIds.get(i))).size() > 0)
						{
						// it is already on the device
						AppUtils.logAtLevelFormatted(14, "Cloud: enqueing book already on device: %d %s",
							bookIds.get(i), bookTitles.get(i));
						}
					else
						{
						AppUtils.logAtLevelFormatted(14, "Cloud: enqueing book %d %s", bookIds.get(i), bookTitles.get(i));
						downloader.enqueue(new DownloadRequest(bookIds.get(i), bookTitles.get(i)));
						}
					}
				catch (Throwable t)
					{
					Toast.makeText(CloudActivity.this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
					AppUtils.logDebugException("menu_download_all", t);
					// The first failure stops the loop, and the books before it stay queued.
					break;
					}
				}
			}

		public void confirmLargeDownload(int bookCount)
			{
			AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(CloudActivity.this);
			builder.setTitle(R.string.downloadAll);
			builder.setMessage(String.format(getString(R.string.downloadAllMoreThanTen), bookCount));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						// add everything to the queue
						enqueueBooks();
						}
				});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						// don't do anything
						}
				});
			try
				{
				builder.show();
				}
			catch (WindowManager.BadTokenException e)
				{
				// activity went away, ignore showing it
				}
			}
		}

	/**
	 * Reads back the adapter currently set on the list, since navigation may have replaced the one
	 * in the field, and redraws it.
	 */
	public void refreshList()
		{
		adapter = (CloudAdapter)getListAdapter();
		adapter.notifyDataSetChanged();
		}

	/**
	 * Status 0 counts as a finished download. Statuses 1, 2 and 3 show a cannot save, trial limit
	 * or no acceptable format toast, and every status redraws the list.
	 */
	public void onDownloadFinished(DownloadRequest req, int status)
		{
		downloadedAny = downloadedAny || status == 0;
		if (status == 1)
			{
			AppUtils.logAtLevelFormatted(14, "Cloud: download failed: %s", req.getTitle());
			Toast.makeText(CloudActivity.this, AppUtils.formatString(getString(R.string.cloudCannotSaveBook), req.getTitle()), Toast.LENGTH_LONG).show();
			}
		else if (status == 2)
			{
			AppUtils.logAtLevelFormatted(14, "Cloud: download limit: %s", req.getTitle());
			Toast.makeText(CloudActivity.this, getString(R.string.reachedMaxInTrialVersion), Toast.LENGTH_LONG).show();
			}
		else if (status == 3)
			{
			AppUtils.logAtLevelFormatted(14, "Cloud: download no format: %s", req.getTitle());
			Toast.makeText(CloudActivity.this, AppUtils.formatString(getString(R.string.doesNotHaveAnAcceptableFormat), req.getTitle()), Toast.LENGTH_LONG).show();
			}
		adapter.notifyDataSetChanged();
		}

	/**
	 * False before the first onResume, while the downloader doesn't exist yet.
	 */
	public boolean isBookQueued(int bookId)
		{
		return null != downloader && downloader.isQueued(bookId);
		}

	public boolean isBookDownloading(int bookId)
		{
		return null != downloader && downloader.isDownloading(bookId);
		}

	/**
	 * Only category value rows can start a search; the two search buttons filter the database by
	 * this value and then show the root list with the search summary in the header.
	 */
	public void showItemLongClickDialog(int position, final CloudItem item)
		{
		AppUtils.logAtLevelFormatted(14, "onItemLongClick: position=%d, mode=%s", position, adapter.getListType().name());
		backPressedOnce = false; // cancel "press again to disconnect" on input
		if (adapter.getListType() != CloudItemList.ListType.TYPE_CATEGORY_VALUE)
			{
			Toast.makeText(CloudActivity.this, R.string.cannotLongPressSearch, Toast.LENGTH_SHORT).show();
			}
		else
			{
			AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(CloudActivity.this);
			builder.setTitle(R.string.search);
			builder.setMessage(getString(R.string.howToSearchText));
			builder.setPositiveButton(R.string.searchMatching, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					String particularSearch = "";
					CloudDatabase.getInstance().setSearchResultsForField(item.getSubtitle(), item.getBookId(), true);
					// For example, subtitle "authors" and title "Smith" give authors:"=Smith", and
					// the Not button gives not authors:"=Smith"; this text is shown in the header
					// and offered in the search dialog.
					searchQuery = AppUtils.formatString("%s%s:\"=%s\"", particularSearch, item.getSubtitle(), item.getTitle());
					showRootLibrary();
					}
				});

			builder.setNeutralButton(R.string.searchNotMatching, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					String particularSearchNot = "not ";
					CloudDatabase.getInstance().setSearchResultsForField(item.getSubtitle(), item.getBookId(), false);
					searchQuery = AppUtils.formatString("%s%s:\"=%s\"", particularSearchNot, item.getSubtitle(), item.getTitle());
					showRootLibrary();
					}
				});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					// nothing
					}
				});

			builder.show();
			}
		}

	/**
	 * The message lists the provider name, the library path, the number of books in the database
	 * and the last update as date and time in the device's format. Any failure, such as there
	 * being no open database, shows a generic message instead.
	 */
	public void showLibraryInfoDialog()
		{
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
		builder.setTitle(R.string.cloudLibraryInformationTitle);
		try
			{
			Date lastMod = cloudApi.getLastUpdated();
			builder.setMessage(AppUtils.formatString(getString(R.string.cloudLibraryInformationMessage),
				cloudApi.getProviderName(), cloudApi.getLibraryPath(),
				CloudDatabase.getInstance().getAllBookIds().size(),
				DateFormat.getDateFormat(this).format(lastMod) + " " + DateFormat.getTimeFormat(this).format(lastMod)));
			}
		catch (Throwable t)
			{
			builder.setMessage(R.string.somethingHasGoneWrong);
			}
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int id)
				{
				// nothing
				}
			});
		try
			{
			builder.show();
			}
		catch (WindowManager.BadTokenException e)
			{
			AppUtils.logDebugException("showInfoDialog went away", e);
			}
		}

	/**
	 * Appends the message in parentheses to the provider error text; OK clears the stored
	 * connection and the local cloud folder and finishes the activity.
	 */
	public void showProviderError(String message)
		{
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
		builder.setTitle(R.string.cloudInternalError);
		builder.setMessage(getString(R.string.cloudCannotTalkToProvider) + " (" + message + ")");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
					{
					// clear the connection and the local copy
					cloudApi.clearConnectionInformation();
					CloudDatabase.closeInstance();
					CoverDbManager.closeInstance();
					FileManager.deleteTree(FileManager.getCloudFolder(CloudActivity.this));
					finish();
					}
			});
		try
			{
			builder.show();
			}
		catch (WindowManager.BadTokenException e)
			{
			AppUtils.logDebugException("showNotAuthenticatedDialog went away", e);
			}
		}

	/**
	 * The header row shows the current level's title and, during a search, its summary; tapping it
	 * opens the search dialog after a one-time help message.
	 */
	private void addListHeader()
		{
		LayoutInflater inflater = LayoutInflater.from(this);
		View header = inflater.inflate(R.layout.cloud_header, null);
		ViewTextSizer.setTextSize(header, AppSettings.getTextSize(this, 0));
		headerTitle = (TextView)header.findViewById(R.id.cloudHeaderText1);
		headerSubtitle = (TextView)header.findViewById(R.id.cloudHeaderText2);
		headerTitle.setText(R.string.cloudIndexOfCloudCalibreLibrary);

		header.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
					{
					new DontShowAgainDialog().showDontShowAgain(CloudActivity.this,
							R.string.searchHelpTitle,
							R.string.searchHelpMessage,
							"cloudSearchHelp",
							new Runnable() {
								@Override
								public void run()
									{
									SettingsDialogs.showSearchDialog(CloudActivity.this, searchQuery, searchBooksOnly, CloudActivity.this);
									} });
					}
			}
		);

		getListView().addHeaderView(header);
		}

	/**
	 * Reads the search state from CloudDatabase.getInstance(), so it must only run while a
	 * database is open.
	 */
	void updateHeader(String title)
		{
		headerSubtitle.setVisibility(View.VISIBLE);
		if (CloudDatabase.getInstance().isSearchActive())
			{
			headerSubtitle.setVisibility(View.VISIBLE);
			int count = CloudDatabase.getInstance().getSearchCount();
			// The subtitle shows the query and the hit count, with "book" or "books" chosen by
			// pluralBookLabel.
			headerSubtitle.setText(AppUtils.formatString(getString(R.string.searchHeaderLine), searchQuery, count, pluralBookLabel(CloudActivity.this, count)));
			}
		else
			{
			headerSubtitle.setVisibility(View.GONE);
			}
		headerTitle.setText(title);
		}

	/**
	 * Singular only for exactly 1; 0 and all larger counts use the plural.
	 */
	public static String pluralBookLabel(Context context, int count)
		{
		return context.getString(count == 1 ? R.string.book : R.string.books);
		}

	protected void showFolderNavigator()
		{
		progressView.setVisibility(View.GONE);
		// For the local library provider on Nougat and later, the system folder chooser is used
		// instead, and its result comes back through onActivityResult and handleFolderChosen.
		if (cloudApi.getSimpleProviderName().equals("LocalLibrary")
			&& AppUtils.isNougatOrLater())
			{
			SafHelper.startTreeChooser(this, "");
			return;
			}

		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
		builder.setTitle(R.string.cloudChooseCalibreLibrary);
		View rootLayout = LayoutInflater.from(this).inflate(R.layout.cloud_folder_navigator, null);
		builder.setView(rootLayout);
		final ListView folders = (ListView)rootLayout.findViewById(R.id.cloudFolderNavigatorListView);
		final ProgressBar progressIndicator = (ProgressBar)rootLayout.findViewById(R.id.cloudFolderNavigatorBusy);
		final TextView wheres = (TextView)rootLayout.findViewById(R.id.cloudFolderNavigatorCurrentPath);

		// Fills the dialog's list once a folder fetch finishes, or shows the provider error dialog
		// if the fetch failed.
		class FolderNavigatorListener implements FolderListener
			{
			@Override
			public void onFoldersLoaded(CloudAPI.FolderInfo[] folderEntries, String errorMessage)
				{
				if (null == folderEntries)
					{
					showProviderError(errorMessage);
					}
				else
					{
					FolderRowAdapter rows = new FolderRowAdapter(CloudActivity.this, R.layout.cloud_folder_navigator_row, folderEntries);
					folders.setAdapter(rows);

					folders.setVisibility(View.VISIBLE);
					progressIndicator.setVisibility(View.GONE);
					}
				}
			}

		final FolderNavigatorListener listener = new FolderNavigatorListener();
		// Cancel gives up: the stored connection is cleared and the activity finishes. The dialog
		// can't be dismissed any other way because it isn't cancelable.
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
					{
					cloudApi.clearConnectionInformation();
					finish();
					}
			});
		// The real listener is set in onShow, because a listener given to the builder closes the
		// dialog, while Back only has to move up one folder.
		builder.setNeutralButton(R.string.back, null);
		builder.setCancelable(false);

		final AlertDialog dialog = builder.create();
		folders.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View rowWrap, int position, long id)
					{
					try
						{
						String text = ((TextView)rowWrap.findViewById(R.id.cloudFolderRowText)).getText().toString();
						// A row whose indicator is visible, which FolderRowAdapter does for
						// entries with hasSubfolders set, is opened as the library; any other row
						// is entered and its folders are loaded.
						boolean isLeafDir = rowWrap.findViewById(R.id.cloudFolderRowCheck).getVisibility() == View.VISIBLE;

						// currentFolder is shared by the row clicks and the Back button and holds
						// the folder whose contents are listed.
						currentFolder = new File(currentFolder, text);
						if (isLeafDir)
							{
							progressView.setVisibility(View.GONE);

							String path = currentFolder.getPath();
							AppUtils.logAtLevelFormatted(14, "selected library path '%s'", path);
							new InitialConnectTask(path).execute();
							dialog.cancel();
							}
						else
							{
							folders.setVisibility(View.GONE);
							progressIndicator.setVisibility(View.VISIBLE);
							// The list stays hidden and the spinner shows until the listener
							// receives the folders.
							loadFoldersAt(currentFolder.getPath(), listener);
							wheres.setText(currentFolder.getPath());
							}
						}
					catch (Throwable t)
						{
						AppUtils.logDebugException("Cloud setOnItemClickListener", t);
						}
					}
			});

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
			@Override
			public void onShow(DialogInterface dialogInterface)
				{
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
					new View.OnClickListener()
						{
						@Override
						public void onClick(View view)
							{
							// At "/" getParentFile returns null, so Back stays at the root.
							currentFolder = currentFolder.getParentFile();
							if (null == currentFolder)
								{
								currentFolder = new File("/");
								}
							folders.setVisibility(View.GONE);
							progressIndicator.setVisibility(View.VISIBLE);
							loadFoldersAt(currentFolder.getPath(), listener);
							wheres.setText(currentFolder.getPath());
							}
						});
				}
			});

		try
			{
			AppUtils.logAtLevel(14, "Opening folder browser");
			dialog.show();
			navigatorPending = false;
			// Every opening of the navigator starts at the provider's root.
			currentFolder = new File("/");
			loadFoldersAt("/", listener);
			}
		catch (Throwable t)
			{
			AppUtils.logDebugException("startFolderNavigator", t);
			}
		}

	/**
	 * This async gets list of folders, then calls a delegate method to do whatever
	 * else is needed on the activity
	 */
	protected void loadFoldersAt(String path, FolderListener callback)
		{
		new FolderFetchTask(path, callback).execute();
		}

	/**
	 * Reload every level of the navigation stack, e.g. after a search was cleared,
	 * keeping the positions of the entries that are still present.
	 */
	private void rebuildNavigationStack()
		{
		// Walks the stack from the bottom entry at index 0 up to the top. freshItems and
		// previousItems carry the list reloaded for one level to the next, so that the child can
		// be linked to it again and the parent's position corrected.
		NavigationEntry top = navStack.peek();
		CloudItemList freshItems = null;
		CloudItemList previousItems = null;
		for (int i = 0; i < navStack.size(); i++)
			{
			NavigationEntry nav = navStack.get(i);
			CloudItemList.ListType listType = nav.getItems().getListType();
			switch (listType)
				{
				case TYPE_TOP:
					nav.setItems(CloudDatabase.getInstance().getBrowseCategories(false));
					break;

				case TYPE_FIRST_LETTER:
					freshItems = CloudDatabase.getInstance().getBooksForCategory(nav.getPath(), nav.getTitle(), 9999999);
					previousItems = nav.getItems();
					nav.setItems(freshItems);
					updateHeader(nav.getTitle());
					break;

				case TYPE_CATEGORY_VALUE:
					// Without a freshly reloaded letter list above it, the values are queried
					// directly and the position resets. Otherwise, the group whose subtitle
					// matches the row at this entry's position in the previous list is found in
					// the reloaded list, its sublist is used, and the parent's position moves to
					// that group.
					if (null == freshItems)
						{
						nav.setItems(CloudDatabase.getInstance().getBooksForCategory(nav.getPath(), nav.getTitle(), 0));
						previousItems = nav.getItems();
						nav.setPosition(0);
						}
					else if (null != previousItems)
						{
						String subtitle = previousItems.get(nav.getPosition()).getSubtitle();
						for (int j = 0; j < freshItems.size(); j++)
							{
							if (subtitle.equals(freshItems.get(j).getSubtitle()))
								{
								nav.setItems(freshItems.get(j).getOwner());
								previousItems = nav.getItems();
								navStack.get(i - 1).setPosition(j);
								break;
								}
							}
						}
					// Cleared so that the level below doesn't reuse the letter list.
					freshItems = null;
					break;

				// A book level is queried again only when no level above supplied a list; the
				// parent's position then moves to the row whose id equals this level's category
				// id.
				case TYPE_BOOK:
					if (null == freshItems)
						{
						freshItems = CloudDatabase.getInstance().getBooks(nav.getPath(), nav.getCategoryId(), sortMode, nav.getTitle());
						nav.setItems(freshItems);
						nav.setPosition(0);
						}
					if (null != previousItems)
						{
						int categoryId = nav.getCategoryId();
						for (int j = 0; j < previousItems.size(); j++)
							{
							if (categoryId == previousItems.get(j).getBookId())
								{
								navStack.get(i - 1).setPosition(j);
								break;
								}
							}
						}
					break;

				default:
					break;
				}
			updateHeader(nav.getTitle());
			}

		// Only the top entry is shown, starting at the first row.
		if (null != top.getItems())
			{
			adapter = new CloudAdapter(this, top.getItems(), CloudDatabase.getInstance(), CoverDbManager.getInstance(), cloudApi);
			setListAdapter(adapter);
			getListView().setSelection(0);
			}
		}

	@Override
	public void onSearch(String query, boolean booksOnly)
		{
		// An empty query clears an active search and reloads every level; any failure finishes the
		// activity.
		if (query.length() == 0)
			{
			// an empty query clears the current search
			try
				{
				CloudDatabase db = CloudDatabase.getInstance();
				if (db.isSearchActive())
					{
					db.clearSearchResults();
					rebuildNavigationStack();
					}
				}
			catch (Throwable t)
				{
				AppUtils.logDebugException("Cloud performSearch", t);
				Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
				finish();
				}
			}
		else
			{
			searchQuery = query;
			searchBooksOnly = booksOnly;
			// The search runs on the lowercased query, while the text as typed is kept for the
			// header.
			SearchTask.start(this, query.toLowerCase(), booksOnly);
			}
		}

	/**
	 * Receives either the folders with a null message, or null with the error message.
	 */
	public interface FolderListener
		{
		void onFoldersLoaded(CloudAPI.FolderInfo[] folderEntries, String errorMessage);
		}

	public class FolderRowAdapter extends ArrayAdapter<CloudAPI.FolderInfo>
		{
		public FolderRowAdapter(Context context, int resId, CloudAPI.FolderInfo[] subfolders)
			{
			super(context, resId, subfolders);
			}

		/**
		 * The indicator is set to VISIBLE for entries with subfolders and to INVISIBLE otherwise,
		 * and the navigator reads that visibility back when a row is clicked.
		 */
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
			{
			LayoutInflater inflater = LayoutInflater.from(CloudActivity.this);
			View row = inflater.inflate(R.layout.cloud_folder_navigator_row, null);
			CloudAPI.FolderInfo folder = getItem(position);

			TextView namePlace = (TextView)row.findViewById(R.id.cloudFolderRowText);
			View forwardIndicator = row.findViewById(R.id.cloudFolderRowCheck);
			namePlace.setText(folder.name);

			if (folder.hasSubfolders)
				{
				forwardIndicator.setVisibility(View.VISIBLE);
				}
			else
				{
				forwardIndicator.setVisibility(View.INVISIBLE);
				}
			return row;
			}
		}

	/**
	 * Shows the provider's sign-in page in the layout's WebView and waits for a redirect to the
	 * provider's redirect URI, which is passed to AuthFinishTask. Cookies are removed first so
	 * that no earlier session signs in automatically.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void startLogin()
		{
		try
			{
			AppUtils.logAtLevelFormatted(14, "Starting login sequence %s", cloudApi.getClass().getName());

			final WebView webview = (WebView)findViewById(R.id.cloudLoginWebview);
			WebSettings settings = webview.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setUserAgentString("Mozilla/5.0 Google");
			// removeAllCookies with a callback exists from Lollipop on; older versions only have
			// removeAllCookie.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
				CookieManager.getInstance().removeAllCookies(null);
				}
			else
				{
				CookieManager.getInstance().removeAllCookie();
				}

			webview.setWebViewClient(new WebViewClient()
				{
				// Set once the redirect is caught, so that onPageFinished doesn't show the view
				// again afterwards.
				boolean redirectHandled = false;

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
					{
					// Everything from the first '=' is cut from the logged URL, so parameter
					// values don't reach the log.
					AppUtils.logAtLevelFormatted(14, "shouldOverrideUrlLoading %s %b", url.replaceAll("=.*$", ""), redirectHandled);
					if (url.startsWith(cloudApi.getRedirectUri()))
						{
						new AuthFinishTask(url).execute();
						webview.setVisibility(View.GONE);
						redirectHandled = true;

						providerInitialized = true;
						reloadPending = true;
						loginInProgress = false;
						// Returning true keeps the WebView from loading the redirect URL itself.
						return true;
						}
					return false;
					}

				@Override
				public void onPageFinished(WebView view, String url)
					{
					AppUtils.logAtLevelFormatted(14, "onPageFinished %s %b", url.replaceAll("=.*$", ""), redirectHandled);
					// The view stays hidden until a provider page has finished loading, and stays
					// hidden once a redirect has been seen.
					if (!redirectHandled && !url.startsWith(cloudApi.getRedirectUri()))
						{
						webview.setVisibility(View.VISIBLE);
						}
					}
				});

			webview.loadUrl(cloudApi.getAuthenticationUri());
			// Set after loadUrl; onResume checks it before offering the login again.
			loginInProgress = true;
			}
		catch (Throwable t)
			{
			AppUtils.logDebugException("loginToProvider", t);
			}
		}

	/**
	 * Completes authentication with the redirect URL off the UI thread, then calls
	 * onAuthenticationFinished on the UI thread whatever the result.
	 */
	private class AuthFinishTask extends AsyncTask<Void, Void, Boolean>
		{
		private String redirectUrl;

		public AuthFinishTask(String url)
			{
			redirectUrl = url;
			}

		@Override
		protected Boolean doInBackground(Void... params)
			{
			try
				{
				cloudApi.finishAuthentication(redirectUrl);
				}
			catch (Throwable t)
				{
				AppUtils.logDebugException("Auth step 2", t);
				return false;
				}
			return true;
			}

		@Override
		protected void onPostExecute(Boolean result)
			{
			onAuthenticationFinished();
			}
		}

	/**
	 * Lets the user choose which categories to show at the top level, then shows the library again.
	 */
	public class CategoryChooserCallback implements ItemSelectorDialog.SelectionCallback
		{
		/**
		 * Offers every category from getBrowseCategories(true), keyed by subtitle with the title
		 * as label, and pre-checks the saved selection.
		 */
		@Override
		public void collectOptions(ArrayList<String> shouldCheck, ArrayList<String> canCheck, LinkedHashMap<String, String> allItems)
			{
			for (CloudItem item: CloudDatabase.getInstance().getBrowseCategories(true))
				{
				allItems.put(item.getSubtitle(), item.getTitle());
				}

			shouldCheck.addAll(AppSettings.getCloudSelectedTopLevelItems(CloudActivity.this));
			canCheck.addAll(AppSettings.getCloudAllTopLevelItems(CloudActivity.this));
			}

		@Override
		public void applySelection(ArrayList<String> newSelection, ArrayList<String> newPossible, ArrayList<String> newAllItems)
			{
			// Both lists are saved before the root is rebuilt, so the new root list reflects the
			// new selection.
			AppSettings.setCloudAllTopLevelItems(CloudActivity.this, newAllItems);
			AppSettings.setCloudSelectedTopLevelItems(CloudActivity.this, newSelection);
			showRootLibrary();
			}
		}
	}
