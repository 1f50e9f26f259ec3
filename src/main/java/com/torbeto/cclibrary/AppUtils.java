/*
 * Static helpers shared across the app: scheduling daily alarms, applying the locale, orientation
 * and theme chosen in AppSettings, building themed dialogs, normalizing file-name text, checking
 * Wi-Fi and formatting ratings. The appearance helpers check the e-ink setting first, then night
 * view, and otherwise fall back to the normal style. Logging goes through logAtLevel and its
 * variants. Every message goes to CrashLogger's debug log, and only enabled levels, or all levels
 * when debugEnabled is set, are also echoed to logcat. Both alarm schedulers use nextTimeAt to
 * pick the next future run time.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;

import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.CrashLogger.LogType;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class AppUtils {

	/**
	 * Indexed by debug level, so levels passed to the logAtLevel methods must stay within 0 to 14;
	 * a higher level throws ArrayIndexOutOfBoundsException. Entries not set below default to
	 * false.
	 */
	private static boolean[] levelEnabled = new boolean[15];
	/**
	 * When true, every level is echoed to logcat regardless of levelEnabled.
	 */
	public static boolean debugEnabled = false;
	
	// Debug levels that are also written to logcat
	static {
		// Only level 0, which log and logFormatted use, reaches logcat by default.
		levelEnabled[0] = true;
		levelEnabled[1] = false;
		levelEnabled[2] = false;
		levelEnabled[3] = false;
		levelEnabled[4] = false;
		levelEnabled[5] = false;
		levelEnabled[6] = false;
		levelEnabled[8] = false;
		levelEnabled[9] = false;
		levelEnabled[10] = false;
		levelEnabled[11] = false;
		levelEnabled[12] = false;
		levelEnabled[13] = false;
		levelEnabled[14] = false;
	}
	
	/**
	 * Returns today at hour:minutes with seconds and milliseconds zeroed, or the same time
	 * tomorrow if that moment is now or already past. For example, at 14:30 a request for 0, 1
	 * yields 00:01 the next day. The identifier only labels the log line.
	 */
	private static Calendar nextTimeAt(int hour, int minutes, String identifier) {
		Calendar now = Calendar.getInstance();
		Calendar scheduledTime = (Calendar)now.clone();
		scheduledTime.set(Calendar.HOUR_OF_DAY, hour);
		scheduledTime.set(Calendar.MINUTE, minutes);
		scheduledTime.set(Calendar.SECOND, 0);
		scheduledTime.set(Calendar.MILLISECOND, 0);
		// A time exactly equal to now also moves to tomorrow, so the first alarm is always
		// strictly in the future.
		if (scheduledTime.compareTo(now) <= 0) {
			scheduledTime.add(Calendar.DAY_OF_MONTH, 1);
		}
		Calendar clonedCal = Calendar.getInstance();
		clonedCal.setTimeInMillis(scheduledTime.getTimeInMillis());
		logAtLevelFormatted(0, 
			"%s: Setting time to %d, %d (%s)", 
			identifier, hour, minutes, new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(clonedCal.getTime()));
		return scheduledTime;
	}
	
	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
	
	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;	
	}
	
	/**
	 * Reads the auto-connect setting on each call. When it is on, a daily RTC_WAKEUP repeating
	 * alarm for ConnectionAlarmReceiver is armed at the configured time. When it is off, the alarm
	 * is cancelled. Both branches build the same PendingIntent, so the cancel matches an alarm set
	 * earlier. Any failure is logged, not thrown.
	 */
	public static void scheduleConnectionAlarm(Context context) {
		try {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent startAlarm = new Intent(context, ConnectionAlarmReceiver.class);
			PendingIntent alarmInttent = PendingIntent.getBroadcast(context, 0, startAlarm, 0);
			if (AppSettings.enableAutoConnect(context)) {
				int hour = AppSettings.getAutoConnectTimeHour(context);
				int minute = AppSettings.getAutoConnectTimeMinute(context);
				Calendar runTime = nextTimeAt(hour, minute, "ConnectionAlarmReceiver");
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
						runTime.getTimeInMillis(), 
						AlarmManager.INTERVAL_DAY, 
						alarmInttent);
			} else {
				logAtLevel(10, "ConnectionAlarmReceiver clearing alarm");
				alarmManager.cancel(alarmInttent);
			}
		} catch (Throwable any) {
			logException("exception setting/clearing timer", any);
		}
	}
	
	/**
	 * Always arms a daily alarm for DeleteNewsAlarmReceiver at 00:01 local time. AlarmManager
	 * cancels any earlier alarm with a matching PendingIntent, so repeated calls replace the alarm
	 * rather than add another.
	 */
	public static void scheduleDeleteNewsAlarm(Context context) {
		try {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent startAlarm = new Intent(context, DeleteNewsAlarmReceiver.class);
			PendingIntent alarmInttent = PendingIntent.getBroadcast(context, 0, startAlarm, 0);
			int hour = 0;
			int minute = 1;
			Calendar runTime = nextTimeAt(hour, minute, "DeleteNewsAlarmReceiver");
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
					runTime.getTimeInMillis(), 
					AlarmManager.INTERVAL_DAY, 
					alarmInttent);
		} catch (Throwable any) {
			logException("exception setting/clearing timer", any);
		}
	}
	
	/*
	 * 
	 * getVersionCode
	 * 
	 */
	public static int getVersionCode(Context context) {
		// Stays -1 when the package lookup fails.
		int versionCode = -1;
		try {
			String packageName = context.getPackageName();
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			logException("Error retrieving package info", e);
		}
		return versionCode;
	}
	
	/*
	 *
	 * Internal keys
	 * 
	 */
	public static boolean isInternalKey(Context context, String value) {
		// True when value matches one of the four internal-key string resources or the literal
		// userCollections. Because equals is called on value, value must not be null.
		if (value.equals(context.getString(R.string.internalKeyIsRead)) ||
				value.equals(context.getString(R.string.internalKeyRating)) ||
				value.equals(context.getString(R.string.internalKeyFormats)) ||
				value.equals(context.getString(R.string.internalKeyTitle)) ||
				value.equals("userCollections")) {
			return true;
		}
		return false;

	}
		
	/*
	 * 
	 * isAmazonDevice
	 * 
	 */
	public static boolean isAmazonDevice()
	{
	    return Build.MANUFACTURER.equalsIgnoreCase("amazon");
	}
	
	/*
	 * 
	 * applyLocale()
	 * 
	 */
	public static void applyLocale(Context context) {
    	String desiredLanguage;
    	String desiredCountry;
    	try {
    		// The setting is read as a two-letter language code, optionally followed by one
    		// separator character and a two-letter country. For a five-character value, the
    		// language is characters 0 to 1 and the country is characters 3 to 4. A null value, a
    		// value shorter than two characters, or a value of three or four characters throws
    		// here and falls to the catch, which selects the system-settings placeholder.
    		String appLanguage = AppSettings.getCcApplicationLanguage(context);
    		desiredLanguage = appLanguage.substring(0, 2);
    		if (appLanguage.length()>2) {
    			desiredCountry = appLanguage.substring(3, 5);
    		} else {
    			desiredCountry = null;
    		}
    	} catch (Throwable ignore) {
    		desiredLanguage = context.getString(R.string.systemSettingsPlaceHolder);
    		// The country is set to the placeholder as well, but only the language is compared
    		// against the placeholder below.
    		desiredCountry = desiredLanguage;
    	}
    	Resources res = context.getResources();
    	Configuration conf = res.getConfiguration();
    	String currentLanguage = conf.locale.getLanguage();
    	String currentCountry = conf.locale.getCountry();
    	String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
    	String systemCountry = Resources.getSystem().getConfiguration().locale.getCountry();
    	DisplayMetrics metrics = res.getDisplayMetrics();
		logAtLevelFormatted(2, 
				"locale setup: desired=%s:%s, system=%s:%s, current=%s:%s", 
				desiredLanguage, desiredCountry, 
				systemLanguage, systemCountry,
				currentLanguage, currentCountry) ;
    	// The placeholder means follow the device. The system locale is applied only when its
    	// language differs from the current one, so a difference in country alone is ignored here.
    	if (desiredLanguage.equals(context.getString(R.string.systemSettingsPlaceHolder))) {
    		if (!systemLanguage.equals(currentLanguage)) {
        		conf.locale = new Locale(systemLanguage, systemCountry);
    			res.updateConfiguration(conf, metrics);
    		}
    	} else {
	    	// For a language-only setting desiredCountry is null. Then currentCountry.equals(null)
	    	// is false, so this condition holds and the configuration is applied again on every
	    	// call.
	    	if (!currentLanguage.equals(desiredLanguage) || !currentCountry.equals(desiredCountry)) {
	    		if (desiredCountry != null) {
	        		conf.locale = new Locale(desiredLanguage, desiredCountry);
	    		} else {
	    			conf.locale = new Locale(desiredLanguage);
	    		}
	    		res.updateConfiguration(conf, metrics);
	    	}
    	}
    	// Drawer group titles are stored as text, so they are regenerated in the new language. A
    	// failure there is swallowed and does not undo the locale change.
    	try {
    		updateDrawerTitles(context);
    	} catch (Throwable ignore) {}
	}

	/*
	 * 
	 * updateDrawerTitles()
	 * 
	 */
	private static void updateDrawerTitles(Context context) {
        // groupNames and groupKeys are parallel arrays: index i of one matches index i of the
        // other. groupKeys therefore needs at least as many entries as groupNames.
        String[] groupNames = context.getResources().getStringArray(R.array.groupDrawerTitles);
        String[] groupKeys = context.getResources().getStringArray(R.array.groupDrawerInternalKeys);
    	LinkedHashMap<String,String> groupMap = AppSettings.getAllGroupsToShow(context);
    	// Every key from the resource array is put, so a key missing from the stored map is added
    	// along with its title.
    	for (int i=0; i<groupNames.length; i++) {
    		// Replace the titles of all groups in the map
    		groupMap.put(groupKeys[i], groupNames[i]);
    	}
    	// Deal with coded extra groups
    	Set<String> allGroups = groupMap.keySet();
    	// Only keys already in the map are written here, so the map is not structurally changed
    	// while its key set is being iterated.
    	for (String groupKey : allGroups) {
    		switch (groupKey) {
    		case "pubdate":
    			groupMap.put(groupKey, context.getString(R.string.publicationDate));
    			break;
    		case "languages":
    			groupMap.put(groupKey, context.getString(R.string.languagePlural));
    			break;
    		case "formats":
    			groupMap.put(groupKey, context.getString(R.string.formatPlural));
    			break;
    		case "date":
    			groupMap.put(groupKey, context.getString(R.string.dateCalibre));
    			break;
			default:
				// Ignored
    		}
    	}
    	AppSettings.setAllGroupsToShow(context, groupMap);
    	/*
		 * Store allSortsToShowOnMenu again with the same entries.
		 */
		ArrayList<String> allSortsToShowOnMenu = AppSettings.getAllSortsToShowOnMenu(context);
		AppSettings.setAllSortsToShowOnMenu(context, allSortsToShowOnMenu);
	}	
	
	
	/*
	 * 
	 * applyOrientation()
	 * 
	 */
	public static void applyOrientation(Activity activity) {
    	// A value other than the three recognized preference strings leaves the activity's
    	// requested orientation unchanged.
    	String orientationLock = AppSettings.getOrientationLock(activity);
    	if (orientationLock.equals(activity.getString(R.string.pref_orientationValueSensor))) {
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	} else if (orientationLock.equals(activity.getString(R.string.pref_orientationValuePortrait))) {
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	} else if (orientationLock.equals(activity.getString(R.string.pref_orientationValueLandscape))) {
    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
	}
	
	/*
	 * 
	 * Themable CalibreCompanionDialogs
	 * 
	 */
	public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
		// E-ink is checked before night view, so the e-ink style wins when both settings are on.
		if (AppUtils.isEInkDevice(context)) {
			return new AlertDialog.Builder(context, R.style.eInkDialogStyle);
		}
		if (AppSettings.isNightViewSelected(context)) {
    		return new AlertDialog.Builder(context, R.style.normalDialogNightStyle);
		}
   		return new AlertDialog.Builder(context, R.style.normalDialogStyle);
    }
    
	public static void setSwitchTextColor(Context context, CompoundButton switchControl) {
		if (AppSettings.isNightViewSelected(context)) {
			switchControl.setTextColor(context.getResources().getColor(R.color.nightViewTextColor));
		} else {
			// Opaque black for the day theme; night view uses the color resource instead.
			switchControl.setTextColor(0xFF000000);
		}
	}
	
	public static ProgressDialog createProgressDialogFromResource(Context context, int resourceId) {
		return createProgressDialog(context, context.getString(resourceId));
	}
	
	public static ProgressDialog createProgressDialog(Context context, String title) {
		// Only the e-ink branch uses title, which it colors opaque black through a span. The night
		// and normal branches return a dialog without a title.
		if (AppUtils.isEInkDevice(context)) {
			ProgressDialog progress = new ProgressDialog(context, R.style.eInkDialogStyle);
			SpannableString titleSpan = new SpannableString(title);
			titleSpan.setSpan(new ForegroundColorSpan(0xFF000000), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			progress.setTitle(titleSpan);
			return progress;
		}
		if (AppSettings.isNightViewSelected(context)) {
			return new ProgressDialog(context, R.style.normalDialogNightStyle);
		}
		return new ProgressDialog(context);
	}
	
	public static int getLinkColor(Context context){
	   	if (AppUtils.isEInkDevice(context)) {
	   		// A fixed dark grey is used on e-ink, whatever the night view setting.
	   		return 0xFF303030;
		} else {
			if (AppSettings.isNightViewSelected(context)) {
				return context.getResources().getColor(R.color.link_light_blue);
			} else {
				return context.getResources().getColor(R.color.link_dark_blue);
			}
		}
	}
	
	/*
	 * Check if eink settings must be applied
	 */
	public static boolean isEInkDevice(Context context) {
		// No hardware check happens here; the result is whatever the e-ink correction setting
		// says.
		return AppSettings.attemptEinkCorrections(context);
	}
	
	
	public static void applyTheme(Activity activity) {
   		if (AppUtils.isEInkDevice(activity)) {
   			// Only the e-ink theme call is guarded, so a failure there is logged rather than
   			// thrown.
   			try {
   	   			activity.setTheme(R.style.eInkThemeDrawer);
   			} catch (Throwable any) {
    			AppUtils.logException("Exception setting eink theme", any);
   			}
    	} else {
       		if (AppSettings.isNightViewSelected(activity)) {
    			activity.setTheme(R.style.AppThemeNightDrawer);
    		} else {
    			activity.setTheme(R.style.AppThemeDrawer);
    		}
    	}
	}

	/**
	 * Replace accents in a String
	 * 
	 */
	private final static ArrayMap<String, String> accentReplacements;

	static {
	    // These letters are not split by NFKD into a base letter plus a combining mark, so they
	    // survive the diacritic strip in removeAccents. They are mapped here to ASCII
	    // replacements. Each key is a single character that replaceAll uses as a regex pattern.
	    accentReplacements = new ArrayMap<String, String>();
	    accentReplacements.put("Ł", "l");
	    accentReplacements.put("ł", "l");
	    accentReplacements.put("ß", "ss");
	    accentReplacements.put("æ", "ae");
	    accentReplacements.put("Æ", "AE");
	    accentReplacements.put("ø", "o");
	    accentReplacements.put("©", "c");
	    accentReplacements.put("Ð", "d");
	    accentReplacements.put("ð", "d");
	    accentReplacements.put("Đ", "d");
	    accentReplacements.put("đ", "d");
	    accentReplacements.put("Ɖ", "d");
	    accentReplacements.put("ɖ", "d");
	    accentReplacements.put("Þ", "th");
	    accentReplacements.put("þ", "th");
	}

	public static String removeAccents(String str) {
		// Returns str unchanged when the setting is off. On an error, whatever conversion was done
		// up to that point is returned.
		if (AppSettings.removeAccentsInFileNames(CCApplication.getAppContext())) {
			try {
				// NFKD splits, for example, é into e plus a combining acute accent. The next line
				// removes the accent, leaving e.
				str = Normalizer.normalize(str, Normalizer.Form.NFKD);
			    str = str.replaceAll("[\\p{InCombiningDiacriticalMarks}]+","");
			    for(Map.Entry<String, String> entry : accentReplacements.entrySet())
			    {
			        str = str.replaceAll(entry.getKey(), entry.getValue());
			    }
			} catch (Throwable err) {
				logException("removeAccentsIfNeeded", err);
			}
		}
		return str;
	}
	
	/**
	 * Enable or disable menu item
	 */
	public static void setMenuItemEnabled(MenuItem menuItem, boolean enabled) {
		setMenuItemState(menuItem, enabled, 0xFFFFFFFF);	
	}
	
	public static void setMenuItemEnabledThemed(MenuItem menuItem, boolean enabled) {
		setMenuItemState(menuItem, enabled, 0xFF000000);		
	}
	
	/**
	 * Sets the enabled state and recolors the whole title through a span. The color is grey when
	 * disabled, white in night view whatever enabledMask is, and enabledMask otherwise, which is
	 * white for setMenuItemEnabled and black for setMenuItemEnabledThemed.
	 */
	private static void setMenuItemState(MenuItem menuItem, boolean enabled, int enabledMask) {
		menuItem.setEnabled(enabled);
		SpannableString spanString = new SpannableString(menuItem.getTitle());
		if (!enabled) {
			spanString.setSpan(new ForegroundColorSpan(0xFF888888), 0, spanString.length(), 0);
		} else {
			if (AppSettings.isNightViewSelected(CCApplication.getAppContext())) {
				spanString.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, spanString.length(), 0);
			} else {
				spanString.setSpan(new ForegroundColorSpan(enabledMask), 0, spanString.length(), 0);
			}
		}
		menuItem.setTitle(spanString);		
	}
	
	/*
	 * isWiFiConnected - check if the device is on a WiFi network
	 */
	public static boolean isWifiConnected() {
		// A null active network means no connection, so the method returns false at once. A
		// non-Wi-Fi connection is not final: WifiManager's isWifiApEnabled is looked up by
		// reflection, and its result becomes the answer.
		ConnectivityManager connManager = (ConnectivityManager) CCApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
    	boolean returnValue = true;
    	if (networkInfo == null) {
    		logAtLevel(10, "WDConnection: networkInfo is null");
    		return false;
    	} else if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
    		logAtLevel(10, "WDConnection: network is not wifi");
    		returnValue = false;
    	}
    	if (!returnValue) {
        	WifiManager manager = (WifiManager) CCApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
        	// getDeclaredMethods lists only the methods declared on the manager's own class. If
        	// none is named isWifiApEnabled, returnValue stays false. A reflection failure is
        	// logged and also leaves it false.
        	Method[] wmMethods = manager.getClass().getDeclaredMethods();
        	for (Method method: wmMethods){
        	    if (method.getName().equals("isWifiApEnabled")) {
					try {
						returnValue = (boolean)method.invoke(manager);
			    		logAtLevel(10, "WDConnection: network is access point");
					} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
						logException("isWiFiConnected", e);
					}
        	    }
        	}
    	}
		logAtLevelFormatted(10, "WDConnection: isWiFiConnected returns %b", returnValue);
    	return returnValue;
    }
    
	/*
	 * 
	 * formatString(format, arguments)
	 * 
	 */
	public static String formatString(String format, Object... args) {
		// When the arguments do not fit the format, the unformatted format string is returned
		// instead of throwing, so the logging helpers that call this never fail on bad arguments.
		try {
			return String.format(format, args);
		} catch (Throwable err) {
			logException("Exception formatting string '"+format+"'", err);
			return format;
		}
	}
    
	/*
	 * 
	 * getStarRating
	 * 
	 */
	public static String getStarRating(double dRating) {
		// Returns one full star per whole point, plus ½ for any fractional part. For example, 3.5
		// gives three stars and ½, and so does 3.2. dRating must be from 0 to 5, because its floor
		// is used as a substring end within the five-star string.
		String halfStar = "\u00bd";
		String fulls = "\u2605\u2605\u2605\u2605\u2605";
		boolean hasHalf = (Math.floor(dRating) != dRating);
		String applyHalf = "";
		if (hasHalf) {
			applyHalf = halfStar;
		}
		return AppUtils.formatString("%s%s", fulls.substring(0, (int)Math.floor(dRating)), applyHalf);
	}
	
    /**
     * 
     * getLauncherIconSize
     * 
     * @param context in which the icon size needs to be determined
     * @return the larger of the launcher large icon size and the app icon size, in pixels
     */
    public static int getLauncherIconSize(Context context) {
        // Stays 0 below API 11, so there the app icon dimension alone decides the result.
        int iconSize = 0;
        if (Build.VERSION.SDK_INT >= 11) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        iconSize = activityManager.getLauncherLargeIconSize();
        }
        // getDimension returns pixels, which are truncated to int before the comparison.
        return Math.max((int)context.getResources().getDimension(android.R.dimen.app_icon_size), iconSize);
    }

    /**
     * Logger methods
     */
    private static void logToLevel(LogType type, String msg) {
    	CrashLogger.log(type, msg, null);
    }

    public static void logMessage(LogType type, String msg) {
    	logToLevel(type, msg);
    }

    public static void logMessageFormatted(LogType type, String format, Object... args) {
    	String msg = formatString(format, args);
    	logToLevel(type, msg);
    }
    
    public static void logMessageWithException(LogType type, String msg, Throwable err) {
    	CrashLogger.log(type, msg, err);
    }
    
    private static void logDebug(String msg) {
    	CrashLogger.log(LogType.DEBUG_LOG, msg, null);
    }

    public static void logDebugException(String msg, Throwable e) {
    	CrashLogger.log(LogType.DEBUG_LOG, msg, e);
    }

    /**
     * Every message goes to the CrashLogger debug log; DEBUG_LEVEL only decides whether it is also
     * echoed to logcat. msg is converted with toString, so it must not be null.
     */
    public static void logAtLevel(int DEBUG_LEVEL, Object msg) {
    	logDebug(msg.toString());
    	if (debugEnabled || levelEnabled[DEBUG_LEVEL]) {
	    	Log.d("CalibreAndroid", msg.toString());    		
    	}
    }
    
    /**
     * Unlike the level methods, this always echoes to logcat, together with the stack trace.
     */
    public static void logException(Object msg, Throwable e) {
    	logDebugException(msg.toString(), e);
    	Log.d("CalibreAndroid", msg.toString(), e);    		
    }
    
    /**
     * Formatting goes through formatString, so a bad format logs the raw format text rather than
     * throwing.
     */
    public static void logAtLevelFormatted(int DEBUG_LEVEL, String formatMsg, Object... args) {
    	String msg = formatString(formatMsg, args);
    	logDebug(msg);
    	if (debugEnabled || levelEnabled[DEBUG_LEVEL]) {
	    	Log.d("CalibreAndroid", msg);    		
    	}
    }
    
    public static void logAtLevelException(int DEBUG_LEVEL, String msg, Throwable e) {
    	logDebugException(msg, e);
    	if (debugEnabled || levelEnabled[DEBUG_LEVEL]) {
	    	Log.d("CalibreAndroid", msg, e);
    	}
    }
	
    /**
     * Level 0 is enabled by default, so these two shortcuts always reach logcat.
     */
    public static void log(Object msg) {
    	AppUtils.logAtLevel(0, msg);
    }
    
    public static void logFormatted(String formatMsg, Object... args) {
    	AppUtils.logAtLevelFormatted(0, formatMsg, args);    	
    }
}
