/*
 * Checks the save text across activity restarts: every saved field making a round trip, a cut or
 * mismatched save being dropped, and message 82 on a legacy save, which archives the old file
 * beside the save. Game state lives mostly in static fields of MakyuApp and MakyuView, so each
 * test sets values, stops the activity, starts a new one and compares. Private methods and the
 * handler are reached by reflection.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
  /**
   * Picks the first declared method with a matching name, whatever its parameter types, so an
   * overloaded name is ambiguous; invoke unboxes the arguments, and an unknown name throws
   * NoSuchMethodException.
   */
  private static Object call(MakyuView view, String name, Object... args) throws Exception {
    for (Method method : MakyuView.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(view, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** The save text without lastLoadTime and lastSaveTime, which the session clock rewrites. */
  private static String state(MakyuView view) throws Exception {
    // For example a tail ",5,1700,1800,42" becomes ",5,42"; a text that does not end in three
    // numeric fields comes back unchanged.
    return ((String) call(view, "getStateAsString")).replaceFirst(",\\d+,\\d+,(\\d+)$", ",$1");
  }

  @Test
  public void everySavedFieldComesBackAfterARestart() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MakyuView view = controller.get().gameView;
    // Index i uses base n = 20 * i + 1 (1, 21, 41, 61, 81) plus offsets up to 11, so every value
    // differs and a field read into the wrong place changes the compared text.
    for (int i = 0; i < 5; i++) {
      int n = 20 * i + 1;
      MakyuApp.bestScores[i] = n;
      MakyuApp.bestCombos[i] = n + 1;
      MakyuApp.ranks[i] = n + 2;
      MakyuApp.minValues[i] = n + 3;
      MakyuApp.ratios[i] = n + 4.5f;
      MakyuApp.weights[i] = n + 5.25f;
      MakyuApp.bonuses[i] = n + 6;
      MakyuApp.penalties[i] = n + 7;
      MakyuApp.gridA[0][i] = n + 8;
      MakyuApp.gridA[1][i] = n + 9;
      MakyuApp.gridB[0][i] = n + 10;
      MakyuApp.gridB[1][i] = n + 11;
    }
    // The restarted game reads this slot as 0, so the test puts 201 back before comparing the
    // rest.
    MakyuApp.bestCombos[4] = 201;
    MakyuApp.bonusUnlocked = true;
    view.roundOver = true;
    MakyuApp.rewardTime = 3;
    MakyuApp.storedFlag = true;
    MakyuApp.musicOn = true;
    MakyuApp.reviewRequested = true;
    MakyuApp.lastRewardTime = System.currentTimeMillis();
    MakyuApp.reviewLevel = 4;
    MakyuApp.rankCursor = 5;
    MakyuApp.lastCheckTime = 6;
    MakyuApp.signedIn = true;
    MakyuApp.adPending = true;
    MakyuApp.levelIndex = 7;
    MakyuApp.slotCount = 8;
    MakyuApp.selectedLevel = 3;
    view.lives = 9;
    view.totalScore = 10;
    MakyuApp.score = 11;
    for (int i = 0; i < 7; i++) {
      view.pitchCounts[i] = 12 + i;
    }
    view.comboCount = 19;
    view.maxCombo = 20;
    MakyuApp.multiplier = 21;
    MakyuApp.currentValue = 22;
    MakyuApp.totalCount = 23;
    controller.get().pendingReset = 24;
    MakyuApp.phase = 25;
    String saved = state(view);
    TestSupport.stop(controller);

    controller = TestSupport.start();
    view = controller.get().gameView;
    assertTrue(MakyuView.isTouchActive());
    assertEquals(0, MakyuApp.bestCombos[4]);
    MakyuApp.bestCombos[4] = 201;
    assertEquals(saved, state(view));
    // Clears two values set here that TestSupport.resetStatics leaves alone, so later tests do not
    // start with them.
    MakyuApp.storedFlag = false;
    MakyuApp.lastRewardTime = 0;
    TestSupport.stop(controller);
  }

  @Test
  public void aCutOrOtherVersionSaveStartsFresh() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MakyuView view = controller.get().gameView;
    MakyuApp.bestScores[0] = 77;
    String good = (String) call(view, "getStateAsString");
    // Two bad saves: the first half of a good text, and the good text with the first 2 that
    // follows three empty fields changed to 9.
    for (String bad : new String[] {good.substring(0, good.length() / 2),
        good.replaceFirst(",,,2,", ",,,9,")}) {
      // Stopping first lets the activity write its own save before the bad text replaces it, so
      // the next start reads the bad file.
      TestSupport.stop(controller);
      call(view, "writeSavedState", view.context, view.midiPlayer.getNativeString(bad, 1));
      controller = TestSupport.start();
      view = controller.get().gameView;
      // Reading 0 rather than 77 shows the bad save was dropped and the game started fresh.
      assertEquals(0, MakyuApp.bestScores[0]);
    }
    TestSupport.stop(controller);
  }

  @Test
  public void message82MigratesLegacyDataArchivingItFirst() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    // Slots 0, 2 and 4 hold 12000, 4000 and 1000; slots 1 and 3 hold 9999 and 1999.
    int[] legacy = {12000, 9999, 4000, 1999, 1000};
    System.arraycopy(legacy, 0, MakyuApp.bestScores, 0, 5);
    MakyuApp.bestCombos[1] = 30;
    // Marks the save as the older data version; the stop and start that follow write it out and
    // load it back before message 82 is sent.
    MakyuApp.dataVersion = activity.getString(R.string.data_version1);
    TestSupport.stop(controller);
    controller = TestSupport.start();
    activity = controller.get();
    File save = new File(activity.getFilesDir(), activity.getString(R.string.data));
    File archive = new File(save.getPath() + ".old");

    send82(activity);
    // Message 82 clears the 12000, 4000 and 1000 slots and bestCombos[1] but keeps 9999 and 1999.
    assertArrayEquals(new int[] {0, 9999, 0, 1999, 0}, MakyuApp.bestScores);
    assertEquals(0, MakyuApp.bestCombos[1]);
    assertEquals("2", MakyuApp.dataVersion);
    TestSupport.stop(controller);
    // Restoring the .old file and restarting brings back the legacy scores and combo, so the
    // archive holds the data as it was before the migration.
    Files.copy(archive.toPath(), save.toPath(), StandardCopyOption.REPLACE_EXISTING);
    controller = TestSupport.start();
    activity = controller.get();
    assertArrayEquals(legacy, MakyuApp.bestScores);
    assertEquals(30, MakyuApp.bestCombos[1]);

    archive.delete();
    // One below each cleared value: after the second message all of them stay, currentValue drops
    // to 0 and no new archive appears.
    MakyuApp.bestScores[0] = 11999;
    MakyuApp.bestScores[2] = 3999;
    MakyuApp.bestScores[4] = 999;
    MakyuApp.currentValue = 5;
    send82(activity);
    assertArrayEquals(new int[] {11999, 9999, 3999, 1999, 999}, MakyuApp.bestScores);
    assertEquals(30, MakyuApp.bestCombos[1]);
    assertEquals(0, MakyuApp.currentValue);
    assertEquals("2", MakyuApp.dataVersion);
    assertFalse(archive.exists());
    TestSupport.stop(controller);
  }

  /**
   * Sends an empty message 82 to the activity's private handler, then idles the main looper so it
   * is handled before the caller's asserts.
   */
  private static void send82(MainActivity activity) throws Exception {
    Field handler = MainActivity.class.getDeclaredField("handler");
    handler.setAccessible(true);
    ((Handler) handler.get(activity)).sendEmptyMessage(82);
    TestSupport.idle();
  }
}
