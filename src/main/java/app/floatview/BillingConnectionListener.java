/*
 * Works on the CheckPurchase service taken from the GoogleKeyCallback it is built with, touching
 * only that service's billingClient, verifyPurchase and stopSelf. Each end state either hands
 * purchases to the service or stops it.
 */
package app.floatview;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dordetor.softstarsdk.CheckPurchase;
import com.dordetor.softstarsdk.GoogleKeyCallback;

/**
 * CheckPurchase's billing connection: once connected, every held in-app purchase that is paid is
 * sent for verification; with nothing to verify, or without a connection, the service stops.
 */
public class BillingConnectionListener implements BillingClientStateListener {
    public final CheckPurchase service;

    public BillingConnectionListener(GoogleKeyCallback callback) {
        this.service = callback.service;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            service.stopSelf();
            return;
        }
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // The answer arrives later through this lambda. verifying records whether any purchase was
        // handed over, and the service is left running only in that case. For example, one PENDING
        // and one PURCHASED purchase give one verifyPurchase call and no stopSelf.
        service.billingClient.queryPurchasesAsync(params, (result, purchases) -> {
            boolean verifying = false;
            // A failed query is treated like an empty one: verifying stays false and the service
            // stops.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        service.verifyPurchase(purchase);
                        verifying = true;
                    }
                }
            }
            if (!verifying) {
                service.stopSelf();
            }
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        service.stopSelf();
    }
}
