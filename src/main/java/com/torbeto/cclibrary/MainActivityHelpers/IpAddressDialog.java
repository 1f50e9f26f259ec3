/*
 * Runs a settings dialog for a primary server address and port, plus an optional alternate ("3g")
 * address and port, and writes them to AppSettings; either address may be marked as a URL. The
 * constructor inflates the layout, wires the listeners and loads saved values. show() must run
 * next, because it creates the AlertDialog that the validation, warning and dismiss code all use.
 * The OK and defaults buttons run validateAndSave, which stops at the first failed check and opens
 * a warning. Choosing the warning's override button sets that check's bit in a mask and reruns
 * validation; only a full pass saves and closes the dialog.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public class IpAddressDialog {
	/**
	 * Created in show() and null until then, so the button handlers, showWarning and
	 * validateAndSave rely on show() having run first.
	 */
	private AlertDialog alertDialog;
	private final Context context;
    private final View dialogView;
    private final CheckBox useSameIp;
    private final EditText ipAddress;
    private final CheckBox isUrl;
    private final EditText port;
    private final CheckBox forceWiFi;
    private final CheckBox isUrl3g;
    private final EditText ipAddress3g;
    private final EditText port3g;

	
	
	@SuppressLint({ "InflateParams", "SetTextI18n" })
	public IpAddressDialog(Context context) {
		super();
		
		this.context = context;
        final LayoutInflater inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.cs_ip_address_dialog, null);
        ipAddress = (EditText) this.dialogView.findViewById(R.id.ipAddress);
        ipAddress.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        ipAddress3g = (EditText) this.dialogView.findViewById(R.id.ipAddress3g);
        ipAddress3g.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);
        useSameIp = (CheckBox) this.dialogView.findViewById(R.id.csUseSameIP);
        AppUtils.setSwitchTextColor(context, useSameIp);
        isUrl = (CheckBox) this.dialogView.findViewById(R.id.csIpIsUrl);
        AppUtils.setSwitchTextColor(context, isUrl);
        forceWiFi = (CheckBox) this.dialogView.findViewById(R.id.csForceWiFi);
        AppUtils.setSwitchTextColor(context, forceWiFi);
        port = (EditText) this.dialogView.findViewById(R.id.ipCsPort);
        isUrl3g = (CheckBox) this.dialogView.findViewById(R.id.csIpIsUrl3g);
        AppUtils.setSwitchTextColor(context, isUrl3g);
        port3g = (EditText) this.dialogView.findViewById(R.id.ipCsPort3g);

        useSameIp.setOnCheckedChangeListener(useSameIpListener);
        isUrl.setOnCheckedChangeListener(isUrlListener);
        isUrl3g.setOnCheckedChangeListener(isUrl3gListener);
        
        // add listener to ipAddress to allow default ip/port setup
        ipAddress.addTextChangedListener(addressTextWatcher);
        
        // add listener to ip addresses so that we can move to 
        //   next field when done editing
		ipAddress.setOnEditorActionListener(ipAddressActionListener);
		ipAddress3g.setOnEditorActionListener(ipAddress3gActionListener);
		
		// initialize fields
		String addr = AppSettings.getCalibreCsIpAddress(context);
        // An empty saved primary address stands for same-IP mode: that mode clears the field,
        // validateAndSave saves the empty text, and the constructor maps it back here.
        if (addr.length() == 0) {
        	setSameIpMode(true);
        } else {
    		// setSameIpMode(false) clears and enables every field first, so it has to run before
    		// the saved values below are filled in.
    		setSameIpMode(false);
        	// Setting non-empty text fires addressTextWatcher, which disables useSameIp.
        	ipAddress.setText(AppSettings.getCalibreCsIpAddress(context));
        	
        	int p = AppSettings.getCalibreCsPort(context);
        	// A stored port of 0 means no port and is shown as an empty field; validateAndSave
        	// saves 0 when the field is empty.
        	if (p == 0)
        		port.setText("");
        	else
        		port.setText(Integer.toString(p));
        	
        	// Checking isUrl also fires isUrlListener, which locks the port field. The port is
        	// cleared because validateAndSave never reads it in URL mode and saves 0.
        	if (AppSettings.isCsIpUrl(context)) {
            	isUrl.setChecked(true);
            	port.setText("");
            }
        	
        	forceWiFi.setChecked(AppSettings.getAllow3g(context));
        	
        	ipAddress3g.setText(AppSettings.getCalibreCsAltIpAddress(context));
        	
        	p = AppSettings.getCalibreCsAltPort(context);
        	if (p == 0)
        		port3g.setText("");
        	else
        		port3g.setText(Integer.toString(p));
        		
        	isUrl3g.setChecked(AppSettings.isCsIpAltUrl(context));
        }
	}
	
	  /**
	   * Keeps useSameIp enabled only while the primary address is empty, so the box cannot be
	   * checked while an address is typed. The other two callbacks exist only to satisfy the
	   * interface.
	   */
	  private TextWatcher addressTextWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				  if (s.length() == 0) {
					  useSameIp.setEnabled(true);
				  } else {
					  useSameIp.setEnabled(false);
				  }					
			}
		};


    /**
     * Both branches clear every field. true checks useSameIp and disables the other inputs; false
     * unchecks it and enables everything. Clearing ipAddress fires addressTextWatcher, which
     * re-enables useSameIp so it can still be unchecked.
     */
    private void setSameIpMode(boolean mode) {
        if (mode) {
        	useSameIp.setChecked(true);
        	ipAddress.setText("");
        	port.setText("");
        	isUrl.setChecked(false);
        	forceWiFi.setChecked(false);
        	ipAddress3g.setText("");
        	isUrl3g.setChecked(false);
        	port3g.setText("");
        	
        	ipAddress.setEnabled(false);
        	port.setEnabled(false);
        	isUrl.setEnabled(false);
        	forceWiFi.setEnabled(false);
        	ipAddress3g.setEnabled(false);
        	isUrl3g.setEnabled(false);
        	port3g.setEnabled(false);

        } else {
        	ipAddress.setText("");
        	useSameIp.setChecked(false);
        	isUrl.setChecked(false);
        	port.setText("");
        	forceWiFi.setChecked(false);
        	ipAddress3g.setText("");
        	isUrl3g.setChecked(false);
        	port3g.setText("");
        	
        	ipAddress.setEnabled(true);
        	useSameIp.setEnabled(true);
        	isUrl.setEnabled(true);
        	port.setEnabled(true);
        	port3g.setEnabled(true);
        	forceWiFi.setEnabled(true);
        	ipAddress3g.setEnabled(true);
        	isUrl3g.setEnabled(true);
        }
    }

    private OnCheckedChangeListener useSameIpListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	// Unchecking also wipes the fields, so the user gets a blank form in either direction.
        	setSameIpMode(isChecked);
        }
    };
    
    private OnCheckedChangeListener isUrlListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	// When checked, the port is cleared and locked and useSameIp is disabled. When
        	// unchecked, useSameIp comes back only if the address is still empty, which matches
        	// the rule in addressTextWatcher.
        	if (isChecked) {
        		port.setEnabled(false);
        		port.setText("");
        		useSameIp.setEnabled(false);
        	} else {
        		port.setEnabled(true);
        		if (ipAddress.getText().length() == 0)
        			useSameIp.setEnabled(true);
        	}
        }
    };

    private OnCheckedChangeListener isUrl3gListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	// Same handling for the alternate port; useSameIp is not touched here.
        	if (isChecked) {
        		port3g.setEnabled(false);
        		port3g.setText("");
        	} else {
        		port3g.setEnabled(true);
        	}
        }
    };
    
    private OnEditorActionListener ipAddressActionListener = new OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			/**
			*IME_ACTION_SEARCH, 
			*IME_ACTION_DONE, 
			*IME_ACTION_NEXT,
			*IME_ACTION_PREVIOUS,
			 */
			if (actionId == EditorInfo.IME_ACTION_NEXT)
		    {	
				// Moving focus to the port and returning true consumes the Next action. Other
				// actions return false, so the default handling applies.
				port.requestFocus();
		        return true;
		    }
			return false;
		}
	};

    private OnEditorActionListener ipAddress3gActionListener = new OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			/**
			*IME_ACTION_SEARCH, 
			*IME_ACTION_DONE, 
			*IME_ACTION_NEXT,
			*IME_ACTION_PREVIOUS,
			 */
			if (actionId == EditorInfo.IME_ACTION_NEXT)
		    {	
				// Same as ipAddressActionListener, but for the alternate fields.
				port3g.requestFocus();
		        return true;
		    }
			return false;
		}
	};
	
    /**
     * AlertDialog buttons dismiss the dialog on click by default. Replacing their click listeners
     * once the dialog is shown keeps it open until validateAndSave succeeds and calls dismiss
     * itself. The negative button keeps its default dismiss.
     */
    private OnShowListener showListener = new DialogInterface.OnShowListener() {           
    	
        @Override
        public void onShow(DialogInterface dialog) {
        	
        	// Want to check for errors, give some indication to user, and not close until ok.
            Button b1 = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	validateAndSave(true);
                }
            });
        	Button b =  alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
    		b.setOnClickListener(new View.OnClickListener() {
    			 @Override
    			 public void onClick(View view) {
    				 // Clears all fields and checks useSameIp before validating. If no warning is
    				 // raised, an empty address and port 0 are saved, and the constructor reads
    				 // these back as same-IP mode.
    				 setSameIpMode(true);
    				 validateAndSave(true); 
    				 
    			 }
    		});
        };
    };    

    /**
     * Lets a button close its dialog without doing anything else.
     */
    private DialogInterface.OnClickListener noOpClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
        }
    };

    /*
     * There are a bunch of checks that might fail. 
     * Want to keep track of if they are suppressed or not.
     */
    int suppressedWarnings = 0;
    
    /**
     * True if any bit of val is set in the mask. Each check constant is a distinct power of two:
     * after IP_CHECK (1) and PORT_CHECK (2) are overridden the mask is 3, so isSuppressed(2) is
     * true and isSuppressed(8) is false.
     */
    private boolean isSuppressed(int val) {
    	return (val & suppressedWarnings) != 0;
    }
    
    /**
     * Opens a modal message over the settings dialog. A non-zero suppress value adds an override
     * button that ORs that bit into the mask and reruns validateAndSave(false), which keeps the
     * earlier overrides. Passing 0 gives a message with only an OK button.
     */
    private void showWarning(int message, final int suppress) {
        Builder dialogBuilder = AppUtils.createAlertDialogBuilder(alertDialog.getContext());
        if (suppress != 0) {
	        dialogBuilder.setNeutralButton (R.string.doAnyway,
	    			new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int id) {
	    					// if going to use this IP address
	    					suppressedWarnings |= suppress;
	    					// make a recursive call
			    		    validateAndSave(false);				
	    				}
	    			});
        }
        
    	dialogBuilder.setMessage(context.getString(message))
    				.setCancelable(false)
    				.setPositiveButton(android.R.string.ok, noOpClickListener);

		// This local shadows the field, so the settings dialog stored in the field is left
		// untouched. Errors from show() are swallowed.
		final AlertDialog alertDialog = dialogBuilder.create();
		try {  
			alertDialog.show();
        } catch (Throwable t) {
        	// ignore.
        }
        
    }
    
    /**
     * One bit per check that can be overridden. ACTUAL_IP_CHECK covers both the primary URL format
     * check and the host lookup.
     */
    private static final int IP_CHECK           =  1;
	private static final int PORT_CHECK         =  2;
	private static final int NO_WD_CHECK        =  4;
	private static final int ACTUAL_IP_CHECK    =  8;
	private static final int PORT_VALUE_CHECK   = 32;
	
	private static final int ALT_IP_CHECK       = 64;
	private static final int ALT_PORT_CHECK     = 128;
	
	private static final int ALT_URL_CHECK      = 256;
	private static final int ALT_PORT_VALUE_CHECK = 512;
	
	private static final int BAD_3G_CHOICE       = 2048;
	
	/**
	 * Resolves the host with InetAddress.getByName, which may do a DNS lookup. StrictMode is
	 * relaxed around that call so network access on the main thread is allowed, then reset to
	 * originalThreadPolicy. Only a URI syntax error, an unknown host or a URL with no host count
	 * as invalid; any other throwable is logged and the address is reported valid.
	 */
	private boolean isValidAddress(String addr, boolean is_url) {
		URI url;
		boolean found_error = false;

        // allow network operation on main thread
        StrictMode.setThreadPolicy(permissiveThreadPolicy);
		
		try {
			if (!is_url) {
				if (addr.endsWith("/")) 
					addr = addr.substring(0, addr.length() - 1);
				
				@SuppressWarnings("unused")
				InetAddress address = InetAddress.getByName(addr);
			} else {
				url = new URI(addr);

				if (url.getHost() == null) {
					// host invalid
					found_error = true;
				}
				
				@SuppressWarnings("unused")
				InetAddress address = InetAddress.getByName(url.getHost());
			}
		} catch (URISyntaxException | UnknownHostException e) {
			found_error = true;
		} catch (Throwable t) {
			AppUtils.logException("In checkIsValidAddress",t);
		}

    	StrictMode.setThreadPolicy(originalThreadPolicy);

		return !found_error;		
	}

	/**
	 * Uses the same resolution steps as isValidAddress, but returns true only when the resolved
	 * address is not site-local (the private 10/8, 172.16/12 and 192.168/16 ranges). Parse and
	 * lookup failures count as local and give false; other throwables are logged and give true.
	 */
	private boolean isNonLocalHost(String addr, boolean is_url) {
		URI url;
		boolean is_local_host = false;

        // allow network operation on main thread
        StrictMode.setThreadPolicy(permissiveThreadPolicy);
		
		try {
			InetAddress address = null;
			
			if (!is_url) {
				if (addr.endsWith("/")) 
					addr = addr.substring(0, addr.length() - 1);
				
				address = InetAddress.getByName(addr);
			} else {
				url = new URI(addr);

				if (url.getHost() == null) {
					// host invalid
					is_local_host = true;
				}
				
				address = InetAddress.getByName(url.getHost());
			}
			
			if (address.isSiteLocalAddress())
				is_local_host = true;
		} catch (URISyntaxException | UnknownHostException e) {
			is_local_host = true;
		} catch (Throwable t) {
			AppUtils.logException("In checkHostNotLocal",t);
		}

    	StrictMode.setThreadPolicy(originalThreadPolicy);

		return !is_local_host;		
	}

    private final StrictMode.ThreadPolicy permissiveThreadPolicy = 
    		new StrictMode.ThreadPolicy.Builder().permitAll().build();
    
    /**
     * Field initializers run before the constructor body, so this is the policy in force when the
     * object is created. Both lookups restore it.
     */
    private final StrictMode.ThreadPolicy originalThreadPolicy = StrictMode.getThreadPolicy();
    
    /**
     * Runs the checks in a fixed order and returns at the first failing check that is not
     * suppressed, after showing its warning. Values are saved and the dialog closed only when
     * every check passes or is suppressed. The buttons pass true to start from an empty mask; the
     * override path passes false to keep it.
     */
    @SuppressWarnings("boxing")
	private void validateAndSave(boolean resetSuppressed) {
    	
		if (resetSuppressed) suppressedWarnings = 0;
		
    	String p;
    	String addr = ipAddress.getText().toString();
    	String addr3g = ipAddress3g.getText().toString();
    	int port_value = 0, port3g_value = 0;
    	
    	// for now, not completely paranoid about errors, will allow things to
    	//    continue even if there is a bad IP address or port
    	if (!useSameIp.isChecked()) {
    		if (!isSuppressed(IP_CHECK) && addr.length() == 0) {
        		showWarning(R.string.csMissingIpAddress, IP_CHECK);				
    			return;
    		} else if (!isSuppressed(PORT_CHECK) && !isUrl.isChecked() && port.getText().length() == 0) {
    			showWarning(R.string.csMissingPort, PORT_CHECK);
    			return;
    		}
    	} else {
    		String wdIP = AppSettings.getCalibreIpAddress(alertDialog.getContext());
    		// In same-IP mode no address is required, but a typed port is warned about when
    		// getCalibreIpAddress has no address stored.
    		if (!isSuppressed(NO_WD_CHECK) && wdIP.length() == 0 && port.getText().length() > 0) {
    			showWarning(R.string.csWdHasNoIpAddress, NO_WD_CHECK);	
    			return;
    		}
    	}
    	
    	// URL mode first needs a URLUtil-valid URL and then the host lookup below; overriding
    	// ACTUAL_IP_CHECK skips both.
    	if (isUrl.isChecked() && !isSuppressed(ACTUAL_IP_CHECK)) {
			if (!URLUtil.isValidUrl(addr)) {
	    		showWarning(R.string.csInvalidUrl, ACTUAL_IP_CHECK);	
				return;
			}
    	}
    	 
    	// need to make sure that the addr is valid (ip address or url)
    	if (!isSuppressed(ACTUAL_IP_CHECK) && !isValidAddress(addr, isUrl.isChecked())) {
    		showWarning(R.string.csUnknownHost, ACTUAL_IP_CHECK);	
    		return;
    	}

		// With forceWiFi checked, the address must resolve to a host that is not site-local,
		// otherwise BAD_3G_CHOICE is shown.
		if (!isSuppressed(BAD_3G_CHOICE) && forceWiFi.isChecked() && !isNonLocalHost(addr, isUrl.isChecked())) {
			showWarning(R.string.csBad3gChoice, BAD_3G_CHOICE);
			return;
		} 

    	if (!isSuppressed(PORT_VALUE_CHECK)) {
    		// if the field contains text, make sure it can be used as a port
    		try {
    			p = port.getText().toString();
    			// An empty port, URL mode or an overridden PORT_VALUE_CHECK leaves port_value at
    			// 0. For example, "8080" gives 8080, while "70000" (above 65535) and "abc" (not a
    			// number) both show invalidCsPort.
    			if (!isUrl.isChecked() && p.length() > 0) {
    				port_value = Integer.parseInt(p);
    				if (port_value < 0 || port_value > 65535) {
    					throw new NumberFormatException();
    				}
    			}
    		} catch (NumberFormatException e) {
	        	showWarning(R.string.invalidCsPort, PORT_VALUE_CHECK);
				return;
    		}
    	}
    	
		// The alternate block runs only if its URL box is checked or either of its fields has
		// text, so an empty alternate section is saved as empty text and port 0. A non-URL
		// alternate needs both address and port. A URL alternate needs only a URLUtil-valid URL
		// and, unlike the primary, gets no host lookup.
		if (isUrl3g.isChecked() || ipAddress3g.length() > 0 || port3g.length() > 0) {
			if (!isUrl3g.isChecked()) {
	    		if (!isSuppressed(ALT_IP_CHECK) && ipAddress3g.length() == 0) {
	        		showWarning(R.string.csAltMissingIpAddress, ALT_IP_CHECK);				
	    			return;
	    		} else if (!isSuppressed(ALT_PORT_CHECK) && port3g.getText().length() == 0) {
	    			showWarning(R.string.csAltMissingPort, ALT_PORT_CHECK);
	    			return;
	    		}

			} else if (!isSuppressed(ALT_URL_CHECK) && !URLUtil.isValidUrl(addr3g)) {
	    		showWarning(R.string.csAltInvalidUrl, ALT_URL_CHECK);	
				return;
			}

			try {
				p = port3g.getText().toString();
				// Suppressing ALT_PORT_VALUE_CHECK skips parsing, so port3g_value is saved as 0.
				if ((!isSuppressed(ALT_PORT_VALUE_CHECK)) && !isUrl3g.isChecked() && p.length() > 0) {
					port3g_value = Integer.parseInt(p);
					if (port3g_value < 0 || port3g_value > 65535) {
						throw new NumberFormatException();
					}
				}
			} catch (NumberFormatException e) {
	        	showWarning(R.string.invalidAltCsPort, ALT_PORT_VALUE_CHECK);
				return;
			}
		}
		
    	// Reached only after every check above has passed or been suppressed.
    	AppSettings.setCalibreCsAddress(context, addr, port_value);
        AppUtils.log("saving CS IP/port " + addr + " " + port_value);
        
        AppSettings.setCalibreCsAltAddress(context, addr3g, port3g_value);
        AppUtils.log("saving CS3g IP/port " + addr3g + " " + port3g_value);
        
        AppSettings.setAllow3g(context, forceWiFi.isChecked());
        
        AppSettings.setCsIpIsUrl(context, isUrl.isChecked());
        AppSettings.setCsIpAltIsUrl(context, isUrl3g.isChecked());

        // close dialog
        alertDialog.dismiss();
    }

	/**
	 * Builds the AlertDialog around dialogView and stores it in the field that the listeners and
	 * validateAndSave use. OK and the neutral defaults button get null listeners here;
	 * showListener wires them.
	 */
	public void show(final Context context) {

        Builder dialogBuilder = AppUtils.createAlertDialogBuilder(context);

        dialogBuilder.setView(dialogView);

        dialogBuilder.setTitle(R.string.IPCSAddressDialogTitle);
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        
        // open a dialog for the user to enter the IP address
        dialogBuilder.setNegativeButton(android.R.string.cancel, noOpClickListener);
        
        dialogBuilder.setNeutralButton(R.string.useDefaults, null);

        alertDialog = dialogBuilder.create();
        
        // The buttons are fetched in onShow because they exist only once the dialog is shown, so
        // this listener must be registered before show().
        alertDialog.setOnShowListener(showListener);
        
        alertDialog.show();
	}
}
