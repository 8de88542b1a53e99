// Stand-in for Google Mobile Ads' RewardedAd (the real library is unavailable here): no reward unless a test asks for one.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static boolean rewardNext;
    private static boolean failNext;

    private FullScreenContentCallback callback;
    private boolean shown;

    private RewardedAd() {}

    // For tests: the next show() (only) grants a reward before the ad is dismissed.
    public static void rewardNextShow(boolean reward) { rewardNext = reward; }

    // For tests: the next load() (only) fails with onAdFailedToLoad.
    public static void failNextLoad(boolean fail) { failNext = fail; }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        boolean fail = failNext;
        failNext = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fail) loadCallback.onAdFailedToLoad(new LoadAdError("No fill for " + adUnitId));
            else loadCallback.onAdLoaded(new RewardedAd());
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { this.callback = callback; }

    // Like the real ad, an ad shows once: a second show() does nothing.
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (shown) return;
        shown = true;
        boolean reward = rewardNext;
        rewardNext = false;
        FullScreenContentCallback cb = callback;
        if (cb != null) cb.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (reward) listener.onUserEarnedReward(new RewardItem("reward", 1));
            if (cb != null) cb.onAdDismissedFullScreenContent();
        });
    }
}
