// Stand-in for Google Sign-In's GoogleSignInOptions (the real library is unavailable here): every scope is granted, so options carry nothing.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {}

    public static final class Builder {
        public Builder(GoogleSignInOptions options) {}

        public Builder requestScopes(Scope... scopes) { return this; }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(); }
    }
}
