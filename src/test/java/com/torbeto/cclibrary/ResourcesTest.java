package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.torbeto.ccdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {
	@Test
	public void appResourcesAndManifestLoad() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("com.torbeto.ccdemo", app.getPackageName());
		assertEquals("CC Library", app.getString(R.string.app_name));
	}
}
