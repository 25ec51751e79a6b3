/*
 * Shows the web payment page in a JavaScript-enabled WebView. Its URL carries the game id, server
 * id, character name, pay tag and the player's uid, plus a card pay id when one is given, each
 * URL-encoded. The close button and the back key both go through confirmLeave, whose positive
 * button hands control to PaymentCloseListener. finish always sets RESULT_OK before closing.
 */
package com.dordetor.softstarsdk;

import app.floatview.PaymentCloseListener;
import app.floatview.PaymentWebViewClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Button;

import java.net.URLEncoder;

/**
 * The web payment page in a WebView. Leaving asks first; the game gets RESULT_OK (request 1) and shows
 * its floating icon again.
 */
public class dordetorPayment extends Activity {
    public WebView webView;
    public boolean useTestServer = AnalyticsApplication.isTestServer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreen.show(this, "webpayment");

        webView = findViewById(getResources().getIdentifier("payWebView", "id", getPackageName()));
        Button closeButton = findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName()));
        closeButton.setOnClickListener(v -> confirmLeave());

        Bundle bundle = getIntent().getExtras();
        SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int type = preferences.getInt("LoginType", 0);
        // Same key choice as the other pages: login type 4 reads Uid, 7 reads Uid_7, 10 reads
        // Uid_10, and anything else reads Uid_0.
        String uid = preferences.getString(type == 4 ? "Uid" : (type == 7 ? "Uid_7" : (type == 10 ? "Uid_10" : "Uid_0")), "");

        // Each value is form-encoded, so a PayTag of "a b" is sent as a+b and an & inside a
        // character name cannot split the query.
        String url = (useTestServer ? "https://mpay-ts.payments.example" : "https://mpay.payments.example")
                + "/mobile_main/web_pay/?GameID=" + encode(bundle.getString("GAME_ID"))
                + "&ServerID=" + encode(bundle.getString("server_id"))
                + "&chaname=" + encode(bundle.getString("chaname"))
                + "&PayTag=" + encode(bundle.getString("PayTag"))
                + "&Uid=" + encode(uid);
        // CardPayID is added only when the extra exists, so without it the page receives no such
        // key at all.
        if (bundle.getString("CardPayID") != null) {
            url += "&CardPayID=" + encode(bundle.getString("CardPayID"));
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PaymentWebViewClient(this));
        webView.loadUrl(url);
    }

    // The kit passes its server id and character name as they are, null before the game sets them.
    private static String encode(String value) {
        // Null becomes an empty value while the key stays in the URL; for example, an unset server
        // gives ServerID= in the query.
        return value == null ? "" : URLEncoder.encode(value);
    }

    /**
     * The negative button has no listener, so cancelling only closes the dialog and the payment
     * page stays open.
     */
    private void confirmLeave() {
        new AlertDialog.Builder(this)
                .setMessage("確定要離開儲值頁面嗎？")
                .setPositiveButton("確定", new PaymentCloseListener(this))
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Back goes through the same confirmation instead of closing the page at once.
     */
    @Override
    public void onBackPressed() {
        confirmLeave();
    }

    /**
     * Every exit through finish reports RESULT_OK to the caller.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }
}
