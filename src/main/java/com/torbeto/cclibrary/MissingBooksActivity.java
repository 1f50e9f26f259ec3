/*
 * A variant of MainActivity that lists the catalog's pending changes and can remove them from the
 * database. When the pending list is empty, RemoveMissingTask runs in the background, adds every
 * book record to it and shows progress, and the list is then shown. The menu swaps in refresh and
 * delete-all actions. Delete-all is refused while connected and otherwise, after confirmation,
 * runs DeleteBooksTask, which removes each listed path from the catalog and closes the activity. A
 * running loadTask is kept across configuration changes, and its progress dialog is rebuilt from
 * saved state.
 */
package com.torbeto.cclibrary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.BookDatabase.ChangeListener;
import com.torbeto.cclibrary.LocalData.book.BookList;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.MainActivityHelpers.SettingsDialogs;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;

import java.util.Iterator;

public class MissingBooksActivity extends MainActivity implements ChangeListener
{

    private Toast toast;
    /**
     * Non-null only while RemoveMissingTask runs; onFinished clears it. While set, menu selections
     * are ignored.
     */
    private RemoveMissingTask loadTask;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A task retained across a configuration change comes back here, so a restart does not
        // begin a second scan.
        Object obj = getLastNonConfigurationInstance();
        if (obj != null)
        {
            loadTask = (RemoveMissingTask) obj;
        }
        if (savedInstanceState != null && loadTask != null)
        {
            boolean showDialog = savedInstanceState.getBoolean("RecreateDialog"); //$NON-NLS-1$
            if (showDialog)
            {
                // The old dialog belonged to the destroyed activity, so a new one is shown and
                // given the saved dialog state.
                loadTask.progressDialog = setupInfoHeader();
                Bundle state = savedInstanceState.getBundle("DialogStuff"); //$NON-NLS-1$
                loadTask.progressDialog.onRestoreInstanceState(state);
            }
        }
        dismissConnectionDialog();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        updateConnectMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_list_grid_toggle);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_missing_books);
        item.setVisible(false);
        item = menu.findItem(R.id.menu_refresh_missing_books);
        item.setVisible(true);
        item = menu.findItem(R.id.menu_delete_all_missing_books);
        item.setVisible(true);
        return true;
    }

    public void onBackPressed()
    {
        // The first back press only warns and arms exitPending. A second press discards the
        // pending list and leaves. Any menu action resets exitPending to false.
        if (!exitPending)
        {
            toast = Toast.makeText(this, R.string.tapBackAgainToReturn, Toast.LENGTH_SHORT);
            toast.show();
            exitPending = true;
        }
        else
        {
            BookDatabase catalog = BookDatabase.peekInstance();
            catalog.clearPendingChanges();
            if (toast != null)
            {
                toast.cancel();
                toast = null;
            }
            finish();
        }

    }

    @Override
    public void finish()
    {
        // Result code 1 is reported to the caller however the activity is closed.
        setResult(1);
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // While the scan runs, every menu item is consumed without action so the pending list is
        // not changed underneath it.
        if (loadTask != null)
        {
            return true;
        }
        exitPending = false;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_refresh_missing_books)
        {
            BookDatabase catalog = BookDatabase.peekInstance();
            // Clearing first makes isKeepScreenOn see an empty list and start a fresh scan.
            catalog.clearPendingChanges();
            isKeepScreenOn();
        }
        else if (itemId == R.id.menu_delete_all_missing_books)
        {
            // Deletion is refused while a calibre connection is active.
            if (CalibreCommunicator.getInstance().isConnected())
            {
                Toast.makeText(this, R.string.cantDeleteBooksWhileConnected, Toast.LENGTH_SHORT).show();
            }
            else
            {
                confirmDelete((BaseBookAdapter<BookList>) bookView.getAdapter());
            }
        }
        else
        {
            super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 with result 1 and a book key removes just that book from the pending list.
        // Result 2 discards the list and rescans.
        if (requestCode == 1)
        {
            if (resultCode == 1 && data != null)
            {
                long primaryKey = data.getLongExtra("com.torbeto.cclibrary.bookPrimaryKey", -1); //$NON-NLS-1$
                if (primaryKey != -1)
                {
                    BookDatabase catalog = BookDatabase.peekInstance();
                    catalog.removePendingChange(primaryKey);
                }
            }
            else if (resultCode == 2)
            {
                BookDatabase catalog = BookDatabase.peekInstance();
                catalog.clearPendingChanges();
                isKeepScreenOn();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Dialog state is saved only while the scan's dialog is on screen, and onCreate rebuilds
        // it from these two keys.
        if (loadTask != null && loadTask.progressDialog != null && loadTask.progressDialog.isShowing())
        {
            savedInstanceState.putBoolean("RecreateDialog", true); //$NON-NLS-1$
            savedInstanceState.putBundle("DialogStuff", loadTask.progressDialog.onSaveInstanceState()); //$NON-NLS-1$
        }

    }

    /**
     * Overridden here to fill the list from the pending changes. If there are none, it scans
     * first, and onFinished fills the list afterwards.
     */
    @Override
    void isKeepScreenOn()
    {
        BookDatabase catalog = BookDatabase.peekInstance();
        if (catalog.hasNoPendingChanges())
        {
            loadTask = new RemoveMissingTask();
            loadTask.execute();
        }
        else
        {
            setBookListData(catalog.getPendingChanges(), "", ""); //$NON-NLS-1$ //$NON-NLS-2$
            invalidateOptionsMenu();
        }

    }


    /**
     * Despite its name, this creates and shows a horizontal progress dialog and returns it to the
     * caller.
     */
    private ProgressDialog setupInfoHeader()
    {
        ProgressDialog progressDialog = AppUtils.createProgressDialogFromResource(MissingBooksActivity.this, R.string.checkingBookFiles);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);

        progressDialog.show();

        return progressDialog;
    }

    private class RemoveMissingTask extends AsyncTask<Void, Integer, Void>
    {

        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            return removeMissingBooks(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        protected Void removeMissingBooks(Void ...params)
        {
            BookDatabase catalog = BookDatabase.peekInstance();
            BookList books = catalog.getAllBookRecords();
            int total = books.size();
            int notificationStep = 0;
            int nextNotify = -1;

            // Each book record is added as a pending change. Since nextNotify always holds the
            // previous step, progress is published once per book, e.g. 1 of 250, 2 of 250.
            Iterator<LocalBook> it = books.iterator();
            while (it.hasNext())
            {
                LocalBook book = it.next();
                catalog.addPendingChange(book);
                notificationStep++;
                if (notificationStep != nextNotify)
                {
                    publishProgress(notificationStep, total);
                    nextNotify = notificationStep;
                }
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            progressDialog = setupInfoHeader();
        }

        protected void updateProgress(Integer ...values)
        {
            try
            {
                // The dialog is shown again if it was closed, the maximum follows the reported
                // total, and any failure while updating is ignored.
                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
                progressDialog.setProgress(values[0]);
                if (progressDialog.getMax() != values[1])
                {
                    progressDialog.setMax(values[1]);
                }
            }
            catch (Throwable t)
            {
                // ignore
            }
        }

        protected void onFinished(Void result)
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (IllegalArgumentException iae)
            {
                // just in case the dialog has vanished - we'd rather not crash
            }
            progressDialog = null;

            // Clearing loadTask re-enables the menu before the list is filled from the pending
            // changes.
            MissingBooksActivity.this.loadTask = null;
            BookDatabase catalog = BookDatabase.peekInstance();
            BookList books = catalog.getPendingChanges();
            setBookListData(books, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
            invalidateOptionsMenu();
        }

    }

    /**
     * Not kept in loadTask, so menu actions and the saved dialog state do not track this task.
     */
    class DeleteBooksTask extends AsyncTask<Void, Integer, Void>
    {

        BaseBookAdapter<BookList> books;
        private int total;
        private ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            return deleteBooks(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            updateProgress(progress);
        }

        public DeleteBooksTask(BaseBookAdapter<BookList> books2, int total2)
        {
            total = total2;
            books = books2;
        }

        protected Void deleteBooks(Void ...params)
        {
            // Books are read from the adapter by position, 0 to total-1, using the count taken
            // when the delete was confirmed. Only catalog entries are removed, with the same false
            // flag the news cleanup uses.
            for (int i = 0; i < total; i++)
            {
                publishProgress(i, total);
                LocalBook book = (LocalBook) books.getItem(i);
                String path = book.getPath();
                AppUtils.logAtLevelFormatted(0,
                        "MissingBooksActivity delete missing book:=%s", //$NON-NLS-1$
                        path);
                try
                {
                    BookDatabase.peekInstance().deleteBook(path, false);
                }
                catch (Throwable t)
                {
                    AppUtils.logDebugException("MissingBooksActivity trying to delete book",//$NON-NLS-1$
                            t);
                }
            }
            return null;
        }


        @Override
        protected void onPreExecute() {
            progressDialog = AppUtils.createProgressDialogFromResource(MissingBooksActivity.this, R.string.deletingMissingBooks);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(total);
            progressDialog.show();

        }

        protected void updateProgress(Integer ...values)
        {
            try
            {
                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
                progressDialog.setProgress(values[0]);
                if (progressDialog.getMax() != values[1])
                {
                    progressDialog.setMax(values[1]);
                }
            }
            catch (Throwable t)
            {
                // ignore
            }
        }

        protected void onFinished(Void result)
        {
            try
            {
                progressDialog.dismiss();
            }
            catch (Throwable t)
            {
                // the dialog may already be gone
            }
            progressDialog = null;

            // Finishing reports result 1 to the caller, through the finish override.
            MissingBooksActivity.this.finish();
        }

    }

    private void confirmDelete(final BaseBookAdapter<BookList> books)
    {
        SettingsDialogs.showConfirmDialog(this, R.string.deleteMissingBooks, new Runnable()
        {

            @Override
            public void run() {
                // The count is read when the user confirms, not when the dialog opens.
                int total = books.getCount();
                DeleteBooksTask task = new DeleteBooksTask(books, total);
                task.execute();
            }
        });
    }

}
