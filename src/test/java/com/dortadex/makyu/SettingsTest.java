/*
 * Drives the settings screen the game opens: its rows and switches, level locks, the rewarded-ad
 * confirm dialog and its countdown, the language restart, and the Play Games and share actions.
 * Each test starts MainActivity through TestSupport, opens SettingsActivity from a tap on the game
 * or directly, and finds rows by their tag. Work crosses two queues: the main looper, run by idle,
 * idleFor or single tasks, and the settings screen's static messageHandler, waited for by drain.
 * The static confirmDialog and the RewardedAd switches are cleared around each test, so a dialog
 * or armed reward does not leak into the next.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.time.Duration;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (settings screen) and 9 (rewarded unlock). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  /**
   * KEYS, LEVELS, LOCKED and SUMMARY are parallel: switch KEYS[i] unlocks at level LEVELS[i] and
   * shows LOCKED[i] or SUMMARY[i] as its summary.
   */
  private static final String[] KEYS = {"kosoren", "nonstop", "hi_speed", "remove_ads"};
  /**
   * Level L is reached at levelThresholds[L - 1], so the level-10 switch unlocks at
   * levelThresholds[9].
   */
  private static final int[] LEVELS = {10, 20, 40, 60};
  private static final int[] LOCKED = {R.string.game_kosoren_locked, R.string.game_nonstop_locked,
      R.string.game_high_speed_locked, R.string.game_remove_ads_locked};
  private static final int[] SUMMARY = {R.string.game_kosoren_summary, R.string.game_nonstop_summary,
      R.string.game_high_speed_summary, R.string.game_remove_ads_summary};

  @After
  public void clearAdRequests() {
    RewardedAd.rewardNextShow(false);
    RewardedAd.failNextLoad(false);
  }

  private static ActivityController<MainActivity> start() {
    // confirmDialog is static and outlives a test, so clearing it keeps click and isShowing checks
    // on this test's own dialog.
    SettingsActivity.confirmDialog = null;
    return TestSupport.start();
  }

  /** Taps the game's top-right area and starts the settings screen it asks for. */
  private static ActivityController<SettingsActivity> open(MainActivity main) {
    MakyuView view = main.gameView;
    // Both coordinates scale with the view width: on a 1280-wide view the tap lands at (1152, 40).
    TestSupport.tap(view, view.getWidth() * 0.9f, view.getWidth() * 20 / 640f);
    // Robolectric records the started intent instead of launching it, so the screen is built here
    // from that same intent.
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
  }

  private static ViewGroup row(ActivityController<SettingsActivity> settings, String key) {
    return ((ViewGroup) settings.get().findViewById(R.id.settings)).findViewWithTag(key);
  }

  private static void tapRow(ActivityController<SettingsActivity> settings, String key) {
    row(settings, key).performClick();
    TestSupport.idle();
  }

  private static String summary(ActivityController<SettingsActivity> settings, String key) {
    // A row holds a group at child 0, whose child 1 is the summary text, and the Switch at child
    // 1; row gives null for an unknown tag, and the casts then throw.
    return ((TextView) ((ViewGroup) row(settings, key).getChildAt(0)).getChildAt(1)).getText().toString();
  }

  private static boolean on(ActivityController<SettingsActivity> settings, String key) {
    return ((Switch) row(settings, key).getChildAt(1)).isChecked();
  }

  /** Taps a dialog button and runs its click up to the dialog's dismissal, not what it posted. */
  private static void click(int button) {
    SettingsActivity.confirmDialog.getButton(button).performClick();
    // Runs single tasks, at most 100, only until the dialog closes, so work queued behind the
    // dismissal, such as starting the ad, waits for returnFromAd.
    for (int i = 0; i < 100 && SettingsActivity.confirmDialog.isShowing(); i++) {
      shadowOf(Looper.getMainLooper()).runOneTask();
    }
  }

  /** The ad covers the settings screen, ends, and the screen comes back. */
  private static void returnFromAd(ActivityController<SettingsActivity> settings) {
    settings.pause();
    // Idling between pause and resume runs what the pause set off, so the resumed screen sees the
    // ad's outcome.
    TestSupport.idle();
    settings.resume();
  }

  /** Waits until the settings screen's handler thread has run what was sent to it. */
  private static void drain() throws Exception {
    // messageHandler is static, hence get(null); the countDown posted behind the queued messages
    // runs after them, the 5 s wait fails the test if the thread stalls, and the final idle runs
    // what the thread posted back to the main looper.
    Field field = SettingsActivity.class.getDeclaredField("messageHandler");
    field.setAccessible(true);
    CountDownLatch done = new CountDownLatch(1);
    ((Handler) field.get(null)).post(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
    TestSupport.idle();
  }

  private static void idleFor(long millis) {
    // Moves the paused main looper's clock forward, running delayed tasks such as the dialog
    // countdown in order.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The game timer's period: every scheduled run lies on its grid. */
  private static long timerPeriod(MakyuView view) throws Exception {
    // Every scheduled run lies on first + k * period, so the gcd of sampled differences shrinks to
    // the period: differences 12 and 18 give 6. Sampling stops once the gcd is nonzero and at most
    // 10, or after 1000 samples; a timer that never advanced yields 0.
    Field field = MakyuView.class.getDeclaredField("frameTask");
    field.setAccessible(true);
    TimerTask task = (TimerTask) field.get(view);
    long first = task.scheduledExecutionTime();
    BigInteger grid = BigInteger.ZERO;
    for (int i = 0; i < 1000 && (grid.signum() == 0 || grid.intValue() > 10); i++) {
      Thread.sleep(2);
      grid = grid.gcd(BigInteger.valueOf(task.scheduledExecutionTime() - first));
    }
    return grid.longValue();
  }

  @Test
  public void settingsFromTheGameChangePlayAndRestartItInJapanese() throws Exception {
    ActivityController<MainActivity> controller = start();
    MainActivity main = controller.get();
    // levelThresholds[59] is the level-60 threshold, the highest in LEVELS, so all four switches
    // are unlocked.
    MakyuApp.score = MakyuApp.levelThresholds[59];
    ActivityController<SettingsActivity> settings = open(main);
    controller.pause();
    assertTrue(MakyuApp.reviewRequested);
    for (String key : new String[] {"language", "bgm", "volume", "kosoren", "ranking", "achieve", "share"}) {
      assertNotNull(row(settings, key));
    }
    // Starts at 1: kosoren stays off while the other three are switched on.
    for (int i = 1; i < 4; i++) {
      assertEquals(main.getString(SUMMARY[i]), summary(settings, KEYS[i]));
      tapRow(settings, KEYS[i]);
      assertTrue(on(settings, KEYS[i]));
    }
    controller.resume();
    // Resuming lets the game timer run so its period can be sampled; with these switches on it is
    // expected to be 6.
    assertEquals(6, timerPeriod(main.gameView));
    controller.pause();
    tapRow(settings, "language");
    // Item 1 of the language list; the restarted game then shows Japanese text.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    drain();
    Intent restart = shadowOf(settings.get()).getNextStartedActivity();
    // The game finishes as soon as the handler thread has run the change, while the settings
    // screen finishes only within the next second of looper time.
    assertTrue(main.isFinishing());
    idleFor(1000);
    assertTrue(settings.get().isFinishing());
    settings.pause().stop().destroy();
    controller.stop().destroy();

    controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
    main = controller.get();
    MakyuView view = main.gameView;
    assertEquals("画面をタップして投球", main.localizedContext.getString(R.string.status_hint_tap));
    // The settings survive the restart: root child 2 stays gone and the timer period is still 6.
    assertEquals(View.GONE, main.rootView.getChildAt(2).getVisibility());
    assertEquals(6, timerPeriod(view));
    TestSupport.holdTimer(view);
    // A foul (far from the 577 centre) in turbo pays a third more; nonstop then pitches again.
    TestSupport.startPitch(view, new int[7]);
    // Swings once posX + speed * 7 reaches 612, 35 past the 577 centre, which makes the swing a
    // foul.
    for (int i = 0; i < 5000 && !(MakyuView.phase == 4 && view.posX + view.speed * 7 >= 612); i++) {
      TestSupport.tick(view, 1);
    }
    TestSupport.tapField(view);
    for (int i = 0; i < 500 && view.subState == 0; i++) {
      TestSupport.tick(view, 1);
    }
    // With integer division, hitPoints 10 gives a gain of 40 and a scoreGain of 40 + 13 = 53.
    int gain = view.hitPoints * 4;
    assertEquals(5, view.subState);
    assertEquals(gain + gain / 3, view.scoreGain);
    for (int i = 0; i < 2000 && view.subState != 0; i++) {
      TestSupport.tick(view, 1);
    }
    // A nonzero phase after the pitch plays out shows that nonstop began the next one.
    assertTrue(MakyuView.phase > 0);

    settings = open(main);
    assertEquals("設定", settings.get().getTitle().toString());
    shadowOf(settings.get()).clickMenuItem(android.R.id.home);
    assertTrue(settings.get().isFinishing());
    settings.pause().stop().destroy();
    TestSupport.stop(controller);
  }

  @Test
  public void rankingAndAchieveOpenPlayGamesShareSendsTheLinkAndMenuCloses() {
    ActivityController<MainActivity> controller = start();
    MainActivity main = controller.get();
    ActivityController<SettingsActivity> settings = open(main);
    tapRow(settings, "achieve");
    // Not yet signed in, the first achieve tap asks for sign-in; feeding back RESULT_OK lets
    // ranking and achieve open the Play Games screens.
    Intent signIn = shadowOf(main).getNextStartedActivity();
    assertEquals(GoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
    shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, signIn);
    TestSupport.idle();
    tapRow(settings, "ranking");
    assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD, shadowOf(main).getNextStartedActivity().getAction());
    tapRow(settings, "achieve");
    assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, shadowOf(main).getNextStartedActivity().getAction());
    tapRow(settings, "share");
    Intent share = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(main.getString(R.string.app_name) + "\n" + main.getString(R.string.app_url),
        share.getStringExtra(Intent.EXTRA_TEXT));
    settings.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
    assertTrue(settings.get().isFinishing());
    settings.pause().stop().destroy();
    TestSupport.stop(controller);
  }

  @Test
  public void eachSwitchLocksBelowItsLevelAndKosorenChangesPlayOnlyWhenUnlocked() {
    ActivityController<MainActivity> controller = start();
    MainActivity main = controller.get();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
    for (int i = 0; i < 4; i++) {
      // One point below the threshold of switch i's level, with its preference stored as on.
      MakyuApp.score = MakyuApp.levelThresholds[LEVELS[i] - 1] - 1;
      prefs.edit().putBoolean(KEYS[i], true).commit();
      ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
      assertEquals(main.getString(LOCKED[i]), summary(settings, KEYS[i]));
      // The default of true means this passes only if opening the screen wrote false over the
      // stored true.
      assertFalse(on(settings, KEYS[i]) || prefs.getBoolean(KEYS[i], true));
      if (i == 0) { // a kosoren change heard while locked is not applied
        prefs.edit().putBoolean("kosoren", true).commit();
        assertFalse(MakyuApp.kosorenOn);
        prefs.edit().putBoolean("kosoren", false).commit();
      }
      // A locked row offers the rewarded-ad dialog; cancelling it leaves the switch off.
      tapRow(settings, KEYS[i]);
      assertTrue(SettingsActivity.confirmDialog.isShowing());
      SettingsActivity.confirmDialog.cancel();
      TestSupport.idle();

      // One more point reaches the threshold; pause and resume make the screen read the level
      // again.
      MakyuApp.score++;
      settings.pause().resume();
      assertEquals(main.getString(SUMMARY[i]), summary(settings, KEYS[i]));
      tapRow(settings, KEYS[i]);
      assertTrue(on(settings, KEYS[i]) && (i > 0 || MakyuApp.kosorenOn));
      settings.pause().stop().destroy();
    }
    TestSupport.stop(controller);
  }

  @Test
  public void languageRestartsTheGameOnlyOnARealChange() throws Exception {
    ActivityController<MainActivity> controller = start();
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    tapRow(settings, "language");
    // Item 0 is expected to be the language already shown, so neither this pick nor the unknown
    // value is a real change.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // An unknown value falls back to the language already shown.
    PreferenceManager.getDefaultSharedPreferences(settings.get()).edit().putString("language", "fr").commit();
    // Lets the handler thread handle both changes before the checks that no restart was asked for.
    drain();
    assertNull(shadowOf(settings.get()).getNextStartedActivity());
    assertFalse(controller.get().isFinishing());
    settings.pause().stop().destroy();
    TestSupport.stop(controller);
  }

  @Test
  public void watchingTheAdUnlocksALockedSwitchAndPracticeStarts() {
    ActivityController<MainActivity> controller = start();
    MainActivity main = controller.get();
    ActivityController<SettingsActivity> settings = open(main);
    controller.pause();
    tapRow(settings, "kosoren");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(main.getString(R.string.confirm_reward_msg, main.getString(R.string.game_kosoren)),
        shadowOf(dialog).getMessage().toString());
    Button yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    // The yes label counts down from 5, one step per second of looper time.
    assertEquals(main.getString(R.string.confirm_reward_yes, 5), yes.getText().toString());
    idleFor(1000);
    assertEquals(main.getString(R.string.confirm_reward_yes, 4), yes.getText().toString());
    assertFalse(on(settings, "kosoren"));

    RewardedAd.rewardNextShow(true);
    // The reward is armed before the yes click, so the ad it shows grants the unlock once the
    // screen comes back.
    click(AlertDialog.BUTTON_POSITIVE);
    returnFromAd(settings);
    assertTrue(on(settings, "kosoren"));
    assertEquals(main.getString(R.string.game_kosoren_summary), summary(settings, "kosoren"));
    shadowOf(settings.get()).clickMenuItem(android.R.id.home);
    settings.pause().stop().destroy();
    controller.resume();
    // Back in the game, the unlocked kosoren has started practice at level 1.
    assertEquals(1, MakyuView.practiceLevel);
    TestSupport.stop(controller);
  }

  @Test
  public void noAndCancelShowNoAdAndTimeOutStartsIt() throws Exception {
    ActivityController<MainActivity> controller = start();
    MainActivity main = controller.get();
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    // Armed once here; No and cancel show no ad, so this reward is still unused when the timeout
    // shows one later.
    RewardedAd.rewardNextShow(true);
    tapRow(settings, "hi_speed");
    click(AlertDialog.BUTTON_NEGATIVE);
    returnFromAd(settings);
    tapRow(settings, "remove_ads");
    SettingsActivity.confirmDialog.cancel();
    TestSupport.idle();
    returnFromAd(settings);
    // Five seconds is past the countdown, yet with both dialogs closed no ad starts and nothing
    // unlocks.
    idleFor(5000);
    drain();
    assertFalse(MakyuApp.rewardEarned || on(settings, "hi_speed") || on(settings, "remove_ads"));
    assertEquals(main.getString(R.string.game_high_speed_locked), summary(settings, "hi_speed"));

    tapRow(settings, "nonstop");
    // Left alone, the dialog's countdown closes it and shows the ad within 4 s, earning the reward
    // armed at the start.
    idleFor(4000);
    drain();
    assertFalse(SettingsActivity.confirmDialog.isShowing());
    assertTrue(MakyuApp.rewardEarned);

    returnFromAd(settings);
    tapRow(settings, "hi_speed");
    settings.pause(); // leaving starts the ad at once and ends the countdown
    // Armed only after the pause has already shown the ad, so a reward here would mean the ended
    // countdown started a second one.
    RewardedAd.rewardNextShow(true);
    idleFor(5000);
    drain();
    assertFalse(MakyuApp.rewardEarned);
    settings.stop().destroy();
    TestSupport.stop(controller);
  }

  @Test
  public void aRewardUnlocksOneSwitchOnceAndAFailedLoadShowsAToast() {
    ActivityController<MainActivity> controller = start();
    MainActivity main = controller.get();
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    tapRow(settings, "nonstop");
    // No reward is armed, so the ad plays but the switch stays locked.
    click(AlertDialog.BUTTON_POSITIVE);
    returnFromAd(settings);
    assertFalse(on(settings, "nonstop"));

    // The ad preloaded on dismissal shows at once; the next preload then fails silently.
    RewardedAd.failNextLoad(true);
    RewardedAd.rewardNextShow(true);
    tapRow(settings, "nonstop");
    click(AlertDialog.BUTTON_POSITIVE);
    returnFromAd(settings);
    assertTrue(on(settings, "nonstop"));
    assertEquals(0, ShadowToast.shownToastCount());

    // With the preload failed no ad is ready, so yes requests one, which fails and shows the
    // toast.
    RewardedAd.failNextLoad(true);
    tapRow(settings, "hi_speed");
    click(AlertDialog.BUTTON_POSITIVE);
    TestSupport.idle();
    assertEquals(main.getString(R.string.ad_failed_to_load), ShadowToast.getTextOfLatestToast());
    RewardedAd.failNextLoad(true); // a second request would fail and toast again
    returnFromAd(settings);
    // Still one toast, so returning to the screen made no second request.
    assertEquals(1, ShadowToast.shownToastCount());
    assertFalse(on(settings, "hi_speed"));
    assertEquals(main.getString(R.string.game_high_speed_locked), summary(settings, "hi_speed"));
    settings.pause().stop().destroy();
    TestSupport.stop(controller);
  }
}
