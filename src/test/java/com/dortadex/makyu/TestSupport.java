package com.dortadex.makyu;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.render.SceneRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does and drives the game's ticks and taps. */
final class TestSupport {
  /** Robolectric keeps one class loader for all tests: clear what an earlier test left. */
  static void resetStatics() {
    try {
      Field touchActive = MakyuView.class.getDeclaredField("touchActive");
      touchActive.setAccessible(true);
      touchActive.set(null, false);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    MakyuApp.playGames = null;
    MakyuApp.mainActivity = null;
    MakyuApp.kosorenOn = false;
    MakyuApp.rewardEarned = false;
    MakyuApp.reviewLevel = 0;
    MakyuView.phase = 0;
    MakyuView.practiceLevel = 0;
    GameProgress.kosorenDefault = false;
    for (int i = 0; i < 100; i++) {
      PlayGamesManager.unlockedAchievements[i] = false;
      PlayGamesManager.achieveProgress[i] = 0;
    }
  }

  static ActivityController<MainActivity> start() {
    resetStatics();
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    idle();
    return controller;
  }

  static void stop(ActivityController<MainActivity> controller) {
    controller.pause().stop().destroy();
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Leaves the game to the test's own ticks: the view keeps a cancelled timer, so it neither
   * ticks nor starts a new one.
   */
  static void holdTimer(MakyuView view) {
    try {
      Field timer = MakyuView.class.getDeclaredField("timer");
      timer.setAccessible(true);
      ((java.util.Timer) timer.get(view)).cancel();
      Thread.sleep(30); // a run already under way may still post its tick
    } catch (ReflectiveOperationException | InterruptedException e) {
      throw new AssertionError(e);
    }
    idle();
  }

  /** Runs n game ticks as the view's timer task does. */
  static void tick(MakyuView view, int n) {
    for (int i = 0; i < n; i++) {
      view.new FrameTask().run();
      idle();
    }
  }

  /** A finger down and up at x, y on the game view. */
  static void tap(MakyuView view, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
    view.dispatchTouchEvent(down);
    view.dispatchTouchEvent(up);
    idle();
  }

  /** Taps the middle of the field (no button there). */
  static void tapField(MakyuView view) {
    tap(view, view.getWidth() / 2f, view.getHeight() * 0.6f);
  }

  /**
   * Starts a pitch with the given patterns, waits until the swing would meet the ball at
   * hitX (577 is the centre of the hit window), swings and plays the pitch out.
   */
  static void pitchAndSwing(MakyuView view, int[] pattern, float hitX) {
    startPitch(view, pattern);
    for (int i = 0; i < 5000 && !(MakyuView.phase == 4 && view.posX + view.speed * 7 >= hitX); i++) {
      tick(view, 1);
    }
    tapField(view);
    playOut(view);
  }

  static void startPitch(MakyuView view, int[] pattern) {
    MakyuView.random = new Random(7);
    tapField(view);
    if (pattern != null) {
      view.speedPattern = pattern;
      view.extraLevel = pattern[6];
    }
  }

  /** Ticks until the pitch is over (idle, game over) or a tick budget is spent. */
  static void playOut(MakyuView view) {
    for (int i = 0; i < 5000 && MakyuView.phase != 0 && MakyuView.phase != 7; i++) {
      tick(view, 1);
    }
  }

  /** A GL10 stand-in that records each call as "name arg arg ..." and hands out texture ids. */
  static GL10 recordingGl(List<String> calls) {
    int[] nextId = {1};
    return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
        (proxy, method, args) -> {
          StringBuilder call = new StringBuilder(method.getName());
          if (args != null) {
            for (Object arg : args) {
              call.append(' ').append(arg);
            }
          }
          calls.add(call.toString());
          if (method.getName().equals("glGenTextures")) {
            ((int[]) args[1])[(int) args[2]] = nextId[0]++;
          }
          return null;
        });
  }

  /**
   * Does the GL thread's part, which Robolectric does not run: creates the surface (loading every
   * texture), sizes it and draws one frame through a recording GL10. Returns the recorded calls.
   */
  static List<String> drawFrame(MainActivity activity) throws Exception {
    Field bridge = MakyuView.class.getDeclaredField("bridge");
    bridge.setAccessible(true);
    SceneRenderer renderer = (SceneRenderer) bridge.get(activity.gameView);
    List<String> calls = new ArrayList<>();
    GL10 gl = recordingGl(calls);
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 1280, 720);
    renderer.onDrawFrame(gl);
    idle();
    return calls;
  }
}
