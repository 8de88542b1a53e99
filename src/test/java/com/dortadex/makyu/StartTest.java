/*
 * Checks start-up wiring: the activity is MakyuApp.mainActivity, MakyuApp.stats is set, the game
 * view sits at root child 0, and once the first frame is drawn the tap hint is both
 * MakyuView.statusText and the text of root child 1.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startShowsTheTapHintOnceTheFirstFrameIsDrawn() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    assertSame(activity, MakyuApp.mainActivity);
    assertNotNull(MakyuApp.stats);
    assertSame(activity.gameView, activity.rootView.getChildAt(0));

    // Robolectric runs no GL thread, so this does the surface and frame callbacks that the hint
    // waits for.
    TestSupport.drawFrame(activity);

    String hint = activity.getString(R.string.status_hint_tap);
    assertEquals(hint, MakyuView.statusText);
    assertEquals(hint, ((TextView) activity.rootView.getChildAt(1)).getText().toString());
    TestSupport.stop(controller);
  }
}
