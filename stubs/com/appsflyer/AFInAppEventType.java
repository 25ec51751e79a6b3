// Stand-in for AppsFlyer's AFInAppEventType: the event names the app uses.
package com.appsflyer;

public final class AFInAppEventType {
    public static final String PURCHASE = "af_purchase";

    private AFInAppEventType() {
    }
}
