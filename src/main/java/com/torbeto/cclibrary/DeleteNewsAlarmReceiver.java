/*
 * On each broadcast, starts DeleteNewsAlarmService only if the delete-older-news setting is on; an
 * exception from starting the service is logged and otherwise ignored.
 */
package com.torbeto.cclibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbeto.cclibrary.LocalData.AppSettings;

public class DeleteNewsAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppSettings.deleteOlderNews(context)) {
			try {
				context.startService(new Intent(context, DeleteNewsAlarmService.class));
			} catch (Throwable e) {
				AppUtils.logDebugException("DeleteNewsAlarmReceiver exception launching activity", e);
			}
		}
	}

}
