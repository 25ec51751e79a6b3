// Stand-in for the Facebook SDK's LoginManager. Login starts the outside Facebook login screen for
// a result; the result handed back through the CallbackManager becomes onSuccess (RESULT_OK, the
// token becomes current), onError (an error extra) or onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookStandIn;

import java.util.ArrayList;
import java.util.Collection;

public final class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (data != null && data.hasExtra(FacebookStandIn.EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(FacebookStandIn.EXTRA_ERROR)));
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                AccessToken token = new AccessToken(data.getStringExtra(FacebookStandIn.EXTRA_ID),
                        data.getStringExtra(FacebookStandIn.EXTRA_NAME), data.getStringExtra(FacebookStandIn.EXTRA_EMAIL));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Always starts an activity for this action, where the Facebook SDK picks among the
        // Facebook app, a browser tab or its own screen.
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
