// Stand-in for Google Analytics' ExceptionParser (com.google.android.gms.analytics), which no
// reachable registry serves: turns an uncaught exception into a description.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
