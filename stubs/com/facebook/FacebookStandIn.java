// Test controls of the Facebook SDK stand-in (not part of the real SDK): the result data the
// outside Facebook login screen hands back, and the app events and shares recorded.
package com.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.share.model.ShareContent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public final class FacebookStandIn {
    public static final String EXTRA_ID = "standin.facebook.id";
    public static final String EXTRA_NAME = "standin.facebook.name";
    public static final String EXTRA_EMAIL = "standin.facebook.email";
    public static final String EXTRA_ERROR = "standin.facebook.error";

    /** One logged app event; a purchase has an amount and a currency instead of params. */
    public static final class Event {
        public final String name;
        public final Bundle params;
        public final BigDecimal amount;
        public final Currency currency;

        public Event(String name, Bundle params, BigDecimal amount, Currency currency) {
            this.name = name;
            this.params = params;
            this.amount = amount;
            this.currency = currency;
        }
    }

    private static final List<Event> events = new ArrayList<>();
    private static final List<ShareContent> shares = new ArrayList<>();
    /** The error every Graph request answers with (a revoked permission, no network); null: they succeed. */
    public static String graphError;

    private FacebookStandIn() {
    }

    /** Result data of a login that succeeded for this user (hand it back with RESULT_OK). */
    public static Intent loginResult(String id, String name, String email) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_NAME, name).putExtra(EXTRA_EMAIL, email);
    }

    /** Result data of a login that failed with this message. */
    public static Intent errorResult(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }

    /** The logged app events, oldest first; AppEventsLogger adds to this list. */
    public static List<Event> events() {
        return events;
    }

    /** The contents shown by ShareDialog, oldest first; ShareDialog adds to this list. */
    public static List<ShareContent> shares() {
        return shares;
    }

    /** Forgets the events, the shares, the Graph error and the current access token. */
    public static void reset() {
        events.clear();
        shares.clear();
        graphError = null;
        AccessToken.setCurrentAccessToken(null);
    }
}
