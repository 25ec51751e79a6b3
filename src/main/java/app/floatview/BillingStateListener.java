/*
 * Reacts to the end of billing-client setup by asking the shared Subscription to query existing
 * purchases, but only once the connection reports success.
 */
package app.floatview;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.dordetor.softstarsdk.Subscription;

public class BillingStateListener implements BillingClientStateListener {
    public final Subscription subscription;

    public BillingStateListener(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only an OK response triggers the purchase query; any other setup result, and a later
        // disconnect, leave the subscription untouched, with no reconnect attempt in this class.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            // The billing client is ready.
            subscription.queryPurchases();
        }
    }
    @Override
    public void onBillingServiceDisconnected() {
    }
}
