/*
 * Handles uncaught exceptions for the whole process. On a crash it writes one report file in the
 * app's files directory with the thread name, the ErrorTracker breadcrumbs and the stack trace. It
 * then passes the crash on to the handler that was the default before install. There is one shared
 * instance, and install must run before a crash for anything to be written.
 */
package com.pelnenix.util;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes an unhandled crash, with the recent breadcrumbs, to a report file in the app's files
 * directory; the diagnostics screen offers to send it. install() makes it the default handler.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = CrashReporter.class.getSimpleName();
    private static final CrashReporter instance = new CrashReporter();

    private Thread.UncaughtExceptionHandler previous;

    public static CrashReporter getInstance() {
        return instance;
    }

    public File getCrashReportFile() {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public boolean crashReportExists() {
        return getCrashReportFile().exists();
    }

    public synchronized void install() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Calling install again keeps the first saved handler; without this check previous would
        // become this, and the chain would call itself.
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            // FileWriter without append replaces any earlier report, so only the latest crash is
            // kept.
            PrintWriter out = new PrintWriter(new FileWriter(getCrashReportFile()));
            try {
                out.println("thread: " + thread.getName());
                out.println("breadcrumbs: " + ErrorTracker.getBreadcrumbs());
                throwable.printStackTrace(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            CCLogger.error(TAG, "uncaughtException", "failed to write crash report", e);
        }
        // The earlier default handler still receives the crash after the report is written; with
        // none saved, nothing further happens here.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
