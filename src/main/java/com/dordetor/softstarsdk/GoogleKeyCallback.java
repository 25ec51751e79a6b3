/*
 * Handles the pay server's reply to a CheckPurchase service's Google key request. Auth 1 builds
 * and connects the service's billing client, while auth 0, malformed JSON or a null reply stop the
 * service.
 */
package com.dordetor.softstarsdk;

import app.floatview.BillingConnectionListener;

import com.android.billingclient.api.BillingClient;
import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

public class GoogleKeyCallback implements FutureCallback<String> {
    public final CheckPurchase service;

    public GoogleKeyCallback(CheckPurchase service)
    {
        this.service = service;
    }
    @Override
    public void onCompleted(Exception e, String result) {
        try {
            JSONObject response = new JSONObject(result);
            String Auth = response.getString("auth");
            String ResultMessage="";
            if(Integer.parseInt(Auth)==1){
               ResultMessage= "獲取Google key : " + response.getString("desc");
                // The client is built only once per service instance and is wired to the service's
                // purchase listener; the connection listener is handed this callback.
                if (service.billingClient == null) {
                    service.billingClient = BillingClient.newBuilder(service).enablePendingPurchases().setListener(service.purchaseListener).build();
                    service.billingClient.startConnection(new BillingConnectionListener(this) );
                }
            }
            else if(Integer.parseInt(Auth)==0){
                ResultMessage= "獲取Google key出現錯誤 : " + response.getString("desc");
                service.stopSelf();
            }
        } catch (Exception ex) {
            service.stopSelf();
            }
    }
}
