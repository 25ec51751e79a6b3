// Test controls of the Google Sign-In stand-in (not part of the real library): the result data
// the service's sign-in screen hands back to the app. A cancelled sign-in hands back no data.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class GoogleSignInStandIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ID = "standin.google.id";
    static final String EXTRA_EMAIL = "standin.google.email";
    static final String EXTRA_STATUS = "standin.google.status";

    private GoogleSignInStandIn() {
    }

    public static Intent accountResult(String id, String email) {
        return new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_EMAIL, email);
    }

    public static Intent errorResult(int statusCode) {
        return new Intent().putExtra(EXTRA_STATUS, statusCode);
    }
}
