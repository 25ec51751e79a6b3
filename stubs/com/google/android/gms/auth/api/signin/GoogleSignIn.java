// Stand-in for the Play services GoogleSignIn entry point. The account of a successful sign-in is
// kept in the SharedPreferences of the context the client was made with.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    private static final String PREFS = "standin.google.signin";
    private static final int SIGN_IN_CANCELLED = 12501;
    private static Context appContext;

    private GoogleSignIn() {
    }

    /**
     * The options are ignored here, where Play services uses them to decide the scopes and fields
     * the account carries.
     */
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient();
    }

    /** The signed-in account remembered for this app, or null. */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, prefs.getString("email", null));
    }

    /** Turns the sign-in screen's result data into a finished Task; no data means cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.hasExtra(GoogleSignInStandIn.EXTRA_ID)) {
            GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(GoogleSignInStandIn.EXTRA_ID),
                    data.getStringExtra(GoogleSignInStandIn.EXTRA_EMAIL));
            // The account is kept only if getClient ran before and left a context, where Play
            // services keeps the signed-in account without that.
            if (appContext != null) {
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString("id", account.getId()).putString("email", account.getEmail()).apply();
            }
            return new DoneTask<>(account, null);
        }
        int status = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(GoogleSignInStandIn.EXTRA_STATUS, SIGN_IN_CANCELLED);
        return new DoneTask<>(null, new ApiException(status));
    }

    private static final class DoneTask<T> extends Task<T> {
        private final T result;
        private final Exception failure;

        DoneTask(T result, Exception failure) {
            this.result = result;
            this.failure = failure;
        }

        @Override
        public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
            if (failure == null) {
                return result;
            }
            if (exceptionType.isInstance(failure)) {
                throw exceptionType.cast(failure);
            }
            throw new RuntimeException(failure);
        }
    }
}
