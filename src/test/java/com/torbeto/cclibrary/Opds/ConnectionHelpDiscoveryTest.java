package com.torbeto.cclibrary.Opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.HelpConnection;
import com.torbeto.cclibrary.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The connection help screens that follow a discovery that finds nothing. Discovery (UDP broadcast and mDNS) sends to
 * every interface and the app always runs it when no address answers, so this runs only inside the network namespaces
 * that build/discovery-run.sh makes (DISCOVERY_NETNS set), where nothing answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionHelpDiscoveryTest {
	@Before
	public void setUp() throws Exception {
		assertNotNull("run by build/discovery-run.sh only, inside its network namespaces", System.getenv("DISCOVERY_NETNS"));
		AppRunner.newProcess();
	}

	@Test
	public void contentServerNotFoundLeadsToItsHelp() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		OpdsActivity opds = ContentServerTest.connectTo(closedPort);
		ContentServerTest.awaitDialogTitled(R.string.csHowToConnectTitle2).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ContentServerTest.leavesForTheHelp(opds);
	}

	@Test
	public void wirelessDeviceNotFoundLeadsToTheConnectionHelp() throws Exception {
		AppRunner.onWifi();
		MainActivity main = AppRunner.start();
		shadowOf(main).clickMenuItem(R.id.menu_connect_wireless_device);
		ContentServerTest.awaitDialogTitled(R.string.couldNotFindCalibre).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		HelpConnection help = (HelpConnection) AppRunner.next(main);
		help.findViewById(R.id.helpFaq).performClick();
		Intent faq = shadowOf(help).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, faq.getAction());
		help.findViewById(R.id.helpDone).performClick();
		assertTrue(help.isFinishing());
	}
}
