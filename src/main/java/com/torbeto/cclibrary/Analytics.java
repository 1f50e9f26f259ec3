package com.torbeto.cclibrary;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.torbeto.ccdemo.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles Google Analytics.
 *
 * The configuration resource file is app_tracker.xml in the res/xml folder.
 */
public class Analytics {
    /**
     * Set by the constructor. The static track methods need an Analytics instance to have been
     * created first.
     */
    private static Tracker tracker;

    /**
     * Constructor.
     * @param context The application {@link Context}.
     */
    public Analytics(Context context){
        tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.app_tracker);
        tracker.enableExceptionReporting(true);
        GoogleAnalytics.getInstance(context).setDryRun(false);

        // install custom handler
        ExceptionReporter handler = new ExceptionReporter(
                tracker,
                Thread.getDefaultUncaughtExceptionHandler(),
                context);
        // The crash description is the thread name, a millisecond timestamp, then the full stack
        // trace. The exception is also written to the local log. The reporter wraps the handler
        // that was the default before it.
        handler.setExceptionParser(new StandardExceptionParser(context, null) { // Context and optional collection of package names
            // to be used in reporting the exception.
            @Override
            public String getDescription(String threadName, Throwable t) { // enhanced version of default behavior: adds stacktrace to description.
                AppUtils.logDebugException(threadName, t); // log the exception.

                return "{" + threadName + "} "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS\n").format(new Date())
                        + Log.getStackTraceString(t);
            }
        });

        // Make it the default handler.
        Thread.setDefaultUncaughtExceptionHandler(handler);

        // Applied after the handler is installed, so reporting follows the user's setting from
        // startup.
        applyOptOut(context);
    }

    /**
     * Given the value of {@link AppSettings#allowAnalytics(Context)}, enables or disables tracking of analytics.
     * @param context The application {@link Context}.
     */
    static public void applyOptOut(Context context) {
        // Passes the inverse of isAnalyticsEnabled().
        GoogleAnalytics.getInstance(context).setAppOptOut(!isAnalyticsEnabled());
    }

    /**
     * Tracks a duration in the "Opened Library" category, grouped into ranges.
     * @param name The name of the event.
     * @param duration The duration of the event in msec.
     */
    public static void trackTiming(String name, long duration) {
        // Zero or negative durations are dropped: nothing is sent or logged.
        if (duration <= 0L) return; // does not make sense.

        int range[] = new int[] {0, 20, 50, 100, 250, 500, 1000, 2500, 5000, 10000, 15000, 20000, 30000, 50000, 100000, 100000000};
        String bucket = null;
        // range is sorted.
        for (int iIndex = 1; iIndex < range.length; ++iIndex) {
            if (duration <= range[iIndex]) {
                // For example, 180 ms falls under bound 250 and gives "000101 - 250". Zero padding
                // keeps the labels in numeric order when sorted as text. Durations above the last
                // bound leave bucket null.
                bucket = AppUtils.formatString("%06d - %d", range[iIndex - 1] + 1, range[iIndex]); // ranges start just above the previous bound.
                break;
            }
        }

        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("Opened Library")
                .setAction(name)
                .setLabel(bucket)
                .setValue(duration)
                .build());

        AppUtils.logFormatted("Analytics: (%b:%b) cat=%s, act=%s, lab=%s, v=%d", !GoogleAnalytics.getInstance(CCApplication.getAppContext()).getAppOptOut(), isAnalyticsEnabled(),
                "Opened Library", name, bucket, duration);

    }

    /**
     * Tracks a user-defined event.
     * @param action The type of event.
     * @param label The label of the specific event.
     */
    public static void trackEvent(String action, String label) {
        // Build and send an Event.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("String Value")
                .setAction(action)
                .setLabel(label)
                .build());

        AppUtils.logFormatted("Analytics: (%b:%b) cat=%s, act=%s, lab=%s", !GoogleAnalytics.getInstance(CCApplication.getAppContext()).getAppOptOut(), isAnalyticsEnabled(), "String Value", action, label);
    }

    /**
     * Unlike trackEvent, which always uses "String Value", the caller supplies the category here.
     */
    public static void trackEventWithLabel(String type, String action, String label) {
        // Build and send an Event.
        tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory(type)
                .setAction(action)
                .setLabel(label)
                .build());

        AppUtils.logFormatted("Analytics: (%b:%b) cat=%s, act=%s, lab=%s", !GoogleAnalytics.getInstance(CCApplication.getAppContext()).getAppOptOut(), isAnalyticsEnabled(), type, action, label);
    }

    private static boolean isAnalyticsEnabled() {
        return AppSettings.allowAnalytics(CCApplication.getAppContext());
    }

}
