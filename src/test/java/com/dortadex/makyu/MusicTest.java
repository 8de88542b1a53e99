/*
 * Follows the MIDI driver's running flag and control values through a pitch at level 4, a pause, a
 * resume with changed preferences and a tap after the round has played out. controls maps each
 * control id to the value last written, so clearing it before a step shows which controls that
 * step writes.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.Map;

import org.billthefarmer.mididriver.MidiDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The driver's control ids: 0x100 master volume, 0x200 music volume, 0x400 fade in, 0x800 fade
 * out, 0x1000 stop, 0x2000 mute, 0x4000 speed.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
  @Test
  public void musicFollowsPitchesPauseResumeAndSettings() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    MakyuView view = activity.gameView;
    MidiDriver driver = view.midiPlayer.driver;
    Map<Integer, Integer> controls = driver.controls;
    // Before any pitch the driver is stopped, with master volume 200 (the volume preference's
    // default), music volume 120 and mute on.
    assertFalse(driver.running);
    assertEquals(200, (int) controls.get(0x100));
    assertEquals(120, (int) controls.get(0x200));
    assertEquals(1, (int) controls.get(0x2000));

    MakyuApp.selectedLevel = 4;
    TestSupport.startPitch(view, null);
    assertTrue(driver.running);
    assertEquals(0, (int) controls.get(0x400));
    assertEquals(2, (int) controls.get(0x4000));
    controls.clear();
    // Clearing first shows that a later onMidiStart writes a fade-in of 0 and no fade-out.
    view.midiPlayer.onMidiStart(); // the driver's next start fades in too
    assertEquals(0, (int) controls.get(0x400));
    assertFalse(controls.containsKey(0x800));

    controls.clear();
    controller.pause();
    assertFalse(driver.running);
    assertTrue(controls.containsKey(0x1000));

    // commit writes synchronously, so the resumed activity reads the new values.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean("hi_speed", true).putString("volume", "100").putBoolean("bgm", false).commit();
    controller.resume();
    TestSupport.idle();
    assertEquals(100, (int) controls.get(0x100));
    assertEquals(160, (int) controls.get(0x200));
    assertEquals(0, (int) controls.get(0x2000));
    // After resume the player stays stopped until a tap on the field after playOut, and that start
    // writes no fade-in.
    assertFalse(driver.running);
    TestSupport.playOut(view);
    controls.clear();
    TestSupport.tapField(view);
    assertTrue(driver.running);
    assertFalse(controls.containsKey(0x400));
    TestSupport.stop(controller);
    assertFalse(driver.running);
  }
}
