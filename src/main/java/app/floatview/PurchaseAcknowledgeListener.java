/*
 * After Google Play Billing answers an acknowledge-purchase call, calls recreate() on the
 * Subscription and logs the billing debug message under "handlePurchases". Both happen whatever
 * response code is reported.
 */
package app.floatview;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.dordetor.softstarsdk.Subscription;

public class PurchaseAcknowledgeListener implements AcknowledgePurchaseResponseListener {
    public final Subscription subscription;

    public PurchaseAcknowledgeListener(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        subscription.recreate();
        subscription.logResult("handlePurchases", billingResult.getDebugMessage());
    }
}
