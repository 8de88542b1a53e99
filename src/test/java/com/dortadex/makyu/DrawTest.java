/*
 * Renders frames of the game view under Robolectric through its SceneRenderer and checks which
 * textured sprites land where: hearts, level badge and score digits, the score cap, the practice
 * badge, the head ball, and the place of a mirrored sprite at scale two. The frame helper reads
 * the renderer and texture ids by reflection, maps each bound GL texture back to its sprite index
 * and turns each glTranslatef into one quad entry.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.render.SceneRenderer;
import app.render.Sprite;
import app.render.Texture;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The view is 320 px wide (Robolectric's default screen), so one layout unit is half a pixel. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {
  /**
   * Draws one frame, creating the surface (loading the textures) first if asked, and returns its
   * textured quads as "sprite x y," (sprite = index in SceneRenderer.sprites).
   */
  private static String frame(MainActivity activity, boolean createSurface) throws Exception {
    // Private fields are read by reflection: the view's bridge holds its SceneRenderer, and each
    // Texture's textureId is what appears in the recorded glBindTexture calls.
    Field bridge = MakyuView.class.getDeclaredField("bridge");
    Field textureId = Texture.class.getDeclaredField("textureId");
    bridge.setAccessible(true);
    textureId.setAccessible(true);
    SceneRenderer renderer = (SceneRenderer) bridge.get(activity.gameView);
    List<String> calls = new ArrayList<>();
    if (createSurface) {
      // Only the first frame of a test needs the surface created, since that step loads the
      // textures; later frames reuse them and draw straight into a recording GL.
      calls = TestSupport.drawFrame(activity);
    } else {
      renderer.onDrawFrame(TestSupport.recordingGl(calls));
    }
    Texture[] sprites = renderer.sprites;
    Map<String, Integer> spriteOf = new HashMap<>();
    for (int i = 0; i < sprites.length; i++) {
      Object id = textureId.get(sprites[i]);
      if (id != null) {
        spriteOf.put(id.toString(), i);
      }
    }
    // Exactly 86 distinct texture ids must map back to sprites; two sprites sharing an id would
    // shrink the map and fail here.
    assertEquals(86, spriteOf.size());
    StringBuilder quads = new StringBuilder();
    String bound = null;
    for (String call : calls) {
      // A glClear starts a new frame, so only the quads drawn after the last clear are returned.
      if (call.startsWith("glClear ")) {
        quads.setLength(0);
      } else if (call.startsWith("glBindTexture")) {
        bound = call.substring(call.lastIndexOf(' ') + 1);
      } else if (call.startsWith("glTranslatef")) {
        // Example: "glTranslatef 74.0 0.0 0.0" loses its first twelve characters and its last
        // field, leaving " 74.0 0.0", which becomes " 74 0" once ".0" is removed.
        quads.append(spriteOf.get(bound))
            .append(call.substring(12, call.lastIndexOf(' ')).replace(".0", "")).append(',');
      }
    }
    return quads.toString();
  }

  @Test
  public void frameDrawsHeartsBadgeAndScoreDigitsFromTheirSprites() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    MakyuView view = activity.gameView;
    view.lives = 7;
    view.totalScore = 1234567;
    MakyuApp.selectedLevel = 2;

    assertEquals("22 0 0,0 5 57,13 275 57,"
        + "28 269 100,27 280 100,27 291 100,27 302 100,"
        + "74 130 3,71 206 3,"
        + "36 233 2,37 245 2,38 257 2,39 269 2,40 281 2,41 293 2,42 305 2,", frame(activity, true));
    TestSupport.stop(controller);
  }

  @Test
  public void scoreCapsAtSevenNinesLastHeartIsFullAndBadgesShowLevelFourAndPractice()
      throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    activity.gameView.totalScore = 12345678;
    activity.gameView.lives = 2;
    MakyuApp.selectedLevel = 4;

    String quads = frame(activity, true);
    // Drawing clamps the field itself: 12345678 becomes 9999999 in totalScore, not only on screen.
    assertEquals(9999999, activity.gameView.totalScore);
    assertTrue(quads, quads.contains(",13 275 57,27 302 100,87 130 3,71 206 3,"
        + "44 233 2,44 245 2,44 257 2,44 269 2,44 281 2,44 293 2,44 305 2,"));
    MakyuView.practiceLevel = 1;
    assertTrue(frame(activity, false).contains(",27 302 100,24 130 3,"));
    activity.gameView.extraLevel = 1; // a head pitch in flight draws the head's ball
    activity.gameView.posX = 300;
    quads = frame(activity, false);
    assertTrue(quads, quads.endsWith(",84 150 66,"));
    TestSupport.stop(controller);
  }

  @Test
  public void aMirroredSpriteAtScaleTwoKeepsItsPlace() {
    List<String> calls = new ArrayList<>();
    Sprite sprite = new Sprite(32, 16);
    sprite.updateTransform(null, 10, 0, 2, 1, 0, true, false);
    sprite.draw(TestSupport.recordingGl(calls), null, 1);
    assertTrue(calls.toString(), calls.contains("glTranslatef 74.0 0.0 0.0"));
  }
}
