/*
 * Gates the start of the app. It checks that the book database exists, that storage write
 * permission is granted and whether the database needs an upgrade. Only then does it open
 * MainActivity in a fresh task. A missing database or refused permission ends with a toast and
 * finish. A needed upgrade runs on a background AsyncTask, and after it MainActivity starts
 * whether or not initialization threw.
 */
package com.torbeto.cclibrary;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;

public class SplashScreen extends AppCompatActivity
{
    /**
     * A final field with a constant initializer is a constant variable, which is why it can be a
     * case label in onRequestPermissionsResult.
     */
    final int permissionRequestCode = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final BookDatabase database = BookDatabase.peekInstance();
        // A null from peekInstance ends the activity after three long toasts, which are shown one
        // after another.
        if (database == null)
        {
            // this is bad!
            Toast.makeText(this, R.string.ccDatabaseCorrupted, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.ccDatabaseCorrupted, Toast.LENGTH_LONG).show();
            Toast.makeText(this, R.string.ccDatabaseCorrupted, Toast.LENGTH_LONG).show();
            finish();
        }
        // need permissions?
        else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        {
            // The splash layout stays behind the dialog; the dialog can't be cancelled, so the
            // user has to pick Next or Cancel.
            setContentView(R.layout.splash_layout);
            AppUtils.log("No permissions!");

            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(this);
            builder.setTitle(R.string.marshmallowNeedPermissionsTitle);
            builder.setMessage(R.string.marshmallowNeedPermissionsSummary);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ActivityCompat.requestPermissions(SplashScreen.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Toast.makeText(SplashScreen.this, R.string.marshmallowCantRunWithoutPermissions,
                            Toast.LENGTH_LONG).show();
                    finish();
                }
            });
            builder.show();
        }
        // is the database upgrading?
        else if (database.needsUpgrade())
        {
            // The upgrade runs off the UI thread while the splash layout is shown.
            setContentView(R.layout.splash_layout);
            new InitDbTask().execute();
        }
        // good to go
        else
        {
            startMainActivity();
        }
    }

    /**
     * Really start MainActivity
     */

    private void startMainActivity()
    {
        // determine the signature of this app
        String appSignature = "UNKNOWN";
        try
        {
            PackageInfo packageInfo =
                    CCApplication.getAppContext().getPackageManager().getPackageInfo(
                            CCApplication.getAppContext().getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signature is used; any failure, such as a missing package entry,
            // leaves the label "UNKNOWN".
            Signature signature = packageInfo.signatures[0];
            // The hash is formatted as uppercase hex, for example 255 gives "FF" and -1 gives
            // "FFFFFFFF".
            appSignature = AppUtils.formatString("%X", signature.hashCode());
        }
        catch (Throwable ex)
        {
            // not interested in this exception
        }

        Analytics.trackEventWithLabel("App Started", "Demo GP Flavor", appSignature);
        Analytics.trackEvent("App Language", AppSettings.getCcApplicationLanguage(getApplicationContext()));

        // Start your app main activity
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK makes MainActivity the root of a new task, and finish removes
        // this screen as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case permissionRequestCode:
            {
                // An empty grantResults array is handled like a refusal, so the activity finishes
                // with the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    AppUtils.log("Permission granted.");
                    // Same upgrade branch as onCreate, since the permission was missing there and
                    // the check was never reached.
                    if (BookDatabase.peekInstance().needsUpgrade())
                    {
                        setContentView(R.layout.splash_layout);
                        new InitDbTask().execute();
                    }
                    else
                    {
                        startMainActivity();
                    }
                }
                else
                {
                    AppUtils.log("no permissions. Finish");
                    Toast.makeText(this, R.string.marshmallowCantRunWithoutPermissions, Toast.LENGTH_LONG).show();
                    finish();
                }

                break;
            }
        }
    }

    private class InitDbTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            return initDatabase(params);
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // Runs on the UI thread after doInBackground and starts MainActivity even when
            // initialization failed, because initDatabase catches and logs every Throwable.
            finishInit(v);
        }

        protected Void initDatabase(Void... voids)
        {
            try
            {
                // this will upgrade the database
                BookDatabase.peekInstance().initialize();

                // After initialize, the worker thread sleeps one second before returning.
                Thread.sleep(1000);
            }
            catch (Throwable ex)
            {
                AppUtils.logDebugException("Initializing DB threw exception", ex);
            }

            return null;
        }

        protected void finishInit(final Void v)
        {
            startMainActivity();
        }
    }
}
