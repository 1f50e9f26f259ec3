package com.torbeto.cclibrary.calibre;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppUtils;
import com.torbeto.cclibrary.CsHelpConnection;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.Opds.OpdsActivity;

import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Task to find a Calibre server running on the local Wi-Fi network.
 *
 * Search uses mdns and/or broadcast protocols.
 *
 * Note we need the android UI activity as the parent. This is passed as the context.
 */
 public class ServerFinderTask extends AsyncTask<Void, Void, ServerList> {

	private OpdsActivity activity;// the activity or other context that instantiated this
	private WifiManager.MulticastLock multicastLock;
	/**
	 * The single shared task. attach() hands it to whichever activity is current, so results go to
	 * the latest activity, and showResults() clears it.
	 */
	private static ServerFinderTask instance;

	@Override
	protected ServerList doInBackground(Void... args) {
		return findServers(args);
	}

	@Override
	protected void onPostExecute(ServerList servers) {
		showResults(servers);
	}

	/**
	 * *We* need to keep track of the instance, not the framework, as we want to stay alive even if activities change. 
	 */
	public static ServerFinderTask attach(OpdsActivity activity) {
		// A task is created only when none is pending. After showResults() sets instance to null,
		// the next attach() builds a fresh task, since an AsyncTask can be executed only once.
		if (instance == null) {
			instance = new ServerFinderTask();
		}
		instance.activity = activity;
		return instance;
	}

	/**
	 * Start the search in the background.
	 */
	public void start() {
		try {
			// A second execute() on a task that is already running or finished throws. That is
			// only logged here, so calling start() again during a search has no further effect.
			instance.execute();
		} catch (Exception e) {
			AppUtils.logDebugException("Unable to start FindServer", e);
		}
	}

	private ServerFinderTask() {
		super();
	}

	@Override
	protected void onPreExecute() {

		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		AppUtils.logAtLevelFormatted(10, "ContentServer: my ip address is: %s", 
				Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress()));
		
		// a multicast lock is only needed when not using a fixed URL
		if (!AppSettings.isCsIpUrl(activity)) {
			// Lets the Wi-Fi interface receive the multicast and broadcast replies used by
			// autodiscovery. It is released in showResults().
			multicastLock = wifi.createMulticastLock("CalibreAndroidLock");
						multicastLock.acquire();
		}

		activity.showProgress();
	}

	/**
	 * Use the fixed address if one can be reached, otherwise send broadcasts and then 
	 * query mdns for servers of type calibre/tcp.
	 * 
	 * Save the aliases for the found servers.
	 * 
	 * Does not show any UI.
	 */
	protected ServerList findServers(Void... args) {

		ServerList servers;
		String ip_address = AppSettings.getCalibreCsIpAddress(activity);
		int port = AppSettings.getCalibreCsPort(activity); 
		boolean is_url = AppSettings.isCsIpUrl(activity);
		// Order of attempts: primary fixed address, then the alternate, then autodiscovery.
		// canConnect() returns false for port 0 unless is_url, so an unset entry counts as
		// unreachable.
		if (!ServerChecker.canConnect(ip_address, port, is_url)) {
			//try alt if original can't be reached
			ip_address = AppSettings.getCalibreCsAltIpAddress(activity);
			port = AppSettings.getCalibreCsAltPort(activity);
			is_url = AppSettings.isCsIpAltUrl(activity);
			if (!ServerChecker.canConnect(ip_address, port, is_url)) {
				//nullify values
				ip_address = "";
				// With port 0 and is_url false, the fixed-address block below is skipped and
				// autodiscovery runs.
				port = 0;
				is_url = false;
			}
		}
		if (is_url || port > 0) {
			// An empty fixed address falls back to the general Calibre address setting. If that is
			// also empty, autodiscovery runs.
			if (ip_address.length() == 0) {
				ip_address = AppSettings.getCalibreIpAddress(activity);
			}
			if (ip_address.length() > 0) {
				servers = new ServerList();
				// Marked fixed, so showResults() passes isFixed() == true when connecting.
				servers.add(new ServerAddress(ip_address, port, ip_address, true));	// the entered address is also used as the name
				AppUtils.logAtLevelFormatted(10, "ContentServer: returning fixed values: ipaddress=%s, port=%d", ip_address, port);
				return servers;	//registered one server address, so that is assumed to be calibre server 
			}
		}		
		// not using fixed values or none entered, so we do autoconfigure
		BroadcastClient bc = new BroadcastClient(false); // port is taken from the name;port part of the response
		// Replies pile up on the broadcast sockets while discover() blocks for its listener
		// timeouts. collectResponses() then reads them with its short receive timeout.
		bc.broadcast();					//do not wait for all responses to broadcast - we want to run mDNS at the same time
		MdnsDiscovery md = new MdnsDiscovery();
		servers = md.discover("_calibre._tcp.local.");
		ServerList servers2 = bc.collectResponses();

		AppUtils.logAtLevelFormatted(10, "ContentServer: server array lengths after broadcast. mdns:%d, broadcast:%d",
					servers.size(), servers2.size());

		// mDNS results go in first. When both searches report the same host and port, the mDNS
		// entry and its name are kept.
		ServerList merged = new ServerList();
		ServerChecker.mergeServers(servers, merged);
		ServerChecker.mergeServers(servers2, merged);
		servers = merged;
		LinkedHashMap<String, String> aliases = AppSettings.getCsAliases(activity);// names to display for the found servers
		// Aliases are keyed by the discovered name. A stored alias replaces the shown name. A new
		// name is stored with itself as alias, so a renamed alias survives later searches.
		for (ServerAddress sa : servers) {
			String discoveredName = sa.getName();				
			if (aliases.containsKey(discoveredName)) {
				sa.setName(aliases.get(discoveredName));	// restore name that should have been displayed
			}
			aliases.put(discoveredName, sa.getName());			// store in list of aliases		
		}			
		AppSettings.setCsAliases(activity, aliases);
		
		if (servers.size() > 0) {
			// The order comes from ServerAddress's compareTo.
			Collections.sort(servers);
		}
		return servers;
	}

	/** 
	 * Connects to the single server found, or asks the user when none or several were found.
	 * 
	 * @param servers the servers found
	 */
	protected void showResults(ServerList servers) {
		 
		activity.setNavigationState(false, null, null);
		
		switch (servers.size()) {
		case 0: 
			showNoServersDialog();
			break;
		case 1:
			ServerAddress server = servers.get(0);
			// Only a single result connects without asking. The fixed flag is passed through.
			activity.setServerAndConnect(server.getHost(), server.getPort(), server.isFixed());
			break;
		default:
			//more than one
			showServerChoiceDialog(servers);
			break;
		}
		
		try {
			// The lock is null when a fixed URL is configured, because none was acquired.
			if ( (multicastLock != null) &&  (multicastLock.isHeld())) {
				multicastLock.release();
			}
		} catch (Exception e) {
			AppUtils.logDebugException("Exception releasing multicast lock... weird.", e);
		}
		// Lets the next attach() create a new task.
		instance = null;	// finished with task, clear reference
	}
	
	/**
	 * Shows an alert informing user that no Calibre servers were found.
	 */
	public void showNoServersDialog() {
		AlertDialog.Builder b = AppUtils.createAlertDialogBuilder(activity);
		
		View layout = LayoutInflater.from(activity).inflate(R.layout.cs_how_to_connect_dialog_no_servers, null);
		b.setView(layout);
		b.setTitle(R.string.csHowToConnectTitle2);

		// add OK button to bring back to previous screen
		b.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Not connected, so leave the activity.
						activity.finish();//not connected, so finish()
					}
				});

		// add help button to go to help page
		b.setNegativeButton(R.string.help,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(activity, CsHelpConnection.class));
						activity.finish();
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
			b.create().show();					
		} catch (Throwable t) {
			// ignore, the activity may already be gone
		}
	}

	/** If multiple servers found, show dialog to do a choice. Intended for user to do the choice. 
	 *       
	 * @param servers the array where the servers found are stored
	 */
	private void showServerChoiceDialog(final ServerList servers) {
		AlertDialog.Builder b = AppUtils.createAlertDialogBuilder(activity);
		b.setTitle(R.string.moreThanOneContentServer);

		CharSequence[] listcontent = new CharSequence[servers.size()];
		for (int i = 0; i < listcontent.length; i++) {
			listcontent[i] = servers.get(i).getName();
		}

		b.setItems(listcontent, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ServerAddress server = servers.get(which);
				// A server picked from the list is always passed as not fixed.
				activity.setServerAndConnect(server.getHost(), server.getPort(), false);
			}
		});
		b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		try {
			b.show();	
		}catch(Throwable t){
			// just in case activity has finished  
		}
	}
}
