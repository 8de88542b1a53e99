// Stand-in for Google Sign-In's GoogleSignIn (the real library is unavailable here): the account is kept in the app's SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ACCOUNT_NAME = "account_name";

    private GoogleSignIn() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("gms_stand_in_sign_in", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext());
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, p.getString("name", id));
    }

    // No account extra (null data, or the user backed out) means a cancelled sign-in.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null) {
            return Tasks.forException(new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        }
        String name = data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) name = id;
        // No Context is passed here, so the current application's is used.
        prefs(ActivityThread.currentApplication()).edit().putString("id", id).putString("name", name).commit();
        return Tasks.forResult(new GoogleSignInAccount(id, name));
    }
}
