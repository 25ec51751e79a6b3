/*
 * Wraps a host Activity and a game id into one SDK entry point. The constructor splits the id into
 * gameId and payTag, writes both to the "Preference" shared preferences, registers resultReceiver
 * for every result action and starts AppsFlyer. The sdk_ methods open SDK activities or services,
 * passing gameId, serverId, chaName and payTag as extras. Results come back as broadcasts that
 * resultReceiver routes to the static listeners set through the setOn... methods. The fan-page and
 * version checks POST through Ion and read a JSON reply with "auth" and "desc" fields. The
 * floating EasyTouchView is created, shown, hidden and closed here.
 */
package com.dordetor.softstarsdk;

import app.floatview.EasyTouchView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.koushikdutta.ion.Ion;

import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONObject;

public class dordetorCoreKit implements EasyTouchView.CloseListener
{
    /**
     * Each action ends in AnalyticsApplication.actionSuffix, so a sender must build the same
     * string from the same suffix for its broadcast to match a filter registered in
     * registerReceivers.
     */
    public static final String fbLoginSuccessAction = "com.dordetorSDK.FB_LOGIN_SUCCESS_"+ AnalyticsApplication.actionSuffix;
    public static final String fbLoginCanceledAction = "com.dordetorSDK.FB_LOGIN_CANCELED_"+ AnalyticsApplication.actionSuffix;
    public static final String fbLoginErrorAction = "com.dordetorSDK.FB_LOGIN_ERROR_"+ AnalyticsApplication.actionSuffix;
    public static final String sdkLoginSuccessAction = "com.dordetorSDK.SDK_LOGIN_SUCCESS_"+ AnalyticsApplication.actionSuffix;
    public static final String getFbAppIdAction="com.dordetorSDK.GET_FBAPP_ID_"+ AnalyticsApplication.actionSuffix;
    public static final String sdkLoginErrorAction="com.dordetorSDK.SDK_LOGIN_ERROR_"+ AnalyticsApplication.actionSuffix;
    public static final String sdkPaymentResultAction="com.dordetorSDK.SDK_PAYMENT_RESULT_"+ AnalyticsApplication.actionSuffix;
    public static final String sdkVersionCheckAction="com.dordetorSDK.SDK_VERSION_CHECK_"+ AnalyticsApplication.actionSuffix;
    public static final String sdkLogoutAction="com.dordetorSDK.SDK_LOOUT_"+ AnalyticsApplication.actionSuffix;
    public static final String sdkCheckPurchasedAction="com.dordetorSDK.SDK_CHECKPURCHASED_"+ AnalyticsApplication.actionSuffix;
    public static final String sdkPaymentCurrencyAction="com.dordetorSDK.SDK_PAYMENTCURRENCY_"+ AnalyticsApplication.actionSuffix;

    /**
     * Copied once when the class is initialised, so later changes to AnalyticsApplication.testMode
     * are not seen here. It picks the test or live host in sdk_fanpage, getServerList, doGameLog
     * and sdk_versioncheck.
     */
    public static boolean testMode = AnalyticsApplication.testMode;

    /**
     * Returned by sdk_version and stored under "Version" each time that method runs.
     */
    private static String ver="Ver:3.0.11_2023/03/16";
    public Activity activity;
    public String requestUrl;
    /**
     * The listeners are static, so every instance shares them and the last setter call wins.
     * resultReceiver calls them directly, so the matching one must be set before its broadcast can
     * arrive.
     */
    public static OnLoginEvent loginEvent;
    public static OnBuyEvent buyEvent;
    public static OnCheckPurchaseEvent checkPurchaseEvent;
    public static OnPaymentCurrencyEvent paymentCurrencyEvent;
    public static OnGetServerListEvent serverListEvent;
    public static OnLogoutEvent logoutEvent;
    public static OnVersionEvent versionEvent;
    /**
     * Static and overwritten by each constructor call. payTag is assigned only when the id
     * contains "_"; otherwise it keeps its earlier value, or null.
     */
    public static String gameId;
    public static String payTag;
    public SharedPreferences preferences;
    public String chaName;
    public String serverId,latestVersion;
    public int appVersionCode;
    public EasyTouchView easyTouchView;
    public String url;

    /**
     * One receiver serves every registered action. Each branch tests the action on its own, and
     * because the action strings differ, at most one branch runs per broadcast.
     */
    public BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();
            String result;

            // The payment result is the "RESULT" extra, or null when the intent carries no extras.
            if(sdkPaymentResultAction.equals(intent.getAction()))
            {
                if(bundle != null)
                {
                    result = bundle.getString("RESULT");
                }
                else
                {
                    result = null;
                }

                buyEvent.onCompleted(result);
            }

            if(sdkCheckPurchasedAction.equals(intent.getAction()))
            {
                if(bundle != null)
                {
                    result = bundle.getString("RESULT");
                }else
                {
                    result = null;
                }

                checkPurchaseEvent.onCompleted(result);
            }


            // A login success carries "Guid" and "Token"; either is null when it is missing.
            if(sdkLoginSuccessAction.equals(intent.getAction()))
            {
                String FGuid = null;
                String FToken = null;

                if(bundle != null)
                {
                    FGuid = bundle.getString("Guid");
                    FToken = bundle.getString("Token");
                }

                loginEvent.onSuccess(FGuid, FToken);
            }

            if(sdkLoginErrorAction.equals(intent.getAction()))
            {
                String error = null;

                if(bundle != null)
                {
                    error = bundle.getString("desc");
                }

                loginEvent.onError(error);
            }

            if(sdkLogoutAction.equals(intent.getAction()))
            {
                String result_logout = null;

                if(bundle != null)
                {
                    result_logout = bundle.getString("LogOut");
                }

                // the logout cleared the preferences: the next login screen and panel read these again
                preferences.edit().putString("GameID", gameId).putString("PayTag", payTag).apply();
                // Writes the "Version" entry again, for the same reason as the preference write
                // above, before the logout listener runs.
                sdk_version();

                logoutEvent.onCompleted(result_logout);
            }


            // A broadcast with this action is also sent by handleVersionResponse when the server
            // version is not newer than the app's.
            if(sdkVersionCheckAction.equals(intent.getAction()))
            {
                String versioncheck = null;

                if(bundle != null)
                {
                    versioncheck = bundle.getString("RESULT");
                }

                versionEvent.onCompleted(versioncheck);
            }

            if(sdkPaymentCurrencyAction.equals(intent.getAction()))
            {
                if(bundle != null)
                {
                    result = bundle.getString("RESULT");
                }
                else
                {
                    result = null;
                }

                paymentCurrencyEvent.onCompleted(result);
            }


        }
    };


    /**
     * onSuccess receives the "Guid" and "Token" extras of sdkLoginSuccessAction. onError receives
     * the "desc" extra of sdkLoginErrorAction.
     */
    public interface OnLoginEvent
    {
        void onSuccess(String guid,String token);
        void onError(String error);
    }

    /**
     * 購買成功或取消都會執行此
     */
    public interface OnBuyEvent
    {
        void onCompleted(String output);
    }
    public interface OnLogoutEvent
    {
        void onCompleted(String output);
    }

    public interface OnVersionEvent
    {
        void onCompleted(String output);
    }

    public interface OnGetServerListEvent
    {
        void onCompleted(String output);
    }

    public interface OnPaymentCurrencyEvent
    {
        void onCompleted(String output);
    }
    /**
     * 檢查儲值狀態回覆
     */
    public interface OnCheckPurchaseEvent
    {
        void onCompleted(String output);
    }

    public void setOnLoginEvent(OnLoginEvent event)
    {
        loginEvent = event;
    }
    public void setOnVersionEvent(OnVersionEvent event)
    {
        versionEvent = event;
    }
    public void setOnLogoutEvent(OnLogoutEvent event)
    {
        logoutEvent = event;
    }

    /**
     * 設定購買事件
     */
    public void setOnBuyEvent(OnBuyEvent event)
    {
        buyEvent = event;
    }
    /**
     * 檢查儲值狀態事件
     */
    public void setOnCheckPurchaseEvent(OnCheckPurchaseEvent event)
    {
        checkPurchaseEvent = event;
    }

    public void setOnGetServerListEvent(OnGetServerListEvent event)
    {
        serverListEvent = event;
    }
    /**
     * 游戏幣查詢事件
     */
    public void setOnPaymentCurrencyEventEvent(OnPaymentCurrencyEvent event)
    {
        paymentCurrencyEvent = event;
    }




    /**
     * Every call adds one filter to the same resultReceiver object, all on the current activity.
     * unregisterReceiver later removes them from that activity in one call.
     */
    public final void registerReceivers()
    {

        registerResultReceiver(new IntentFilter(fbLoginSuccessAction) );
        registerResultReceiver(new IntentFilter(fbLoginCanceledAction) );
        registerResultReceiver(new IntentFilter(fbLoginErrorAction) );
        registerResultReceiver(new IntentFilter(fbLoginSuccessAction) );
        registerResultReceiver(new IntentFilter(sdkLoginSuccessAction) );
        registerResultReceiver(new IntentFilter(sdkLoginErrorAction) );
        registerResultReceiver(new IntentFilter(getFbAppIdAction) );

        registerResultReceiver(new IntentFilter(sdkPaymentResultAction) );

        registerResultReceiver(new IntentFilter(sdkVersionCheckAction) );

        registerResultReceiver(new IntentFilter(sdkLogoutAction) );

        registerResultReceiver(new IntentFilter(sdkCheckPurchasedAction) );

        registerResultReceiver(new IntentFilter(sdkPaymentCurrencyAction) );
    }

    /**
     * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it. Older versions have no such flag and use the two-argument form.
     */
    private void registerResultReceiver(IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            activity.registerReceiver(resultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else
        {
            activity.registerReceiver(resultReceiver, filter);
        }
    }

    /**
     * SDK建構
     */
    public dordetorCoreKit(Activity activity, String gameid)
    {
        // The activity provides the preferences, the receiver registration and every startActivity
        // and startService call. It must stay valid for as long as this object is used.
        this.activity = activity;

        // the text before the first "_" is the game id, the text after it the pay tag
        String[] parts = gameid.split("_", 2);
        // With "G1_TAG_X", parts is {"G1", "TAG_X"}: the limit of 2 keeps any later underscores
        // inside the pay tag. An id with no "_" gives a single entry, and the pay tag is then left
        // unset.
        gameId = parts[0];

        preferences = this.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        preferences.edit().putString("GameID", gameId).apply();

        // Resets "hasMessage" to false on every construction.
        preferences.edit().putBoolean("hasMessage", false).apply();

        if( parts.length > 1 )
        {
            payTag = parts[1];
            preferences.edit().putString("PayTag", payTag).apply();
        }


        sdk_version();

        // Registration uses this.activity, so unregisterReceiver must run while the same activity
        // is still set.
        registerReceivers();


        // AppsFlyer is started with the Application object, and IMEI and Android ID collection are
        // turned off right after the start.
        AppsFlyerLib.getInstance().start(this.activity.getApplication());
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleSignIn.getClient(this.activity, gso);

    }

    /**
     * 網頁首頁
     */
    public void sdk_newspage()
    {
        Intent intent = new Intent(activity, NewsPage.class);
        intent.putExtra("GAME_ID", gameId);

        activity.startActivity(intent);
    }
    public void sdk_order()
    {
        Intent intent = new Intent(activity, OrderRecords.class);
        intent.putExtra("GAME_ID", gameId);

        activity.startActivity(intent);
    }

    public void sdk_account()
    {
        Intent intent = new Intent(activity, AccountManager.class);

        activity.startActivity(intent);
    }

    /**
     * 選擇登入方式頁面
     */
    public void sdk_login()
    {
        // serverId and chaName stay null until setServerID and setChaname are called, so the
        // extras are null before then. This overload sends an empty style, and the overload below
        // sends the caller's style.
        Intent intent = new Intent(activity, sdk_login.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("style", "");

        activity.startActivity(intent);
    }

    public void sdk_login(String style)
    {
        Intent intent = new Intent(activity, sdk_login.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("style", style);

        activity.startActivity(intent);
    }


    public void sdk_fanpage()
    {

        // Test or live host is chosen from testMode, and gameId is appended to the path. The reply
        // is handled asynchronously in handleFanpageResponse.
        if(testMode == true){requestUrl = "https://mmm-ts.sdkhost.example/auth_sdk/FansUrl/";}
        else{requestUrl = "https://mmm.sdkhost.example/auth_sdk/FansUrl/";}

        Ion.with(activity.getApplicationContext())
                .load("POST",requestUrl + gameId)
                .asString().setCallback((e, result) -> handleFanpageResponse(e, result));
    }


    public void sdk_getPaymentCurrency(String query_id)
    {
        // Runs as a service rather than an activity. resultReceiver routes
        // sdkPaymentCurrencyAction broadcasts to paymentCurrencyEvent.
        Intent intent = new Intent(activity, PaymentCurrency.class);
        intent.putExtra("QUERY_ID", query_id);
        activity.startService(intent);

    }

    public void getServerList()
    {
        // The URL is host + gameId + "/" + Guid. With gameId "G1" and Guid "abc", the path ends in
        // ServerList/G1/abc. The callback does not examine the exception and passes the raw reply
        // straight to serverListEvent.
        String Guid = getGuid();
        if(testMode == true){requestUrl = "https://mpay-ts.sdkhost.example/fac_service/ServerList/";}
        else{requestUrl = "https://mpay.sdkhost.example/fac_service/ServerList/";}
        String serverListUrl = requestUrl+gameId+"/"+Guid;
        Ion.with(activity.getApplicationContext())
                .load("POST",serverListUrl  )
                .asString().setCallback((e, result) -> serverListEvent.onCompleted(result));
    }


    /**
     * 儲值頁面
     */
    public void sdk_buy()
    {
        // Started for a result with request code 1, so the host activity's onActivityResult sees
        // code 1. sdk_buy_m does the same and adds CardPayID.
        Intent intent = new Intent();
        intent.setClass(activity, dordetorPayment.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("PayTag", payTag);
        activity.startActivityForResult(intent, 1);
    }

    public void sdk_buy_m(String CardPayID)
    {
        Intent intent = new Intent();
        intent.setClass(activity, dordetorPayment.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("PayTag", payTag);
        intent.putExtra("CardPayID",CardPayID );
        activity.startActivityForResult(intent, 1);
    }

    /**
     * The item_id overload opens IngamePayment with a plain startActivity, so no request code
     * comes back to the host.
     */
    public void sdk_buy(String item_id)
    {
        Intent intent = new Intent();
        intent.setClass(activity, IngamePayment.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("PayTag", payTag);
        intent.putExtra("item_id", item_id);

        activity.startActivity(intent);
    }

    public void sdk_service()
    {
        Intent intent = new Intent(activity, sdk_service.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);

        activity.startActivity(intent);
    }

    /**
     * Reads "LoginType" again from preferences. It returns 0 when the value is unset, the value
     * itself for 3, 4, 6, 7 or 10, and -1 for anything else; a stored 5 gives -1.
     */
    public int sdk_getLoginType()
    {
        preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);

        if(preferences.getInt("LoginType", 0) != 0)
        {
            if(preferences.getInt("LoginType", 0) == 3)
            {
                return 3;
            }else if(preferences.getInt("LoginType", 0) == 4)
            {
                return 4;
            }else if(preferences.getInt("LoginType", 0) == 6)
            {
                return 6;
            }else if(preferences.getInt("LoginType", 0) == 7)
            {
                return 7;
            }else if(preferences.getInt("LoginType", 0) == 10)
            {
                return 10;
            }else
            {
                return -1;
            }
        }else
        {
            return 0;
        }
    }


    /**
     * Runs as a service. resultReceiver routes sdkCheckPurchasedAction broadcasts to
     * checkPurchaseEvent.
     */
    public void sdk_checkPurchased()
    {
        Intent intent = new Intent(activity, CheckPurchase.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("PayTag", payTag);
        activity.startService(intent);
    }


    public String sdk_version()
    {
        // Called from the constructor and after logout, so "Version" in preferences always matches
        // ver once either has run.
        preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        preferences.edit().putString("Version", ver).apply();

        return ver;
    }


    /**
     * 開啟活動/獎勵頁面
     */
    public void sdk_reward()
    {
        Intent intent = new Intent(activity, RewardPage.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);


        activity.startActivity(intent);
    }

    /**
     * 送出遊戲log
     */
    @Deprecated
    public void doGameLog()
    {
        // Seconds since the epoch, and part of the signed string.
        long timecall = System.currentTimeMillis() / 1000L;

        String guid = getGuid();
        String appkey = "YOUR_APP_KEY";
        // The string to sign is guid, gameId, serverId, time and app key joined without
        // separators, then MD5-hashed.
        String sign = guid + gameId + serverId + timecall + appkey;

        try
        {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(sign.getBytes());

            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte value : digest)
            {
                // Each digest byte becomes two uppercase hex digits, and the result is lowercased
                // below. The 16-byte digest becomes 32 lowercase characters.
                sb.append(String.format("%02X", value));
            }

            sign = sb.toString().toLowerCase();
        }
        catch (Exception e)
        {
            sign  = "";
        }

        if(testMode == true){requestUrl = "https://mmm-ts.sdkhost.example/auth_sdk/game_loginlog/";}
        else{requestUrl = "https://mmm.sdkhost.example/auth_sdk/game_loginlog/";}

        Ion.with(activity.getApplicationContext())
                .load("POST", requestUrl)
                .setBodyParameter("Guid", guid)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("ServerID", serverId)
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback((e, result) -> { });
    }


    /**
     * Chooses the preference key from "LoginType": 4 reads "Guid", 7 reads "Guid_7", 10 reads
     * "Guid_10", and every other value, including 0, 3 and 6, reads "Guid_0". It returns "" when
     * the key is absent.
     */
    public final String getGuid()
    {
        String ret = "";
        SharedPreferences prf = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);

        int loginType = prf.getInt("LoginType", 0);

        if(loginType == 4)
        {
            ret = prf.getString("Guid", "");
        }
        else if(loginType == 7)
        {
            ret = prf.getString("Guid_7", "");
        }
        else if(loginType == 10)
        {
            ret = prf.getString("Guid_10", "");
        }
        else
        {
            ret = prf.getString("Guid_0", "");
        }

        return ret;
    }

    public void setServerID(String ID)
    {
        // Kept both in the field, which the intent extras use, and in preferences under
        // "server_id". setChaname does the same under "chaname".
        serverId = ID;
        preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        preferences.edit().putString("server_id", ID).apply();
    }

    public void setChaname(String value)
    {
        chaName = value;
        preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        preferences.edit().putString("chaname", value).apply();
    }
    public void setAFevent(Activity activity,String value1, String value2)
    {
        // Sends an AppsFlyer event named value1, with one parameter that maps value1 to value2.
        HashMap<String, Object> Value = new HashMap<>();
        Value.put(value1, value2);

        AppsFlyerLib.getInstance().logEvent(activity, value1, Value);

    }

    public void sdk_versioncheck()
    {
        PackageInfo packageInfo;

        try
        {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            packageInfo = null;
        }

        // appVersionCode must be set before the request, because handleVersionResponse compares
        // the server's number against it.
        appVersionCode = packageInfo.versionCode;

        if(testMode == true){requestUrl = "https://mmm-ts.sdkhost.example/api_service/Get_GameNo/Android/";}
        else{requestUrl = "https://mmm.sdkhost.example/api_service/Get_GameNo/Android/";}

        Ion.with(activity.getApplicationContext())
                .load("POST", requestUrl + gameId)
                .asString().setCallback((e, result) -> handleVersionResponse(e, result));


    }

    /**
     * The dialog cannot be cancelled, so only OK closes it. OK leads to onVersionDialogClosed,
     * which finishes the activity on every path, so showing this dialog always ends the activity.
     */
    public final void showVersionDialog(final String version)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle("版本檢查");
        builder.setMessage(version);
        builder.setCancelable(false);

        builder.setNeutralButton("OK", (dialog, which) -> onVersionDialogClosed(dialog, which));

        builder.show();
    }



    public void shareLinktoFB(String url)
    {

        ShareDialog shareDialog = new ShareDialog(activity);

        // Nothing is shown when the share dialog cannot handle link content.
        if (ShareDialog.canShow(ShareLinkContent.class))
        {
            ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(url))
                    .build();

            shareDialog.show(linkContent);
        }

    }


    /**
     * Logs the standard level-achieved app event, with the level in "fb_level".
     */
    public void trackFBLevel(String level)
    {
        AppEventsLogger logger = AppEventsLogger.newLogger(this.activity);
        Bundle params = new Bundle();
        params.putString("fb_level", level);
        logger.logEvent("fb_mobile_level_achieved", params);
    }

    public void unregisterReceiver()
    {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it makes a second call, or a call before registration, do nothing.
        try
        {
            if(activity != null )
            {
                activity.unregisterReceiver(resultReceiver);
            }
        }
        catch(IllegalArgumentException iae)
        {
        }
    }


    public void shareImagetoFB(String path)
    {
        // The file at path is decoded to a bitmap and shared as a single-photo post.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        new ShareDialog(activity).show(content);


    }
    private void onVersionDialogClosed(DialogInterface dialog, int which)
    {
        // latestVersion is set only when the server answered auth 1. In that case the store page
        // is opened through the market scheme, and the web store URL is used when no app handles
        // that scheme. After an error reply latestVersion keeps its earlier value, null on a first
        // check, and the activity is only finished.
        if(latestVersion != null) {
            String pName = activity.getPackageName();

            try {

                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pName)));

            } catch (ActivityNotFoundException anfe) {

                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pName)));

            }

            // finishAndRemoveTask exists from Lollipop on and also drops the task from recents;
            // older versions only finish the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.finishAndRemoveTask();
            } else {
                activity.finish();
            }
        }else
            activity.finish();
    }
    private void handleFanpageResponse(Exception e, String result)
    {
        try
        {
            // "auth" is read as a string and then parsed to an int. A parse failure, a missing
            // field or a null reply jumps to the catch block and shows the generic toast.
            JSONObject json = new JSONObject(result);
            String authCode = json.getString("auth");
            int auth = Integer.valueOf(authCode).intValue();
            if(auth == 1)
            {
                url = json.getString("desc");

                PackageManager pm=activity.getPackageManager();
                Uri uri;

                // open the page in the Facebook app when it is installed
                try{
                    pm.getPackageInfo("com.facebook.katana", 0);
                    uri = Uri.parse("fb://facewebmodal/f?href="+url);
                }catch(PackageManager.NameNotFoundException exception) {
                    uri = Uri.parse(url);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);



            }else{

                // For any auth other than 1, "desc" holds the message shown to the user.
                String errDesc = json.getString("desc");
                Toast.makeText(activity, errDesc, Toast.LENGTH_LONG).show();

            }

        }
        catch(Exception ex)
        {
            Toast.makeText(activity, "粉絲團讀取失敗，請稍後再試", Toast.LENGTH_LONG).show();
        }
    }

    private void handleVersionResponse(Exception e, String result)
    {
        try
        {
            JSONObject json = new JSONObject(result);
            String authCode = json.getString("auth");
            int auth = Integer.valueOf(authCode).intValue();
            String text= null;

            if(auth == 1)
            {

                // desc is the latest version number as text. With desc "12" and appVersionCode 11
                // the update dialog is shown; with "11" or lower the check passes.
                latestVersion = json.getString("desc");

                if(latestVersion == null)
                {
                    text = "版本檢查失敗";
                    showVersionDialog(text);
                }else
                {
                    if(Integer.valueOf(latestVersion).intValue() > appVersionCode)
                    {
                        text = "目前版本需要更新，將至Google Play下載更新版";
                        showVersionDialog(text);
                    }else
                    {
                        // Success is reported as a broadcast with the sdkVersionCheckAction
                        // action, which resultReceiver passes to versionEvent as "Version Check
                        // OK".
                        Intent intent = new Intent();
                        intent.putExtra("RESULT", "Version Check OK");
                        intent.setAction(sdkVersionCheckAction);
                        activity.sendBroadcast(intent);
                    }
                }


            }else{

                // The server's description is shown with a fixed suffix. latestVersion is not
                // changed, so closing the dialog follows the path decided by any earlier value.
                String errDesc = json.getString("desc");
                text = errDesc +"，還請至粉絲團私訊中心進行諮詢，謝謝。";
                showVersionDialog(text);

            }

        }
        catch (Exception ex)
        {
        }

    }

    /**
     * closeEasyTouchView calls this through easyTouchView.closeListener; it does nothing here.
     */
    @Override
    public void OnCloseService(boolean isClose) {

    }
    public void showEasyTouchView()
    {
        // Only changes visibility. rootView must still exist, and after closeEasyTouchView
        // easyTouchView is null, so the call does nothing.
        if(easyTouchView!=null)
            easyTouchView.rootView.setVisibility(View.VISIBLE);
    }
    public void createEasyTouchView()
    {
        // Builds the view only once; later calls do nothing until closeEasyTouchView clears the
        // field.
        if (easyTouchView == null)
        {
            easyTouchView = new EasyTouchView(activity,this);
            easyTouchView.initView();
            easyTouchView.buildSettingView();
        }
    }
    public void closeEasyTouchView()
    {
        if (easyTouchView != null)
        {
            // Pending hide messages are removed first, so none fires against the view after it is
            // gone.
            if(easyTouchView.hideHandler!=null)
                easyTouchView.hideHandler.removeCallbacksAndMessages(null);

            if(easyTouchView.rootView!=null)
            {
                try
                {
                    // Removal failures are ignored, and rootView is cleared only when removal
                    // succeeds.
                    easyTouchView.windowManager.removeViewImmediate(easyTouchView.rootView);
                    easyTouchView.rootView=null;

                }
                catch (Exception ex)
                {
                }

            }
            // The listener is notified and the timer stopped before the reference is dropped, so a
            // later createEasyTouchView builds a fresh view.
            easyTouchView.closeListener.OnCloseService(true);
            easyTouchView.stopTimer();
            easyTouchView=null;
        }
    }
    public void hideEasyTouchView()
    {
        if(easyTouchView!=null)
            easyTouchView.rootView.setVisibility(View.GONE);
    }
}
