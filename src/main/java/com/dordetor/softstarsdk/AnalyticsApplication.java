/*
 * Keeps SDK-wide static state: the test-server switch, and one FirebaseAnalytics instance created
 * from this application after onCreate has stored it.
 */
package com.dordetor.softstarsdk;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The application class: holds the SDK-wide settings (broadcast action suffix, test-server switch)
 * and starts Firebase Analytics for the app.
 */
public class AnalyticsApplication extends Application {
    /** Appended to every broadcast action of the SDK, so each game listens on its own actions. */
    public static final String actionSuffix = "mswd";
    /** Debug mode: the SDK talks to the test servers. */
    public static boolean testMode = false;

    private static AnalyticsApplication instance;
    private static FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initialize();
    }

    public static boolean isTestServer() {
        return testMode;
    }

    /**
     * Screens copy the flag into a field when they are constructed, so a change affects only
     * screens opened afterwards.
     */
    public static void setDebug(boolean debug) {
        testMode = debug;
    }

    /** Sets up what the application sets up at its start; safe to call more than once. */
    public static void initialize() {
        // Does nothing before onCreate has set instance, and nothing once analytics exists, so the
        // instance is created at most once however often this runs.
        if (analytics == null && instance != null) {
            analytics = FirebaseAnalytics.getInstance(instance);
        }
    }
}
