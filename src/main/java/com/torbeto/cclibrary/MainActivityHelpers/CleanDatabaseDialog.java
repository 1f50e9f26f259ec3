/*
 * Asks the user to confirm cleaning the book database and, on OK, runs BookDatabase vacuum on a
 * background thread behind a progress dialog. The context stored by showCleanDatabaseDialog is
 * read later by the inner task to build and label that dialog, so it must stay valid until the
 * task finishes.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;

/**
 * Shows the dialog for the option to clean the database
 */
public class CleanDatabaseDialog {
	
	/**
	 * Set on each showCleanDatabaseDialog call and read by CleanDatabaseTask.
	 */
	private Context context;
	
	public void showCleanDatabaseDialog (Context context)
	{
		this.context=context;
		AlertDialog.Builder builder=AppUtils.createAlertDialogBuilder(context);
		builder.setTitle(R.string.cleanDatabase);
		builder.setMessage(context.getString(R.string.cleanDatabaseMessage));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new task per click, since an AsyncTask can execute only once.
				new CleanDatabaseTask().execute();
			}
			
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		// Any Throwable from show is swallowed, so the dialog just does not appear.
		try {builder.show();}
		catch(Throwable e) {}
	}
	
	private class CleanDatabaseTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog;
		
		CleanDatabaseTask()
		{
			// Built when OK is clicked, on the UI thread, before execute runs.
			progressDialog=AppUtils.createProgressDialog(context, "");
		}
		
		@Override
		protected void onPreExecute()
		{
			progressDialog.setCanceledOnTouchOutside(false);
			// The user cannot dismiss it, so it stays until onPostExecute.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(context.getString(R.string.cleanDatabaseProgressTitle));
			progressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Failures are ignored, so onPostExecute still runs and removes the dialog.
				BookDatabase.peekInstance().vacuum();
			}
			catch (Throwable e){}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (Throwable e) {}
		}
	}
}
