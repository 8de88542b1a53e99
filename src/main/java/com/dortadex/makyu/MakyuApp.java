/*
 * Application subclass that keeps the game's progress, records and settings in static fields
 * shared with the rest of the app. It routes menu actions to leaderboards, achievements, a
 * rewarded ad, a review prompt and a locale switch. attachActivity must run first, since toasts,
 * dialogs, ad display and migration all go through mainActivity. Rewarded ads use a load-then-show
 * handshake: showRewardedAd sets showWhenLoaded when no ad is ready, and the load callback shows
 * the ad once it arrives. Saved data tagged with the legacy version string is migrated by
 * handleDataUpdate, which clears over-limit per-slot scores before switching to the current
 * version.
 */
package com.dortadex.makyu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import com.google.android.gms.tasks.Task;

public class MakyuApp
  extends Application
{
  private static final boolean isRelease = !BuildFlags.debugBuild;
  public static MainActivity mainActivity;
  public static int reviewLevel;
  public static String dataVersion;
  public static boolean amazonStore;
  public static GameProgress stats;
  public static PlayGamesManager playGames;
  public static int dataLevel;
  static int slotCount = 5;
  static long lastSaveTime = 0L;
  static long lastLoadTime = 0L;
  static long lastCheckTime = 0L;
  static int rankCursor = 0;
  static int selectedLevel = 0;
  /**
   * The per-slot arrays are indexed 0 to 4. For bestScores, clearCounters and handleDataUpdate
   * apply per-slot limits of 12000, 10000, 4000, 2000 and 1000.
   */
  static int[] bestScores = new int[5];
  static int[] ranks = new int[5];
  static int[] bestCombos = new int[5];
  static int[] minValues = new int[5];
  static int totalCount = 0;
  static int currentValue = 0;
  static float[] ratios = new float[5];
  static float[] weights = new float[5];
  static int[] bonuses = new int[5];
  static int[] penalties = new int[5];
  static int multiplier = 1;
  static int score = 0;
  static int levelIndex = -1;
  static int[][] gridA = new int[2][5];
  static int[][] gridB = new int[2][5];
  static int phase = 0;
  static boolean signedIn = false;
  static boolean adPending = false;
  static boolean ready = false;
  public static boolean[] rewardUnlocked = new boolean[4];
  public static long lastRewardTime = 0L;
  public static boolean bonusUnlocked = false;
  public static boolean reviewRequested = false;
  public static boolean rewardActive = false;
  public static boolean kosorenOn = false;
  public static boolean musicOn = false;
  public static boolean tutorialSeen = false;
  public static boolean adLoaded = false;
  public static boolean hintShown = false;
  public static long rewardTime = 0L;
  public static boolean rewardEarned = false;
  static boolean storedFlag = false;
  /**
   * Ascending score thresholds with 99 entries, at indices 0 to 98. The level is the number of
   * thresholds at or below score, so entry i is the score at which level i+1 begins, and reaching
   * the last entry gives level 99.
   */
  static final int[] levelThresholds = {
    0, 5, 13, 28, 55, 96, 156, 236, 341, 473,
    634, 828, 1058, 1326, 1635, 1986, 2384, 2830, 3327, 3877,
    4483, 5148, 5872, 6660, 7512, 8433, 9423, 10485, 11621, 12834,
    14125, 15498, 16953, 18494, 20123, 21841, 23651, 25555, 27554, 29652,
    31850, 34150, 36555, 39066, 41685, 44415, 47257, 50214, 53287, 56479,
    59792, 63226, 66786, 70471, 74285, 78230, 82306, 86517, 90864, 95350,
    99975, 104742, 109653, 114709, 119913, 125267, 130772, 136430, 142244, 148214, 
    154343, 160633, 167086, 173702, 180485, 187436, 194557, 201850, 209316, 216958,
    224776, 232774, 240952, 249313, 257858, 266589, 275508, 284617, 293917, 303410,
    313098, 322983, 333067, 343351, 353836, 364526, 375421, 386523, 397834 };
  public FirebaseAnalytics analytics;
  private RewardedAd rewardedAd;
  /**
   * Set when the user asked to see an ad that was not loaded yet. The load callbacks read it to
   * show the ad or report the failure, then clear it.
   */
  private boolean showWhenLoaded = false;
  
  public static int currentLevel()
  {
    // Scans upward while thresholds are met. A score of 10 passes 0 and 5 and stops at 13, giving
    // level 2. A score of 0 gives level 1, and a negative score gives 0.
    int i = 0;
    while ((i < 98) && (levelThresholds[i] <= score)) {
      i += 1;
    }
    // The loop never indexes past 98, so the last threshold is tested here. A score of 397834 or
    // more returns 99, and anything lower stops at 98.
    if ((i == 98) && (levelThresholds[i] <= score)) {
      return 99;
    }
    return i;
  }
  
  // A reward stays active for four days.
  public static boolean isRewardActive()
  {
    // The flag is cleared lazily when read rather than by a timer. With rewardTime at zero, as
    // after resetAll, any current clock reading counts as expired.
    if (System.currentTimeMillis() - rewardTime > 345600000L) {
      rewardActive = false;
    }
    return rewardActive;
  }
  
  private void showReviewDialog(ReviewManager reviewManager, Task task)
  {
    // A failed review-flow request shows nothing and leaves reviewLevel unchanged.
    if (task.isSuccessful())
    {
      // Records the level at which the prompt was shown.
      reviewLevel = currentLevel();
      ReviewInfo reviewInfo = (ReviewInfo)task.getResult();
      AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.RateAlertDialogStyle);
      builder.setTitle(mainActivity.localizedContext.getString(R.string.review_title));
      builder.setMessage(mainActivity.localizedContext.getString(R.string.review_message));
      builder.setPositiveButton(mainActivity.localizedContext.getString(R.string.review_yes), new DialogInterface.OnClickListener()
      {
        private void onReviewFlowComplete(Task flowTask)
        {
          showToastRes(R.string.review_thanks);
        }
        
        public void onClick(DialogInterface dialog, int which)
        {
          Bundle bundle = new Bundle();
          bundle.putString("content_type", "REVIEW");
          bundle.putString("item_id", "REVIEW:YES");
          logEvent("select_content", bundle);
          // The thanks toast runs when the flow completes, whether or not that task succeeded.
          reviewManager.launchReviewFlow(mainActivity, reviewInfo).addOnCompleteListener(flowTask -> onReviewFlowComplete(flowTask));
        }
      });
      builder.setNegativeButton(mainActivity.localizedContext.getString(R.string.review_no), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          Bundle bundle = new Bundle();
          bundle.putString("content_type", "REVIEW");
          bundle.putString("item_id", "REVIEW:NO");
          logEvent("select_content", bundle);
        }
      });
      builder.setNeutralButton(mainActivity.localizedContext.getString(R.string.review_request), new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          Bundle bundle = new Bundle();
          bundle.putString("content_type", "REVIEW");
          bundle.putString("item_id", "REVIEW:FORMS");
          logEvent("select_content", bundle);
          try
          {
            Uri uri = Uri.parse(mainActivity.localizedContext.getString(R.string.request_url));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The activity is started from the application rather than from an activity, which
            // Android allows only with FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Any failure to open the link, such as no app able to handle the view intent, is
            // swallowed.
            startActivity(intent);
          }
          catch (Exception ignored) {}
        }
      });
      // Dismissing the dialog with back or an outside tap logs a separate CANCEL event.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(DialogInterface dialog)
        {
          Bundle bundle = new Bundle();
          bundle.putString("content_type", "REVIEW");
          bundle.putString("item_id", "REVIEW:CANCEL");
          logEvent("select_content", bundle);
        }
      });
      AlertDialog alertDialog = builder.create();
      alertDialog.show();
      // The buttons are read after show(), because an AlertDialog's buttons are only available
      // once it has been shown.
      alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
      alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
      alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setAllCaps(false);
    }
  }
  
  public static void activateReward()
  {
    rewardActive = true;
    // Starts the window checked by isRewardActive; a repeat call restarts it from now.
    rewardTime = System.currentTimeMillis();
  }
  
  public static Locale setLanguage(String language, Activity activity)
  {
    Locale locale = new Locale(language);
    // Also replaces the JVM default locale, so later locale-sensitive formatting follows the
    // chosen language.
    Locale.setDefault(locale);
    Configuration configuration = new Configuration();
    // Configuration.setLocale exists only from API 24 (N), so older versions set the public locale
    // field instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      applyLocale(configuration, locale);
    } else {
      applyLocaleLegacy(configuration, locale);
    }
    activity.getResources().updateConfiguration(configuration, activity.getResources().getDisplayMetrics());
    return locale;
  }
  
  @TargetApi(Build.VERSION_CODES.N)
  public static void applyLocale(Configuration configuration, Locale locale)
  {
    configuration.setLocale(locale);
  }
  
  public static void applyLocaleLegacy(Configuration configuration, Locale locale)
  {
    configuration.locale = locale;
  }
  
  // Counts at or above their per-slot limit are reset; everything else derived is cleared.
  public void clearCounters()
  {
    int i = 0;
    while (i < 5)
    {
      // Slot i is reset only when its own limit is met, because each other parenthesized pair is
      // true for that slot. For example, bestScores[2] of 4500 is cleared and 3999 is kept.
      if (((i != 0) || (bestScores[i] >= 12000)) && ((i != 1) || (bestScores[i] >= 10000)) && ((i != 2) || (bestScores[i] >= 4000)) && ((i != 3) || (bestScores[i] >= 2000)) && ((i != 4) || (bestScores[i] >= 1000))) {
        bestScores[i] = 0;
      }
      // Unlike resetAll, this leaves bonuses and penalties untouched.
      bestCombos[i] = 0;
      ranks[i] = 0;
      minValues[i] = 0;
      ratios[i] = 0.0F;
      weights[i] = 0.0F;
      gridA[0][i] = 0;
      gridA[1][i] = 0;
      gridB[0][i] = 0;
      gridB[1][i] = 0;
      i += 1;
    }
    currentValue = 0;
    totalCount = 0;
  }
  
  public void continueGame()
  {
    if (amazonStore)
    {
      showToast(mainActivity.localizedContext.getString(R.string.failed_amazon));
      return;
    }
    // Legacy data is migrated instead of opening the leaderboard, so the user must call again to
    // reach it.
    if (hasLegacyData())
    {
      handleDataUpdate();
      return;
    }
    // adPending is cleared only on this path, after the store and migration checks pass.
    adPending = false;
    if (playGames != null)
    {
      playGames.showLeaderboard();
      return;
    }
    mainActivity.ensureLeaderboard();
  }
  
  public int getMaxCount()
  {
    // Legacy data reports currentValue. Otherwise the result is the largest bestCombos entry: {3,
    // 9, 0, 0, 0} gives 9, and all zero or negative entries give 0.
    if (hasLegacyData()) {
      return currentValue;
    }
    int max = 0;
    int i = 0;
    while (i < 5)
    {
      if (max < bestCombos[i]) {
        max = bestCombos[i];
      }
      i += 1;
    }
    return max;
  }
  
  public int getPointsToNextLevel()
  {
    // Uses the same scan as currentLevel. A score of 10 stops at index 2, so 13 - 10 = 3 points
    // remain; at or past the last threshold it returns -1.
    int i = 0;
    while ((i < 98) && (levelThresholds[i] <= score)) {
      i += 1;
    }
    if ((i == 98) && (levelThresholds[i] <= score)) {
      return -1;
    }
    return levelThresholds[i] - score;
  }
  
  public boolean hasLegacyData()
  {
    // dataVersion must be set before this runs, or the equals call throws NullPointerException.
    return dataVersion.equals(getString(R.string.data_version1));
  }
  
  public boolean isPremiumOne()
  {
    // The premium checks report false until playGames is set.
    if (playGames != null) {
      return playGames.isUnlocked(31);
    }
    return false;
  }
  
  public boolean isPremiumTwo()
  {
    if (playGames != null) {
      return playGames.isUnlocked(32);
    }
    return false;
  }
  
  public void loadRewardedAd()
  {
    if (amazonStore) {
      return;
    }
    FullScreenContentCallback callback = new FullScreenContentCallback()
    {
      public void onAdDismissedFullScreenContent()
      {
        // Dismissal drops the used ad and immediately loads the next one, keeping one ready for
        // the next showRewardedAd.
        rewardedAd = null;
        loadRewardedAd();
      }
      
      public void onAdShowedFullScreenContent() {}
    };
    RewardedAd.load(this, getString(R.string.ads_reward_id), new AdRequest.Builder().build(), new RewardedAdLoadCallback()
    {
      public void onAdFailedToLoad(LoadAdError loadAdError)
      {
        // The failure toast appears only if the user was waiting for this ad; background loads
        // fail silently.
        if (showWhenLoaded) {
          showToast(mainActivity.localizedContext.getString(R.string.ad_failed_to_load));
        }
        showWhenLoaded = false;
        rewardedAd = null;
      }
      
      public void onAdLoaded(RewardedAd ad)
      {
        rewardedAd = ad;
        // The callback is attached before any show, so dismissal always triggers the reload.
        rewardedAd.setFullScreenContentCallback(callback);
        if (showWhenLoaded)
        {
          // A pending request from showRewardedAd is honoured as soon as the ad arrives.
          showWhenLoaded = false;
          showRewardedAd();
        }
      }
    });
  }
  
  public void logEvent(String name, Bundle params)
  {
    // Events sent before onCreate sets analytics are dropped.
    if (this.analytics != null) {
      this.analytics.logEvent(name, params);
    }
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.analytics = FirebaseAnalytics.getInstance(this);
    int i = 0;
    // Reward unlocks start false on every process start and are not restored here.
    while (i < 4)
    {
      rewardUnlocked[i] = false;
      i += 1;
    }
    stats = new GameProgress(this);
  }
  
  public void openAchievements()
  {
    if (amazonStore)
    {
      showToast(mainActivity.localizedContext.getString(R.string.failed_amazon));
      return;
    }
    if (playGames != null)
    {
      playGames.showAchievements();
      return;
    }
    mainActivity.ensureLeaderboard();
  }
  
  public void openLeaderboard()
  {
    if (amazonStore)
    {
      showToast(mainActivity.localizedContext.getString(R.string.failed_amazon));
      return;
    }
    if (playGames != null)
    {
      playGames.showAllLeaderboards();
      return;
    }
    mainActivity.ensureLeaderboard();
  }
  
  public void requestReview()
  {
    if (amazonStore) {
      return;
    }
    ReviewManager reviewManager = ReviewManagerFactory.create(mainActivity);
    reviewManager.requestReviewFlow().addOnCompleteListener(task -> showReviewDialog(reviewManager, task));
  }
  
  public void attachActivity(MainActivity ma)
  {
    mainActivity = ma;
    // Also starts the first rewarded-ad load, so ads are only requested once an activity exists to
    // show them.
    loadRewardedAd();
  }
  
  /**
   * Wider than clearCounters: every count, bonus and penalty is zeroed. Achievement progress is
   * cleared only while playGames exists. lastCheckTime restarts at now rather than zero.
   */
  public void resetAll()
  {
    // Marking the data with the current version makes hasLegacyData false, so no migration runs
    // afterwards.
    dataVersion = getString(R.string.data_version2);
    if (playGames != null)
    {
      playGames.playerId = "";
      playGames.playerName = "";
    }
    dataLevel = 0;
    int i = 0;
    while (i < 5)
    {
      bestScores[i] = 0;
      bestCombos[i] = 0;
      ranks[i] = 0;
      minValues[i] = 0;
      ratios[i] = 0.0F;
      weights[i] = 0.0F;
      bonuses[i] = 0;
      penalties[i] = 0;
      gridA[0][i] = 0;
      gridA[1][i] = 0;
      gridB[0][i] = 0;
      gridB[1][i] = 0;
      i += 1;
    }
    if (playGames != null)
    {
      i = 0;
      while (i < 100)
      {
        PlayGamesManager.achieveProgress[i] = 0;
        i += 1;
      }
    }
    levelIndex = -1;
    lastSaveTime = 0L;
    lastLoadTime = 0L;
    slotCount = 5;
    currentValue = 0;
    totalCount = 0;
    multiplier = 1;
    score = 0;
    signedIn = false;
    phase = 0;
    adPending = false;
    lastCheckTime = System.currentTimeMillis();
    rankCursor = 0;
    kosorenOn = false;
    musicOn = false;
    reviewRequested = false;
    bonusUnlocked = false;
    rewardTime = 0L;
    // Persists the cleared state through stats, which onCreate must already have created.
    stats.save(1);
  }
  
  public void showRewardedAd()
  {
    // Clears any earlier pending request and sets it again only when no ad is ready, so the ad
    // shows once loadRewardedAd's callback delivers it.
    showWhenLoaded = false;
    if (rewardedAd == null)
    {
      showWhenLoaded = true;
      loadRewardedAd();
      return;
    }
    // rewardEarned is reset before each show and set only by the reward listener, so a dismissal
    // without a reward leaves it false.
    rewardEarned = false;
    rewardedAd.show(mainActivity, new OnUserEarnedRewardListener()
    {
      public void onUserEarnedReward(RewardItem rewardItem)
      {
        rewardEarned = true;
        activateReward();
      }
    });
  }
  
  public void showToast(String message)
  {
    // Uses mainActivity as the context, so attachActivity must have run first.
    Toast toast = Toast.makeText(mainActivity, message, Toast.LENGTH_LONG);
    if (toast != null) {
      toast.show();
    }
  }
  
  public void showToastRes(int resId)
  {
    showToast(mainActivity.localizedContext.getString(resId));
  }
  
  // Moves legacy data to the current data version; counts over their limits are cleared first.
  public void handleDataUpdate()
  {
    // Data already at the current version is left alone.
    if (hasLegacyData())
    {
      // When every slot is under its limit, only the version changes, currentValue is zeroed and
      // the state is saved, with no records archived. For example, bestScores {11999, 500, 0, 0,
      // 0} takes this path.
      if ((bestScores[0] < 12000) && (bestScores[1] < 10000) && (bestScores[2] < 4000) && (bestScores[3] < 2000) && (bestScores[4] < 1000))
      {
        dataVersion = getString(R.string.data_version2);
        currentValue = 0;
        mainActivity.gameView.saveAndSendState();
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "DU_FORCE");
        bundle.putString("item_id", "DU_FORCE");
        logEvent("select_content", bundle);
        return;
      }
      Bundle bundle = new Bundle();
      bundle.putString("content_type", "DU_CLEAR");
      // Logs all five best scores, for example DU_CLR:13000/0/0/0/0, before anything is cleared.
      bundle.putString("item_id", "DU_CLR:" + bestScores[0] + "/" + bestScores[1] + "/" + bestScores[2] + "/" + bestScores[3] + "/" + bestScores[4]);
      logEvent("select_content", bundle);
      // Records are archived while the over-limit scores are still present. clearCounters then
      // zeroes only the slots at or above their limits.
      mainActivity.gameView.archiveRecords();
      clearCounters();
      dataVersion = getString(R.string.data_version2);
      mainActivity.gameView.saveAndSendState();
    }
  }
}
