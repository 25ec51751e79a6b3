/*
 * Runs as a started Android service that connects to Google Play Billing and asks for the details
 * of one in-app product, whose id arrives in the QUERY_ID extra. onStartCommand builds the
 * BillingClient and, once setup succeeds, hands the product query to a ProductDetailsCallback that
 * holds this service. The failure paths shown here broadcast a JSON string under the RESULT extra,
 * with auth set to "0", on broadcastAction and then stop the service. The client is kept in a
 * field so that onDestroy can close its connection.
 */
package com.dordetor.softstarsdk;

import app.floatview.ProductDetailsCallback;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;

import java.util.List;

public class PaymentCurrency extends Service implements PurchasesUpdatedListener {

    public BillingClient billingClient;
    /**
     * Receivers must register for this exact action. Its tail comes from
     * AnalyticsApplication.actionSuffix and is fixed when the class loads.
     */
    public static final String broadcastAction = "com.dordetorSDK.SDK_PAYMENTCURRENCY_" + AnalyticsApplication.actionSuffix;

    public PaymentCurrency() {
        // Runs each time the system instantiates the service, before onCreate.
        AnalyticsApplication.initialize();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so callers reach this service only by starting it, and replies
        // travel by broadcast.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is still null if the service is destroyed before onStartCommand has received a
        // non-null intent.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Only the user-cancel branch has an effect outside this method. The other branches just
        // build a local message string with a numeric suffix for each response code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            String onPurchasesUpdated = "onPurchasesUpdated: " + billingResult.toString();
            onPurchasesUpdated = "onPurchasesUpdated + list: " + list.toString();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            String mErrMsg = billingResult.getDebugMessage() + "-3";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            String mErrMsg = billingResult.getDebugMessage() + "-2";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            String mErrMsg = billingResult.getDebugMessage() + "-1";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Reports the cancelled purchase in the same RESULT format, with auth "0", that the
            // setup failures use, and then ends the service.
            Intent intent = new Intent();
            intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
            intent.setAction(broadcastAction);
            sendBroadcast(intent);
            stopSelf();
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            String mErrMsg = billingResult.getDebugMessage() + "2";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            String mErrMsg = billingResult.getDebugMessage() + "3";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            String mErrMsg = billingResult.getDebugMessage() + "4";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
            String mErrMsg = billingResult.getDebugMessage() + "5";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
            String mErrMsg = "Google儲值出現錯誤，請洽客服" + billingResult.getDebugMessage() + "6";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            String mErrMsg = "Google儲值出現錯誤，請洽客服" + billingResult.getDebugMessage() + "7";
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
            String mErrMsg = billingResult.getDebugMessage() + "8";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart after the process was killed brings no intent: nothing to query
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Bundle extras = intent.getExtras();
        // This assumes the starting intent carries extras. The product id is null if QUERY_ID is
        // absent.
        String query_id = extras.getString("QUERY_ID");
        // Each start builds a new client and replaces the field, so onDestroy closes only the
        // latest one. This service also acts as the purchases listener.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is reported as a failure, and the service stops instead of
                // reconnecting.
                Intent intent = new Intent();
                intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u67e5\\u8a62\\u54c1\\u9805\\u9023\\u7dda\\u932f\\u8aa4\"}");
                intent.setAction(broadcastAction);
                sendBroadcast(intent);
                stopSelf();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup result leads to the product query. Every other code falls
                // through to the broadcast below.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Look up the details of the requested in-app product
                    ImmutableList productList = ImmutableList.from(new QueryProductDetailsParams.Product[]{
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(query_id).setProductType("inapp").build()});
                    // The list holds exactly one product, so the response can only concern that
                    // id.
                    QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList)
                            .build();
                    // The callback receives this service. The response arrives asynchronously,
                    // after onStartCommand has already returned.
                    ProductDetailsCallback callback = new ProductDetailsCallback(PaymentCurrency.this);
                    billingClient.queryProductDetailsAsync(params, callback);
                } else {
                    // Setup failures of any code share one fixed message and stop the service.
                    Intent intent = new Intent();
                    intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u7121\\u4f7f\\u7528Goole\\u5e33\\u865f\\u767b\\u5165,\\u7121\\u6cd5\\u53d6\\u5f97\\u5e63\\u5225\"}");
                    intent.setAction(broadcastAction);
                    sendBroadcast(intent);
                    stopSelf();
                }
            }
        });
        // Returns whatever the base Service returns, which is START_STICKY on current target SDKs.
        // A killed process may therefore restart the service with a null intent, which the check
        // at the top handles.
        return super.onStartCommand(intent, 3, startId);
    }
}
