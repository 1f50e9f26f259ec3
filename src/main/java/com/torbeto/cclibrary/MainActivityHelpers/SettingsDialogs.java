/*
 * Static helpers that build and show the settings and information dialogs: the server address,
 * grouping categories, read-status sync columns, user-defined sorts, search, about and credits,
 * and connection prompts. Several editing dialogs are created with a null positive listener and
 * get their real handler in onShow, so invalid input shows a message and the dialog stays open.
 * Category changes come from either the free-text editor or CategoryListLoader and go through
 * saveCategories, which rewrites the group, menu-sort and booklist-sort lists in AppSettings
 * before the group-on list is replaced. Then applyDatabaseChanges reworks the book database on a
 * background task behind a non-cancelable progress dialog. Read-status column choices follow the
 * same path through CustomColumnLoader or a text field and then updateDatabaseAsync.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.BaseActivity;
import com.torbeto.cclibrary.CrashLogger;
import com.torbeto.cclibrary.DbUpgradeChecker;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.PasswordStore;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.Collation;
import com.torbeto.cclibrary.LocalData.book.SortRules;
import com.torbeto.cclibrary.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static methods only, with no instance state. The lint suppression covers the layouts
 * inflated with a null parent, which is the normal way to build a view for an AlertDialog.
 */
@SuppressLint("InflateParams")
public class SettingsDialogs {
	
	/**
	 * Receives the outcome of showSearchDialog. The Clear button reports an empty text with
	 * useTitleOnly false.
	 */
	public interface SearchCallback {
		void onSearch(String text, boolean useTitleOnly);
	}
	
	/**
	 * Shows a Yes/No question under a fixed title. onYes runs only when Yes is pressed, and No
	 * just closes the dialog. message is a string resource id, not text.
	 */
	public static void showConfirmDialog(final Context context, int message, final Runnable onYes) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		
		builder
		.setTitle(R.string.areYouSure)
		.setMessage(message)
		.setIcon(R.drawable.question_mark)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onYes.run();
			}
		})
		.setNegativeButton(android.R.string.no, null)
		;
		
		builder.show();
	}
	
	
	/**
	 * Asks for confirmation and, on Yes, removes every stored password through PasswordStore.
	 * Nothing changes if the user answers No.
	 */
	public static void showReenterPasswordDialog(final Context context) {
		
		SettingsDialogs.showConfirmDialog(context, R.string.youMustReenterPassword, new Runnable() {
			
			@Override
			public void run() {
				PasswordStore.deletePasswords(context);	
			}
		});
	}
	
	/**
	 * Edits the stored server address and port plus the two wireless options. The values are saved
	 * only when the address and port are both filled or both empty and the port parses within
	 * 0..65535.
	 */
	@SuppressLint("SetTextI18n")
	public static void showIpAddressDialog(final Context context) {
		
		final AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.ip_address_dialog, null);
		builder.setView(view);
		
		/**
		 * Add the views
		 */
        builder.setTitle(R.string.IPWDAddressDialogTitle);
			
		/**
		 * IP address and port
		 */
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WifiInfo reports 0 as the address when the device has none, so the "your address" label
        // is hidden in that case instead of showing 0.0.0.0.
        WifiInfo wifiInfo = wm.getConnectionInfo();
        
        final TextView ipLabel = ((TextView)view.findViewById(R.id.appIPAddress));
        if(wifiInfo.getIpAddress() != 0) {
        	String ip = Formatter.formatIpAddress(wifiInfo.getIpAddress());
        	ipLabel.setText(AppUtils.formatString(context.getString(R.string.IPAddressIPAddrText), ip));
        }
        else {
        	ipLabel.setVisibility(View.GONE);
        }
        
        final EditText ipField = ((EditText)view.findViewById(R.id.ipAddress));
        // override the keyboard for "next"
        ipField.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        // An empty stored address leaves the field blank so that the hint shows.
        if(AppSettings.getCalibreIpAddress(context).length() > 0)
        	ipField.setText(AppSettings.getCalibreIpAddress(context));

        final EditText portField = ((EditText)view.findViewById(R.id.ipPort));
        // A stored port of 0 or less is treated as unset and leaves the field empty.
        if(AppSettings.getCalibrePort(context) > 0)
        	portField.setText(Integer.toString(AppSettings.getCalibrePort(context)));
        
        ipField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Moves focus to the port field when the keyboard's Next action fires and consumes
				// the event. Other actions fall through to the default handling.
				if(actionId == EditorInfo.IME_ACTION_NEXT) {
					portField.requestFocus();
					return true;
				}
				return false;
			}
		});
        

        final CheckBox fallbackCheckBox = ((CheckBox)view.findViewById(R.id.wdFallbackToAuto));
        AppUtils.setSwitchTextColor(context, fallbackCheckBox);
        fallbackCheckBox.setChecked(AppSettings.isWDFallbackToAuto(context));
        // Matches the checkbox text size to the label in raw pixels so the dialog reads evenly.
        // Any failure is ignored because only the look is affected.
        try {
        	fallbackCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, ipLabel.getTextSize());
        }
        catch(Throwable ex) { ; }
        
        final CheckBox allow3gCheckBox = ((CheckBox)view.findViewById(R.id.wdAllow3g));
        AppUtils.setSwitchTextColor(context, allow3gCheckBox);
        allow3gCheckBox.setChecked(AppSettings.isWDAllow3g(context));
        try {
        	allow3gCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, ipLabel.getTextSize());
        }
        catch(Throwable ex) { ; }
        
        ipField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				;				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				;
			}
			
			// The fallback option only makes sense with an address. Clearing the address field
			// disables the box and unchecks it, so an empty address is never saved with fallback
			// on.
			@Override
			public void afterTextChanged(Editable s) {
				if(s.length() == 0) {
					fallbackCheckBox.setEnabled(false);;
					fallbackCheckBox.setChecked(false);
				}
				else {
					fallbackCheckBox.setEnabled(true);
				}
			}
		});
        
		/**
		 * Show the dialog
		 */
		builder.setPositiveButton(android.R.string.ok, null);
		// Positive and neutral get null listeners here. Their handlers are attached in onShow
		// instead, because a listener set through the builder dismisses the dialog after every
		// click, even when validation fails.
		builder.setNegativeButton(android.R.string.cancel, noOpClickListener);
		builder.setNeutralButton(R.string.useDefaults, null);
		final AlertDialog dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				
				// getButton only returns the buttons once the dialog is shown, which is why the
				// handlers are wired inside onShow.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveIpAddress();
					}
				});
				
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					
					// Use Defaults clears both fields and saves through the same validation. Both
					// fields are empty, so the address is stored as "" and the port as 0.
					@Override
					public void onClick(View v) {
						// reset everything here
						ipField.setText("");
						portField.setText("");
						saveIpAddress();
					}
				});
			}
			
			private void saveIpAddress() {
				
				String ipAddress = ipField.getText().toString();
				
				Boolean ipEmpty = ipField.getText().length() == 0;
	        	Boolean portEmpty = portField.getText().length() == 0;
	        	if(ipEmpty && !portEmpty || !ipEmpty && portEmpty) {
	        		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(dialog.getContext());
	            	builder
	            	.setMessage(context.getString(R.string.IPInvalidValues))
	            	.setCancelable(false)
	            	.setPositiveButton(android.R.string.ok, noOpClickListener);
	            	AlertDialog alert = builder.create();
	            	alert.show();
	            	
	            	return;
	        	}
	        	
	        	// Stays 0 when both fields are empty, which is the value stored for "no port".
	        	int portNumber = 0;
	        	
	        	try {
	        		String text = portField.getText().toString();
	        		if(text.length() > 0) {
	        			int port = Integer.parseInt(text);
	        			// Values outside the TCP port range are sent down the same
	        			// NumberFormatException path as non-numeric text, so "70000" and "abc"
	        			// both show the invalid-port message.
	        			if(port < 0 || port > 65535)
	        				throw new NumberFormatException();
	        			portNumber = port;
	        		}
	        	}
	        	catch(NumberFormatException ex) {
	        		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(dialog.getContext());
	            	builder
	            	.setMessage(context.getString(R.string.invalidPort))
	            	.setCancelable(false)
	            	.setPositiveButton(android.R.string.ok, noOpClickListener);
	            	AlertDialog alert = builder.create();
	            	alert.show();
	            	
	            	return;
	        	}
			
	        	// The values are persisted only after every check has passed. A return from either
	        	// error branch above leaves AppSettings untouched.
	        	AppSettings.setCalibreAddress(context, ipAddress, portNumber);
            	AppSettings.setWDFallbackToAuto(context, fallbackCheckBox.isChecked());
            	AppSettings.setWDAllow3g(context, allow3gCheckBox.isChecked());
            	AppUtils.logFormatted("saving IP/port %s %d %b %b", ipAddress, portNumber, fallbackCheckBox.isChecked(), allow3gCheckBox.isChecked());
            	
				// end the dialog only if all the values were ok
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
    /**
     * Builds the text shown in the category editor as comma-separated key/label pairs in group-on
     * order, for example "#genre/Genre, languages/Languages". applyCategories parses text in this
     * same format back.
     */
    public static String getCategoriesText(Context context) {
    	// use what's in the key array
    	ArrayList<String> keys = AppSettings.getGroupOnCustomColumns(context);
    	String out = "";
    	LinkedHashMap<String, String> groupDrawerValues = AppSettings.getAllGroupsToShow(context);
    	for(int i = 0; i < keys.size(); ++i) {
    		if(i != 0)
    			out += ", ";
    		String k = keys.get(i);
    		String v = groupDrawerValues.get(keys.get(i));
    		out += k + "/" + v;
    	}
    	return out;
    }
    
    /**
     * With cached library information, shows a multi-select list of groupable columns through
     * CategoryListLoader. Without it, shows an explanation with an option to open the free-text
     * editor.
     */
    public static void showCustomCategoryDialog(final Context context) {
    	
    	if(AppSettings.getLibraryInformation(context).size() > 0) {
    		ItemSelectorDialog d = new ItemSelectorDialog();    		
    		d.showDialog(context
    				, new CategoryListLoader(context)
    				, false
    				, false
    				, true
    				, false
    				, R.string.customCategoryLabel
    				, R.string.customCategoryHelpTitle
    				, R.string.customCategoryHelpMessage);
    	}
    	else {
	    	AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
	    	builder.setTitle(R.string.customCategoryDialogTitle);
	    	builder.setMessage(context.getString(R.string.mustConnectBeforeColumnsMessage));
	    	builder.setPositiveButton(android.R.string.ok, noOpClickListener);
	    	builder.setNeutralButton(R.string.useTextInterface, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showCustomCategoryEditor(context);					
				}
			});
	    	builder.create().show();
    	}
    }
    
	/**
	 * Offers a free-text editor for the group-on columns in the key/label format of
	 * getCategoriesText. OK validates every entry before anything is saved.
	 */
	private static void showCustomCategoryEditor(final Context context) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		final View view = inflater.inflate(R.layout.custom_category_dialog, null);
		builder.setView(view);
		
	    builder.setTitle(R.string.customCategoryDialogTitle);
	    final EditText categoriesField = (EditText)view.findViewById(R.id.customDialogCategories);
	    categoriesField.setText(getCategoriesText(context));
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, noOpClickListener);
		final AlertDialog dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						applyCategories();
					}
				});
			}
			
			private void applyCategories() {				
				// get the categories that the user has selected
				String[] allKeys = categoriesField.getText().toString().split(",");
				ArrayList<String> keys = new ArrayList<String>();
				ArrayList<String> values = new ArrayList<String>();
				for(String key : allKeys) {
					String value = "";
					int pos = key.indexOf('/');
					// A slash at position 0 does not split the piece, so "/x" keeps "/x" as its
					// key and is then rejected by the key check below.
					if(pos > 0) {
						value = key.substring(pos + 1).trim();
						key = key.substring(0, pos).trim().toLowerCase();
					}
					else {
						key = key.trim().toLowerCase();
					}
					// if the length is 0, do nothing with it
			    	if(key.length() == 0)
			    		continue;
			    	// if there's no value, use the key
			    	if(value.length() == 0)
			    		value = key;
			    	// now test if the key is invalid
			    	if(!(key.equals("languages") || key.equals("pubdate") || key.equals("date")  || key.startsWith("#"))) {
			    		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(dialog.getContext());
				    	builder
				    	.setMessage(AppUtils.formatString(context.getString(R.string.invalidLookupKey), key))
				    	.setCancelable(false)
				    	.setPositiveButton(android.R.string.ok, noOpClickListener);
				    	AlertDialog alert = builder.create();
				    	alert.show();
				    	
				    	return;
			    	}
			    	keys.add(key);
			    	values.add(value);
				}
				
				// Must run before setGroupOnCustomColumns. saveCategories works out the added and
				// removed keys by reading the old group-on list from AppSettings.
				saveCategories(context, keys, values);

				// check if the item selection has changed
				String oldKeys = AppSettings.getGroupOnCustomColumns(context).toString();
				AppSettings.setGroupOnCustomColumns(context, keys);
				AppUtils.log("saving expanding categories " + categoriesField.getText().toString());

				try {
					dialog.dismiss();
				}
				catch(Throwable ex) {
					;
				}
				
				// Compares list strings, so order matters: reordering the same keys also counts as
				// a change and clears the categories in the database.
				if(!keys.toString().equals(oldKeys)) {
					applyDatabaseChanges(dialog.getContext(), true, false);
				}
			}
			
		});
		dialog.show();
	}
    
	// the new list will only have custom categories -- won't have all fields
    private static void saveCategories(Context context, ArrayList<String> keys, ArrayList<String> values) {
    	HashSet<String> oldCustomCols = new HashSet<String>(AppSettings.getGroupOnCustomColumns(context));
    	HashSet<String> newCustomCols = new HashSet<String>(keys);
    	
    	// Set differences. For example, with old {#a, #b} and new [#b, #c], removedKeys is {#a}
    	// and addedKeys is {#c}.
    	HashSet<String> removedKeys = (HashSet<String>)oldCustomCols.clone();
    	removedKeys.removeAll(newCustomCols);
    	HashSet<String> addedKeys = (HashSet<String>)newCustomCols.clone();
    	addedKeys.removeAll(oldCustomCols);

    	String[] standardGroupNames = context.getResources().getStringArray(R.array.groupDrawerTitles);
		String[] standardKeys = context.getResources().getStringArray(R.array.groupDrawerInternalKeys);
		
		LinkedHashMap<String, String> groupDrawerValues = new LinkedHashMap<String, String>();

		// The built-in groups come from two parallel resource arrays of titles and internal keys.
		// Custom keys are put after them, so they follow the built-ins in the LinkedHashMap, and a
		// custom key equal to a built-in one replaces its title.
		for(int i = 0; i < standardGroupNames.length; ++i) {
			groupDrawerValues.put(standardKeys[i], standardGroupNames[i]);
		}

		for(int i = 0; i < keys.size(); ++i) {
			groupDrawerValues.put(keys.get(i), values.get(i));
		}
		
		// remove the removed keys from the 'shown' lists
		ArrayList<String> keyList = new ArrayList<String>();
		// Keeps the user's existing order and drops removed keys. With shown [title, #a, #b] and
		// the example above, the result is [title, #b, #c].
		for(String s : AppSettings.getSelectedGroupsToShow(context)) {
			if(!removedKeys.contains(s))
				keyList.add(s);
		}
		
		// add the added keys at the end
		keyList.addAll(addedKeys);
		AppSettings.setAllGroupsToShow(context, groupDrawerValues);
		AppSettings.setSelectedGroupsToShow(context, keyList);
		
		// fix the group on and sort on lists
		keyList = new ArrayList<String>();
		for(String s : AppSettings.getAllSortsToShowOnMenu(context)) {
			if(!removedKeys.contains(s))
				keyList.add(s);
		}
		
		// add the added keys at the end
		keyList.addAll(addedKeys);
		AppSettings.setAllSortsToShowOnMenu(context, keyList);
		
		// now fix the booklist menu
		keyList = new ArrayList<String>();
		for(String s : AppSettings.getAllSortsToShowOnBooklist(context)) {
			if(!removedKeys.contains(s))
				keyList.add(s);
		}
		// add the added keys at the end
		keyList.addAll(addedKeys);
		AppSettings.setAllSortsToShowOnBooklist(context, keyList);
		
		// fix the sort rules too
		SortRules.getInstance().initialize(context);
		
    }
    
    /**
     * Runs the requested database rework on an AsyncTask. clearCategories resets the categories,
     * and requestIsRead asks for the read-status data to be initialized again. When the work is
     * done, the progress dialog is closed and the upgrade thread is made sure to be running.
     */
    public static void applyDatabaseChanges(Context context, boolean clearCategories, boolean requestIsRead) {
    	// Fix the database
    	
    	final Context fContext = context;
    	// Final copies so that the anonymous AsyncTask can capture the parameters.
    	final boolean fClearCategories = clearCategories;
    	final boolean fRequestIsRead = requestIsRead;
    	
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder
		.setMessage(context.getString(R.string.makingChangesInDatabase))
		.setCancelable(false);
		// Non-cancelable, so the user cannot leave it while the background work runs. It is shown
		// and dismissed on the UI thread in onPreExecute and onPostExecute.
		final AlertDialog progressDialog = builder.create();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... ignored) {
				if(fClearCategories)
					BookDatabase.peekInstance().resetCategories();
				
				if(fRequestIsRead)
					BookDatabase.peekInstance().requestIsReadInitialization();

				return null;
			}

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
				DbUpgradeChecker.getInstance(fContext).ensureUpgradeThreadRunning();
			}
		}.execute();
    }
    
  /**
   * Chooses the custom column that stores read status. pref_isReadSyncColumn selects a boolean
   * column, and any other value selects a date column. Without library information it falls back
   * to a message with a text-entry option.
   */
  public static void showIsReadColumnDialog(final Context context, final int columnPref) {

  	if(AppSettings.getLibraryInformation(context).size() > 0) {
  		ItemSelectorDialog d = new ItemSelectorDialog();
  		if(columnPref == R.string.pref_isReadSyncColumn) {
  		d.showDialog(context
  				// Boolean columns only
  				, new CustomColumnLoader(context, true, AppSettings.getIsReadSyncColumn(context))
  				, false
  				, true
  				, true
  				, false
  				, R.string.isReadCalibreColumnTitle
  				, R.string.isReadChooserHelpTitle
  				, R.string.isReadChooserHelpText
  				);
  		}
  		else {
  		d.showDialog(context
  				// Date columns only
  				, new CustomColumnLoader(context, false, AppSettings.getIsReadDateSyncColumn(context))
  				, false
  				, true
  				, true
  				, false
  				, R.string.isReadDateCalibreColumnTitle
  				, R.string.isReadChooserHelpTitle
  				, R.string.isReadChooserHelpText
  				);
  		}
  	}
  	else {
  		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
  		if(columnPref == R.string.pref_isReadSyncColumn)
  			builder.setTitle(R.string.yesNoCustomColumnName);
  		else
  			builder.setTitle(R.string.dateCustomColumnName);
  		builder.setMessage(context.getString(R.string.mustConnectBeforeColumnsMessage));
  		builder.setPositiveButton(android.R.string.ok, noOpClickListener);
  		builder.setNeutralButton(R.string.useTextInterface, new DialogInterface.OnClickListener() {
  			
  			@Override
  			public void onClick(DialogInterface dialog, int which) {
  				showIsReadCategoryDialog(context, columnPref);					
  			}
  		});
  		builder.create().show();
  	}
  }
  
	/**
	 * Text-entry version of the read-status column choice, for use when no library information is
	 * cached. It edits the boolean or date setting depending on columnPref.
	 */
	private static void showIsReadCategoryDialog(final Context context, final int columnPref) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		
		final View view = inflater.inflate(R.layout.is_read_sync_category_dialog, null);
		builder.setView(view);
		
		final EditText categoryField = (EditText)view.findViewById(R.id.irsDialogCategory);
	    String value;
	    if(columnPref == R.string.pref_isReadSyncColumn) {
	    	builder.setTitle(R.string.yesNoCustomColumnName);
	    	value = AppSettings.getIsReadSyncColumn(context);
	    }
	    else {
	    	builder.setTitle(R.string.dateCustomColumnName);
	    	value = AppSettings.getIsReadDateSyncColumn(context);
	    }
	    categoryField.setText(value);
	    
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, noOpClickListener);
		final AlertDialog dialog = builder.create();
		
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						saveCategory();
					}
				});
			}
			
			private void saveCategory() {	
				String value = categoryField.getText().toString();
				// Accepts an empty value, which clears the setting, or a lookup key starting with
				// #. Anything else shows the invalid-key message and keeps the dialog open.
				if(value.length() == 0 || value.startsWith("#")) {
					if(columnPref == R.string.pref_isReadSyncColumn)
						AppSettings.setIsReadSyncColumn(context, value);
					else
						AppSettings.setIsReadDateSyncColumn(context, value);
				}
				else {
					AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(dialog.getContext());
					builder.setMessage(AppUtils.formatString(context.getString(R.string.invalidLookupKey), value))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, noOpClickListener);
					AlertDialog alert = builder.create();
					alert.show();
					
					return;
				}
				
				try {
					dialog.dismiss();
				}
				catch(Throwable ex) {
					;
				}
				// Runs after every accepted save, even when the value did not change.
				updateDatabaseAsync(dialog.getContext());
			}
		});
		dialog.show();
	}
	
	/**
	 * Does the same work as applyDatabaseChanges(context, false, true): it asks for read-status
	 * initialization behind a progress dialog, then makes sure the upgrade thread is running.
	 */
	private static void updateDatabaseAsync(final Context context) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder
		.setMessage(context.getString(R.string.makingChangesInDatabase))
		.setCancelable(false);
		final AlertDialog progressDialog = builder.create();

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... ignored) {
				BookDatabase.peekInstance().requestIsReadInitialization();

				return null;
			}

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
				DbUpgradeChecker.getInstance(context).ensureUpgradeThreadRunning();
			}
		}.execute();
	}
	
	private static void setupSortSpinners(final Context context, final View view, final int userDefinedResId, final int whichLine) {
		
		int radioAsc;
		int radioDesc;
		int spinnerIndex;
		switch(whichLine) {
		case 2:
			radioAsc = R.id.udsDirectionLine2Asc;
			radioDesc = R.id.udsDirectionLine2Desc;
			spinnerIndex = R.id.udsSortKind2;
			break;
		case 3:
			radioAsc = R.id.udsDirectionLine3Asc;
			radioDesc = R.id.udsDirectionLine3Desc;
			spinnerIndex = R.id.udsSortKind3;
			break;
		case 1:
		default:
			radioAsc = R.id.udsDirectionLine1Asc;
			radioDesc = R.id.udsDirectionLine1Desc;
			spinnerIndex = R.id.udsSortKind1;
			break;
		}
		
		if(AppSettings.getSortSpecAscending(context, userDefinedResId, whichLine - 1))
			((RadioButton) view.findViewById(radioAsc)).setChecked(true);
		else
			((RadioButton) view.findViewById(radioDesc)).setChecked(true);
		
		// get a couple of strings ready
		String[] allKeys = SortRules.getInstance().getSortKeys(false);
		// get an array with localized text names for all the keys
		ArrayList<String> labels = new ArrayList<String>();
		for(int i = 0; i < allKeys.length; ++i)
			labels.add(i, SortRules.getInstance().getLabel(allKeys[i]));
		
		Spinner spinner = ((Spinner) view.findViewById(spinnerIndex));

		// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Fill the adapter with the labels
        for(String s : labels)
        	adapter.add(s);
        
        // the index to select is the index of the name that matches the name that's in prefs
        int indexToSelect = 0;
        // if it's blank, it's "NONE"
        // otherwise, find it
        String nameFromPrefs = AppSettings.getSortSpecName(context, userDefinedResId, whichLine - 1);
		// A stored name that matches no key, including an empty one, leaves the selection at 0.
		for(int i = 0; i < allKeys.length; ++i) {
			if(nameFromPrefs.equals(allKeys[i])) {
				indexToSelect = i;
				break;
			}
		}
        spinner.setAdapter(adapter);
        spinner.setSelection(indexToSelect);
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int pos, long id)  {
				// if new position is none, then
				//  for line 1, force line 2 to none
				//  for line 2, force line 3 to none
				// otherwise, a line below a "none" line is reset to none
				Spinner s1 = ((Spinner) view.findViewById(R.id.udsSortKind1));
            	Spinner s2 = ((Spinner) view.findViewById(R.id.udsSortKind2));
            	Spinner s3 = ((Spinner) view.findViewById(R.id.udsSortKind3));
            	
            	if(pos == 0) {
	            	switch(whichLine) {
	            		case 1:
	            			s2.setSelection(0);
	            			break;
	            		case 2:
	            			s3.setSelection(0);
	            			break;
	            	}
            	}
            	else {
            		// A real key on a line whose upper line is none is refused: the user sees a
            		// toast and the line is reset, so a sort spec never has a gap.
            		switch(whichLine) {
            			case 2:
		            		if(s1.getSelectedItemPosition() == 0) {
		            			Toast.makeText(context, R.string.udsNoneAbove, Toast.LENGTH_LONG).show();
		            			s2.setSelection(0);
		            		}
		            		break;
            			case 3:
	                		if(s2.getSelectedItemPosition() == 0) {
	                			Toast.makeText(context, R.string.udsNoneAbove, Toast.LENGTH_LONG).show();
	                			s3.setSelection(0);
	                		}
	                		break;
            		}
            	}
            }

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				;
			}
        });
	}
	
	/**
	 * Edits one of two user-defined sorts: pref_userDefinedSort1 is numbered 1 in the title, and
	 * any other id is numbered 2. The three lines are filled by setupSortSpinners.
	 */
	static public void showUserDefinedSortDialog(final Context context, final int userDefinedResId) {
        AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.user_defined_sort, null);
        builder.setView(view);
        builder.setTitle(AppUtils.formatString(context.getString(R.string.udsTitle)
        		, (userDefinedResId == R.string.pref_userDefinedSort1 ? 1 : 2)));
    
		setupSortSpinners(context, view, userDefinedResId, 1);
		setupSortSpinners(context, view, userDefinedResId, 2);
		setupSortSpinners(context, view, userDefinedResId, 3);  

		String name = AppSettings.getUserDefinedSortName(context, userDefinedResId);
		// The default names are shown as an empty field, so the user sees the hint instead of the
		// built-in placeholder.
		if(name.equals(context.getString(R.string.udsPrefName1)) || name.equals(context.getString(R.string.udsPrefName2)))
			name = "";
		((EditText)view.findViewById(R.id.udsName)).setText(name);
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	
        	public void onClick(DialogInterface dialog, int which) {

        		String first = "";
        		String second = "";
        		String third = "";
        		
        		// The spinners hold labels, so each selected label is turned back into its sort
        		// key through SortRules.
        		first = SortRules.getInstance().getKey(((Spinner) view.findViewById(R.id.udsSortKind1)).getSelectedItem().toString());
        		second = SortRules.getInstance().getKey(((Spinner) view.findViewById(R.id.udsSortKind2)).getSelectedItem().toString());
        		third = SortRules.getInstance().getKey(((Spinner) view.findViewById(R.id.udsSortKind3)).getSelectedItem().toString());

        		// Only the ascending buttons are read. The descending button of the same line is
        		// its radio counterpart, so not ascending means descending.
        		boolean firstAsc = ((RadioButton) view.findViewById(R.id.udsDirectionLine1Asc)).isChecked();
        		boolean secondAsc = ((RadioButton) view.findViewById(R.id.udsDirectionLine2Asc)).isChecked();
        		boolean thirdAsc = ((RadioButton) view.findViewById(R.id.udsDirectionLine3Asc)).isChecked();
        		
        		String title = ((EditText)view.findViewById(R.id.udsName)).getText().toString();
        		
        		AppUtils.logAtLevelFormatted(14, "showUserDefinedSortDialog: first=%s:%b, second=%s:%b, third=%s:%b, title=%s"
                		, first, firstAsc, second, secondAsc, third, thirdAsc, title);
        		
                AppSettings.saveSortSpec(context, userDefinedResId, title, first, second, third, firstAsc, secondAsc, thirdAsc);
        	}
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		// Canceled.
        	}
        });
        
        builder.show();

	}
    
    /**
     * Shows the version line plus buttons that open the FAQ and the support forum in a browser.
     * When no browser can handle the intent, a toast appears instead of a crash.
     */
    public static void showAboutDialog(final Context context) {
		
		final AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setTitle(AppUtils.formatString("%s / %s", context.getString(R.string.about), context.getString(R.string.help)));
		LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.dialog_about, null);
		final TextView versionTextView = ((TextView)view.findViewById(R.id.dialogAboutVersion));
		String version = getAppVersion(context);
		// "(error)" is the value getAppVersion returns when the package lookup fails, so the
		// version line is hidden then.
		if(version.equals("(error)"))
			versionTextView.setVisibility(View.GONE);
		else
			versionTextView.setText(AppUtils.formatString(context.getString(R.string.version), version));
		builder.setView(view);
		
		builder.setNegativeButton(R.string.faq, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uriUrl = Uri.parse("http://support.example/");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				try {
					context.startActivity(launchBrowser);
				}
				catch(Throwable t) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}				
			}
		});
		
		builder.setNeutralButton(R.string.supportForum, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uriUrl = Uri.parse("http://www.mobileread.com/forums/forumdisplay.php?f=264");
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				try {
					context.startActivity(launchBrowser);
				}
				catch(Throwable t) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
				
			}
		});
		builder.setPositiveButton(android.R.string.ok, noOpClickListener);
		builder.show();
		
	}
    
    /**
     * Returns the indices of enabled languages, with the first enabled entry kept first and the
     * rest sorted by name, ignoring case. For example, with enabled [1,0,1,1] and
     * names[2]="German" and names[3]="French", the result is [0,3,2].
     */
    public static int[] getSortedLanguageIndices(Context context, final String[] names) {
		int[] enabled = context.getResources().getIntArray(R.array.pref_languageEnabled);
		int[] indices = new int[enabled.length];
		int next = 0;
		for(int i = 0; i < enabled.length; ++i) {
			if(enabled[i] == 1) {
				indices[next++] = i;
			}
		}
		// Trims the array to the enabled count. next is how many entries were equal to 1.
		indices = Arrays.copyOf(indices, next);

		// Position 0 is left out of the sort, so the first enabled language stays in place.
		Integer[] toSort = new Integer[indices.length - 1];
		for(int i = 1; i < indices.length; ++i)
			toSort[i - 1] = indices[i];

		Arrays.sort(toSort, new Comparator<Object>() {

			@Override
			public int compare(Object x, Object y) {
				return compareNames((Integer)x, (Integer)y);
			}

			public int compareNames(Integer x, Integer y) {
				return names[x].compareToIgnoreCase(names[y]);
			}
		});

		for(int i = 1; i < indices.length; ++i)
			indices[i] = toSort[i - 1];

		return indices;
	}
	
	/**
	 * Lists translators per language, in the order given by getSortedLanguageIndices, inside an
	 * HTML template whose links open in a browser.
	 */
	public static void showCreditsDialog(final Context context) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.dialog_credits, null);
		builder.setTitle(R.string.translationCredits);
		
		final String[] languageNames = context.getResources().getStringArray(R.array.pref_languagesEntries);
		final String[] languageValues = context.getResources().getStringArray(R.array.pref_languagesValues);
		final int[] orderedIndices = getSortedLanguageIndices(context, languageNames);
	
		// Fill in the list of language
		String credits = "";
		String anonymous = context.getResources().getString(R.string.anonymous);
		// Starts at 1, skipping the first enabled language that getSortedLanguageIndices keeps in
		// front.
		for(int i = 1; i < orderedIndices.length; ++i) {
			
			int index = orderedIndices[i];
			
			// Get the list of names from the array matching the value
			AppUtils.logFormatted("key %s", languageValues[index]);
			// Each language value is also the name of a string-array resource that lists that
			// language's translators, looked up by name at run time.
			int id = context.getResources().getIdentifier(languageValues[index], "array", context.getPackageName());
			String[] translators = context.getResources().getStringArray(id);
			if(translators.length > 0) {
				credits += languageNames[index] + ":\n";
				int anonCount = 0;
				for(String s : translators) {
					// Translators entered as the anonymous string are not listed one by one. They
					// are counted and shown once, for example "Anonymous (3)".
					if(s.equals(anonymous)) {
						++anonCount;
						continue;
					}
					credits += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + s + "\n";
				}
				if(anonCount > 0)
					credits += String.format("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%s (%d)\n", anonymous, anonCount);
			}
		}
		
		String formattedText = AppUtils.formatString(context.getString(R.string.translationCreditsText), credits);
		// Html.fromHtml collapses plain newlines and runs of spaces. That is why line breaks
		// become <br/> here and the indentation above uses &nbsp;.
		formattedText = formattedText.replace("\n", "<br/>");
		
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder(Html.fromHtml(formattedText));
		// Each URLSpan from the HTML is replaced by a ClickableSpan over the same range. The click
		// then goes through startActivity inside a try, and a failure shows a toast.
		URLSpan[] spans = spanBuilder.getSpans(0, spanBuilder.length(), URLSpan.class);
		for(final URLSpan span : spans) {
			int start = spanBuilder.getSpanStart(span);
			int end = spanBuilder.getSpanEnd(span);
			spanBuilder.removeSpan(span);
			spanBuilder.setSpan(new ClickableSpan() {
				
				@Override
				public void onClick(View widget) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
						context.startActivity(intent);
					}
					catch(Throwable t) {
						Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
					}
				}
			}, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		final TextView textbox = (TextView)view.findViewById(R.id.creditsDialogTextbox);
		textbox.setText(spanBuilder);
		// Without LinkMovementMethod the TextView would ignore taps on the spans.
		textbox.setMovementMethod(LinkMovementMethod.getInstance());
		textbox.setLinkTextColor(AppUtils.getLinkColor(context));
		
		builder.setView(view);
		
		builder.setNeutralButton(R.string.howToHelpWithTranslationTitle, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uriUrl = Uri.parse("http://www.mobileread.com/forums/showthread.php?t=247294");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                try {
                    context.startActivity(launchBrowser);
                }
                catch(Throwable t) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		builder.setPositiveButton(android.R.string.ok, noOpClickListener);
		builder.show();
	}
	
	/**
	 * Shows a search box with a title-only option. Search, the keyboard's search action and Clear
	 * all report through callback, and Cancel reports nothing.
	 */
	public static void showSearchDialog(final Activity activity, String searchText, boolean useTitleOnly, final SearchCallback callback) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);

        builder.setTitle(R.string.search);

        // Set an EditText view to get user input
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.search_layout, null);
        
        final EditText searchTextEditText = (EditText)layout.findViewById(R.id.searchBox);
        searchTextEditText.setText(searchText);
        searchTextEditText.setSelectAllOnFocus(true);
        CheckBox titleOnlyCheckBox = (CheckBox)layout.findViewById(R.id.searchCheckBox);
        AppUtils.setSwitchTextColor(activity, titleOnlyCheckBox);
        // Final copy so that the listeners below can capture the checkbox.
        final CheckBox fTitleOnlyCheckBox = titleOnlyCheckBox;
        
        fTitleOnlyCheckBox.setChecked(useTitleOnly);
        Button copyButton = (Button)layout.findViewById(R.id.searchCopyButton);
        Button pasteButton = (Button)layout.findViewById(R.id.searchPasteButton);

        builder.setView(layout);

        builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		callback.onSearch(searchTextEditText.getText().toString(), fTitleOnlyCheckBox.isChecked());
        	}
        });
        builder.setNeutralButton(R.string.clearButton, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		callback.onSearch("", false);
        	}
        });
        builder.setNegativeButton(android.R.string.cancel, noOpClickListener);
        
        final Dialog searchDialog = builder.create();
        
        searchTextEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	switch (actionId) {
	            	// The keyboard's search key closes the dialog and runs the same callback as
	            	// the Search button. Returning false still lets the default action handling
	            	// run.
	            	case EditorInfo.IME_ACTION_SEARCH:
	            		searchDialog.dismiss();
	            		callback.onSearch(v.getText().toString(), fTitleOnlyCheckBox.isChecked());
	            }
            	return false;
            }
        });
        
        copyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Editable text = searchTextEditText.getText();
				
				// Uses the text-only clipboard API. Copy puts the current box text on the
				// clipboard, and Paste replaces the whole box with the clipboard text.
				ClipboardManager cb = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE); 
				cb.setText(text);
			}
		});
        
        pasteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ClipboardManager cb = (ClipboardManager)activity.getSystemService(Activity.CLIPBOARD_SERVICE); 
				CharSequence text = cb.getText();
				
				searchTextEditText.setText(text);
			}
		});
        
        searchDialog.setOnShowListener(new DialogInterface.OnShowListener() {
        	
        	@Override 
        	public void onShow(DialogInterface dialog) {
        	 // Focus is taken only after the dialog is shown, and the soft keyboard is then asked
        	 // for, so the user can type at once.
        	 searchTextEditText.requestFocus();
        	 searchTextEditText.requestFocusFromTouch();

        	 InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        	 imm.showSoftInput(searchTextEditText, InputMethodManager.SHOW_IMPLICIT);
        	}
        });
        
        searchDialog.show();
	}
	
	/**
	 * Asks the user to rate the app. The Rate button opens the app's store listing with an
	 * ACTION_VIEW intent.
	 */
	public static void showRateDialog(final Context context) {
		AlertDialog.Builder alert = AppUtils.createAlertDialogBuilder(context);

        alert.setTitle(R.string.pleaseRateCalibreCompanion);
        alert.setMessage(R.string.pleaseRateCalibreCompanionMessage);

        alert.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
        		goToMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torbeto.ccdemo"));
        		context.startActivity(goToMarket);
        	}
        });
        alert.setNegativeButton(android.R.string.cancel, noOpClickListener);

        alert.show();
	}
	
/**
 * Explains how to help with translations. The button opens the instructions page in a browser, and
 * a toast appears if none can be started.
 */
public static void showTranslationHelpDialog(final Context context) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		
		builder.setTitle(R.string.howToHelpWithTranslationTitle);
		builder.setMessage(R.string.howToHelpWithTranslationDialog);
		builder.setPositiveButton(R.string.instructionsButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	    		String uriText = "http://www.mobileread.com/forums/showthread.php?t=247294";
	    		intent.setData(Uri.parse(uriText));
	    		try {
	    			context.startActivity(intent);
	    		}
	    		catch(Throwable t) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, noOpClickListener);
		builder.show();
	}
	
	/**
	 * Lists the read-only folders joined with ", " in the message. The positive button opens the
	 * related FAQ page.
	 */
	public static void showReadOnlyFolderDialog(final Context context, ArrayList<String> readOnlyDirs) {
		String folderList = TextUtils.join(", ", readOnlyDirs);
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setTitle(R.string.libraryIsReadOnly);
		builder.setMessage(AppUtils.formatString(context.getString(R.string.booksInReadOnlyFolder), folderList));
		
		builder.setPositiveButton(R.string.seeFaq, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
		    		String uriText = "http://support.example/index.php?solution_id=1065";
		    		intent.setData(Uri.parse(uriText));
		    		context.startActivity(intent);
				}
				catch(Throwable t) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
				
			}
		});
		builder.setNegativeButton(android.R.string.cancel, noOpClickListener);
		builder.show();
	}
	
	/**
	 * Offers to turn off pane buttons. Accepting stores the setting and then asks the activity to
	 * close all its dialogs.
	 */
	public static void showPaneButtonDialog(final MainActivity activity) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
		builder.setTitle(R.string.paneButtonDialogTitle);
		builder.setMessage(R.string.paneButtonDialogMessage);
		builder.setPositiveButton(R.string.paneButtonChangePreference, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppSettings.setUsePaneButtons(activity, false);
				activity.clearAllDialogs();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, noOpClickListener);
		builder.show();
	}
	
	/**
	 * Returns "versionName (versionCode)", for example "5.1 (240)", or "(error)" when the package
	 * cannot be found. showAboutDialog checks for that exact string.
	 */
	static private String getAppVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(
					context.getPackageName(), 0);
			return info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			return "(error)";
		}
	}
	
	/**
	 * Shows the connection log as text. The Clear button deletes the log, and Cancel closes
	 * without change.
	 */
	public static void showConnectionLogDialog(final Context context) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		builder.setTitle(R.string.connectionAlarmViewLogTitle);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.auto_connect_log, null);
		builder.setView(view);
		TextView textView = (TextView)view.findViewById(R.id.autoConnectLogTextView);
		textView.setText("");
		File file = CrashLogger.getLogFile(CrashLogger.LogType.CONNECTION_LOG);
		// A null file or any read failure leaves the view empty. Lines are read one at a time and
		// joined with \n again.
		if(file != null) {
			try {
				FileInputStream fin = new FileInputStream(file);
				BufferedReader in = new BufferedReader(new InputStreamReader(fin));
				String str;
				StringBuilder buf = new StringBuilder();

				while ((str = in.readLine()) != null) {
					buf.append(str).append("\n");
				}

				in.close();
				
				textView.setText(buf.toString());
			}
			catch(Throwable t) {
				textView.setText("");	
			}
		}
		
		builder.setPositiveButton(R.string.clearButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CrashLogger.clearLog(CrashLogger.LogType.CONNECTION_LOG);
			}
		});	
		builder.setNegativeButton(android.R.string.cancel, noOpClickListener);
		
		builder.show();
		
	}
	
	/**
	 * Shows a toast and asks WifiManager to enable Wi-Fi. Any exception is logged and not thrown,
	 * so the dialog stays usable.
	 */
	private static void turnOnWifi(Context context) {
		try {
			Toast.makeText(context, R.string.tryingToTurnOnWifi, Toast.LENGTH_SHORT).show();
			WifiManager wifi;
			wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(true);
		}
		catch(Throwable ex) {
			AppUtils.logDebugException("attempting to turn on wifi", ex);
		}
	}
	
	/**
	 * Prompts the user to connect over Wi-Fi. Try Again checks the connection. When connected, it
	 * calls disconnectWireless if openToActivity is null, or otherwise starts that activity for
	 * requestCode. Turn Wi-Fi On leaves the dialog open.
	 */
	public static void showNotConnectedDialog(final BaseActivity activity, final Class openToActivity, final int requestCode) {
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(activity);
		builder.setTitle(R.string.notConnectedToCalibre);
		builder.setMessage(R.string.mustBeConnectedByWiFi);
		builder.setPositiveButton(R.string.tryAgain, null);
		builder.setNeutralButton(R.string.turnWiFiOn, null);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface arg0) {


				// Replaced in onShow so that a failed check shows a toast without dismissing the
				// dialog, letting the user retry.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// if we're still not wifi-connected, tell the user
						if(!AppUtils.isWifiConnected()) {
							Toast.makeText(activity, R.string.mustBeConnectedByWiFi, Toast.LENGTH_SHORT).show();
						}
						else {
							try {
		    					dialog.dismiss();
		    				}
		    				catch(Throwable ex) {
		    					;
		    				}
							if(openToActivity == null)
								activity.disconnectWireless();
							else
								activity.startActivityForResult(new Intent(activity, openToActivity), requestCode);
						}
					}
				});
				
				dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						turnOnWifi(activity);
					}
				});
			}
		});
		
		// A failure to show the dialog is logged instead of thrown.
		try {
			dialog.show();
		}
		catch(Throwable ex) {
			AppUtils.logDebugException("performConnect dialog exception", ex);
		}
	}
	
	/**
	 * Tells the user that the group saved for restore at startup was not found. The single Next
	 * button only closes the dialog.
	 */
	public static void showRestoreGroupMissingDialog(final Context context, String lastValue) {
		
		AlertDialog.Builder builder = AppUtils.createAlertDialogBuilder(context);
		
		builder.setTitle(R.string.restoreGroupOnStartupTitle);
		builder.setMessage(AppUtils.formatString(context.getString(R.string.restoreGroupOnStartupMissing), lastValue));
		builder.setPositiveButton(R.string.next, null);
		
		builder.show();
	}

	/**
	 * Opens the colour picker set to valueFromPref. The chosen colour is delivered through
	 * listener.
	 */
	public static void runCategoryPicker(Context context, int valueFromPref, AmbilWarnaDialog.ColorPickListener listener) {
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(context, valueFromPref, listener);
		dialog.show();
	  	  
	}
	
	
	/**
	 * Shared listener for buttons that should only close the dialog. An AlertDialog button set
	 * through the builder dismisses the dialog after its listener returns.
	 */
	private static DialogInterface.OnClickListener noOpClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) { ; }
	};
	
	/**
	 * Feeds ItemSelectorDialog the custom columns of one datatype, boolean when useBoolDatatype is
	 * true and otherwise datetime. It stores the chosen column as the read-status or read-date
	 * sync column.
	 */
	private static class CustomColumnLoader implements ItemSelectorDialog.SelectionCallback {

		private boolean useBoolDatatype;
		private String columnLookupKey;
		private Context context;
		
		/**
		 * A missing key or a value that is not an object gives an empty object, so the caller's
		 * getBoolean then throws JSONException.
		 */
		private JSONObject getJsonObjectOrEmpty(String key, JSONObject containingElement) {
			try {
				return containingElement.getJSONObject(key);
			}
			catch(Throwable ex) {
				return new JSONObject();
			}
		}
		
		public CustomColumnLoader(Context inContext, boolean bUseBoolDatatype, String inColumnLookupKey) {
			useBoolDatatype = bUseBoolDatatype;
			columnLookupKey = inColumnLookupKey;
			context = inContext;
		}
		
		@Override
		public void collectOptions(ArrayList<String> checkedItems, ArrayList<String> displayOrder, LinkedHashMap<String, String> keysToLabels) {
			
			// Maps a library key to that library's field metadata as a JSON string. Keys starting
			// with * are skipped.
			LinkedHashMap<String, String> col = AppSettings.getLibraryInformation(context);
			HashSet<String> possibleChoices = new HashSet<String>();
			LinkedHashMap<String, String> item_selector_choices = new LinkedHashMap<String, String>();
			
			for(String key : col.keySet()) {
				
				if(key.startsWith("*"))
					continue;
				
				try {
					JSONObject all = new JSONObject(col.get(key));
					
					Iterator<String> keys = all.keys();
					while(keys.hasNext()) {
						
						String internalLookupName = keys.next();
						
						JSONObject inner = getJsonObjectOrEmpty(internalLookupName, all);
						String label = inner.optString("name", key);
						// An entry without is_custom throws JSONException. That ends the scan of
						// this library's JSON, and the catch below logs it and moves on to the
						// next library.
						boolean isCustom = inner.getBoolean("is_custom");
						if(isCustom) {
							if(useBoolDatatype && inner.getString("datatype").equals("bool")
								|| !useBoolDatatype && inner.getString("datatype").equals("datetime")) {
									possibleChoices.add(internalLookupName);
									// The label "Name (#key)" is the map key here, so the labels
									// can be sorted and then mapped back to lookup names.
									item_selector_choices.put(label + " (" + internalLookupName + ")", internalLookupName);
							}
						}
					}
				}
				catch(JSONException ex) {
					AppUtils.logDebugException("JSON Exception in loadItemSelectorDialogArrays", ex);
				}
			}

			ArrayList<String> tempList = new ArrayList<String>();
			tempList.addAll(item_selector_choices.keySet());
			
			Collation.sort(tempList);
			
			// Fills keysToLabels in the order of the sorted labels, keyed by lookup name.
			for(String s : tempList)
				keysToLabels.put(item_selector_choices.get(s), s);
			
			// possibleChoices is a HashSet, so displayOrder gets the lookup names in no set order.
			// The stored column is pre-checked.
			displayOrder.addAll(possibleChoices);
			checkedItems.add(columnLookupKey);
		}
		
		@Override
		public void applySelection(ArrayList<String> checkedItems, ArrayList<String> allItems, ArrayList<String> notSelectedItems) {
			// Only the first checked item is used. Nothing checked stores "", which clears the
			// sync column.
			String choice;
			if(checkedItems.size() > 0) {
				AppUtils.logFormatted("chose %s", checkedItems.get(0));
				choice = checkedItems.get(0);
			}
			else {
				AppUtils.log("chose nothing");
				choice = "";
			}
			if(useBoolDatatype)
				AppSettings.setIsReadSyncColumn(context, choice);
			else
				AppSettings.setIsReadDateSyncColumn(context, choice);
			
			updateDatabaseAsync(context);
		}
	}
	
	/**
	 * Feeds ItemSelectorDialog the groupable fields: fixed built-in fields plus every custom
	 * column of any datatype. The selection is saved through saveCategories and the group-on list.
	 */
	private static class CategoryListLoader implements ItemSelectorDialog.SelectionCallback {

		private Context context;
		/**
		 * Lookup name to display name. collectOptions fills it and applySelection reads it, so
		 * collectOptions must run first on the same instance.
		 */
		private HashMap<String, String> displayNames;
		Collator c;

		private JSONObject getJsonObjectOrEmpty(String key, JSONObject containingElement) {
			try {
				return containingElement.getJSONObject(key);
			}
			catch(Throwable ex) {
				return new JSONObject();
			}
		}
		
		
		public CategoryListLoader(Context inContext) {
			context = inContext;
			displayNames = new HashMap<String, String>();
			c = Collator.getInstance(Locale.getDefault());
			c.setStrength(Collator.PRIMARY);
		}
		
		@Override
		public void collectOptions(ArrayList<String> checkedItems, ArrayList<String> displayOrder, LinkedHashMap<String, String> keysToLabels) {
			
			LinkedHashMap<String, String> col = AppSettings.getLibraryInformation(context);
			HashSet<String> possibleChoices = new HashSet<String>();
			LinkedHashMap<String, String> item_selector_choices = new LinkedHashMap<String, String>();
			
			for(String key : col.keySet()) {
				
				if(key.startsWith("*"))
					continue;
				
				try {
					
					// languages, pubdate and date are always included as fields to group on
					String languageFieldName = context.getString(R.string.languagePlural);
					possibleChoices.add("languages");
					item_selector_choices.put(languageFieldName + " (languages)", "languages");
					displayNames.put("languages", languageFieldName);

					String pubDateFieldName = context.getString(R.string.publicationDate);
					possibleChoices.add("pubdate");
					item_selector_choices.put(pubDateFieldName + " (pubdate)", "pubdate");
					displayNames.put("pubdate", pubDateFieldName);

					String dateCalibreFieldName = context.getString(R.string.dateCalibre);
					possibleChoices.add("date");
					item_selector_choices.put(dateCalibreFieldName + " (date)", "date");
					displayNames.put("date", dateCalibreFieldName);

					String formatFieldName = context.getString(R.string.formatPlural);
					possibleChoices.add("formats");
					item_selector_choices.put(formatFieldName + " (formats)", "formats");
					displayNames.put("formats", formatFieldName);

					// These four keys take both their internal name and their display name from
					// string resources, unlike the fixed English keys above.
					String dateLastAccessedCCFieldName = context.getString(R.string.internalKeyDateAccessedCC);
					String dateLastAccessedCCDisplayName = context.getString(R.string.sortNameDateAccessedCC);
					possibleChoices.add(dateLastAccessedCCFieldName);
					item_selector_choices.put(dateLastAccessedCCDisplayName + " (" + dateLastAccessedCCFieldName + ")", dateLastAccessedCCFieldName);
					displayNames.put(dateLastAccessedCCFieldName, dateLastAccessedCCDisplayName);

					String dateAddedCCFieldName = context.getString(R.string.internalKeyDateAddedToCC);
					String dateAddedCCDisplayName = context.getString(R.string.sortNameDateAddedToCC);
					possibleChoices.add(dateAddedCCFieldName);
					item_selector_choices.put(dateAddedCCDisplayName + " (" + dateAddedCCFieldName + ")", dateAddedCCFieldName);
					displayNames.put(dateAddedCCFieldName, dateAddedCCDisplayName);
					
					String dateReadCCFieldName = context.getString(R.string.internalKeyDateReadCC);
					String dateReadCCDisplayName = context.getString(R.string.sortNameDateReadCC);
					possibleChoices.add(dateReadCCFieldName);
					item_selector_choices.put(dateReadCCDisplayName + " (" + dateReadCCFieldName + ")", dateReadCCFieldName);
					displayNames.put(dateReadCCFieldName, dateReadCCDisplayName);
					
					String dateUpdatedCCFieldName = context.getString(R.string.internalKeyDateUpdatedCC);
					String dateUpdatedCCDisplayName = context.getString(R.string.sortNameDateUpdatedCC);
					possibleChoices.add(dateUpdatedCCFieldName);
					item_selector_choices.put(dateUpdatedCCDisplayName + " (" + dateUpdatedCCFieldName + ")", dateUpdatedCCFieldName);
					displayNames.put(dateUpdatedCCFieldName, dateUpdatedCCDisplayName);
					
					JSONObject all = new JSONObject(col.get(key));
					
					Iterator<String> keys = all.keys();
					while(keys.hasNext()) {
						
						String internalLookupName = keys.next();
						
						JSONObject inner = getJsonObjectOrEmpty(internalLookupName, all);
						// An entry without is_custom throws JSONException and stops this library's
						// scan. The built-in fields added above stay.
						boolean isCustom = inner.getBoolean("is_custom");
						if(isCustom) {
								possibleChoices.add(internalLookupName);
								String fieldName = inner.optString("name", key);
								item_selector_choices.put(fieldName + " (" + internalLookupName + ")", internalLookupName);
								displayNames.put(internalLookupName, fieldName);
						}
					}
				}
				catch(JSONException ex) {
					AppUtils.logDebugException("JSON Exception in loadItemSelectorDialogArrays", ex);
				}
			}

			ArrayList<String> tempList = new ArrayList<String>();
			tempList.addAll(item_selector_choices.keySet());
			
			Collation.sort(tempList);
			
			for(String s : tempList)
				keysToLabels.put(item_selector_choices.get(s), s);
			
			displayOrder.addAll(possibleChoices);
			
			// Pre-checks the current group-on columns.
			checkedItems.addAll(AppSettings.getGroupOnCustomColumns(context));
		}
		
		@Override
		public void applySelection(ArrayList<String> checkedItems, ArrayList<String> allItems, ArrayList<String> notSelectedItems) {
			
			// Read before saveCategories and setGroupOnCustomColumns so that the change test below
			// compares with the old selection.
			HashSet<String> oldCustomCols = new HashSet<String>(AppSettings.getGroupOnCustomColumns(context));
			
			ArrayList<String> displayTitles = new ArrayList<String>();
			// Each checked lookup name gets its title from displayNames, so display names must
			// have been collected first.
			for(String key : checkedItems)
				displayTitles.add(displayNames.get(key));
			
			// Comes before setGroupOnCustomColumns because saveCategories works out the added and
			// removed keys from the stored group-on list.
			saveCategories(context, checkedItems, displayTitles);
			
			AppSettings.setGroupOnCustomColumns(context, checkedItems);
			
			HashSet<String> newCustomCols = new HashSet<String>(checkedItems);

			// any change to the selected columns requires a library update
			boolean requiresLibraryUpdate = !oldCustomCols.equals(newCustomCols);

			if(requiresLibraryUpdate)
				applyDatabaseChanges(context, true, false);
		}
	}
	
}
