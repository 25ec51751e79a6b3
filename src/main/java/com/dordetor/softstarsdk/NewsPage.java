/*
 * Opens one of two pages for the GAME_ID extra. The news page loads straight from a fixed path.
 * The fan-page address is first fetched by a POST, whose JSON answer gives either the address or a
 * message. The host comes from the test-server switch, copied when the activity is constructed.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

/**
 * The game's news page, or with "fansflag" the game's fan page, in a WebView.
 */
public class NewsPage extends Activity {
    public WebView webView;
    public boolean useTestServer = AnalyticsApplication.isTestServer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreen.show(this, "newspage");

        webView = findViewById(getResources().getIdentifier("newsWebView", "id", getPackageName()));
        Button closeButton = findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName()));
        closeButton.setOnClickListener(v -> finish());
        // JavaScript is on, and with a plain WebViewClient set, links followed in the page load
        // inside this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        String gameId = getIntent().getStringExtra("GAME_ID");
        String host = useTestServer ? "https://mmm-ts.sdkhost.example" : "https://mmm.sdkhost.example";
        // Only the extra's presence counts; its value is never read.
        if (getIntent().hasExtra("fansflag")) {
            Ion.with(this)
                    .load("POST", host + "/auth_sdk/FansUrl/" + gameId)
                    .asString()
                    .setCallback((e, result) -> handleFanpageResponse(result));
        } else {
            webView.loadUrl(host + "/news/" + gameId);
        }
    }

    private void handleFanpageResponse(String result) {
        try {
            JSONObject json = new JSONObject(result);
            // auth arrives as a string and is parsed. "1" loads desc as a URL, any other number
            // shows desc as a toast, and text that is not a number throws into the catch.
            if (Integer.parseInt(json.getString("auth")) == 1) {
                webView.loadUrl(json.getString("desc"));
            } else {
                Toast.makeText(this, json.getString("desc"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Toast.makeText(this, "連線失敗，請確認您的網路狀態再重新嘗試", Toast.LENGTH_LONG).show();
        }
    }
}
