// Stand-in for Google Analytics' ExceptionReporter (com.google.android.gms.analytics), which no
// reachable registry serves. As an uncaught-exception handler it has the exception described by its
// parser, sends nothing, and hands the exception on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler wrapped;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler wrapped, Context context) {
        this.wrapped = wrapped;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        if (parser != null) {
            parser.getDescription(thread != null ? thread.getName() : null, t);
        }
        if (wrapped != null) {
            wrapped.uncaughtException(thread, t);
        }
    }
}
