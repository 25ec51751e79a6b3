/*
 * Connects a Play Billing client that sends purchase updates to this activity. The connection is
 * handed a BillingStateListener holding the activity, which calls queryPurchases once the client
 * is ready. Both the subscription query and later purchase updates feed handlePurchases, which
 * sends an acknowledgement for each purchased subscription that is not yet acknowledged; a
 * PurchaseAcknowledgeListener holding the activity receives each result. Failures go to resultText
 * and the debug log through logResult, and onDestroy closes the connection.
 */
package com.dordetor.softstarsdk;

import app.floatview.BillingStateListener;
import app.floatview.PurchaseAcknowledgeListener;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

/**
 * Subscriptions: acknowledges the player's purchased, not yet acknowledged subscriptions (those held when
 * the screen starts and those bought while it is open) and shows the last result.
 */
public class Subscription extends Activity implements PurchasesUpdatedListener {
    public BillingClient billingClient;
    public TextView resultText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResources().getIdentifier("subscription", "layout", getPackageName()));
        resultText = findViewById(getResources().getIdentifier("subscriptionResult", "id", getPackageName()));

        // Pending purchases are allowed, but handlePurchases acts only on PURCHASED, so a pending
        // one waits for a later update before it is acknowledged.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingStateListener(this));
    }

    /** Called by BillingStateListener once the billing client is ready. */
    public void queryPurchases() {
        // Asks only for SUBS, so one-time products are never acknowledged here.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        handlePurchases(list);
                    } else {
                        logResult("queryPurchasesAsync", billingResult.getDebugMessage());
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // An OK result with a null list is logged instead of handled, because handlePurchases
        // iterates the list without a null check.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            handlePurchases(list);
        } else {
            logResult("onPurchasesUpdated", billingResult.getDebugMessage());
        }
    }

    public void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // Purchases that are pending or already acknowledged are skipped, so a repeated update
            // for a purchase whose acknowledgement already succeeded sends no second request.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                billingClient.acknowledgePurchase(params, new PurchaseAcknowledgeListener(this));
            }
        }
    }

    /**
     * Overwrites the text on every call, so only the latest result stays on screen; the tag is
     * also used as the log tag.
     */
    public void logResult(String tag, String message) {
        resultText.setText(tag + ": " + message);
        Log.d(tag, message);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the connection opened in onCreate.
        billingClient.endConnection();
    }
}
