// Stand-in for the Play Billing library's BillingClient. It talks to no store: it answers from
// the catalog and purchases that BillingStandIn holds, and a purchase flow is cancelled unless a
// test armed it with BillingStandIn.payNextFlow(). Answers come on the main looper. As the library
// does, it answers SERVICE_DISCONNECTED to queries and flows made before its setup has finished.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without checking for a listener or enabled pending purchases, unlike the library,
         * whose build throws when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static final BillingResult OK_RESULT = new BillingResult(BillingResponseCode.OK, "");
    private static final BillingResult DISCONNECTED =
            new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Always succeeds with OK, where the library can report setup errors such as
     * BILLING_UNAVAILABLE.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(OK_RESULT);
        });
    }

    /**
     * Does nothing and leaves the client ready; in the library, later calls get
     * SERVICE_DISCONNECTED.
     */
    public void endConnection() {
    }

    /** Answers OK with the requested products found in the catalog, possibly none. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onProductDetailsResponse(DISCONNECTED, new ArrayList<>()));
            return;
        }
        mainHandler.post(() -> {
            List<ProductDetails> found = new ArrayList<>();
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = BillingStandIn.catalog.get(product.productId);
                if (details != null && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
            responseListener.onProductDetailsResponse(OK_RESULT, found);
        });
    }

    /** Answers OK with the held, unconsumed purchases of the asked type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        if (!ready) {
            mainHandler.post(() -> responseListener.onQueryPurchasesResponse(DISCONNECTED, new ArrayList<>()));
            return;
        }
        mainHandler.post(() -> {
            List<Purchase> found = new ArrayList<>();
            for (Purchase purchase : BillingStandIn.held) {
                if (purchase.productType.equals(params.productType)) {
                    purchase.packageName = context.getPackageName();
                    found.add(purchase);
                }
            }
            responseListener.onQueryPurchasesResponse(OK_RESULT, found);
        });
    }

    /**
     * Opens the flow for the first product of the params. The PurchasesUpdatedListener then gets
     * USER_CANCELED with no list, or, when a test armed it, OK with a new held purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return DISCONNECTED;
        }
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        boolean pays = BillingStandIn.payArmed;
        BillingStandIn.payArmed = false;
        mainHandler.post(() -> {
            if (pays) {
                Purchase purchase = BillingStandIn.newPurchase(details.getProductId(), details.getProductType());
                purchase.packageName = activity.getPackageName();
                BillingStandIn.held.add(purchase);
                listener.onPurchasesUpdated(OK_RESULT, Collections.singletonList(purchase));
            } else {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
            }
        });
        return OK_RESULT;
    }

    /** Removes the held purchase with the token (OK) or answers ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        // No ready check here or in acknowledgePurchase, unlike the library, which answers
        // SERVICE_DISCONNECTED before setup.
        mainHandler.post(() -> {
            Purchase purchase = findHeld(params.purchaseToken);
            if (purchase == null) {
                responseListener.onConsumeResponse(notOwned(), params.purchaseToken);
                return;
            }
            BillingStandIn.held.remove(purchase);
            BillingStandIn.consumed.add(params.purchaseToken);
            responseListener.onConsumeResponse(OK_RESULT, params.purchaseToken);
        });
    }

    /** Marks the held purchase with the token acknowledged (OK) or answers ITEM_NOT_OWNED. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> {
            Purchase purchase = findHeld(params.purchaseToken);
            if (purchase == null) {
                responseListener.onAcknowledgePurchaseResponse(notOwned());
                return;
            }
            purchase.acknowledged = true;
            responseListener.onAcknowledgePurchaseResponse(OK_RESULT);
        });
    }

    private static Purchase findHeld(String purchaseToken) {
        for (Purchase purchase : BillingStandIn.held) {
            if (purchase.purchaseToken.equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
    }
}
