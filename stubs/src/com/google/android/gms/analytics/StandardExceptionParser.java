// Stand-in for Google Analytics' StandardExceptionParser (com.google.android.gms.analytics), which
// no reachable registry serves. Only what the app calls: the constructor and an overridable
// getDescription.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        return t.getClass().getSimpleName() + " {" + threadName + "}";
    }
}
