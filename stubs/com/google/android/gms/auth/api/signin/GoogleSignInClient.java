// Stand-in for the Play services GoogleSignInClient: hands out the Intent of the sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    /** The sign-in screen belongs to the service; the app starts it for a result. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignInStandIn.ACTION_SIGN_IN);
    }
}
