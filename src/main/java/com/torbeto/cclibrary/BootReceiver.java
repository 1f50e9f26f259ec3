/*
 * Reschedules the connection alarm and the delete-news alarm each time this receiver gets a
 * broadcast, after logging at level 0.
 */
package com.torbeto.cclibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppUtils.logAtLevel(0, "BootReceiver onReceive");
		AppUtils.scheduleConnectionAlarm(context);
		AppUtils.scheduleDeleteNewsAlarm(context);
	}
	
}
