package com.torbeto.cclibrary.calibre;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.BaseActivity;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.HelpConnection;

public class DeviceFinderTask extends AsyncTask<Void, Void, ServerList> {
	
	private BaseActivity activity;	//the activity or other context that instantiated this 
	private WifiManager.MulticastLock multicastLock;
	private static DeviceFinderTask instance;//*we* need to keep track of the instance, not the framework, as we want to stay alive even if activities change

	@Override
	protected ServerList doInBackground(Void... args) {
		return doSearch(args);
	}

	@Override
	protected void onPostExecute(ServerList servers) {
		showResults(servers);
	}
    
	/**
	 * Reuses the pending task if one exists, so a search in progress reports to the newest
	 * activity.
	 */
	public static DeviceFinderTask attach(BaseActivity activity) {
        if (instance == null) {
            instance = new DeviceFinderTask();
        }
        instance.activity = activity;
        return instance;
    }
	
	/**
	 * Drops the instance and its activity.
	 */
	public static void detach() {
        if (instance != null) {
            instance.activity = null;
        }
        instance = null;
    }

	/**
	 * 
	 * @return a list of servers that are running. 
	 */
	public static ServerList findServers() {
		// Static and based on the application context, so it needs no activity.
		Context context = CCApplication.getAppContext();

		ServerList servers = new ServerList();
		try {
			// The user-specified address goes first and is marked fixed. With fallback enabled,
			// discovered servers follow it, and showResults() connects when the first entry is
			// fixed.
			if (com.torbeto.cclibrary.LocalData.AppSettings.getCalibreIpAddress(context).length() > 0) {
				ServerAddress sa = new ServerAddress(com.torbeto.cclibrary.LocalData.AppSettings.getCalibreIpAddress(context), com.torbeto.cclibrary.LocalData.AppSettings.getCalibrePort(context), com.torbeto.cclibrary.LocalData.AppSettings.getCalibreIpAddress(context), true);
				AppUtils.logAtLevelFormatted(10, "WDConnection: adding user specified address %s port %d", sa.getHost(), sa.getPort());
				servers.add(sa);
				if (!com.torbeto.cclibrary.LocalData.AppSettings.isWDFallbackToAuto(context)) {
					AppUtils.logAtLevel(10, "WDConnection: returning one server");
					return servers;
				}
			}
			// Legacy format here: the port comes from after the comma, unlike ServerFinderTask.
			BroadcastClient bc = new BroadcastClient(true);	// port is taken from after the comma of the response
			bc.broadcast();	//do not wait for all responses to broadcast - we want to run mDNS at the same time
			MdnsDiscovery md = new MdnsDiscovery();
			ServerList server_array = md.discover("_calibresmartdeviceapp._tcp.local.");
			ServerList servers2 = bc.collectResponses();
			// Merge order is fixed address, then mDNS, then broadcast. A later entry with the same
			// host and port is dropped.
			ServerChecker.mergeServers(server_array, servers);
			ServerChecker.mergeServers(servers2, servers);
			if (servers.size() > 0) {
				// Only the broadcast results are logged here.
				for (ServerAddress server : servers2) {
					AppUtils.logAtLevelFormatted(10, "WDConnection: using broadcast server address %s port %d", server.getHost(), server.getPort());
				}
			} else {
				AppUtils.logAtLevel(10, "WDConnection: no servers found");
			}
			return servers;

		} catch (Throwable ex) {
			AppUtils.log("findServers");
			// Any failure part-way returns whatever was collected, possibly just the fixed
			// address.
			return servers;		// if this fails, just return what we got already
		}
	}


	/**
	 * Start the search.
	 */
	public void start() {
		try {
			instance.execute();
		} catch (Exception e) {
			AppUtils.logDebugException("Unable to start FindServer", e);
		}
	}

	private DeviceFinderTask() {
		super();
	}

	@Override
	protected void onPreExecute() {
	
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Always acquired here, so multicastLock is non-null in showResults().
		multicastLock = wifi.createMulticastLock("CalibreAndroidLock");
		
		multicastLock.acquire();
	}
	
	/**
	 * Runs the search in the background.
	 */
	protected ServerList doSearch(Void... args) {
		return DeviceFinderTask.findServers(); 
	}

	 /** Connects to the server found, or asks the user when none or several were found.
	 * @param servers the servers found
	 */
	protected void showResults(ServerList servers) {
		
		switch (servers.size()) {
		case 0: 
			if (activity != null) {
				try {
					showNotFoundDialog();
					if (activity instanceof CalibreCommunicator.CommunicatorListener) {
						((CalibreCommunicator.CommunicatorListener) activity).onConnected(false);
					}
				} catch (Throwable t) {
					// the activity may already be gone
				}
			}
			break;
		case 1:
			try {
				if (activity != null) {
					// The whole list is passed to connect(), not just the one server.
					CalibreCommunicator.getInstanceWithListener((CalibreCommunicator.CommunicatorListener) activity).connect(servers, false);
				}
			} catch (Throwable t) {
				// the activity may already be gone
			}
			break;
		default:
			// The first entry is fixed only when it is the user-specified address. The full list
			// is then handed to connect() without asking.
			ServerAddress server = servers.get(0);
			if (server.isFixed()) {
				try {
					CalibreCommunicator.getInstanceWithListener((CalibreCommunicator.CommunicatorListener) activity).connect(servers, false);
				} catch (Throwable t) {
					// the activity may already be gone
				}					
			} else {
				showChoiceDialog(servers); //ask which one
			}
			break;
		}

		try {
			if (multicastLock.isHeld()) {
				multicastLock.release();
			}
		} catch (Exception e) {
			AppUtils.logDebugException("Exception releasing multicast lock... weird.", e);
		}
		// Allows the next attach() to create a new task.
		instance = null;
	}

	@SuppressLint("InflateParams")
	/**
	 * Shows an alert informing user that no Calibre servers were found.
	 */
	private void showNotFoundDialog() {
		android.support.v7.app.AlertDialog.Builder b = AppUtils.createAlertDialogBuilder(activity);
		b.setTitle(R.string.couldNotFindCalibre);

		View layout = LayoutInflater.from(activity).inflate(R.layout.how_to_connect_dialog, null);
		b.setView(layout);

		// add OK button to close the dialog
		b.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//nothing, just let dlg go
					}
				});

		// add help button to go to help page
		b.setNegativeButton(R.string.help,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, HelpConnection.class));
					}
				});

		// add FAQ button
		b.setNeutralButton(R.string.faq,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Uri faq = Uri.parse("http://cc_faq.example/index.php?solution_id=1006");
						Intent webIntent = new Intent(Intent.ACTION_VIEW, faq);
						try {
							activity.startActivity(webIntent);	
						} catch (Throwable t) {
							Toast.makeText(activity, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();						
						}	
					}
				});

		try {
			b.show();	
		}catch(Throwable t){
			// ignore, the activity may already be gone
		}
	}

	/**
	 * If multiple servers found, show dialog to do a choice. Intended for user to do the choice.
	 * @param servers the array where the servers found are stored
	 */
	private void showChoiceDialog(final ServerList servers) {

		if (activity != null) {
			android.support.v7.app.AlertDialog.Builder b = AppUtils.createAlertDialogBuilder(activity);
			b.setTitle(R.string.foundMoreThanOneCalibre);

			CharSequence[] listcontent = new CharSequence[servers.size()];
			for (int i = 0; i < listcontent.length; i++) {
				listcontent[i] = servers.get(i).getName();
			}

			b.setItems(listcontent, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//do direct to connect
					ServerList server = new ServerList();
					server.add(servers.get(which));
					CalibreCommunicator.getInstanceWithListener((CalibreCommunicator.CommunicatorListener) activity).connect(server, false);
				}
			});
			b.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			try {
				b.show();	
			}catch(Throwable t){
				// ignore, the activity may already be gone
			}
		}
	}




}
