// Stand-in for the Play Billing library's ProductDetails: one product of the store's catalog.
// Only BillingStandIn.addProduct makes them.
package com.android.billingclient.api;

public final class ProductDetails {
    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    private final String productId;
    private final String productType;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType, String formattedPrice, String priceCurrencyCode) {
        this.productId = productId;
        this.productType = productType;
        // One-time offer details are made for every product, subscriptions too, where the Play
        // Billing library gives null for a subscription.
        this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice, priceCurrencyCode);
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", productType=" + productType + ", price="
                + oneTimePurchaseOfferDetails.formattedPrice + " " + oneTimePurchaseOfferDetails.priceCurrencyCode + "}";
    }
}
