// Stand-in for the Facebook SDK's AppEventsLogger: sends nothing, records each event in
// FacebookStandIn.events().
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookStandIn;

import java.math.BigDecimal;
import java.util.Currency;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle params) {
        FacebookStandIn.events().add(new FacebookStandIn.Event(eventName, params == null ? null : new Bundle(params), null, null));
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        FacebookStandIn.events().add(new FacebookStandIn.Event("fb_mobile_purchase", null, amount, currency));
    }
}
