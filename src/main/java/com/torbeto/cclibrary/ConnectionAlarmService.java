/*
 * Makes one automatic wireless connection attempt to calibre per received intent, on the
 * IntentService worker thread. It looks up servers and connects only when the choice is
 * unambiguous. It then serves as the communicator's listener: most callbacks just write to the
 * connection log, and a completed operation triggers a disconnect. The connected flag, shared
 * between callbacks, decides whether connect and disconnect events are logged.
 */
package com.torbeto.cclibrary;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import com.torbeto.cclibrary.CrashLogger.LogType;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.calibre.CalibreCommunicator;
import com.torbeto.cclibrary.calibre.DeviceFinderTask;
import com.torbeto.cclibrary.calibre.ServerList;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConnectionAlarmService extends IntentService implements CalibreCommunicator.CommunicatorListener {

	/**
	 * Created only when a connect is attempted, and performDisconnect relies on it having been
	 * set.
	 */
	private CalibreCommunicator connection;
	/**
	 * Reset for each intent and set by onConnected; "Disconnected" is logged only after a real
	 * connection.
	 */
	private boolean connected;

	
	public ConnectionAlarmService() {
		super("ConnectionAlarmService");
	}

	/**
	 * The lint warning about SimpleDateFormat without a locale is suppressed; the date only labels
	 * the log entry.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onHandleIntent(Intent intent) {
		AppUtils.logAtLevel(2, "ConnectionAlarmService onHandleIntent");
		AppUtils.logAtLevel(10, "ConnectionAlarmService: WDConnection: Starting connect process");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		AppUtils.logMessageFormatted(LogType.CONNECTION_LOG, "****** Starting connection on %s", sdf.format(new Date()));
		connected = false;
		ServerList servers = DeviceFinderTask.findServers();
		try {
			// A connection starts only for exactly one server, or for exactly two with the first
			// at a fixed address; any other count is only logged. For example, three servers
			// produce "Cannot connect. Found 3 servers" and no connection.
			if (servers.size() == 0) {
				AppUtils.logAtLevel(10, "ConnectionAlarmService: WDConnection: no servers found");
				AppUtils.logMessage(LogType.CONNECTION_LOG, "no servers found");
			} else if (servers.size() == 1) {
				AppUtils.logMessageFormatted(LogType.CONNECTION_LOG, "Server to check: %s", servers.get(0).getAddress());
				connection = new CalibreCommunicator(this);
				connection.connect(servers, true);
			} else if (servers.size() == 2 && servers.get(0).isFixed()) {
				AppUtils.logMessageFormatted(LogType.CONNECTION_LOG, "Found fixed IP with auto-connect fallback: %s, %s", servers.get(0).getAddress(), servers.get(1).getAddress());
				AppUtils.logAtLevel(10, "ConnectionAlarmService: WDConnection: trying fixed then one broadcast");
				connection = new CalibreCommunicator(this);
				connection.connect(servers, true);
			} else {
				AppUtils.logAtLevelFormatted(10, "ConnectionAlarmService: WDConnection: found %d servers", servers.size());
				AppUtils.logMessageFormatted(LogType.CONNECTION_LOG, "Cannot connect. Found %d servers", servers.size());
			}
		} catch (Throwable e) {
			AppUtils.logDebugException("ConnectionAlarmService: WDConnection: exception processing servers", e);
			AppUtils.logMessageWithException(LogType.CONNECTION_LOG, "ConnectionAlarmService: WDConnection: exception processing servers", e);
		}
	}
	
	
	@Override
	public void onConnected(boolean appCanReadFiles) {
		AppUtils.logAtLevelFormatted(10, "ConnectionAlarmService onConnectionResolved %b", appCanReadFiles);
		// A connection where the app can read files adds to the stored connection count and is
		// tracked in analytics; otherwise an existing connection is logged as ended.
		if (appCanReadFiles) {
			AppSettings.incrementWirelessDeviceConnectionCount(this);
			AppUtils.logMessage(LogType.CONNECTION_LOG, "Connected");
			Analytics.trackEventWithLabel("Connection", "Connect Wireless Device Auto", "WD Auto");
			connected = true;
		} else {
			if (connected)
				AppUtils.logMessage(LogType.CONNECTION_LOG, "Disconnected");
			connected = false;
		}
	}

	@Override
	public void onPasswordError(final String serverId, String message) {
		AppUtils.logAtLevel(10, "ConnectionAlarmService onPasswordError");
		AppUtils.logMessage(LogType.CONNECTION_LOG, "ConnectionAlarmService onPasswordError");
	}

	@Override
	public void showToast(String message, int duration, boolean longDuration) {
		AppUtils.logAtLevelFormatted(10, "ConnectionAlarmService showToast %s", message);
		AppUtils.logMessageFormatted(LogType.CONNECTION_LOG, "Message: %s", message);
	}

	@Override
	public void onDisconnected() {
		AppUtils.logAtLevel(10, "ConnectionAlarmService onDisconnectedFromSilentHost");
		AppUtils.logMessage(LogType.CONNECTION_LOG, "Calibre didn't answer the connection request");
	}

	@Override
	public void onInvalidHost() {
		AppUtils.logAtLevel(10, "ConnectionAlarmService onConnectionToInvalidHostAttempt");
		AppUtils.logMessage(LogType.CONNECTION_LOG, "Could not find a computer running calibre");
	}

	@Override
	public void onCalibreBusy(String message) {
		AppUtils.logAtLevelFormatted(10, "ConnectionAlarmService onCalibreBusy %s",  message);
		AppUtils.logMessageFormatted(LogType.CONNECTION_LOG, "Calibre is currently connected to another device %s", message);
	}

	@Override
	public void onGeneralConnectionError() {
		AppUtils.logAtLevel(10, "ConnectionAlarmService onGeneralConnectionError");
		AppUtils.logMessage(LogType.CONNECTION_LOG, "Something went wrong during the connection");
	}

	@Override
	public void onProbablyOutOfSpace() {
		AppUtils.logAtLevel(10, "ConnectionAlarmService onProbablyOutOfSpace");
		AppUtils.logMessage(LogType.CONNECTION_LOG, "The device is probably out of space");
	}

	@Override
	public synchronized void onOperationCompleted() {
		AppUtils.logAtLevel(10, "ConnectionAlarmService onOperationCompleted");
		// The session ends after the first completed operation.
		performDisconnect();
	}

	protected void performDisconnect() {
		AppUtils.logAtLevel(10, "ConnectionAlarmService performDisconnect");
		if (connected) 
			AppUtils.logMessage(LogType.CONNECTION_LOG, "Disconnecting ...");
		connection.disconnect();
	}

	@Override
	public synchronized void onFinished() {}

	/**
	 * Logs only calls where nBooksProcessed is 0, so later progress calls write nothing.
	 */
	@Override
	public synchronized void onBookUpdated(int totalBooks, int allBooks, int nBooksProcessed, int pos, String lpath, boolean added) {
		if (nBooksProcessed == 0) {
			AppUtils.logAtLevelFormatted(10, "Receiving book %s", lpath);
			AppUtils.logMessageFormatted(LogType.CONNECTION_LOG, "Receiving book %s", lpath);
		}

	}

	/**
	 * The remaining callbacks have nothing to do in this background service and are left empty.
	 */
	@Override
	public synchronized void onStart2() {}
	@Override
	public synchronized void onStop2() {}
	@Override
	public void onNewerVersionAvailable(int n) {}
	@Override
	public void onNewBooksFound(int syncCount) {}
	@Override
	public synchronized void onCancel() {}
	@Override
	public synchronized void onDeviceInfo(int bays, int baysOccupied, String freeSpace, String wifiAddress) {}
	@Override
	public synchronized void onStatusChanged(boolean configChanged) {}
	@Override
	public synchronized void onMessage(String message) {}
	
}
