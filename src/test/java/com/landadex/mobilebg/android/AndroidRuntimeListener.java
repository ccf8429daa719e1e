/*
 * A JUnit RunListener that, once per run and before any test, swaps the JVM's default
 * uncaught-exception handler for one that only prints.
 */
package com.landadex.mobilebg.android;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Android's runtime has a default uncaught-exception handler; a plain JVM has none, and then
 * Crashlytics' handler ends the test JVM with System.exit(1) on any background error, such as
 * Firebase Sessions' when Robolectric answers its service binding with no binder. This gives the
 * test JVM a handler that prints the error.
 */
public class AndroidRuntimeListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        // This replaces any handler installed earlier, for every thread in the JVM, for the rest
        // of the run.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
    }
}
