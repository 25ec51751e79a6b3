/*
 * Runs the SDK login screen. Depending on stored flags it shows either a first-run policy
 * agreement page or the login buttons: instant account, Facebook, Google, phone, and
 * account/password recovery. Each login path ends in sendLoginRequest, which signs a POST to the
 * auth server. The asynchronous reply goes to handleLoginResponse, which stores per-login-type
 * account data in the "Preference" shared preferences, logs analytics, and then either opens
 * InstantLogin or broadcasts LOGIN_SUCCESS_ACTION and finishes. The same preferences ("SDK_LOGIN",
 * "LoginType" and the suffixed account keys) drive onResume's automatic re-login, so the keys
 * written and the keys read must stay in step.
 */
package com.dordetor.softstarsdk;

import app.floatview.FacebookLoginCallback;
import app.floatview.MessageDialog;
import app.floatview.PolicyDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageDialog.DialogListener so that each dialog shown through showMessageDialog
 * reports dismissal back to onDismiss.
 */
public class sdk_login extends Activity implements MessageDialog.DialogListener {
    public Button sdkLoginButton;
    public Button recoverButton;
    public Button loginButton;
    public Button userButton;
    public Button privacyButton;
    public Button fbLoginButton;
    public Button phoneLoginButton;
    public Button googleLoginButton;
    public EditText accountField;
    public EditText passwordField;
    public CheckBox agreeCheckBox;

    public FirebaseAnalytics analytics;
    public GoogleSignInClient googleSignInClient;
    public CallbackManager callbackManager = null;
    public SharedPreferences preferences;
    public MessageDialog messageDialog;
    public PolicyDialog userRegulationsDialog;
    public PolicyDialog privacyDialog;
    /**
     * Read once when the activity is created; it decides which auth host sendLoginRequest posts
     * to.
     */
    public boolean useTestServer = AnalyticsApplication.isTestServer();
    public String authUrl;
    public String gameId;

    /**
     * guid is set on each successful login and may carry a "G." prefix. apkNo and sdkNo are filled
     * in onCreate and sent with every login request.
     */
    public String guid, apkNo, sdkNo;
    /**
     * Read from preferences in onCreate, each defaulting to true. firstRunFB and firstRunGoogle
     * choose between opening InstantLogin and broadcasting success for type 4 and type 10 logins.
     */
    public boolean firstRun, firstRunFB, firstRunGoogle;
    /**
     * Kept from onCreate so that onBackPressed and a successful request-code-1 result can restart
     * this screen with the same extras.
     */
    public Intent launchIntent;
    /**
     * Receivers must register for these exact action strings. Each ends with
     * AnalyticsApplication.actionSuffix, so their values depend on that setting.
     */
    public static final String LOGIN_SUCCESS_ACTION = "com.dordetorSDK.SDK_LOGIN_SUCCESS_" + AnalyticsApplication.actionSuffix;
    public static final String LOGIN_ERROR_ACTION = "com.dordetorSDK.SDK_LOGIN_ERROR_" + AnalyticsApplication.actionSuffix;

    public TextView contractTextView;
    public TextView privacyTextView;
    /**
     * These hold string resource ids looked up by name at runtime in showPolicies. getIdentifier
     * returns 0 when the name does not exist.
     */
    public int contractStringId;
    public int privacyStringId;
    public int userRegulationsStringId;
    public ScrollView leftScrollView;
    public ScrollView rightScrollView;

    /**
     * Builds and sends one login POST. id, receiptOrPassword and email vary by login type: the
     * instant path sends an empty id and password, the refresh path sends the stored AccID and
     * Token, and Google sends the account id and email. The request is asynchronous and the method
     * returns at once. Its caller is expected to have disabled the buttons already, and
     * handleLoginResponse re-enables them on failure.
     */
    public final void sendLoginRequest(String id, int loginType, String receiptOrPassword, String email) {

        int sentLoginType = loginType;
        // For type 7, whenever the stored AccID_7 lookup is non-null, the server is told type 3.
        // The response handler still receives the original 7, so the data is saved under the _7
        // keys.
        if (loginType == 7 && this.preferences.getString("AccID_7", "") != null) {
            sentLoginType = 3;
        }

        // timecall is in whole seconds since the epoch. It is sent and also signed, so both must
        // use this same value.
        long timecall = System.currentTimeMillis() / 1000;
        String signKey = "YOUR_SIGN_KEY";
        String manufacturer = android.os.Build.MANUFACTURER;
        String mod = android.os.Build.MODEL;
        // Avoids repeating the maker name. For example, manufacturer "maker" with model "Z9" gives
        // "Maker Z9", while model "maker Z9" gives "Maker Z9" because the model alone is
        // capitalized.
        String modString = (mod.startsWith(manufacturer)) ? capitalize(mod) : capitalize(manufacturer) + " " + mod;
        String phoneModel = URLEncoder.encode(modString);
        String phoneId = URLEncoder.encode("");
        String osVersion = android.os.Build.VERSION.RELEASE;
        // The password is URL-encoded before signing. The sign therefore covers the encoded form,
        // which is also what is sent as "Pwd".
        String passwordEncoded = URLEncoder.encode(receiptOrPassword);
        // The sign uses the requested login type, not the one sent as "LoginType"
        String signSource = id + passwordEncoded + timecall + gameId + signKey + loginType;
        String sign = "";
        try {
            // Produces an MD5 digest of the sign source as lowercase hex. "%02X" always yields two
            // digits per byte, so byte 0x0A becomes "0A" and then "0a", and 16 bytes give 32
            // characters. If this fails, the request still goes out with an empty sign.
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(signSource.getBytes());
            byte byteData[] = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte byteDatum : byteData) {
                sb.append(String.format("%02X", byteDatum));
            }
            sign = sb.toString().toLowerCase();
        } catch (Exception e) {
            sign = "";
        }

        authUrl = (useTestServer) ? "https://login-test.example/auth_login/auth_game/" : "https://login.example/auth_login/auth_game/";
        // The AppsFlyer id and the stored media source and campaign are attached for attribution.
        // The fallbacks "null_source" and "null_campaign" are sent when nothing has been stored.
        String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(this);

        SharedPreferences sharedPreferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        String mediasource = sharedPreferences.getString("mediasource", "null_source");
        String campaign = sharedPreferences.getString("campaign", "null_campaign");

        // Ion sends the body as form parameters with a 15-second timeout. The callback passes the
        // requested loginType, not sentLoginType, so saving and routing follow what the caller
        // asked for.
        Ion.with(this)
                .load("POST", authUrl)
                .setTimeout(15000)
                .setBodyParameter("LoginType", String.valueOf(sentLoginType))
                .setBodyParameter("AccID", id)
                .setBodyParameter("SdkNo", sdkNo)
                .setBodyParameter("ApkNo", apkNo)
                .setBodyParameter("Pwd", passwordEncoded)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("Email", email)
                .setBodyParameter("sign", sign)
                .setBodyParameter("PhoneID", phoneId)
                .setBodyParameter("PhoneModel", phoneModel)
                .setBodyParameter("OsVersion", osVersion)
                .setBodyParameter("Platform", "1")
                .setBodyParameter("AppsflyerId", uid)
                .setBodyParameter("AppsflyerMediaSource", mediasource)
                .setBodyParameter("AppsflyerCampaign", campaign)
                .asString()
                .setCallback((e, result) -> handleLoginResponse(loginType, e, result));
    }

    /**
     * Receives results from three sign-in flows. The Facebook CallbackManager gets every result,
     * but only after a Facebook login has created it. Request code 1 with RESULT_OK restarts the
     * launch intent. Request code 30678 is the Google sign-in started by the Google button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // callbackManager stays null until the Facebook button is pressed, so without this check
        // other results would cause a null dereference.
        if (this.callbackManager!=null)
            this.callbackManager.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            startActivity(this.launchIntent);
        }

        if (requestCode == 30678) {
            // getResult throws ApiException when the user cancels or sign-in fails. The catch
            // re-enables the buttons that the Google click disabled.
            Task<GoogleSignInAccount> signInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = signInAccountTask.getResult(ApiException.class);
                sendLoginRequest(account.getId(), 10, "",account.getEmail()); // Google Sign In was successful, authenticate with Your backend server.
            } catch (ApiException e) {
                enableButtons();
                showMessageDialog("Google登入", "登入錯誤" + e.getMessage());
                // Google Sign In failed, update UI appropriately
            }
        }
    }

    /**
     * Each call replaces messageDialog, so onDismiss only ever dismisses the most recent dialog.
     */
    public final void showMessageDialog(String title, String content) {
        messageDialog = new MessageDialog(this, title, content);
        messageDialog.listener = this;
        messageDialog.show();
    }

    // 平台登入
    private void handleLoginResponse(final int loginType, Exception e, String result) {
        // Every failure ends in one of the catch blocks below, which re-enable the buttons and
        // show a message. Malformed JSON or a missing key goes to the JSONException branch. A
        // non-numeric "auth" value throws NumberFormatException and gets the generic message.
        try {
            // a timeout or failed connection comes as the error, with no result
            if (e != null) throw e;
            JSONObject response = new JSONObject(result);
            // Only auth equal to 1 counts as success; any other number takes the error branch and
            // shows the server's "desc" text.
            if (Integer.valueOf(response.getString("auth")) == 1) {
                final JSONObject data = response.getJSONObject("desc");

                // This is the same "Preference" store as this.preferences. It is fetched again
                // here, and the local variable shadows the field for the rest of the block.
                final SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
                preferences.edit().putInt("LoginType", loginType).apply();
                final String partnerID = data.getString("PartnerID");
                preferences.edit().putString("PartnerID", partnerID).apply();

                // SocialLoginStatus arrives as a JSON string nested inside desc, so it is parsed a
                // second time. Only its "4" entry is read here.
                String statusJSON = data.getString("SocialLoginStatus");

                JSONObject jsonObject = new JSONObject(statusJSON);
                String PlaynowLogin = jsonObject.getString("4");
                // PartnerName is read before this response overwrites it further down, so the test
                // uses the partner from the previous login.
                if (PlaynowLogin.equals("0") && (preferences.getString("PartnerName", "")).equals("FaceBook") && loginType == 3) {
                    preferences.edit().putBoolean("SDK_LOGIN", false).apply();
                }
                // Each login logs one partner-specific AppsFlyer event and one "login_total"
                // event. Unknown partners get an event named "login_" plus the PartnerID as
                // received.
                HashMap<String, Object> eventValue = new HashMap<>();
                if (partnerID.equals("FaceBook")) {
                    eventValue.put("login_facebook", "login_facebook");
                    AppsFlyerLib.getInstance().logEvent(this, "login_facebook", eventValue);

                } else if (partnerID.equals("MobilePhone")) {
                    eventValue.put("login_mobile", "login_mobile");
                    AppsFlyerLib.getInstance().logEvent(this, "login_mobile", eventValue);

                } else if (partnerID.equals("Dordetor")) {
                    eventValue.put("login_playnow", "login_playnow");
                    AppsFlyerLib.getInstance().logEvent(this, "login_playnow", eventValue);

                } else {
                    eventValue.put("login_" + partnerID, "login_" + partnerID);
                    AppsFlyerLib.getInstance().logEvent(this, "login_" + partnerID, eventValue);

                }

                HashMap<String, Object> eventValue2 = new HashMap<>();
                eventValue2.put("login_total", "login_total");
                AppsFlyerLib.getInstance().logEvent(this, "login_total", eventValue2);

                AppsFlyerLib.getInstance().setCustomerUserId(data.getString("Uid"));

                // For the listed game ids the server Guid is used as is; every other game gets a
                // "G." prefix. For example, Guid "123" with gameId "ABC" becomes "G.123".
                if (gameId.equals("NBS") || gameId.equals("NAC") || gameId.equals("NAD") || gameId.equals("LAD") || gameId.equals("NAN")|| gameId.equals("NBM")|| gameId.equals("NBH")|| gameId.equals("NBP") || gameId.equals("TST"))
                    guid = data.getString("Guid");
                else
                    guid = "G." + data.getString("Guid");


                // Type 4 results are stored under unsuffixed keys (AccID, Token and so on).
                // onResume reads these keys back when the stored LoginType is 4.
                if (loginType == 4) {
                    preferences.edit().putString("Guid", guid).apply();
                    preferences.edit().putString("Uid", data.getString("Uid")).apply();
                    preferences.edit().putString("AccID", data.getString("AccID")).apply();
                    preferences.edit().putString("SGAccID", data.getString("SGAccID")).apply();
                    preferences.edit().putString("RecoveryID", data.getString("RecoveryID")).apply();
                    preferences.edit().putString("Token", data.getString("Token")).apply();
                    preferences.edit().putString("ProjectID", data.getString("ProjectID")).apply();
                    preferences.edit().putString("CreateDate", data.getString("CreateDate")).apply();
                    preferences.edit().putString("LastLogin", data.getString("LastLogin")).apply();
                    preferences.edit().putString("AccWSGFlag",data.getString("AccWSGFlag")).apply();
                    preferences.edit().putBoolean("SDK_LOGIN", true).apply();
                    preferences.edit().putInt("LoginType", loginType).apply();
                }

                // Types 0, 3 and 6 all share the _0 keys. onSdkLoginClick and onResume use Uid_0,
                // AccID_0 and Token_0 to decide between a new instant account and a type 3
                // refresh.
                if (loginType == 0 || loginType == 3 || loginType == 6) {
                    preferences.edit().putString("Uid_0", data.getString("Uid")).apply();
                    preferences.edit().putString("Guid_0", guid).apply();
                    preferences.edit().putString("AccID_0", data.getString("AccID")).apply();
                    preferences.edit().putString("SGAccID_0", data.getString("SGAccID")).apply();
                    preferences.edit().putString("RecoveryID_0", data.getString("RecoveryID")).apply();
                    preferences.edit().putString("Token_0", data.getString("Token")).apply();
                    preferences.edit().putString("ProjectID_0", data.getString("ProjectID")).apply();
                    preferences.edit().putString("CreateDate_0", data.getString("CreateDate")).apply();
                    preferences.edit().putString("LastLogin_0", data.getString("LastLogin")).apply();
                    // AccWSGFlag is written without a suffix in every branch, so it always
                    // reflects the most recent login of any type.
                    preferences.edit().putString("AccWSGFlag",data.getString("AccWSGFlag")).apply();
                }

                // The _7 keys are what onResume replays for LoginType 7. The _10 keys below are
                // stored, but onResume signs in again through Google's last account instead.
                if (loginType == 7) {
                    preferences.edit().putString("Uid_7", data.getString("Uid")).apply();
                    preferences.edit().putString("Guid_7", guid).apply();
                    preferences.edit().putString("AccID_7", data.getString("AccID")).apply();
                    preferences.edit().putString("SGAccID_7", data.getString("SGAccID")).apply();
                    preferences.edit().putString("RecoveryID_7", data.getString("RecoveryID")).apply();
                    preferences.edit().putString("Token_7", data.getString("Token")).apply();
                    preferences.edit().putString("ProjectID_7", data.getString("ProjectID")).apply();
                    preferences.edit().putString("CreateDate_7", data.getString("CreateDate")).apply();
                    preferences.edit().putString("LastLogin_7", data.getString("LastLogin")).apply();
                    preferences.edit().putString("AccWSGFlag",data.getString("AccWSGFlag")).apply();

                }
                if (loginType == 10) {
                    preferences.edit().putString("Uid_10", data.getString("Uid")).apply();
                    preferences.edit().putString("Guid_10", guid).apply();
                    preferences.edit().putString("AccID_10", data.getString("AccID")).apply();
                    preferences.edit().putString("SGAccID_10", data.getString("SGAccID")).apply();
                    preferences.edit().putString("RecoveryID_10", data.getString("RecoveryID")).apply();
                    preferences.edit().putString("Token_10", data.getString("Token")).apply();
                    preferences.edit().putString("ProjectID_10", data.getString("ProjectID")).apply();
                    preferences.edit().putString("CreateDate_10", data.getString("CreateDate")).apply();
                    preferences.edit().putString("LastLogin_10", data.getString("LastLogin")).apply();
                    preferences.edit().putString("AccWSGFlag",data.getString("AccWSGFlag")).apply();
                }
                // Firebase gets the Uid as its user id. The "method" parameter maps known partners
                // to fixed names and passes any other PartnerID through unchanged.
                this.analytics.setUserId(data.getString("Uid"));
                Bundle bundle = new Bundle();
                if (partnerID.equals("FaceBook")) {
                    bundle.putString("method", "FaceBook");
                }
                else if (partnerID.equals("MobilePhone")) {
                    bundle.putString("method", "PhoneLogin");
                }
                else if (partnerID.equals("Dordetor")) {
                    bundle.putString("method", "InstantLogin");
                }
                else {
                    bundle.putString("method", partnerID);
                }
                this.analytics.logEvent("login", bundle);

                // An absent or empty PartnerName is stored as "0". The same rule applies to
                // Float_Award_Hami below. The other Float_ keys use getString and throw if
                // missing.
                if ("".equals(data.optString("PartnerName")))
                    preferences.edit().putString("PartnerName", "0").apply();
                else
                    preferences.edit().putString("PartnerName", data.getString("PartnerName")).apply();

                preferences.edit().putString("Float_Acc", data.getString("Float_Acc")).apply();
                preferences.edit().putString("Float_Order", data.getString("Float_Order")).apply();
                preferences.edit().putString("Float_Service", data.getString("Float_Service")).apply();
                preferences.edit().putString("Float_Fans", data.getString("Float_Fans")).apply();
                preferences.edit().putString("Float_News", data.getString("Float_News")).apply();
                preferences.edit().putString("Float_Award", data.getString("Float_Award")).apply();
                if ("".equals(data.optString("Float_Award_Hami")))
                    preferences.edit().putString("Float_Award_Hami", "0").apply();
                else
                    preferences.edit().putString("Float_Award_Hami", data.getString("Float_Award_Hami")).apply();

                // SDK_LOGIN true together with LoginType is what makes onResume log in
                // automatically the next time this screen resumes.
                preferences.edit().putBoolean("SDK_LOGIN", true).apply();
                preferences.edit().putInt("LoginType", loginType).apply();

                // Type 0 (new instant account), first-run type 4 and first-run type 10 open
                // InstantLogin with the full credentials. Types 3, 6 and 7, and non-first-run 4
                // and 10, only broadcast Guid and Token on LOGIN_SUCCESS_ACTION.
                if (loginType == 0) {
                    Intent intent = new Intent();
                    intent.putExtra("Uid", data.getString("Uid"));
                    intent.putExtra("RecoveryID", data.getString("RecoveryID"));
                    intent.putExtra("Guid", guid);
                    intent.putExtra("Token", data.getString("Token"));
                    intent.setClass(this, InstantLogin.class);
                    startActivity(intent);
                } else if (loginType == 4) {
                    if (this.firstRunFB) {
                        Intent intent = new Intent();
                        intent.putExtra("Uid", data.getString("Uid"));
                        intent.putExtra("RecoveryID", data.getString("RecoveryID"));
                        intent.putExtra("Guid", guid);
                        intent.putExtra("Token", data.getString("Token"));
                        intent.setClass(this, InstantLogin.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("Guid", guid);
                        intent.putExtra("Token", data.getString("Token"));
                        intent.setAction(LOGIN_SUCCESS_ACTION);
                        sendBroadcast(intent);
                    }
                } else if (loginType == 3 || loginType == 7 || loginType == 6) {
                    Intent intent = new Intent();
                    intent.putExtra("Guid", guid);
                    intent.putExtra("Token", data.getString("Token"));
                    intent.setAction(LOGIN_SUCCESS_ACTION);
                    sendBroadcast(intent);
                } else {
                    if (loginType == 10) {
                        if (this.firstRunGoogle) {
                            Intent intent = new Intent();
                            intent.putExtra("Uid", data.getString("Uid"));
                            intent.putExtra("RecoveryID", data.getString("RecoveryID"));
                            intent.putExtra("Guid", guid);
                            intent.putExtra("Token", data.getString("Token"));
                            intent.setClass(this, InstantLogin.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("Guid", guid);
                            intent.putExtra("Token", data.getString("Token"));
                            intent.setAction(LOGIN_SUCCESS_ACTION);
                            sendBroadcast(intent);
                        }
                    } else {
                        // Other login types keep this screen open
                        return;
                    }
                }

                // Reached by every routed type. Types without a branch return earlier, so their
                // account data is not stored and the screen stays open.
                finish();
            }
            else
            {
                // Clearing SDK_LOGIN stops onResume from retrying the failed credentials on its
                // own.
                enableButtons();
                SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
                preferences.edit().putBoolean("SDK_LOGIN", false).apply();

                // On failure desc is a plain message string, not the object used on success. It is
                // both broadcast on LOGIN_ERROR_ACTION and shown to the user.
                String data = response.getString("desc");

                Intent intent = new Intent();
                intent.putExtra("desc", data);
                intent.setAction(LOGIN_ERROR_ACTION);
                sendBroadcast(intent);


                showMessageDialog("平台登入", data);
            }
        } catch (JSONException ee) {
            showMessageDialog("平台登入", "資料庫讀取資料錯誤");
            enableButtons();
        } catch (Exception ee) {
            enableButtons();
            if (ee instanceof TimeoutException) {
                showMessageDialog("平台登入", "連線逾時，請確認您的網路狀態再重新嘗試");
            } else if (ee instanceof ConnectException) {
                showMessageDialog("平台登入", "連線失敗，請確認您的網路狀態再重新嘗試");
            } else {
                showMessageDialog("平台登入", "平台登入錯誤");
            }
        }
    }

    /**
     * Starts a Facebook login with the public_profile and email permissions. A new CallbackManager
     * is created on each click and kept in the field so that onActivityResult can forward the
     * result to it.
     */
    public class FacebookLoginListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager loginManager = LoginManager.getInstance();

            SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
            // Clearing SDK_LOGIN before leaving for the Facebook screen stops onResume from
            // starting a second login when this activity comes back.
            preferences.edit().putBoolean("SDK_LOGIN", false).apply();

            loginManager.registerCallback(callbackManager, new FacebookLoginCallback(sdk_login.this));
            loginManager.logInWithReadPermissions(sdk_login.this,
                    Arrays.asList("public_profile", "email"));

            disableButtons();
        }
    }

    /**
     * Accepts passwords of 6 to 16 characters, inclusive. For example, a 5-character password
     * shows the toast, while a 16-character one sends a type 6 request with the account field as
     * the id.
     */
    private void onLoginClick(View v) {
        if(passwordField.getText().length() >= 6 && passwordField.getText().length() <= 16)
        {
            sendLoginRequest(accountField.getText().toString(), 6, passwordField.getText().toString(), "");
        }
        else
        {
            Toast.makeText(sdk_login.this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Keeps the continue button enabled exactly while the agreement box is checked.
     */
    private void onAgreeChanged(CompoundButton buttonView, boolean isChecked) {
        this.loginButton.setEnabled(agreeCheckBox.isChecked());
    }

    /**
     * With no stored Uid_0, it requests a brand-new instant account (type 0, empty id and
     * password). Otherwise it refreshes the saved one as type 3, sending Token_0 in the password
     * slot.
     */
    private void onSdkLoginClick(View v) {
        SharedPreferences preferences = this.preferences;

        if (preferences.getString("Uid_0", "").isEmpty())
            sendLoginRequest("", 0, "", "");
        else
            sendLoginRequest(preferences.getString("AccID_0", ""), 3, preferences.getString("Token_0", ""), "");

        disableButtons();

    }

    /**
     * Replaces the current layout with the account/password form. The login buttons bound in
     * onCreate are no longer on screen afterwards.
     */
    private void onRecoverClick(View v) {
        showAccountLogin();
    }

    /**
     * Passes gameId on to PhoneLogin and closes this screen, so the phone flow continues from
     * there.
     */
    private void onPhoneLoginClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("GameID", gameId);
        intent.setClass(this, PhoneLogin.class);
        startActivity(intent);
        finish();
    }

    private void onUserRegulationClick(View v) {
        userRegulationsDialog.show();
    }

    private void onPrivacyClick(View v) {
        privacyDialog.show();
    }

    /**
     * Checks the box again, since the button can still be tapped before the listener has run. It
     * then records firstRun false and restarts this activity, so onCreate takes the normal login
     * path.
     */
    private void onContinueClick(View v) {
        if (this.agreeCheckBox.isChecked()) {
            preferences.edit().putBoolean("firstRun", false).apply();
            finish();
            startActivity(getIntent());
        } else {
            Toast.makeText(this, "請同意以上條款後進行登入", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Upper-cases only the first character. For example, "maker" becomes "Maker", "Maker" stays as
     * it is, and null or empty input gives "".
     */
    public final String capitalize(String s) {
        if(s == null || s.length() == 0)
            return "";

        char first = s.charAt(0);
        if(Character.isUpperCase(first))
            return s;
        else
            return Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Called by MessageDialog through the listener set in showMessageDialog.
     */
    @Override
    public void onDismiss() {
        this.messageDialog.dismiss();
    }

    public void onLoginAborted() {
        enableButtons();
    }

    /**
     * Enables the five login buttons together. onResume's auto-login check treats four of them
     * being enabled as meaning that no request is in flight.
     */
    public final void enableButtons() {
        this.fbLoginButton.setEnabled(true);
        this.sdkLoginButton.setEnabled(true);
        this.recoverButton.setEnabled(true);
        this.phoneLoginButton.setEnabled(true);
        this.googleLoginButton.setEnabled(true);
    }

    /**
     * Called before each request or external sign-in so that a second tap cannot start a parallel
     * login.
     */
    public final void disableButtons() {
        this.fbLoginButton.setEnabled(false);
        this.sdkLoginButton.setEnabled(false);
        this.recoverButton.setEnabled(false);
        this.phoneLoginButton.setEnabled(false);
        this.googleLoginButton.setEnabled(false);
    }

    /**
     * Resource ids are looked up by name because this SDK resolves its layouts from the host app's
     * package at runtime. A missing name yields 0, and setContentView then fails.
     */
    public final void showAccountLogin() {
        final int IDAccountLayout = getResources().getIdentifier("accountlogin", "layout", getPackageName());
        final int IDTypeAccount = getResources().getIdentifier("typeAccount", "id", getPackageName());
        final int IDTypePwd = getResources().getIdentifier("typePwd", "id", getPackageName());
        final int IDAccountLoginButton = getResources().getIdentifier("findaccountlogin", "id", getPackageName());

        setContentView(IDAccountLayout);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);

        this.accountField = findViewById(IDTypeAccount);
        this.passwordField = findViewById(IDTypePwd);
        Button accountLoginButton = findViewById(IDAccountLoginButton);

        // The account form's button leads to onLoginClick, which validates the password length
        // before sending type 6.
        accountLoginButton.setOnClickListener(v -> onLoginClick(v));
    }

    /**
     * Fixes the font scale at 1.0 and sets scaledDensity to equal density, so the policy text
     * keeps its layout size whatever the user's font setting is.
     */
    public final void showPolicies() {
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = 1.0f;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

        final int IDPoliciesLayout = getResources().getIdentifier("policies", "layout", getPackageName());
        final int IDAgreeCheckBox = getResources().getIdentifier("agree", "id", getPackageName());
        final int IDContent = getResources().getIdentifier("memberrule", "id", getPackageName());
        final int IDLogin = getResources().getIdentifier("login", "id", getPackageName());
        final int IDScrollViewLeft = getResources().getIdentifier("scrollViewLeft", "id", getPackageName());
        final int IDScrollViewRight = getResources().getIdentifier("scrollViewRight", "id", getPackageName());
        final int IDContractTextView = getResources().getIdentifier("showcontract", "id", getPackageName());
        final int IDPrivacyTextView = getResources().getIdentifier("showprivacy", "id", getPackageName());
        final int IDVerticalLayout = getResources().getIdentifier("linear_vertical", "id", getPackageName());
        final int IDHorizontalLayout = getResources().getIdentifier("linear_horizontal", "id", getPackageName());
        final int IDUserRegulationsButton = getResources().getIdentifier("button_user", "id", getPackageName());
        final int IDPrivacyButton = getResources().getIdentifier("button_privacy", "id", getPackageName());

        setContentView(IDPoliciesLayout);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);

        LinearLayout verticalLayout = findViewById(IDVerticalLayout);
        LinearLayout horizontalLayout = findViewById(IDHorizontalLayout);

        userButton = findViewById(IDUserRegulationsButton);
        privacyButton = findViewById(IDPrivacyButton);
        privacyStringId = getResources().getIdentifier("privacy", "string", getPackageName());
        userRegulationsStringId = getResources().getIdentifier("user_regulations", "string", getPackageName());
        // The two PolicyDialogs are built up front with the user-regulations and privacy strings,
        // and then only shown by the two policy buttons.
        userRegulationsDialog = new PolicyDialog(this, 1, getString(userRegulationsStringId));
        userRegulationsDialog.setCanceledOnTouchOutside(false);
        privacyDialog = new PolicyDialog(this, 2, getString(privacyStringId));
        privacyDialog.setCanceledOnTouchOutside(false);

        agreeCheckBox = findViewById(IDAgreeCheckBox);
        loginButton = findViewById(IDLogin);

        contractStringId = getResources().getIdentifier("contract", "string", getPackageName());
        privacyStringId = getResources().getIdentifier("privacy", "string", getPackageName());
        contractTextView = findViewById(IDContractTextView);
        privacyTextView = findViewById(IDPrivacyTextView);
        leftScrollView = findViewById(IDScrollViewLeft);
        rightScrollView = findViewById(IDScrollViewRight);

        // Both texts start scrolled to the top, so reading begins at the start of each policy.
        contractTextView.setText(contractStringId);
        privacyTextView.setText(privacyStringId);
        leftScrollView.scrollTo(0, 0);
        rightScrollView.scrollTo(0, 0);

        userButton.setOnClickListener(v -> onUserRegulationClick(v));
        privacyButton.setOnClickListener(v -> onPrivacyClick(v));
        agreeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onAgreeChanged(buttonView, isChecked));
        loginButton.setOnClickListener(v -> onContinueClick(v));
    }

    /**
     * Leaving with back does not close the flow. It restarts this screen with the intent it was
     * first opened with.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(this.launchIntent);

    }

    /**
     * Sets up a full-screen, immersive window. On first run it shows only the policy page and
     * returns early. Otherwise it binds the login buttons, works out gameId, and computes sdkNo
     * and apkNo for later requests.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        this.launchIntent = getIntent();
        // requestWindowFeature must run before any setContentView call, including the one inside
        // showPolicies, or the system throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        AppEventsLogger.newLogger(this);
        //Firebase init
        this.analytics = FirebaseAnalytics.getInstance(this);

        this.preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        this.firstRun = this.preferences.getBoolean("firstRun", true);
        this.firstRunFB = this.preferences.getBoolean("firstRunFB", true);
        this.firstRunGoogle = this.preferences.getBoolean("firstRunGoogle", true);
        // Writing SDK_LOGIN false here also keeps onResume's condition from reaching the button
        // fields, which the policy layout never binds.
        if (this.firstRun) {
            preferences.edit().putBoolean("SDK_LOGIN", false).apply();
            showPolicies();
            return;
        }

        final int IDLoginLayout = getResources().getIdentifier("login", "layout", getPackageName());
        final int IDFacebookLoginButton = getResources().getIdentifier("btnFBLogin", "id", getPackageName());
        final int IDSdkLoginButton = getResources().getIdentifier("btnSDKLogin", "id", getPackageName());
        final int IDGoogleLoginButton = getResources().getIdentifier("btnGoogleLogin", "id", getPackageName());
        final int IDPhoneLoginButton = getResources().getIdentifier("btnPhoneLogin", "id", getPackageName());
        final int IDVersion = getResources().getIdentifier("version", "id", getPackageName());
        final int IDRecoverButton = getResources().getIdentifier("btnRecover", "id", getPackageName());

        setContentView(IDLoginLayout);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);

        // Bind View
        this.fbLoginButton = findViewById(IDFacebookLoginButton);
        this.sdkLoginButton = findViewById(IDSdkLoginButton);
        this.phoneLoginButton = findViewById(IDPhoneLoginButton);

        this.recoverButton = findViewById(IDRecoverButton);
        this.googleLoginButton = findViewById(IDGoogleLoginButton);

        // An extra "GAME_ID" takes priority. Without any extras, the stored "GameID" is used, with
        // "" as the fallback.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            gameId = bundle.getString("GAME_ID");
        }
        else {
            gameId = this.preferences.getString("GameID", "");
        }

        // For gameId "NBD" only the Google and recover buttons stay visible.
        if (gameId.equals("NBD")) {
            fbLoginButton.setVisibility(View.GONE);
            sdkLoginButton.setVisibility(View.GONE);
            phoneLoginButton.setVisibility(View.GONE);
        }

        this.fbLoginButton.setOnClickListener(new FacebookLoginListener());
        // Requests email in addition to the default sign-in, so that onActivityResult can send
        // account.getEmail() with type 10. The 30678 request code here must match the one checked
        // there.
        this.googleLoginButton.setOnClickListener(new View.OnClickListener() {    //Google Click
            @Override
            public void onClick(View v) {
                // Configure Google Sign In
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();
                    googleSignInClient = GoogleSignIn.getClient(sdk_login.this, gso);
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, 30678);
                disableButtons();
            }
        });

        this.sdkLoginButton.setOnClickListener(v -> onSdkLoginClick(v));
        this.recoverButton.setOnClickListener(v -> onRecoverClick(v));
        this.phoneLoginButton.setOnClickListener(v -> onPhoneLoginClick(v));

        String version = this.preferences.getString("Version", "");
        // The stored Version must contain ':' before its first '_'. For example, "v:1.2_x" gives
        // "v:1.2", then "1.2", and finally sdkNo "G_1.2". Without ':' the [1] index throws and
        // onCreate fails.
        this.sdkNo = "G_" + version.split("_")[0].split(":")[1];
        PackageManager packageManager = getPackageManager();
        int versionCode = 0;
        try {
            // If the package lookup fails, versionCode stays 0 and apkNo becomes "G_0". Otherwise
            // versionCode 42 gives "G_42".
            versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.apkNo = "G_" + versionCode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Auto-login runs only when a previous login set SDK_LOGIN and the buttons are still
        // enabled. Disabled buttons mean a request or external sign-in is already under way, so no
        // second one is sent.
        final SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);

        if (preferences.getBoolean("SDK_LOGIN", false) && fbLoginButton.isEnabled() && sdkLoginButton.isEnabled() && recoverButton.isEnabled() && phoneLoginButton.isEnabled()) {
            disableButtons();
            // Types 0, 3 and 6 all refresh through the _0 keys. Type 4 replays the unsuffixed
            // AccID and Token as type 3. Type 7 replays the _7 keys as type 7.
            if ((preferences.getInt("LoginType", 0) == 0 ) || (preferences.getInt("LoginType", 0) == 3 ) || (preferences.getInt("LoginType", 0) == 6 )) {
                if ((preferences.getString("Uid_0", "")).isEmpty())
                    sendLoginRequest("", 0, "", "");
                else
                    sendLoginRequest(preferences.getString("AccID_0", ""), 3, preferences.getString("Token_0", ""),"");
            } else
            if (preferences.getInt("LoginType", 0) == 4) {
                sendLoginRequest(preferences.getString("AccID", ""), 3, preferences.getString("Token", ""),"");
            } else
            if (preferences.getInt("LoginType", 0) == 7) {
                sendLoginRequest(preferences.getString("AccID_7", ""), 7, preferences.getString("Token_7", ""),"");
            } else
            if(preferences.getInt("LoginType", 0) == 10) {
                // Uses Google's cached account without showing any UI. If there is none, no
                // request is sent and the buttons remain disabled.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                if (account != null)
                    sendLoginRequest(account.getId(), 10, "",account.getEmail()); // Google Sign In was successful, authenticate with Your backend server.
            } else
                enableButtons();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

}
