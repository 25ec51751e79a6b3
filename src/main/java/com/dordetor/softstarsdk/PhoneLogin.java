/*
 * Checks a phone number and password locally, then posts them as a type-7 login in a signed
 * request. On success it writes the returned AccID and Token under the _7 keys, sets LoginType to
 * 7 and SDK_LOGIN to true, and goes back to sdk_login. Success, the close button and back all
 * start sdk_login with GAME_ID and finish, and no result is ever set. The login button stays
 * disabled while a request is in flight.
 */
package com.dordetor.softstarsdk;

import app.floatview.MessageDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Phone number login. A successful login stores the phone account and goes back to sdk_login, whose
 * onResume logs in again by the stored type and reports the login like the other ways in.
 */
public class PhoneLogin extends Activity implements MessageDialog.DialogListener {
    public EditText phoneInput;
    public EditText passwordInput;
    public Button loginButton;
    public MessageDialog messageDialog;
    public String gameId;
    public boolean useTestServer = AnalyticsApplication.isTestServer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullScreen.show(this, "phonelogin");

        // The extra is read here as GameID but passed on to sdk_login as GAME_ID.
        gameId = getIntent().getStringExtra("GameID");

        phoneInput = findViewById(getResources().getIdentifier("phoneNumber", "id", getPackageName()));
        passwordInput = findViewById(getResources().getIdentifier("phonePwd", "id", getPackageName()));
        loginButton = findViewById(getResources().getIdentifier("phoneLoginBtn", "id", getPackageName()));
        Button closeButton = findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName()));

        loginButton.setOnClickListener(v -> onLoginClick());
        closeButton.setOnClickListener(v -> onBackPressed());
    }

    private void onLoginClick() {
        // Only the phone is trimmed; the password is taken exactly as typed, spaces included.
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (phone.isEmpty()) {
            Toast.makeText(this, "請輸入手機號碼", Toast.LENGTH_LONG).show();
            return;
        }
        // Length is counted in UTF-16 chars, and 6 to 16 passes. Both "12345" and a 17-char
        // password are rejected before any request.
        if (password.length() < 6 || password.length() > 16) {
            Toast.makeText(this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
            return;
        }
        // Stays disabled until handleLoginResponse runs, so further taps cannot send a second
        // request in the meantime.
        loginButton.setEnabled(false);

        long timecall = System.currentTimeMillis() / 1000;
        // The encoded form, not the typed password, goes into the sign and is what is sent as Pwd.
        // For example, "a b" becomes "a+b".
        String passwordEncoded = URLEncoder.encode(password);
        // The hash input is phone, encoded password, timecall, gameId, a fixed string and the
        // login type 7, joined with no separator. For example, phone 555, password abcdef and
        // timecall 1000 start the input as "555abcdef1000", followed by gameId, the fixed string
        // and "7".
        String sign = IngamePayment.md5Hex(phone + passwordEncoded + timecall + gameId + "YOUR_SIGN_KEY" + 7);
        String url = useTestServer ? "https://login-test.example/auth_login/auth_game/" : "https://login.example/auth_login/auth_game/";

        Ion.with(this)
                .load("POST", url)
                .setTimeout(15000)
                .setBodyParameter("LoginType", "7")
                .setBodyParameter("AccID", phone)
                .setBodyParameter("Pwd", passwordEncoded)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("sign", sign)
                .setBodyParameter("Platform", "1")
                .asString()
                .setCallback((e, result) -> handleLoginResponse(result));
    }

    private void handleLoginResponse(String result) {
        // Re-enabled before any parsing, so every outcome, a parse failure included, lets the
        // player try again.
        loginButton.setEnabled(true);
        try {
            JSONObject response = new JSONObject(result);
            if (Integer.parseInt(response.getString("auth")) == 1) {
                JSONObject data = response.getJSONObject("desc");
                SharedPreferences preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
                // apply writes to disk in the background, but the new values are readable in
                // memory at once, so the sdk_login started next already sees LoginType 7.
                preferences.edit()
                        .putString("AccID_7", data.getString("AccID"))
                        .putString("Token_7", data.getString("Token"))
                        .putInt("LoginType", 7)
                        .putBoolean("SDK_LOGIN", true)
                        .apply();
                backToLogin();
            } else {
                showMessageDialog("手機登入", response.getString("desc"));
            }
        } catch (Exception ex) {
            showMessageDialog("手機登入", "連線失敗，請確認您的網路狀態再重新嘗試");
        }
    }

    private void backToLogin() {
        // sdk_login is started explicitly and this screen then finishes, the same way for success,
        // the close button and back.
        Intent intent = new Intent(this, sdk_login.class);
        intent.putExtra("GAME_ID", gameId);
        startActivity(intent);
        finish();
    }

    public final void showMessageDialog(String title, String message) {
        messageDialog = new MessageDialog(this, title, message);
        messageDialog.listener = this;
        messageDialog.show();
    }

    @Override
    public void onDismiss() {
        // Only the dialog closes; the screen stays open for another try.
        messageDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Back does more than finish: it restarts sdk_login the same way a completed login does.
        backToLogin();
    }
}
