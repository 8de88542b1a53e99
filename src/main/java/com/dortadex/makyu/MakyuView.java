/*
 * Runs a pitching game on an OpenGL surface. A fixed-rate Timer posts each tick to the main
 * looper. There updateGame advances the pitch when the view is not halted, then onTimerTick runs
 * idle and ranking checks. drawFrame paints the scene from the same fields. The static phase
 * drives each pitch: a touch at phase 0 rolls a speedPattern and starts the windup, a touch at
 * phase 4 swings, and updateGame grades the swing and ends the pitch at phase 6. Progress is one
 * comma-separated string whose field order getStateAsString and loadState share; it is kept
 * encrypted in a private file and can be exchanged with a cloud snapshot.
 */
package com.dortadex.makyu;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.opengles.GL10;

import app.render.SceneRenderer;

public class MakyuView extends GLSurfaceView {
  /**
   * Replaced by a new main-looper Handler on every FrameTask run; it only carries the tick from
   * the timer thread to the main thread.
   */
  private static Handler timerHandler;
  /**
   * Static, so the handler set through setHandler on any instance receives every postUiEvent call;
   * while it is null, events are dropped.
   */
  private static Handler uiHandler;

  /**
   * Vertical offset in logical pixels. It is added to the ball, batter and pitcher y positions and
   * to the phase 5 exit line, which is -20 - pitchOffset.
   */
  public static int pitchOffset = 40;
  /**
   * Shared by randomInRange and created in the constructor, so randomInRange needs a constructed
   * view first.
   */
  static Random random;
  private Timer timer;
  private FrameTask frameTask;
  // === Screen states ===
  public static int STATE_TAP_TO_START = 2;
  public static int STATE_TUTORIAL = 3;

  /**
   * Renderer handed to setRenderer; the draw methods index its sprites array directly with
   * computed sprite numbers.
   */
  private final SceneRenderer bridge;
  private static MakyuApp appInstance;
  Context context;
  private int viewWidth = 1;
  private int viewHeight = 1;

  /**
   * Starts at 800, so the first 1000-tick check in onTimerTick comes after 201 ticks instead of
   * 1001; restoreSettings sets it back to 800.
   */
  private static int frameCounter = 800;
  /**
   * Three minutes between idle events. In debug builds it is 0, so any positive elapsed time at a
   * periodic check posts event 27.
   */
  private static final long idleTimeoutMs = BuildFlags.debug ? 0 : 180000;
  /**
   * Counts timer ticks while statusText is non-empty; cleared when a pitch result is handled and
   * in resetGame.
   */
  static long idleTicks = 0L;

  /**
   * Ball position in the 640-wide logical space; drawBall copies posX and posY into prevX and
   * prevY after each draw.
   */
  float prevX;
  float posX;
  float prevY;
  float posY;
  /**
   * Logical pixels added to posX per moving tick. In phase 5 it holds the batted speed and is
   * subtracted instead.
   */
  float speed;
  float scrollTarget;
  /**
   * Display-only displacement added when drawing. The clone, tornado and stop-slide patterns set
   * it without changing posX.
   */
  float offsetX;
  float offsetY;
  /**
   * 21 draws the ball normally; 22 makes updateGame fade it out through fadeLevel.
   */
  int animId;
  int nextAnimId;
  boolean smallBall;
  /**
   * Drives the cross-fade in drawBall between the ball and its afterimage left at the pre-warp
   * spot.
   */
  float afterimageFade;
  /**
   * Offset from posX at which the afterimage is drawn, so it sits where the ball was before the
   * jump: -warpDistance after a forward warp, +shift after a backward one.
   */
  int warpShift;
  /**
   * Ball alpha, stepped by 0.07 per tick toward 0 while animId is 22 and back up otherwise.
   */
  float fadeLevel;
  /**
   * Moving ticks of the current pitch while patterns apply; at 1000 the pitch is marked finished.
   */
  long tickCounter;
  boolean finished;
  // Movement/timing
  int moveMode;        // 1 while the ball is stopping
  int stageIndex;      // stage within a pattern run
  int moveTicks;       // elapsed ticks in current stage
  /**
   * True once the forward stop slide has slowed to zero; from then the ball slides back to
   * slideStartX at increasing speed.
   */
  boolean sliding;
  float slideStartX;
  float slideSpeed;
  // Per-pitch pattern state (logged during test runs)
  int speedChangeDone; // speed change finished
  int smallBallDone;   // small-ball phase finished
  int invisibleDone;   // invisible phase finished
  /**
   * Stop duration per stage in ticks, 19..48 from randomInRange(30) + 20.
   */
  int[] thresholdA = new int[2];
  /**
   * Trigger x per stage, 149..348, kept ascending by onTouch; stop patterns fire at 1.2 times this
   * value and shift patterns at the value itself.
   */
  int[] thresholdB = new int[2];
  int warpCount;       // teleport event counter
  /**
   * Forward warps fire past this x, 149..248; backward warps fire 220 further on.
   */
  int warpThreshold;
  /**
   * Jump length 99..148; backward warps jump 1.8 times this.
   */
  int warpDistance;
  int bonusTicks;
  float waveSpeed;     // speedPattern[5] vertical step
  int cloneAngle;      // speedPattern[2] angle
  int tornadoPhase;    // speedPattern[5]==3
  /**
   * Tallies for hit grades 1..4 at indexes 0..3, written only to the test log; cleared at each
   * pitch start and in resetGame.
   */
  int[] hitCounts = new int[4];
  /**
   * Static and separate from MakyuApp.phase, which is the value save and load carry.
   */
  static int phase; // pitch state machine: 0 = idle, 5 = ball hit, 6 = result, 7 = game over
  boolean testMode = BuildFlags.testMode;
  int testRunCount;

  /**
   * Null when initCipher fails; encryptState and decryptState catch cipher errors and fall back to
   * plain Base64.
   */
  private SecretKeySpec secretKey;
  private boolean firstFrame;

  /**
   * Batter sprite index that also encodes swing progress: 13 before a pitch, 14 ready, 15..18 the
   * swing, 32..34 the hit follow-through, with 19 redirected by subState to 29 or 31.
   */
  int batFrame;
  /**
   * Result of the current pitch: 0 undecided, 1..4 hit grades from best to worst, 5 a miss, 6 the
   * ball passing after a swing, 7 the ball passing with no swing.
   */
  int subState;
  /**
   * Checked by every posted tick before updateGame; onTimerTick runs either way.
   */
  volatile boolean halted;
  MidiPlayer midiPlayer;
  /**
   * Set at game over so that the next onTouch calls finishRound; saved and restored with the
   * state.
   */
  boolean roundOver;
  /**
   * Set by finishRound and cleared by resetGame; while set, onTouch ignores touches.
   */
  boolean paused;
  boolean menuOpen;
  int pendingLevel;
  /**
   * Seven pattern slots from PatternGenerator. Slot 0 is the speed change, 1 the small ball, 2
   * invisible or clone, 3 stop or shift, 4 warp, 5 wave, zigzag or tornado, and 6 is copied into
   * extraLevel. A 0 in a slot applies nothing.
   */
  int[] speedPattern;
  /**
   * Counted in halves of the six icons drawLives shows: 12 fills them all, a miss costs 1 and a
   * ball that passes costs 2.
   */
  int lives;
  int totalScore;
  int comboCount;
  private long lastTickTime;
  private float density;
  /**
   * getPitchCount taken when a pitch starts; below 20 it widens the hit window, and its size picks
   * speedTier.
   */
  int pitchCount;
  int animTimer;
  /**
   * Result tallies by outcome: 0..3 hit grades, 4 miss, 5 passed after a swing, 6 passed with no
   * swing. They are not raised in practice.
   */
  int[] pitchCounts;
  int currentLevel;
  /**
   * 0..3 from pitchCount at pitch start; tier 0 slows pitches, and tiers above 1 behave like tier
   * 1 for speed.
   */
  int speedTier;
  int scoreGain;
  int scorePerTick;
  int pendingScore;
  /**
   * Nonzero once a pitch result is shown; gates drawStateIcon and the gain digits.
   */
  int scoreVisible;
  /**
   * Cycles 0..6 to pick sprites 50..56 for the grade 1 icon.
   */
  int animFrame;
  int spinFrame;
  private int frameTick;
  /**
   * Tick counter shared by the windup phases, the swing frames and the whiff recovery; each resets
   * it at its own step length.
   */
  int stepTimer;
  /**
   * Copy of speedPattern[6]. When nonzero it lowers batted speed and points, and the draw methods
   * shift pitcher and ball sprites by it.
   */
  int extraLevel;
  int retryCount;
  String serialKey;
  private String keySeed;
  /**
   * 0 normally. 18, then 29, then 17 down to 15 step the batter back to the ready frame after a
   * swing that missed the hit range.
   */
  int stateTimer;
  /**
   * Failed swings on this pitch. scoreGain is divided by tryCount + 1, and each one lengthens the
   * recovery hold by 20 ticks.
   */
  int tryCount;
  /**
   * -1 when idle. After a result it counts ticks and posts event 21 once past 200, or 300 in
   * turbo, then returns to -1.
   */
  long bannerTimer;
  int hitPoints;
  boolean musicEnabled;
  boolean soundOn;
  int bonusCount;
  int masterVolume;
  /**
   * After a result, starts the next pitch on its own and skips most of the windup.
   */
  boolean autoFire;
  /**
   * Shortens the timer period to 6 ms, adds a third to scoreGain and adds 100 ticks to the banner
   * delay.
   */
  boolean turboMode;

  /**
   * Read from string resources in the constructor; initCipher, the file reader and the cipher
   * calls all need these three set first.
   */
  private String cipherName;
  private String charsetName;
  private String saveFileName;

  /**
   * Above 0 means practice: tallies and level averages are not recorded, the pattern is not
   * re-rolled, and running out of lives does not end the round.
   */
  static int practiceLevel;
  /**
   * Static text the UI reads after event 20; describeSpeedMods or a hint resource fills it.
   */
  public static String statusText;
  public static String statusDetail;
  /**
   * Static flag that a game is under way; getScreenState treats it as STATE_GAME.
   */
  private static boolean touchActive = false;
  // Longest combo in the current session.
  int maxCombo;

  /**
   * compactLayout moves the HUD 20 logical pixels left and the lives row 12 down.
   */
  private static int layoutBaseX = -(BuildFlags.compactLayout ? 20 : 0);
  private static int layoutBaseY = BuildFlags.compactLayout ? 12 : 0;
  /**
   * HUD anchors in logical pixels; the grade and gain rows sit 22 apart below the combo digits.
   */
  private static int totalScoreX = layoutBaseX + 467;
  private static int comboDigitsX = layoutBaseX + 523;
  private static int comboDigitsY = 46;
  private static int gradeX = layoutBaseX + 532;
  private static int gradeY = 46 + 22;
  private static int gainX = layoutBaseX + 560;
  private static int gainY = gradeY + 22;

  /**
   * drawStateIcon steps its flash counters when frameTick exceeds this, so every second frame.
   */
  private static int frameDelay = 1;
  public static int STATE_GAME = 1;
  public static int STATE_LEVEL_SELECT = 4;
  public static int STATE_STATUS = 5;
  public static int STATE_SETTINGS = 6;
  public static int STATE_SIGN_IN = 9;
  public static int STATE_IDLE = 0;

  /**
   * Order matters here. cipherName and charsetName must be read before initCipher. The cipher and
   * saveFileName must be ready before restoreProgress reads the file. The timer is not started
   * here; it waits for restoreSettings or a touch to call setHalted(false).
   */
  public MakyuView(Context ctx, MakyuApp app, int w, int h) {
    super(ctx);
    getHolder().addCallback(this);
    firstFrame = false;
    halted = true;
    roundOver = false;
    paused = false;
    menuOpen = false;
    pendingLevel = -1;
    speedPattern = new int[7];
    pitchCounts = new int[7];
    testRunCount = 0;
    frameTick = 0;
    context = ctx;
    appInstance = app;
    // GLES 1.x context, matching the GL10 calls the draw methods make.
    setEGLContextClientVersion(1);
    bridge = new SceneRenderer(ctx);
    setRenderer(bridge);
    viewWidth = w;
    viewHeight = h;
    // Scale from the 640-wide logical layout to pixels; onMeasure recomputes it when the view is
    // measured.
    density = w / 640.0f;
    serialKey = getSerial();
    lastTickTime = 0L;
    random = new Random();
    practiceLevel = 0;
    retryCount = 0;
    midiPlayer = new MidiPlayer();
    midiPlayer.setup();
    // keySeed starts from the serial run through getNativeString mode 0, and the serial is appended
    // again below before initCipher derives the file key from the result.
    keySeed = midiPlayer.getNativeString(serialKey, 0);
    cipherName = context.getString(R.string.a3);
    charsetName = context.getString(R.string.u3);
    saveFileName = context.getString(R.string.data);
    // Clears the session first; restoreProgress later overwrites these values from the save when
    // one exists.
    resetSession();
    keySeed += serialKey;
    // A failed key setup leaves secretKey null rather than stopping construction.
    try {
      initCipher();
    } catch (Exception ignored) {
    }
    resetGame();
    restoreProgress();
    // Only count as active if saved progress has pitch data
    if (getPitchCount() > 0) {
      touchActive = true;
    }
  }

  /**
   * Runs on every tick, halted or not. Every 1001 ticks, about 10 s at the 10 ms period, it stamps
   * lastSaveTime. When more than idleTimeoutMs has passed since lastLoadTime, or the clock moved
   * backwards, it posts event 27 and restarts the interval. It also refreshes ranks when the games
   * service object exists.
   */
  private static void onTimerTick() {
    frameCounter++;
    if (!statusText.equals("")) idleTicks++;
    if (frameCounter > 1000) {
      frameCounter = 0;
      MakyuApp.lastSaveTime = System.currentTimeMillis();
      long elapsed = MakyuApp.lastSaveTime - MakyuApp.lastLoadTime;
      // A negative elapsed time means the clock went back; it is treated like a timeout so the
      // interval restarts from now.
      if (elapsed > idleTimeoutMs || elapsed < 0L) {
        MakyuApp.lastLoadTime = MakyuApp.lastSaveTime;
        postUiEvent(27);
      }
      if (MakyuApp.playGames != null) {
        MakyuApp.playGames.loadRanks();
        if (!statusText.equals("")) MakyuApp.playGames.loadTopThree(true);
      }
    }
  }

  /**
   * Decides whether a cloud snapshot may replace local progress. A snapshot with another player id
   * is accepted. One with the same id is accepted only when its field 0 is larger than the local
   * bonus sum: local 40 against saved 55 accepts, 55 against 55 refuses. No games object or player
   * id, a parse error or fewer than three fields refuses.
   */
  private boolean isRemoteStateAccepted(String serializedState) {
    if (MakyuApp.playGames == null || MakyuApp.playGames.playerId == null) {
      return false;
    } else {
      try {
        String[] arr = serializedState.split(",");
        int savedBonusSum = Integer.parseInt(arr[0]);
        String savedId = arr[1];
        // the third field must be present
        String savedName = arr[2];
        if (!MakyuApp.playGames.playerId.equals(savedId)) {
          return true;
        }
        int bonusSum = 0;
        int i = 0;
        while (i < 5) {
          bonusSum += MakyuApp.bonuses[i];
          ++i;
        }
        // Equal sums refuse, so a snapshot is taken only when it holds more recorded hits than the
        // device.
        if (bonusSum >= savedBonusSum) {
          return false;
        }
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  /**
   * If decryption fails, the input is treated as plain Base64. If
   * that also fails, the result is "", which later length checks treat as no data.
   */
  private String decryptState(String encrypted) {
    // Reverses encryptState: Base64 text in, cipher output decoded, then decrypted with secretKey.
    try {
      Cipher cipher = Cipher.getInstance(cipherName);
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      byte[] payload = Base64.decode(encrypted.getBytes(charsetName), Base64.DEFAULT);
      return new String(cipher.doFinal(payload));
    } catch (Exception ignored) {
      try {
        // The fallback reads text that encryptState wrote as plain Base64 when its cipher step
        // failed.
        byte[] payload = Base64.decode(encrypted.getBytes(charsetName), Base64.DEFAULT);
        return new String(payload);
      } catch (Exception ignored2) {
        return "";
      }
    }
  }

  /**
   * If encryption fails, the text is stored as plain Base64, which
   * the decrypt fallback can still read.
   */
  private String encryptState(String plainText) {
    // The Base64 text of the cipher output is what writeSavedState puts in the file, with nothing
    // around it.
    try {
      Cipher cipher = Cipher.getInstance(cipherName);
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      byte[] payload = plainText.getBytes(charsetName);
      byte[] encrypted = cipher.doFinal(payload);
      return Base64.encodeToString(encrypted, Base64.DEFAULT);
    } catch (Exception ignored) {
      try {
        return Base64.encodeToString(plainText.getBytes(), Base64.DEFAULT);
      } catch (Exception ignored2) {
        return "";
      }
    }
  }

  /**
   * Zeroes the session part of the save: selected level, lives, score, both combo counts and the
   * seven tallies, plus what appInstance.resetAll clears. Callers that replace a bad or missing
   * save follow it with saveState.
   */
  private void resetSession() {
    MakyuApp.selectedLevel = 0;
    lives = 0;
    totalScore = 0;
    comboCount = 0;
    maxCombo = 0;
    for (int i = 0; i < 7; ++i) {
      pitchCounts[i] = 0;
    }
    appInstance.resetAll();
  }

  /**
   * Ends a round after game over. Tallies 0..4, the hit grades and misses, are added into
   * MakyuApp.penalties slot by slot; tallies 5 and 6 are not added. paused stays set until
   * resetGame, so touches are ignored meanwhile.
   */
  private void finishRound() {
    roundOver = false;
    paused = true;
    pauseSession();
    for (int i = 0; i < 5; i++) {
      MakyuApp.penalties[i] += pitchCounts[i];
    }
    postUiEvent(30);
    saveState();
    autoFire = MakyuApp.stats.isAutoFire();
    turboMode = MakyuApp.stats.isTurboMode();
  }

  /**
   * Truncates toward zero. With a 1280-pixel-wide view, density is 2, so logical 552 maps to 1104.
   */
  private int toScreenPx(int logicalPx) {
    return (int) (logicalPx * density);
  }

  public static boolean isTouchActive() {
    return touchActive;
  }

  /**
   * Returns -1..max-2, not 0..max-1; randomInRange(5) is one of -1, 0, 1, 2 or 3. max must be
   * positive or nextInt throws.
   */
  private static int randomInRange(int max) {
    return random.nextInt(max) - 1;
  }

  /**
   * Field order must match getStateAsString exactly. When isLocalSave is false (remote snapshot),
   * the local session fields (selectedLevel, lives, totalScore, combos) are skipped but their slots
   * still advance idx. Fields assigned before a parse failure keep their new values.
   */
  private void loadState(String stateStr, boolean isLocalSave) {
    // Fields are read by position: 4 header fields, 17 per level slot for 5 slots, 87 padding, 13
    // flags, 100 progress values, then the session block, 312 in all.
    int i;
    try {
      String[] parts = stateStr.split(",");
      // Field 0 is the bonus sum that getStateAsString writes first; it is stored as dataLevel.
      MakyuApp.dataLevel = Integer.parseInt(parts[0]);
      // Fields 0..2 are the bonus sum, player id and name used by isRemoteStateAccepted. Parsing
      // starts at the version in field 3.
      String version = parts[3];

      boolean versionMatch = false;
      // Only these two version strings are loaded. Any other version clears and rewrites a local
      // save, and leaves a remote snapshot unapplied.
      if (version.equals(context.getString(R.string.data_version1))) {
        versionMatch = true;
        if (!isLocalSave) {
          postUiEvent(82);
        }
      } else if (version.equals(context.getString(R.string.data_version2))) {
        versionMatch = true;
      }
      if (versionMatch) {
        MakyuApp.dataVersion = version;
      } else {
        if (isLocalSave) {
          resetSession();
          saveState();
        }
        return;
      }

      // Slot i starts at field 4 + 17*i, so slot 2's bestScores value is field 38.
      int idx = 4;
      i = 0;
      while (i < 5) {
        MakyuApp.bestScores[i] = Integer.parseInt(parts[idx++]);
        MakyuApp.bestCombos[i] = Integer.parseInt(parts[idx++]);
        MakyuApp.ranks[i] = Integer.parseInt(parts[idx++]);
        MakyuApp.minValues[i] = Integer.parseInt(parts[idx++]);
        MakyuApp.ratios[i] = Float.parseFloat(parts[idx++]);
        MakyuApp.weights[i] = Float.parseFloat(parts[idx++]);
        MakyuApp.bonuses[i] = Integer.parseInt(parts[idx++]);
        MakyuApp.penalties[i] = Integer.parseInt(parts[idx++]);

        MakyuApp.gridA[0][i] = Integer.parseInt(parts[idx++]);
        MakyuApp.gridA[1][i] = Integer.parseInt(parts[idx++]);
        MakyuApp.gridB[0][i] = Integer.parseInt(parts[idx++]);
        MakyuApp.gridB[1][i] = Integer.parseInt(parts[idx++]);

        // five unused fields
        ++idx;
        ++idx;
        ++idx;
        ++idx;
        ++idx;
        // Slots 2..4 clamp bestCombos above 200 back to 0 on load.
        if (i >= 2) {
          if (MakyuApp.bestCombos[i] > 200) {
            MakyuApp.bestCombos[i] = 0;
          }
        }
        ++i;
      }

      // 87 unused fields
      i = 0;
      // After this loop idx is 176, the first of the 13 flag fields.
      while (i < 87) {
        ++idx;
        ++i;
      }

      // flags and timestamps
      MakyuApp.bonusUnlocked = Integer.parseInt(parts[idx++]) == 1;
      roundOver = Integer.parseInt(parts[idx++]) == 1;
      MakyuApp.rewardTime = Long.parseLong(parts[idx++]);
      MakyuApp.storedFlag = Integer.parseInt(parts[idx++]) == 1;
      practiceLevel = Integer.parseInt(parts[idx++]);
      MakyuApp.musicOn = Integer.parseInt(parts[idx++]) == 1;
      MakyuApp.reviewRequested = Integer.parseInt(parts[idx++]) == 1;
      MakyuApp.lastRewardTime = Long.parseLong(parts[idx++]);
      MakyuApp.reviewLevel = Integer.parseInt(parts[idx++]);
      MakyuApp.rankCursor = Integer.parseInt(parts[idx++]);
      MakyuApp.lastCheckTime = Long.parseLong(parts[idx++]);

      MakyuApp.signedIn = Integer.parseInt(parts[idx++]) == 1;
      MakyuApp.adPending = Integer.parseInt(parts[idx++]) == 1;

      // 100 progress values
      i = 0;
      // idx advances even when playGames is null so the following fields stay aligned.
      while (i < 100) {
        if (MakyuApp.playGames != null) {
          PlayGamesManager.achieveProgress[i] = Integer.parseInt(parts[idx]);
        }
        ++idx;
        ++i;
      }

      MakyuApp.levelIndex = Integer.parseInt(parts[idx++]);
      // Field 290 holds the constant 1 that getStateAsString writes; it is skipped.
      ++idx;
      MakyuApp.slotCount = Integer.parseInt(parts[idx++]);

      // ========== Mid-game only fields ==========
      if (isLocalSave) {
        // These three local-only fields sit at 292..294; a remote snapshot leaves the current
        // level, lives and score as they are.
        MakyuApp.selectedLevel = Integer.parseInt(parts[idx++]);
      } else {
        ++idx;
      }
      if (isLocalSave) {
        lives = Integer.parseInt(parts[idx++]);
      } else {
        ++idx;
      }
      if (isLocalSave) {
        totalScore = Integer.parseInt(parts[idx++]);
      } else {
        ++idx;
      }

      // ========== Session data ==========
      MakyuApp.score = Integer.parseInt(parts[idx++]);

      // 7 pitch result counters
      i = 0;
      // Unlike lives and score, the seven tallies are also taken from remote snapshots.
      while (i < 7) {
        pitchCounts[i] = Integer.parseInt(parts[idx++]);
        ++i;
      }

      // combo counters
      if (isLocalSave) {
        comboCount = Integer.parseInt(parts[idx++]);
      } else {
        ++idx;
      }
      if (isLocalSave) {
        maxCombo = Integer.parseInt(parts[idx++]);
      } else {
        ++idx;
      }
      MakyuApp.multiplier = Integer.parseInt(parts[idx++]);
      MakyuApp.currentValue = Integer.parseInt(parts[idx++]);
      MakyuApp.totalCount = Integer.parseInt(parts[idx++]);
      MakyuApp.mainActivity.pendingReset = Integer.parseInt(parts[idx++]);

      // timestamps (skipped for instant apps)
      if (MainActivity.instantApp) {
        ++idx;
        ++idx;
      } else {
        MakyuApp.lastLoadTime = Long.parseLong(parts[idx++]);
        MakyuApp.lastSaveTime = Long.parseLong(parts[idx++]);
      }
      // Last field, index 311; it sets MakyuApp.phase, not this view's static phase that runs the
      // pitch.
      MakyuApp.phase = Integer.parseInt(parts[idx]);

    } catch (Exception e) {
      // A local save that fails to parse is replaced by a fresh session and written back; a remote
      // snapshot that fails is dropped.
      if (isLocalSave) {
        resetSession();
        saveState();
      }
    }
  }

  /**
   * Reads the save file, joins its lines with a comma after each, then decrypts. A missing or
   * unreadable file leaves the text empty; restoreProgress treats any result of 10 characters or
   * fewer as no save.
   */
  private String readSavedState(Context ctx) {
    String result = "";
    try (FileInputStream stream = ctx.openFileInput(saveFileName);
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charsetName))) {
      while (true) {
        String line = reader.readLine();
        if (line == null) break;
        result = result + line + ",";
      }
    } catch (Exception ignored) {
    }
    return decryptState(result);
  }

  private void writeSavedState(Context ctx, String plainState) {
    try {
      // Each save replaces the whole file.
      FileOutputStream stream = ctx.openFileOutput(saveFileName, Context.MODE_PRIVATE);
      OutputStreamWriter writer = new OutputStreamWriter(stream, charsetName);
      // The whole file is the encrypted text, which replaces any earlier content.
      writer.write(encryptState(plainState));
      writer.flush();
      writer.close();
    } catch (Exception ignored) {
    }
  }

  private static void postUiEvent(int evt) {
    postUiEventWithArg(evt, 0);
  }

  /**
   * Puts evt in Message.what and arg in arg1 for the UI handler; when no handler has been set, the
   * event is dropped.
   */
  private static void postUiEventWithArg(int evt, int arg) {
    if (uiHandler != null) {
      Message msg = Message.obtain();
      msg.what = evt;
      msg.arg1 = arg;
      uiHandler.sendMessage(msg);
    }
  }

  /**
   * Event 33; onTouch sends it for the top-right strip.
   */
  private void sendHintRequest() {
    postUiEvent(33);
  }

  private void drawBall(GL10 gl) {
    // A warp sets afterimageFade just under 1, so the afterimage is drawn only while it decays
    // toward 0.
    boolean showAfterimage = this.afterimageFade < 1.0f && this.afterimageFade > 0.0f;

    float visibility = this.fadeLevel;
    if (showAfterimage) {
      // Example: afterimageFade 0.99 with fadeLevel 1 gives the ball alpha 0.01 and the afterimage
      // 0.99. At 0.5 both are 0.5, so the ball fades in at its new spot as the old one fades out.
      visibility = visibility * (1.0f - this.afterimageFade);
    }

    // Sprite 21 is the normal ball and 70 the small one; extraLevel 1 switches them to 84 and 86.
    int spriteIdx = 21;
    if (extraLevel == 1) {
      spriteIdx = smallBall ? 86 : 84;
    } else {
      spriteIdx = smallBall ? 70 : spriteIdx;
    }

    // Skipped once the ball is past the right edge or above the top, which covers both a ball that
    // passed the batter and a batted ball leaving the screen.
    if (posX <= 635.0f && posY > -20.0f) {
      bridge.sprites[spriteIdx].drawAt(gl,
          toScreenPx((int) (posX + offsetX)),
          toScreenPx((int) (posY - 7.0f + pitchOffset + offsetY)),
          density, density, visibility);
    }

    if (showAfterimage) {
      // Drawn at the integer part of posX plus warpShift, which is the position before the warp.
      bridge.sprites[spriteIdx].drawAt(gl,
          toScreenPx((int) ((int) posX + warpShift + offsetX)),
          toScreenPx((int) (posY - 7.0f + pitchOffset + offsetY)),
          density, density, 1.0f - visibility);
    }

    prevX = posX;
    prevY = posY;
  }

  private void drawBatter(GL10 gl) {
    // batFrame is the sprite index itself, so the swing animation is the run of batFrame values
    // that updateGame steps through.
    bridge.sprites[batFrame].draw(gl,
        toScreenPx(550), toScreenPx(pitchOffset + 75),
        density, density);
  }

  /**
   * One game tick. The banner timer and swing handling come first, and a swing can be graded
   * there. The phase switch then handles windup, batted flight and results, returning for phases
   * 1, 2, 5 and 6. Phases 3 and 4 go on to pitch movement: the stop or shift pattern, fades,
   * slides, the per-tick patterns, and finally posX advancing.
   */
  private void updateGame() {
    float hitWindowBonus;
    float extraSpeed;
    float slowPitchScale;

    hitWindowBonus = 0.0f;
    extraSpeed = 1.0f;
    slowPitchScale = 1.0f;

    // autoPlay swings as soon as the ball passes x 552, which lies inside the hit window.
    if (BuildFlags.autoPlay) {
      if (posX > 552.0f && isTouchActive()) {
        onTouch(500.0f, 500.0f);
      }
    }

    if (bannerTimer >= 0) {
      bannerTimer = bannerTimer + 1;
      // Example: without turbo, event 21 goes out on the tick bannerTimer reaches 201.
      if (bannerTimer > (turboMode ? 100 : 0) + 200) {
        postUiEvent(21);
        bannerTimer = -1;
      }
    }

    // Labeled so that a swing finding the ball outside the hit range can leave before the scoring
    // code.
    hitCheck:
    if (stateTimer > 14 && batFrame != 31 && batFrame != 23) {
      stepTimer = stepTimer + 1;
      // stateTimer above 14 means a failed swing is being unwound. From 18 it goes to 29 after 3
      // ticks and holds frame 29 for tryCount*20 + 20 ticks. It then steps stateTimer and batFrame
      // down together every 7 ticks, 17, 16, 15, 14; at 14 stateTimer drops to 0 and the batter is
      // ready again. Frames 31 and 23 are excluded, so an ended pitch is not unwound.
      if (stateTimer == 18 && stepTimer > 2) {
        batFrame = 18;
        stateTimer = 29;
        stepTimer = 0;
      } else if (stateTimer == 29 && (stepTimer < (tryCount * 20 + 20) || posX > 482.0)) {
        batFrame = 29;
        // If the ball gets past x 482 during the hold, the result shows as passed after a swing;
        // the pass line later charges it.
        if (posX > 482.0) {
          subState = 6;
          scoreVisible = 1;
        }
      } else if (stepTimer > 6) {
        if (stateTimer == 29) {
          stateTimer = 18;
          batFrame = 18;
        }
        stepTimer = 0;
        stateTimer = stateTimer - 1;
        batFrame = batFrame - 1;
        if (stateTimer == 14) {
          stateTimer = 0;
        }
      }
    } else if (!((batFrame > 14 && batFrame < 19) || (subState == 1 || subState == 2) && (batFrame > 31) && (batFrame < 35)) && !testMode) {
      // no swing in progress
    } else {
      // In test mode the block above never skips, so grading runs on every tick without any touch.
      if (!testMode) {
        stepTimer = stepTimer + 1;
        // Frames up to 17 advance every 3 ticks and later ones every 7. A swing from 15 reaches 17
        // on the sixth tick after the touch, and that tick alone decides hit or whiff.
        if (stepTimer > (batFrame > 17 ? 1 : 0) * 4 + 2) {
          batFrame = batFrame + 1;
          stepTimer = 0;
        }
        // Frame 35 ends the follow-through by wrapping to 19; 19 then becomes 29 or 31 when the
        // pitch ended with subState 6 or 5.
        if (batFrame == 35) batFrame = 19;
        if (batFrame == 19 && subState == 6) batFrame = 29;
        if (batFrame == 19 && subState == 5) batFrame = 31;
      }
      // Early pitches widen the hit window. With pitchCount 10 and currentLevel 1, hitWindowBonus
      // is 0.5, so criticalWindow is 0.9 and hitRange is 45, which accepts x 507..647 around the
      // 577 center.
      if (pitchCount < 20) {
        hitWindowBonus = (20 - pitchCount) / (float) (currentLevel * 20);
      }
      float criticalWindow = 0.4f + hitWindowBonus;
      double hitRange = criticalWindow * 50.0f;
      // The accepted band is centred on 577, 25 pixels to each side of the core plus hitRange.
      if (batFrame == 17 && posX >= 552.0 - hitRange && posX <= hitRange + 602.0 && subState == 0) {
        // ball is inside the hit range
      } else if (!testMode) {
        // Frames 15 and 16 only leave the block; frame 17 outside the range is the whiff, which
        // starts the recovery and breaks the combo.
        if (batFrame == 17 && subState == 0) {
          stepTimer = 0;
          tryCount = tryCount + 1;
          stateTimer = 18;
          comboCount = 0;
          postStateChange(3);
        }
        break hitCheck;
      }

      if (!testMode) {
        phase = 5;
        offsetX = 0.0f;
        offsetY = 0.0f;
      }

      // Distance from the 577 sweet spot, divided by a factor that grows with the window. Example:
      // posX 590 with criticalWindow 0.4 gives 13 / 1.4 = 9, grade 3.
      hitPoints = (int) posX - 577;
      if (hitPoints < 0) {
        hitPoints = -hitPoints;
      }
      int distance = (int) (hitPoints / (criticalWindow + 1.0f));
      hitPoints = distance;
      if (!testMode) {
        // Batted speed for phase 5 is 22 - distance - 6*extraLevel, so distance 9 sends the ball
        // back at 13 pixels per tick.
        speed = (float) (22.0 - (float) distance - extraLevel * 6);
      }

      // Combo multiplier: comboCount after this hit, capped at 12.
      int comboCap = 12;
      if (distance < 5) {
        subState = 1;
        animTimer = 30;
        batFrame = 32;
        int points = 30 - distance;
        hitPoints = points;
        comboCount = comboCount + 1;
        if (comboCount <= 12) {
          comboCap = comboCount;
        }
        // Integer math, left to right. Example: distance 2, third straight hit, extraLevel 0,
        // tryCount 0 gives points 28, then 28*4 = 112 and 28*20/60 = 9 times 3 = 27, total 139.
        // After one whiff it would be 139 / 2 = 69.
        scoreGain = (points * 4 + points * 20 / 60 * comboCap + extraLevel * comboCap * 3) / (tryCount + 1);
        scoreVisible = 1;
        if (practiceLevel <= 0) {
          ++pitchCounts[0];
        }
        hitCounts[0]++;
        postStateChange(2);
      } else if (distance < 9) {
        subState = 2;
        animTimer = 30;
        batFrame = 32;
        int points = 30 - distance - extraLevel * 2;
        hitPoints = points;
        comboCount = comboCount + 1;
        if (comboCount <= 12) {
          comboCap = comboCount;
        }
        // Grades 2..4 divide the combo term by 80 or 100 and subtract 2, 4 or 6 points per
        // extraLevel.
        scoreGain = (points * 4 + points * 20 / 80 * comboCap + extraLevel * comboCap * 3) / (tryCount + 1);
        scoreVisible = 1;
        if (practiceLevel <= 0) {
          ++pitchCounts[1];
        }
        hitCounts[1]++;
        postStateChange(2);
      } else if (distance < 13) {
        // Grades 3 and 4 leave batFrame alone, so no follow-through frames play.
        subState = 3;
        animTimer = 30;
        int points = 30 - distance - extraLevel * 4;
        hitPoints = points;
        comboCount = comboCount + 1;
        if (comboCount <= 12) {
          comboCap = comboCount;
        }
        scoreGain = (points * 4 + points * 20 / 100 * comboCap + extraLevel * comboCap * 3) / (tryCount + 1);
        scoreVisible = 1;
        if (practiceLevel <= 0) {
          ++pitchCounts[2];
        }
        hitCounts[2]++;
        postStateChange(1);
      } else if (distance < 17) {
        subState = 4;
        int points = 30 - distance - extraLevel * 6;
        hitPoints = points;
        comboCount = comboCount + 1;
        if (comboCount <= 12) {
          comboCap = comboCount;
        }
        scoreGain = (points * 4 + points * 20 / 100 * comboCap + extraLevel * comboCap * 3) / (tryCount + 1);
        scoreVisible = 1;
        if (practiceLevel <= 0) {
          ++pitchCounts[3];
        }
        hitCounts[3]++;
        postStateChange(1);
      } else if (!testMode) {
        // Miss: costs one life, resets the combo and still scores points*4/(tryCount+1); distance
        // 20 gives 40.
        subState = 5;
        lives = lives - 1;
        int points = 30 - distance;
        hitPoints = points;
        comboCount = 0;
        scoreGain = points * 4 / (tryCount + 1);
        scoreVisible = 1;
        if (practiceLevel <= 0) {
          ++pitchCounts[4];
        }
        postStateChange(1);
      }
      if (turboMode) {
        // Turbo adds a third with integer division, so 139 becomes 185.
        scoreGain += scoreGain / 3;
      }
      // The gain is added to totalScore over the phase 5 ticks in steps of scoreGain / 20 (at
      // least 1), with the remainder on the last step (185 gives 9 per tick).
      scorePerTick = Math.max(1, scoreGain / 20);
      pendingScore = scoreGain;

      // Feeds scoreGain into the level's running average and counts the hit.
      recordLevelResult();
      bannerTimer = 0;
      updateStatusText();
    }

    // Tier 0 scales pitch speeds by 0.92 through extraSpeed and the pattern 3 start speed by 0.96.
    // Tier 1 gives 1.0 for both, and higher tiers and autoPlay are forced to 1.0.
    extraSpeed = 1.0f - (1.0f - speedTier) * 0.08f;
    slowPitchScale = 1.0f - (1.0f - speedTier) * 0.04f;
    if (speedTier > 1 || BuildFlags.autoPlay) {
      extraSpeed = 1.0f;
      slowPitchScale = 1.0f;
    }

    switch (phase) {
      case 1:
        // Windup: animTimer advances every 16 ticks. Once it passes 5, the pitch speed is rolled
        // from speedPattern[0] and phase 2 begins.
        if (stepTimer > 15) {
          stepTimer = 0;
          if (++animTimer > 5) {
            switch (speedPattern[0]) {
              case 1:
                // randomInRange(5)/10 is -0.1..0.3, so this case gives 1.4..1.8 before scaling;
                // the other cases follow the same form.
                speed = (float) (randomInRange(5) / 10.0 + 1.5) * extraSpeed;
                break;
              case 2:
                speed = (float) (randomInRange(20) / 10.0 + 2.0) * extraSpeed;
                break;
              case 3:
                speed = (float) (randomInRange(5) / 10.0 + 6.5) * slowPitchScale;
                break;
              case 4:
                speed = (float) (randomInRange(5) / 10.0 + 7.0) * extraSpeed;
                break;
              case 5:
                speed = (float) (randomInRange(5) / 10.0 + 5.2) * extraSpeed;
                break;
              case 6:
                speed = (float) (randomInRange(40) / 10.0 + 2.0) * extraSpeed;
                break;
              default:
                speed = (float) (randomInRange(20) / 10.0 + 2.5) * extraSpeed;
                break;
            }
            phase = 2;
          }
        }
        stepTimer++;
        return;
      case 2:
        // animTimer steps every 8 ticks. Past 9, the ball is placed at (100, 100) and phase 3
        // starts. batFrame is held at 14, the frame onTouch needs for a swing.
        if (stepTimer > 7) {
          stepTimer = 0;
          if (++animTimer > 9) {
            postStateChange(0);
            phase = 3;
            posX = 100.0f;
            posY = 100.0f;
            offsetX = 0.0f;
            offsetY = 0.0f;
          }
        }
        batFrame = 14;
        stepTimer++;
        return;
      case 3:
        // The ball already moves in this phase, because this case breaks into the movement code;
        // past 11 the pitcher animation stops at phase 4.
        if (stepTimer > 10) {
          stepTimer = 0;
          if (++animTimer > 11) {
            phase = 4;
          }
        }
        stepTimer++;
        break;
      case 4:
        break;
      case 5: // ball hit, flying away
        // The batted ball moves left by its speed and up 3 per tick until it is above -20 -
        // pitchOffset, which is -60 with the default offset.
        posX -= speed;
        posY -= 3.0f;
        if (pendingScore > 0) {
          if (pendingScore <= scorePerTick) {
            totalScore += pendingScore;
            pendingScore = 0;
            scorePerTick = 0;
          } else {
            totalScore += scorePerTick;
            pendingScore -= scorePerTick;
          }
        }
        if (posY < -20 - pitchOffset) {
          phase = 6;
        }
        return;
      case 6: // result of the pitch
        // Grades 1 and 2 set animTimer 88, which drawPitcher maps to sprite 88 + extraLevel, and
        // post menu event 4, unless autoFire is on.
        switch (subState) {
          case 2:
            if (!autoFire) {
              animTimer = 88;
              batFrame = 20;
              postMenuEvent(4);
            }
            break;
          case 1:
            if (!autoFire) {
              animTimer = 88;
              batFrame = 20;
              postMenuEvent(4);
            }
            break;
          case 0:
            // With no result, scoreGain is cleared before falling into the default case.
            scoreGain = 0;
          default:
            break;
        }
        // Back to idle, so the next touch starts a new pitch.
        phase = 0;
        idleTicks = 0;
        updateStatusText();
        // Test mode keeps one life, so the round never ends, and auto-fires the first 100 runs.
        if (testMode) {
          lives = 1;
          logTestState();
          if (testRunCount < 100) {
            autoFire = true;
          } else {
            autoFire = false;
          }
        }
        if (maxCombo < comboCount) {
          maxCombo = comboCount;
        }
        // Game over only outside practice. roundOver makes the next touch call finishRound.
        if (lives <= 0 && practiceLevel == 0) {
          // Clamps lives at 0; in practice lives can go negative because this check does not
          // apply.
          lives = 0;
          phase = 7;
          roundOver = true;
        }
        // onTouch(0, 0) lands in none of the menu regions, so it starts the next pitch directly.
        if (autoFire && (lives > 0 || practiceLevel > 0)) {
          onTouch(0.0f, 0.0f);
        }
        return;
      default:
        return;
    }

    // Stop and shift patterns, checked on each tick of phases 3 and 4. A stop sets moveMode 1 once
    // posX passes 1.2 times thresholdB for the stage and ends after thresholdA ticks. A shift
    // changes speed once posX passes thresholdB.
    switch (speedPattern[3]) {
      case 1:
        // Example: thresholdB[0] 200 and thresholdA[0] 30 stop the ball past x 240 until moveTicks
        // exceeds 30, about 31 ticks.
        if (posX > thresholdB[0] * 1.2 && stageIndex != 2 && moveTicks < thresholdA[0]) {
          moveMode = 1;
        }
        if (moveTicks > thresholdA[0]) {
          stageIndex = 2;
          moveMode = 0;
        }
        break;
      case 2:
        // Two stops: after the first, stageIndex moves to 1 and moveTicks resets, so the second
        // uses the later thresholds.
        if (stageIndex != 2 && posX > thresholdB[stageIndex] * 1.2 && moveTicks < thresholdA[stageIndex]) {
          moveMode = 1;
        }
        if (stageIndex < 2 && moveTicks > thresholdA[stageIndex]) {
          stageIndex++;
          moveMode = 0;
          moveTicks = 0;
        }
        break;
      case 3:
        if (posX > thresholdB[0] && stageIndex != 2) {
          stageIndex = 2;
          // Shift size is 0.9..2.6. It is a slowdown when randomInRange(4) is not 0 (three of its
          // four values) and speed is above 4; otherwise it is a speedup. The result is kept at
          // 2.5 or more, and a result above 5*extraSpeed becomes 4.5*extraSpeed.
          float pitchRatio = (float) (1.0 + randomInRange(18) * 0.1);
          if (randomInRange(4) != 0 && speed > 4.0) {
            pitchRatio = -pitchRatio;
          }
          speed += pitchRatio * extraSpeed;
          if (speed < 2.5) speed = 2.5f;
          if (speed > extraSpeed * 5.0) speed = 4.5f * extraSpeed;
        }
        break;
      case 4:
        // Shifts at each of the two thresholdB positions, then the case 5 stop applies on the same
        // tick.
        if (stageIndex < 2 && posX > thresholdB[stageIndex]) {
          stageIndex++;
          float pitchRatio = (float) (1.0 + randomInRange(18) * 0.1);
          if (randomInRange(4) != 0 && speed > 4.0) {
            pitchRatio = -pitchRatio;
          }
          speed += pitchRatio * extraSpeed;
          if (speed < 2.5) speed = 2.5f;
          if (speed > extraSpeed * 5.0) speed = 5.0f * extraSpeed;
        }
        // falls through to case 5
      case 5:
        // Stop, then shift on release; the floor here is 2.0.
        if (posX > thresholdB[0] * 1.2 && stageIndex != 2 && moveTicks < thresholdA[0]) {
          moveMode = 1;
        }
        if (moveTicks > thresholdA[0]) {
          stageIndex = 2;
          moveMode = 0;
          float pitchRatio = (float) (1.0 + randomInRange(18) * 0.1);
          if (randomInRange(4) != 0 && speed > 4.0) {
            pitchRatio = -pitchRatio;
          }
          speed += pitchRatio * extraSpeed;
          if (speed < 2.0) speed = 2.0f;
          if (speed > extraSpeed * 5.0) speed = 5.0f * extraSpeed;
        }
        break;
      case 6:
        // Two stop-and-shift stages, each resetting moveTicks.
        if (stageIndex < 2 && posX > thresholdB[stageIndex] * 1.2 && moveTicks < thresholdA[stageIndex]) {
          moveMode = 1;
        }
        if (stageIndex < 2 && moveTicks > thresholdA[stageIndex]) {
          stageIndex++;
          moveMode = 0;
          moveTicks = 0;
          float pitchRatio = (float) (1.0 + randomInRange(18) * 0.1);
          if (randomInRange(4) != 0 && speed > 4.0) {
            pitchRatio = -pitchRatio;
          }
          speed += pitchRatio * extraSpeed;
          if (speed < 2.0) speed = 2.0f;
          if (speed > extraSpeed * 5.0) speed = 5.0f * extraSpeed;
        }
        break;
      default:
        break;
    }

    // ================================================================
    // Per-frame property updates
    // ================================================================
    // Fade out while invisible (animId 22)
    if (animId == 22) {
      // At 0.07 per tick the ball goes from fully visible to gone in 15 ticks.
      fadeLevel -= 0.07f;
      if (fadeLevel < 0.0f) fadeLevel = 0.0f;
    } else {
      if (fadeLevel < 1.0f) fadeLevel += 0.07f;
    }
    // Warp afterimage fade
    if (afterimageFade < 1.0f && afterimageFade > 0.0f) {
      // afterimageFade 1.0 marks no afterimage. A warp sets 0.99, which then fades to 0 over about
      // 20 ticks.
      afterimageFade -= 0.05f;
      if (afterimageFade < 0.0f) afterimageFade = 0.0f;
    }

    // During a stop with a wave, zigzag or tornado pattern, the ball holds still while moveTicks
    // counts. posX advances only in the moveMode 0 branch below.
    if (moveMode > 0 && speedPattern[5] > 0) {
      moveTicks++;
    } else if (moveMode > 0) {
      // Stop: slide forward while decelerating
      if (moveTicks == 0) {
        slideStartX = offsetX;
        slideSpeed = speed;
        sliding = false;
      }
      // Example: a stop begun at speed 3 slides forward 2.7, 2.4 ... 0.3, about 13.5 logical
      // pixels over 10 ticks, before sliding becomes true.
      if (slideSpeed > 0.0f) {
        slideSpeed -= 0.3f;
      } else {
        slideSpeed = 0.0f;
        sliding = true;
      }
      offsetX += slideSpeed;
      moveTicks++;
    } else if (sliding) {
      // The slide back speeds up by 0.15 per tick and snaps to slideStartX; posX does not advance
      // until it ends.
      slideSpeed += 0.15f;
      offsetX -= slideSpeed;
      if (offsetX < slideStartX) {
        offsetX = slideStartX;
        sliding = false;
      }
    } else if (moveMode == 0) {
      // Patterns apply only until the pitch is finished; posX keeps advancing after that.
      if (!finished) {
        tickCounter++;

        // ================================================================
        // speedPattern[2]
        // 1 = invisible, 2 = clone, 3 = clone2
        // ================================================================
        switch (speedPattern[2]) {
          case 1:
            // Invisible between 200 and 350
            if (posX > 200.0f && posX < 350.0f && invisibleDone == 0) {
              animId = 22;
            } else if (posX > 350.0f) {
              invisibleDone = 1;
              animId = 21;
            }
            break;
          case 2:
            // offsetX swings ±15*extraSpeed in 40-degree steps, a full cycle every 9 ticks.
            offsetX = (float) ((15.0f * extraSpeed) * Math.cos(cloneAngle * (Math.PI / 180.0)));
            cloneAngle += 40;
            if (cloneAngle >= 360) cloneAngle -= 360;
            break;
          case 3:
            // offsetX is (20 + 40 cos a) cos a times extraSpeed: 60 at angle 0, 20 at 180 and 0 at
            // 90 and 270. One cycle takes 18 ticks.
            offsetX =
                (float)
                    ((20.0f * extraSpeed
                                + (float)
                                    ((40.0f * extraSpeed) * Math.cos(cloneAngle * (Math.PI / 180.0))))
                            * Math.cos(cloneAngle * (Math.PI / 180.0)));
            cloneAngle += 20;
            if (cloneAngle >= 360) cloneAngle -= 360;
            break;
          default:
            break;
        }

        // ================================================================
        // speedPattern[5]
        // 1 = wave, 2 = zigzag, 3 = tornado
        // ================================================================
        switch (speedPattern[5]) {
          case 1:
            // waveSpeed drifts by 0.12 toward y 100, so posY swings around 100, starting upward
            // from waveSpeed 1.5.
            posY += waveSpeed;
            if (posY > 100.0f) {
              waveSpeed -= 0.12f;
            } else {
              waveSpeed += 0.12f;
            }
            break;
          case 2:
            // Bounces between y 90 and 110 at a steady |waveSpeed|.
            posY += waveSpeed;
            if (posY > 110.0f || posY < 90.0f) {
              waveSpeed = -waveSpeed;
            }
            break;
          case 3:
            // Tornado
            offsetX = (float) (20.0f * extraSpeed * Math.cos(tornadoPhase * (Math.PI / 180.0)));
            offsetY = (float) (20.0f * extraSpeed * Math.sin(tornadoPhase * (Math.PI / 180.0)));
            // A circle of radius 20*extraSpeed at 22 degrees per tick, about 16 ticks per turn.
            tornadoPhase += 22;
            if (tornadoPhase >= 360) tornadoPhase -= 360;
            break;
          default:
            break;
        }

        // ================================================================
        // speedPattern[1] — small ball between 100 and 500
        // ================================================================
        if (speedPattern[1] > 0) {
          // Shrinks the ball once between x 100 and 500; smallBallDone stops it from shrinking
          // again.
          if (posX > 100.0f && posX < 500.0f && smallBallDone == 0) {
            smallBall = true;
          } else if (posX > 500.0f) {
            smallBallDone = 1;
            smallBall = false;
          }
        }

        // ================================================================
        // speedPattern[4] — warp
        // 1 = warp forward, 2 = warp back, 3 = warp back twice
        // ================================================================
        switch (speedPattern[4]) {
          case 1:
            // Forward jump by warpDistance; warpCount 2 blocks repeats. Speed patterns 3 and 4
            // also halve speed.
            if (posX > warpThreshold && warpCount != 2) {
              posX += warpDistance;
              warpShift = -warpDistance;
              afterimageFade = 0.99f;
              warpCount = 2;
              if (speedPattern[0] == 3 || speedPattern[0] == 4) {
                speed /= 2.0f;
              }
            }
            break;
          case 2:
            // Backward jump by 1.8*warpDistance once x passes warpThreshold + 220. Threshold 200
            // and distance 120 send the ball from about 421 back to about 205. Speed patterns 1
            // and 2 lose 1, and 3 and 4 gain 1.
            if (posX > warpThreshold + 220 && warpCount != 2) {
              int shift = (int) (warpDistance * 1.8f);
              posX -= shift;
              warpShift = shift;
              afterimageFade = 0.99f;
              warpCount = 2;
              if (speedPattern[0] == 1 || speedPattern[0] == 2) {
                speed -= 1.0f;
              }
              if (speedPattern[0] == 3 || speedPattern[0] == 4) {
                speed += 1.0f;
              }
            }
            break;
          case 3:
            // Same jump, but warpCount counts up from 0, so it happens twice; the ball must pass
            // warpThreshold + 220 again before the second.
            if (posX > warpThreshold + 220) {
              if (warpCount != 2) {
                int shift = (int) (warpDistance * 1.8f);
                posX -= shift;
                warpShift = shift;
                afterimageFade = 0.99f;
                warpCount++;
                if (speedPattern[0] == 1 || speedPattern[0] == 2) {
                  speed -= 1.0f;
                }
                if (speedPattern[0] == 3 || speedPattern[0] == 4) {
                  speed += 1.0f;
                }
              }
            }
            break;
          default:
            break;
        }

        // ================================================================
        // speedPattern[0] — Speed
        // 1 = acceleration, 2 = dynamic acceleration, 3 = slowdown, 4 = dip, 6 = random
        // ================================================================
        switch (speedPattern[0]) {
          case 1:
            // Acceleration at posX range 140-280
            if (posX > 140.0f && posX < 280.0f && speedChangeDone == 0) {
              // Adds 0.06..0.08 per tick between x 140 and 280, capped at 4.8*extraSpeed.
              float accel = (float) ((randomInRange(3) + 7) / 100.0);
              speed += accel * extraSpeed;
              if (speed > extraSpeed * 4.8) speed = extraSpeed * 4.8f;
            } else if (posX > 280.0f) {
              speedChangeDone = 1;
            }
            if (speed < 1.5) speed = 1.5f;
            break;
          case 2:
            // Dynamic acceleration at posX range 290-380
            if (posX > 290.0f && posX < 380.0f && speedChangeDone == 0) {
              if (tickCounter % 2 == 0) {
                // Every other tick between x 290 and 380 adds -0.01..0.28; speedChangeDone is only
                // set past x 500.
                speed += (float) (randomInRange(30) / 100.0) * extraSpeed;
                if (speed > extraSpeed * 4.8) speed = extraSpeed * 4.8f;
              }
            }
            if (posX > 500.0f) {
              speedChangeDone = 1;
            }
            if (speed < 1.5) speed = 1.5f;
            break;
          case 3:
            // Slowdown at posX range 150-410
            if (posX > 150.0f && posX < 410.0f && speedChangeDone == 0) {
              // Every fifth tick subtracts 0.45, floor 1.64. speedChangeDone is set past x 330, so
              // slowing stops there, before 410.
              if (tickCounter % 5 == 0) {
                speed -= 0.45f;
                if (speed < 1.64) speed = 1.64f;
              }
            }
            if (posX > 330.0f) {
              speedChangeDone = 1;
            }
            break;
          case 4:
            // Dip at posX range 290-380
            if (posX > 290.0f && posX < 380.0f && speedChangeDone == 0) {
              // Every fourth tick between x 290 and 380 subtracts 1, floor 1.64.
              if (tickCounter % 4 == 0) {
                speed -= 1.0f;
                if (speed < 1.64) speed = 1.64f;
              }
            }
            if (posX > 450.0f) {
              speedChangeDone = 1;
            }
            break;
          case 5:
            // No speed modification
            break;
          case 6:
            // Random speed at posX range 100-400
            if (posX > 100.0f && posX < 400.0f) {
              if (tickCounter % 10 == 0) {
                // Every tenth tick between x 100 and 400 picks 1.29..5.28 times extraSpeed, raised
                // to at least 2*extraSpeed.
                speed = (float) (randomInRange(400) / 100.0 + 1.3) * extraSpeed;
                if (speed < extraSpeed * 2.0f) {
                  speed = extraSpeed * 2.0f;
                }
              }
            }
            break;
          default:
            break;
        }
      }

      posX += speed;
      // The pass line is 20 ticks of travel past the right edge; at speed 3 that is x 700.
      if (posX > 640.0f + speed * 20.0f) {
        // tryCount 0 means no swing on this pitch. Both outcomes cost 2 lives, one icon, and break
        // the combo.
        if (tryCount == 0) {
          lives -= 2;
          subState = 7;
          batFrame = 23;
          comboCount = 0;
          if (practiceLevel <= 0) {
            ++pitchCounts[6];
          }
          recordLevelResult();
          // The tap hint toast appears only when every recorded pitch so far was a no-swing and
          // nothing is stored in bestScores.
          if (getPitchCount() == pitchCounts[6]) {
            int bestScoreSum = 0;
            for (int i = 0; i < 5; i++) {
              bestScoreSum += MakyuApp.bestScores[i];
            }
            if (bestScoreSum <= 0) {
              appInstance.showToast(appInstance.getString(R.string.hint_tap_again));
            }
          }
        } else {
          lives -= 2;
          subState = 6;
          if (stateTimer < 18) {
            batFrame = 23;
          }
          comboCount = 0;
          if (practiceLevel <= 0) {
            ++pitchCounts[5];
          }
          recordLevelResult();
        }
        phase = 6;
        scoreVisible = 1;
        bannerTimer = 0;
      }
      // After 1000 pattern ticks the pitch is marked finished: patterns stop, and the ball
      // restarts at x 100 with a plain speed of 2.4..4.3. The increment and finished flag keep
      // this block from running again.
      if (tickCounter == 1000L) {
        ++tickCounter;
        finished = true;
        logTestState();
        moveMode = 0;
        posX = 100.0f;
        speed = (float) (randomInRange(20) / 10.0 + 2.5);
      }
    }
  }

  /**
   * Clears both status strings and tells the UI with event 20.
   */
  private void clearStatusText() {
    statusText = "";
    statusDetail = "";
    postUiEventWithArg(20, 0);
  }

  /**
   * Keeps weights[level] as the mean scoreGain over bonuses[level] results, and after 200 results
   * as a moving average that weights the new value 1/200. Example: weight 100 over 3 results and a
   * gain of 140 give (300 + 140) / 4 = 110. Only grades 1..4 raise bonuses; other results still
   * enter the average. Nothing is recorded in practice.
   */
  private void recordLevelResult() {
    if (practiceLevel <= 0) {
      int level = MakyuApp.selectedLevel;
      if (MakyuApp.bonuses[level] >= 200) {
        MakyuApp.weights[level] = (MakyuApp.weights[level] * 199.0f + scoreGain) / 200.0f;
      } else {
        MakyuApp.weights[level] =
            (MakyuApp.weights[level] * MakyuApp.bonuses[level] + scoreGain)
                / (MakyuApp.bonuses[level] + 1);
      }
      if (subState <= 4) {
        MakyuApp.bonuses[MakyuApp.selectedLevel]++;
      }
    }
  }

  /**
   * Draws the combo count with leading zeros dropped and, after a scoring pitch, scoreGain with
   * sprite 58 one slot left of its first digit.
   */
  private void drawScoreDigits(GL10 gl) {
    int remainder;
    int signDrawn;
    int signDone = 1;
    float digitScale = this.density * 1.5f;
    int digit;
    if (comboCount > 0) {
      bridge.sprites[57].draw(gl,
          toScreenPx(comboDigitsX + 48 + 1),
          toScreenPx(comboDigitsY),
          digitScale, digitScale);
      digit = comboCount / 1000;
      remainder = comboCount - digit * 1000;
      // A digit is drawn once the remainder differs from the count, meaning a nonzero higher digit
      // was seen. So 45 skips thousands and hundreds, while 1005 draws 1, 0, 0 and 5.
      if (comboCount != remainder) {
        bridge.sprites[digit + 59].draw(gl,
            toScreenPx(comboDigitsX),
            toScreenPx(comboDigitsY),
            digitScale, digitScale);
      }
      digit = remainder / 100;
      remainder -= digit * 100;
      if (comboCount != remainder) {
        bridge.sprites[digit + 59].draw(gl,
            toScreenPx(comboDigitsX + 12),
            toScreenPx(comboDigitsY),
            digitScale, digitScale);
      }
      digit = remainder / 10;
      remainder -= digit * 10;
      if (comboCount != remainder) {
        bridge.sprites[digit + 59].draw(gl,
            toScreenPx(comboDigitsX + 24),
            toScreenPx(comboDigitsY),
            digitScale, digitScale);
      }
      bridge.sprites[remainder + 59].draw(gl,
          toScreenPx(comboDigitsX + 36),
          toScreenPx(comboDigitsY),
          digitScale, digitScale);
    } else {
      drawPlaceholder(gl);
    }

    // Example: 185 draws sprite 58 at gainX + 24 and digits at +36, +48 and +60. For 7 no earlier
    // digit is drawn, so signDone ends at 0 and sprite 58 goes at +48.
    if (scoreVisible > 0 && scoreGain > 0) {
      digit = scoreGain / 10000;
      remainder = scoreGain - digit * 10000;
      signDrawn = 0;
      if (scoreGain != remainder) {
        bridge.sprites[digit + 59].draw(gl,
            toScreenPx(gainX + 12),
            toScreenPx(gainY),
            digitScale, digitScale);
        bridge.sprites[58].draw(gl,
            toScreenPx(gainX),
            toScreenPx(gainY),
            digitScale, digitScale);
        signDrawn = 1;
      }
      digit = remainder / 1000;
      remainder -= digit * 1000;
      if (scoreGain != remainder) {
        bridge.sprites[digit + 59].draw(gl,
            toScreenPx(gainX + 24),
            toScreenPx(gainY),
            digitScale, digitScale);
        if (signDrawn == 0) {
          bridge.sprites[58].draw(gl,
              toScreenPx(gainX + 12),
              toScreenPx(gainY),
              digitScale, digitScale);
          signDrawn = 1;
        }
      }
      digit = remainder / 100;
      remainder -= digit * 100;
      if (scoreGain != remainder) {
        bridge.sprites[digit + 59].draw(gl,
            toScreenPx(gainX + 36),
            toScreenPx(gainY),
            digitScale, digitScale);
        if (signDrawn == 0) {
          bridge.sprites[58].draw(gl,
              toScreenPx(gainX + 24),
              toScreenPx(gainY),
              digitScale, digitScale);
          signDrawn = 1;
        }
      }
      digit = remainder / 10;
      remainder -= digit * 10;
      if (scoreGain != remainder) {
        bridge.sprites[digit + 59].draw(gl,
            toScreenPx(gainX + 48),
            toScreenPx(gainY),
            digitScale, digitScale);
        if (signDrawn == 0) {
          bridge.sprites[58].draw(gl,
              toScreenPx(gainX + 36),
              toScreenPx(gainY),
              digitScale, digitScale);
        } else {
          signDone = signDrawn;
        }
      } else {
        // signDone is 0 here only when no digit above the tens was drawn.
        signDone = signDrawn;
      }

      bridge.sprites[remainder + 59].draw(gl,
          toScreenPx(gainX + 60),
          toScreenPx(gainY),
          digitScale, digitScale);
      if (signDone == 0) {
        bridge.sprites[58].draw(gl,
            toScreenPx(gainX + 48),
            toScreenPx(gainY),
            digitScale, digitScale);
      }
    }
  }

  /**
   * Called in place of the combo digits when the combo is 0; it draws nothing.
   */
  private void drawPlaceholder(GL10 gl) {}

  /**
   * Loads the cloud snapshot on a new thread because Tasks.await blocks. The bytes go through
   * getNativeString mode 2, and loadState applies them as a remote snapshot only if
   * isRemoteStateAccepted agrees. Event 82 follows every attempt, failures included. Skipped in
   * test and autoPlay builds.
   */
  public void fetchRemoteState() {
    if (!testMode && !BuildFlags.autoPlay) {
      if (MakyuApp.playGames == null) return;
      Thread watcher =
          new Thread(
              new Runnable() {
                @Override
                public synchronized void run() {
                  Task fetch = MakyuApp.playGames.loadSnapshot();
                  try {
                    byte[] payload = (byte[]) Tasks.await(fetch);
                    String raw = new String(payload);
                    // Ten characters or fewer count as no snapshot.
                    if (raw.length() > 10) {
                      String decrypted = midiPlayer.getNativeString(raw, 2);
                      if (isRemoteStateAccepted(decrypted)) {
                        loadState(decrypted, false);
                      }
                    }
                  } catch (Exception ignored) {
                  }
                  postUiEvent(82);
                }
              });
      watcher.start();
    }
  }

  /**
   * When roundOver is set, finishRound sets paused, so this touch only starts the new round and is
   * then ignored.
   */
  public void onTouch(float x, float y) {
    // Order: finish a pending round, drop touches while paused or a menu is open, test the menu
    // regions, then act on the phase.
    if (roundOver) {
      finishRound();
    }
    if (paused || menuOpen) {
      return;
    }
    // Menu regions respond only between pitches or under autoFire. In logical coordinates, the top
    // strip y < 50 posts 32 for x 260..410 and asks for a hint for x 410..640. The top-left box,
    // 80 wide or 200 when panelShown and y < 80, posts 31.
    if (phase <= 0 || phase >= 6 || autoFire) {
      if (x > toScreenPx(260) && x < toScreenPx(410) && y > 0.0f && y < toScreenPx(50)) {
        postUiEventWithArg(32, 0);
        return;
      }
      if (x > toScreenPx(0) && x < toScreenPx((MakyuApp.mainActivity.panelShown ? 120 : 0) + 80)
          && y > 0.0f
          && y < toScreenPx(80)) {
        postUiEventWithArg(31, 0);
        return;
      }
      if (x > toScreenPx(410) && x < toScreenPx(640) && y > 0.0f && y < toScreenPx(50)) {
        sendHintRequest();
        return;
      }
    }

    // Every touch that gets this far posts these three events, whatever the phase.
    postScreenEvent(4);
    postUiEventWithArg(41, 0);
    postUiEventWithArg(22, 0);
    // Starting a pitch: roll the pattern, reset the per-pitch state and start the timer.
    if (phase == 0) {
      touchActive = true;
      MakyuApp.mainActivity.updateAdVisibility();
      midiPlayer.startDriver();
      pitchCount = getPitchCount();
      currentLevel = MakyuApp.currentLevel();
      if (practiceLevel == 0) {
        // Example: 45 recorded pitches give speedTier 2, while the first 13 stay at tier 0 and get
        // the 0.92 speed scale.
        speedTier = 0;
        if (pitchCount > 12) speedTier = 1;
        if (pitchCount > 30) speedTier = 2;
        if (pitchCount > 60) speedTier = 3;
        if (MakyuApp.selectedLevel > 4) {
          MakyuApp.selectedLevel = 4;
        }
        // Practice keeps the previous speedPattern; only normal play re-rolls it.
        speedPattern = PatternGenerator.generate(random, MakyuApp.selectedLevel, speedTier);
        int speedLevel = speedTier;
        // Level 4 always uses music speed level 2.
        if (MakyuApp.selectedLevel == 4) speedLevel = 2;
        midiPlayer.setSpeedLevel(speedLevel);
      }
      // Logged on the first pitch only. Legacy data in practice with sound on gives content type
      // GAMESTART_V1_TK_BGM_ON.
      if (pitchCount == 0) {
        String prefix = appInstance.hasLegacyData() ? "V1_" : "";
        if (practiceLevel > 0) {
          prefix = prefix + "TK_";
        }
        String label = soundOn ? prefix + "BGM_ON" : prefix + "BGM_OFF";

        Bundle bundle = new Bundle();
        bundle.putString("content_type", "GAMESTART_" + label);
        bundle.putString("item_id", "GAMESTART_LV:" + MakyuApp.selectedLevel);
        appInstance.logEvent("select_content", bundle);
      }

      // A nonzero extraLevel also turns musicOn on, which is then saved.
      extraLevel = speedPattern[6];
      if (extraLevel > 0) {
        MakyuApp.musicOn = true;
      }

      // Everything a pattern or grade reads is reset here, so a new pitch starts clean.
      phase = 1;
      stepTimer = 0;
      animTimer = 0;
      batFrame = 13;
      subState = 0;
      scoreGain = 0;
      scoreVisible = 0;
      speedChangeDone = 0;
      smallBallDone = 0;
      invisibleDone = 0;
      stageIndex = 0;
      warpCount = 0;
      bonusTicks = 0;
      cloneAngle = 0;
      fadeLevel = 1.0f;
      tickCounter = 0L;
      finished = false;
      stateTimer = 0;
      tryCount = 0;
      bannerTimer = -1;
      for (int i = 0; i < 4; i++) {
        hitCounts[i] = 0;
      }

      // Initialize movement thresholds
      thresholdA[0] = randomInRange(30) + 20;
      thresholdA[1] = randomInRange(30) + 20;
      // Both thresholdA values are 19..48 ticks and both thresholdB values 149..348. The swap
      // below keeps thresholdB[0] no larger than thresholdB[1], so stages trigger left to right.
      thresholdB[0] = randomInRange(200) + 150;
      thresholdB[1] = randomInRange(200) + 150;
      if (thresholdB[0] > thresholdB[1]) {
        int tmp = thresholdB[0];
        thresholdB[0] = thresholdB[1];
        thresholdB[1] = tmp;
      }
      moveMode = 0;
      moveTicks = 0;

      // Warp trigger x 149..248 and jump 99..148.
      warpThreshold = randomInRange(100) + 150;
      warpDistance = randomInRange(50) + 100;
      warpShift = 0;
      // 1.0 means no afterimage, so drawBall shows none until a warp.
      afterimageFade = 1.0f;

      waveSpeed = 1.5f;

      tornadoPhase = 0;
      fadeLevel = 1.0f;
      if (practiceLevel <= 0) {
        statusText = "";
        statusDetail = "";
        clearStatusText();
      }
      // autoFire starts the windup nearly done: on the second tick stepTimer passes 15, animTimer
      // becomes 7 and phase 2 begins.
      if (autoFire) {
        phase = 1;
        animTimer = 6;
        stepTimer = 15;
      }
      // Starts or resumes ticking; a new Timer is created only if none exists.
      setHalted(false);
      // A new round begins with 12 lives, six full icons.
      if (lives <= 0 && practiceLevel == 0) {
        lives = 12;
      }
    } else if (phase == 4 && batFrame == 14) {
      // The only way to start a swing: phase 4 with the batter ready at frame 14.
      batFrame = 15;
      stepTimer = 0;
    }
  }

  /**
   * Sets statusText from the pattern description, empty at phase 6, or with the practice suffix,
   * then posts event 20.
   */
  private void updateStatusText() {
    if (phase == 6) {
      statusText = "";
    } else if (practiceLevel > 0) {
      statusText = describeSpeedMods() + " " + context.getString(R.string.makyu_kosoren);
    } else {
      statusText = describeSpeedMods();
    }
    refreshStatus();
  }

  private void refreshStatus() {
    postUiEventWithArg(20, 0);
  }

  /**
   * Writes one tab-separated row per pitch in test mode. Its 30 value columns line up with the
   * header from logStatusLabels, so the two must change together.
   */
  public void logTestState() {
    if (testMode) {
      String report = "\t" + testRunCount + "\t";
      report = report + speedChangeDone + "\t";
      report = report + smallBallDone + "\t";
      report = report + invisibleDone + "\t";
      report = report + stageIndex + "\t";
      report = report + moveMode + "\t";
      report = report + thresholdA[0] + "\t";
      report = report + thresholdA[1] + "\t";
      report = report + thresholdB[0] + "\t";
      report = report + thresholdB[1] + "\t";
      report = report + warpCount + "\t";
      report = report + warpThreshold + "\t";
      report = report + warpDistance + "\t";
      report = report + bonusTicks + "\t";
      report = report + waveSpeed + "\t";
      report = report + tornadoPhase + "\t";
      report = report + speed + "\t";
      report = report + hitCounts[0] + "\t";
      report = report + hitCounts[1] + "\t";
      report = report + hitCounts[2] + "\t";
      report = report + hitCounts[3] + "\t";
      report = report + speedPattern[0] + "\t";
      report = report + speedPattern[1] + "\t";
      report = report + speedPattern[2] + "\t";
      report = report + speedPattern[3] + "\t";
      report = report + speedPattern[4] + "\t";
      report = report + speedPattern[5] + "\t";
      report = report + speedPattern[6] + "\t";
      report = report + extraLevel + "\t";
      report = report + finished + "\t";
      report = report + tickCounter + "\t";
      BuildFlags.log("MQTEST", report + statusText + "\t");
      testRunCount++;
    }
  }

  /**
   * Header row for logTestState, written once per resetGame in test mode.
   */
  public void logStatusLabels() {
    if (testMode) {
      String header = "\t" + "testCount\t" + "sw0\t";
      header = header + "sw1\t";
      header = header + "sw2\t";
      header = header + "sw3\t";
      header = header + "sw3_sw\t";
      header = header + "sw3_co[0]\t";
      header = header + "sw3_co[1]\t";
      header = header + "sw3_x[0]\t";
      header = header + "sw3_x[1]\t";
      header = header + "sw4\t";
      header = header + "sw4_x\t";
      header = header + "sw4_dx\t";
      header = header + "sw5\t";
      header = header + "sw5_sy\t";
      header = header + "sw5_co\t";
      header = header + "sx\t";
      header = header + "testHit[0]\t";
      header = header + "testHit[1]\t";
      header = header + "testHit[2]\t";
      header = header + "testHit[3]\t";
      header = header + "mg[0]\t";
      header = header + "mg[1]\t";
      header = header + "mg[2]\t";
      header = header + "mg[3]\t";
      header = header + "mg[4]\t";
      header = header + "mg[5]\t";
      header = header + "mg[6]\t";
      header = header + "atama\t";
      header = header + "shippai\t";
      header = header + "spcount\t";
      BuildFlags.log("MQTEST", header + "status1\t");
    }
  }

  /**
   * Posts event 25, then refreshes the hint for the current screen state.
   */
  public void onTapReady() {
    postUiEvent(25);
    updateStatusHint();
  }

  /**
   * Grade icon for the last pitch. Grades other than 1 appear only after spinFrame passes 3.
   * frameTick resets every 2 frames because frameDelay is 1.
   */
  private void drawStateIcon(GL10 gl) {
    int spriteId;

    if (scoreVisible <= 0) return;

    ++frameTick;
    // Grade 1 shows at once and cycles sprites 50..56. Other grades flash, visible only when
    // spinFrame is 4 or 5 of its 1..5 cycle.
    if (spinFrame > 3 || subState == 1) {
      switch (subState) {
        case 1:
          spriteId = animFrame + 50;
          if (spinFrame % 2 == 0) {
            if (frameTick > frameDelay) {
              // Adds 1, or -6 at 6, so animFrame wraps from 6 to 0.
              animFrame += 1 - (animFrame == 6 ? 1 : 0) * 7;
            }
          }
          break;
        case 2:
          spriteId = 54;
          break;
        case 3:
          spriteId = 45;
          break;
        case 4:
          spriteId = 46;
          break;
        case 5:
          spriteId = 47;
          break;
        case 6:
          spriteId = 48;
          break;
        case 7:
          spriteId = 49;
          break;
        default:
          spriteId = 69;
          break;
      }

      bridge.sprites[spriteId].draw(gl,
          toScreenPx(gradeX), toScreenPx(gradeY),
          density * 1.5f, density * 1.5f);
    }

    if (frameTick > frameDelay) {
      frameTick = 0;
      if (spinFrame > 4) {
        spinFrame = 0;
      }
      spinFrame += 1;
    }
  }

  /**
   * Parses the app_id string as hexadecimal and returns its decimal form, so 1f would give 31.
   * Text that is not hex, or does not fit in a long, gives an empty string.
   */
  private String getSerial() {
    String stringSerial;
    try {
      stringSerial = String.valueOf(Long.decode("0x" + getSerialNumber()).longValue());
    } catch (NumberFormatException ignored) {
      stringSerial = "";
    }
    return stringSerial;
  }

  /**
   * Builds the 312-field comma-separated string that loadState reads by position. Fields 1 and 2
   * are empty when no games player is known. Commas are removed from the player name so it cannot
   * shift later fields.
   */
  private String getStateAsString() {
    String result;

    int bonusSum = 0;
    for (int i = 0; i < 5; i++) {
      bonusSum += MakyuApp.bonuses[i];
    }

    result = bonusSum + ",";

    if (MakyuApp.playGames != null && MakyuApp.playGames.playerId != null) {
      result = result + MakyuApp.playGames.playerId + ",";
      result = result + MakyuApp.playGames.playerName.replace(",", "") + ",";
    } else {
      result = result + ",";
      result = result + ",";
    }

    result = result + MakyuApp.dataVersion + ",";

    for (int i = 0; i < 5; i++) {
      result = result + MakyuApp.bestScores[i] + ",";
      result = result + MakyuApp.bestCombos[i] + ",";
      result = result + MakyuApp.ranks[i] + ",";
      result = result + MakyuApp.minValues[i] + ",";
      result = result + MakyuApp.ratios[i] + ",";
      result = result + MakyuApp.weights[i] + ",";
      result = result + MakyuApp.bonuses[i] + ",";
      result = result + MakyuApp.penalties[i] + ",";

      result = result + MakyuApp.gridA[0][i] + ",";
      result = result + MakyuApp.gridA[1][i] + ",";
      result = result + MakyuApp.gridB[0][i] + ",";
      result = result + MakyuApp.gridB[1][i] + ",";
      // Five zero fields per slot, skipped on load.
      result = result + "0,";
      result = result + "0,";
      result = result + "0,";
      result = result + "0,";
      result = result + "0,";
    }

    // 87 unused fields
    for (int i = 0; i < 87; i++) {
      result = result + "0,";
    }

    result += (MakyuApp.bonusUnlocked ? 1 : 0) + ",";
    result += (roundOver ? 1 : 0) + ",";
    result += MakyuApp.rewardTime + ",";
    result += (MakyuApp.storedFlag ? 1 : 0) + ",";
    result += practiceLevel + ",";
    result += (MakyuApp.musicOn ? 1 : 0) + ",";
    result += (MakyuApp.reviewRequested ? 1 : 0) + ",";
    result += MakyuApp.lastRewardTime + ",";
    result += MakyuApp.reviewLevel + ",";
    result += MakyuApp.rankCursor + ",";
    result += MakyuApp.lastCheckTime + ",";
    result += (MakyuApp.signedIn ? 1 : 0) + ",";
    result += (MakyuApp.adPending ? 1 : 0) + ",";

    // 100 progress values
    for (int i = 0; i < 100; i++) {
      if (MakyuApp.playGames != null) {
        result += PlayGamesManager.achieveProgress[i] + ",";
      } else {
        result += "0,";
      }
    }

    result += MakyuApp.levelIndex + ",";
    // Constant 1, skipped on load.
    result += "1,";
    result += MakyuApp.slotCount + ",";
    result += MakyuApp.selectedLevel + ",";
    result += lives + ",";
    result += totalScore + ",";
    result += MakyuApp.score + ",";

    // 7 pitch result counters
    for (int i = 0; i < 7; i++) {
      result += pitchCounts[i] + ",";
    }

    result += comboCount + ",";
    result += maxCombo + ",";
    result += MakyuApp.multiplier + ",";
    result += MakyuApp.currentValue + ",";
    result += MakyuApp.totalCount + ",";
    result += MakyuApp.mainActivity.pendingReset + ",";
    result += MakyuApp.lastLoadTime + ",";
    result += MakyuApp.lastSaveTime + ",";
    result = result + MakyuApp.phase;
    return result;
  }

  /**
   * Six icons worth two lives each, filled from the right. Example: 7 lives draw a half icon at
   * position 2 and full icons at 3..5; 12 fills all six.
   */
  private void drawLives(GL10 gl) {
    for (int i = 0; i < 6; i++) {
      if (lives >= (6 - i) * 2) {
        bridge.sprites[27].draw(gl,
            toScreenPx(i * 22 + 495 + layoutBaseX),
            toScreenPx(pitchOffset + 160 + layoutBaseY),
            density * 1.2f, density * 1.2f);
      } else if (lives >= (6 - i) * 2 - 1) {
        bridge.sprites[28].draw(gl,
            toScreenPx(i * 22 + 495 + layoutBaseX),
            toScreenPx(pitchOffset + 160 + layoutBaseY),
            density * 1.2f, density * 1.2f);
      }
    }
  }

  /**
   * Level sprites are 72 + selectedLevel, except level 4, which uses 87.
   */
  private void drawLevelBadge(GL10 gl) {
    if (practiceLevel == 0) {
      bridge.sprites[MakyuApp.selectedLevel + 72 + (MakyuApp.selectedLevel == 4 ? 1 : 0) * 11].draw(gl,
          toScreenPx(layoutBaseX + 260),
          toScreenPx(6),
          density * 1.5f, density * 1.5f);
    } else {
      bridge.sprites[24].draw(gl,
          toScreenPx(layoutBaseX + 260),
          toScreenPx(6),
          density * 1.5f, density * 1.5f);
    }
  }

  /**
   * Builds the pitch name by concatenating one resource string per active speedPattern slot, then
   * appending makyu_makyu; with no active slot it uses makyu_changeup instead. A finished pitch
   * also gets makyu_missing.
   */
  public String describeSpeedMods() {
    String string;
    switch (speedPattern[0]) {
      case 1:
        string = context.getString(R.string.makyu_speed_up);
        break;
      case 2:
        string = context.getString(R.string.makyu_speed_up2);
        break;
      case 3:
        string = context.getString(R.string.makyu_speed_down);
        break;
      case 4:
        string = context.getString(R.string.makyu_speed_down2);
        break;
      case 5:
        string = context.getString(R.string.makyu_high_speed);
        break;
      case 6:
        string = context.getString(R.string.makyu_random_speed);
        break;
      default:
        string = "";
        break;
    }
    if (speedPattern[1] == 1) {
      string = string + context.getString(R.string.makyu_small);
    }
    switch (speedPattern[2]) {
      case 1:
        string = string + context.getString(R.string.makyu_invisible);
        break;
      case 2:
        string = string + context.getString(R.string.makyu_clone);
        break;
      case 3:
        string = string + context.getString(R.string.makyu_clone2);
        break;
      default:
        break;
    }
    switch (speedPattern[3]) {
      case 1:
        string = string + context.getString(R.string.makyu_stop);
        break;
      case 2:
        string = string + context.getString(R.string.makyu_stop2);
        break;
      case 3:
        string = string + context.getString(R.string.makyu_shift);
        break;
      case 4:
        string = string + context.getString(R.string.makyu_shift2);
        break;
      case 5:
        string = string + context.getString(R.string.makyu_stop_shift);
        break;
      case 6:
        string = string + context.getString(R.string.makyu_stop_shift2);
        break;
      default:
        break;
    }
    switch (speedPattern[4]) {
      case 1:
        string = string + context.getString(R.string.makyu_warp);
        break;
      case 2:
        string = string + context.getString(R.string.makyu_warp_back);
        break;
      case 3:
        string = string + context.getString(R.string.makyu_warp_back2);
        break;
      default:
        break;
    }
    switch (speedPattern[5]) {
      case 1:
        string = string + context.getString(R.string.makyu_wave);
        break;
      case 2:
        string = string + context.getString(R.string.makyu_zigzag);
        break;
      case 3:
        string = string + context.getString(R.string.makyu_tornado);
        break;
      default:
        break;
    }
    if (speedPattern[6] > 0) {
      string = string + context.getString(R.string.makyu_head);
    }
    String description;
    if (string == "") {
      description = context.getString(R.string.makyu_changeup);
    } else {
      description = string + context.getString(R.string.makyu_makyu);
    }
    return finished ? description + context.getString(R.string.makyu_missing) : description;
  }

  /**
   * Chooses the hint text and stats hint number for the current screen state, then posts event 20
   * so the UI reads statusText.
   */
  private void updateStatusHint() {
    int state = getScreenState();
    if (state == STATE_GAME) {
      // Before the first pitch of normal play the app name is shown; otherwise the pattern
      // description.
      if (batFrame == 13 && practiceLevel <= 0) {
        statusText = context.getString(R.string.app_name);
      } else {
        updateStatusText();
      }
    } else if (state == STATE_TAP_TO_START) {
      MakyuApp.reviewRequested = false;
      MakyuApp.bonusUnlocked = false;
      statusText = context.getString(R.string.status_hint_tap);
      MakyuApp.stats.setHint(1);
    } else if (state == STATE_TUTORIAL || state == STATE_LEVEL_SELECT) {
      appInstance.logEvent("tutorial_begin", null);
      MakyuApp.reviewRequested = false;
      MakyuApp.bonusUnlocked = false;
      statusText = context.getString(R.string.status_hint_level);
      MakyuApp.stats.setHint(1);
    } else if (state == STATE_STATUS) {
      MakyuApp.reviewRequested = false;
      statusText = context.getString(R.string.status_hint_status);
      MakyuApp.stats.setHint(3);
    } else if (state == STATE_SETTINGS) {
      statusText = context.getString(R.string.status_hint_settings);
      MakyuApp.stats.setHint(2);
    } else if (state == STATE_SIGN_IN) {
      statusText = context.getString(R.string.status_hint_signin);
      MakyuApp.stats.setHint(4);
    } else {
      MakyuApp.stats.setHint(0);
      // On the idle screen the games service rank summary takes priority when it is non-empty.
      if (MakyuApp.playGames != null && !MakyuApp.playGames.rankSummary.equals("")) {
        statusText = MakyuApp.playGames.rankSummary;
      } else {
        statusText = context.getString(R.string.app_name);
      }
    }
    postUiEventWithArg(20, 0);
  }

  /**
   * animTimer is the sprite index. Past the first 6 frames, extraLevel shifts it by 70, except at
   * frame 30. Frame 13 adds 27, and frame 30 with extraLevel 1 adds 53. Example: frame 13 gives
   * 40, or 110 with extraLevel 1; animTimer 88 and above draws 88 + extraLevel.
   */
  private void drawPitcher(GL10 gl) {
    int spriteId = animTimer;
    if (spriteId < 88) {
      int offset = 0;
      if (spriteId > 5) {
        if (spriteId != 30) offset = 1;
      }
      spriteId += extraLevel * offset * 70;
      if (animTimer == 13) spriteId += 27;
      if (animTimer == 30 && extraLevel == 1) spriteId += 53;
    } else {
      spriteId = 88 + extraLevel;
    }
    bridge.sprites[spriteId].draw(gl,
        toScreenPx(10),
        toScreenPx(pitchOffset + 75),
        this.density, this.density);
  }

  /**
   * Draws all seven digits with sprites 35..44, leading zeros included, 24 logical pixels apart.
   */
  private void drawTotalScore(GL10 gl) {
    float digitScale = this.density * 1.5f;
    // The clamp writes back to totalScore, so the saved score is capped too once a frame has been
    // drawn.
    if (totalScore > 9999999) {
      totalScore = 9999999;
    }
    bridge.sprites[71].draw(gl,
        toScreenPx(totalScoreX - 55),
        toScreenPx(6),
        digitScale, digitScale);
    int digit = totalScore / 1000000;
    bridge.sprites[digit + 35].draw(gl,
        toScreenPx(totalScoreX),
        toScreenPx(5),
        digitScale, digitScale);
    int rest = totalScore - digit * 1000000;
    digit = rest / 100000;
    bridge.sprites[digit + 35].draw(gl,
        toScreenPx(totalScoreX + 24),
        toScreenPx(5),
        digitScale, digitScale);
    rest -= digit * 100000;
    digit = rest / 10000;
    bridge.sprites[digit + 35].draw(gl,
        toScreenPx(totalScoreX + 48),
        toScreenPx(5),
        digitScale, digitScale);
    rest -= digit * 10000;
    digit = rest / 1000;
    bridge.sprites[digit + 35].draw(gl,
        toScreenPx(totalScoreX + 72),
        toScreenPx(5),
        digitScale, digitScale);
    rest -= digit * 1000;
    digit = rest / 100;
    bridge.sprites[digit + 35].draw(gl,
        toScreenPx(totalScoreX + 96),
        toScreenPx(5),
        digitScale, digitScale);
    rest -= digit * 100;
    digit = rest / 10;
    bridge.sprites[digit + 35].draw(gl,
        toScreenPx(totalScoreX + 120),
        toScreenPx(5),
        digitScale, digitScale);
    rest -= digit * 10;
    bridge.sprites[rest + 35].draw(gl,
        toScreenPx(totalScoreX + 144),
        toScreenPx(5),
        digitScale, digitScale);
  }

  // Derives the save-file key by folding the seed bytes into 16 bytes.
  private void initCipher() {
    try {
      byte[] hashKey = new byte[16];
      byte[] keyBytes = null;
      try {
        keyBytes = keySeed.getBytes(charsetName);
      } catch (UnsupportedEncodingException ignored) {
      }
      // Byte i is XORed into slot i % 16. A 20-byte seed folds bytes 16..19 into slots 0..3, and a
      // seed under 16 bytes leaves the later slots zero.
      for (int i = 0; i < 16; i++) {
        hashKey[i] = 0;
      }
      int length = keySeed.length();
      for (int i = 0; i < length; i++) {
        hashKey[i % 16] = (byte) (hashKey[i % 16] ^ keyBytes[i]);
      }
      secretKey = new SecretKeySpec(hashKey, cipherName);
    } catch (Exception ignored) {
      secretKey = null;
    }
  }

  /**
   * Background sprite 22 goes first and the ball last, so the ball appears over the players and
   * HUD.
   */
  public synchronized void drawFrame(GL10 gl) {
    bridge.sprites[22].draw(gl,
        0.0f, 0.0f,
        density * 1.25f, density * 1.25f);
    drawPitcher(gl);
    drawBatter(gl);
    drawLives(gl);
    drawLevelBadge(gl);
    drawTotalScore(gl);
    drawScoreDigits(gl);
    drawStateIcon(gl);
    drawBall(gl);
  }

  /**
   * Picks the hint stage from saved progress, and the first matching check wins, so order matters.
   * No best score at all gives tap-to-start, and best scores only in slot 0 give the tutorial
   * stage. Then come the bonus and review steps below level 5, then sign-in.
   */
  public int getScreenState() {
    if (BuildFlags.autoPlay) return STATE_IDLE;
    int bestScoreSum = 0;

    for (int i = 0; i < 5; i++) {
      bestScoreSum += MakyuApp.bestScores[i];
    }

    if (practiceLevel > 0) {
      return STATE_GAME;
    }

    if (isTouchActive()) {
      return STATE_GAME;
    }

    if (bestScoreSum <= 0) {
      return STATE_TAP_TO_START;
    }

    // bestScoreSum minus slot 0 is the total of slots 1..4.
    if (bestScoreSum - MakyuApp.bestScores[0] <= 0) {
      return STATE_TUTORIAL;
    }

    if (MakyuApp.bestScores[0] <= 0 && bestScoreSum - MakyuApp.bestScores[0] <= 0) {
      return STATE_LEVEL_SELECT;
    }

    // currentLevel 5 or more skips both the status and settings stages.
    if (!MakyuApp.bonusUnlocked && MakyuApp.currentLevel() < 5) {
      return STATE_STATUS;
    }

    if (!MakyuApp.reviewRequested && MakyuApp.currentLevel() < 5) {
      return STATE_SETTINGS;
    }

    if (MakyuApp.playGames != null && !MakyuApp.playGames.isSignedIn()) {
      return STATE_SIGN_IN;
    }

    return STATE_IDLE;
  }

  /**
   * The next setHalted(false) creates a fresh Timer, picking up the current turboMode period.
   */
  public synchronized void stopTimer() {
    if (this.timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  /**
   * Returns the view to the idle pre-pitch state. It halts ticks, parks the ball off screen at x
   * 660, and clears score, lives, combos and tallies. It does not save, and the stored progress in
   * MakyuApp is left alone.
   */
  public void resetGame() {
    pauseSession();
    touchActive = false;
    statusText = "";
    statusDetail = "";
    maxCombo = 0;
    animTimer = 0;
    batFrame = 13;
    subState = 0;
    phase = 0;
    posX = 660.0f;
    posY = 100.0f;
    prevX = 660.0f;
    prevY = 100.0f;
    speed = 0.0f;
    scrollTarget = 0.0f;
    offsetX = 0.0f;
    offsetY = 0.0f;
    animId = 21;
    nextAnimId = 22;
    totalScore = 0;
    lives = 0;
    comboCount = 0;
    animFrame = 0;
    scoreVisible = 0;
    extraLevel = 0;
    stateTimer = 0;
    tryCount = 0;
    bannerTimer = -1;
    idleTicks = 0;
    smallBall = false;
    for (int i = 0; i < 7; i++) {
      pitchCounts[i] = 0;
    }
    for (int i = 0; i < 4; i++) {
      hitCounts[i] = 0;
    }

    testRunCount = 0;
    postScreenEvent(4);
    paused = false;
    menuOpen = false;
    MakyuApp.mainActivity.updateAdVisibility();
    logStatusLabels();
    MakyuApp.stats.onGameReset();
  }

  public void restoreProgress() {
    // Reverses saveState: decryptState, then getNativeString mode 2, then loadState as a local
    // save. No usable save creates and writes a fresh one.
    if (!testMode && !BuildFlags.autoPlay) {
      String saved = readSavedState(this.context);
      if (saved.length() > 10) {
        String decrypted = midiPlayer.getNativeString(saved, 2);
        loadState(decrypted, true);
      } else {
        resetSession();
        saveState();
      }
    }
  }

  /**
   * Reloads sound, volume and play toggles from stats, restarts ticking and resumes music unless a
   * menu is open.
   */
  public synchronized void restoreSettings() {
    frameCounter = 800;
    soundOn = MakyuApp.stats.isSoundOn();
    musicEnabled = MakyuApp.stats.isMusicEnabled();
    masterVolume = MakyuApp.stats.getMasterVolume();
    bonusCount = MakyuApp.stats.getBonusCount();
    autoFire = MakyuApp.stats.isAutoFire();
    turboMode = MakyuApp.stats.isTurboMode();
    midiPlayer.setMasterVolume(MakyuApp.stats.getMasterVolume());
    midiPlayer.setHighMusicVolume(turboMode);
    setHalted(false);
    midiPlayer.setSoundEnabled(soundOn);
    midiPlayer.setMasterVolume(masterVolume);
    if (!menuOpen) {
      midiPlayer.resumePlayback();
    }
  }

  /**
   * Keeps the current state, encrypted as saveState writes it, in a second file beside the save
   * file, before handleDataUpdate clears the counts.
   */
  public void archiveRecords() {
    // writeSavedState catches its own errors, so saveFileName is always restored after the write.
    String name = saveFileName;
    saveFileName = name + ".old";
    writeSavedState(context, midiPlayer.getNativeString(getStateAsString(), 1));
    saveFileName = name;
  }

  /**
   * The snapshot gets the same mode-1 string as the file, before encryptState. saveState returns
   * null in test and autoPlay builds.
   */
  public void saveAndSendState() {
    if (MakyuApp.playGames != null) {
      MakyuApp.playGames.saveSnapshot(saveState());
    } else {
      saveState();
    }
  }

  /**
   * Save path: getStateAsString, then getNativeString mode 1, then encryptState inside
   * writeSavedState.
   */
  public byte[] saveState() {
    if (!testMode && !BuildFlags.autoPlay) {
      String raw = getStateAsString();
      raw = midiPlayer.getNativeString(raw, 1);
      writeSavedState(context, raw);
      return raw.getBytes();
    }
    return null;
  }

  /**
   * More than an hour since the last save, or a clock that moved backwards, counts as a session
   * timeout. A first run only stamps lastLoadTime. Ends with a save.
   */
  public void checkSessionExpiry() {
    long now = System.currentTimeMillis();
    long gap = now - MakyuApp.lastSaveTime;
    if (MakyuApp.lastLoadTime <= 0) {
      MakyuApp.lastLoadTime = now;
    } else if (gap > 3600000L || gap < 0) {
      MakyuApp.lastLoadTime = now;
      MakyuApp.mainActivity.onSessionTimeout();
    }
    // Reward unlocks expire an hour after lastRewardTime, or at once if the clock went backwards.
    if (MakyuApp.lastRewardTime != 0) {
      gap = now - MakyuApp.lastRewardTime;
      if (gap > 3600000L || gap < 0) {
        for (int i = 0; i < 4; i++) {
          MakyuApp.rewardUnlocked[i] = false;
        }
        MakyuApp.lastRewardTime = 0;
      }
    }

    saveState();
  }

  /**
   * Halts ticks and stops playback; midiPlayer.resetPrepared runs first.
   */
  public synchronized void pauseSession() {
    midiPlayer.resetPrepared();
    setHalted(true);
  }

  /**
   * halted true stops updateGame and playback. false restarts the timer if it was
   * cancelled. The period is 10 ms, 6 ms in turbo and 1 ms in test mode.
   */
  public synchronized void setHalted(boolean halted) {
    if (!halted) {
      this.halted = halted;
      // A Timer is created only when none exists, so repeated calls do not stack tasks. turboMode
      // is read only here, so a period change needs stopTimer first.
      if (timer == null) {
        timer = new Timer();
        frameTask = new FrameTask();
        if (testMode) {
          timer.scheduleAtFixedRate(frameTask, 0L, 1L);
        } else {
          int delay = turboMode ? 6 : 10;
          timer.scheduleAtFixedRate(frameTask, 0L, delay);
        }
      }
      // Wakes any thread waiting on this view's monitor.
      notifyAll();
    } else {
      midiPlayer.stopPlayback();
      this.halted = halted;
    }
  }

  /**
   * Sum of all seven tallies, so practice pitches, which are never tallied, do not count.
   */
  int getPitchCount() {
    int count = 0;
    for (int i = 0; i < 7; i++) {
      count += pitchCounts[i];
    }
    return count;
  }

  public String getSerialNumber() {
    return context.getString(R.string.app_id);
  }

  @Override
  public void onMeasure(int widthSpec, int heightSpec) {
    super.onMeasure(widthSpec, heightSpec);
    // Keeps density in step with the measured width, so toScreenPx follows size changes.
    int w = View.MeasureSpec.getSize(widthSpec);
    int h = View.MeasureSpec.getSize(heightSpec);
    viewWidth = w;
    viewHeight = h;
    density = w / 640.0f;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only the down event plays; the up event goes to performClick for accessibility.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      onTouch(event.getX(), event.getY());
    } else if (event.getAction() == MotionEvent.ACTION_UP) {
      performClick();
    }
    // Returning true consumes the gesture, so the later events of it are still delivered here.
    return true;
  }

  /**
   * Message 10 carries the state in arg1.
   */
  public void postStateChange(int state) {
    postUiEventWithArg(10, state);
  }

  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }

  public void postMenuEvent(int menuId) {
    postUiEventWithArg(11, menuId);
  }

  public void postScreenEvent(int screenEvent) {
    postUiEventWithArg(12, screenEvent);
  }

  /**
   * Static target for every event this class posts.
   */
  public void setHandler(Handler handler) {
    uiHandler = handler;
  }

  /**
   * Switches the selected level and returns to idle, then saves and logs the change for analytics.
   */
  void changeLevel(int level) {
    midiPlayer.stopPlayback();
    postScreenEvent(4);
    pauseSession();
    this.pendingLevel = level;
    MakyuApp.selectedLevel = level;
    this.pendingLevel = -1;
    resetGame();
    updateStatusHint();
    saveState();
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "CNG_LEVEL");
    bundle.putString("item_id", "CNG_LEVEL" + MakyuApp.selectedLevel);
    appInstance.logEvent("select_content", bundle);
  }

  /**
   * Timer task; it only hands the tick to the main thread, so updateGame and onTimerTick run on
   * the main looper.
   */
  public class FrameTask extends TimerTask {

    @Override
    public void run() {
      // A new Handler is built each run; any Handler on the main looper posts to the same queue.
      MakyuView.timerHandler = new Handler(Looper.getMainLooper());
      MakyuView.timerHandler.post(
          new Runnable() {

            @Override
            public void run() {

              // halted means paused; onTimerTick still runs so idle and session checks
              // continue.
              if (!halted) {
                MakyuView.this.updateGame();
              }

              onTimerTick();
            }
          });
    }
  }
}
