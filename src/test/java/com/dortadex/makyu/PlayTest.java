/*
 * Drives MainActivity's game view under Robolectric with the real timer held, so each pitch moves
 * only through TestSupport ticks and taps, and checks the view's fields, the status line, toasts
 * and dialogs. The helpers build on each other: begin starts the app, swingAt and noSwing run
 * single pitches, and endRound spends all twelve lives and opens the result dialog.
 * MakyuView.phase, MakyuView.random, practiceLevel and MakyuApp's scores, bests and level are
 * static, so tests read and set them directly. Each test ends with TestSupport.stop on its
 * controller.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
  /** Starts the app and silences the view's real Timer, so only the test's ticks move the game. */
  static ActivityController<MainActivity> begin() throws Exception {
    ActivityController<MainActivity> c = TestSupport.start();
    TestSupport.holdTimer(c.get().gameView);
    return c;
  }

  /**
   * Reads the root view's second child as the status line; the cast throws if that child is not a
   * TextView.
   */
  static String status(MainActivity a) {
    return ((TextView) a.rootView.getChildAt(1)).getText().toString();
  }

  static void tapAt(MakyuView v, int x, int y) {
    // Maps a point on a 640-wide layout to view pixels: on a 1280-pixel-wide view d is 2, so
    // tapAt(v, 335, 25) taps at (670, 50).
    float d = v.getWidth() / 640f;
    TestSupport.tap(v, x * d, y * d);
  }

  /** A plain pitch, swung at so that the bat meets the ball at x (pitch count 0: window 482..672). */
  static void swingAt(MakyuView v, float x, int combo) {
    TestSupport.startPitch(v, new int[7]);
    // Ticks until phase 4, the phase in which posX advances on each tick.
    while (MakyuView.phase != 4) {
      TestSupport.tick(v, 1);
    }
    // The tap starts the swing; after five more ticks posX and comboCount are overwritten, so the
    // sixth tick judges contact at exactly x on top of the given combo.
    TestSupport.tapField(v);
    TestSupport.tick(v, 5);
    v.comboCount = combo;
    v.posX = x;
    TestSupport.tick(v, 1);
  }

  static void noSwing(MakyuView v, int n) {
    for (int i = 0; i < n; i++) {
      // A null pattern leaves the choice of pattern to the view, and playOut runs the pitch to its
      // end with no tap.
      TestSupport.startPitch(v, null);
      TestSupport.playOut(v);
    }
  }

  @Test
  public void aPitchIsPickedForTheLevelFliesAndAGoodSwingScoresOverTicks() throws Exception {
    ActivityController<MainActivity> c = begin();
    MainActivity a = c.get();
    MakyuView v = a.gameView;
    int[] speedUp = {1, 0, 0, 0, 0, 0, 0};
    int[] before = v.speedPattern;
    // Seeding MakyuView.random lets the assertion below rebuild the same pattern from a fresh
    // Random(7) for level 0 and pitch count 0.
    MakyuView.random = new Random(7);
    TestSupport.tapField(v);
    // The first tap installs a new pattern array rather than refilling the old one.
    assertNotSame(before, v.speedPattern);
    assertEquals(1, MakyuView.phase);
    assertEquals(12, v.lives);
    assertArrayEquals(PatternGenerator.generate(new Random(7), 0, 0), v.speedPattern);
    // The status line stays empty while a pitch is in progress.
    assertEquals("", status(a));
    // The pattern is swapped after it was drawn, so the status shown at the end names only this
    // pattern's speed-up.
    v.speedPattern = speedUp;
    while (MakyuView.phase < 4) {
      TestSupport.tick(v, 1);
    }
    float x = v.posX;
    TestSupport.tick(v, 1);
    assertTrue(v.posX > x);
    // Stops six ticks before the ball would reach 577 at the current speed, the same lead swingAt
    // uses, so the swing meets the ball near 577.
    while (v.posX + v.speed * 6 < 577) {
      TestSupport.tick(v, 1);
    }
    TestSupport.tapField(v);
    while (MakyuView.phase == 4) {
      TestSupport.tick(v, 1);
    }
    assertEquals(5, MakyuView.phase);
    assertEquals(1, v.subState);
    assertEquals(1, v.comboCount);
    // The gain is added to totalScore over several ticks, so just after contact only part of it is
    // there.
    assertTrue(v.totalScore > 0 && v.totalScore < v.scoreGain);
    TestSupport.playOut(v);
    assertEquals(0, MakyuView.phase);
    assertEquals(v.scoreGain, v.totalScore);
    assertEquals(1, v.pitchCounts[0]);
    assertEquals(12, v.lives);
    // After play-out the status line names the pattern's effect, here speed_up, followed by makyu.
    assertEquals(a.getString(R.string.makyu_speed_up) + a.getString(R.string.makyu_makyu), status(a));
    TestSupport.stop(c);
  }

  @Test
  public void gradesFollowTheDistanceInsideTheWindowAndTheComboCapsAtTwelve() throws Exception {
    ActivityController<MainActivity> c = begin();
    MakyuView v = c.get().gameView;
    // x, combo before, grade, gain, lives after
    int[][] cases = {
      {588, 0, 1, 112, 12}, {566, 0, 1, 112, 12}, {590, 0, 2, 106, 12}, {598, 0, 2, 93, 12},
      {599, 0, 3, 88, 12}, {608, 0, 3, 75, 12}, {609, 0, 4, 71, 12}, {617, 0, 4, 58, 12},
      {618, 0, 5, 52, 11}, {640, 0, 5, 16, 11}, {483, 0, 5, -36, 11}, {671, 0, 5, -36, 11},
      {577, 10, 1, 230, 12}, {577, 11, 1, 240, 12}, {577, 12, 1, 240, 12}, {577, 40, 1, 240, 12}};
    // The table traces grades by distance from 577: 588 and 566 (11 either side) are grade 1 with
    // 112, 590 to 598 grade 2, 599 to 608 grade 3, 609 to 617 grade 4, and 618 or farther grade 5,
    // which costs a life, resets the combo and can lose points, -36 at 483 or 671. At 577, combo
    // 10 gives 230 and 11 or more give 240, while the stored combo still rises by one.
    for (int[] k : cases) {
      // Resetting between cases keeps one case's lives, score and combo out of the next.
      v.resetGame();
      swingAt(v, k[0], k[1]);
      TestSupport.playOut(v);
      String at = Arrays.toString(k);
      assertEquals(at, k[2], v.subState);
      assertEquals(at, k[3], v.scoreGain);
      // A negative gain leaves totalScore at 0 rather than below it.
      assertEquals(at, Math.max(0, k[3]), v.totalScore);
      assertEquals(at, k[4], v.lives);
      assertEquals(at, k[2] < 5 ? k[1] + 1 : 0, v.comboCount);
    }
    // 480 and 674 lie just outside the 482..672 window, so the judging tick records no contact:
    // subState 0, one try and the combo reset, with no play-out needed.
    for (int x : new int[] {480, 674}) {
      v.resetGame();
      swingAt(v, x, 3);
      assertEquals(0, v.subState);
      assertEquals(1, v.tryCount);
      assertEquals(0, v.comboCount);
    }
    TestSupport.stop(c);
  }

  @Test
  public void aMissedSwingOrNoSwingCostsTwoLivesAndSixEndTheGame() throws Exception {
    ActivityController<MainActivity> c = begin();
    MakyuView v = c.get().gameView;
    // An unswung pitch ends in subState 7, costs two lives, is counted in pitchCounts[6] and shows
    // the tap-again hint.
    noSwing(v, 1);
    assertEquals(7, v.subState);
    assertEquals(10, v.lives);
    assertEquals(1, v.pitchCounts[6]);
    assertEquals(c.get().getString(R.string.hint_tap_again), ShadowToast.getTextOfLatestToast());
    // 300 is far before the window, so the swing misses: subState 6, pitchCounts[5], two more
    // lives and the combo of 2 lost.
    swingAt(v, 300, 2);
    TestSupport.playOut(v);
    assertEquals(6, v.subState);
    assertEquals(8, v.lives);
    assertEquals(1, v.pitchCounts[5]);
    assertEquals(0, v.comboCount);
    // Three more losses bring lives to 2 without ending the round, and the hint toast has still
    // been shown only once.
    noSwing(v, 3);
    assertEquals(2, v.lives);
    assertEquals(0, MakyuView.phase);
    assertEquals(1, ShadowToast.shownToastCount());
    // The sixth loss empties the lives and moves to phase 7 with roundOver set; the next tap opens
    // the result dialog with score 0 and combo 0.
    noSwing(v, 1);
    assertEquals(0, v.lives);
    assertEquals(7, MakyuView.phase);
    assertTrue(v.roundOver);
    TestSupport.tapField(v);
    assertEquals(c.get().getString(R.string.result_message, 0, 0),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    TestSupport.stop(c);
  }

  /**
   * Reads the raw score the games client holds for the current player on the board named by the
   * string resource; getResult throws if the returned task has not completed.
   */
  static long board(MainActivity a, int id) {
    return MakyuApp.playGames.leaderboardsClient
        .loadCurrentPlayerLeaderboardScore(a.getString(id), 2, 0).getResult().get().getRawScore();
  }

  /**
   * Each hit is a swing at 577 on a plain pattern; the six no-swings after them spend all twelve
   * lives, so the round ends in phase 7 and a tap brings up the result dialog.
   */
  static AlertDialog endRound(MakyuView v, int hits) {
    for (int i = 0; i < hits; i++) {
      TestSupport.pitchAndSwing(v, new int[7], 577f);
    }
    noSwing(v, 6);
    assertEquals(7, MakyuView.phase);
    TestSupport.tapField(v);
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void aRoundEndsInGameOverKeepsItsBestsSubmitsThemAndOkStartsANewRound() throws Exception {
    // Runs the sign-in intent before the activity starts, so the round's results have a signed-in
    // player to be submitted for.
    GoogleSignIn.getSignedInAccountFromIntent(
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), null).getSignInIntent());
    ActivityController<MainActivity> c = begin();
    MainActivity a = c.get();
    MakyuView v = a.gameView;
    AlertDialog d = endRound(v, 3);
    int first = v.totalScore;
    // Three grade-1 hits, the first worth 112, with the combo growing, give at least 200.
    assertTrue(first >= 200);
    assertEquals(first, MakyuApp.bestScores[0]);
    assertEquals(3, MakyuApp.bestCombos[0]);
    assertEquals(first, MakyuApp.score);
    // The round's score goes to the easy score board, its combo to the easy combo board, and the
    // running total MakyuApp.score to the ex board.
    assertEquals(first, board(a, R.string.leaderboard_easy_scores));
    assertEquals(3, board(a, R.string.leaderboard_easy_combos_latest));
    assertEquals(first, board(a, R.string.leaderboard_ex));
    assertEquals(a.getString(R.string.result_message, first, 3), shadowOf(d).getMessage().toString());
    // OK starts a new round at once: score and max combo reset and the status shows the level
    // hint.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    TestSupport.idle();
    assertEquals(a.getString(R.string.status_hint_level), status(a));
    assertEquals(0, MakyuView.phase);
    assertEquals(0, v.totalScore);
    assertEquals(0, v.maxCombo);
    d = endRound(v, 1);
    int second = v.totalScore;
    // One hit scores less than the first round, so the bests keep the first round's values while
    // MakyuApp.score and the ex board add both rounds.
    assertTrue(second > 0 && second < first);
    assertEquals(a.getString(R.string.result_message, second, 1), shadowOf(d).getMessage().toString());
    assertEquals(first, MakyuApp.bestScores[0]);
    assertEquals(3, MakyuApp.bestCombos[0]);
    assertEquals(first + second, MakyuApp.score);
    assertEquals(first + second, board(a, R.string.leaderboard_ex));
    TestSupport.stop(c);
  }

  @Test
  public void theLevelBadgeOffersFiveLevelsAndTheChoiceRestartsTheRoundThere() throws Exception {
    ActivityController<MainActivity> c = begin();
    MainActivity a = c.get();
    MakyuView v = a.gameView;
    TestSupport.startPitch(v, null);
    // During a pitch a tap on the level badge opens nothing; once the pitch is played out the same
    // tap lists the five levels.
    tapAt(v, 335, 25);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    TestSupport.playOut(v);
    tapAt(v, 335, 25);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    String[] names = new String[5];
    int[] ids = {R.string.easy, R.string.normal, R.string.trick, R.string.anomani, R.string.manimani};
    for (int i = 0; i < 5; i++) {
      names[i] = a.getString(ids[i]);
    }
    assertArrayEquals(names, Arrays.stream(shadowOf(d).getItems()).map(String::valueOf).toArray());
    // Picking the fifth item sets level 4 and restarts the round with zero lives and pitch count,
    // until the next pitch refills the lives to 12 and draws its pattern for level 4.
    shadowOf(d).clickOnItem(4);
    TestSupport.idle();
    assertEquals(4, MakyuApp.selectedLevel);
    assertEquals(0, v.lives);
    assertEquals(0, v.getPitchCount());
    TestSupport.startPitch(v, null);
    assertArrayEquals(PatternGenerator.generate(new Random(7), 4, 0), v.speedPattern);
    assertEquals(12, v.lives);
    TestSupport.stop(c);
  }

  @Test
  public void withKosorenOnTheGameResumesInPracticeRepeatingUncountedPitches() throws Exception {
    // Storing the kosoren preference before start makes the game open at practice level 1.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putBoolean("kosoren", true).commit();
    ActivityController<MainActivity> c = begin();
    MainActivity a = c.get();
    MakyuView v = a.gameView;
    assertEquals(1, MakyuView.practiceLevel);
    int[] stop = {1, 0, 0, 1, 0, 0, 0};
    // In practice an unswung pitch still ends in subState 7 but is not counted and adds no bonus,
    // and the status appends the kosoren mark after the pattern's effects.
    TestSupport.startPitch(v, stop);
    TestSupport.playOut(v);
    assertEquals(0, MakyuView.phase);
    assertEquals(7, v.subState);
    assertEquals(0, v.getPitchCount());
    assertEquals(0, MakyuApp.bonuses[0]);
    assertEquals(a.getString(R.string.makyu_speed_up) + a.getString(R.string.makyu_stop)
        + a.getString(R.string.makyu_makyu) + " " + a.getString(R.string.makyu_kosoren), status(a));
    c.pause().resume();
    // After resume the timer is held again, so only the test's ticks keep moving the game.
    TestSupport.holdTimer(v);
    assertEquals(1, MakyuView.practiceLevel);
    // Six unswung practice pitches, enough to end a normal round, leave phase 0, the same stop
    // pattern, no round over and no counted pitches.
    noSwing(v, 6);
    assertArrayEquals(stop, v.speedPattern);
    assertEquals(0, MakyuView.phase);
    assertFalse(v.roundOver);
    assertEquals(0, v.getPitchCount());
    // Turning kosoren off and resuming returns to practice level 0 with lives at 0.
    MakyuApp.kosorenOn = false;
    c.pause().resume();
    TestSupport.holdTimer(v);
    assertEquals(0, MakyuView.practiceLevel);
    assertEquals(0, v.lives);
    TestSupport.stop(c);
  }

  @Test
  public void theTopLeftButtonShowsTheStatusAndTheHintMovesOn() throws Exception {
    ActivityController<MainActivity> c = begin();
    MainActivity a = c.get();
    MakyuView v = a.gameView;
    MakyuApp.score = 30;
    MakyuApp.bestScores[0] = 300;
    MakyuApp.bestScores[1] = 250;
    MakyuApp.ranks[0] = 5;
    MakyuApp.ranks[1] = 7;
    MakyuApp.bestCombos[1] = 6;
    // onTapReady moves the hint on to the status button.
    v.onTapReady();
    TestSupport.idle();
    assertEquals(a.getString(R.string.status_hint_status), status(a));
    // With score 30 the status dialog reports level 4 and 25 points to go, the best combo from
    // bestCombos[1], then each level's best and rank in order.
    tapAt(v, 150, 20);
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Level 4\nPoints to the next level: 25\nBest combo: 6\nEASY: best 300, rank 5\n"
        + "NORMAL: best 250, rank 7\nTRICK: best 0, rank 0\nANOMANI: best 0, rank 0\n"
        + "MANIMANI: best 0, rank 0", shadowOf(d).getMessage().toString());
    // Opening the status sets bonusUnlocked and moves the hint on to settings.
    assertTrue(MakyuApp.bonusUnlocked);
    assertEquals(a.getString(R.string.status_hint_settings), status(a));
    TestSupport.stop(c);
  }
}
