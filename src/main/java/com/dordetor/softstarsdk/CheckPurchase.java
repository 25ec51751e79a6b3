/*
 * Runs one Google Play purchase check for a game as a started service. onStartCommand reads the
 * game and server ids from the intent and the uid from preferences, then posts a signed request
 * for the Google key. GoogleKeyCallback handles that reply by building and connecting
 * billingClient. verifyPurchase sends a purchase's order data to the pay server; when it is
 * accepted, the purchase is consumed and analytics are logged, and the raw reply is broadcast
 * under checkPurchaseAction in every case. A user cancel reported through purchaseListener also
 * broadcasts. Most outcomes end in stopSelf, after which onDestroy closes the billing connection.
 */
package com.dordetor.softstarsdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPurchase extends Service {
    /**
     * Created by GoogleKeyCallback after a successful key reply; null until then, and cleared
     * again in onDestroy. verifyPurchase relies on it being set.
     */
    public BillingClient billingClient;
    public String url;
    public String gameId;
    /**
     * Both ids are set in onStartCommand and later read by verifyPurchase, so a start command must
     * come before any verification.
     */
    public String serverId;
    public String uid;
    public boolean useTestServer= AnalyticsApplication.isTestServer();
    /**
     * Receivers get a RESULT extra holding a JSON string with auth and desc fields.
     */
    public static final String checkPurchaseAction = "com.dordetorSDK.SDK_CHECKPURCHASED_"+AnalyticsApplication.actionSuffix;
    /**
     * Every purchase update from the billing client goes to handlePurchaseUpdate.
     */
    public PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> handlePurchaseUpdate(billingResult, purchases);
    public AppEventsLogger eventsLogger;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns no binder; the service is only meant to be started.
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // endConnection may throw IllegalArgumentException. It is caught so teardown goes on and
        // the field is always cleared.
        if (null != billingClient){
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException exception) {
                String exception2= Objects.requireNonNull(exception.getMessage());
            }

        }
        billingClient = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        eventsLogger = AppEventsLogger.newLogger(this);
        // A null intent throws here; the extras must carry GAME_ID and server_id.
        Bundle bundle= Objects.requireNonNull(intent).getExtras();
        gameId=bundle.getString("GAME_ID");
        SharedPreferences prefs = this.getSharedPreferences("Preference",Context.MODE_PRIVATE);
        // The uid key follows the login type: 4, 7 and 10 have their own keys, and every other
        // type reads Uid_0.
        if(prefs.getInt("LoginType",0)==4) uid =prefs.getString("Uid", "");
        else if(prefs.getInt("LoginType",0)==7)   uid =prefs.getString("Uid_7", "");
        else if(prefs.getInt("LoginType",0)==10)   uid =prefs.getString("Uid_10", "");
        else uid =prefs.getString("Uid_0", "");
        serverId=bundle.getString("server_id");
        //產生簽章
        long timeCall = System.currentTimeMillis() / 1000;
        String sign_key = "YOUR_PAY_SIGN_KEY";
        String sign ="";
        // The key request is signed as MD5 of key + game id + seconds. For example, game "G1" at
        // time 1000 hashes the key text followed by "G11000".
        String signSource = sign_key +gameId+ timeCall;
        sign=md5Hex(signSource);
        // All parameters go in the query string of a POST with no body, and sign is appended last.
        String postData="?GameID="+gameId+"&timecall="+timeCall;
        String param="&sign="+sign;
        //發送HTTP POST要求獲取Google key
        if(useTestServer)
            url="https://mpay-ts.game-portal.example/pay/google/key/";
        else
            url="https://mpay.game-portal.example/pay/google/key/";
        // GoogleKeyCallback builds and connects billingClient when auth is 1, and stops the
        // service otherwise.
        Ion.with(this)
                .load("POST", url+postData+param)
                 .asString()
                .setCallback(new GoogleKeyCallback(this));
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Only a user cancel leads to a broadcast and stopSelf. The OK case and every other code send
     * nothing and leave the service running.
     */
    private void handlePurchaseUpdate(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            String logonString=billingResult.getDebugMessage()+"|| 0";
            String p="PU:"+purchases.toString();
        } else {
            String errorString;
            switch (billingResult.getResponseCode())
            {
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    errorString = billingResult.getDebugMessage()+BillingClient.BillingResponseCode.USER_CANCELED;
                    Intent intent = new Intent();
                    // The fixed reply follows the same auth/desc shape as server replies, with
                    // auth "0", so receivers can parse it the same way.
                    intent.putExtra("RESULT", "{\"auth\":" + "\"0\"" + ",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
                    intent.setAction(checkPurchaseAction);
                    sendBroadcast(intent);
                    stopSelf();
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    errorString = billingResult.getDebugMessage()+BillingClient.BillingResponseCode.DEVELOPER_ERROR;
                    break;
                case BillingClient.BillingResponseCode.ERROR:
                    errorString = "Google儲值出現錯誤，請洽客服"+billingResult.getDebugMessage()+BillingClient.BillingResponseCode.ERROR;
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED :
                    errorString = "以購買未銷單"+billingResult.getDebugMessage()+BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED :
                    errorString = billingResult.getDebugMessage()+BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
                    break;
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE :
                    errorString = billingResult.getDebugMessage()+BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
                    break;
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE :
                    errorString = billingResult.getDebugMessage()+BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT :
                    errorString = billingResult.getDebugMessage()+BillingClient.BillingResponseCode.SERVICE_TIMEOUT;
                    break;
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE :
                    errorString = billingResult.getDebugMessage()+BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
                    break;
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED :
                    errorString = billingResult.getDebugMessage()+BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
                    break;
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED :
                    errorString = billingResult.getDebugMessage()+BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
                    break;
            }
        }
    }

    /**
     * Only the first product id of the purchase is used, both as productID and as payID. The
     * store's order id, purchase token and package name travel inside the Desc JSON appended to
     * the query.
     */
    public final void verifyPurchase(Purchase purchase) {
        String productID=purchase.getProducts().get(0);
        String PackageName=purchase.getPackageName();
        String Orderid=purchase.getOrderId();
        String Token=purchase.getPurchaseToken();
        String payID=purchase.getProducts().get(0);
        JSONObject desc = new JSONObject();

        try {
            desc.put("PackageName", PackageName);
            desc.put("FacOid", Orderid);
            desc.put("FacToken", Token);
            desc.put("FacPayID", payID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        long timeCall = System.currentTimeMillis() / 1000;
        String orderId = null;
        String sign_key = "YOUR_PAY_SIGN_KEY";
        // The signed text is uid + key + game id + seconds + orderId. The same timeCall and
        // orderId values are also sent as timecall and OrderID, so the server can rebuild the
        // text.
        String signString= uid+sign_key +gameId+ timeCall+ orderId;
        String sign= md5Hex(signString);
        String postData="?Uid="+uid+"&GameID="+gameId+"&OrderID="+ orderId+"&PaySite=Mobile"+"&timecall="+timeCall+"&ServerID="+serverId;
        String param="&sign="+sign+"&Desc="+desc.toString();
        //通知伺服器驗證已發送商品
        if(useTestServer) {
            url="https://mpay-ts.game-portal.example/pay/google/verify/";
        }
        else{
            url="https://mpay.game-portal.example/pay/google/verify/";
        }
        Ion.with(this)
                .load("POST", url+postData+param)
                .asString()
                .setCallback((e, result) -> {
                    // The raw reply is broadcast after the try block in every path, including when
                    // parsing fails, so receivers always hear back once per call.
                    String  ResultMessage ="";
                    String Auth="";
                       try {
                        JSONObject  response = new JSONObject(result);
                        Auth= response.getString("auth");
                        // On auth 1, a purchase in the PURCHASED state is consumed so it can be
                        // bought again; a pending one is left as it is.
                        if(Integer.parseInt(Auth)==1){
                            switch (purchase.getPurchaseState()) {
                                case Purchase.PurchaseState.PURCHASED:
                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    ConsumeResponseListener listener = (billingResult, outToken) -> { };
                                    billingClient.consumeAsync(consumeParams, listener);
                                    break;
                                default: {
                                    String note="consumeAsync_purchase.getPurchaseState(): "+purchase.getPurchaseState();
                                }
                            }
                            ResultMessage= "遊戲儲值 : " +response.getString("desc");

                            // The Purchase holds no price, so product details are queried to get
                            // the formatted price and currency code for the analytics events.
                            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.from(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(productID)
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build());
                            QueryProductDetailsParams queryProductDetailsParams =
                                    QueryProductDetailsParams.newBuilder()
                                            .setProductList(productList)
                                            .build();
                            ProductDetailsResponseListener productDetailsResponseListener =
                                    new ProductDetailsResponseListener() {
                                        @Override
                                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                             @NonNull List<ProductDetails> list) {
                                            if(billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){
                                                double price0=0;
                                                String priceStr= Objects.requireNonNull(list.get(0).getOneTimePurchaseOfferDetails()).getFormattedPrice();
                                                String formatCode= Objects.requireNonNull(list.get(0).getOneTimePurchaseOfferDetails()).getPriceCurrencyCode();
                                                // The price is the text after the first '$' with
                                                // commas removed. For example, "NT$1,490" splits
                                                // into "NT" and "1,490" and gives 1490.0; text
                                                // without '$' leaves 0.
                                                String[] split1=priceStr.split("\\$");
                                                // Get the price and currency values from the product details
                                                if (split1.length>1) {
                                                    split1[1]=split1[1].replace(",","");
                                                    price0 = Double.parseDouble(split1[1]);}

                                                // The Facebook event uses the store's currency code,
                                                // while the AppsFlyer events always send TWD with
                                                // the same number.
                                                eventsLogger.logPurchase(BigDecimal.valueOf(price0), Currency.getInstance(formatCode));
                                                AppsFlyerLib.getInstance().setCurrencyCode("TWD");
                                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                                eventValue.put(AFInAppEventParameterName.REVENUE, (float) price0);
                                                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, list.get(0).getProductType());
                                                eventValue.put(AFInAppEventParameterName.CONTENT_ID,gameId);
                                                eventValue.put(AFInAppEventParameterName.CURRENCY, "TWD");
                                                AppsFlyerLib.getInstance().logEvent(CheckPurchase.this, AFInAppEventType.PURCHASE, eventValue);
                                                AppsFlyerLib.getInstance().logEvent(CheckPurchase.this, null, eventValue);
                                            }
                                            else {
                                                String exceptionError="onProductDetailsResponse: " + billingResult.getDebugMessage();
                                            }
                                        }
                                    };
                            billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);

                            // Stops right after the consume and details requests are queued.
                            stopSelf();
                       }
                        else if(Integer.parseInt(Auth)==0){
                            // On auth 0 the server refused: nothing is consumed and the service
                            // stops.
                            ResultMessage= "遊戲儲值 : " +response.getString("desc");
                            stopSelf();
                        }

                       } catch (Exception ex) {
                           // Malformed JSON, a missing field or a non-numeric auth also stop the
                           // service.
                           stopSelf();
                           }
                    final Intent intent = new Intent();
                    intent.putExtra("RESULT", result);
                    intent.setAction(checkPurchaseAction);
                    sendBroadcast(intent);
                });
    }

    /**
     * MD5 of the input's bytes in the platform default charset, written as 32 lower-case hex
     * characters; any exception during digesting returns an empty string instead.
     */
    public static final String md5Hex(String input) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("md5");
            md.update(input.getBytes());
            byte[] md5Bytes = md.digest();
            StringBuilder hexValue = new StringBuilder();
            for (int i = 0; i < md5Bytes.length; i++) {
                hexValue.append(String.format("%02X", md5Bytes[i]));
            }
            return hexValue.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }
}
