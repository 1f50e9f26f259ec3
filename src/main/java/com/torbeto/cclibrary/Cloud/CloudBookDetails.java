/*
 * Shows the details of one cloud book and lets the user read or download its formats. On creation
 * a MetadataTask fetches the book's JSON off the UI thread. When the JSON arrives, the activity
 * builds a CloudJsonBook, draws the details and rebuilds the options menu; the menu's download and
 * read items stay disabled until then. Downloads run in the shared CloudDownloadTask, which this
 * activity detaches from in onPause and reattaches to in onResume; its completion refreshes the
 * menu and sets the result. Local copies of the book are found by its uuid in BookDatabase.
 */
package com.torbeto.cclibrary.Cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.Analytics;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.BookDetails2;
import com.torbeto.cclibrary.ChoiceOption;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.PreferencesCloudBookDetails;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.MainActivityHelpers.ItemSelectorDialog;
import com.torbeto.cclibrary.MainActivityHelpers.SettingsDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.TemplateTesterDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class CloudBookDetails extends AppCompatActivity {
  /**
   * Maps each file extension already on disk for this book to its local path; rebuilt every time
   * the menu is created.
   */
  private HashMap<String, String> formatFiles;
  /**
   * Path of the local file in the first selected extension that exists; null keeps the read item
   * disabled.
   */
  private String readableFilePath;
  private String bookUuid;
  /**
   * Set only once the metadata has been converted; until then the details view isn't drawn and the
   * menu items stay disabled.
   */
  private boolean metadataLoaded;
  private CloudJsonBook bookInfo;

  private boolean fileDownloaded;
  /**
   * Format names the server lists for this book; a download submenu item's id is its index here
   * plus one.
   */
  private ArrayList<String> sourceNames;
  BookDetails2 detailsHelper;
  private int bookId;
  /**
   * Used as the activity's result code once a download has finished.
   */
  private int lastPosition;
  private JSONObject bookJson;
  private MetadataTask metadataTask;

  protected void onCreate(Bundle savedInstanceState) {
    AppUtils.applyTheme(this);
    super.onCreate(savedInstanceState);
    AppUtils.applyLocale(this);
    AppUtils.applyOrientation(this);
    // Defaults the result to OK with no data, so leaving without a download or a category click
    // still reports OK.
    setResult(Activity.RESULT_OK, null);

    // On recreation the saved state replaces the intent extras, and a download that already
    // finished sets the result code to lastPosition again.
    if(savedInstanceState!=null) {
      bookId = savedInstanceState.getInt("bookId");
      lastPosition = savedInstanceState.getInt("lastPosition");
      fileDownloaded=savedInstanceState.getBoolean("fileWasDownloaded");
      if(fileDownloaded)
        setResult(lastPosition);
    } else {
      Analytics.trackEvent("Book Details", "Book Details Cloud");
      Intent intent=getIntent();
      // -1 when the extra is missing.
      bookId = intent.getIntExtra("com.torbeto.cclibrary.bookId", -1);
      lastPosition=intent.getIntExtra("com.torbeto.cclibrary.csLastPosition", 0);
      fileDownloaded=false;
    }

    // Metadata is fetched on every creation, including recreation, because bookJson and bookInfo
    // aren't kept in the bundle; if the task can't start, the activity closes.
    try {
      metadataTask = new MetadataTask();
      metadataTask.execute();
    } catch(Throwable ex) {
      Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
      AppUtils.logDebugException("Couldn't start get metadata task", ex);
      finish();
    }

    ActionBar actionBar=getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  protected void onPause() {
    super.onPause();
    // Unhooks this activity from any running download and dismisses that task's progress dialog,
    // so the task doesn't call into the activity while it is paused.
    CloudDownloadTask.detachActivity();
  }

  protected void onResume() {
    AppUtils.log("onResume cloudBookDetails");
    super.onResume();
    // A download that finished while paused is reported here through onDownloadComplete; a
    // download still running gets a new progress dialog on this activity.
    CloudDownloadTask.attachActivity(this);
  }

  protected void onDestroy() {
    if(metadataTask!=null) {
      // Cancels without interrupting the fetch; AsyncTask then skips onPostExecute, so
      // onMetadataReceived doesn't run after destruction, and the dialog is dismissed here
      // instead.
      metadataTask.cancel(false);
      if(metadataTask.progressDialog!=null && metadataTask.progressDialog.isShowing())
        metadataTask.progressDialog.dismiss();
    }
    super.onDestroy();
  }


  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("bookId", bookId);
    outState.putInt("lastPosition", lastPosition);
    outState.putBoolean("fileWasDownloaded", fileDownloaded);
  }


  public boolean onCreateOptionsMenu(final Menu menu) {
    AppUtils.log("onCreateOptionsMenu cloudBookDetails");
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.cloud_book_details, menu);
    ArrayList<String> extensions = AppSettings.getSelectedExtensions(this);

    CloudDatabase db = CloudDatabase.getInstance();
    // Reloaded on each menu build; onOptionsItemSelected resolves download item ids against this
    // list.
    sourceNames = db.getFormats(bookId);

    MenuItem downloadMenuItem = menu.findItem(R.id.menu_downloadFormat);
    MenuItem readMenuItem=menu.findItem(R.id.menu_cloudRead);
    SubMenu downloadSubmenu = downloadMenuItem.getSubMenu();
    readableFilePath = null;
    formatFiles=new HashMap<String, String>();
    // bookUuid is only set once metadata arrives, so before that no local files are found.
    if(bookUuid!=null) {

      List<LocalBook> bookList=BookDatabase.peekInstance().getBooksWithUuid(bookUuid);
      for(LocalBook localBook: bookList) {
        String path=localBook.getPath();
        // Only files still on disk count; if several local books share an extension, the last one
        // listed wins the map entry.
        if(FileManager.bookFileExists(this, path)) {
          String extension = FileManager.getExtension(path);
          formatFiles.put(extension, path);
        }
      }
    }
    boolean enableDownload=false;
    // Walks the selected extensions in order and adds one checkable item for the first server
    // format that matches each one, ignoring case. The item is checked when formatFiles holds
    // exactly that extension string.
    for(String extension:extensions) {
      for(int i=0; i<sourceNames.size(); i++) {
        String serverExt = sourceNames.get(i);
        if(serverExt.equalsIgnoreCase(extension)) {
          enableDownload=true;
          // E.g. server formats [EPUB, PDF] with "pdf" selected add an item with id 2 titled
          // "pdf".
          MenuItem mi = downloadSubmenu.add(R.id.menu_opds_download_set, i + 1, Menu.NONE, extension);
          mi.setCheckable(true);
          if (formatFiles.containsKey(extension)) {
            mi.setChecked(true);
            // The first selected extension with a local file becomes the read target.
            if (readableFilePath == null)
              readableFilePath = formatFiles.get(extension);
          }
          break;
        }
      }
    }
    // Redrawing here lets the details pick up the formatFiles map just rebuilt, which
    // displayBookDetails writes into the metadata.
    if(metadataLoaded) {
      displayBookDetails();
      AppUtils.setMenuItemEnabled(downloadMenuItem, enableDownload);
      AppUtils.setMenuItemEnabled(readMenuItem, readableFilePath!=null);
    }
    else {
      AppUtils.setMenuItemEnabled(downloadMenuItem,  false);
      AppUtils.setMenuItemEnabled(readMenuItem, false);
    }
    if(!AppSettings.useCcFileTemplate(this))
      AppUtils.setMenuItemEnabledThemed(menu.findItem(R.id.menu_template_tester), false);

    return true;
  }

  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();
    if(id==R.id.menu_cloudRead) {
      if(readableFilePath!=null) {
        FileManager.openBook(this, readableFilePath, "Read From Cloud Details");
      }
      else
        Toast.makeText(this, R.string.OPDSMustDownloadToRead, Toast.LENGTH_LONG).show();
    }
    else if(id==R.id.menu_settings) {
      Intent settings = new Intent(this, PreferencesCloudBookDetails.class);
      startActivityForResult(settings, 0);
    }
    else if(id==android.R.id.home) {
      onBackPressed();
    }
    else if(id==R.id.menu_template_tester) {
      TemplateTesterDialog.showTemplateTester(this, bookInfo);
    }
    else if(id==R.id.menu_choose_book_details_items) {
      // Does nothing until the details view exists, since the listener reads detailsHelper.rows.
      if(detailsHelper==null)
        return true;
      PreferencesListener listener=new PreferencesListener();
      ItemSelectorDialog dialog=new ItemSelectorDialog();
      dialog.showDialog(this, listener, true, false, false, true, R.string.bookDetailsDialogTitle, R.string.bookDetailsDialogHelpTitle, R.string.bookDetailsDialogHelpMessage);
    }
    else {
      // Remaining ids come from the download submenu: subtracting one gives the index into
      // sourceNames, e.g. id 2 downloads sourceNames.get(1); ids outside the list are ignored.
      id--;
      if(id>=0 && id<sourceNames.size())
        downloadBookFile(sourceNames.get(id));
    }
    return true;
  }

  public void finish() {
    // return clicked item
    if(detailsHelper!=null) {
      Intent result = new Intent();
      // A category is set only when the user clicked a link in the details view; without one, the
      // result set earlier stays unchanged.
      String linkCategory = detailsHelper.getLinkCategory();
      if (linkCategory != null) {
        String linkValue = detailsHelper.getLinkValue();
        AppUtils.logAtLevelFormatted(13, "Book Details: category click %s value %s", linkCategory, linkValue);
        result.putExtra("com.torbeto.cclibrary.clickedCategory", linkCategory);
        result.putExtra("com.torbeto.cclibrary.clickedCategoryValue", linkValue);
        setResult(Activity.RESULT_OK, result);
      }
    }

    super.finish();
  }



  /**
   * Called by CloudDownloadTask after a successful download. Rebuilding the menu rescans local
   * files, so the new format shows checked and reading is enabled; the result code becomes
   * lastPosition and the flag survives recreation.
   */
  public void onDownloadComplete() {
    invalidateOptionsMenu();
    fileDownloaded=true;
    setResult(lastPosition);
  }

  public void displayBookDetails() {
    AppUtils.log("displayBookDetails cloudBookDetails");
    AppUtils.applyOrientation(this);
    AppUtils.applyTheme(this);
    // Theme and orientation are reapplied and the whole layout is replaced, so repeated calls
    // start from a fresh view.
    setContentView(R.layout.book_details);
    try {
      // put the downloaded formats into the metadata
      if(formatFiles!=null) {
        // Local extensions are sorted and joined with commas under the __formats__ key, e.g. keys
        // {pdf, epub} give "epub, pdf".
        List<String> formats = new ArrayList<String>(formatFiles.keySet());
        Collections.sort(formats);
        StringBuilder sb = new StringBuilder();
        for(String format : formats) {
          if(sb.length() > 0)
            sb.append(", ");
          sb.append(format);
        }
        bookJson.put("__formats__", sb.toString());
      }
      detailsHelper = new BookDetails2(this);
      detailsHelper.getView();
      detailsHelper.show(bookInfo);
    } catch (Throwable ex) {
      AppUtils.logDebugException("cloud displayBookDetails", ex);
    }
  }

  private void downloadBookFile(final String format) {
    // Refuses to download once the capped local book count reaches 20.
    if(BookDatabase.peekInstance().getCappedBookCount() >= 20) {
      Toast.makeText(this, getString(R.string.reachedMaxInTrialVersion), Toast.LENGTH_LONG).show();
      return;
    }

    // If a file in this format already exists locally, matched ignoring case, the user must
    // confirm before deferredDownload runs; otherwise a new export name is built from the
    // metadata.
    if (formatFiles.containsKey(findLocalFormatKey(format))) {
      SettingsDialogs.showConfirmDialog(this, R.string.downloadOverwriteFile, new deferredDownload(format));
    } else {
      String localPath = FileManager.buildExportName(this, bookInfo, format);
      CloudDownloadTask.start(this, bookId, format, localPath);
    }
  }



  /**
   * Returns the formatFiles key equal to format ignoring case, or format itself when none matches,
   * e.g. with key "epub", "EPUB" gives "epub".
   */
  private String findLocalFormatKey(String format) {
    for (String key : formatFiles.keySet())
      if (key.equalsIgnoreCase(format))
        return key;
    return format;
  }

  class deferredDownload implements Runnable {
    private String remotePath;

    public deferredDownload(String remotePath) {

      this.remotePath = remotePath;
    }

    /**
     * remotePath holds the format passed from downloadBookFile. Depending on the replace setting,
     * the download goes to a freshly built export name or overwrites the existing local file's
     * path.
     */
    public void run() {
      String localPath;
      if (AppSettings.replaceExistingBookFiles(CloudBookDetails.this))
        localPath = FileManager.buildExportName(CloudBookDetails.this, bookInfo, remotePath);
      else
        localPath = formatFiles.get(findLocalFormatKey(remotePath));
      CloudDownloadTask.start(CloudBookDetails.this, bookId, remotePath, localPath);
    }
  }

  /**
   * Fetches the book metadata on a worker thread while a spinner that the user can't cancel is
   * shown; the result is handled on the UI thread by onMetadataReceived.
   */
  public class MetadataTask extends AsyncTask<Void,Void,JSONObject> {
    private ProgressDialog progressDialog;
    Handler handler;

    @Override
    protected void onPreExecute() {
      AppUtils.log("GetBookMetadata cloudBookDetails");
      showProgressDialog();
      // Built in onPreExecute on the UI thread, so the Handler binds to the main looper before
      // getBookMetadata receives it.
      handler=new Handler();
    }

    private void showProgressDialog() {
      progressDialog = AppUtils.createProgressDialogFromResource(CloudBookDetails.this, R.string.gettingMetadata);
      progressDialog.setIndeterminate(true);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage(getString(R.string.takeAMoment));
      progressDialog.setCancelable(false);
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(Void... values) {
      return fetchMetadata(values);
    }

    protected JSONObject fetchMetadata(Void... values) {
      return BookMetadataJson.getBookMetadata(bookId, true, true, handler, CloudBookDetails.this);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
      onMetadataReceived(jsonObject);
    }

    protected void onMetadataReceived(JSONObject jsonObject) {
      // Dismissing can throw if the dialog's window is gone, so errors there are ignored.
      if(progressDialog!=null)
        try {
          if(progressDialog.isShowing())
            progressDialog.dismiss();
        } catch (Throwable ex) {
          // ignore failures dismissing the dialog
        }
      bookJson=jsonObject;
      // On a null result the toast is the only feedback: the details stay undrawn and the menu
      // items stay disabled.
      if(bookJson==null) {
        Toast.makeText(CloudBookDetails.this, R.string.errorRetrievingBookDetailsIsCalibreUpdated, Toast.LENGTH_LONG).show();
        return;
      }
      try {
        // The uuid is what onCreateOptionsMenu uses to find local copies of this book.
        bookUuid=bookJson.optString("uuid");

        bookInfo=new CloudJsonBook(bookJson);
        metadataLoaded=true;

        displayBookDetails();
        // Rebuilding the menu enables its items now that metadataLoaded is set.
        invalidateOptionsMenu();
      } catch(Throwable ex) {
        AppUtils.logDebugException("cloud book details converting metadata", ex);
      }
    }
  };

  /**
   * Gives the item selector the saved cloud detail-item order and selection plus the titles and
   * labels of the rows, then stores the user's choice and redraws.
   */
  public class PreferencesListener implements ItemSelectorDialog.SelectionCallback {

    @Override
    public void collectOptions(ArrayList<String> orderedFull, ArrayList<String> order, LinkedHashMap<String,String> titlesLabels) {
      orderedFull.addAll(AppSettings.getCloudSelectedBookDetailsItems(CloudBookDetails.this));
      order.addAll(AppSettings.getCloudAllBookDetailsItems(CloudBookDetails.this));
      // Only enabled rows are offered as choices.
      for(ChoiceOption co:detailsHelper.rows)
        if(co.isEnabled())
          titlesLabels.put(co.getTitle(), co.getLabel());
    }

    @Override
    public void applySelection(ArrayList<String> orderedFull, ArrayList<String> order, ArrayList<String> fulllist) {
      AppSettings.setCloudSelectedBookDetailsItems(CloudBookDetails.this, orderedFull);
      AppSettings.setCloudAllBookDetailsItems(CloudBookDetails.this, fulllist);
      displayBookDetails();
      invalidateOptionsMenu();
    }
  }
}
