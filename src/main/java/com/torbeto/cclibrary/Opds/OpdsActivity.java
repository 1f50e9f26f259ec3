/*
 * Browses the feeds of a content server and lets the user download books from them.
 * setServerAndConnect stores an address and port, and ConnectTask checks authentication on a
 * background thread; on success it creates a DownloadQueue and starts a FeedParser for the root
 * feed. navStack records the path taken: each OpdsEntry2 holds a feed URL, header text and scroll
 * position, so back navigation can reload the entry below and restore where the list was. Books
 * are opened in OpdsBookDetails or queued, and rows are marked as results come back. On a
 * configuration change, SavedState hands the stack, connection details, list data and queue to the
 * new instance, and onDestroy leaves the cover cache and connection alone.
 */
package com.torbeto.cclibrary.Opds;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.Analytics;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CsHelpConnection;
import com.torbeto.cclibrary.ThemedListActivity;
import com.torbeto.cclibrary.ViewTextSizer;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.PasswordStore;
import com.torbeto.cclibrary.LocalData.PreferencesContentServer;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.Collation;
import com.torbeto.cclibrary.calibre.ServerFinderTask;

import java.net.URLEncoder;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog layouts here are inflated with a null parent, which is what the suppressed lint check
 * reports.
 */
@SuppressLint("InflateParams")
public class OpdsActivity extends ThemedListActivity {
    /**
     * Null until a connection is checked, and set to null again by runPendingSession or by a
     * failed ConnectTask, so callers of getContentServerClient must allow for null.
     */
    private ServerConnection contentServerClient;

    private TextView headerText;
    /**
     * Chooses which help dialog appears when the server cannot be reached: the fixed-address help
     * when true, the dynamic-address help when false.
     */
    private boolean fixedAddress;
    private String serverAddress;
    private int serverPort;
    /**
     * The bottom entry is the index: its URL is null after a fresh connect, or a library feed URL
     * after a library is picked. The top entry is the feed on screen. search() and
     * onPrepareOptionsMenu read the bottom and the size of this stack.
     */
    private Stack<OpdsEntry2> navStack;
    /**
     * Holds "OK", "FAIL" or any other text the server check returned. Anything else is shown to
     * the user. It is written from worker threads in onResume and ConnectTask.
     */
    String serverStatus;
    /**
     * Obtained from CoverDatabase.getInstance() in both the restore and the fresh-start path, and
     * exposed through getCoverCache.
     */
    private CoverDatabase serverSession;
    /**
     * Set by a successful download here or a download result from the details screen; finish turns
     * it into RESULT_FIRST_USER.
     */
    private boolean downloadedAny;
    /**
     * Set when a list font size preference changes; the adapter is rebuilt on the next
     * onActivityResult so rows pick up the new size.
     */
    private boolean layoutChanged;
    /**
     * Null until onCreateOptionsMenu runs, which is why setNavigationState and showProgress check
     * it.
     */
    private Menu optionsMenu;
    /**
     * Sorted by display name; the submenu item with id i stands for element i - 1 of this list.
     */
    ArrayList<LibraryEntry> libraries;
    /**
     * These three are set together by setNavigationState. DownloadAllTask builds its request URL
     * from category and libraryId.
     */
    private boolean downloadAllEnabled;
    private String category;
    private String libraryId;
    /**
     * Static, so it is shared by every instance and survives a configuration change; set or
     * cleared by setLibraries.
     */
    public static String currentLibrary;
    /**
     * The "library_map" object from the server: keys are library ids and values are display names.
     */
    private JSONObject libraryMap;
    private ProgressBar progressSpinner;
    /**
     * Reset to empty in each onCreate and prefilled into the search box.
     */
    private String searchText;
    private DownloadQueue downloadQueue;
    private ImageButton scrollUpButton;
    private ImageButton scrollDownButton;
    /**
     * Takes priority over downloadedAny when finish picks the result code.
     */
    private boolean fontSizeChanged;
    /**
     * First back tap at the root only arms this flag; a list item click disarms it.
     */
    private boolean backPressedOnce;
    private Toast exitToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        // Unregistered in onDestroy, so the listener does not outlive this instance.
        AppSettings.registerPreferenceListener(this, preferenceListener);
        // navStack and progressSpinner are still null here, so this only clears the download-all
        // flag and the stored category and library id.
        setNavigationState(false, null, null);
        setContentView(R.layout.activity_opds);
        initHeader();
        // A long click queues a book directly through queueBook, bypassing the download-or-show
        // dialog.
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(new ItemLongClickListener());

        // attempt to recover state after orientation change
        SavedState savedState = (SavedState)getLastNonConfigurationInstance();
        // A non-null value means this instance was recreated by a configuration change and can
        // reuse the previous browsing state.
        if(savedState != null) {
            navStack = savedState.navStack;
            serverAddress = savedState.serverAddress;
            serverPort = savedState.serverPort;
            fixedAddress = savedState.fixedAddress;

            // could be that state was saved but CS was shut down
            if(navStack!=null && serverAddress!=null) {
                // A new client is built from the saved address and port; the previous instance's
                // client is not carried over.
                contentServerClient = new ServerConnection(ServerConnection.buildBaseUrl(serverAddress, serverPort));
                OpdsDataManager st = savedState.dataManager;
                // The retained list data is rebound to this activity before a new adapter wraps
                // it.
                st.setActivity(this);
                serverSession = CoverDatabase.getInstance();
                downloadQueue = savedState.downloadQueue;
                // The retained queue may still be downloading, so it is pointed at this activity
                // to report results here.
                if(downloadQueue != null) downloadQueue.setActivity(this);
                OpdsAdapter adapter = new OpdsAdapter(this, st);
                // The header is restored from the entry currently on top of the stack.
                setHeaderText(navStack.peek().getHeaderText());
                setListAdapter(adapter);
                // Called now that navStack exists, so the header text is applied again, and
                // download-all stays off until a feed sets it.
                setNavigationState(false, null, null);
            } else {
                // Nulling it sends the code into the fresh-start branch below.
                savedState = null;
            }
        }

        // we may have to connect from new
        if(savedState==null) {
            serverSession = CoverDatabase.getInstance();
            setListAdapter(new OpdsAdapter(this, null));
            navStack = new Stack<OpdsEntry2>();
            // The root entry has a null URL, matching the null URL of the FeedParser started after
            // a successful connect. runPendingSession is called next to close any client left from
            // a previous connection.
            navStack.push(new OpdsEntry2(null, getString(R.string.indexOfContentServer), 0, 0));

            // there may be previous state to shut down
            runPendingSession();

            // Starts looking for a server to connect to.
            ServerFinderTask.attach(this).start();
        }

        searchText = "";
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialise scroll buttons
        scrollUpButton = (ImageButton) findViewById(R.id.opdsScrollUpButton);
        scrollDownButton = (ImageButton) findViewById(R.id.opdsScrollDownButton);
        scrollUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls up by one full list height; the down button scrolls by the same amount
                // the other way.
                getListView().smoothScrollBy(-getListView().getHeight(), 0);
            }
        });
        scrollDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListView().smoothScrollBy(getListView().getHeight(), 0);
            }
        });
        // Applies the current page-button setting; the preference listener calls this again when
        // the setting changes.
        updateScrollButtons();
    }

    /**
     * Shows or hides both scroll buttons together, following the showPageButtons setting.
     */
    private void updateScrollButtons() {
        if(!AppSettings.showPageButtons(this)) {
            scrollUpButton.setVisibility(View.GONE);
            scrollDownButton.setVisibility(View.GONE);
        } else {
            scrollUpButton.setVisibility(View.VISIBLE);
            scrollDownButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shuts the current client down on a daemon thread so the UI thread does not wait on the
     * network. The field is nulled at once, while the thread keeps its own local reference, so
     * later code sees no connection. A daemon thread does not keep the process alive.
     */
    private void runPendingSession() {
        if(contentServerClient != null) {
            final ServerConnection client = contentServerClient;
            final Runnable closeSession = new Runnable() {
                public void run() {
                    client.shutdown();
                }
            };
            final Thread closeSessionThread = new Thread(closeSession);
            closeSessionThread.setDaemon(true);
            closeSessionThread.start();
            contentServerClient = null;
        }
    }

    @Override
    protected void onDestroy() {
        AppSettings.unregisterPreferenceListener(this, preferenceListener);
        // The cover cache and the connection are kept for the activity that a configuration
        // change creates.
        if(!isChangingConfigurations()) {
            // Only on a real exit are the cover cache deleted and the connection closed.
            CoverDatabase.closeAndDelete();
            runPendingSession();
        }
        super.onDestroy();
    }

    /**
     * Gives the rest of the OPDS code access to the cover cache.
     */
    public CoverDatabase getCoverCache() {
        return serverSession;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Any item tap disarms the two-tap exit at the root.
        backPressedOnce = false;
        final OpdsEntry item = (OpdsEntry)l.getItemAtPosition(position);
        // A null item returns before anything is saved or pushed.
        if(item==null) return;

        final String headerText = item.getSubtitle();

        // save first position to re-apply after user presses back
        int pos = l.getFirstVisiblePosition();
        // getChildAt(0) is the first visible row; its top is zero or negative when that row is
        // partly scrolled off, which gives the pixel offset to restore.
        View firstItem = l.getChildAt(0);
        int y = firstItem==null ? 0 : firstItem.getTop();
        // Stored on the entry being left, before a new one is pushed, so onBackPressed can reopen
        // the list at the same place.
        navStack.peek().setFirstVisiblePosition(pos);
        navStack.peek().setScrollOffset(y);

        // Entry type 0 pushes a nav entry and loads the url from getHref(), with getSubtitle() as
        // header text. 1 is a book, and any other value is ignored.
        switch(item.getEntryType()) {
            case 0:  // category
                final String url = item.getHref();
                // Pushed before loading so the header and the back path already refer to the new
                // feed while it loads.
                navStack.push(new OpdsEntry2(url, headerText, 0, 0));
                setHeaderText(headerText);
                loadUrl(url, FeedParser.LoadMode.REPLACE);
                break;
            case 1:
                onBookSelected(item, position);
                break;
            default:
                break;

        }
    }

    /**
     * Needs a live client. The list position is passed along so the details screen can report it
     * back under request code 101, where onActivityResult uses it to mark the row.
     */
    private void openBookDetails(OpdsEntry item, int position) {
        // With no client the server URL is not read at all, and an internal error toast is shown
        // instead.
        final String server = contentServerClient==null ? null : ServerConnection.getServerUrl();
        if(server==null) {
            Toast.makeText(this, R.string.internalOpdsError, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, OpdsBookDetails.class);
            intent.putExtra("com.torbeto.cclibrary.csUrl", server);
            intent.putExtra("com.torbeto.cclibrary.csLastPosition", position);
            intent.putExtra("com.torbeto.cclibrary.bookUuid", item.getKey());
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Lifecycle override.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Lifecycle override. Check Content Server is still running.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // check WiFi is up
        if(serverAddress!=null) {
            AppUtils.logAtLevel(10, "OPDS reconnect");
            // When mobile data is not allowed and Wi-Fi is down, the user is told the connection
            // is gone without contacting the server.
            if(!AppSettings.getAllow3g(this) && ! AppUtils.isWifiConnected()) {
                showNoLongerConnected();
                return;
            }
            // check connection
            contentServerClient = new ServerConnection(ServerConnection.buildBaseUrl(serverAddress, serverPort));

            // The authentication check runs on a worker thread; any throwable there is recorded as
            // "FAIL".
            Thread onResumeAuthenticate = new Thread(new Runnable() {
                public void run() {
                    try {
                        serverStatus = contentServerClient.checkAuthentication();
                    } catch (Throwable e) {
                        serverStatus = "FAIL";
                    }
                }
            });
            onResumeAuthenticate.start();
            try {
                // The UI thread waits at most four seconds. A thread still running after that is
                // interrupted and the check counts as failed.
                onResumeAuthenticate.join(4000L);
                if(onResumeAuthenticate.isAlive()) {
                    onResumeAuthenticate.interrupt();
                    AppUtils.log("OPDS failed to verify connection in 4 seconds");
                    serverStatus="FAIL";
                }
            } catch (Throwable ex) {
                serverStatus="FAIL";
            }
            // Any status other than "OK" opens the dialog that offers to close this screen.
            if(!serverStatus.equals("OK")) showNoLongerConnected();
        }
    }

    @Override
    public void onBackPressed() {
        // Above the root, the top entry is popped and the new top feed is reloaded at its saved
        // first position and offset.
        if(navStack.size()>1) {
            navStack.pop();
            OpdsEntry2 e = navStack.peek();
            setHeaderText(e.getHeaderText());
            new FeedParser(this, e.getUrl(), e.getFirstVisiblePosition(), e.getScrollOffset()).execute();
        } else {
            // At the root, the first tap only shows a toast; a second tap, with no item click in
            // between, closes the activity.
            if(!backPressedOnce) {
                exitToast = Toast.makeText(this, R.string.tapBackAgainToDisconnect, Toast.LENGTH_SHORT);
                exitToast.show();
                backPressedOnce = true;
            } else {
                if(exitToast!=null) {
                    exitToast.cancel();
                    exitToast = null;
                }
                backPressedOnce = false;
                // The base back handling ends in finish, which can still stop the exit while
                // downloads are busy.
                super.onBackPressed();
            }
        }
    }

    @Override
    public void finish() {
        // A busy queue turns finish into a confirmation dialog. Its disconnect button cancels the
        // queue and calls finish again.
        if(downloadQueue!=null && downloadQueue.isBusy()) {
            showDisconnectConfirm();
            return;
        }
        // Result priority: a font size change gives RESULT_FIRST_USER + 1, otherwise any download
        // gives RESULT_FIRST_USER, otherwise RESULT_OK.
        if(fontSizeChanged) {
            setResult(RESULT_FIRST_USER + 1);
        } else if(downloadedAny) {
            setResult(RESULT_FIRST_USER);
        } else {
            setResult(RESULT_OK);
        }
        // Pending downloads are cancelled before the activity ends.
        if(downloadQueue!=null) downloadQueue.cancelAll();
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Runs for any request code, including the settings screen (102). The new adapter wraps
        // the same entries so rows are built again at the new text size.
        if(layoutChanged) {
            setListAdapter(new OpdsAdapter(this, ((OpdsAdapter)getListAdapter()).getEntries()));
            layoutChanged = false;
        }
        if(requestCode == 101) {
            // The details screen gets the tapped list position as csLastPosition and hands back
            // RESULT_FIRST_USER + that position after a download; that row is marked. A canceled
            // result marks nothing.
            downloadedAny = downloadedAny || resultCode >= RESULT_FIRST_USER;
            // RESULT_FIRST_USER is 1, so a result of 8 marks list position 7, the position
            // onListItemClick passed in as csLastPosition.
            if(resultCode >= RESULT_FIRST_USER) {
                try {
                    ((OpdsEntry)getListView().getItemAtPosition(resultCode - RESULT_FIRST_USER)).setSelected(true);
                    ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
                } catch (Throwable t) {
                    // okay, just won't be marked list
                }
            }
        }
    }

    /**
     * Lifecycle override. Save state to survive orientation change
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands references to the live state to the instance created by the configuration change;
        // onCreate picks them up.
        return new SavedState(this);
    }

    /**
     * Entry point for connecting: the address, port and fixed flag are stored first because
     * ConnectTask, onResume and SavedState all read them.
     */
    public void setServerAndConnect(String serverAddress, int serverPort, boolean fixedAddress) {
        Analytics.trackEventWithLabel("Connection", "Connect Content Server", "CS Connect");

        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.fixedAddress = fixedAddress;
        connectToServer();
    }

    /**
     * Called when Content Server check in onResume fails
     */
    public void showNoLongerConnected() {
        // Closes this screen from the dialog button. If the dialog cannot be shown, finish is
        // called directly.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(OpdsActivity.this);
        builder.setTitle(R.string.contentServerCannotReconnectTitle);
        builder.setMessage(R.string.contentServerCannotReconnectMessage);
        builder.setPositiveButton(R.string.closeContentServer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    finish();
                } catch (Throwable ex) {
                    AppUtils.log("ContentServer: ShowNoLongerConnected cannot finish activity");
                }
            }
        });
        try {
            builder.show();
        } catch (Throwable ex) {
            try {
                finish();
            } catch (Throwable ex2) {
                // bail
            }
        }
    }


    /**
     * A null base URL cannot be connected to, so the fixed-address help is shown whichever kind of
     * address was given; only the log line depends on fixedAddress.
     */
    private void connectToServer() {
        final String url = ServerConnection.buildBaseUrl(serverAddress, serverPort);
        if(url==null) {
            if(!fixedAddress) AppUtils.logAtLevel(10, "ContentServer: URK. Cannot convert dynamic address to URL");
            showFixedAddressHelp();
        } else {
            new ConnectTask().execute();
        }
    }

    /**
     * Shows the dynamic-address connection help. OK and Help both close this screen; Help also
     * opens CsHelpConnection, while FAQ opens a browser and stays here.
     */
    private void dismissStartupWarningDialog() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
        builder.setView(LayoutInflater.from(this).inflate(R.layout.cs_how_to_connect_dialog_dynamic_address, null));
        builder.setTitle(R.string.csHowToConnectTitle1);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(OpdsActivity.this, CsHelpConnection.class));
                finish();
            }
        });
        builder.setNeutralButton(R.string.faq, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // If no app can open the FAQ page, a toast is shown and the dialog's action goes
                // no further.
                final Uri uriUrl = Uri.parse("http://faq.example/index.php?solution_id=1006");
                final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                try {
                    startActivity(launchBrowser);
                } catch (Throwable t) {
                    Toast.makeText(OpdsActivity.this, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
            }
        });
        try {
            builder.show();
        } catch (WindowManager.BadTokenException ex) {
            // no Window e.g. because activity has closed,
        }
    }

    /**
     * Same three-button help as the dynamic-address dialog, but with the fixed-address layout and
     * title; connectToServer also uses it when the URL cannot be built.
     */
    public void showFixedAddressHelp() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
        builder.setView(LayoutInflater.from(this).inflate(R.layout.cs_how_to_connect_dialog_fixed_address, null));
        builder.setTitle(R.string.csHowToConnectTitle2);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(OpdsActivity.this, CsHelpConnection.class));
                finish();
            }
        });
        builder.setNeutralButton(R.string.faq, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                final Uri uriUrl = Uri.parse("http://faq.example/index.php?solution_id=1006");
                final Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                try {
                    startActivity(launchBrowser);
                } catch (Throwable t) {
                    Toast.makeText(OpdsActivity.this, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
            }
        });
        try {
            builder.show();
        } catch (WindowManager.BadTokenException ex) {
            // no Window e.g. because activity has closed,
        }
    }

    /**
     * checkConnection runs on a background thread and turns serverStatus into one of four codes;
     * handleConnectResult acts on that code on the UI thread.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Integer> {
        /**
         * These are final ints initialised with literals, which makes them constants that can
         * serve as case labels below.
         */
        private final int statusOk = 1;
        private final int statusNoCs = 2;
        private final int statusMustAuth = 3;
        private final int statusErrorMessage = 4;

        @Override
        protected Integer doInBackground(Void... params) {
            return checkConnection(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleConnectResult(result);
        }

        protected Integer checkConnection(Void... params) {
            // Replaces the client field from the background thread; every failure path below shuts
            // it down and sets it to null again.
            contentServerClient = new ServerConnection(ServerConnection.buildBaseUrl(serverAddress, serverPort));
            try {
                serverStatus = contentServerClient.checkAuthentication();
            } catch (Throwable e) {
                AppUtils.logDebugException("Exception in OnContentServerFound: probably connection failed because CS not running", e);
                if(contentServerClient != null) {
                    contentServerClient.shutdown();
                }
                contentServerClient = null;
                return statusNoCs;
            }
            // A "FAIL" status leads to the password dialog; "OK" succeeds, and any other text is
            // kept in serverStatus for the error dialog.
            if (serverStatus.equals("FAIL")) {
                // couldn't connect.
                AppUtils.logAtLevel(10, "OPDS: authentication failure");
                if(contentServerClient != null) {
                    contentServerClient.shutdown();
                }
                contentServerClient = null;
                return statusMustAuth;
            }
            if (serverStatus.equals("OK")) {
                return statusOk;
            }
            // unable to authenticate for some reason.
            AppUtils.logAtLevel(10, "OPDS: general connection failure: " + serverStatus);
            if(contentServerClient != null) {
                contentServerClient.shutdown();
            }
            contentServerClient = null;
            return statusErrorMessage;
        }

        protected void handleConnectResult(Integer connectResult) {
            // Hides the progress spinner and disables download-all before any dialog or new feed.
            setNavigationState(false, null, null);
            // connectResult can be
            //        A. Can't connect at all
            //        B. Unauthorized
            //        C. Unable to authorise for some reason
            //        D. Successful authorisation
            switch(connectResult) {
                case statusOk:
                    AppSettings.incrementContentServerConnectionCount(OpdsActivity.this);
                    // The equality test means the suggestion appears only on the connection that
                    // brings the count to exactly 5, and only if no wireless device connection has
                    // been counted.
                    if (AppSettings.getContentServerConnectionCount(OpdsActivity.this) == 5 &&
                            AppSettings.getWirelessDeviceConnectionCount(OpdsActivity.this) == 0) {
                        showWirelessSuggestion();
                    }
                    // clear any pending downloads from a previous connection
                    if(downloadQueue != null) {
                        downloadQueue.cancelAll();
                    }
                    // A new queue is bound to this activity for the new connection.
                    downloadQueue = new DownloadQueue(OpdsActivity.this);
                    // Loads the root feed with a null URL, matching the root entry on the
                    // navigation stack.
                    new FeedParser(OpdsActivity.this, null, 0, 0).execute();
                    break;
                case statusNoCs:
                    // Error connecting
                    AppUtils.logAtLevel(10, "OPDS: onPostExecute: status NO_CS");
                    if(fixedAddress) {
                        showFixedAddressHelp();
                    } else {
                        dismissStartupWarningDialog();
                    }
                    break;
                case statusMustAuth:
                    AppUtils.logAtLevel(10, "OPDS: onPostExecute: status MUST_AUTH");
                    // Titled with the server URL. Its reconnect button saves the credentials and
                    // runs connectToServer again.
                    showPasswordDialog(ServerConnection.getServerUrl());
                    break;
                case statusErrorMessage:
                    AppUtils.logAtLevel(10, "OPDS: onPostExecute: status ERROR_MESSAGE");
                    showConnectionError();
            }
        }

        /**
         * Informational only: OK just dismisses it.
         */
        void showWirelessSuggestion() {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(OpdsActivity.this);
            builder.setTitle(R.string.suggestWirelessDeviceConnectTitle);
            builder.setMessage(R.string.suggestWirelessDeviceConnect);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            try {
                builder.show();
            } catch (WindowManager.BadTokenException ex) {
                // no Window e.g. because activity has closed,
            }
        }

        /**
         * The raw status text from the server check is appended to the message, and OK closes this
         * screen.
         */
        void showConnectionError() {
            AppUtils.logAtLevelFormatted(10, "OPDS: Showing error message to user: %s", serverStatus);
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(OpdsActivity.this);
            builder.setTitle(R.string.csConnectionErrorTitle);
            builder.setMessage(getString(R.string.csConnectionErrorMessage) + serverStatus);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            try {
                builder.show();
            } catch (WindowManager.BadTokenException ex) {
                // no Window e.g. because activity has closed,
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search button menu is inflated first and the main menu after it; the menu is kept so
        // download-all can be enabled or disabled later.
        getMenuInflater().inflate(R.menu.search_button, menu);
        getMenuInflater().inflate(R.menu.opds_main, menu);
        optionsMenu = menu;
        return true;
    }

    @SuppressLint("AlwaysShowAction")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Disconnect is visible every time; only its placement follows the disconnectOffActionBar
        // setting.
        MenuItem disconnectItem = menu.findItem(R.id.menu_disconnect);
        disconnectItem.setVisible(true);

        // set the final option of this menu either as an action on the action bar
        // or as an ordinary item in the overflow if the setting has been selected
        if(!AppSettings.disconnectOffActionBar(this)) {
            disconnectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            disconnectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        // process library menu if we're at index level
        MenuItem libraries = menu.findItem(R.id.menu_change_calibre_library);
        // The library menu is hidden unless a current library is known and the map holds more than
        // one library.
        if(currentLibrary==null || libraryMap==null || libraryMap.length()<=1) {
            libraries.setVisible(false);
        } else {
            libraries.setVisible(true);
            // The item is enabled only at the root level (stack size 1), and its submenu is
            // rebuilt only then.
            AppUtils.setMenuItemEnabledThemed(libraries, navStack.size()==1);
            if(navStack.size()==1) {
                try {
                    // Assigns the field; the local name libraries here is the menu item.
                    this.libraries = new ArrayList<>();
                    Iterator keys = libraryMap.keys();
                    while(keys.hasNext()) {
                        String key = (String)keys.next();
                        this.libraries.add(new LibraryEntry(key, (String)libraryMap.getString(key)));
                    }
                    // Sorted with the shared collator so display names appear in locale-aware
                    // order.
                    Collections.sort(this.libraries, new LibraryComparator());

                    SubMenu subMenu = libraries.getSubMenu();
                    subMenu.clear();
                    // Ids start at 1 so onOptionsItemSelected can index the list with id - 1. For
                    // three sorted libraries A, B, C, the ids are 1, 2, 3, and picking id 2 reads
                    // element 1, which is B.
                    int i=1;
                    int selected = 0;
                    // A shared group lets setGroupCheckable make the library items mutually
                    // exclusive.
                    final int group = 33;
                    for(LibraryEntry l: this.libraries) {
                        subMenu.add(group, i, i, l.name);
                        // If no key matches currentLibrary, selected stays 0. No item has that id,
                        // so findItem returns null and the catch below logs the failure.
                        if(l.key.equals(currentLibrary)) selected = i;
                        i++;
                    }
                    subMenu.setGroupCheckable(group, true, true);
                    MenuItem selItem = subMenu.findItem(selected);
                    selItem.setChecked(true);
                    // At the root the header shows the checked library's name.
                    setHeaderText((String) selItem.getTitle());
                } catch(Throwable t) {
                    AppUtils.logDebugException("processing available libraries", t);
                }
            }
        }

        // Applies the download-all state last set by setNavigationState or showProgress.
        AppUtils.setMenuItemEnabledThemed(optionsMenu.findItem(R.id.menu_download_all), downloadAllEnabled);

        return true;
    }

    /**
     * Raw Comparator; both arguments are cast to LibraryEntry and compared by display name with
     * the collator from Collation.
     */
    class LibraryComparator implements Comparator {
        private RuleBasedCollator collator = Collation.getCollator();

        @Override
        public int compare(Object l, Object r) {
            return compareLibraries((LibraryEntry)l, (LibraryEntry)r);
        }

        public int compareLibraries(LibraryEntry e1, LibraryEntry e2) {
            return collator.compare(e1.name, e2.name);
        }
    }

    /**
     * Pairs a library id from the library map with its display name.
     */
    class LibraryEntry {
        String key;
        String name;
        LibraryEntry(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Resource ids are far above 1000, so only the library submenu items (ids 1 to n) take
        // this branch.
        if(id < 1000) {
            String key = libraries.get(id - 1).key;
            try {
                // The id is URL-encoded; if encoding fails, the raw key is used.
                key = URLEncoder.encode(key, "utf-8");
            } catch (Throwable ignored) {
                // see how it goes with rubbish string
            }
            String url = "opds?library_id=" + key;
            // Picking a library discards the whole stack. The new root entry carries the library
            // URL, which search() later reads its library_id from.
            navStack = new Stack<OpdsEntry2>();
            OpdsEntry2 initialEntry = new OpdsEntry2(url, getString(R.string.indexOfContentServer), 0, 0);
            navStack.push(initialEntry);
            loadUrl(url, FeedParser.LoadMode.REPLACE);
        } else if(id == R.id.menu_search) {
            showSearchDialog();
        } else if(id == R.id.menu_disconnect) {
            finish();
        } else if(id == R.id.menu_download_all) {
            // Download-all starts only while a feed has enabled it.
            if(downloadAllEnabled) {
                new DownloadAllTask().execute();
            }
        } else if(id == R.id.menu_settings) {
            // Request code 102 has no branch of its own in onActivityResult; only the
            // layoutChanged rebuild applies on return.
            startActivityForResult(new Intent(this, PreferencesContentServer.class), 102);
        } else if(id == R.id.menu_reset_download_dialog) {
            // Clears the skip setting so the download-or-show dialog appears again on book taps.
            AppSettings.setCsDontShowDownloadOption(this, false);
        } else if (id == android.R.id.home) {
            // The action bar home button acts like back, so it pops one level or arms the two-tap
            // exit.
            onBackPressed();
        }

        return true;
    }

    /**
     * Shows progress, fetches the uuid and title of every book in the current category on a
     * background thread, then queues them on the UI thread, asking first when there are more than
     * ten.
     */
    class DownloadAllTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Parallel arrays from the response: index i in both refers to the same book.
         */
        JSONArray uuids;
        JSONArray titles;

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            return fetchMetadata(unused);
        }

        protected Boolean fetchMetadata(Void... unused) {
            // note we are running on the background thread
            try {
                String server = ServerConnection.getServerUrl();
                // A trailing slash is removed so the path below joins with a single slash.
                if(server.endsWith("/")) server = server.substring(0, server.length()-1);
                String library = "";
                // The current library id, when known, is appended as an extra path segment after
                // the two hex segments.
                if(currentLibrary!=null) library = "/" + currentLibrary;
                final String url;
                // The "calibre-all:" category is requested as the hex of "allbooks" and "a" ("a"
                // becomes "61"); other categories use the hex of category and libraryId. The large
                // num asks for every book at once. A null category throws here and the task
                // reports failure.
                if(category.equals("calibre-all:")) {
                    url = AppUtils.formatString("%s/ajax/books_in/%s/%s%s?num=1000000&offset=0&get_additional_fields=uuid,title",
                            server, toHex("allbooks"), toHex("a"), library);
                } else {
                    url = AppUtils.formatString("%s/ajax/books_in/%s/%s%s?num=1000000&offset=0&get_additional_fields=uuid,title",
                            server, toHex(category), toHex(libraryId), library);
                }
                String json = getContentServerClient().openUrlAsString(url);
                JSONObject o = new JSONObject(json);
                uuids = o.getJSONObject("additional_fields").getJSONArray("uuid");
                titles = o.getJSONObject("additional_fields").getJSONArray("title");
                AppUtils.logAtLevelFormatted(9, "OPDS: retrieved metadata for download all: %d books", uuids.length());
                return true;
            } catch (Throwable ex) {
                AppUtils.logDebugException("probably problem getting info from server", ex);
            }
            return false;
        }

        protected void onPostExecute(Boolean success) {
            // note we are running on the main thread
            onMetadataFetched(success);
        }

        protected void onMetadataFetched(Boolean success) {
            setProgressVisible(false);
            if(success) {
                // Ten books or fewer are queued at once; eleven or more need confirmation, with
                // the count shown.
                if(uuids.length() <= 10) {
                    enqueueAll();
                } else {
                    confirmLargeDownload(uuids.length());
                }
            }
        }

        private void enqueueAll() {
            try {
                for(int i=0; i<uuids.length(); i++) {
                    // Books whose uuid is already in the local book database are only logged, not
                    // queued.
                    if(BookDatabase.peekInstance().getBooksWithUuid(uuids.getString(i)).size() > 0) {
                        AppUtils.logAtLevelFormatted(9, "OPDS: enqueing book already on device: %s %s", uuids.getString(i), titles.getString(i));
                    } else {
                        AppUtils.logAtLevelFormatted(9, "OPDS: enqueing book %s %s", uuids.getString(i), titles.getString(i));
                        downloadQueue.enqueue(new DownloadItem(uuids.getString(i), titles.getString(i)));
                    }
                }
            } catch (Throwable ex) {
                // An error stops the loop; books queued before it stay in the queue.
                Toast.makeText(OpdsActivity.this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
                AppUtils.logDebugException("menu_download_all", ex);
            }
        }

        void confirmLargeDownload(int count) {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(OpdsActivity.this);
            builder.setTitle(R.string.downloadAll);
            builder.setMessage(String.format(getString(R.string.downloadAllMoreThanTen), count));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    enqueueAll();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            try {
                builder.show();
            } catch (WindowManager.BadTokenException ex) {
                // no Window e.g. because activity has closed,
            }
        }
    }

    /**
     * Encodes the UTF-8 bytes of the argument as two lowercase hex digits per byte, so "ab"
     * becomes "6162". Returns null if encoding fails.
     */
    private String toHex(String arg) {
        try {
            byte[] bytes = arg.getBytes("UTF-8");
            StringBuilder result = new StringBuilder(bytes.length * 2);
            for(final byte bite: bytes) {
                result.append(AppUtils.formatString("%02x", bite));
            }
            return result.toString();
        } catch (Exception e) {
            AppUtils.logDebugException("toHex", e);
        }
        return null;
    }

    /**
     * Builds the search dialog: the box is prefilled with the last search and the filter checkbox
     * is hidden. Search runs the query, Clear calls search(""), which acts like back, and the
     * keyboard's search action also runs the query and closes the dialog.
     */
    private void showSearchDialog() {
        final AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.search);
        final View searchDialog = LayoutInflater.from(this).inflate(R.layout.search_layout, null);
        final EditText searchBox = (EditText) searchDialog.findViewById(R.id.searchBox);

        searchBox.setText(searchText);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_NONE);
        // Gives the keyboard a Search key that sends IME_ACTION_SEARCH, which the editor listener
        // below handles.
        searchBox.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
        searchBox.setSelectAllOnFocus(true);

        final CheckBox filter = (CheckBox) searchDialog.findViewById(R.id.searchCheckBox);
        AppUtils.setSwitchTextColor(this, filter);
        filter.setVisibility(View.GONE);

        final Button copyButton = (Button)searchDialog.findViewById(R.id.searchCopyButton);
        final Button pasteButton = (Button)searchDialog.findViewById(R.id.searchPasteButton);

        builder.setView(searchDialog);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whatButton) {
                switch (whatButton) {
                    case DialogInterface.BUTTON_NEGATIVE: // do nothing
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        search(searchBox.getText().toString());
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        search("");
                        break;
                }
            }
        };
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setNeutralButton(R.string.clearButton, listener);
        builder.setPositiveButton(R.string.search, listener);

        // The dialog is created before the listeners so the editor action listener can dismiss it.
        final Dialog dialog = builder.create();

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable editable = searchBox.getText();
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(editable);
            }
        });
        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                CharSequence topic = clipboard.getText();
                searchBox.setText(topic);
            }
        });

        searchBox.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    CharSequence text = v.getText();
                    search(text.toString());
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Focus and the soft keyboard are requested once the dialog is showing, so the user can
        // type straight away.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                searchBox.requestFocus();
                searchBox.requestFocusFromTouch();
                // explicitly request the soft keyboard for the edit text
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        dialog.show();
    }

    /**
     * Posted to the UI thread because AsyncTask.execute must be called there and this can be
     * called from elsewhere. Each load starts at position 0 with offset 0, in the given mode.
     */
    void loadUrl(final String url, final FeedParser.LoadMode mode) {
        runOnUiThread(new Runnable() {
            public void run() {
                new FeedParser(OpdsActivity.this, url, 0, 0).setMode(mode).execute();
            }
        });
    }

    void setHeaderText(String text) {
        headerText.setText(text);
    }

    /**
     * Binds the header views and applies the configured text size. It must run before
     * setHeaderText or setProgressVisible has views to act on.
     */
    private void initHeader() {
        View root = findViewById(R.id.opdsHeaderView);
        int textSize = AppSettings.getTextSize(this, 0);
        ViewTextSizer.setTextSize(root, textSize);
        progressSpinner = (ProgressBar) root.findViewById(R.id.cs_progressSpinner);
        headerText = (TextView) root.findViewById(R.id.text1);
        headerText.setText(R.string.tryingToConnectToTheContentServer);
    }

    /**
     * An empty query behaves like back: it pops one level, or arms the two-tap exit at the root.
     */
    private void search(String searchString) {
        if(searchString==null || searchString.length()==0) {
            onBackPressed();
        } else {
            searchText = searchString;
            String title = "Searching for: " + searchString;
            setHeaderText(title);

            // set stack to top; the root entry holds the feed address of a chosen library, whose
            // library_id the search carries too
            String url = "opds/search/" + Uri.encode(searchString);
            String root = navStack.firstElement().getUrl();
            if(root != null && root.contains("?library_id="))
                url += root.substring(root.indexOf('?'));
            OpdsEntry2 e = navStack.peek();
            // The pushed search entry is flagged selected, so a new search while it is on top
            // rewrites that entry instead of stacking another, and one back press leaves the
            // search.
            if(!e.isSelected()) {
                navStack.push(new OpdsEntry2(url, title, 0, 0));
                navStack.peek().setSelected(true);
            } else {
                e.setHeaderText(title);
                e.setUrl(url);
            }
            loadUrl(url, FeedParser.LoadMode.REPLACE);
        }
    }

    /**
     * @return the client used to make server requests.
     */
    public ServerConnection getContentServerClient() {
        // Null when there is no checked connection.
        return contentServerClient;
    }

    /**
     * Refresh the display from state resulting from the book refreshing work.
     */
    public void refreshList() {
        // refresh with modified book changes
        ((OpdsAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * Font size changes only set flags that onActivityResult and finish act on later; orientation
     * and page-button changes are applied at once.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals(getString(R.string.pref_sizeBoldLine)) || key.equals(getString(R.string.pref_sizeNormalLine))) {
                layoutChanged = true;
                fontSizeChanged = true;
            } else if(key.equals(getString(R.string.pref_orientationLock))) {
                AppUtils.applyOrientation(OpdsActivity.this);
            } else if(key.equals(getString(R.string.pref_showPageButtons))) {
                updateScrollButtons();
            }
        }
    };

    /**
     * Mode 0 is a successful download; modes 1, 2 and 3 show a failure toast. Every mode still
     * passes through markIfPresent, with success only for mode 0.
     */
    public void onDownloadResult(DownloadItem downloadItem, int mode) {
        downloadedAny = downloadedAny || mode == 0;
        switch(mode) {
            case 1:
                AppUtils.logAtLevelFormatted(9, "OPDS: download failed: %s", downloadItem.getTitle());
                Toast.makeText(this, "Cannot save book " + downloadItem.getTitle() + " to device memory", Toast.LENGTH_LONG).show();
                break;
            case 2:
                AppUtils.logAtLevelFormatted(9, "OPDS: download limit: %s", downloadItem.getTitle());
                Toast.makeText(this, getString(R.string.reachedMaxInTrialVersion), Toast.LENGTH_LONG).show();
                break;
            case 3:
                AppUtils.logAtLevelFormatted(9, "OPDS: download no format: %s", downloadItem.getTitle());
                Toast.makeText(this, "Book " + downloadItem.getTitle() + " does not have an acceptable format/extension", Toast.LENGTH_LONG).show();
        }
        // redraw the list only if the book is among the current entries
        OpdsAdapter adapter = (OpdsAdapter) getListAdapter();
        // Redraws only when the book's row is among the entries currently shown.
        boolean changed = adapter.getEntries().markIfPresent(downloadItem.getUuid(), mode==0);
        if(changed) adapter.notifyDataSetChanged();
    }

    /**
     * False until a queue exists after a successful connect.
     */
    public boolean isQueued(String uuid) {
        return downloadQueue != null && downloadQueue.isQueued(uuid);
    }

    /**
     * Reports the queue's current item; false when there is no queue.
     */
    public boolean isDownloaded(String uuid) {
        return downloadQueue != null && downloadQueue.isCurrent(uuid);
    }

    private boolean queueBook(OpdsEntry entry) {
        // Only book entries (getEntryType() == 1) that are not marked and not already queued can be
        // queued. Returning true consumes the long click.
        if(entry==null)                 return false;
        if(entry.getEntryType() != 1)    return false;
        if(entry.isSelected())          return false;
        // Without a queue, before a successful connect, or for a uuid already queued, nothing is
        // added.
        if(downloadQueue==null || downloadQueue.isQueued(entry.getKey())) return false;
        downloadQueue.enqueue(new DownloadItem(entry.getKey(), entry.getTitle()));
        ((OpdsAdapter)getListAdapter()).notifyDataSetChanged();
        return true;
    }

    /**
     * Reached from finish while downloads are busy. Disconnect cancels the queue before calling
     * finish again; Cancel keeps the activity open.
     */
    public void showDisconnectConfirm() {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.downloadsInProgress);
        builder.setMessage(getString(R.string.queuedDownloadsNotFinished));
        builder.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(downloadQueue != null) downloadQueue.cancelAll();
                finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        try {
            builder.show();
        } catch (WindowManager.BadTokenException ex) {
            // no Window e.g. because activity has closed,
        }
    }

    /**
     * Prefills the username and password from PasswordStore for this server URL. Reconnect saves
     * the joined credentials and connects again; Cancel closes this screen.
     */
    public void showPasswordDialog(final String serverUrl) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
        View passwordDialog = LayoutInflater.from(this).inflate(R.layout.cs_password_dialog, null);
        builder.setTitle(AppUtils.formatString(getString(R.string.passwordNeededFor), serverUrl));
        builder.setView(passwordDialog);
        final EditText editPassword = (EditText)passwordDialog.findViewById(R.id.csPasswordPassword);
        final EditText editUsername = (EditText)passwordDialog.findViewById(R.id.csPasswordUsername);
        String userPass = PasswordStore.retrievePassword(this, serverUrl);
        if(userPass != null) {
            editUsername.setText(ServerConnection.getUsername(userPass));
            editPassword.setText(ServerConnection.getPassword(userPass));
        }
        // Masks the password and turns off keyboard suggestions for it.
        editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        builder.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userPassword = ServerConnection.joinCredentials(editUsername.getText().toString(), editPassword.getText().toString());
                PasswordStore.savePassword(OpdsActivity.this, serverUrl, userPassword);
                connectToServer();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        try {
            builder.show();
        } catch (WindowManager.BadTokenException ex) {
            // no Window e.g. because activity has closed,
        }
    }

    /**
     * Long-clicking a row queues its book; the click counts as handled only when queueBook adds
     * it.
     */
    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> av, View view, int pos, long id) {
            OpdsEntry e = (OpdsEntry)((ListView)av).getAdapter().getItem(pos);
            return queueBook(e);
        }
    }

    /**
     * When the skip setting is on, the details screen opens at once. Otherwise a dialog offers
     * details or download, and either choice saves the checkbox state as the new setting, while
     * Cancel leaves it unchanged.
     */
    public void onBookSelected(final OpdsEntry item, final int position) {
        if(AppSettings.isCsDontShowDownloadOption(this)) {
            openBookDetails(item, position);
        } else {
            final AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
            builder.setTitle(R.string.downloadOrShow);
            View downloadOrShow = LayoutInflater.from(this).inflate(R.layout.queue_or_display_metadata, null);
            final CheckBox dontShowCheckbox = (CheckBox) downloadOrShow.findViewById(R.id.showMetadataDirectlyCheckbox);
            AppUtils.setSwitchTextColor(this, dontShowCheckbox);
            builder.setView(downloadOrShow);
            builder.setPositiveButton(R.string.showMetadata, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.setCsDontShowDownloadOption(OpdsActivity.this, dontShowCheckbox.isChecked());
                    openBookDetails(item, position);

                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNeutralButton(R.string.download, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppSettings.setCsDontShowDownloadOption(OpdsActivity.this, dontShowCheckbox.isChecked());
                    queueBook(item);
                }
            });
            try {
                builder.show();
            } catch (WindowManager.BadTokenException ex) {
                // no Window e.g. because activity has closed,
            }
        }
    }

    /**
     * Stores the current library in the shared static and the "library_map" object, then rebuilds
     * the menu. If there is no "library_map", the current library is cleared, which hides the
     * library menu.
     */
    public void setLibraries(final String currentLibrary, JSONObject libraryMap) {
        AppUtils.logFormatted("current library = %s, available libraries=%s", currentLibrary, libraryMap.toString());
        OpdsActivity.currentLibrary = currentLibrary;
        try {
            this.libraryMap = libraryMap.getJSONObject("library_map");
            invalidateOptionsMenu();
        } catch (JSONException e) {
            OpdsActivity.currentLibrary = null;
        }
    }

    /**
     * Hides progress, stores the state that download-all needs and shows the top entry's header.
     * Passing true enables the menu item at once; false takes effect the next time
     * onPrepareOptionsMenu runs.
     */
    public void setNavigationState(boolean downloadAllEnabled, String category, String libraryId) {
        setProgressVisible(false);
        this.downloadAllEnabled = downloadAllEnabled;
        this.category = category;
        this.libraryId = libraryId;
        if(navStack!=null && navStack.peek()!=null) setHeaderText(navStack.peek().getHeaderText());
        if(optionsMenu!=null && downloadAllEnabled) AppUtils.setMenuItemEnabledThemed(optionsMenu.findItem(R.id.menu_download_all), true);
    }

    /**
     * Does nothing until initHeader has bound the spinner.
     */
    public void setProgressVisible(boolean visible) {
        if(progressSpinner==null) return;
        progressSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Download-all is disabled while a load is in progress; setNavigationState can enable it
     * again.
     */
    public void showProgress() {
        setProgressVisible(true);
        if(optionsMenu != null) AppUtils.setMenuItemEnabledThemed(optionsMenu.findItem(R.id.menu_download_all), false);
    }

    /**
     * Content Server State  which may need to be saved and restored
     */
    private class SavedState {
        /**
         * Captures references, not copies, so the new instance continues with the same stack, list
         * data and queue.
         */
        SavedState(OpdsActivity activity) {
            this.navStack = activity.navStack;
            this.serverAddress = activity.serverAddress;
            this.serverPort = activity.serverPort;
            this.fixedAddress = activity.fixedAddress;
            this.dataManager = ((OpdsAdapter)activity.getListAdapter()).getEntries();
            this.downloadQueue = activity.downloadQueue;
        }
        Stack<OpdsEntry2> navStack;
        DownloadQueue downloadQueue;
        boolean fixedAddress;
        public String  serverAddress;
        public int     serverPort;
        OpdsDataManager dataManager;
    }

}
