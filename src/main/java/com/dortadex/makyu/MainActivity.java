/*
 * Runs the game's single screen: a FrameLayout stacks the game view, a half-transparent status
 * line along the bottom and a grey banner box in the top-left corner, with its strings taken from
 * a context localized to the saved language. The lifecycle callbacks pass resume and pause on to
 * the game view, its MIDI player and its session, save and timer calls. onCreate also schedules an
 * hourly job and builds the Play Games manager when an account is already signed in. The game view
 * and each manager get one main-looper handler, whose switch plays tones, refreshes the status
 * line, opens the result, status and level dialogs or settings, and starts saves and remote
 * fetches. Scores, levels and the manager are shared through static fields of MakyuApp.
 */
package com.dortadex.makyu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

/**
 * The launcher: builds the game view with its status line and banner space, and runs every
 * message the game and Play Games send on one main-looper handler.
 */
public class MainActivity extends Activity {
  public static boolean instantApp = false;

  public MakyuView gameView;
  /** The activity's resources in the chosen language. */
  public Context localizedContext;
  public FrameLayout rootView;
  /** True while the banner space shows (it widens the top-left button). */
  public boolean panelShown = false;
  /** Kept in the save file. */
  public int pendingReset = 0;

  private MakyuApp app;
  private Handler handler;
  private TextView statusView;
  private TextView banner;
  private ToneGenerator toneGenerator;

  /** Tones for message 10: pitch, hit, good hit, missed swing. */
  private static final int[] TONES = {
      ToneGenerator.TONE_PROP_BEEP, ToneGenerator.TONE_PROP_ACK,
      ToneGenerator.TONE_PROP_BEEP2, ToneGenerator.TONE_PROP_NACK};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (MakyuApp) getApplication();
    // The locale is set on a copy of the configuration, so the activity's own resources keep the
    // system language and only localizedContext, which every dialog string here comes from,
    // follows the saved choice.
    Configuration configuration = new Configuration(getResources().getConfiguration());
    configuration.setLocale(MakyuApp.setLanguage(MakyuApp.stats.getLanguageCode(), this));
    localizedContext = createConfigurationContext(configuration);
    app.attachActivity(this);
    // Messages are handled synchronously on the main thread by handleMessage; the same handler
    // goes to the game view and to each PlayGamesManager created below.
    handler = new Handler(Looper.getMainLooper(), this::handleMessage);

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    rootView = new FrameLayout(this);
    statusView = new TextView(this);
    statusView.setTextColor(Color.WHITE);
    statusView.setBackgroundColor(0x80000000);
    statusView.setGravity(Gravity.CENTER_HORIZONTAL);
    banner = new TextView(this);
    banner.setText("AD");
    banner.setTextColor(Color.BLACK);
    banner.setBackgroundColor(Color.LTGRAY);
    gameView = new MakyuView(this, app, metrics.widthPixels, metrics.heightPixels);
    gameView.setHandler(handler);
    rootView.addView(gameView);
    rootView.addView(statusView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    // The banner box scales with the screen width as 200 by 50 units of a 640-unit-wide layout; on
    // a 320 px wide screen it is 100 by 25 px.
    rootView.addView(banner, new FrameLayout.LayoutParams(
        metrics.widthPixels * 200 / 640, metrics.widthPixels * 50 / 640, Gravity.TOP | Gravity.LEFT));
    setContentView(rootView);

    // saveSettings must run first: it copies the saved kosoren preference into
    // GameProgress.kosorenDefault, which the next line hands to MakyuApp.kosorenOn.
    MakyuApp.stats.saveSettings();
    MakyuApp.kosorenOn = GameProgress.kosorenDefault;
    instantApp = getPackageManager().isInstantApp();
    JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Job id 1 with a one-hour period; JobScheduler replaces an earlier job with the same id
    // rather than adding a second one.
    scheduler.schedule(new JobInfo.Builder(1, new ComponentName(this, MakyuJobService.class))
        .setPeriodic(60 * 60 * 1000L)
        .build());
    if (GoogleSignIn.getLastSignedInAccount(this) != null) {
      MakyuApp.playGames = new PlayGamesManager(this, app, handler);
    }
  }

  /** Creates the Play Games manager when there is none; it then signs in. */
  public void ensureLeaderboard() {
    if (MakyuApp.playGames == null) {
      MakyuApp.playGames = new PlayGamesManager(this, app, handler);
    }
  }

  /** The banner space shows only outside a game and while ads are not removed. */
  public void updateAdVisibility() {
    // Either a game in progress or the remove_ads preference hides the box and clears panelShown.
    panelShown = !MakyuView.isTouchActive() && !MakyuApp.stats.isAdsRemoved();
    banner.setVisibility(panelShown ? View.VISIBLE : View.GONE);
  }

  /** A new session after an hour away. */
  public void onSessionTimeout() {
    gameView.fetchRemoteState();
  }

  @Override
  protected void onResume() {
    super.onResume();
    gameView.onResume();
    // When MakyuApp.kosorenOn no longer matches MakyuView.practiceLevel (1 for on, 0 for off), the
    // level is updated and the game reset; with no change the running game is left as it was.
    int practiceLevel = MakyuApp.kosorenOn ? 1 : 0;
    if (MakyuView.practiceLevel != practiceLevel) {
      MakyuView.practiceLevel = practiceLevel;
      gameView.resetGame();
    }
    gameView.midiPlayer.setForeground(true);
    gameView.restoreSettings();
    gameView.checkSessionExpiry();
    updateAdVisibility();
  }

  @Override
  protected void onPause() {
    gameView.onPause();
    gameView.midiPlayer.setForeground(false);
    gameView.pauseSession();
    gameView.saveAndSendState();
    gameView.stopTimer();
    super.onPause();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (MakyuApp.playGames != null) {
      MakyuApp.playGames.handleSignInResult(requestCode, resultCode, data);
    }
  }

  /**
   * Returning false for unknown codes lets the Handler fall back to its own handleMessage, which
   * for a plain Handler does nothing.
   */
  private boolean handleMessage(Message message) {
    switch (message.what) {
      case 10:
        // Tones play only while the bgm preference is on; the generator is made on the first tone,
        // at volume 60 of 100 on the music stream, and reused afterwards.
        if (MakyuApp.stats.isSoundOn()) {
          if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
          }
          // arg1 picks the tone from TONES, so it must be 0..3; each tone lasts 80 ms.
          toneGenerator.startTone(TONES[message.arg1], 80);
        }
        break;
      case 20:
        // The text shown is whatever MakyuView.statusText holds when the message is handled, not
        // when it was posted.
        statusView.setText(MakyuView.statusText);
        break;
      case 30:
        endRound();
        break;
      case 31:
        showStatus();
        break;
      case 32:
        String[] levels = new String[5];
        for (int i = 0; i < 5; i++) {
          levels[i] = levelName(i);
        }
        new AlertDialog.Builder(this)
            .setTitle(localizedContext.getString(R.string.level_select))
            .setItems(levels, (dialog, which) -> gameView.changeLevel(which))
            .show();
        break;
      case 33:
        startActivity(new Intent(this, SettingsActivity.class));
        MakyuApp.reviewRequested = true;
        break;
      case 11:
        if (message.arg1 == 4 && MakyuApp.reviewLevel < MakyuApp.currentLevel()) {
          app.requestReview();
        }
        break;
      case 27:
        gameView.saveAndSendState();
        break;
      case 35:
      // Codes 35 and 81 both fetch the remote state; 82 applies the data update before the game
      // becomes tappable again.
      case 81:
        gameView.fetchRemoteState();
        break;
      case 82:
        app.handleDataUpdate();
        gameView.onTapReady();
        break;
      case 34:
      case 60:
        gameView.onTapReady();
        break;
      default:
        return false;
    }
    return true;
  }

  /** Message 30: keeps the level's bests, adds the experience, submits, and shows the result. */
  private void endRound() {
    // Worked example: a 2500-point round with a 12 combo on level 0 raises bestScores[0] and
    // bestCombos[0] to at least 2500 and 12, and adds 2500 to MakyuApp.score, so 100 becomes 2600.
    int level = MakyuApp.selectedLevel;
    int total = gameView.totalScore;
    int combo = gameView.maxCombo;
    MakyuApp.bestScores[level] = Math.max(MakyuApp.bestScores[level], total);
    MakyuApp.bestCombos[level] = Math.max(MakyuApp.bestCombos[level], combo);
    MakyuApp.score += total;
    if (MakyuApp.playGames != null) {
      // The hit count submitted is the sum of every level's bonuses entry; the bests and
      // experience above are kept even with no manager.
      int hits = 0;
      for (int bonus : MakyuApp.bonuses) {
        hits += bonus;
      }
      MakyuApp.playGames.submitScore(level, total);
      MakyuApp.playGames.submitScores(combo, MakyuApp.score, hits, level);
      MakyuApp.playGames.unlockByProgress(level, total, combo);
    }
    // The dialog cannot be cancelled, so the reset, the tap-ready state and the save run only when
    // OK is pressed.
    new AlertDialog.Builder(this)
        .setTitle(localizedContext.getString(R.string.result_title))
        .setMessage(localizedContext.getString(R.string.result_message, total, combo))
        .setCancelable(false)
        .setPositiveButton(localizedContext.getString(R.string.ok), (dialog, which) -> {
          gameView.resetGame();
          gameView.onTapReady();
          gameView.saveAndSendState();
        })
        .show();
  }

  /** Message 31: level, points to the next level, best combo, and each level's best and rank. */
  private void showStatus() {
    StringBuilder text = new StringBuilder()
        .append(localizedContext.getString(R.string.status_level, MakyuApp.currentLevel())).append('\n')
        .append(localizedContext.getString(R.string.status_next, app.getPointsToNextLevel())).append('\n')
        .append(localizedContext.getString(R.string.status_combo, app.getMaxCount()));
    for (int i = 0; i < 5; i++) {
      text.append('\n').append(localizedContext.getString(R.string.status_best,
          levelName(i), MakyuApp.bestScores[i], MakyuApp.ranks[i]));
    }
    new AlertDialog.Builder(this)
        .setTitle(localizedContext.getString(R.string.status_title))
        .setMessage(text)
        .setPositiveButton(localizedContext.getString(R.string.ok), null)
        .show();
    // bonusUnlocked is set as soon as the dialog opens, not when it is closed.
    MakyuApp.bonusUnlocked = true;
    gameView.onTapReady();
  }

  private String levelName(int level) {
    // Index 0..4 maps to these five string ids; any other level throws
    // ArrayIndexOutOfBoundsException.
    int[] names = {R.string.easy, R.string.normal, R.string.trick, R.string.anomani, R.string.manimani};
    return localizedContext.getString(names[level]);
  }
}
