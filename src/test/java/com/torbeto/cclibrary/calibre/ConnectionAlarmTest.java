package com.torbeto.cclibrary.calibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.ConnectionAlarmReceiver;
import com.torbeto.cclibrary.ConnectionAlarmService;
import com.torbeto.cclibrary.CrashLogger;
import com.torbeto.cclibrary.CrashLogger.LogType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.desktop.DesktopStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionAlarmTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void alarmConnectsByItselfAndWritesTheConnectionLog() throws Exception {
		AppRunner.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		AppRunner.setting(R.string.pref_enableAutoConnect, true);
		// The log is cleared first so that the assertions see only this run's lines.
		CrashLogger.clearLog(LogType.CONNECTION_LOG);
		try (DesktopStandIn desk = SyncRig.standIn(SyncRig.books(tmp.newFolder("Library"), 1), null)) {
			Thread t = desk.startCommands(1, tmp.getRoot(), "init", "noop");
			AppRunner.start();
			ShadowAlarmManager.ScheduledAlarm alarm = null;
			// Keeps the scheduled alarm whose intent targets ConnectionAlarmReceiver; if several
			// match, the last one wins.
			for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
				if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ConnectionAlarmReceiver.class.getName())) {
					alarm = a;
				}
			}
			assertNotNull("no connection alarm scheduled", alarm);
			alarm.operation.send();
			ShadowLooper.idleMainLooper();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(ConnectionAlarmService.class.getName(), started.getComponent().getClassName());
			// The started service is not run by itself here, so it is built and given one start
			// command by hand.
			Robolectric.buildService(ConnectionAlarmService.class, started).create().startCommand(0, 1);
			SyncRig.await(desk, t);
			SyncRig.idle(500);
			String log = new String(Files.readAllBytes(CrashLogger.getLogFile(LogType.CONNECTION_LOG).toPath()), StandardCharsets.UTF_8);
			assertTrue(log, log.contains("Server to check: 127.0.0.1:" + desk.getPort()));
			assertTrue(log, log.contains("Connected"));
			assertTrue(log, log.contains("Disconnecting ..."));
		}
	}
}
