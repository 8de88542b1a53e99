/*
 * Exercises PlayGamesManager under Robolectric: sign-in through the started sign-in activity,
 * submissions and achievements after a round, rank loading and the rotating top-three status line,
 * cloud snapshots saved on pause and fetched after an hour, and the bounds on each submission. The
 * helpers answer sign-in, read which games screen was started, read back a player's best on a
 * board, locate the snapshot file, look up an achievement's state and read the last analytics
 * event.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
  /**
   * The five per-level score boards followed by the five per-level combo boards, each in level
   * order 0..4.
   */
  private static final int[] BOARDS = {R.string.leaderboard_easy_scores,
      R.string.leaderboard_normal_scores, R.string.leaderboard_trick_scores,
      R.string.leaderboard_anomani_scores, R.string.leaderboard_manimani_scores,
      R.string.leaderboard_easy_combos_latest, R.string.leaderboard_normal_combos_latest,
      R.string.leaderboard_trick_combos_latest, R.string.leaderboard_anomani_combos_latest,
      R.string.leaderboard_manimani_combos_latest};

  /**
   * Runs the main looper one message at a time, letting the game's worker threads (the snapshot
   * fetch) finish before each, as their messages would find them on a device.
   */
  static void settle() throws InterruptedException {
    // Each pass waits up to five seconds for every thread with a default "Thread-" name, then runs
    // one main-looper task; it returns only once the looper is idle after such a wait.
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    while (true) {
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getName().startsWith("Thread-")) {
          thread.join(5000);
        }
      }
      if (looper.isIdle()) {
        return;
      }
      looper.runOneTask();
    }
  }

  /** Answers the sign-in screen the app started: accepted, or backed out of. */
  static void answerSignIn(MainActivity activity, boolean accept) throws Exception {
    // The sign-in request must use request code 9001; a declined answer carries no data intent.
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
    assertEquals(9001, started.requestCode);
    shadowOf(activity).receiveResult(started.intent,
        accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, accept ? started.intent : null);
    settle();
  }

  static ActivityController<MainActivity> signedIn() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    controller.get().ensureLeaderboard();
    answerSignIn(controller.get(), true);
    return controller;
  }

  static String screen(MainActivity activity) {
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // Every games screen is started with request code 5001; the board id is appended only when the
    // intent names a single board.
    assertEquals(5001, started.requestCode);
    String board = started.intent.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID);
    return started.intent.getAction() + (board == null ? "" : " " + board);
  }

  static long best(Context context, int board) {
    LeaderboardScore score = MakyuApp.playGames.leaderboardsClient
        .loadCurrentPlayerLeaderboardScore(context.getString(board), 2, 0).getResult().get();
    return score == null ? -1 : score.getRawScore();
  }

  static File snapshotFile(Context context) {
    // The snapshot id is URI-encoded so its slash stays inside one file name under gms_snapshots.
    return new File(context.getFilesDir(), "gms_snapshots/" + Uri.encode("player_1/makyu-san"));
  }

  /**
   * Returns the achievement's state as the games client loads it, or -1 when the id is not found.
   */
  static int serverState(Context context, int index) {
    String id = context.getResources().getStringArray(R.array.achieve_ids)[index];
    for (Achievement achievement : Games.getAchievementsClient(context,
        GoogleSignIn.getLastSignedInAccount(context)).load(true).getResult().get()) {
      if (achievement.getAchievementId().equals(id)) {
        return achievement.getState();
      }
    }
    return -1;
  }

  static String lastEvent() {
    var logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
    return logs.get(logs.size() - 1).msg;
  }

  @Test
  public void signInIsAskedForAndTheScreensOpenOnceSignedIn() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    MakyuApp app = (MakyuApp) activity.getApplication();
    // Opening achievements while signed out starts sign-in first; declining leaves an empty player
    // id and a sign-in hint of 1.
    app.openAchievements();
    answerSignIn(activity, false);
    assertFalse(MakyuApp.playGames.isSignedIn());
    assertEquals("", MakyuApp.playGames.playerId);
    assertEquals(1, MakyuApp.stats.getSignInHint());

    // The snapshot is built from a state with best 4321 on level 3, then the local best is
    // cleared, so only a restore from the cloud can bring it back.
    MakyuApp.bestScores[3] = 4321;
    byte[] cloud = activity.gameView.saveState();
    MakyuApp.bestScores[3] = 0;
    snapshotFile(activity).getParentFile().mkdirs();
    Files.write(snapshotFile(activity).toPath(), cloud);
    // Achievement 31 is marked unlocked on the games side before the second sign-in, so the
    // manager has to pull it into unlockedAchievements.
    activity.getSharedPreferences("gms_stand_in_achievements_player_1", Context.MODE_PRIVATE).edit()
        .putInt(activity.getResources().getStringArray(R.array.achieve_ids)[31], Achievement.STATE_UNLOCKED).commit();
    app.openAchievements();
    // Accepting sign-in logs a login event, sets player_1, clears the hint to 0, restores the
    // snapshot, and then opens the achievements screen that was asked for.
    answerSignIn(activity, true);
    assertTrue(PlayGamesManager.unlockedAchievements[31]);
    assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("login ")));
    assertEquals("player_1", MakyuApp.playGames.playerId);
    assertEquals(0, MakyuApp.stats.getSignInHint());
    assertEquals(4321, MakyuApp.bestScores[3]);
    assertEquals(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS, screen(activity));
    app.openLeaderboard();
    assertEquals(LeaderboardsClient.ACTION_SHOW_ALL_LEADERBOARDS, screen(activity));
    // continueGame opens the score board of the selected level, level 0 here; after these three
    // screens nothing else was started.
    app.continueGame();
    assertEquals(LeaderboardsClient.ACTION_SHOW_LEADERBOARD + " "
        + activity.getString(R.string.leaderboard_easy_scores), screen(activity));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    TestSupport.stop(controller);
  }

  @Test
  public void aRoundSubmitsScoreComboExperienceAndHits() throws Exception {
    ActivityController<MainActivity> controller = signedIn();
    MainActivity activity = controller.get();
    MakyuView view = activity.gameView;
    MakyuApp.score = 100;
    MakyuApp.bonuses[0] = 30;
    // One life is left once the pitch starts, so playOut ends the round at phase 7 and the next
    // tap runs the end of round.
    TestSupport.startPitch(view, null);
    view.lives = 1;
    view.totalScore = 2500;
    view.maxCombo = 12;
    TestSupport.playOut(view);
    assertEquals(7, MakyuView.phase);
    TestSupport.tapField(view);

    assertEquals(2500, MakyuApp.bestScores[0]);
    assertEquals(12, MakyuApp.bestCombos[0]);
    // 100 earlier experience plus this round's 2500 gives 2600; the hit board gets 30, the sum of
    // bonuses with 30 in bonuses[0].
    assertEquals(2600, MakyuApp.score);
    assertEquals(2500, best(activity, R.string.leaderboard_easy_scores));
    assertEquals(12, best(activity, R.string.leaderboard_easy_combos_latest));
    assertEquals(2600, best(activity, R.string.leaderboard_ex));
    assertEquals(30, best(activity, R.string.leaderboard_hit));
    // Achievement 0 gets one step of progress and is revealed, not unlocked, on the server.
    assertEquals(1, PlayGamesManager.achieveProgress[0]);
    assertEquals(Achievement.STATE_REVEALED, serverState(activity, 0));
    // No snapshot is written until the result dialog's OK, whose handler saves and sends the
    // state.
    assertFalse(snapshotFile(activity).exists());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSupport.idle();
    assertTrue(snapshotFile(activity).exists());
    TestSupport.stop(controller);
  }

  @Test
  public void theIdleStatusLoadsRanksAndShowsTheRotatingTopThree() throws Exception {
    ActivityController<MainActivity> controller = signedIn();
    MainActivity activity = controller.get();
    for (int board : BOARDS) {
      String id = activity.getString(board);
      // Each board gets three players at 900, 700 and 500, the signed-in player third.
      LeaderboardsClient.submitForPlayer(activity, id, "a", "Ace", 900);
      LeaderboardsClient.submitForPlayer(activity, id, "b", "Bea", 700);
      LeaderboardsClient.submitForPlayer(activity, id, "player_1", "Player 1", 500);
    }
    MakyuApp.score = 1000;
    MakyuApp.bestScores[0] = 300;
    MakyuApp.bestScores[1] = 300;
    // lastCheckTime 0 lets ranks load at once, and a fixed seed makes the rotation repeatable.
    MakyuApp.lastCheckTime = 0;
    PlayGamesManager.random = new Random(3);
    activity.gameView.onTapReady();
    // Ticks the view up to 1100 times until a rank summary exists; the stored best of 300 on level
    // 0 is then raised to the server's 500, at rank 3.
    for (int i = 0; i < 1100 && MakyuApp.playGames.rankSummary.isEmpty(); i++) {
      TestSupport.tick(activity.gameView, 1);
    }
    assertEquals(500, MakyuApp.bestScores[0]);
    assertEquals(3, MakyuApp.ranks[0]);
    // Child 1 of the root is the status line, the second view added in onCreate.
    String line = ((TextView) activity.rootView.getChildAt(1)).getText().toString();
    assertEquals(MakyuApp.playGames.rankSummary, line);
    assertTrue(line, line.contains("1st Ace : 900") && line.contains("3rd Player 1 : 500"));
    // Forcing a new top-three load moves the status text away from the line shown before.
    MakyuApp.playGames.loadTopThree(true);
    TestSupport.idle();
    assertFalse(line.equals(MakyuView.statusText));
    TestSupport.stop(controller);
  }

  @Test
  public void theStateGoesToTheCloudOnPauseAndComesBackAfterAnHourAway() throws Exception {
    ActivityController<MainActivity> controller = signedIn();
    MainActivity activity = controller.get();
    MakyuApp.bestScores[2] = 700;
    MakyuApp.bonuses[2] = 5;
    // Pausing writes a snapshot holding best 700 and 5 hits on level 2.
    controller.pause();
    assertTrue(snapshotFile(activity).exists());
    MakyuApp.bestScores[2] = 0;
    MakyuApp.bonuses[2] = 4;
    // A last save two hours back makes resume fetch the snapshot; with 5 hits in it against 4
    // locally it is taken, and best 700 returns.
    MakyuApp.lastSaveTime = System.currentTimeMillis() - 2 * 3600_000L;
    controller.resume();
    settle();
    assertEquals(700, MakyuApp.bestScores[2]);

    // A snapshot saved under data_version1 is not applied when fetched under data_version2, even
    // with the local hits cleared: the data version and both bests stay as they were, and the
    // snapshot's five bests are logged as an analytics event.
    MakyuApp.dataVersion = activity.getString(R.string.data_version1);
    MakyuApp.bestScores[0] = 12500;
    activity.gameView.saveAndSendState();
    MakyuApp.dataVersion = activity.getString(R.string.data_version2);
    MakyuApp.bestScores[0] = 0;
    MakyuApp.bonuses[2] = 0;
    activity.gameView.fetchRemoteState();
    settle();
    assertEquals(activity.getString(R.string.data_version2), MakyuApp.dataVersion);
    assertEquals(0, MakyuApp.bestScores[0]);
    assertEquals(700, MakyuApp.bestScores[2]);
    assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
        .anyMatch(log -> log.msg.contains("item_id=DU_CLR:12500/0/700/0/0")));

    File file = snapshotFile(activity); // a save whose open fails leaves the next one free
    file.delete();
    // A directory in the file's place makes the snapshot open fail; once it is removed, the next
    // save still writes a regular file.
    file.mkdir();
    activity.gameView.saveAndSendState();
    settle();
    file.delete();
    activity.gameView.saveAndSendState();
    settle();
    assertTrue(file.isFile());
    TestSupport.stop(controller);
  }

  @Test
  public void aSnapshotIsTakenFromAnotherPlayerOrWithMoreHitsOnly() throws Exception {
    ActivityController<MainActivity> controller = signedIn();
    MakyuView view = controller.get().gameView;
    MakyuApp.bonuses[1] = 5;
    MakyuApp.bestScores[1] = 600;
    // Same player and the same 5 hits: the saved best 600 is not taken back over the local 0.
    view.saveAndSendState();
    MakyuApp.bestScores[1] = 0;
    view.fetchRemoteState();
    settle();
    assertEquals(0, MakyuApp.bestScores[1]);

    // A snapshot saved as player_2 with only 1 hit is taken by player_1 despite 9 local hits,
    // bringing back 800.
    MakyuApp.playGames.playerId = "player_2";
    MakyuApp.playGames.playerName = "Ann, B";
    MakyuApp.bonuses[1] = 1;
    MakyuApp.bestScores[1] = 800;
    view.saveAndSendState();
    MakyuApp.playGames.playerId = "player_1";
    MakyuApp.bonuses[1] = 9;
    MakyuApp.bestScores[1] = 0;
    view.fetchRemoteState();
    settle();
    assertEquals(800, MakyuApp.bestScores[1]);
    TestSupport.stop(controller);
  }

  @Test
  public void ranksLoadAtMostOnceAMinuteOneLevelAtATime() throws Exception {
    ActivityController<MainActivity> controller = signedIn();
    MainActivity activity = controller.get();
    PlayGamesManager games = MakyuApp.playGames;
    String normal = activity.getString(R.string.leaderboard_normal_scores);
    LeaderboardsClient.submitForPlayer(activity, normal, "a", "Ace", 900);
    LeaderboardsClient.submitForPlayer(activity, normal, "player_1", "Player 1", 500);
    LeaderboardsClient.submitForPlayer(activity,
        activity.getString(R.string.leaderboard_anomani_scores), "player_1", "Player 1", 400);
    MakyuApp.bestScores[1] = 300;
    MakyuApp.bestScores[3] = 250;
    long now = System.currentTimeMillis();
    // 59 seconds after the last check nothing loads and false is returned; at 61 seconds one
    // level, level 1 here, loads its server best 500 and rank 2.
    MakyuApp.lastCheckTime = now - 59_000;
    assertFalse(games.loadRanks());
    assertEquals(300, MakyuApp.bestScores[1]);
    MakyuApp.lastCheckTime = now - 61_000;
    assertTrue(games.loadRanks());
    assertEquals(500, MakyuApp.bestScores[1]);
    assertEquals(2, MakyuApp.ranks[1]);
    // An immediate retry is refused; only after moving the last check back another 61 seconds does
    // the next level, 3, load 400 at rank 1.
    assertFalse(games.loadRanks());
    assertEquals(250, MakyuApp.bestScores[3]);
    MakyuApp.lastCheckTime -= 61_000;
    assertTrue(games.loadRanks());
    assertEquals(400, MakyuApp.bestScores[3]);
    assertEquals(1, MakyuApp.ranks[3]);
    TestSupport.stop(controller);
  }

  @Test
  public void achievementsFollowTheirChainsFiveStepsAtATime() throws Exception {
    ActivityController<MainActivity> controller = signedIn();
    MainActivity activity = controller.get();
    // Five rounds at level 2 with 12000 points and a 45 combo complete achievements 8 and 20, set
    // levelIndex to 8, and leave the next links 9 and 21 at zero progress.
    for (int round = 1; round <= 5; round++) {
      MakyuApp.playGames.unlockByProgress(2, 12000, 45);
    }
    assertTrue(PlayGamesManager.unlockedAchievements[8]);
    assertTrue(PlayGamesManager.unlockedAchievements[20]);
    assertEquals(Achievement.STATE_UNLOCKED, serverState(activity, 8));
    assertEquals(8, MakyuApp.levelIndex);
    assertEquals(0, PlayGamesManager.achieveProgress[9]);
    assertEquals(0, PlayGamesManager.achieveProgress[21]);
    // A sixth round gives one step each to 9 and 21 only; 9 is revealed, not unlocked.
    MakyuApp.playGames.unlockByProgress(2, 12000, 45);
    assertEquals(1, PlayGamesManager.achieveProgress[9]);
    assertEquals(0, PlayGamesManager.achieveProgress[10]);
    assertEquals(1, PlayGamesManager.achieveProgress[21]);
    assertEquals(0, PlayGamesManager.achieveProgress[22]);
    assertFalse(PlayGamesManager.unlockedAchievements[9]);
    assertEquals(Achievement.STATE_REVEALED, serverState(activity, 9));
    TestSupport.stop(controller);
  }

  @Test
  public void hitsMultiplierAndLevelScoresUnlockAtTheirThresholds() throws Exception {
    ActivityController<MainActivity> controller = signedIn();
    int[] hits = {5000, 10000, 50000, 100000, 200000, 500000};
    int[] multipliers = {10, 20, 40, 60, 80, 99};
    for (int k = 0; k < 6; k++) {
      for (int above = 0; above < 2; above++) {
        // For each threshold both values go first one below it, then exactly to it: 4999 hits with
        // multiplier 9 leaves 25 and 33 locked, 5000 with 10 unlocks them.
        MakyuApp.bonuses[4] = hits[k] - 1 + above;
        MakyuApp.multiplier = multipliers[k] - 1 + above;
        MakyuApp.playGames.unlockByProgress(0, 0, 0);
        assertEquals(above == 1, PlayGamesManager.unlockedAchievements[25 + k]);
        assertEquals(above == 1, PlayGamesManager.unlockedAchievements[33 + k]);
      }
    }
    // After a level 2 score of 10000 and a level 3 score of 9999, 31 is unlocked but 32 is not;
    // 10000 on level 3 unlocks 32.
    MakyuApp.playGames.unlockByProgress(2, 10000, 0);
    MakyuApp.playGames.unlockByProgress(3, 9999, 0);
    assertTrue(PlayGamesManager.unlockedAchievements[31]);
    assertFalse(PlayGamesManager.unlockedAchievements[32]);
    MakyuApp.playGames.unlockByProgress(3, 10000, 0);
    assertTrue(PlayGamesManager.unlockedAchievements[32]);
    TestSupport.stop(controller);
  }

  @Test
  public void submissionsKeepToTheirBounds() throws Exception {
    ActivityController<MainActivity> controller = signedIn();
    MainActivity activity = controller.get();
    PlayGamesManager games = MakyuApp.playGames;
    // A level score below 200 is refused and leaves the board empty; 200 is accepted.
    assertFalse(games.submitScore(1, 199));
    assertEquals(-1, best(activity, R.string.leaderboard_normal_scores));
    assertTrue(games.submitScore(1, 200));
    assertEquals(200, best(activity, R.string.leaderboard_normal_scores));
    // Combo 2 with experience and hits of 19 is too small and 1000 with 1000000 too large, so the
    // three boards stay empty; 3, 20, 20 and 999, 999999, 999999 are accepted, the latter on level
    // 4's combo board.
    games.submitScores(2, 19, 19, 0);
    games.submitScores(1000, 1000000, 1000000, 0);
    assertEquals(-1, best(activity, R.string.leaderboard_easy_combos_latest));
    assertEquals(-1, best(activity, R.string.leaderboard_ex));
    assertEquals(-1, best(activity, R.string.leaderboard_hit));
    games.submitScores(3, 20, 20, 0);
    assertEquals(3, best(activity, R.string.leaderboard_easy_combos_latest));
    assertEquals(20, best(activity, R.string.leaderboard_ex));
    games.submitScores(999, 999999, 999999, 4);
    assertEquals(999, best(activity, R.string.leaderboard_manimani_combos_latest));
    assertEquals(999999, best(activity, R.string.leaderboard_hit));

    // Under data_version1 both kinds of submission are refused: the normal board keeps 200, its
    // combo board stays empty, and an error event logs the level and score.
    MakyuApp.dataVersion = activity.getString(R.string.data_version1);
    assertFalse(games.submitScore(1, 5000));
    games.submitScores(50, 100, 100, 1);
    assertEquals(200, best(activity, R.string.leaderboard_normal_scores));
    assertEquals(-1, best(activity, R.string.leaderboard_normal_combos_latest));
    assertTrue(lastEvent(), lastEvent().contains("item_id=ERR:LV=1,SC=5000"));
    TestSupport.stop(controller);
  }
}
