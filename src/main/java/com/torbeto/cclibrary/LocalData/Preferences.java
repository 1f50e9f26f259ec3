/*
 * Builds and maintains the app's settings screen on the android.preference framework. onCreate
 * points the preference manager at a named settings file and calls initPreferences. That method
 * inflates the XML, adds generated sort lists, attaches click and change listeners and refreshes
 * every summary, and only then registers this activity as the shared-preference listener.
 * onSharedPreferenceChanged sends each changed key to a summary updater, a dependent-checkbox
 * adjustment, a full rebuild or finish(). Backup and restore run through BackupRestore callbacks,
 * and values captured when restore is clicked are compared afterwards to decide on database work,
 * while private SelectionCallback classes load and save ItemSelectorDialog choices.
 */
package com.torbeto.cclibrary.LocalData;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.Analytics;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.CrashLogger;
import com.torbeto.cclibrary.Cloud.BaseCloudAPI;
import com.torbeto.cclibrary.FormatSelectorDialog;
import com.torbeto.cclibrary.LocalData.book.Collation;
import com.torbeto.cclibrary.LocalData.book.FileManager;
import com.torbeto.cclibrary.LocalData.book.SafHelper;
import com.torbeto.cclibrary.LocalData.book.SortRules;
import com.torbeto.cclibrary.MainActivityHelpers.AmbilWarnaDialog;
import com.torbeto.cclibrary.MainActivityHelpers.CleanDatabaseDialog;
import com.torbeto.cclibrary.MainActivityHelpers.CsAliasesDialog;
import com.torbeto.cclibrary.MainActivityHelpers.DisplayOnBooklistDialog;
import com.torbeto.cclibrary.MainActivityHelpers.DontShowAgainDialog;
import com.torbeto.cclibrary.MainActivityHelpers.HierarchicalGroupsDialogHelper;
import com.torbeto.cclibrary.MainActivityHelpers.IpAddressDialog;
import com.torbeto.cclibrary.MainActivityHelpers.ItemSelectorDialog;
import com.torbeto.cclibrary.MainActivityHelpers.SaveCoverImageDialog;
import com.torbeto.cclibrary.MainActivityHelpers.SettingsDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.TemplateTesterDialog;
import com.torbeto.cclibrary.Widgets.WidgetUpdater;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * updateAllSummaries tests this object with instanceof against PreferencesBookDetails,
 * PreferencesCloudBookDetails, PreferencesContentServer and PreferencesCloud. The same screen
 * therefore greys out a different set of options depending on which of those types the running
 * activity is an instance of.
 */
public class Preferences extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, BackupRestore.BackupCallback {
    /**
     * Maps raw stored keys that have no widget of their own, such as the address, port and
     * cover-location entries, to the key of the preference whose summary shows them. It is rebuilt
     * on every initPreferences run and is consulted before any other branch in
     * onSharedPreferenceChanged.
     */
    private HashMap<String, String> settingsKeyMap;
    /**
     * Set through setStorageExtension before the folder chooser is launched, and read and cleared
     * in onActivityResult. If it is null when the result arrives, the result is only logged and no
     * books are moved.
     */
    private String storageExtension;
    /**
     * Holds the formats dialog most recently opened from the book formats preference, so the
     * completion step of the book move in onActivityResult can refresh it. It stays null until
     * that preference is clicked.
     */
    private FormatSelectorDialog bookFormatsHelper;
    /**
     * Download cover size captured when restore is clicked. While it is null, every change of the
     * download cover size shows the takes-effect-after-connection toast in
     * updateDownloadCoverSizeSummary.
     */
    private Integer initialCoverSize;
    /**
     * String form of the custom-column grouping list, captured in the restore click handler.
     * onRestoreFinished compares it with the restored value, so it must be set before that
     * callback reports success.
     */
    private String savedBackupJson;
    /**
     * Read and read-date sync column names captured next to savedBackupJson. If either differs
     * after a successful restore, the read columns count as changed and database work is
     * requested.
     */
    private String savedReadSyncColumn;
    private String savedReadDateSyncColumn;
    /**
     * Performs the book move in onActivityResult, where it is used without a null check. It must
     * therefore be assigned before a chooser result with request code 1 arrives.
     */
    public StorageFolderChooser storageFolderChooser;
    /**
     * Becomes true when the restore-group-at-startup option changes in either direction during
     * this session, and is handed back to the caller as a result extra in finish().
     */
    private boolean restoreGroupAtStartup;

    // OnCreate - called when the activity is created. An activity is destroyed and recreated
    // when the screen rotates. This creates the preference window and initialises the preferences
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Night view paints both the list and the window black before any preference is added, so
        // the screen never flashes the default background.
        if (AppSettings.isNightViewSelected(this)) {
            getListView().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        // Cleared on every creation, including the recreation after a rotation, so a change made
        // before the activity was recreated is no longer reported by finish().
        restoreGroupAtStartup = false;

        // use the named preferences file
        getPreferenceManager().setSharedPreferencesName("App settings");

        // enable the back button in the title bar
        getDelegateActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup preferences screen
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // populate the list
        initPreferences();
    }

    @Override
    public void finish() {
        // finish() always reports RESULT_CANCELED. The caller learns whether the restore-group
        // option was touched from the extra, not from the result code. The language and e-ink
        // branches of onSharedPreferenceChanged and a successful restore also close the screen
        // through this method.
        Intent intent = new Intent();
        intent.putExtra("com.torbeto.cclibrary.setGroupOnStartup", restoreGroupAtStartup);
        setResult(Activity.RESULT_CANCELED, intent);
         super.finish();
    }

    /**
     * Builds one auto-sort list for a group. Every group gets the same label and key arrays, the
     * current value is read from stored settings before the preference is attached, and the
     * default is the internal none key. The summary is only a placeholder; callers run
     * updateAutoSortSummary after adding the preference to the screen.
     */
    private ListPreference createListPreference(String key,
                                                String groupName,
                                                String entries[],
                                                String values[]) {
        ListPreference pref = new ListPreference(this);
        pref.setTitle(groupName);
        pref.setKey(key);
        pref.setEntryValues(values);
        pref.setEntries(entries);
        pref.setValue(AppSettings.getPreferenceString(this, key));
        pref.setDefaultValue(getString(R.string.internalKeyNone));
        pref.setSummary(R.string.currentValueSubheading);

        return pref;
    }

    /**
     * Rebuilds the whole screen. It is called from onCreate and again from
     * onSharedPreferenceChanged when shown groups, custom columns or user-defined sorts change, so
     * it must tolerate being run repeatedly while the activity is open.
     */
    private void initPreferences() {
        // stop listening while the screen is rebuilt
        AppSettings.unregisterPreferenceListener(this, this);
        // Clearing the screen before inflating again lets this method be rerun without duplicating
        // items. The freshly inflated preference objects then need their listeners attached again,
        // which setClickListeners does further down.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preferences);

        // get a list of all sort keys that can be set by automatic search
        String keys[] = SortRules.getInstance().getSortKeys(true);
        // Labels and keys go into parallel lists, so index i of the entries array is the label of
        // the sort whose key sits at index i of the values array, as ListPreference expects.
        ArrayList<String> entries = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        for (String key : keys) {
            entries.add(SortRules.getInstance().getLabel(key));
            values.add(key);
        }
        String[] entries_array = entries.toArray(new String[entries.size()]);
        String[] values_array = values.toArray(new String[values.size()]);

        // Keys of the groups currently shown in the drawer. An auto-sort preference is enabled
        // only when its group is in this set, so a hidden group's sort stays listed but greyed
        // out.
        HashSet<String> set = new HashSet<String>(AppSettings.getSelectedGroupsToShow(this));

        // arrays corresponding one-to-one for the group names and their keys.
        PreferenceScreen root = (PreferenceScreen) findPreference(getString(R.string.pref_gdAutosortPreference));
        // The auto-sort screen is emptied and filled again because the set of custom groups can
        // differ from one rebuild to the next.
        root.removeAll();
        // These three resource arrays are read in parallel by index. internal_groups gives the
        // preference key, group_names the title, and group_keys the key looked up in the
        // shown-groups set. The loop runs over internal_groups, so the other two arrays must be at
        // least as long.
        String[] internal_groups = getResources().getStringArray(R.array.autoSortKeys);
        String[] group_names = getResources().getStringArray(R.array.groupDrawerTitles);
        String[] group_keys = getResources().getStringArray(R.array.groupDrawerInternalKeys);
        for (int i = 0; i < internal_groups.length; i++) {
            ListPreference pref = createListPreference(internal_groups[i], group_names[i],
                                                        entries_array, values_array);
            root.addPreference(pref);
            updateAutoSortSummary(internal_groups[i]);
            pref.setEnabled(set.contains(group_keys[i]));
        }

        // Now the user-selectable group titles
        ArrayList<String> selected_groups = AppSettings.getGroupOnCustomColumns(this);
        // Custom group preferences use the stored prefix plus the group key as their key.
        // onSharedPreferenceChanged tests that same prefix with startsWith to route changes to
        // updateAutoSortSummary. Titles come from the all-groups map, so a group missing from that
        // map gets a null title.
        LinkedHashMap<String, String> all_groups = AppSettings.getAllGroupsToShow(this);
        String prefix = getString(R.string.gdAutosortPrefNamePrefix);
        for (String group : selected_groups) {
            String full_group = prefix + group;
            ListPreference pref = createListPreference(full_group, all_groups.get(group),
                                                        entries_array, values_array);
            root.addPreference(pref);
            updateAutoSortSummary(full_group);
            pref.setEnabled(set.contains(group));
        }

        // The not-grouping sort list reuses the same label and key arrays as the per-group lists,
        // so every sort offered for a group is offered here as well.
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_sortWhenNotGrouping));
        pref.setEntries(entries_array);
        pref.setEntryValues(values_array);
        updateSortWhenNotGroupingSummary();

        String[] entries1 = getResources().getStringArray(R.array.pref_languagesEntries);
        String[] values1 = getResources().getStringArray(R.array.pref_languagesValues);
        // getSortedLanguageIndices returns a permutation used to reorder names and codes together.
        // For example, with entries [German, English] and indices [1, 0], both arrays are rebuilt
        // in the order English, German, and each code stays beside its own name.
        int[] sortedIndices = SettingsDialogs.getSortedLanguageIndices(this, entries1);
        String[] languageEntries = new String[sortedIndices.length];
        String[] languageValues = new String[sortedIndices.length];
        for (int i = 0; i < sortedIndices.length; i++) {
            languageEntries[i] = entries1[sortedIndices[i]];
            languageValues[i] = values1[sortedIndices[i]];
        }
        ListPreference languages = (ListPreference) findPreference(getString(R.string.pref_ccApplicationLanguage));
        languages.setEntries(languageEntries);
        languages.setEntryValues(languageValues);

        // This runs while the listener is unregistered, so filling in a default name does not
        // reach onSharedPreferenceChanged. That is why ensureDeviceName writes the device
        // information itself.
        ensureDeviceName();

        // the view pane buttons option is in several different places, three to be exact.
        CheckBoxPreference viewPane1 = (CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons1));
        // Only the two secondary copies are set here. The main pane-buttons checkbox reads its
        // persisted value when inflated, and the change branches keep all three in step
        // afterwards.
        viewPane1.setChecked(AppSettings.usePaneButtons(this));
        CheckBoxPreference viewPane2 = (CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons2));
        viewPane2.setChecked(AppSettings.usePaneButtons(this));

        // Order matters here. Listeners and summaries are set up before the preference listener is
        // registered again, so values persisted during the rebuild are not routed back into
        // onSharedPreferenceChanged.
        buildSettingsKeyMap();
        setClickListeners();
        updateAllSummaries();
        AppSettings.registerPreferenceListener(this, this);
    }

    // when the activity is closed
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of initPreferences, so the destroyed activity
        // stops receiving change callbacks.
        AppSettings.unregisterPreferenceListener(this, this);
    }


    // This overrides the back key in the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the action bar's home item is handled, and it is routed to the normal back
        // behaviour. Every item, handled or not, is reported as consumed by returning true, and
        // anything thrown by onBackPressed is logged instead of propagated.
        if (item.getItemId() == android.R.id.home) {
            try {
                onBackPressed();
            } catch (Throwable e) {
                // log the exception instead of letting it escape
                AppUtils.logDebugException("Strange exception in Preferences.onOptionsItemSelected", e);
            }
        }
        return true;
    }

    // make the home button of nested preference screens close their dialog
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The base class opens a nested screen in a dialog, so after this call the dialog exists
        // and its action bar can be patched. The base call's result is discarded and false is
        // always returned.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference instanceof PreferenceScreen) {
            try {
                fixDialogHomeButton((PreferenceScreen)preference);
            } catch (Throwable e) {
                AppUtils.logDebugException("Trying to fix the home button on the action bar", e);
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public void fixDialogHomeButton(PreferenceScreen screen) {
        // A nested screen shows in its own Dialog, and this attaches a dismiss listener to that
        // dialog's home button so tapping it closes only the nested screen. It gives up on API 11
        // and below, when the screen has no dialog, when the dialog has no action bar, or when no
        // home view is found.
        final Dialog dialog = screen.getDialog();
        if(Build.VERSION.SDK_INT <= 11 || dialog == null || dialog.getActionBar() == null) {
            return;
        }

        dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
        View homeBtn = dialog.findViewById(android.R.id.home);

        if(homeBtn == null)
            return;

        View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        // The listener goes on the widest container found. If the home image sits in a FrameLayout
        // inside a LinearLayout, the LinearLayout gets it; a FrameLayout with any other parent
        // gets it itself; otherwise the image view gets it.
        ViewParent homeBtnContainer = homeBtn.getParent();

        // The home button is an ImageView inside a FrameLayout
        if(homeBtnContainer instanceof FrameLayout) {
            ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
            if(containerParent instanceof LinearLayout) {
                containerParent.setOnClickListener(dismissDialogClickListener);
            } else {
                ((FrameLayout)homeBtnContainer).setOnClickListener(dismissDialogClickListener);
            }
        } else {
            homeBtn.setOnClickListener(dismissDialogClickListener);
        }
    }

    /**
     * Remember the storage extension used when the folder chooser returns.
     *
     * @param ext The extension
     */
    public void setStorageExtension(String ext) {
        // Must be called before the chooser is launched with request code 1, because
        // onActivityResult ignores the result while this value is null.
        storageExtension = ext;
    }

    /**Method onActivityResult
     * Handles the return from the SAF folder chooser. The returned URI is resolved to a
     * real path and the books are moved there.
     *
     * @param requestCode is the request code from the intent (1 meaning to get base storage dir)
     * @param resultCode is the response code, RESULT_OK if it is an ok
     * @param data is the intent that contains the chosen folder URI
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppUtils.logFormatted("onActivityResult requestCode=%d, resultCode=%d", requestCode, resultCode);

        // Only request code 1 is handled. The extension is read and cleared first, so a later
        // result cannot reuse a stale value. The tree URI is resolved and then turned into a
        // filesystem path; a null URI gets a permission toast and a null path is only logged. On
        // success the books move to that path.
        if (requestCode == 1)
            if (resultCode == Activity.RESULT_OK) {
                String ext = storageExtension;
                storageExtension = null;
                if (ext != null) {
                    Uri uri = SafHelper.resolveTreeUri(this, data.getData());
                    if (uri != null) {
                        String path = SafHelper.resolveRealPath(this, uri);
                        if (path == null) {
                            AppUtils.log("storage not selected");
                        } else {
                            AppUtils.logFormatted("Storage Access Manager returned ext: %s, uri: %s, path: %s",
                                                   ext, uri.toString(), path);
                            // The Runnable is the completion step given to moveBooks. It reads
                            // bookFormatsHelper when it runs, not when it is created, so it
                            // refreshes whichever formats dialog is current then, if any.
                            storageFolderChooser.moveBooks(path, uri,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (bookFormatsHelper != null)
                                            bookFormatsHelper.refresh(Preferences.this);
                                    }
                                });
                        }
                    } else
                        Toast.makeText(this, "Could not get permissions to use that folder", Toast.LENGTH_LONG).show();
                } else
                    AppUtils.log("storageAccessFrameworkExtension is null");
            } else {
                // Any result other than RESULT_OK, including cancelling the chooser, leaves
                // storage unchanged and tells the user no folder was chosen.
                AppUtils.log("No folder chosen with SAF chooser");
                Toast.makeText(this, R.string.lollipopNoFolderChosen, Toast.LENGTH_LONG).show();
            }
    }

    // this is called when the user has changed any preference.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A settings group found in settingsKeyMap takes precedence, so the raw address, port and
        // cover-location keys are handled only by their group's summary updater. Otherwise the key
        // is compared with each preference key in turn, the first match runs, and unmatched keys
        // are ignored.
        final Preferences context = this;
        final String group = settingsKeyMap.get(key);
        if (group != null) {
            // the one special group for connection options is being changed
            // Update the summary of the settings group.
            if (group.equals(getString(R.string.pref_wdSettings)))
                updateWirelessSummary();
            else if (group.equals(getString(R.string.pref_csSettings)))
                updateCalibreSummary();
            else if (group.equals(getString(R.string.pref_saveCoverImageToFile)))
                updateCoverFileSummary();
        } else if (key.equals(getString(R.string.pref_groupOnCustomColumns1))) {
            // Both custom-column preferences show the same categories text, so both summaries are
            // refreshed. The screen is then rebuilt because the auto-sort list gains or loses
            // custom groups.
            updateGroupSummary(R.string.pref_groupOnCustomColumns1);
            updateGroupSummary(R.string.pref_groupOnCustomColumns2);
            initPreferences(); // reload the display of the preferences
        } else if (key.equals(getString(R.string.pref_sizeBoldLine)) ||
                key.equals(getString(R.string.pref_sizeNormalLine)) ||
                key.equals(getString(R.string.pref_sizeBookDetails))) {
            // update the summaries of the font sizes
            updateFontSizeSummaries();
        } else if (key.equals(getString(R.string.pref_thumbnailSize))) {
            updateThumbnailSizeSummary();
        } else if (key.equals(getString(R.string.pref_gridview_thumbnail_size))) {
            updateThumbnailGridSummary();
        } else if (key.equals(getString(R.string.pref_gridview_aspect_ratio))) {
            updateAspectRatioSummary();
        } else if (key.equals(getString(R.string.pref_coverSize))) {
            updateCoverSizeSummary();
        } else if (key.equals(getString(R.string.pref_gridview_shelf_material))) {
            updateShelfMaterialSummary();
        } else if (key.equals(getString(R.string.pref_isReadSyncColumn))) {
            updateReadColumnSummary();
        } else if (key.equals(getString(R.string.pref_isReadDateSyncColumn))) {
            updateReadDateColumnSummary();
        } else if (key.equals(getString(R.string.pref_deviceName))) {
            // The new name is written into the saved device information before the summary is
            // refreshed, so the stored copy does not lag behind the setting.
            sendDeviceNameToCalibre();
            updateDeviceNameSummary();
        } else if (key.startsWith(getString(R.string.gdAutosortPrefNamePrefix))) {
            // A per-group auto-sort key, built as prefix plus group key in initPreferences,
            // refreshes only its own summary. A key with the prefix but no matching preference on
            // screen is absorbed by the catch in updateAutoSortSummary.
            updateAutoSortSummary(key);
        } else if (key.equals(getString(R.string.pref_sortWhenNotGrouping))) {
            updateSortWhenNotGroupingSummary();
        } else if (key.startsWith(getString(R.string.gdShowPrefNamePrefix))) {
            // Changing which groups are shown rebuilds the screen, so each auto-sort preference is
            // enabled or greyed out again to match the new set.
            initPreferences();
        } else if (key.equals(getString(R.string.pref_oneWayReadSync))) {
            updateOneWaySyncState();
        } else if (key.equals(getString(R.string.pref_userDefinedSort1))) {
            // Each user-defined sort refreshes its own summary and then rebuilds the screen, so
            // the sort lists, which are regenerated from SortRules in initPreferences, are read
            // again.
            updateUserDefinedSortSummary(R.string.pref_userDefinedSort1);
            initPreferences();
        } else if (key.equals(getString(R.string.pref_userDefinedSort2))) {
            updateUserDefinedSortSummary(R.string.pref_userDefinedSort2);
            initPreferences();
        } else if (key.equals(getString(R.string.pref_ccApplicationLanguage))) {
            // A language change refreshes the summary and closes the screen. The e-ink option
            // below also closes it, without a summary update. In both cases the caller receives
            // the result through finish().
            updateLanguageSummary();
            finish();
        } else if (key.equals(getString(R.string.pref_attemptEinkCorrections))) {
            finish();
        } else if (key.equals(getString(R.string.pref_orientationLock))) {
            // The orientation is applied to this activity at once instead of waiting for the next
            // screen.
            updateOrientationSummary();
            AppUtils.applyOrientation(this);
        } else if (key.equals(getString(R.string.pref_maxBookListAuthorLength))) {
            updateAuthorLengthSummary();
        } else if (key.equals(getString(R.string.pref_downloadCoverSize))) {
            updateDownloadCoverSizeSummary();
        } else if (key.equals(getString(R.string.pref_useUuidFileNames))) {
            // Each template-related checkbox passes its own key as the rule, so
            // updateTemplateCheckboxes knows which checkbox just changed and lets it win.
            updateTemplateCheckboxes(R.string.pref_useUuidFileNames);
        } else if (key.equals(getString(R.string.pref_CSUseCalibreTemplate))) {
            updateTemplateCheckboxes(R.string.pref_CSUseCalibreTemplate);
        } else if (key.equals(getString(R.string.pref_useCCFileTemplate))) {
            updateTemplateCheckboxes(R.string.pref_useCCFileTemplate);
            // ask the user if s/he wants to view/touch up this template
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_useCCFileTemplate));
            // Ticking the file template offers the template tester through a don't-show-again
            // dialog, and unticking it shows nothing. The runnable uses the captured activity as
            // its context.
            boolean isChecked = pref.isChecked();
            if (isChecked)
                new DontShowAgainDialog().showDontShowAgain(this, R.string.templateTest,
                    R.string.templateTestFromPreferencesSummary, getString(R.string.pref_CSUseCalibreTemplate),
                    new Runnable() {
                        @Override
                        public void run() {
                            TemplateTesterDialog.showTemplateTester(context, null);
                        }
                    });
        } else if (key.equals(getString(R.string.pref_connectOffActionBar))) {
            // Turning connect-from-action-bar on also enables and ticks the disconnect option.
            // Turning it off greys out and unticks that option. This matches
            // updateDisconnectOffState, except that the enabled case forces the tick on.
            CheckBoxPreference disconnect = (CheckBoxPreference) findPreference(getString(R.string.pref_disconnectOffActionBar));
            boolean canDisconnect = AppSettings.connectOffActionBar(this);
            if (canDisconnect) {
                disconnect.setEnabled(true);
                disconnect.setChecked(true);
            } else {
                disconnect.setEnabled(false);
                disconnect.setChecked(false);
            }
        } else if (key.equals(getString(R.string.pref_restoreGroupAtStartup))) {
            // Set on any change, whether ticked or unticked; the flag only records that the option
            // was changed during this session.
            restoreGroupAtStartup = true;
        } else if (key.equals(getString(R.string.pref_tapOnBookAction))) {
            updateTapActionSummary();
        } else if (key.equals(getString(R.string.pref_autoConnectTimeMinute))) {
            // Both the minute key and the enable key lead to the same refresh. That refresh shows
            // the alarm time only while auto-connect is on.
            updateAutoConnectSummary();
        } else if (key.equals(getString(R.string.pref_enableAutoConnect))) {
            updateAutoConnectSummary();
        } else if (key.equals(getString(R.string.pref_deleteNewsOlderThanDays))) {
            updateNewsSummaries();
        } else if (key.equals(getString(R.string.pref_newsTag))) {
                updateNewsSummaries();
        } else if (key.equals(getString(R.string.pref_usePaneButtons))) {
            // keep the other copies of this option in step
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons));
            // Setting the copies persists their values, which calls this method again for each
            // copy. Their branches set the main checkbox to the value it already has, and an
            // unchanged setChecked stores nothing, so the chain stops after one round.
            CheckBoxPreference pref1 = (CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons1));
            pref1.setChecked(pref.isChecked());
            CheckBoxPreference pref2 = (CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons2));
            pref2.setChecked(pref.isChecked());
         } else if (key.equals(getString(R.string.pref_usePaneButtons1))) {
            // keep the main copy of this option in step
            CheckBoxPreference pref1 = (CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons1));
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons));
            pref.setChecked(pref1.isChecked());
        } else if (key.equals(getString(R.string.pref_usePaneButtons2))) {
            // keep the main copy of this option in step
            CheckBoxPreference pref2 = (CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons2));
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons));
            pref.setChecked(pref2.isChecked());
        } else if (key.equals(getString(R.string.pref_cloudProvider))) {
            updateCloudProviderSummary();
        } else if (key.equals(getString(R.string.pref_cloudShowFirstLettersCount))) {
            updateCloudLettersSummary();
        } else if (key.equals(getString(R.string.pref_displayOnBookListTopMaxLines))) {
            updateMaxLinesSummary(R.string.pref_displayOnBookListTopMaxLines);
        } else if (key.equals(getString(R.string.pref_displayOnBookListMiddleMaxLines))) {
            updateMaxLinesSummary(R.string.pref_displayOnBookListMiddleMaxLines);
        } else if (key.equals(getString(R.string.pref_displayOnBookListBottomMaxLines))) {
            updateMaxLinesSummary(R.string.pref_displayOnBookListBottomMaxLines);
        } else if (key.equals(getString(R.string.pref_saveCoverImageToFile))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            // When the stored flag reads false while the checkbox is still ticked, the checkbox is
            // unticked to match the stored value before the summary is refreshed.
            if (!AppSettings.saveCoverImageToFile(this) && pref.isChecked())
                pref.setChecked(false);
            updateCoverFileSummary();
        } else if (key.equals(getString(R.string.pref_enableWirelessDeviceConnection)) ||
                   key.equals(getString(R.string.pref_syncBookFormats))) {
            // The wireless-device screen is usable when either wireless connection or format sync
            // is on. This is the same rule applied when the screen is built in setClickListeners.
            PreferenceScreen ps = (PreferenceScreen) findPreference(getString(R.string.pref_wirelessDeviceCategory));
            ps.setEnabled(AppSettings.enableWirelessDeviceConnection(this) ||
                            AppSettings.syncBookFormats(this));
        } else if (key.equals(getString(R.string.pref_enableContentServerConnection))) {
            PreferenceScreen ps = (PreferenceScreen) findPreference(getString(R.string.pref_contentServerCategory));
            ps.setEnabled(AppSettings.enableContentServerConnection(this));
        } else if (key.equals(getString(R.string.pref_enableCloudConnection))) {
            PreferenceScreen ps = (PreferenceScreen) findPreference(getString(R.string.pref_cloudPreferencesScreen));
            ps.setEnabled(AppSettings.enableCloudConnection(this));
        } else if (key.equals(getString(R.string.pref_allowAnalytics))) {
            // Turning statistics off tracks the disabled event first and applies the opt-out
            // 10,000 ms later from a Handler on the current thread's looper, so the event is sent
            // before opting out. Turning statistics on applies the opt-out state first and then
            // tracks the enabled event.
            if (!AppSettings.allowAnalytics(this)) {
                Analytics.trackEvent("Statistics Action", "Statistics Disabled");
                // apply the opt out status after a delay
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the application context, which outlives this activity during the
                        // delay.
                        Analytics.applyOptOut(CCApplication.getAppContext());
                    }
                }, 10000 /* 10 seconds */);
            } else {
                Analytics.applyOptOut(CCApplication.getAppContext());
                Analytics.trackEvent("Statistics Action", "Statistics Enabled");
            }
        }
    }

    // make sure there is always a device name
    private void ensureDeviceName() {
        // Only a null or empty name is replaced, with the Build.MODEL string. The replacement is
        // also written to the saved device information because initPreferences calls this while
        // the preference listener is unregistered.
        EditTextPreference pref = (EditTextPreference) findPreference(getString(R.string.pref_deviceName));
        if (pref.getText() == null || pref.getText().length() == 0) {
            pref.setText(Build.MODEL);
            sendDeviceNameToCalibre();
        }
    }

    // store the device name in the saved device information
    private void sendDeviceNameToCalibre() {
        // Loads the stored device information JSON, sets its device_name field to the current
        // setting and saves it back. A JSON error is logged, and the object is still saved as it
        // stands.
        JSONObject jsonObject = DeviceInfoStore.loadDeviceInfo(this);
        try {
            jsonObject.put("device_name", AppSettings.getDeviceName(this));
        } catch (JSONException e) {
            AppUtils.logDebugException("SetCalibreDeviceName JSON error", e);
        }
        DeviceInfoStore.saveDeviceInfo(this, jsonObject);
    }

    // map raw settings keys to the preference whose summary shows them
    private void buildSettingsKeyMap() {
        // Several raw keys map to one group. Wireless address and port both map to the wireless
        // settings key, and the four content-server address and port keys map to the
        // content-server settings key, so a change to any of them triggers one summary refresh.
        settingsKeyMap = new HashMap<String, String>();
        settingsKeyMap.put("calibre IP address", getString(R.string.pref_wdSettings));
        settingsKeyMap.put("calibre port", getString(R.string.pref_wdSettings));
        settingsKeyMap.put("calibre cs IP address", getString(R.string.pref_csSettings));
        settingsKeyMap.put("calibre cs port", getString(R.string.pref_csSettings));
        settingsKeyMap.put("calibre cs alt IP address", getString(R.string.pref_csSettings));
        settingsKeyMap.put("calibre cs alt port", getString(R.string.pref_csSettings));
        settingsKeyMap.put("SAVE_COVER_TO_FILE_LOCATION",
                getString(R.string.pref_saveCoverImageToFile));
    }

    // set click listeners when needed
    private void setClickListeners() {
        // Setup click listener for the book formats and folders dialog
        Preference myPref = findPreference(getString(R.string.pref_bookFormatsAndFolders));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // A new dialog is created on each click and kept in bookFormatsHelper for the
                // later refresh. The Calibre connection is dropped right after the dialog is
                // shown.
                bookFormatsHelper = new FormatSelectorDialog();
                bookFormatsHelper.show(Preferences.this);
                CalibreCommunicator.getInstance().disconnect();
                return true;
            }
        });

        myPref = findPreference(getString(R.string.pref_csAliases));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new CsAliasesDialog().show(Preferences.this);
                return true;
            }
        });

       // Setup click listener for deleting passwords
        myPref = findPreference(getString(R.string.pref_deletePasswords));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SettingsDialogs.showReenterPasswordDialog(Preferences.this);
                return true;
            }
        });

        // Setup click listener for resetting (erasing) the list of don't show again dialogs
        myPref = findPreference(getString(R.string.pref_resetDialogsNotToShow));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Stores an empty map through setStackWidgetWrap and then confirms with a toast.
                // The click is always reported as handled.
                AppSettings.setStackWidgetWrap(Preferences.this, new LinkedHashMap<String, Boolean>());
                Toast.makeText(Preferences.this, R.string.resetDialogsNotToShowToast, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Setup clear known reader apps preference listener
        myPref = findPreference(getString(R.string.pref_clearDefaultReaderApps));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Clears the remembered reader apps and turns the native app warning flag back on
                // before confirming with a toast.
                AppSettings.clearDefaultReaders(Preferences.this);
                AppSettings.setShowNativeKindleAppWarning(Preferences.this, true);
                Toast.makeText(Preferences.this, R.string.readerAppChoicesCleared, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // Setup click listener for manually setting the IP for a wireless connection to Calibre
        myPref = findPreference(getString(R.string.pref_wdSettings));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SettingsDialogs.showIpAddressDialog(Preferences.this);
                return true;
            }
        });

        // Setup click listener for autoconnection
        final Preferences context = this;
        myPref = findPreference(getString(R.string.pref_enableAutoConnect));
        // This is a change listener, so it runs before the new value is stored. Choosing on opens
        // the time picker, and returning true accepts the change whether or not a time is then
        // picked.
        myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if ((Boolean) o)
                    showConnectionAlarmDialog(context);
                return true;
            }
        });

        // Setup click listener for save book cover image to file location
        myPref = findPreference(getString(R.string.pref_saveCoverImageToFile));
        // Works like the auto-connect listener: ticking the box opens the cover location dialog
        // before the value is stored, and the change is always accepted.
        myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if ((Boolean) o)
                    SaveCoverImageDialog.show(context);
                return true;
            }
        });

        // Setup click listener for manually setting the IP for a wireless connection to Calibre
        // server
        myPref = findPreference(getString(R.string.pref_csSettings));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The IP dialog is built with this activity and shown on it; the resulting address
                // and port keys reach the content-server summary through settingsKeyMap.
                new IpAddressDialog(Preferences.this).show(Preferences.this);
                return true;
            }
        });

        // Setup click listener for changing the groups shown in the group drawer
        // Click listeners are set for only the custom category 1 and 2 preferences here
        // because this changes the options in the custom groups section of regular group
        // drawer.
        myPref = findPreference(getString(R.string.pref_groupOnCustomColumns1));
        // Both custom-column preferences open the same dialog. onSharedPreferenceChanged reacts to
        // the first key by refreshing both summaries and rebuilding the screen.
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SettingsDialogs.showCustomCategoryDialog(Preferences.this);
                return true;
            }
        });

        myPref = findPreference(getString(R.string.pref_groupOnCustomColumns2));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SettingsDialogs.showCustomCategoryDialog(Preferences.this);
                return true;
            }
        });

        // Setup listener for cleaning the database
        myPref = findPreference(getString(R.string.pref_cleanDatabase));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                new CleanDatabaseDialog().showCleanDatabaseDialog(Preferences.this);
                return true;
            }
        });

        // Setup listener for sending debug messages
        myPref = findPreference(getString(R.string.pref_sendDebugLog));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // A null log file means debug logging is off, and the user gets a toast. The
                // canonical path only checks that the file resolves; if getCanonicalPath throws,
                // logPath stays null and the click does nothing visible. The attachment itself
                // uses a file URI of the log.
                File logFile = CrashLogger.getLogFile(CrashLogger.LogType.DEBUG_LOG);
                if (logFile != null) {
                    String logPath = null;
                    try {
                        logPath = logFile.getCanonicalPath();
                    } catch (IOException e) {

                    }
                    if (logPath != null) {
                        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"debug-logs@support.example"});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.appName) + " debug log");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "The debug log should be attached to this message.");
                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logFile));
                        // If no mail activity can be started, the failure is logged and a toast is
                        // attempted, and any error from the toast is ignored.
                        try {
                            startActivity(emailIntent);
                        } catch (Throwable e) {
                            AppUtils.logDebugException("trying to send email ", e);
                            try {
                                Toast.makeText(Preferences.this,
                                    R.string.cantSendEmail, Toast.LENGTH_LONG).show();
                            } catch (Throwable e1) {
                                // doesn't matter, ignore
                            }
                        }
                    }
                } else {
                    Toast.makeText(Preferences.this, "Debug logs are disabled", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        // set up the options for what column in Calibre contains the is_read attribute
        myPref = findPreference(getString(R.string.pref_isReadSyncColumn));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The same dialog serves both sync-column preferences; the key resource tells it
                // which column setting to edit.
                SettingsDialogs.showIsReadColumnDialog(Preferences.this, R.string.pref_isReadSyncColumn);
                return true;
            }
        });

        // set up the options for what column in Calibre contains the date read
        myPref = findPreference(getString(R.string.pref_isReadDateSyncColumn));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SettingsDialogs.showIsReadColumnDialog(Preferences.this, R.string.pref_isReadDateSyncColumn);
                return true;
            }
        });

        // set up the user defined sort 1 options
        myPref = findPreference(getString(R.string.pref_userDefinedSort1));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Each user-defined sort opens the same dialog, distinguished by the key resource,
                // and its change branch rebuilds the screen.
                SettingsDialogs.showUserDefinedSortDialog(Preferences.this, R.string.pref_userDefinedSort1);
                return true;
            }
        });

        // set up the user defined sort 2 options
        myPref = findPreference(getString(R.string.pref_userDefinedSort2));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SettingsDialogs.showUserDefinedSortDialog(Preferences.this, R.string.pref_userDefinedSort2);
                return true;
            }
        });

        // toast for comment1 - constant content so toast on click
        myPref = findPreference(getString(R.string.pref_comment1));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This preference has fixed content, so a click only shows a toast explaining how
                // to choose book detail items.
                Toast.makeText(Preferences.this, R.string.chooseBookDetailsItemsToast,
                                Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        // create a dialog showing where to find instructions for translating C-C
        myPref = findPreference(getString(R.string.pref_helpTranslateCC));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SettingsDialogs.showTranslationHelpDialog(Preferences.this);
                return true;
            }
        });

        // called when backup settings is clicked
        myPref = findPreference(getString(R.string.pref_backupSettings));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                BackupRestore.startBackup(Preferences.this, Preferences.this);
                return true;
            }
        });

        // called when restore settings is clicked
        myPref = findPreference(getString(R.string.pref_restoreSettings));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // save information to check for changes causing other actions
                Preferences pedit = Preferences.this;
                // The snapshot is taken before the restore starts so onRestoreFinished can tell
                // whether the grouping columns or read columns changed; without it those fields
                // are null when the restore ends. Setting initialCoverSize also silences the cover
                // size toast when the restored size is unchanged.
                initialCoverSize = AppSettings.getDownloadCoverSize(pedit);
                savedBackupJson = AppSettings.getGroupOnCustomColumns(pedit).toString();
                savedReadSyncColumn = AppSettings.getIsReadSyncColumn(pedit);
                savedReadDateSyncColumn = AppSettings.getIsReadDateSyncColumn(pedit);

                BackupRestore.startRestore(Preferences.this, Preferences.this);
                return true;
            }
        });

        // the gdShowScreenPreference is a virtual preference that determines what internal groups appear
        // in the group drawer.
        myPref = findPreference(getString(R.string.pref_gdShowScreenPreference));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each item-selector preference pairs ItemSelectorDialog with one
                // SelectionCallback class below. The four boolean flags and three resource IDs are
                // passed exactly as shown, and the callback supplies the options and saves the
                // choice.
                new ItemSelectorDialog().showDialog(Preferences.this, new GroupDrawerProvider(),
                        true, false, false, true,
                        R.string.selectItemsToDisplayInGroupDrawer,
                        R.string.selectItemsToDisplayInGroupDrawerHelpTitle,
                        R.string.selectItemsToDisplayInGroupDrawerHelpMessage);
                return true;
            }
        });

        // which fields to search in simple search is a virtual preference that determines
        // which fields are searched.
        myPref = findPreference(getString(R.string.pref_fieldsInSimpleSearch));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ItemSelectorDialog().showDialog(Preferences.this, new SearchFieldsProvider(),
                        false, false, false, false,
                        R.string.fieldsInSimpleSearch,
                        R.string.fieldsInSimpleSearchHelpTitle,
                        R.string.fieldsInSimpleSearchHelpMessage);
                return true;
            }
        });

        // smShowSortScreenPreference
        myPref = findPreference(getString(R.string.pref_smShowSortScreenPreference));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ItemSelectorDialog().showDialog(Preferences.this, new SortMenuProvider(),
                        true, false, false, true,
                        R.string.chooseSortsInMenu,
                        R.string.chooseSortsInMenuHelpTitle,
                        R.string.chooseSortsInMenuHelpMessage);
                return true;
            }
        });

        // sorts shown on the book list
        myPref = findPreference(getString(R.string.pref_showSortOnBooklistPreference));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ItemSelectorDialog().showDialog(Preferences.this, new BooklistSortProvider(),
                        false, false, true, true,
                        R.string.showSortInBooklistTitle,
                        R.string.showSortInBooklistHelpTitle,
                        R.string.showSortInBooklistHelpMessage);
                return true;
            }
        });

        // sorts shown on the book list, second entry point
        myPref = findPreference(getString(R.string.pref_showSortOnBooklistPreference1));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Two preferences open the same booklist sort dialog, each with its own new
                // provider, so either entry point edits the same stored list.
                new ItemSelectorDialog().showDialog(Preferences.this, new BooklistSortProvider(),
                        false, false, true, true,
                        R.string.showSortInBooklistTitle,
                        R.string.showSortInBooklistHelpTitle,
                        R.string.showSortInBooklistHelpMessage);
                return true;
            }
        });

        // showFirstLettersForGroups
        myPref = findPreference(getString(R.string.pref_showFirstLettersForGroups));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ItemSelectorDialog().showDialog(Preferences.this, new GroupAutoSortProvider(),
                        false, false, true, true,
                        R.string.showFirstLettersForGroupsTitle,
                        R.string.showFirstLettersForGroupsTitle,
                        R.string.showFirstLettersForGroupsSummary);
                return true;
            }
        });

        // howGroupsAreSorted
        myPref = findPreference(getString(R.string.pref_howGroupsAreSorted));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new ItemSelectorDialog().showDialog(Preferences.this, new GroupSortProvider(),
                        false, false, true, false,
                        R.string.howToSortGroupsTitle,
                        R.string.howToSortGroupsTitle,
                        R.string.howToSortGroupsSummary);
                return true;
            }
        });

        // hierarchicalGroups
        myPref = findPreference(getString(R.string.pref_hierarchicalGroups));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The hierarchical groups dialog is shown directly; its changes reach no branch of
                // onSharedPreferenceChanged.
                HierarchicalGroupsDialogHelper.showHierarchicalGroupsDialog(Preferences.this);
                return true;
            }
        });

        // displayOnBooklistTop
        myPref = findPreference(getString(R.string.pref_displayOnBooklistTop));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Four booklist positions share one dialog, told apart by the key resource passed
                // in.
                DisplayOnBooklistDialog.showDisplayOnBooklistDialog(Preferences.this,
                        R.string.pref_displayOnBooklistTop);
                return true;
            }
        });

        // displayOnBooklistMidLeft
        myPref = findPreference(getString(R.string.pref_displayOnBooklistMidLeft));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DisplayOnBooklistDialog.showDisplayOnBooklistDialog(Preferences.this,
                        R.string.pref_displayOnBooklistMidLeft);
                return true;
            }
        });

        // displayOnBooklistMidRight
        myPref = findPreference(getString(R.string.pref_displayOnBooklistMidRight));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DisplayOnBooklistDialog.showDisplayOnBooklistDialog(Preferences.this,
                        R.string.pref_displayOnBooklistMidRight);
                return true;
            }
        });

        // displayOnBooklistBottom
        myPref = findPreference(getString(R.string.pref_displayOnBooklistBottom));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DisplayOnBooklistDialog.showDisplayOnBooklistDialog(Preferences.this,
                        R.string.pref_displayOnBooklistBottom);
                return true;
            }
        });

        myPref = findPreference(getString(R.string.pref_viewAutoconnectLog));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Shows the stored connection log in a dialog; the click is always consumed.
                SettingsDialogs.showConnectionLogDialog(Preferences.this);
               return true;
            }
        });

        myPref = findPreference(getString(R.string.pref_cloudResetAll));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Nothing is cleared until the user confirms. Confirming clears all cloud
                // connection data and then deletes the local cloud folder tree.
                SettingsDialogs.showConfirmDialog(Preferences.this,
                        R.string.cloudResetConnectionAreSure,
                        new Runnable() {
                            @Override
                            public void run() {
                                BaseCloudAPI.clearAllConnectionInformation();
                                FileManager.deleteTree(FileManager.getCloudFolder(Preferences.this));
                            }
                        });

                return true;
            }
        });

        myPref = findPreference(getString(R.string.pref_cloudSeeFAQ));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("http://help.example/index.php?solution_id=1049");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    // If no activity can open the link, the user gets a toast instead of the
                    // exception escaping the click handler.
                    startActivity(intent);
                } catch (Throwable e) {
                    Toast.makeText(Preferences.this, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        myPref = findPreference(getString(R.string.pref_showPrivacyPolicy));
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Uri uri = Uri.parse("http://help.example/privacy_policy");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (Throwable e) {
                    Toast.makeText(Preferences.this, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        myPref = findPreference(getString(R.string.pref_gridview_shelf_material));
        myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                try {
                    // Only choosing the one-colour material opens the colour picker, seeded with
                    // the stored colour. OK stores the picked colour and cancel changes nothing.
                    // The list value is accepted either way, and any error from the picker is
                    // logged.
                    if (o.equals(getString(R.string.materialOneColor)))
                        SettingsDialogs.runCategoryPicker(Preferences.this,
                                AppSettings.getSingleBookshelfColor(Preferences.this),
                                new AmbilWarnaDialog.ColorPickListener() {
                                    @Override
                                    public void onOk(AmbilWarnaDialog dialog, int color) {
                                        AppSettings.setSingleBookshelfColor(Preferences.this, color);
                                    }

                                    @Override
                                    public void onCancel(AmbilWarnaDialog dialog) {
                                        // do nothing
                                    }
                                });
                } catch (Throwable e) {
                    AppUtils.logDebugException("exception getting/setting onecolor value", e);
                }
                return true; // always take the change, selecting opens another dialog
            }
        });

        // grey out the wireless device options if necessary
        PreferenceScreen ps = (PreferenceScreen) findPreference(getString(R.string.pref_wirelessDeviceCategory));
        // Initial enabled states for the three connection screens follow the same rules as the
        // matching branches in onSharedPreferenceChanged, which update them later.
        ps.setEnabled(AppSettings.enableWirelessDeviceConnection(this) ||
                        AppSettings.syncBookFormats(this));

        // grey out the calibre content server options if necessary
        ps = (PreferenceScreen) findPreference(getString(R.string.pref_contentServerCategory));
        ps.setEnabled(AppSettings.enableContentServerConnection(this));

        // grey out the cloud options if necessary
        ps = (PreferenceScreen) findPreference(getString(R.string.pref_cloudPreferencesScreen));
        ps.setEnabled(AppSettings.enableCloudConnection(this));

        // set the title of the checkbox enabling sync of formats.
        Preference syncPref = (Preference) findPreference(getString(R.string.pref_syncBookFormats));
        // The format sync checkbox title is made from two strings joined by a slash, in the form
        // A/B.
        String summary = getString(R.string.wirelessDeviceConnection) + "/" +
                            getString(R.string.syncBooksHeading);
        syncPref.setTitle(summary);

        // disable attemptEinkCorrection while night view is selected
        if (AppSettings.isNightViewSelected(this))
            disablePreference(R.string.pref_attemptEinkCorrections, R.string.disabledBecauseOfNightView);
    }

    @Override
    public void onBackupFinished(boolean ok) {
        // A failed backup gets a toast; a successful one shows nothing here.
        if (!ok)
            Toast.makeText(this, R.string.backupSettingsFailed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRestoreStarting() {
        // stop listening for preference changes
        AppSettings.unregisterPreferenceListener(this, this);
    }

    @Override
    public void onRestoreFinished(boolean ok) {
        // On failure the screen stays open, so listening starts again.
        if (!ok) {
            Toast.makeText(this, R.string.restoreSettingsFailed, Toast.LENGTH_LONG).show();
            AppSettings.registerPreferenceListener(this, this);
        } else {
            // Migrations run first so the comparisons see migrated values. For example, if the
            // grouping list was [a] and the restore yields [a, b] with matching read column names,
            // applyDatabaseChanges is called with fieldsChanged true and readColumnsChanged false.
            // Widgets are then refreshed and the screen closes without registering the listener
            // again.
            AppSettings.runAllMigrations(this);
            boolean fieldsChanged =
                !savedBackupJson.equals(AppSettings.getGroupOnCustomColumns(this).toString());
            boolean readColumnsChanged =
                !savedReadSyncColumn.equals(AppSettings.getIsReadSyncColumn(this)) ||
                    !savedReadDateSyncColumn.equals(AppSettings.getIsReadDateSyncColumn(this));

            if (fieldsChanged || readColumnsChanged) {
                SettingsDialogs.applyDatabaseChanges(this, fieldsChanged, readColumnsChanged);
            }

            WidgetUpdater.updateAllWidgets(this);
            Toast.makeText(this, R.string.restoreSettingsSucceeded, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void disablePreference(int nameId, int summaryId) {
        // Greys out a preference and replaces its summary. A later call for the same key
        // overwrites the summary, so the last matching condition in updateAllSummaries decides the
        // text shown.
        Preference pref = (Preference) findPreference(getString(nameId));
        pref.setEnabled(false);
        pref.setSummary(summaryId);
    }

    private void hideFolderBrowsingOnOldAndroid() {
        // only allow folder browsing for Android 4.4+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Preference pref = (Preference) findPreference(getString(R.string.pref_allowFolderBrowsingOnKitkat));
            PreferenceScreen screen = (PreferenceScreen) findPreference(getString(R.string.pref_otherPreferencesCategory));
            screen.removePreference(pref);
            AppSettings.setAllowFolderBrowsingOnKitkat(this, false);
        }
    }

    private void updateAutoConnectSummary() {
        Preference pref = (Preference) findPreference(getString(R.string.pref_enableAutoConnect));
        if (AppSettings.enableAutoConnect(this)) {
            // The time shown uses today's date with the stored hour and minute and zero seconds,
            // formatted in the device's time style. For example, hour 7 and minute 5 appear as
            // 7:05 AM in a 12-hour US locale.
            DateFormat normalFormat = android.text.format.DateFormat.getTimeFormat(this);
            Calendar nextAlarm = Calendar.getInstance();
            nextAlarm.set(Calendar.HOUR_OF_DAY, AppSettings.getAutoConnectTimeHour(this));
            nextAlarm.set(Calendar.MINUTE, AppSettings.getAutoConnectTimeMinute(this));
            nextAlarm.set(Calendar.SECOND, 0);
            nextAlarm.set(Calendar.MILLISECOND, 0);
            String format = String.format(getString(R.string.currentValueSubheading), normalFormat.format(nextAlarm.getTime()));
            // Auto-connect on gives "<summary>. <current value>". Off gives only the base summary.
            pref.setSummary(AppUtils.formatString("%s. %s",
                    new Object[]{getString(R.string.connectionAlarmPrefSummary), format}));
        } else
            pref.setSummary(getString(R.string.connectionAlarmPrefSummary));
    }

    // update all of the summaries
    private void updateAllSummaries() {
        // All summaries are filled first and the version and context checks below run afterwards,
        // so a disabled preference ends with its disabled reason instead of its value summary.
        updateWirelessSummary();
        updateCalibreSummary();
        updateGroupSummary(R.string.pref_groupOnCustomColumns1);
        updateGroupSummary(R.string.pref_groupOnCustomColumns2);
        updateFontSizeSummaries();
        updateDeviceNameSummary();
        updateCoverFileSummary();
        updateReadDateColumnSummary();
        updateReadColumnSummary();
        updateOneWaySyncState();
        updateUserDefinedSortSummary(R.string.pref_userDefinedSort1);
        updateUserDefinedSortSummary(R.string.pref_userDefinedSort2);
        updateAuthorLengthSummary();
        updateOrientationSummary();
        updateLanguageSummary();
        updateTemplateCheckboxes(R.string.pref_CSUseCalibreTemplate);
        updateTemplateCheckboxes(R.string.pref_useUuidFileNames);
        updateTemplateCheckboxes(R.string.pref_useCCFileTemplate);
        updateDisconnectOffState();
        hideFolderBrowsingOnOldAndroid();
        updateAutoConnectSummary();
        updateNewsSummaries();
        updateTapActionSummary();
        updateMaxLinesSummary(R.string.pref_displayOnBookListBottomMaxLines);
        updateMaxLinesSummary(R.string.pref_displayOnBookListMiddleMaxLines);
        updateMaxLinesSummary(R.string.pref_displayOnBookListTopMaxLines);
        updateCloudProviderSummary();
        updateCloudLettersSummary();

        // handle any version-specific items
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            // Honeycomb and earlier
            disablePreference(R.string.pref_openGroupingDrawerOnWideDevices, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_ccApplicationLanguage, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbInBookGrid, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbInBookList, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbInGroupDrawer, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbPermanently, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbOnLeft, R.string.prefDisabledInGingerbread);
            Toast.makeText(this, R.string.prefItemsDisabledInGingerbread, Toast.LENGTH_SHORT).show();
        }

        // disable options that can't be changed from book details
        if (this instanceof PreferencesBookDetails || this instanceof PreferencesCloudBookDetails) {
            disablePreference(R.string.pref_comment1, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_csAliases, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_ccApplicationLanguage, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_bookFormatsAndFolders, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_csSettings, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_wdSettings, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_deviceName, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_usePaneButtons, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_groupOnCustomColumns1, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_groupOnCustomColumns2, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_useUuidFileNames, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_deletePasswords, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_isReadSyncColumn, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_isReadDateSyncColumn, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_updateDateReadOnReaderLaunch, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_oneWayReadSync, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_restoreSettings, R.string.prefDisabledInBookDetails);
            Toast.makeText(this, R.string.prefsItemsDisabledInBookDetails, Toast.LENGTH_SHORT).show();
        }

        // disable options that can't be modified while connected to the content server or cloud
        if (this instanceof PreferencesContentServer ||
                this instanceof PreferencesCloud ||
                this instanceof PreferencesCloudBookDetails) {
            disablePreference(R.string.pref_comment1, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_csAliases, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_ccApplicationLanguage, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_bookFormatsAndFolders, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_csSettings, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_usePaneButtons, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_groupOnCustomColumns1, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_groupOnCustomColumns2, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_useUuidFileNames, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_CSUseCalibreTemplate, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_deletePasswords, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_restoreSettings, R.string.disabledBecauseYouAreCurrentlyConnected);
            Toast.makeText(this, R.string.prefsItemsDisabledWhileConnected, Toast.LENGTH_SHORT).show();
        }

        if (this instanceof PreferencesCloud || this instanceof PreferencesCloudBookDetails) {
            // don't let the user change cloud options while connected
            disablePreference(R.string.pref_cloudPreferencesScreen, R.string.disabledBecauseYouAreCurrentlyConnected);
        }

        // options that can't be changed while connected to calibre
        if (CalibreCommunicator.getInstance().isConnected()) {
            disablePreference(R.string.pref_ccApplicationLanguage, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_groupOnCustomColumns1, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_groupOnCustomColumns2, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_useUuidFileNames, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_CSUseCalibreTemplate, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_wdSettings, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_bookFormatsAndFolders, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_coverSize, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_deviceName, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_cleanDatabase, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_isReadSyncColumn, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_isReadDateSyncColumn, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_updateDateReadOnReaderLaunch, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_restoreSettings, R.string.disabledBecauseYouAreCurrentlyConnected);
            Toast.makeText(this, R.string.prefsItemsDisabledWhileConnected, Toast.LENGTH_SHORT).show();
        }
    }

    // ensure that no more than one of these three template checkboxes are selected
    private void updateTemplateCheckboxes(int rule) {
        // rule names the checkbox that just changed, and only that checkbox's stored setting is
        // consulted. If it is on, the other two template checkboxes are unticked and greyed out;
        // the file template also ticks and enables overwrite, while the other two untick and grey
        // it out. If it is off, all three are enabled and overwrite is unticked and greyed out.
        CheckBoxPreference UsePref = (CheckBoxPreference) findPreference(getString(R.string.pref_CSUseCalibreTemplate));
        CheckBoxPreference PathPref = (CheckBoxPreference) findPreference(getString(R.string.pref_useUuidFileNames));
        CheckBoxPreference TemplPref = (CheckBoxPreference) findPreference(getString(R.string.pref_useCCFileTemplate));
        CheckBoxPreference OverwritePref = (CheckBoxPreference) findPreference(getString(R.string.pref_replaceExistingBookFiles));

        if (rule == R.string.pref_useUuidFileNames && AppSettings.useUuidFileNames(this)) {
            /* if UUID file path ids are being used then disable all other options */
            UsePref.setChecked(false);
            UsePref.setEnabled(false);
            TemplPref.setChecked(false);
            TemplPref.setEnabled(false);
            OverwritePref.setChecked(false);
            OverwritePref.setEnabled(false);
        } else if (rule == R.string.pref_CSUseCalibreTemplate && AppSettings.useCalibreTemplate(this)) {
            /* if Calibre paths are being used then disable all other options */
            PathPref.setChecked(false);
            PathPref.setEnabled(false);
            TemplPref.setChecked(false);
            TemplPref.setEnabled(false);
            OverwritePref.setChecked(false);
            OverwritePref.setEnabled(false);
        } else if (rule == R.string.pref_useCCFileTemplate && AppSettings.useCcFileTemplate(this)) {
            /* if using the C-C template then disable the other path options and allow overwriting */
            PathPref.setChecked(false);
            PathPref.setEnabled(false);
            UsePref.setChecked(false);
            UsePref.setEnabled(false);
            OverwritePref.setChecked(true);
            OverwritePref.setEnabled(true);
        } else {
            // make sure every template checkbox is enabled and the overwrite option is
            // turned off
            UsePref.setEnabled(true);
            TemplPref.setEnabled(true);
            PathPref.setEnabled(true);
            OverwritePref.setChecked(false);
            OverwritePref.setEnabled(false);
        }
    }

    private void updateDisconnectOffState() {
        CheckBoxPreference disconnectPref = (CheckBoxPreference) findPreference(getString(R.string.pref_disconnectOffActionBar));
        // When connect-from-action-bar is off, the disconnect option is unticked and greyed out.
        // Otherwise it is only enabled, and its tick is left as stored.
        if (!AppSettings.connectOffActionBar(this)) {
            disconnectPref.setChecked(false);
            disconnectPref.setEnabled(false);
        } else
            disconnectPref.setEnabled(true);
    }

    private void updateNewsSummaries() {
        // Both news summaries are rewritten together, whichever of their two keys changed.
        Preference pref = (Preference) findPreference(getString(R.string.pref_deleteNewsOlderThanDays));
        String s = AppUtils.formatString(getString(R.string.deleteNewsOlderThanDaysSummary),
                new Object[]{AppSettings.getDeleteNewsOlderThanDays(this)});
        pref.setSummary(s);
        pref = (Preference) findPreference(getString(R.string.pref_newsTag));
        s = AppUtils.formatString(getString(R.string.deleteNewsTagSummary), new Object[]{AppSettings.getNewsTag(this)});
        pref.setSummary(s);
    }

    private void updateTapActionSummary() {
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_tapOnBookAction));
        // getEntry gives the label of the current value, which is what the summary shows.
        String s = AppUtils.formatString(getString(R.string.tappingBookChoiceSubheading), new Object[]{pref.getEntry()});
        pref.setSummary(s);
    }

    private void updateWirelessSummary() {
        Preference pref = (Preference) findPreference(getString(R.string.pref_wdSettings));
        // An empty stored address shows automatic discovery; otherwise the address and port are
        // formatted together with the shared address-and-port template.
        if (AppSettings.getCalibreIpAddress(this).length() == 0)
            pref.setSummary(getString(R.string.automatic));
        else
            pref.setSummary(AppUtils.formatString(getString(R.string.ipAddressAndPortActualNumbers),
                    new Object[]{AppSettings.getCalibreIpAddress(this), AppSettings.getCalibrePort(this)}));
    }

    private void updateCalibreSummary() {
        String alt_addr=null;
        int alt_port;
        // Main part: no address and no port shows automatic; a port alone is formatted with the
        // wireless device address; an address with a port is formatted together; an address with
        // port 0 is shown bare. A non-empty alternate address is appended on a new line after
        // Alternate:, with its port only when non-zero. For example, main H with port 9080 and
        // alternate K with port 0 gives the formatted H, then Alternate: K.
        String main_addr = AppSettings.getCalibreCsIpAddress(this);
        int main_port = AppSettings.getCalibreCsPort(this);
        if (main_addr.length() == 0 && main_port == 0)
            main_addr = getString(R.string.automatic);
        else if (main_addr.length() == 0 && main_port != 0)
            main_addr = AppUtils.formatString(getString(R.string.ipAddressAndPortActualNumbers),
                    new Object[]{AppSettings.getCalibreIpAddress(this), main_port});
        else if (main_addr.length() != 0 && main_port != 0)
            main_addr = AppUtils.formatString(getString(R.string.ipAddressAndPortActualNumbers),
                    new Object[]{main_addr, main_port});

        alt_addr = AppSettings.getCalibreCsAltIpAddress(this);
        alt_port = AppSettings.getCalibreCsAltPort(this);
        if (alt_addr.length() != 0)
            if (alt_port == 0)
                alt_addr = main_addr + "\nAlternate: " + alt_addr;
            else
                alt_addr = main_addr + "\nAlternate: " + AppUtils.formatString(getString(R.string.ipAddressAndPortActualNumbers),
                        new Object[]{alt_addr, alt_port});
        else
            alt_addr = main_addr;

        Preference pref = (Preference) findPreference(getString(R.string.pref_csSettings));
        pref.setSummary(alt_addr);
    }

    private void updateCoverFileSummary() {
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_saveCoverImageToFile));
        // A ticked box shows the stored cover location, and an unticked one shows the none label,
        // both in the same summary template.
        if (pref.isChecked()) {
            String ext = AppUtils.formatString(getString(R.string.saveCoverImageToFileSummary),
                    new Object[]{AppSettings.getSaveCoverToFileLocation(this)});
            pref.setSummary(ext);
        } else {
            String ext = AppUtils.formatString(getString(R.string.saveCoverImageToFileSummary),
                    new Object[]{getString(R.string.none)});
            pref.setSummary(ext);
        }
    }

    // Set the device name summary to the stored value
    private void updateDeviceNameSummary() {
        Preference pref = (Preference) findPreference(getString(R.string.pref_deviceName));
        String s = AppUtils.formatString(getString(R.string.deviceNameSubheading),
                new Object[]{AppSettings.getDeviceName(this)});
        pref.setSummary(s);
    }

    private void updateOneWaySyncState() {
        CheckBoxPreference pref = (CheckBoxPreference) findPreference(getString(R.string.pref_updateDateReadOnReaderLaunch));
        // One-way read sync forces the update-on-launch checkbox off and greys it out with an
        // explaining summary. Otherwise the checkbox is enabled with its normal summary and its
        // tick is left as stored.
        if (AppSettings.isOneWayReadSync(this)) {
            pref.setChecked(false);
            pref.setEnabled(false);
            pref.setSummary(R.string.disabledBecauseOneWaySync);
        } else {
            pref.setEnabled(true);
            pref.setSummary(R.string.updateDateReadOnReaderLaunchSubheading);
        }
    }

    private void updateGroupSummary(int id) {
        Preference pref = (Preference) findPreference(getString(id));
        // An empty categories text becomes the none label before the summary template wraps it.
        String groups = SettingsDialogs.getCategoriesText(this);
        if (groups.length() == 0)
            groups = getString(R.string.none);
        groups = AppUtils.formatString(getString(R.string.makeGroupsSummary), new Object[]{groups});
        pref.setSummary(groups);
    }

    private void updateReadColumnSummary() {
        Preference pref = (Preference) findPreference(getString(R.string.pref_isReadSyncColumn));
        String s = AppSettings.getIsReadSyncColumn(this);
        pref.setSummary(AppUtils.formatString(getString(R.string.isReadCalibreColumnSubheading), new Object[]{s}));
    }

    private void updateReadDateColumnSummary() {
        Preference pref = (Preference) findPreference(getString(R.string.pref_isReadDateSyncColumn));
        String groups = AppSettings.getIsReadDateSyncColumn(this);
        groups = AppUtils.formatString(getString(R.string.isReadDateCalibreColumnSubheading), new Object[]{groups});
        pref.setSummary(groups);
    }

    // Set the font size summaries to the stored value
    private void updateFontSizeSummaries() {
        Preference pref = (Preference) findPreference(getString(R.string.pref_sizeBoldLine));
        // Indices 0, 1 and 2 select the bold line, normal line and book details sizes, in that
        // order, and all three share one template.
        int size = AppSettings.getTextSize(this, 0);
        pref.setSummary(AppUtils.formatString(getString(R.string.fontSizeSubheading), new Object[]{size}));
        pref = (Preference) findPreference(getString(R.string.pref_sizeNormalLine));
        size = AppSettings.getTextSize(this, 1);
        pref.setSummary(AppUtils.formatString(getString(R.string.fontSizeSubheading), new Object[]{size}));
        pref = (Preference) findPreference(getString(R.string.pref_sizeBookDetails));
        size = AppSettings.getTextSize(this, 2);
        pref.setSummary(AppUtils.formatString(getString(R.string.fontSizeSubheading), new Object[]{size}));
    }

    // Set the author length summary to the stored value
    private void updateAuthorLengthSummary() {
        Preference pref = (Preference) findPreference(getString(R.string.pref_maxBookListAuthorLength));
        // The stored maximum author length is shown as a number through the booklist summary
        // template.
        int length = AppSettings.getMaxBookListAuthorLength(this);
        pref.setSummary(AppUtils.formatString(getString(R.string.booklistMaxAuthorLengthSummary),
                new Object[]{length}));
    }

    private void updateCloudProviderSummary() {
        Preference pref = (Preference) findPreference(getString(R.string.pref_cloudProvider));
        Set<String> providerSet = AppSettings.getCloudProviders(this);
        // A null or empty provider set shows the not-set text. Otherwise the names are sorted with
        // Collation and joined with a comma and space, so {B, A} shows as A, B.
        if (providerSet == null || providerSet.size() == 0)
            pref.setSummary(AppUtils.formatString(getString(R.string.cloudProviderSummary),
                    new Object[]{getString(R.string.cloudProviderNotSet)}));
        else {
            ArrayList<String> providers = new ArrayList<>(providerSet);
            Collation.sort(providers);
            pref.setSummary(AppUtils.formatString(getString(R.string.cloudProviderSummary),
                    new Object[]{TextUtils.join(", ", providers)}));
        }
    }

    private void updateCloudLettersSummary() {
        Preference pref = (Preference) findPreference(getString(R.string.pref_cloudShowFirstLettersCount));
        // The stored first-letter count is shown as a number through the cloud summary template.
        int length = AppSettings.getCloudShowFirstLettersCount(this);
        pref.setSummary(AppUtils.formatString(getString(R.string.cloudFirstLetterCountSummary),
                new Object[]{length}));
    }

    private void updateMaxLinesSummary(int pref_id) {
        Preference pref = (Preference) findPreference(getString(pref_id));
        // The same summary template serves the top, middle and bottom booklist line limits; the
        // key resource ID is also used to read the stored int.
        int lines = AppSettings.getPreferenceInt(this, pref_id);
        pref.setSummary(AppUtils.formatString(getString(R.string.displayOnBookListMaxSummary),
                new Object[]{lines}));
    }

    // Set the thumbnail size summary to the stored value
    private void updateThumbnailSizeSummary() {
        // List-based summaries like this one and the three below show the selected entry's label
        // through the current-value template.
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_thumbnailSize));
        String s = AppUtils.formatString(getString(R.string.currentValueSubheading), new Object[]{pref.getEntry()});
        pref.setSummary(s);
    }

    private void updateAspectRatioSummary() {
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_gridview_aspect_ratio));
        String s = AppUtils.formatString(getString(R.string.currentValueSubheading), new Object[]{pref.getEntry()});
        pref.setSummary(s);
    }

    private void updateShelfMaterialSummary() {
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_gridview_shelf_material));
        String s = AppUtils.formatString(getString(R.string.currentValueSubheading), new Object[]{pref.getEntry()});
        pref.setSummary(s);
    }

    // Set the thumbnail size summary to the stored value
    private void updateThumbnailGridSummary() {
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_gridview_thumbnail_size));
        String s = AppUtils.formatString(getString(R.string.currentValueSubheading), new Object[]{pref.getEntry()});
        pref.setSummary(s);
    }

    // Set the cover size summary to the stored value
    private void updateCoverSizeSummary() {
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_coverSize));
        String s = AppUtils.formatString(getString(R.string.currentValueSubheading), new Object[]{pref.getEntry()});
        pref.setSummary(s);
    }

    // Set the cover size summary to the stored value
    private void updateDownloadCoverSizeSummary() {
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_downloadCoverSize));
        String s = AppUtils.formatString(getString(R.string.downloadCoverSizeSummary), new Object[]{pref.getEntry()});
        pref.setSummary(s);

        // initialCoverSize is filled only when restore is clicked, so it is normally null and
        // every change shows the toast. After a restore click, a size equal to the snapshot stays
        // quiet. The Integer is unboxed only after the null test has failed.
        int newSize = AppSettings.getDownloadCoverSize(this);
        if (initialCoverSize == null || initialCoverSize != newSize)
            Toast.makeText(this, R.string.coverSizeNewSizeWillTakeEffectAfterConnection, Toast.LENGTH_LONG).show();
    }

    private void updateAutoSortSummary(String extern_key) {
        try {
            // When the stored value has no label, the none key's label is used instead. A
            // catch-all wraps everything, so a key with no preference on screen, or any lookup
            // error, leaves the summary unchanged.
            ListPreference pref = (ListPreference) findPreference(extern_key);
            String val = SortRules.getInstance().getLabel(pref.getValue());
            if (val == null)
                val = SortRules.getInstance().getLabel(getString(R.string.internalKeyNone));
            String s = AppUtils.formatString(getString(R.string.currentValueSubheading), new Object[]{val});
            pref.setSummary(s);
        }
        catch (Throwable t) {
            // ignore this
        }
    }

    private void updateSortWhenNotGroupingSummary() {
        try {
            ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_sortWhenNotGrouping));
            // Same fallback and catch-all as updateAutoSortSummary, applied to the not-grouping
            // sort with its own summary template.
            String val = SortRules.getInstance().getLabel(pref.getValue());
            if (val == null)
                val = SortRules.getInstance().getLabel(getString(R.string.internalKeyNone));
            String s = AppUtils.formatString(getString(R.string.autoSortWhenNotGroupingSubheading),
                    new Object[]{val});
            pref.setSummary(s);
        }
        catch (Throwable t) {
            // ignore this
        }
    }

    private void updateUserDefinedSortSummary(int which) {
        Preference pref = (Preference) findPreference(getString(which));
        String asc = getString(R.string.ascending);
        String desc = getString(R.string.descending);
        // Three sort levels are shown as label:direction, followed by the sort's name. For
        // example, labels L1, L2 and L3 with ascending, descending and ascending, and name N, give
        // L1:asc, L2:desc, L3:asc, N, using the localized direction words; the result is then
        // wrapped by the summary template.
        String s = AppUtils.formatString("%s:%s, %s:%s, %s:%s, %s",
                new Object[]{SortRules.getInstance().getLabel(AppSettings.getSortSpecName(this, which, 0)),
                AppSettings.getSortSpecAscending(this,which,0) ? asc : desc,
                SortRules.getInstance().getLabel(AppSettings.getSortSpecName(this, which, 1)),
                AppSettings.getSortSpecAscending(this,which,1) ? asc : desc,
                SortRules.getInstance().getLabel(AppSettings.getSortSpecName(this, which, 2)),
                AppSettings.getSortSpecAscending(this,which,2) ? asc : desc,
                AppSettings.getUserDefinedSortName(this, which)});
        s = AppUtils.formatString(getString(R.string.udsPrefSummary), new Object[]{s});
        pref.setSummary(s);
    }

    private void updateOrientationSummary() {
        ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_orientationLock));
        String s = AppUtils.formatString(getString(R.string.lockOrientationSubheading), new Object[]{pref.getEntry()});
        pref.setSummary(s);
    }

    private void updateLanguageSummary() {
            ListPreference pref = (ListPreference) findPreference(getString(R.string.pref_ccApplicationLanguage));
            // Shows the label of the chosen language inside the how-to-change summary.
            String s = AppUtils.formatString(getString(R.string.howToChangeLanguageSubheading), new Object[]{pref.getEntry()});
            pref.setSummary(s);
    }

    private void showConnectionAlarmDialog(Context context) {
        // Shows a time picker seeded with the stored auto-connect hour and minute, in 24-hour
        // style when the device uses it. Only OK saves, hour first and then minute. Dismissing the
        // dialog leaves the stored time and the auto-connect switch as they are.
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.time_picker_dialog, null);
        builder.setView(layout);
        builder.setTitle(R.string.connectionAlarmDialogTitle);

        final TimePicker picker = (TimePicker) layout.findViewById(R.id.dpdDatePicker);

        picker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));
        picker.setCurrentHour(AppSettings.getAutoConnectTimeHour(this));
        picker.setCurrentMinute(AppSettings.getAutoConnectTimeMinute(this));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.setAutoConnectTimeHour(Preferences.this, picker.getCurrentHour());
                AppSettings.setAutoConnectTimeMinute(Preferences.this, picker.getCurrentMinute());
            }
        });

        builder.show();
    }

    /**
     * Offers every group in the all-groups map, in map order, with the current drawer groups
     * pre-selected. Saving stores only the selected keys; the disabled and order lists returned by
     * the dialog are ignored.
     */
    private class GroupDrawerProvider implements ItemSelectorDialog.SelectionCallback {
        @Override
        public void collectOptions(ArrayList<String> selected,
                                   ArrayList<String> order,
                                   LinkedHashMap<String, String> display) {
            ArrayList<String> selected_groups = AppSettings.getSelectedGroupsToShow(Preferences.this);
            LinkedHashMap<String, String> selection_groups = AppSettings.getAllGroupsToShow(Preferences.this);
            selected.addAll(selected_groups);
            for (String key : selection_groups.keySet())
                order.add(key);
            display.putAll(selection_groups);
        }

        @Override
        public void applySelection(ArrayList<String> selected,
                                   ArrayList<String> disabled,
                                   ArrayList<String> order) {
            AppSettings.setSelectedGroupsToShow(Preferences.this, selected);
        }
    }

    /**
     * Same shape as GroupDrawerProvider, but the pre-selection and saved list are the
     * simple-search fields, while the choices offered are the same group map.
     */
    private class SearchFieldsProvider  implements ItemSelectorDialog.SelectionCallback {
        @Override
        public void collectOptions(ArrayList<String> selected,
                                   ArrayList<String> order,
                                   LinkedHashMap<String, String> display) {
            ArrayList<String> selected_groups = AppSettings.getFieldsInSimpleSearch(Preferences.this);
            LinkedHashMap<String, String> selection_groups = AppSettings.getAllGroupsToShow(Preferences.this);
            selected.addAll(selected_groups);
            for (String key : selection_groups.keySet())
                order.add(key);
            display.putAll(selection_groups);
        }

        @Override
        public void applySelection(ArrayList<String> selected,
                                   ArrayList<String> disabled,
                                   ArrayList<String> order) {
            AppSettings.setFieldsInSimpleSearch(Preferences.this, selected);
        }
    }

    private class SortMenuProvider  implements ItemSelectorDialog.SelectionCallback {
        @Override
        public void collectOptions(ArrayList<String> selected,
                                   ArrayList<String> order,
                                   LinkedHashMap<String, String> display) {
            // Offers each sort key from getSortKeys(true) except the none key, in SortRules order.
            // The containsKey check keeps a key from being added to order twice. Saving stores
            // only the selected keys.
            SortRules sortRules = SortRules.getInstance();
            ArrayList<String> selected_groups = AppSettings.getAllSortsToShowOnMenu(Preferences.this);
            for (String key : selected_groups)
                selected.add(key);
            String[] keys = sortRules.getSortKeys(true);
            for (String key : keys) {
                if (!sortRules.isNoneKey(key)) {
                    if (!display.containsKey(key)) {
                        display.put(key, sortRules.getLabel(key));
                        order.add(key);
                    }
                }
            }
        }

        @Override
        public void applySelection(ArrayList<String> selected,
                                   ArrayList<String> disabled,
                                   ArrayList<String> order) {
            AppSettings.setAllSortsToShowOnMenu(Preferences.this, selected);
        }
    }

    private class BooklistSortProvider  implements ItemSelectorDialog.SelectionCallback {
        @Override
        public void collectOptions(ArrayList<String> selected,
                                   ArrayList<String> order,
                                   LinkedHashMap<String, String> display) {
            // Offers the extra sort keys minus the none key, with the stored booklist sorts
            // pre-selected; only the selection is saved.
            SortRules sortRules = SortRules.getInstance();
            ArrayList<String> selected_groups = AppSettings.getAllSortsToShowOnBooklist(Preferences.this);
            for (String key : selected_groups)
                selected.add(key);
            ArrayList<String> keys = sortRules.getExtraKeys();
            for (String key : keys) {
                if (!sortRules.isNoneKey(key)) {
                    display.put(key, sortRules.getLabel(key));
                    order.add(key);
                }
            }
        }

        @Override
        public void applySelection(ArrayList<String> selected,
                                   ArrayList<String> disabled,
                                   ArrayList<String> order) {
            AppSettings.setAllSortsToShowOnBooklist(Preferences.this, selected);
        }
    }

    private class GroupAutoSortProvider implements ItemSelectorDialog.SelectionCallback {
        @Override
        public void collectOptions(ArrayList<String> selected,
                                   ArrayList<String> order,
                                   LinkedHashMap<String, String> display) {
            // Offers only drawer groups that are not internal keys, in drawer order and labelled
            // from the all-groups map. The stored selection is copied as is, including entries for
            // groups not offered.
            ArrayList<String> selected_groups = AppSettings.getShowFirstLettersForGroups(Preferences.this);
            LinkedHashMap<String, String> selection_groups = AppSettings.getAllGroupsToShow(Preferences.this);
            selected.addAll(selected_groups);
            ArrayList<String> temp_order = new ArrayList<>();
            for (String key : AppSettings.getSelectedGroupsToShow(Preferences.this))
                if (!AppUtils.isInternalKey(Preferences.this, key))
                    temp_order.add(key);
            order.addAll(temp_order);
            for (String key : temp_order)
               display.put(key, selection_groups.get(key));
        }

        @Override
        public void applySelection(ArrayList<String> selected,
                                   ArrayList<String> disabled,
                                   ArrayList<String> order) {
            AppSettings.setShowFirstLettersForGroups(Preferences.this, selected);
        }
    }

    private class GroupSortProvider implements ItemSelectorDialog.SelectionCallback {
        @Override
        public void collectOptions(ArrayList<String> selected,
                                   ArrayList<String> disabled,
                                   LinkedHashMap<String, String> display) {
            // The second list, which the other providers use as the display order, is filled here
            // with every drawer group in drawer order, and the labels come from the all-groups
            // map. Only the selected keys are saved.
            ArrayList<String> selected_groups = AppSettings.getHowGroupsAreSorted(Preferences.this);
            LinkedHashMap<String, String> selection_groups = AppSettings.getAllGroupsToShow(Preferences.this);
            selected.addAll(selected_groups);
            ArrayList<String> order = new ArrayList<>();
            for (String key : AppSettings.getSelectedGroupsToShow(Preferences.this))
                order.add(key);
            disabled.addAll(order);
            for (String key : order)
                display.put(key, selection_groups.get(key));
        }

        @Override
        public void applySelection(ArrayList<String> selected,
                                   ArrayList<String> disabled,
                                   ArrayList<String> order) {
            AppSettings.setHowGroupsAreSorted(Preferences.this, selected);
        }
    }
}
