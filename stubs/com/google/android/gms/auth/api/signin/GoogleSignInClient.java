// Stand-in for Google Sign-In's GoogleSignInClient (the real library is unavailable here): a local sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) { this.context = context; }

    // The intent already holds what the sign-in screen returns when the user accepts.
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "player_1")
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, "Player 1");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? Tasks.forResult(account)
                : Tasks.forException(new ApiException(CommonStatusCodes.SIGN_IN_REQUIRED));
    }
}
