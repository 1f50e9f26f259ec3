package com.torbeto.cclibrary.calibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.MainActivity;
import com.torbeto.cclibrary.AppRunner;
import com.torbeto.cclibrary.LocalData.AppSettings;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Discovery by UDP broadcast and mDNS. It sends to every interface, so it runs only inside the network namespaces
 * that build/discovery-run.sh makes: the app here, the stand-in (a process) in the namespace named by DISCOVERY_NETNS.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final String netns = System.getenv("DISCOVERY_NETNS");
	private Context context;

	@Before
	public void setUp() throws Exception {
		assertNotNull("run by build/discovery-run.sh only, inside its network namespaces", netns);
		AppRunner.newProcess();
		context = RuntimeEnvironment.getApplication();
		AppSettings.setCalibreAddress(context, "", 0);
		AppRunner.onWifi();
	}

	/** The stand-in as a process in the other namespace; returns once it listens (and announces). */
	private Process standIn(String folder, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("ip", "netns", "exec", netns,
				System.getProperty("java.home") + "/bin/java", "-cp", System.getenv("DISCOVERY_CP"),
				"stubs.desktop.DesktopStandIn", "--port", "0", "--timeout", "90",
				"--bind", System.getenv("DISCOVERY_ADDRESS"), "--books", SyncRig.books(tmp.newFolder(folder), 1).getPath()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
		String ready = args[0].equals("--mdns") ? "announced by mDNS" : "listening on";
		for (String line = out.readLine(); line != null; line = out.readLine()) {
			System.out.println("stand-in: " + line);
			if (line.startsWith(ready)) {
				break;
			}
		}
		Thread echo = new Thread(() -> out.lines().forEach(l -> System.out.println("stand-in: " + l)));
		echo.setDaemon(true);
		echo.start();
		return p;
	}

	private void connectTo(String folder, String how) throws Exception {
		Process p = standIn(folder, how, "init", "library-info");
		try {
			MainActivity main = SyncRig.connect();
			// mDNS answers can miss the app's 2.5 s listening window on a busy machine: as a person
			// would, connect again after the "not found" dialog.
			for (int attempt = 1; p.isAlive() && attempt <= 3; attempt++) {
				if (attempt > 1) {
					shadowOf(main).clickMenuItem(R.id.menu_connect_wireless_device);
				}
				for (long end = System.currentTimeMillis() + 20000; p.isAlive() && System.currentTimeMillis() < end; ) {
					ShadowLooper.idleMainLooper();
					p.waitFor(20, TimeUnit.MILLISECONDS);
				}
			}
			assertEquals(0, p.exitValue());
		} finally {
			p.destroy();
		}
		assertTrue(AppSettings.getLibraryInformation(context).containsValue(folder));
	}

	@Test
	public void findsTheStandInByUdpBroadcast() throws Exception {
		connectTo("ByUdp", "--udp");
	}

	@Test
	public void findsTheStandInByMdns() throws Exception {
		connectTo("ByMdns", "--mdns");
	}

	@Test
	public void showsNotFoundWhenNothingAnswers() throws Exception {
		SyncRig.connect();
		String text = SyncRig.waitForDialogText();
		assertTrue(text, text.contains(context.getString(R.string.couldNotFindCalibre)));
	}
}
