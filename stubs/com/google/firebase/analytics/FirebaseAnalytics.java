// Stand-in for Firebase Analytics: sends nothing; it keeps the user id and the logged events,
// which tests read (and may clear) through getLoggedEvents().
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    private static FirebaseAnalytics instance;
    private final List<Event> loggedEvents = new ArrayList<>();
    private String userId;

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Records any event name as given, while the real logEvent rejects names that break its naming
     * rules.
     */
    public void logEvent(String name, Bundle params) {
        loggedEvents.add(new Event(name, params == null ? null : new Bundle(params)));
    }

    public List<Event> getLoggedEvents() {
        return loggedEvents;
    }
}
