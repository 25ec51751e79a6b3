/*
 * Runs one in-app purchase from start to finish for the SDK. The screen first asks the payment
 * server for an order (askPay). For channel "G" it then looks up the product in Google Play
 * Billing and either resumes a purchase the user already owns or opens the billing flow. Each
 * completed purchase is sent to the server's verify endpoint. On success the purchase is consumed
 * and analytics events are logged. Every outcome is sent to the host app as a package-scoped
 * broadcast on resultAction carrying a JSON "RESULT" string, and the activity finishes once the
 * message dialog is dismissed.
 */
package com.dordetor.softstarsdk;

import app.floatview.MessageDialog;
import app.floatview.LoadingDialog;
import app.floatview.PurchaseQueryListener;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.koushikdutta.ion.Ion;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds the whole purchase state in its fields; the server and billing callbacks read
 * values that earlier steps wrote, so the order askPay → handleAskPayResponse → startPurchaseFlow
 * → onPurchasesUpdated/verifyPurchases → onVerifyResponse matters.
 */
public class IngamePayment extends Activity implements MessageDialog.DialogListener, PurchasesUpdatedListener, LoadingDialog.LoadingDialogListener {
    /**
     * Every result broadcast uses this action, so the host app's receiver must register for the
     * same AnalyticsApplication.actionSuffix to get outcomes.
     */
    public static final String resultAction = "com.dordetorSDK.SDK_PAYMENT_RESULT_" + AnalyticsApplication.actionSuffix;
    /**
     * Read once per instance; it decides which host both askPay and verifyPurchases call.
     */
    public final boolean useTestServer = AnalyticsApplication.isTestServer();
    
    /**
     * Holds the raw "auth" string from the last askpay reply; only handleAskPayResponse reads it.
     */
    public String authCode = "";
    /**
     * Channel code sent as ChannelID and used in the askpay signature; "G" runs the Google Play
     * flow, "A" only forwards the order reply. The extra "PayTag" overwrites this default.
     */
    public String payTag = "G";
    
    public LinearLayout loadingLayout;
    public TextView statusText;
    public BillingClient billingClient;
    
    public String uid;
    public String serverId;
    public String chaName;
    public String cardPayId;
    public String gameId;
    
    /**
     * payId and productId are both set from the order's FacPayID; productId is what owned
     * purchases are matched and consumed against.
     */
    public String payId;
    /**
     * Server order id from askpay; verifyPurchases signs with this field, not with the Play order
     * id of the purchase.
     */
    public String orderId;
    public String productId;
    public String purchaseToken;
    
    public AppEventsLogger facebookLogger;
    /**
     * Overwritten by each server call with the endpoint it is about to hit.
     */
    public String apiUrl;
    
    public MessageDialog messageDialog;
    public LoadingDialog loadingDialog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The title must be dropped before setContentView runs; requesting a window feature after
        // content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        
        // 取得傳遞的參數
        Bundle bundle = getIntent().getExtras();
        // getExtras() is used without a null check, so the launching intent must carry these
        // extras; a missing "PayTag" leaves payTag null and askPay and handleAskPayResponse then
        // fail on it.
        payTag = bundle.getString("PayTag");
        gameId = bundle.getString("GAME_ID");
        
        SharedPreferences preference = getSharedPreferences("Preference", MODE_PRIVATE);
        int type = preference.getInt("LoginType", 0);
        // The stored uid key depends on the login type: 4 reads "Uid", 7 reads "Uid_7", 10 reads
        // "Uid_10", and any other value, including the default 0, reads "Uid_0". A missing key
        // yields "".
        uid = preference.getString(type == 4 ? "Uid" : (type == 7 ? "Uid_7" : (type == 10 ? "Uid_10" : "Uid_0")), "");
        
        serverId = bundle.getString("server_id");
        chaName = bundle.getString("chaname");
        
        facebookLogger = AppEventsLogger.newLogger(this);
        cardPayId = bundle.getString("item_id");
        
        // Resources are looked up by name, so this works from a library without an R class; the
        // host package must define these names or the later view calls fail.
        int layoutId = getResources().getIdentifier("sdk_custom", "layout", getPackageName());
        int progressBarId = getResources().getIdentifier("progressBar", "id", getPackageName());
        int titleId = getResources().getIdentifier("loadingTitle", "id", getPackageName());
        int loadingLayoutId = getResources().getIdentifier("loadinglayout", "id", getPackageName());
        
        setContentView(layoutId);
        
        loadingLayout = findViewById(loadingLayoutId);
        ProgressBar progressBar = findViewById(progressBarId);
        statusText = findViewById(titleId);
        
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("建立訂單中");
        loadingLayout.setVisibility(View.VISIBLE);
        
        // Keeps a touch outside the window from closing the screen while an order is in progress.
        setFinishOnTouchOutside(false);
        
        // The listener is this activity, so every result of launchBillingFlow arrives in
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        
        // The connection is asynchronous; the billing client is used only after askPay's network
        // reply arrives.
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // On success nothing happens here; the flow goes on from askPay's
                        // callback.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        } else {
                            runOnUiThread(() -> loadingLayout.setVisibility(View.INVISIBLE));
                            // On setup failure the host app gets an auth "0" result at once, and
                            // the dialog's dismissal later finishes the activity.
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u7db2\\u8def\\u6216\\u4ed8\\u6b3e\\u5e33\\u6236\\u7570\\u5e38\"}");
                            resultIntent.setAction(resultAction);
                            resultIntent.setPackage(getPackageName());
                            sendBroadcast(resultIntent);
                            runOnUiThread(
                                    () -> showMessageDialog("儲值錯誤", "請檢查網路連線或付款帳戶是否登入。")
                            );
                        }
                    }
                    
                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
        
        // Called right after startConnection without waiting for the setup callback, so the order
        // request and the billing connection run in parallel.
        askPay();
    }
    
    /**
     * Handles the verify server's reply for the purchases sent by verifyPurchases; the raw reply
     * is broadcast before parsing, so the host app gets it even when it is not valid JSON.
     */
    private void onVerifyResponse(List<Purchase> purchaseList, Exception error, String result) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
        
        // setPackage keeps the broadcast inside this app's own package.
        Intent i = new Intent();
        i.putExtra("RESULT", result);
        i.setAction(resultAction);
        i.setPackage(getPackageName());
        // 送廣播
        sendBroadcast(i);
        
        try {
            var data = new JSONObject(result);
            var auth = data.getString("auth");
            
            // If the JSON does not parse, lacks "auth" or holds a non-integer value, the catch
            // below ends the handling with only the broadcast sent; auth values other than 1 or 0
            // show nothing either.
            if (Integer.parseInt(auth) == 1) {
                var desc = data.getString("desc");
                
                // The loading dialog is shown before consumption starts; handlePurchases consumes
                // only purchases whose product equals productId and whose state is PURCHASED.
                loadingDialog = new LoadingDialog(IngamePayment.this);
                loadingDialog.listener = this;
                loadingDialog.show();
                
                // 正常交易
                handlePurchases(purchaseList);
                
                // Product details are fetched again for the first purchase's product only to get
                // its price for the analytics events below.
                var productList = ImmutableList.from(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(purchaseList.get(0).getProducts().get(0))
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
                
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        String p = "";
                        String c = "";
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            double revenue =0.0;
                            // The price is read from the one-time offer; requireNonNull throws if
                            // the product has no such offer.
                            p = Objects.requireNonNull(list.get(0).getOneTimePurchaseOfferDetails()).getFormattedPrice();
                            c = Objects.requireNonNull(list.get(0).getOneTimePurchaseOfferDetails()).getPriceCurrencyCode();
                            
                            var regex = "\\$";
                            // The formatted price is split on "$" and the part after the first "$"
                            // is used. For example "NT$1,490" splits to ["NT", "1,490"], the comma
                            // is removed and revenue becomes 1490.0. A price with no "$" leaves
                            // revenue at 0.0.
                            var arr = p.split(regex);
                            
                            if (arr.length > 1) {
                                // 移除金額中的,號
                                arr[1] = arr[1].replace(",", "");
                                revenue = Double.parseDouble(arr[1]);
                            }
                            // Facebook分析:執行付款登錄Log
                            facebookLogger.logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance(c));
                            // Appsflyer 分析付款登錄Log
                            
                            AppsFlyerLib.getInstance().setCurrencyCode("TWD");
                            // AppsFlyer always gets "TWD" as the currency, while the Facebook
                            // event above uses the currency code from the product details.
                            HashMap<String, Object> eventValue = new HashMap<>();
                            // af_revenue is sent as a float, so 1490.0 is logged as 1490.0f.
                            eventValue.put("af_revenue", (float) revenue);
                            eventValue.put("af_content_type", list.get(0).getProductType());
                            eventValue.put("af_content_id", productId);
                            eventValue.put("af_currency", "TWD");
                            
                            AppsFlyerLib.getInstance().logEvent(IngamePayment.this, "af_purchase", eventValue);
                            // A second event is logged under the product id itself as the event
                            // name, with the same values.
                            AppsFlyerLib.getInstance().logEvent(IngamePayment.this, productId, eventValue);
                        }
                    }
                });
            } else if (Integer.parseInt(auth) == 0) {
                // 異常交易
                var desc = data.getString("desc");
                // For auth 0 the server's "desc" text is shown, and dismissing it finishes the
                // activity through onDismiss.
                showMessageDialog("遊戲儲值", desc);
            }
        } catch (Exception error2) {
        }
    }
    
    /**
     * The shared way to end a flow: it hides the loading layer and shows a dialog whose dismissal
     * goes to onDismiss, which finishes the activity.
     */
    public final void showMessageDialog(String title, String message) {
        
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
        messageDialog = new MessageDialog(this, title, message);
        messageDialog.listener = this;
        // 顯示MessageDialog
        messageDialog.show();
    }
    
    /**
     * Both server signatures use this. Each digest byte becomes two uppercase hex digits and the
     * whole string is then lowercased, so an MD5 always gives 32 lowercase hex characters. Any
     * exception returns "".
     */
    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            // 小寫的md5
            return sb.toString().toLowerCase();
        } catch (Exception exception) {
        }
        return "";
    }
    
    /**
     * Appends the billing library's debug message to the fixed error text so the dialog shows the
     * failure detail.
     */
    private void showChargeError(BillingResult billingResult) {
        showMessageDialog("儲值錯誤",
                "儲值異常,請回報客服協助處理。" + billingResult.getDebugMessage());
    }
    
    /**
     * Runs when the product detail query finishes. A non-OK result or an empty or null list ends
     * here without a dialog or broadcast, leaving the loading layer shown.
     */
    private void startPurchaseFlow(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            
            // Only the first product's details are used; the query asks for one product.
            if (productDetailsList != null && productDetailsList.size() > 0) {
                ImmutableList productDetailsParamsList =
                        ImmutableList.from(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetailsList.get(0))
                                        .build()
                        );
                
                // The billing flow params are built before the owned-purchase check so the
                // callback below can launch them.
                BillingFlowParams billingFlowParams =
                        BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();
                
                // 固定字串
                var packageName = getPackageName();
                var purchaseTime = System.currentTimeMillis() / 1000L;
                
                // 產生JSON資料
                var json = new JSONObject();
                try {
                    json.put("orderId", orderId);
                    json.put("packageName", packageName);
                    json.put("productId", productId);
                    json.put("purchaseTime", String.valueOf(purchaseTime));
                    json.put("purchaseState", "0");
                    json.put("developerPayload", productId);
                    json.put("purchaseToken", purchaseToken);
                } catch (JSONException error) {
                    error.printStackTrace();
                }
                
                // Checks for purchases the user already owns; an unconsumed purchase of the same
                // product would stop a new purchase of it.
                QueryPurchasesParams queryAlreadyPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
                
                billingClient.queryPurchasesAsync(queryAlreadyPurchasesParams, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Only the first owned purchase's first product is compared with
                            // productId. On a match that purchase is sent for verification instead
                            // of starting a new flow; otherwise the billing flow opens and its
                            // result comes back through onPurchasesUpdated. A non-OK query result
                            // does neither.
                            if (list.size() > 0 && list.get(0).getProducts().get(0).equals(productId)) {
                                // 如果有在進行購買，執行verify api(付款流程，在管理方的驗證)
                                verifyPurchases(list);
                                
                                // After the verify call starts, owned purchases are queried again
                                // and the result goes to a PurchaseQueryListener bound to this
                                // activity.
                                QueryPurchasesParams queryPurchasesParamsAgain = QueryPurchasesParams.newBuilder()
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build();
                                billingClient.queryPurchasesAsync(queryPurchasesParamsAgain, new PurchaseQueryListener(IngamePayment.this));
                                
                            } else {
                                //如果沒有交易再開啟購買交易
                                billingClient.launchBillingFlow(IngamePayment.this, billingFlowParams);
                            }
                        }
                    }
                }); // End billingClient.queryPurchases
            } // End productDetailsList.size() > 0
        }
    }
    
    /**
     * Parses the askpay reply. The result is null when the request fails, and new JSONObject then
     * throws, so any network, JSON or number error finishes the activity without a broadcast.
     */
    private void handleAskPayResponse(Exception exception, String result) {
        
        try {
            var data = new JSONObject(result);
            
            // The value must parse as an integer: 1 continues by channel, 0 falls through to the
            // message dialog, and any other value returns and shows nothing.
            authCode = data.getString("auth");
            
            // 成功交易
            if (Integer.parseInt(authCode) == 1) {
                
                // For "G", "desc" is a JSON object holding the order, not text.
                if (payTag.equals("G")) {
                    JSONObject orderJsonObj = data.getJSONObject("desc");
                    // The Play product id is the order's FacPayID, and it is also stored as payId.
                    payId = productId = orderJsonObj.getString("FacPayID");
                    orderId = orderJsonObj.getString("OrderID");
                    uid = orderJsonObj.getString("Uid");
                    // The server's uid replaces the one read from preferences, so verifyPurchases
                    // signs with the server's value.
                    purchaseToken = orderJsonObj.getString("GoogleKey");
                    
                    // 進行付款流程
                    var productList = ImmutableList.from(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                    );
                    
                    QueryProductDetailsParams queryProductDetailsParams =
                            QueryProductDetailsParams.newBuilder()
                                    .setProductList(productList)
                                    .build();
                    
                    // This callback may run off the UI thread; startPurchaseFlow only touches the
                    // billing client, and verifyPurchases posts its UI change.
                    billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
                        // 進行到Google付款流程
                        startPurchaseFlow(billingResult, productDetailsList);
                    });
                    // The return skips the dialog below; the "G" flow goes on through billing
                    // callbacks.
                    return;
                } else if (payTag.equals("A")) {
                    // 回傳訂單結果
                    Intent i = new Intent();
                    // For "A" the order reply itself is the result sent to the host app, and its
                    // "desc" text is then shown in the dialog below.
                    i.putExtra("RESULT", result);
                    i.setAction(resultAction);
                    i.setPackage(getPackageName());
                    sendBroadcast(i);
                } else {
                    // An auth of 1 on any channel other than "G" or "A" stops here with no
                    // broadcast and no dialog.
                    return;
                }
            }
            else if (Integer.parseInt(authCode) == 0) {
            } else {
                return;
            }
            // Dialog提示訊息
            showMessageDialog("遊戲儲值", data.getString("desc"));
        } catch (Exception error) {
            // finish() also covers JSON errors thrown inside the "G" and "A" branches above.
            finish();
        }
    }
    
    // 顯示交易中()
    private void showProcessing() {
        // Only called through runOnUiThread in verifyPurchases; loadingLayout is nulled in
        // onDestroy.
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("訂單處理中");
    }
    
    // 公用Dialog的點擊事件
    @Override
    public void onDismiss() {
        // Called when a MessageDialog closes; every dialog path ends the activity here.
        if (messageDialog != null) {
            messageDialog.dismiss();
        }
        finish();
    }
    
    /**
     * Consumes each purchase whose first product equals productId and whose state is PURCHASED, so
     * the product can be bought again. Pending purchases and other states are left alone, and the
     * consume result is not checked.
     */
    public void handlePurchases(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (productId != null && productId.equals(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // The consume is asynchronous and its result is ignored.
                billingClient.consumeAsync(consumeParams, (billingResult, s) -> { });
            } else if (productId != null && productId.equals(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            } else if (productId != null && productId.equals(purchase.getProducts().get(0))) {
                purchase.getPurchaseState();
            }
        }
    }
    
    /**
     * Sends the first purchase of the list to the verify endpoint and routes the reply to
     * onVerifyResponse, which also gets the full list for consumption.
     */
    public final void verifyPurchases(List<Purchase> purchases) {
        // Posted to the UI thread because this method is also called from billing callbacks.
        runOnUiThread(() -> {
            showProcessing();
        });
        
        // These locals shadow the orderId, purchaseToken and payId fields; the Play values go into
        // the Desc JSON and the fields stay unchanged.
        var packageName = purchases.get(0).getPackageName();
        var orderId = purchases.get(0).getOrderId();
        var purchaseToken = purchases.get(0).getPurchaseToken();
        var payId = purchases.get(0).getProducts().get(0);
        
        // 產生JSON資料(Body)
        var json = new JSONObject();
        try {
            json.put("PackageName", packageName);
            json.put("FacOid", orderId);
            json.put("FacToken", purchaseToken);
            json.put("FacPayID", payId);
        } catch (JSONException error) {
            error.printStackTrace();
        }
        
        // 產生serverapi簽名
        long timecall = System.currentTimeMillis() / 1000L;
        // The signature joins uid, the fixed string, gameId, timecall and the server order id, in
        // that order, and hashes them with md5Hex; the same timecall must be sent in the query
        // string.
        var sign = md5Hex(uid + "SIGN_KEY_PLACEHOLDER" + gameId + timecall + this.orderId);
        
        // querystring
        var payData = "?" +
                "Uid=" + uid +
                "&GameID=" + gameId +
                "&OrderID=" + this.orderId +
                "&PaySite=Mobile" +
                "&timecall=" + timecall +
                "&ServerID=" + serverId
                ;
        // The Desc JSON is appended as raw text to the query string together with the signature.
        payData += "&sign=" + sign + "&Desc=" + json.toString();
        
        // The base URL is chosen by useTestServer, and the query string is appended to it.
        apiUrl = useTestServer ?
                "https://mpay-ts.payments.example/pay/google/verify/" :
                "https://mpay.payments.example/pay/google/verify/";
        
        // The POST carries all its data in the URL; the callback gets the error and the response
        // text, the text being null on failure.
        Ion.with(this)
                .load("POST", apiUrl + payData)
                .asString()
                .setCallback((error, result) -> onVerifyResponse(purchases, error, result));
    }
    
    /**
     * Requests a new order from the server. The signature hashes uid, the fixed string, gameId,
     * timecall and payTag in that order, and timecall is the current time in whole seconds, for
     * example 1700000000123 ms gives 1700000000.
     */
    public final void askPay() {
        var timecall = System.currentTimeMillis() / 1000L;
        var sign = uid + "SIGN_KEY_PLACEHOLDER" + gameId + timecall + payTag;
        
        sign = md5Hex(sign);
        
        apiUrl = useTestServer ?
                "https://mpay-ts.payments.example/mobile_main/api_askpay/" :
                "https://mpay.payments.example/mobile_main/api_askpay/";
        
        // All values go as form body parameters; the reply is handled in handleAskPayResponse.
        Ion.with(this)
                .load("POST", apiUrl)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("ChannelID", payTag)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("ServerID", serverId)
                .setBodyParameter("sign", sign)
                .setBodyParameter("chaname", chaName)
                .setBodyParameter("CardPayID", cardPayId)
                .asString()
                .setCallback((error, result) -> handleAskPayResponse(error, result));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (billingClient != null) {
            // endConnection may throw IllegalArgumentException here, and it is caught so that
            // teardown continues.
            try {
                billingClient.endConnection();
            } catch (IllegalArgumentException error) {
                var msg = Objects.requireNonNull(error.getMessage());
            }
        }
        // Nulling the client and the layout means later callbacks that check loadingLayout for
        // null skip their view updates after the activity is gone.
        billingClient = null;
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
            loadingLayout = null;
        }
    }
    
    /**
     * Receives the result of launchBillingFlow. The loading layer is hidden before the response
     * code is checked.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.INVISIBLE);
        }
        // A successful result with a non-null list goes to the server for verification before the
        // purchase is consumed.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            verifyPurchases(list);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // When the user cancels, a fixed auth "0" result is broadcast and the activity
            // finishes at once, without a dialog.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
            resultIntent.setAction(resultAction);
            resultIntent.setPackage(getPackageName());
            sendBroadcast(resultIntent);
            finish();
        } else {
            // For any other failure a fixed auth "0" result is broadcast and an error dialog with
            // the billing debug message is shown; dismissing it finishes the activity.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u7570\\u5e38\\u8acb\\u56de\\u5831\\u5ba2\\u670d\"}");
            resultIntent.setAction(resultAction);
            resultIntent.setPackage(getPackageName());
            sendBroadcast(resultIntent);
            runOnUiThread(
                    () -> showChargeError(billingResult)
            );
        }
    }
}
