/*
 * Opens a full-screen page with a loading dialog and posts the player's uid, the game id, the
 * server id, a seconds timestamp and an MD5 signature over them to the reward-serial endpoint. The
 * reply goes to a RewardCallback that holds this activity, and the page exposes serialNumberInput
 * and showResult for that callback to use. showResult opens a MessageDialog with this page as its
 * listener, and onDismiss closes that same dialog.
 */
package com.dordetor.softstarsdk;

import app.floatview.LoadingDialog;
import app.floatview.MessageDialog;
import app.floatview.RewardCallback;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.koushikdutta.ion.Ion;

/**
 * The reward centre: asks the server for this player's serial number on this game server and shows it
 * (RewardCallback fills it in).
 */
public class RewardPage extends Activity implements MessageDialog.DialogListener {
    /**
     * Shown before the request starts; CoreKitTest expects it to be hidden by the time the result
     * dialog appears.
     */
    public LoadingDialog loadingDialog;
    public EditText serialNumberInput;
    public MessageDialog messageDialog;
    /**
     * Read once when the page is created; picks the test host or the live host for the request
     * below.
     */
    public boolean useTestServer = AnalyticsApplication.isTestServer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreen.show(this, "rewardpage");

        serialNumberInput = findViewById(getResources().getIdentifier("serialNumber", "id", getPackageName()));
        Button closeButton = findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName()));
        closeButton.setOnClickListener(v -> finish());

        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();

        String gameId = getIntent().getStringExtra("GAME_ID");
        String serverId = getIntent().getStringExtra("server_id");
        SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int type = preferences.getInt("LoginType", 0);
        // The stored login type picks the uid key: 4 reads Uid, 7 reads Uid_7, 10 reads Uid_10,
        // and any other value (including the default 0) reads Uid_0. A missing key gives an empty
        // uid.
        String uid = preferences.getString(type == 4 ? "Uid" : (type == 7 ? "Uid_7" : (type == 10 ? "Uid_10" : "Uid_0")), "");

        // Unix seconds, read once, so the signature and the timecall parameter always carry the
        // same value.
        long timecall = System.currentTimeMillis() / 1000L;
        // The MD5 hex of uid, a fixed key string, game id, timestamp and server id, joined in that
        // order. Changing this order changes the signature.
        String sign = IngamePayment.md5Hex(uid + "SIGN_KEY_PLACEHOLDER" + gameId + timecall + serverId);
        String url = useTestServer ?
                "https://mmm-ts.sdkhost.example/auth_sdk/reward_serial/" :
                "https://mmm.sdkhost.example/auth_sdk/reward_serial/";

        // Asynchronous: onCreate returns at once and the loading dialog stays up until
        // RewardCallback handles the reply.
        Ion.with(this)
                .load("POST", url)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("ServerID", serverId)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback(new RewardCallback(this));
    }

    public void showResult(String title, String message) {
        messageDialog = new MessageDialog(this, title, message);
        messageDialog.listener = this;
        messageDialog.show();
    }

    /**
     * Called by the MessageDialog through its listener; it dismisses the dialog that showResult
     * opened last.
     */
    @Override
    public void onDismiss() {
        messageDialog.dismiss();
    }
}
