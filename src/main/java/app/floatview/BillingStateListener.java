package app.floatview;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.dordetor.softstarsdk.Subscription;

public class BillingStateListener implements BillingClientStateListener {
    public BillingStateListener(Subscription subscription) {
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            // The billing client is ready.
        }
    }
    @Override
    public void onBillingServiceDisconnected() {
    }
}
