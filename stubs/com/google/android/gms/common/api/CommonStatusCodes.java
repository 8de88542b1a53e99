// Stand-in for Play services' CommonStatusCodes (the real library is unavailable here).
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
}
