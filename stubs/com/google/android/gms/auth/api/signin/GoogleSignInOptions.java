// Stand-in for the Play services GoogleSignInOptions: what a sign-in asks for. The stand-in's
// result always carries the id and e-mail, so the options only need to exist.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {
        }

        /**
         * Ignored here; in Play services, without it getEmail() returns null.
         */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
