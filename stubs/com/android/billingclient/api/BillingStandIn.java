// Test controls of the Play Billing stand-in (not part of the real library): the store's catalog,
// the purchases it holds for the app, the tokens consumed, and whether the next purchase flow pays.
// Nothing else sets a catalog entry or a purchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingStandIn {
    static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    static final List<Purchase> held = new ArrayList<>();
    static final List<String> consumed = new ArrayList<>();
    static boolean payArmed;
    private static int purchaseCount;

    private BillingStandIn() {
    }

    /** Puts a product into the catalog, for example ("mswd_30", "inapp", "NT$30", "TWD"). */
    public static void addProduct(String productId, String type, String formattedPrice, String currencyCode) {
        catalog.put(productId, new ProductDetails(productId, type, formattedPrice, currencyCode));
    }

    /** A purchase held as if it had been made earlier and not consumed yet. */
    public static Purchase ownPurchase(String productId, String type) {
        Purchase purchase = newPurchase(productId, type);
        held.add(purchase);
        return purchase;
    }

    /** The next launchBillingFlow pays instead of being cancelled. */
    public static void payNextFlow() {
        payArmed = true;
    }

    public static List<Purchase> heldPurchases() {
        return Collections.unmodifiableList(new ArrayList<>(held));
    }

    public static List<String> consumedTokens() {
        return Collections.unmodifiableList(new ArrayList<>(consumed));
    }

    public static void reset() {
        catalog.clear();
        held.clear();
        consumed.clear();
        payArmed = false;
    }

    static Purchase newPurchase(String productId, String type) {
        purchaseCount++;
        return new Purchase(productId, type, "GPA.STANDIN-" + purchaseCount, "token-" + purchaseCount + "-" + UUID.randomUUID());
    }
}
