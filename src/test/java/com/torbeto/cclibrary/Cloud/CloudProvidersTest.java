/*
 * Runs one sign-in and library-opening flow for each cloud provider, each given by its expected
 * provider name and the main-menu item that connects it. The flow signs in against the
 * CloudServices stub, walks the folder navigator from the root to Books/Library, and checks the
 * opened library's author list.
 */
package com.torbeto.cclibrary.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.cloud.CloudServices;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class CloudProvidersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final String provider;
	private final int menuId;
	private CloudServices server;

	public CloudProvidersTest(String provider, int menuId) {
		this.provider = provider;
		this.menuId = menuId;
	}

	/**
	 * The name pattern labels each run with the provider name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> providers() {
		return Arrays.asList(new Object[][] {{"Dropbox", R.id.menu_connect_cloud_dropbox}, {"Google", R.id.menu_connect_cloud_google},
				{"Onedrive", R.id.menu_connect_cloud_onedrive}, {"Box", R.id.menu_connect_cloud_box},
				{"Amazon Cloud Drive", R.id.menu_connect_cloud_amazon}});
	}

	@Before
	public void newProcess() throws Exception {
		AppRunner.newProcess();
	}

	@After
	public void stop() {
		CloudRun.stop(server);
	}

	@Test
	public void signsInChoosesTheLibraryFolderAndOpensIt() throws Exception {
		server = CloudRun.serve(CloudRun.drive(tmp, "First Book", "Ann Author", "Second Book", "Bob Writer"));
		CloudActivity cloud = CloudRun.connect(menuId);
		AlertDialog navigator = CloudRun.signIn(cloud);
		assertEquals(provider, BaseCloudAPI.getCurrentProvider().getSimpleProviderName());
		assertTrue(BaseCloudAPI.getCurrentProvider().initialize());
		// The names are sorted so the check does not depend on the order the navigator lists them.
		assertEquals(Arrays.asList("Books", "Empty"), sorted(CloudRun.folders(navigator)));
		CloudRun.tapFolder(navigator, "Books");
		// The library folder is listed with a trailing " *".
		assertEquals(Arrays.asList("Library *", "Old"), sorted(CloudRun.folders(navigator)));
		CloudRun.tapFolder(navigator, "Library *");
		CloudRun.awaitRows(cloud, "Authors");
		assertEquals("/Books/Library", BaseCloudAPI.getCurrentProvider().getLibraryPath());
		CloudRun.tap(cloud, "Authors");
		assertEquals(Arrays.asList("Ann Author", "Bob Writer"), CloudRun.rows(cloud));
	}

	private static List<String> sorted(List<String> names) {
		// Sorts the given list in place in natural order and returns the same list, so the list
		// must be mutable.
		names.sort(null);
		return names;
	}
}
