// Stand-in for the Play Billing library's Purchase: one purchase of one product. Only the
// stand-in store (BillingClient, BillingStandIn) makes them.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    final String productId;
    final String productType;
    final String orderId;
    final String purchaseToken;
    String packageName;
    boolean acknowledged;

    Purchase(String productId, String productType, String orderId, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        // Always PURCHASED here, where the Play Billing library can also report PENDING for a
        // purchase still awaiting payment.
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override
    public String toString() {
        return "Purchase{productId=" + productId + ", orderId=" + orderId + ", purchaseToken=" + purchaseToken
                + ", acknowledged=" + acknowledged + "}";
    }
}
