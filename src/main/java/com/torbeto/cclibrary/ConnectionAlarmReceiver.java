/*
 * Starts ConnectionAlarmService each time this receiver gets a broadcast, and logs and drops any
 * exception thrown while starting it.
 */
package com.torbeto.cclibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectionAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils.log("ConnectionAlarmReceiver");
		try {
			context.startService(new Intent(context, ConnectionAlarmService.class));
		} catch (Throwable e) {
			AppUtils.logDebugException("ConnectionAlarmReceiver exception launching connection activity", e);
		}
	}

}
