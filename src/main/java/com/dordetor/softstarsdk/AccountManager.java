/*
 * Reads the signed-in account from the "Preference" store and shows its uid, with three ways out:
 * a password change started for a result, a logout, or a plain close. Both logout paths, direct or
 * after a password change, hand RESULT_CANCELED and an intent with LogOut=Success back to whoever
 * started this screen.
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
 * The player's account: shows the account id, changes the password or logs out.
 */
public class AccountManager extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreen.show(this, "accountmanager");

        SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int type = preferences.getInt("LoginType", 0);
        // The uid key depends on LoginType: 4 reads Uid, 7 reads Uid_7, 10 reads Uid_10, and any
        // other value, including the missing-key default 0, reads Uid_0. If no uid is stored, the
        // text is empty.
        String uid = preferences.getString(type == 4 ? "Uid" : (type == 7 ? "Uid_7" : (type == 10 ? "Uid_10" : "Uid_0")), "");

        TextView accountText = findViewById(getResources().getIdentifier("accountUid", "id", getPackageName()));
        Button changePwdButton = findViewById(getResources().getIdentifier("changePwdBtn", "id", getPackageName()));
        Button logoutButton = findViewById(getResources().getIdentifier("logoutBtn", "id", getPackageName()));
        Button closeButton = findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName()));

        accountText.setText(uid);
        // Request code 1 is never checked on return; onActivityResult looks only at the LogOut
        // extra.
        changePwdButton.setOnClickListener(v -> startActivityForResult(new Intent(this, ChangePwd.class), 1));
        logoutButton.setOnClickListener(v -> logout());
        closeButton.setOnClickListener(v -> finish());
    }

    private void logout() {
        // clear drops every key, LoginType and all uids included. commit writes synchronously, so
        // the store is already empty when the broadcast goes out.
        getSharedPreferences("Preference", Context.MODE_PRIVATE).edit().clear().commit();
        Intent intent = new Intent();
        intent.putExtra("LogOut", "Success");
        intent.setAction(ChangePwd.logoutAction);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // A logout returns RESULT_CANCELED, not RESULT_OK; the caller tells it apart from a plain
        // close by the LogOut extra on the same intent.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    // ChangePwd logs the account out after a password change: this screen then closes too.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && "Success".equals(data.getStringExtra("LogOut"))) {
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }
}
