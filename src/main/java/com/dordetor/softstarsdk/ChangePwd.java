/*
 * Shows a full-screen form where the logged-in player sets a new password. The entries are checked
 * locally, then sent with Ion as a signed POST together with the current login's uid, account id
 * and token, all read from the "Preference" store. The server's reply is shown in a MessageDialog
 * whose listener is this activity. Because of that, what happens next is decided in onDismiss,
 * using the auth value that showAuthDialog saved. A successful change ends in a logout: the store
 * is wiped, a logoutAction broadcast is sent and the activity finishes. For some games a second
 * warning dialog comes first.
 */
package com.dordetor.softstarsdk;

import app.floatview.MessageDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;

import org.json.JSONObject;

public class ChangePwd extends Activity implements MessageDialog.DialogListener {
    public EditText newPwdInput;
    /**
     * Built with AnalyticsApplication.actionSuffix, so a receiver must register this exact
     * suffixed string to hear the logout.
     */
    public static final String logoutAction = "com.dordetorSDK.SDK_LOOUT_"+AnalyticsApplication.actionSuffix;
    public EditText confirmPwdInput;
    public Button changeButton;
    public String uid;
    public SharedPreferences prefs;
    public String gameId;
    public MessageDialog authDialog;
    public boolean useTestServer= AnalyticsApplication.isTestServer();
    public String url;
    public Button closeButton;
    /**
     * The auth field of the last parsed server reply; onDismiss logs out only when it is "1".
     */
    public String auth;
    /**
     * Set once the extra logout warning has been shown, so that dismissing the warning leads to
     * the logout instead of showing the warning again.
     */
    public boolean warned;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order has to stay.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        getWindow().setFlags ( WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN );
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // Resources are resolved by name at runtime, so the host package must define these exact
        // layout, id and drawable names; a missing one resolves to 0.
        setContentView(getResources().getIdentifier("changepwd", "layout", getPackageName()));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Touching outside the window does not close it; only the close button or the back key
        // does.
        this.setFinishOnTouchOutside (false);

        //帳號資訊
        int accIDId = getResources().getIdentifier("accountInfo", "id", getPackageName());
        //輸入新密碼textview
        int typeNewPwdId = getResources().getIdentifier("typePwd", "id", getPackageName());
        //再次輸入新密碼textview
        int typeConfirmPwdId = getResources().getIdentifier("typePwdconfirm", "id", getPackageName());
        //修改按鈕
        int changeBtnId = getResources().getIdentifier("changebtn", "id", getPackageName());
        //關閉按鈕
         int closeBtnId = getResources().getIdentifier("closeBtn", "id", getPackageName());

        //SharedPreferences
        prefs = this.getSharedPreferences("Preference",Context.MODE_PRIVATE);
        gameId=prefs.getString("GameID","");

        // The uid key depends on the stored login type: 4, 7 and 10 each have their own key, and
        // 0, 3 and 6 share Uid_0. Any other type leaves uid null, and the account label shows
        // nothing.
        if(prefs.getInt("LoginType",0)==4||prefs.getInt("LoginType",0)==7||prefs.getInt("LoginType",0)==10) {
              if(prefs.getInt("LoginType",0)==4)   uid =prefs.getString("Uid", "");
              else if(prefs.getInt("LoginType",0)==7)  uid =prefs.getString("Uid_7", "");
              else if(prefs.getInt("LoginType",0)==10)  uid =prefs.getString("Uid_10", "");
        }
        else if(prefs.getInt("LoginType",0)==0||prefs.getInt("LoginType",0)==3||prefs.getInt("LoginType",0)==6) { uid =prefs.getString("Uid_0", ""); }
        ((TextView)findViewById(accIDId)).setText(uid);
        // The button and both inputs are used below without null checks, so the layout must
        // provide them; only closeButton is optional.
        newPwdInput= findViewById(typeNewPwdId);
        confirmPwdInput= findViewById(typeConfirmPwdId);
        changeButton=findViewById(changeBtnId);
        closeButton= findViewById(closeBtnId);

        //點擊關閉，取消現在畫面
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCloseClick(view);
                }
            });
        }
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onChangeClick(view);
            }
        });
        newPwdInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                onNewPwdFocusChange(view, hasFocus);
            }
        });
        confirmPwdInput.setOnFocusChangeListener(new OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                onConfirmPwdFocusChange(view,hasFocus);
            }
        });
    }

    private void onCloseClick(View view) {
        onBackPressed();
    }
    /**
     * Gaining focus clears the icon. Leaving the field while it is empty puts the warning drawable
     * on its left side. onNewPwdFocusChange does the same for the other field.
     */
    private void onConfirmPwdFocusChange(View view, boolean hasFocus) {
        if (hasFocus){
            confirmPwdInput.setCompoundDrawables(null,null,null,null);
        }else if (!hasFocus){
            if(confirmPwdInput.getText().length()==0) {
                int warningResourceId = getResources().getIdentifier("passwordwarning", "drawable", getPackageName());
                confirmPwdInput.setCompoundDrawablesWithIntrinsicBounds(warningResourceId, 0, 0, 0);
            }
        }
    }

    private void onNewPwdFocusChange(View view, boolean hasFocus) {
        if (hasFocus){
            newPwdInput.setCompoundDrawables(null,null,null,null);
        }else if (!hasFocus){
            if(newPwdInput.getText().length()==0) {
                int warningResourceId = getResources().getIdentifier("passwordwarning", "drawable", getPackageName());
                newPwdInput.setCompoundDrawablesWithIntrinsicBounds(warningResourceId, 0, 0, 0);
            }
        }
    }

    private void onChangeClick(View view) {
        // The match check runs first, so two different entries get this message even when they are
        // also too short.
        if(!confirmPwdInput.getText().toString ().equals(newPwdInput.getText().toString ())){
            Toast.makeText(ChangePwd.this, "請確認密碼輸入正確", Toast.LENGTH_LONG).show();
            return;
        }
        // The bounds are inclusive: 6 and 12 characters pass, while 5 or 13 fail and no request is
        // sent.
        if(confirmPwdInput.getText().length()<6||newPwdInput.getText().length()<6||confirmPwdInput.getText().length()>12||newPwdInput.getText().length()>12) {
            Toast.makeText(ChangePwd.this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
            return;
        }
        //驗證資訊
        String AccID;

        String Token= null;
        // Time in whole seconds. The same value is sent as timecall and folded into the signature,
        // so both must come from this one reading.
        long timeCall = System.currentTimeMillis() / 1000;
        SharedPreferences prefs = this.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // Unlike onCreate, every login type other than 4, 7 or 10 falls back to the _0 keys here.
        if(prefs.getInt("LoginType",0)==4) {    AccID =prefs.getString("AccID", "");    }
        else if(prefs.getInt("LoginType",0)==7)   AccID =prefs.getString("AccID_7", "");
        else if(prefs.getInt("LoginType",0)==10)   AccID =prefs.getString("AccID_10", "");
        else    AccID =prefs.getString("AccID_0", "");

        String sign ="";
        if(prefs.getInt("LoginType",0)==4) Token=prefs.getString("Token", "");
        else if(prefs.getInt("LoginType",0)==7)    Token=prefs.getString("Token_7", "");
        else if(prefs.getInt("LoginType",0)==10)    Token=prefs.getString("Token_10", "");
        else   Token=prefs.getString("Token_0", "");
        // The encoded account id is the one that is both hashed and sent, so the signed text and
        // the body field match.
        AccID=URLEncoder.encode(AccID);
        try {
            // The signed text is accountId + uid + key + time + token, in that order. Its MD5
            // digest becomes 32 lower-case hex characters; if hashing throws, sign stays empty.
            String signSource=AccID+uid+"YOUR_CHANGE_PWD_SIGN_KEY"+String.valueOf(timeCall)+Token;
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("md5");
            md.update(signSource.getBytes());
            byte[] md5Bytes = md.digest();
            StringBuilder hexValue = new StringBuilder();
            for (int i = 0; i < md5Bytes.length; i++) {
                // %02X renders each byte as two digits, treating it as unsigned: byte -1 gives
                // "FF" and byte 10 gives "0A".
                hexValue.append(String.format("%02X", md5Bytes[i]));
            }
            sign = hexValue.toString().toLowerCase();
        } catch (Exception e) {

        }
        if(useTestServer)
            url="https://mmm-ts.game-portal.example/auth_sdk/change_Pwd/";
        else
            url="https://mmm.game-portal.example/auth_sdk/change_Pwd/";
        // The request is asynchronous. The game id is the last path segment, and the callback
        // passes the error and the body text to showAuthDialog.
        Ion.with(this)
                .load("POST", url+gameId+"/")
                .setBodyParameter("AccID", AccID)
                .setBodyParameter("Uid",uid)
                .setBodyParameter("Token",Token)
                .setBodyParameter("timecall", String.valueOf(timeCall))
                .setBodyParameter("sign", sign)
                .setBodyParameter("New_pwd", newPwdInput.getText().toString())
                .setBodyParameter("Re_pwd",confirmPwdInput.getText().toString())
                .asString()
                .setCallback((e, result) -> {
                    showAuthDialog(e,result);
                });
    }

    /**
     * MessageDialog calls this when either the result dialog or the logout warning closes; the
     * warned flag tells the two apart.
     */
    @Override
    public void onDismiss() {
        authDialog.dismiss();
        // a refused change keeps the player logged in
        if(!"1".equals(auth)) return;
        // For game id "NAF" with login type 0, 3 or 6, the first successful dismissal shows a
        // warning instead. Dismissing that warning returns here with warned set and reaches the
        // logout branch.
        if(!warned&&gameId.equals("NAF")&&(prefs.getInt("LoginType",0)==0||prefs.getInt("LoginType",0)==3||prefs.getInt("LoginType",0)==6)){
            warned=true;
            int id = getResources().getIdentifier("logoutwarning", "string", getPackageName());
            String warning=getString(id);
            authDialog= new MessageDialog(this,"登出遊戲帳號",warning);
            authDialog.listener = this;
            authDialog.show();
        }
        else{
            SharedPreferences prefs = getSharedPreferences("Preference",Context.MODE_PRIVATE);
            // commit writes synchronously, so the store is already empty when the broadcast goes
            // out.
            prefs.edit().clear().commit();
            final Intent intent = new Intent();
            intent.putExtra("LogOut", "Success");
            intent.setAction(logoutAction);
            sendBroadcast(intent);
            // The same intent is also returned as the result, so a caller that used
            // startActivityForResult sees LogOut=Success with RESULT_CANCELED.
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }
    /**
     * The error e is not inspected. A null or unparsable result, or one missing auth or desc, goes
     * to the toast and leaves auth unchanged.
     */
    private void showAuthDialog(Exception e, String result){
        try {
            JSONObject response = new JSONObject(result);
            auth = response.getString("auth");
            String ResultMessage = response.getString("desc");
            authDialog= new MessageDialog(ChangePwd.this,"修改密碼",ResultMessage);
            authDialog.listener = this;
            authDialog.show();
        } catch (Exception ex) {
            Toast.makeText(ChangePwd.this, "修改密碼失敗，請稍後再試", Toast.LENGTH_LONG).show();
        }
    }
}
