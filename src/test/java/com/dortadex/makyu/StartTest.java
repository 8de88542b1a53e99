package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import app.render.SceneRenderer;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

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

    Field bridge = MakyuView.class.getDeclaredField("bridge");
    bridge.setAccessible(true);
    SceneRenderer renderer = (SceneRenderer) bridge.get(activity.gameView);
    List<String> calls = TestSupport.newCalls();
    GL10 gl = TestSupport.recordingGl(calls);
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 1280, 720);
    renderer.onDrawFrame(gl);
    TestSupport.idle();

    String hint = activity.getString(R.string.status_hint_tap);
    assertEquals(hint, MakyuView.statusText);
    assertEquals(hint, ((TextView) activity.rootView.getChildAt(1)).getText().toString());
    TestSupport.stop(controller);
  }
}
