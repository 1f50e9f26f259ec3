/*
 * Fetches one book's metadata from the content server in the background and hands the JSON string
 * to an OpdsBookDetails activity. The static currentTask lets the activity detach in onPause and
 * reattach in onResume, so a pause or recreation keeps the running download, and the spinner
 * dialog is rebuilt on each attach. start executes the AsyncTask, so it has to be called on the UI
 * thread.
 */
package com.torbeto.cclibrary.Opds;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;

public class BookDownloadTask extends AsyncTask<Void, Void, String> {

    private OpdsBookDetails activity;
    private ProgressDialog progressDialog;
    private String target;
    private BookDownloader downloader;

    static void start(OpdsBookDetails activity, ServerConnection server, String target)
    {
        // Replaces currentTask; an older task still running keeps going but can no longer be
        // reattached.
        currentTask=new BookDownloadTask();
        currentTask.activity=activity;
        currentTask.target=target;
        currentTask.downloader=new BookDownloader(activity,server);
        currentTask.execute();
    }

    private static BookDownloadTask currentTask;

    private BookDownloadTask(){}

    /**
     * Dismisses the dialog and drops the activity and dialog references.
     */
    public static void detach(){
        if(currentTask!=null){
            if(currentTask.progressDialog!=null && currentTask.progressDialog.isShowing())
                currentTask.progressDialog.dismiss();
            // With activity null, a result arriving while detached is dropped in
            // onDownloadFinished.
            currentTask.activity = null;
            currentTask.progressDialog = null;
        }
    }

    /**
     * Returns false when no task is pending, which makes OpdsBookDetails.onResume start a new one.
     */
    public static boolean attach(OpdsBookDetails activity) {
        if(currentTask!=null){
            currentTask.activity=activity;
            currentTask.showProgressDialog();
            return true;
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    @Override
    protected String doInBackground(Void... arg0) {
        String json;
        try {
            json= downloader.downloadMetadata(target, "", false).toString();
        }
        catch (Exception e) {
            AppUtils.logDebugException("ContentServer: Error downloading book." ,e);
            // Any failure becomes a null result, which setBookDetails shows as an error toast.
            json=null;
        }
        return json;
    }

    @Override
    protected void onPostExecute(String json) {
        onDownloadFinished(json);
    }

    /**
     * Called when results of the download are ready. Calls OpdsBookDetails.setBookDetails(json)
     * @param json JSON string of the tag element of the book received from the server.
     */
    protected void onDownloadFinished(String json) {
        if(progressDialog!=null){
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
        if(activity!=null)
            activity.setBookDetails(json);
        activity=null;
        // Clearing currentTask makes a later attach return false.
        currentTask=null;
    }

    private void showProgressDialog(){
        // Needs a non-null activity, so it is only called from onPreExecute after start or from
        // attach.
        progressDialog=AppUtils.createProgressDialogFromResource(activity, R.string.gettingMetadata);
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(activity.getString(R.string.takeAMoment));
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Sets the downloader's cancelled flag as well as cancelling the task.
                downloader.cancelled=true;
                cancel(true);
                // Cleared only if still current, so a newer task started meanwhile stays
                // reachable.
                if(currentTask==BookDownloadTask.this)
                    currentTask=null;
            }
        });
        progressDialog.show();
    }
}
