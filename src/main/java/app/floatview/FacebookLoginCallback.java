/*
 * Handles the outcome of a Facebook login for sdk_login. On success it fetches the user's id and
 * email through an asynchronous Graph "me" request, stores both in the "Preference" shared
 * preferences, and hands them to sdk_login as a login request. Cancellation, login errors and a
 * failed profile fetch all end the same way: sdkLogin is told the login was aborted and the
 * Facebook session is logged out, and errors also show a message dialog.
 */
package app.floatview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dordetor.softstarsdk.sdk_login;

import org.json.JSONObject;

public class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    public final sdk_login sdkLogin;

    public FacebookLoginCallback(sdk_login sdkLogin) {
        this.sdkLogin = sdkLogin;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The request runs asynchronously, so onSuccess returns before onGraphResponse has stored
        // anything or sent the login request.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), this::onGraphResponse);
        Bundle parameters = new Bundle();
        parameters.putString("fields","id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        sdkLogin.onLoginAborted();
        LoginManager.getInstance().logOut();
    }

    @Override
    public void onError(FacebookException exception) {
        sdkLogin.onLoginAborted();
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        String s = "錯誤:" + exception.getMessage();
        // A key-hash mismatch gets a fixed short message; every other error shows the exception
        // message after the "錯誤:" prefix.
        if (exception.getMessage() != null && exception.getMessage().contains("Invalid key hash")) {
            sdkLogin.showMessageDialog("Facebook登入", "錯誤: key hash 錯誤");
        } else {
            sdkLogin.showMessageDialog("Facebook登入", s);
        }
    }

    private void onGraphResponse(JSONObject object, GraphResponse response) {
        if (response.getError() == null) {
            // optString yields an empty string for a missing field, so a profile without an email
            // still proceeds with an empty email.
            String email = object.optString("email");
            String fbId = object.optString("id");
            SharedPreferences pref = sdkLogin.getSharedPreferences("Preference", Context.MODE_PRIVATE);
            pref.edit().putString("FBID", fbId).apply();
            pref.edit().putString("FBEmail", email).apply();
            // Passes the Facebook id and email, with the fixed code 4 and an empty third argument.
            sdkLogin.sendLoginRequest(fbId,4,"",email);
        } else {
            sdkLogin.onLoginAborted();
            LoginManager.getInstance().logOut();
            sdkLogin.showMessageDialog("Facebook登入", "錯誤: 無法取得Facebook帳號資料");
        }
    }
}
