/*
 * Downloads one book format in the background and records it in the local book database, showing a
 * cancellable horizontal progress dialog on the details activity. A single static activeTask lets
 * the activity come and go. detachActivity drops the activity and dialog on pause. attachActivity
 * either reports a success that finished in the meantime or rebinds the activity and shows a new
 * dialog. Provider progress arrives through reportProgress and is passed to the dialog.
 */
package com.torbeto.cclibrary.Cloud;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.LocalData.book.FileManager;

import org.json.JSONObject;

public class CloudDownloadTask extends AsyncTask<Void, Integer, Boolean> implements CloudAPI.CloudProgressReporter {
  /**
   * The most recently started task; starting another replaces this reference.
   */
  private static CloudDownloadTask activeTask;
  private CloudBookDetails detailsActivity;
  private String remotePath;
  private ProgressDialog progressDialog;
  private String localPath;

  private int bookId;

  /**
   * The activity must be usable here, because onPreExecute builds the dialog from it.
   */
  public static void start(CloudBookDetails clouldbookDetails, int bookid, String remotePath, String localpath) {
    activeTask = new CloudDownloadTask(clouldbookDetails, bookid, remotePath, localpath);
    activeTask.execute();
  }



  private CloudDownloadTask(CloudBookDetails detailsActivity, int bookId, String remotePath, String localPath) {
    this.detailsActivity = detailsActivity;
    this.bookId=bookId;
    this.remotePath=remotePath;
    this.localPath=localPath;
  }

  public static void detachActivity() {
    if(activeTask!=null) {
      activeTask.detailsActivity=null;
      if(activeTask.progressDialog!=null) {
        if(activeTask.progressDialog.isShowing())
          activeTask.progressDialog.dismiss();
      }
      // Cleared so the next attach builds a fresh dialog on the new activity.
      activeTask.progressDialog=null;
    }
  }

  public static boolean attachActivity(CloudBookDetails activity) {
    if(activeTask==null)
      return false;
    // A cancelled task is left as it is and nothing is reported.
    if(activeTask.isCancelled())
      return false;
    // A download that succeeded while no activity was attached is reported now.
    if(activeTask.getStatus()==Status.FINISHED) {
      // Cleared first so the success is reported only once.
      activeTask=null;
      activity.onDownloadComplete();
      return true;
    }
    activeTask.detailsActivity=activity;
    activeTask.showProgressDialog();
    return true;
  }

  @Override
  protected void onPreExecute() {
    // Builds the dialog unless attachActivity has already built one.
    if(progressDialog==null)
      showProgressDialog();
  }

  public void showProgressDialog() {
    progressDialog = AppUtils.createProgressDialog(detailsActivity, AppUtils.formatString(detailsActivity.getString(R.string.downloadingFile), localPath));
    progressDialog.setIndeterminate(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMax(100);
    progressDialog.setMessage(detailsActivity.getString(R.string.pleaseWaitForBookDownload));
    progressDialog.setCancelable(true);
    // Cancelling the dialog cancels the task with interruption; onCancelled then clears the active
    // task and no result is reported.
    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        cancel(true);
      }
    });

    progressDialog.show();
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    return downloadBook(params);
  }

  protected Boolean downloadBook(Void... params) {
    boolean downloadSuccess=false;
    // The application context, because the activity may be detached before this runs.
    CloudDownloader downloader=new CloudDownloader(CCApplication.getAppContext());

    try {
      CloudDatabase cdb=CloudDatabase.getInstance();
      // Looks up the provider path for this book and format in the cloud database.
      String calLpath=cdb.getFilePath(bookId, remotePath);
      AppUtils.logAtLevelFormatted(14, "cloud downloader: calLpath=%s, localLpatht=%s", calLpath, localPath);
      // After the file is written, fresh metadata is fetched; a null result deletes the downloaded
      // file and leaves success false, so no file stays without a database entry.
      if(downloader.downloadFile(this, calLpath, localPath)) {
        try {
          JSONObject jsonObject= BookMetadataJson.getBookMetadata(bookId, true, true);
          if(jsonObject==null)
            FileManager.deleteBook(CCApplication.getAppContext(), localPath);
          else {
            downloader.saveMetadata(jsonObject, localPath);
            downloadSuccess = true;
          }
        } catch(Throwable ex) {
          AppUtils.logDebugException("Bookdownloader metadata", ex);
        }
      }

    } catch(Throwable ex) {
      AppUtils.logDebugException("bookdownloader", ex);
    }
    // Any exception along the way leaves the result false.
    return downloadSuccess;
  }

  @Override
  protected void onProgressUpdate(Integer... progress) {
    updateProgress(progress);
  }

  protected void updateProgress(Integer... progress) {
    if(progressDialog!=null) {
      if(progressDialog.isShowing())
        progressDialog.setProgress(progress[0]);
    }
  }

  protected void onPostExecute(Boolean result) {
    onDownloadFinished(result);
  }

  /**
   * On success with an attached activity the activity is notified; on failure a toast is shown
   * using the application context, since the activity may be gone. Both paths then clear the
   * active task.
   */
  protected void onDownloadFinished(Boolean result) {
    if(progressDialog!=null)
      if(progressDialog.isShowing())
        progressDialog.dismiss();

    if(result && detailsActivity!=null)
      detailsActivity.onDownloadComplete();
    else if(result)
      // Kept as the active task, so attachActivity reports the success when the activity resumes.
      return;
    else {
      String cloudDownloadFailed = CCApplication.getAppContext().getString(R.string.cloudDownloadFailed);
      Toast.makeText(CCApplication.getAppContext(), AppUtils.formatString(cloudDownloadFailed, localPath), Toast.LENGTH_LONG).show();
    }

    detailsActivity=null;
    activeTask=null;
  }

  protected void onCancelled() {
    activeTask=null;
    detailsActivity=null;
  }

  /**
   * The message is ignored; only the number reaches the dialog.
   */
  public void reportProgress(String message, int progress) {
    setProgress(progress);
  }

  public void setProgress(int progress) {
    updateProgress(progress);
  }

}
