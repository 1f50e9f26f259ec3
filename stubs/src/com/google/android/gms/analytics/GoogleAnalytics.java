// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics), which no
// reachable registry serves. It has only the members the app calls, and sends nothing
// anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private boolean dryRun;
    private boolean appOptOut;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Creates a tracker from its configuration resource (not read: nothing is sent). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    /** Dry run on or off. */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    /** App-wide opt-out on or off. */
    public void setAppOptOut(boolean optOut) {
        this.appOptOut = optOut;
    }

    /** Whether the app has opted out. */
    public boolean getAppOptOut() {
        return appOptOut;
    }
}
