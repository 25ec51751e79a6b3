/*
 * Turns one product-details answer into a JSON string with keys auth and desc. That string is sent
 * as the RESULT extra of a broadcast on PaymentCurrency.broadcastAction, and the service is
 * stopped after every answer, whatever its outcome.
 */
package app.floatview;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.dordetor.softstarsdk.PaymentCurrency;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * PaymentCurrency's product lookup: broadcasts the product's price currency code (auth 1), or
 * auth 0 when there is no such product or the lookup failed, then stops the service.
 */
public class ProductDetailsCallback implements ProductDetailsResponseListener {
    public final PaymentCurrency service;

    public ProductDetailsCallback(PaymentCurrency service) {
        this.service = service;
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
        // These defaults form the connection-error result, which is kept whenever the response
        // code is not OK.
        String auth = "0";
        String desc = "查詢品項連線錯誤";
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the first product in the list is read. An OK answer for one product priced in
            // TWD gives {"auth":"1","desc":"TWD"}.
            if (list.isEmpty()) {
                desc = "查無此品項";
            } else {
                auth = "1";
                desc = list.get(0).getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
            }
        }
        JSONObject result = new JSONObject();
        try {
            // auth goes out as the string "1" or "0", not a number, so receivers compare or parse
            // it as text.
            result.put("auth", auth);
            result.put("desc", desc);
        } catch (JSONException e) {
            // cannot happen: the key and the value are strings
        }
        Intent intent = new Intent();
        intent.putExtra("RESULT", result.toString());
        intent.setAction(PaymentCurrency.broadcastAction);
        service.sendBroadcast(intent);
        // stopSelf runs after sendBroadcast, so the result is sent before the service stops.
        service.stopSelf();
    }
}
