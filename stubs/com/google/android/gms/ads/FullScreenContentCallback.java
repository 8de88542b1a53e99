// Stand-in for Google Mobile Ads' FullScreenContentCallback (the real library is unavailable here).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}

    public void onAdDismissedFullScreenContent() {}
}
