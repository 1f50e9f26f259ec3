/*
 * Tests cloud rules straight against the API and database classes, without the cloud screen. The
 * rules are token refresh, fetching metadata.db only on a new revision, fetching again after a
 * broken-off download, and two search and grouping rules of CloudDatabase. Each test serves a
 * two-book drive through the CloudServices stub and signs in by reading the redirect of the
 * provider's authentication URI. After each test the CloudDatabase instance is closed and the
 * server stopped.
 */
package com.torbeto.cclibrary.Cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbeto.cclibrary.LocalData.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import stubs.cloud.CloudServices;

@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CloudServices server;
	private File drive;
	/**
	 * Progress reporter that ignores every report.
	 */
	private final CloudAPI.CloudProgressReporter reporter = (message, progress) -> { };

	@Before
	public void serve() throws Exception {
		drive = CloudRun.drive(tmp, "First Book", "Ann Author", "Second Book", "Bob Writer");
		server = CloudRun.serve(drive);
	}

	@After
	public void stop() {
		// Closes the shared CloudDatabase instance so the next test does not reuse it.
		CloudDatabase.closeInstance();
		server.stop();
	}

	/** The provider, signed in as CloudActivity's WebView would sign it in. */
	private static CloudAPI signedIn(String provider) throws Exception {
		AppSettings.setCurrentCloudProvider(RuntimeEnvironment.getApplication(), provider);
		CloudAPI api = BaseCloudAPI.getCurrentProvider();
		HttpURLConnection con = (HttpURLConnection) new URL(api.getAuthenticationUri()).openConnection();
		// Redirects are not followed, so the Location header holds the address that
		// finishAuthentication reads the sign-in result from.
		con.setInstanceFollowRedirects(false);
		api.finishAuthentication(con.getHeaderField("Location"));
		return api;
	}

	/** The library's database, fetched through a signed-in Dropbox as the cloud screen opens it. */
	private CloudDatabase openedLibrary() throws Exception {
		CloudAPI api = signedIn("Dropbox");
		api.setLibraryPath("/Books/Library");
		// getMetadataDb writes the library database to the local path before
		// CloudDatabase.getInstance is asked for it.
		api.getMetadataDb(CloudDatabase.metadataFile(api.getLocalLibraryPath()), reporter);
		return CloudDatabase.getInstance();
	}

	@Test
	public void refreshesAnExpiredAccessToken() throws Exception {
		for (String provider : new String[] {"Google", "Onedrive", "Box", "Amazon Cloud Drive"}) {
			signedIn(provider);
			// Runs twice per provider, so a token that was already refreshed can expire and be
			// refreshed again.
			for (int i = 0; i < 2; i++) {
				server.expireAccessTokens();
				CloudAPI api = BaseCloudAPI.getCurrentProvider();
				// The folder listing still works after the tokens expire, and the first folder
				// under /Books with subfolders is Library.
				assertEquals(provider, "Library", api.getFoldersAt("/Books").stream().filter(f -> f.hasSubfolders).findFirst().get().name);
			}
		}
	}

	@Test
	public void downloadsMetadataDbOnlyWhenItsRevisionChanges() throws Exception {
		File remote = new File(drive, "Books/Library/metadata.db");
		for (String provider : new String[] {"Dropbox", "Google", "Onedrive", "Box", "Amazon Cloud Drive"}) {
			CloudAPI api = signedIn(provider);
			api.setLibraryPath("/Books/Library");
			File local = CloudDatabase.metadataFile(api.getLocalLibraryPath());
			// The first fetch downloads and returns true, and a second fetch with no change
			// returns false. Appending the provider name to the remote file gives a new revision,
			// so the third fetch returns true and the copy matches again.
			assertTrue(provider, api.getMetadataDb(local, reporter));
			assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
			assertFalse(provider, api.getMetadataDb(local, reporter));
			Files.write(remote.toPath(), provider.getBytes(), StandardOpenOption.APPEND);
			assertTrue(provider, api.getMetadataDb(local, reporter));
			assertArrayEquals(Files.readAllBytes(remote.toPath()), Files.readAllBytes(local.toPath()));
		}
	}

	@Test
	public void aDownloadOfMetadataDbThatBreaksOffIsFetchedAgain() throws Exception {
		CloudAPI api = signedIn("Dropbox");
		api.setLibraryPath("/Books/Library");
		File local = CloudDatabase.metadataFile(api.getLocalLibraryPath());
		CloudAPI.CloudProgressReporter breaksOff = (message, progress) -> {
			// Throws as soon as any progress above zero is reported, which cuts the download off
			// partway.
			if (progress > 0)
				throw new IllegalStateException("connection lost");
		};
		// The broken-off fetch returns false, and the next call downloads the file again instead
		// of taking the partial file as current.
		assertFalse(api.getMetadataDb(local, breaksOff));
		assertTrue(api.getMetadataDb(local, reporter));
		assertArrayEquals(Files.readAllBytes(new File(drive, "Books/Library/metadata.db").toPath()), Files.readAllBytes(local.toPath()));
	}

	@Test
	public void notMatchingAValueNarrowsTheCurrentSearch() throws Exception {
		CloudDatabase db = openedLibrary();
		CloudItem ann = null;
		for (CloudItem item : db.getBooksForCategory("authors", "Authors", 0))
			if ("Ann Author".equals(item.getTitle()))
				ann = item;
		// Matching Ann Author's value gives 1 result; calling again with false, meaning not
		// matching, narrows the current results to 0.
		assertEquals(1, db.setSearchResultsForField(ann.getSubtitle(), ann.getBookId(), true));
		assertEquals(0, db.setSearchResultsForField(ann.getSubtitle(), ann.getBookId(), false));
	}

	@Test
	public void groupsValuesByFirstLetterOnlyAboveTheThreshold() throws Exception {
		CloudDatabase db = openedLibrary();
		// With two author values, thresholds 0 and 2 keep the values, while threshold 1 groups
		// them by first letter because two is above one.
		assertEquals(CloudItemList.ListType.TYPE_CATEGORY_VALUE, db.getBooksForCategory("authors", "Authors", 0).getListType());
		assertEquals(CloudItemList.ListType.TYPE_CATEGORY_VALUE, db.getBooksForCategory("authors", "Authors", 2).getListType());
		assertEquals(CloudItemList.ListType.TYPE_FIRST_LETTER, db.getBooksForCategory("authors", "Authors", 1).getListType());
	}
}
