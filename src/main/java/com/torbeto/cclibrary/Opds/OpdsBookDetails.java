/*
 * The activity lifecycle drives the flow: onStart builds a ServerConnection from the intent URL,
 * and onResume reattaches a running BookDownloadTask2 or BookDownloadTask or else starts a
 * metadata download whose JSON arrives in setBookDetails. showDetails parses that JSON into the
 * downloadable formats, finds copies of the book already on the device by uuid, and rebuilds the
 * options menu, whose download item ids are format indexes plus one. Choosing a format starts
 * BookDownloadTask2, and onDownloadComplete fetches the metadata again so the menu shows the new
 * file.
 */
package com.torbeto.cclibrary.Opds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.Analytics;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.BookDetails2;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.PreferencesBookDetails;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.JsonBook;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.MainActivityHelpers.SettingsDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.TemplateTesterDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows details of one book from the content server, downloads chosen formats and opens a
 * downloaded copy. After any download it sets RESULT_FIRST_USER + lastPosition as the result code.
 */
public class OpdsBookDetails extends AppCompatActivity {

    /**
     * Last JSON received in setBookDetails; null when the metadata download failed.
     */
    private String detailsJson;
    private JsonBook book;

	/** List of download formats from OPDS server used  */
    private ArrayList<String> formatNames;

	/** Download links for each format <extension, URL> */
    private HashMap<String, String> formatValues;

    /**
     * Kept in the instance state so a recreated activity fetches the same book.
     */
    private String bookUuid;
    private ServerConnection server;
    private String downloadedPath;
    /**
     * Once true, the result code is set again after recreation so the caller still sees the
     * download.
     */
    private boolean fileDownloaded;
    private HashSet<String> enabledFormats;
    /**
     * Added to RESULT_FIRST_USER to form the result code, e.g. 3 gives RESULT_FIRST_USER + 3.
     */
    private int lastPosition;


    /**
     * Downloaded formats are the extensions for the formats
     * downloaded to the device that match a file in the OPDS
     * details, mapped to the path on the device
     */
    private HashMap<String, String> downloadedFormats;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        AppUtils.applyLocale(this);
        AppUtils.applyOrientation(this);
        formatNames =new ArrayList<>();
        if(savedInstanceState !=null) {
            bookUuid =savedInstanceState.getString("uuid");
            lastPosition =savedInstanceState.getInt("lastPosition");
            fileDownloaded =savedInstanceState.getBoolean("fileWasDownloaded");
            // A new instance starts with no result, so the download result is set again here.
            if(fileDownloaded)
                setResult(RESULT_FIRST_USER + lastPosition);
            //book details are re-downloaded when the activity is restarted
        }
        else {
            Intent lastIntent=getIntent();
            lastPosition =lastIntent.getIntExtra("com.torbeto.cclibrary.csLastPosition", 0);
            bookUuid =lastIntent.getStringExtra("com.torbeto.cclibrary.bookUuid");
            fileDownloaded =false;
        }

        ActionBar ab=getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Read on every start because onStop drops the connection.
        String url= getIntent().getStringExtra("com.torbeto.cclibrary.csUrl");

        if(url==null) {
            AppUtils.logAtLevel(9,"OPDS book details: serverUrl is null");
            Toast.makeText(this,R.string.somethingHasGoneWrong,Toast.LENGTH_LONG).show();
            server=null;
            finish();
        }
        else
            server=new ServerConnection(url);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        server=null;
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Both tasks are detached so neither keeps this activity or shows a dialog while paused.
        BookDownloadTask2.detach();
        BookDownloadTask.detach();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The file download task is tried first; a new metadata download starts only when neither
        // task is pending, so each resume with no pending task fetches the details again.
        boolean result = BookDownloadTask2.attach(this);
        if(!result)
            result = BookDownloadTask.attach(this);
        if(!result)
            BookDownloadTask.start(this, server, bookUuid);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("lastPosition", lastPosition);
        savedInstanceState.putString("uuid", bookUuid);
        savedInstanceState.putBoolean("fileWasDownloaded", fileDownloaded);
    }

    /**
     * Builds the menu with downloadable formats and read action.
     * Formats already on the device are checked.
     * Read action is only enabled if one of the formats are downloaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.opds_book_details, menu);
        // The user's extension order sets the submenu order.
        ArrayList<String> userFilter= AppSettings.getSelectedExtensions(this);
        MenuItem menuDownload=menu.findItem(R.id.menu_downloadFormat);
        MenuItem menuRead=menu.findItem(R.id.menu_opdsRead);

        SubMenu subMenu = menuDownload.getSubMenu();
        String extension;
        MenuItem mi;
        // Reset so the Read item reflects only the current details.
        downloadedPath =null;
        boolean enabled=false;
        // For each selected extension the first matching format adds one item; e.g. filter [epub,
        // pdf] with formatNames [pdf, epub] adds epub with id 2, then pdf with id 1.
        for(String e : userFilter){
            for(int i = 0; i< formatNames.size(); i++){
                extension= formatNames.get(i);
                if(extension.equalsIgnoreCase(e)){
                    enabled=true;
                    //itemIds start at 1
                    mi=subMenu.add(R.id.menu_opds_download_set,i+ 1,0,e);
                    //checked if the format is already on the device
                    mi.setCheckable(true);
                    // Reached only when formatNames is filled, which showDetails does after
                    // creating downloadedFormats.
                    if(downloadedFormats.containsKey(e)){
                        mi.setChecked(true);
                        // The first checked format in filter order gives the path opened by Read.
                        if(downloadedPath ==null)
                            downloadedPath = downloadedFormats.get(e);
                    }
                    break;
                }
            }
        }

        if(!AppSettings.useCcFileTemplate(this))
            AppUtils.setMenuItemEnabledThemed(menu.findItem(R.id.menu_template_tester), false);

        AppUtils.setMenuItemEnabled(menuDownload, enabled);
        // Read is enabled only when a format of this book is on the device.
        AppUtils.setMenuItemEnabled(menuRead,downloadedPath !=null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId=item.getItemId();
        if (itemId == R.id.menu_opdsRead) {
            if(downloadedPath !=null)
                FileManager.openBook(this, downloadedPath,"Read From CS Details");
            else
                Toast.makeText(this, R.string.OPDSMustDownloadToRead, Toast.LENGTH_LONG).show();
        }
        else if (itemId == R.id.menu_settings) {
            Intent intent=new Intent(this, PreferencesBookDetails.class);
            startActivityForResult(intent, 0);
        }
        else if (itemId == android.R.id.home) {
            onBackPressed();
        }
        else if (itemId == R.id.menu_template_tester) {
            TemplateTesterDialog.showTemplateTester(OpdsBookDetails.this, book);
        }
        else{
            // Download items use the format index plus one as id; ids outside the range are
            // ignored.
            itemId = item.getItemId() - 1;
            if(itemId >= 0 && itemId < formatNames.size())
                downloadFormat(formatNames.get(itemId));
        }
        return true;
    }

    public void onDownloadComplete(){
        // Fetches the details again so downloadedFormats and the checked menu items include the
        // new file.
        BookDownloadTask.start(this,server,bookUuid);
        fileDownloaded=true;
        setResult(RESULT_FIRST_USER + lastPosition);
    }

    /**
     * Set book details downloaded from the CS and show them.
     * @param json JSON with book details downloaded from the CS, of a tag object from the CS
     */
    public void setBookDetails(String json){
        detailsJson=json;
        showDetails();
    }

    /**
     * Shows book details from the cached detailsJson.
     */
    public void showDetails(){
    	AppUtils.applyOrientation(this);
        // Replaces the layout on each call, so a repeated call shows fresh details.
        setContentView(R.layout.book_details);
        
        Analytics.trackEvent("Book Details", "Book Details CS");

        // On a failed download the layout stays empty and the old format lists are kept.
        if(detailsJson==null) {
            Toast.makeText(this, R.string.errorRetrievingBookDetailsIsCalibreUpdated, Toast.LENGTH_LONG).show();
            return;
        }

        formatNames=new ArrayList<>();
        formatValues=new HashMap<>();
        downloadedFormats=new HashMap<>();
        // Read by collectFormats to skip formats the user has not selected.
        enabledFormats=new HashSet<>(AppSettings.getSelectedExtensions(this));
        JSONObject details;
        try {
            details=new JSONObject(detailsJson);
            // main_format is collected before other_formats, which sets the index order and so the
            // menu ids.
            if(!details.isNull("main_format")){
                collectFormats(details.getJSONObject("main_format"));
            }
            if(!details.isNull("other_formats")){
                collectFormats(details.getJSONObject("other_formats"));
            }

            // Only local copies whose file still exists count; two copies with the same extension
            // keep the later path.
            List<LocalBook> localBooks = BookDatabase.peekInstance().getBooksWithUuid(details.optString("uuid"));
            String path;
            String extension;
            for(LocalBook localBook : localBooks) {
                path = localBook.getPath();
                if (FileManager.bookFileExists(this,path))
                {
                    extension = FileManager.getExtension(path);
                    downloadedFormats.put(extension, path);
                }
            }

            //formats actually downloaded for this book, in extension order
            List<String> downloadedFormatsList=new ArrayList<>(downloadedFormats.keySet());
            // Sorted and joined, e.g. pdf and epub become "epub, pdf", for the __formats__ field.
            Collections.sort(downloadedFormatsList);
            StringBuilder sb = new StringBuilder();
            for(String formatName : downloadedFormatsList){
                if(sb.length() > 0)
                    sb.append(", ");
                sb.append(formatName);
            }
            details.put("__formats__",sb.toString());

            // The rating is doubled before building the book, e.g. 4 becomes 8.
            details.put("rating",details.optInt("rating")*2);
            book=new JsonBook(details);
        }
        catch (JSONException e){
            // On a parse error, no book is built, no format is offered and the menu is not refreshed.
            formatNames.clear();
            Toast.makeText(this, R.string.errorRetrievingBookDetailsIsCalibreUpdated, Toast.LENGTH_LONG).show();
            return;
        }
        // Rebuilds the menu from the new format lists.
        invalidateOptionsMenu();
        // getView is called before show.
        BookDetails2 bookDetails=new BookDetails2(this);
        bookDetails.getView();
        bookDetails.show(book);
    }

    /**
     * Adds all available format names and links to the formatNames (ArrayList) and formatValues (HashMap) collections.
     * Only path/links for enabled formats in settings are included
     */
    private void collectFormats(JSONObject formatsJson) {
        String name;
        Iterator<String> iter = formatsJson.keys();
        while(iter.hasNext()){
            name=iter.next();
            // Formats the user has not selected get neither a menu item nor a link.
            if(enabledFormats.contains(name)) {
                formatNames.add(name);
                // A format with no link value maps to an empty string.
                formatValues.put(name, formatsJson.optString(name, ""));
            }
        }
    }

    private void downloadFormat(final String format){
        // At 20 or more books in the capped count, the download is refused with a toast.
        if(BookDatabase.peekInstance().getCappedBookCount()>=20){
            Toast.makeText(this,getString(R.string.reachedMaxInTrialVersion),Toast.LENGTH_LONG).show();
            return;
        }

        final String url = formatValues.get(format);
        // A format already on the device needs confirmation; with templates on, the file is
        // written to a freshly built export name, otherwise over the existing path.
        if(downloadedFormats.containsKey(format)){
            SettingsDialogs.showConfirmDialog(this,R.string.downloadOverwriteFile,new Runnable(){
                @Override
                public void run()
                {
                    String path;
                    if(AppSettings.useCcFileTemplate(OpdsBookDetails.this))
                        path = FileManager.buildExportName(OpdsBookDetails.this, book, format);
                    else
                        path = downloadedFormats.get(format);

                    // The server URL comes from ServerConnection.getServerUrl, not from the server
                    // field.
                    BookDownloadTask2.start(OpdsBookDetails.this, ServerConnection.getServerUrl(), url, book.getUuid(), path);
                }

            });
        }
        else {
            // A new file always gets its path from the export name.
            String path = FileManager.buildExportName(this, book, format);
            BookDownloadTask2.start(this, ServerConnection.getServerUrl(), url, book.getUuid(), path);
        }

    }
}
