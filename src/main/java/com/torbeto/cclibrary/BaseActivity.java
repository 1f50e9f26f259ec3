/*
 * Connects the background CalibreCommunicator to the screen. The activity registers itself as the
 * communicator's listener in onResume and turns each callback into dialogs, toasts and window
 * flags. Callbacks may arrive off the UI thread, so they only swap dialog fields under the
 * activity's monitor and post Runnables to the main-thread handler. The handler then creates,
 * updates or dismisses the dialogs in the order they were posted. Three progress surfaces share
 * that lock: a sync dialog whose text comes from statusMessage, a horizontal device-info dialog,
 * and a SyncProgressDialog helper for book transfers. onPause dismisses all three and records
 * whether the sync dialog was up, so a restored instance can show it again.
 */
package com.torbeto.cclibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.PasswordStore;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.MainActivityHelpers.SettingsDialogs;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.DeviceFinderTask;

/**
 * Base activity. This controls all the UI while the communicator is working in the
 * background.
 */

public class BaseActivity extends AppCompatActivity implements CalibreCommunicator.CommunicatorListener
{
    /**
     * Created in onCreate on the main thread, so every Runnable posted here runs on the UI thread
     * in posting order; subclasses can post to it too.
     */
    protected Handler handler;
    /**
     * The "waiting / syncing" dialog; replaced by showSyncDialogRunnable and nulled by
     * dismissSyncDialog, always under the activity's monitor.
     */
    private ProgressDialog syncDialog;
    /**
     * Horizontal dialog fed by onDeviceInfo; it stays null until the posted create Runnable
     * actually runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Book transfer progress helper, created lazily by onBookUpdated or onStop2 and dropped by
     * dismissConnectionDialog.
     */
    private SyncProgressDialog connectionHelper;
    /**
     * True between onPause and onResume; while it is true, onBookUpdated still dismisses dialogs
     * but builds no new progress UI.
     */
    private boolean paused;
    /**
     * Whether the sync dialog was showing at the last onPause; it is written to the saved state so
     * the dialog can be rebuilt after recreation.
     */
    private boolean mustCreateInitDialog;
    /**
     * Kept so a later password error can see that a prompt is already showing and not open a
     * second one.
     */
    private Dialog passwordDialog;
    /**
     * Created on the first connect beep in showToast and reused; onDestroy releases it.
     */
    private ToneGenerator toneGenerator;
    /**
     * Static, so it is shared by every BaseActivity instance; it is read when the sync dialog is
     * built or updated, and null means the default waiting text.
     */
    private static String statusMessage;

    /**
     * Posted from communicator callbacks so that the options menu is rebuilt on the UI thread.
     */
    private Runnable invalidateMenuRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            invalidateOptionsMenu();
        }
    };

    //region Constructor & Destructor

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features are requested before super.onCreate because they must be set before any
        // content is added to the window.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        AppUtils.applyTheme(this);
        if (AppUtils.isLollipopOrLater())
        {
            supportRequestWindowFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        }

        super.onCreate(savedInstanceState);
        AppUtils.applyLocale(this);
        AppUtils.applyOrientation(this);

        handler = new Handler();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases the finder task's link to this activity, the counterpart of
        // DeviceFinderTask.attach in disconnectWireless.
        DeviceFinderTask.detach();
        if (toneGenerator != null)
        {
            toneGenerator.release();
            // Nulled so that a later showToast in this instance would build a fresh generator
            // instead of using the released one.
            toneGenerator = null;
        }

        AppUtils.logAtLevel(2, "BaseActivity onDestroy");

        CrashLogger.flush();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        AppUtils.logAtLevel(2, "BaseActivity onStart");
        AppUtils.applyLocale(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AppUtils.logAtLevel(2, "BaseActivity onStop");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Cleared before registering as listener, so callbacks that arrive from now on may build
        // progress UI again.
        paused = false;

        // get the singleton
        CalibreCommunicator.getInstanceWithListener(this);

        // Paired with SearchTask.detach in onPause, so the search task only reports to a resumed
        // activity.
        SearchTask.setActivity(this);
    }

    @Override
    protected synchronized void onPause()
    {
        // Set first so callbacks that arrive during the rest of onPause skip creating the helper
        // dialog.
        paused = true;

        // get those handles and close them
        mustCreateInitDialog = syncDialog != null && syncDialog.isShowing();
        // Cleared so a sync dialog rebuilt after recreation shows the default waiting text instead
        // of a stale message.
        statusMessage = null;

        if (syncDialog != null)
        {
            // onPause runs on the UI thread, so these dismissals happen at once; the fields are
            // nulled so later callbacks do not touch the old dialogs.
            runOnUiThread(new DismissDialogRunnable(syncDialog));
            syncDialog = null;
        }

        if (progressDialog != null)
        {
            runOnUiThread(new DismissDialogRunnable(progressDialog));
            progressDialog = null;
        }

        if (connectionHelper != null)
        {
            runOnUiThread(new DismissHelperRunnable(connectionHelper));
            connectionHelper = null;
        }

        SearchTask.detach();

        super.onPause();
    }

    //endregion

    //region State (saving while rotating again for instance).

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // save show states
        savedInstanceState.putBoolean("mustCreateInitDialog", mustCreateInitDialog);
        // Only the true case is stored; an absent key reads back as false in
        // onRestoreInstanceState.
        if (isKeepScreenOn())
        {
            savedInstanceState.putBoolean("setKeepScreenOn", true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            // restore dialogs
            if (savedInstanceState.getBoolean("mustCreateInitDialog"))
            {
                // Posted instead of shown directly, so the dialog is built after restoration
                // finishes, with statusMessage null and so the waiting text.
                handler.post(showSyncDialogRunnable);
            }

            // keep screen on
            if (savedInstanceState.getBoolean("setKeepScreenOn"))
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    //endregion

    //region Dialogs

    private Runnable showSyncDialogRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Same monitor as the synchronized callbacks, so a dismiss that nulls syncDialog
            // cannot interleave with this replacement.
            synchronized (BaseActivity.this)
            {
                // close any open SyncDialog
                if (syncDialog != null)
                {
                    try
                    {
                        // Any earlier instance is closed first so that only one sync dialog is on
                        // screen; failures while dismissing are ignored.
                        if (syncDialog.isShowing())
                        {
                            syncDialog.dismiss();
                        }
                    }
                    catch (Throwable ex)
                    {

                    }
                }

                syncDialog = AppUtils.createProgressDialogFromResource(BaseActivity.this, R.string.syncingWithCalibre);
                syncDialog.setProgressStyle(0);
                // Example: connectWireless sets statusMessage to the wireless-connection string
                // before posting this, so that text is shown; after onPause it is null and the
                // waiting string is used.
                if (statusMessage != null)
                {
                    syncDialog.setMessage(statusMessage);
                }
                else
                {
                    syncDialog.setMessage(getString(R.string.waitingForCalibre));
                }
                // Not cancelable by back or outside touch; the Cancel button is the only way out,
                // and it disconnects the communicator.
                syncDialog.setCancelable(false);

                syncDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        cancelConnection();
                    }
                });

                try
                {
                    syncDialog.show();
                }
                catch (Throwable ex)
                {
                    AppUtils.logDebugException("Exception showing InitDialog", ex);
                }
            }
        }
    };

    private Runnable updateSyncMessageRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            synchronized (BaseActivity.this)
            {
                // update the message of an open SyncDialog
                if (syncDialog != null)
                {
                    // statusMessage is read when this runs, not when it is posted, so several
                    // onMessage calls in a row end with the latest text shown.
                    syncDialog.setMessage(statusMessage);
                }
            }
        }
    };

    /**
     * Alert shown after a disconnect; the negative button opens the IP address settings dialog
     * instead of cancelling.
     */
    private Runnable showNotConnectedRunnable = new Runnable()
    {
        public void run()
        {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(BaseActivity.this);

            // set title and default button
            builder.setTitle(R.string.notConnectedToCalibre);

            builder.setMessage(R.string.disconnectedFromSilentHost);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            // offer to change the IP address
            builder.setNegativeButton(R.string.changeIPAddress, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SettingsDialogs.showIpAddressDialog(BaseActivity.this);
                }
            });

            try
            {
                builder.show();
            }
            catch (Throwable ex)
            {
                AppUtils.logDebugException("DFSH exception", ex);
            }
        }
    };

    /**
     * Same layout as the not-connected alert, with failed-to-connect texts, posted by
     * onInvalidHost.
     */
    private Runnable showConnectFailedRunnable = new Runnable()
    {
        public void run()
        {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(BaseActivity.this);

            // set title and default button
            builder.setTitle(R.string.failedToConnect);

            builder.setMessage(R.string.connectionToInvalidHostAttempt);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            // offer to change the IP address
            builder.setNegativeButton(R.string.changeIPAddress, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    SettingsDialogs.showIpAddressDialog(BaseActivity.this);
                }
            });

            try
            {
                builder.show();
            }
            catch (Throwable ex)
            {
                AppUtils.logDebugException("CTIH exception", ex);
            }
        }
    };

    private Runnable showConnectionErrorRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Closes all progress UI and drops the connection before the alert, so no progress
            // dialog is left over it.
            clearAllDialogs();
            cancelConnection();

            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(BaseActivity.this);

            // set title and default button
            builder.setTitle(R.string.generalConnectionError1);

            builder.setMessage(getString(R.string.generalConnectionError2));

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            try
            {
                builder.show();
            }
            catch (Throwable ex)
            {
                AppUtils.logDebugException("GCE exception", ex);
            }
        }
    };

    private Runnable showOutOfSpaceRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(BaseActivity.this);

            // set title and default button
            builder.setTitle(R.string.probablyOutOfSpaceTitle);

            StatFs stat = new StatFs(FileManager.getStorageFolder(BaseActivity.this));
            // Both factors are widened to long before multiplying; for example 1,000,000 blocks of
            // 4096 bytes is 4,096,000,000, which is past the int range.
            long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

            // set OOS message
            final String summary = getString(R.string.probablyOutOfSpaceSummary);
            // The free space is passed to the summary template in units of 1024 bytes, for example
            // 1,024,000,000 bytes becomes 1,000,000.
            builder.setMessage(AppUtils.formatString(summary, bytesAvailable / 1024));

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });

            try
            {
                builder.show();
            }
            catch (Throwable ex)
            {
                AppUtils.logDebugException("GCE exception", ex);
            }
        }
    };

    /**
     * Nulls each dialog field now and queues the matching dismissals on the handler, so they run
     * after any show Runnables already queued.
     */
    private synchronized void clearAllDialogs()
    {
        statusMessage = null;

        dismissSyncDialog();
        dismissConnectionDialog();
        dismissProgressDialog();
    }

    //endregion

    //region Calibre Communicator Interface

    /**
     * Notification from communicator that we have now successfully connected to calibre
     *
     * @param isWireless True if this was a wireless device connect, false if it was the USB
     */

    @Override
    public void onConnected(final boolean isWireless)
    {
        // since the CommunicatorListener runs in a different thread we have to do all
        // UI related updates in the UI thread
        handler.post(invalidateMenuRunnable);

        // make sure all dialogs are closed
        clearAllDialogs();

        // Wireless connects count the connection, log an analytics event labelled by the
        // sync-this-time setting, and show the sync dialog; other connects call the onWirelessIdle
        // hook.
        if (isWireless)
        {
            AppSettings.incrementWirelessDeviceConnectionCount(this);
            Analytics.trackEventWithLabel("Connection", "Connect Wireless Device", AppSettings.isSyncBooksThisTime(this) ? "WD Sync" : "WD No Sync");

            // show sync dialog
            handler.post(showSyncDialogRunnable);
        }
        else
        {
            onWirelessIdle();
        }

        // Posted after the dialogs, so the keep-screen-on flag follows the communicator's
        // connected state at the moment it runs.
        handler.post(keepScreenOnRunnable);
    }

    @Override
    public synchronized void onOperationCompleted()
    {
        // Completion, finish and cancel all end the same way, by closing every dialog and clearing
        // the status text.
        clearAllDialogs();
    }

    @Override
    public synchronized void onFinished()
    {
        clearAllDialogs();
    }

    @Override
    public synchronized void onBookUpdated(final int count, final int max, final int total, final int step, final String message, final boolean isMetaData)
    {
        // remove the sync dialog when we actually start receiving metadata or a download.
        dismissSyncDialog();

        // make sure initialization progress dialogs is dismissed.
        dismissProgressDialog();

        // The earlier dismissals still happen while paused; only the creation and update of the
        // transfer helper are skipped.
        if (paused) return;

        // The first update creates the helper and posts its create Runnable; because the update
        // Runnable is posted after it, the update always runs on a built dialog.
        if (connectionHelper == null)
        {
            connectionHelper = new SyncProgressDialog();
            handler.post(connectionHelper.createProgressRunnable(this, count, max, step, message, isMetaData));
        }
        handler.post(connectionHelper.createUpdateRunnable(message, count, total));
    }

    @Override
    public synchronized void onStart2()
    {
        // Resets all progress UI and shows the sync dialog with the current statusMessage or the
        // default text.
        clearAllDialogs();
        handler.post(showSyncDialogRunnable);
    }

    @Override
    public synchronized void onStop2()
    {
        dismissSyncDialog();
        dismissProgressDialog();

        // Reuses a helper left by onBookUpdated, or makes a new one, and queues its send Runnable.
        if (connectionHelper == null)
        {
            connectionHelper = new SyncProgressDialog();
        }

        handler.post(connectionHelper.createSendRunnable(this));
    }

    @Override
    public synchronized void onCancel()
    {
        clearAllDialogs();
    }

    @Override
    public synchronized void onDeviceInfo(final int max, final int progress, final String deviceName, final String message)
    {
        dismissSyncDialog();
        dismissConnectionDialog();

        // do a lazy instantiation of the progress bar dialog
        if (progressDialog == null)
        {
            // A second call that comes before the first Runnable runs posts another create
            // Runnable; that one first dismisses the dialog made by the first.
            handler.post(createProgressRunnable(max, progress, deviceName, message));
        }
        else
        {
            // Once the dialog exists, progress is set in place without rebuilding it.
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public synchronized void onStatusChanged(final boolean started)
    {
        clearAllDialogs();

        // A false status reopens the sync dialog after the clear; a true status leaves no dialog.
        if (!started)
        {
            handler.post(showSyncDialogRunnable);
        }
    }

    @Override
    public synchronized void onMessage(String message)
    {
        // Stored in the static field first, so the posted updater and any sync dialog built later
        // both show this text.
        statusMessage = message;

        dismissConnectionDialog();
        dismissProgressDialog();

        handler.post(updateSyncMessageRunnable);
    }

    @Override
    public void onPasswordError(final String serverId, final String displayName)
    {
        // Runs after 500 ms. It clears dialogs and drops the connection before asking for a
        // password, and does nothing if a password dialog is already showing, so repeated
        // calls never stack dialogs.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                onOperationCompleted();
                cancelConnection();

                if (passwordDialog != null && passwordDialog.isShowing()) return;

                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(BaseActivity.this);
                builder.setTitle(AppUtils.formatString(getString(R.string.passwordNeededFor), displayName));
                final EditText passwordInput = new EditText(BaseActivity.this);
                // Masked single-line text without suggestions, so the typed password is neither
                // shown nor learned by the keyboard.
                passwordInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                        InputType.TYPE_CLASS_TEXT);
                passwordInput.setTextColor(ContextCompat.getColor(BaseActivity.this, android.R.color.black));

                builder.setView(passwordInput);
                builder.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The password is stored under serverId, then a new wireless connect
                        // starts.
                        PasswordStore.savePassword(BaseActivity.this, serverId, passwordInput.getText().toString());

                        connectWireless();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                passwordDialog = builder.create();
                passwordDialog.show();
            }
        }, 500);
    }

    @Override
    public void onNewerVersionAvailable(final int versionCode)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The toast appears only when versionCode exceeds this build's version code and
                    // is higher than the last value prompted for. Storing versionCode makes each
                    // value prompt once.
                    if (AppUtils.getVersionCode(BaseActivity.this) >= versionCode) return;
                    if (versionCode <= AppSettings.getUpgradePromptedVersion(BaseActivity.this)) return;
                    AppSettings.setUpgradePromptedVersion(BaseActivity.this, versionCode);

                    Toast.makeText(BaseActivity.this, "There is an update of Calibre Companion available", Toast.LENGTH_LONG).show();
                }
                catch (Throwable ex)
                {
                    AppUtils.logDebugException("Trying to show update needed", ex);
                }
            }
        });
    }

    @Override
    public void showToast(final String message, final int duration, final boolean isCalibreConnect)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (isCalibreConnect)
                    {
                        // The beep plays once per call, on the alarm stream at volume 100, before
                        // any toast.
                        if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    }

                    // duration is used as a repeat count: each pass queues one long toast, so 3
                    // shows the message three times in turn and 0 shows nothing.
                    for (int i=0; i<duration; i++)
                    {
                        Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                }
                catch (Throwable ex)
                {
                    AppUtils.logDebugException("Trying to show a toast for calibre", ex);
                }
            }
        });
    }

    @Override
    public void onDisconnected()
    {
        // Posted because the callback may arrive on the communicator's thread.
        handler.post(showNotConnectedRunnable);
    }

    @Override
    public void onInvalidHost()
    {
        handler.post(showConnectFailedRunnable);
    }

    @Override
    public void onCalibreBusy(final String errorMessage)
    {
        // direct calibre busy message.

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(BaseActivity.this);

                // set title and default button
                builder.setTitle(R.string.failedToConnect);

                final String message = getString(R.string.calibreBusy);
                builder.setMessage(AppUtils.formatString(message, errorMessage));

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                try
                {
                    builder.show();
                }
                catch (Throwable ex)
                {
                    AppUtils.logDebugException("CB exception", ex);
                }
            }
        });
    }

    @Override
    public void onGeneralConnectionError()
    {
        handler.post(showConnectionErrorRunnable);
    }

    @Override
    public void onProbablyOutOfSpace()
    {
        // out-of-space exception?
        handler.post(showOutOfSpaceRunnable);
    }

    @Override
    public void onNewBooksFound(final int total)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Exactly one book uses its own short string; any other total, including 0, is
                // formatted into the plural template.
                if (total == 1)
                {
                    Toast.makeText(BaseActivity.this, R.string.uploadingOneBookToCalibre, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    final String template = getString(R.string.manyNewBooksFound);
                    Toast.makeText(BaseActivity.this, AppUtils.formatString(template, total), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    //endregion

    //region UI mapping

    // cancel connection attempt
    protected void cancelConnection()
    {
        // Obtains the singleton through getInstanceWithListener with this activity and asks it to
        // disconnect.
        CalibreCommunicator communicator = CalibreCommunicator.getInstanceWithListener(this);
        communicator.disconnect();
    }

    // called when no wireless connection is active; empty by default
    protected void onWirelessIdle()
    {
    }

    /**
     * Starts a wireless connect. Without Wi-Fi, and with the setting that allows the mobile
     * network off, it only shows the not-connected dialog. Otherwise the sync dialog opens with
     * the wireless-connection text, and the communicator is reset and the device finder restarted.
     */
    public void connectWireless()
    {
        AppUtils.logAtLevel(10, "WDConnection: Starting connect process");

        // check connection
        if (!AppUtils.isWifiConnected() && !AppSettings.isWDAllow3g(this))
        {
            // need to show a dialog letting people connect / disconnect
            SettingsDialogs.showNotConnectedDialog(this, null, 0);
        }
        else
        {
            statusMessage = getString(R.string.wirelessDeviceConnection);
            handler.post(showSyncDialogRunnable);

            // reset the communicator and start looking for calibre
            disconnectWireless();
        }
    }

    public void disconnectWireless()
    {
        CalibreCommunicator communicator = CalibreCommunicator.getInstanceWithListener(this);
        // The reset comes before the finder starts, so the search begins from a clean communicator
        // state.
        communicator.reset();

        DeviceFinderTask.attach(this).start();
    }

    /**
     * Builds the device-info dialog. count becomes the bar maximum and progress its first value;
     * deviceName is the dialog message.
     */
    private Runnable createProgressRunnable(final int count, final int progress, final String deviceName, final String message)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (BaseActivity.this)
                {
                    // close any open ProgressDialog
                    if (progressDialog != null)
                    {
                        try
                        {
                            if (progressDialog.isShowing())
                            {
                                progressDialog.dismiss();
                            }
                        }
                        catch (Throwable ex)
                        {

                        }
                    }

                    // A null message falls back to the syncing resource string; otherwise the
                    // message is handed to createProgressDialog.
                    if (message == null) progressDialog = AppUtils.createProgressDialogFromResource(BaseActivity.this, R.string.syncingWithCalibre);
                    else progressDialog = AppUtils.createProgressDialog(BaseActivity.this, message);

                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setMessage(deviceName);
                    progressDialog.setMax(count);
                    progressDialog.setCancelable(false);

                    progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            cancelConnection();
                        }
                    });
                    try
                    {
                        progressDialog.show();
                        // Progress is set after show, inside the same try, so a failure to show is
                        // logged and the progress is skipped.
                        progressDialog.setProgress(progress);
                    }
                    catch (Throwable ex)
                    {
                        AppUtils.logDebugException("Exception showing ProgressDialog", ex);
                    }
                }
            }
        };
    }

    //endregion

    //region Search

    public void onSearch(final String query, final boolean fresh)
    {

    }

    //endregion

    //region Misc Methods

    private synchronized void dismissConnectionDialog()
    {
        // Safe when no helper exists, because DismissHelperRunnable skips a null helper.
        handler.post(new DismissHelperRunnable(connectionHelper));
        connectionHelper = null;
    }

    private synchronized void dismissSyncDialog()
    {
        // Captures the current instance for dismissal and nulls the field at once, so later code
        // under the lock sees no dialog.
        handler.post(new DismissDialogRunnable(syncDialog));
        syncDialog = null;
        // Also closes a sync dialog created by a show runnable that was posted earlier.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (BaseActivity.this)
                {
                    if (syncDialog != null)
                    {
                        new DismissDialogRunnable(syncDialog).run();
                        syncDialog = null;
                    }
                }
            }
        });
    }

    private synchronized void dismissProgressDialog()
    {
        // The Runnable captures the dialog now, so a dialog created later by a queued create
        // Runnable is not affected.
        handler.post(new DismissDialogRunnable(progressDialog));
        progressDialog = null;
    }

    //endregion

    private boolean isKeepScreenOn()
    {
        // Tests the window flag bit; the result is only used to save that state in
        // onSaveInstanceState.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) > 0;
    }

    /**
     * Keep screen on
     */

    private Runnable keepScreenOnRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // keep screen on while connected
            final CalibreCommunicator communicator = CalibreCommunicator.getInstance();
            // Uses getInstance, not getInstanceWithListener, so checking the state does not
            // register a listener.
            if (communicator.isConnected())
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    ///////////////////////////////////////////////////
    //  private classes
    ///////////////////////////////////////////////////

    private class DismissDialogRunnable implements Runnable
    {
        private final Dialog dialog;

        public DismissDialogRunnable(Dialog dialog)
        {
            this.dialog = dialog;
        }

        @Override
        public void run()
        {
            try
            {
                // Null-tolerant and dismisses only a showing dialog; any Throwable from isShowing
                // or dismiss is ignored.
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
            catch (Throwable ex)
            {

            }
        }
    }

    private class DismissHelperRunnable implements Runnable
    {
        private final SyncProgressDialog helper;

        public DismissHelperRunnable(SyncProgressDialog helper)
        {
            this.helper = helper;
        }

        @Override
        public void run()
        {
            try
            {
                // A null helper is skipped; any Throwable thrown by dismiss is ignored.
                if (helper != null)
                {
                    helper.dismiss();
                }
            }
            catch (Throwable ex)
            {

            }
        }
    }
}
