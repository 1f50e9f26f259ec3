// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no reachable
// registry serves. It has only the members the app calls, and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private boolean exceptionReporting;

    /** Exception reporting on or off. */
    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    /** Sends a hit: the stand-in drops it. */
    public void send(Map<String, String> hit) {
    }
}
