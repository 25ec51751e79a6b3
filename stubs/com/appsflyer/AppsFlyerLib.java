// Stand-in for AppsFlyer's AppsFlyerLib: sends nothing. It keeps an install id in
// SharedPreferences, the customer user id, and the logged events, which tests read (and may
// clear) through getLoggedEvents().
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AppsFlyerLib {
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private final List<Event> loggedEvents = new ArrayList<>();
    private String customerUserId;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * Does nothing here, where the AppsFlyer SDK's start begins the session and reports the
     * launch.
     */
    public void start(Application application) {
    }

    public void setCollectIMEI(boolean collect) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    public void setCurrencyCode(String currencyCode) {
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }

    /** A random id made on first use and kept for this install. */
    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("standin.appsflyer", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Records the event, with a copy of its values, where the AppsFlyer SDK sends it to its
        // servers.
        loggedEvents.add(new Event(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }

    public List<Event> getLoggedEvents() {
        return loggedEvents;
    }
}
