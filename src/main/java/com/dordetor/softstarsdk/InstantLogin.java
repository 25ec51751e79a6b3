/*
 * Takes the account id, recovery code, guid and token from the starting intent's extras. The first
 * two only fill the screen. guid and token are kept in fields and sent in a LOGIN_SUCCESS_ACTION
 * broadcast limited to this app's package, after which the screen closes.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown after a first guest, Facebook or Google login: the player writes down the account id and the
 * recovery code, and confirming (or back) reports the login to the game.
 */
public class InstantLogin extends Activity {
    public String guid;
    public String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreen.show(this, "instantlogin");

        Bundle bundle = getIntent().getExtras();
        // The starting intent must carry extras; without any, bundle is null and this line throws.
        guid = bundle.getString("Guid");
        token = bundle.getString("Token");

        TextView uidText = findViewById(getResources().getIdentifier("instantUid", "id", getPackageName()));
        TextView recoveryText = findViewById(getResources().getIdentifier("instantRecoveryID", "id", getPackageName()));
        Button confirmButton = findViewById(getResources().getIdentifier("instantConfirm", "id", getPackageName()));

        uidText.setText(bundle.getString("Uid"));
        recoveryText.setText(bundle.getString("RecoveryID"));
        confirmButton.setOnClickListener(v -> reportLogin());
    }

    @Override
    public void onBackPressed() {
        reportLogin();
    }

    // The next Facebook/Google login of this device skips this screen.
    private void reportLogin() {
        SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        // Only types 4 and 10 have a first-run flag; any other type, such as 7, changes nothing
        // here.
        if (loginType == 4) {
            preferences.edit().putBoolean("firstRunFB", false).apply();
        } else if (loginType == 10) {
            preferences.edit().putBoolean("firstRunGoogle", false).apply();
        }

        // The broadcast carries only Guid and Token; the uid and recovery code shown on screen are
        // not sent.
        Intent intent = new Intent();
        intent.putExtra("Guid", guid);
        intent.putExtra("Token", token);
        intent.setAction(sdk_login.LOGIN_SUCCESS_ACTION);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        finish();
    }
}
