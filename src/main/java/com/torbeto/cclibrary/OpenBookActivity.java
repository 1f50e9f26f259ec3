/*
 * A small activity that opens a book by its primary key and then closes once it stops being
 * visible. It reads the key from the intent extra named after the package plus ".prikey", passes
 * it to FileManager.openBookById with a "Read From Widget" label, and records in settings that the
 * book was opened in the background.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.FileManager;

public class OpenBookActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            // Lets a widget open a book by its key; the activity finishes once it is stopped.
            Intent serviceIntent = this.getIntent();
            Bundle extras = serviceIntent.getExtras();
            // If the extra is missing, getLong returns 0 as the key; if there are no extras at
            // all, the exception is caught below and a toast is shown.
            long key = extras.getLong(this.getPackageName() + ".prikey"); //$NON-NLS-1$
            FileManager.openBookById(this, key, this, "Read From Widget"); //$NON-NLS-1$
            AppSettings.setOpenedInBackground(this, true);
        }
        catch (Throwable t)
        {
            AppUtils.logDebugException("OpenBookActivity exception getting book", t); //$NON-NLS-1$
            // Showing the toast is wrapped separately so a failure there is only logged.
            try
            {
                Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
            }
            catch (Throwable t1)
            {
                AppUtils.logDebugException("toast failed in OpenBookActivity", t1); //$NON-NLS-1$
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Finishing in onStop means the activity does not stay in the task once the opened book or
        // another screen covers it.
        finish();
    }

}
