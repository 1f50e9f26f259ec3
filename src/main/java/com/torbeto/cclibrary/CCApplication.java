/*
 * Sets up process-wide state at app start: it stores the singleton behind getAppContext, starts
 * crash logging, logs version and device details, forces the overflow menu and creates analytics.
 * Then it opens the book database, creates sort rules, loads book settings and runs settings
 * migrations, in that order. A database failure is only logged and leaves the field null, and the
 * later steps still run.
 */
package com.torbeto.cclibrary;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.book.BookDatabase;
import com.torbeto.cclibrary.LocalData.book.LocalBook;
import com.torbeto.cclibrary.LocalData.book.SortRules;

import java.lang.reflect.Field;

public class CCApplication extends Application {
	private BookDatabase database;
	private SortRules storage;
	private static CCApplication instance;
	private Analytics analytics;

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set first so getAppContext works during the rest of startup; a call to getAppContext
		// before this throws NullPointerException.
		instance = this;

		CrashLogger.init(getApplicationContext());
		
		String apkPath = "Unknown";
		String versionName = "Unknown";
		int versionCode = 0;
		// If the package lookup throws, the log shows "Unknown" and version code 0.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			apkPath = info.packageName;
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (Throwable e) {
			// squash
		}
		
		// Debug logging follows whether this build is marked debuggable.
		AppUtils.debugEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		AppUtils.logAtLevelFormatted(0, "Application %s started. CC version %s:%d, Android version %d, Device kind '%s', product id '%s', serial '%s'",
				apkPath, versionName, versionCode, Build.VERSION.SDK_INT, Build.MODEL, Build.PRODUCT, Build.SERIAL);
		AppUtils.logFormatted("Analytics: isBetaVersion:%b", false);

		forceOverflowMenu(getApplicationContext());

		analytics = new Analytics(this);
		AppUtils.applyLocale(getApplicationContext());

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		String strDensity = metrics.toString();
		int densityDPI = metrics.densityDpi;
		AppUtils.logFormatted("Density information: %s, densityDPI=%d", strDensity, densityDPI);

		try {
			database = BookDatabase.getInstance(getApplicationContext());
		} catch (Throwable e) {
			AppUtils.logDebugException("Exception trying to open CC database", e);
		}
		storage = SortRules.create(getApplicationContext());
		LocalBook.loadSettings(getApplicationContext());
		AppSettings.runAllMigrations(getApplicationContext());
	}
	
	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false, so
	 * the framework shows an overflow menu even on devices with a hardware menu key. If the field
	 * is absent or inaccessible, the exception is logged and nothing changes.
	 */
	public static void forceOverflowMenu(Context context) {
	    try {
	        ViewConfiguration config = ViewConfiguration.get(context);
	        Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

		    if (menuKeyField != null) {
	            menuKeyField.setAccessible(true);
				boolean hasButton = menuKeyField.getBoolean(config);
	            AppUtils.logFormatted("Forcing the overflow menu to appear. Has button=%b", hasButton);
	            menuKeyField.setBoolean(config, false);
	        } else {
	            AppUtils.log("Failed to fetch menu button exists from context");
	        }
	    } catch (Exception e) {
	        AppUtils.logDebugException("In makeActionOverflowMenuShown", e);
	    }
	}
	
    @Override
    protected void attachBaseContext(Context base) {
       super.attachBaseContext(base);
       // Installs the secondary dex files before onCreate, so classes outside the main dex can
       // load.
       android.support.multidex.MultiDex.install(this);
    }

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}
}
