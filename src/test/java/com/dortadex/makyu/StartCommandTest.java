/*
 * Runs the app once end to end and leaves a picture of it: draws a first frame through the
 * recording GL, plays one pitch swung at the 577 centre, checks that the status TextView matches
 * MakyuView.statusText after exactly one pitch, then renders the whole window into a PNG.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: starts the app, taps one pitch through and swings at it, prints the
 * status line and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommandTest {
  @Test
  public void startPlayOnePitchAndTakeAScreenshot() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    MakyuView view = activity.gameView;
    TextView status = (TextView) activity.rootView.getChildAt(1);
    TestSupport.drawFrame(activity);
    System.out.println("status line: " + status.getText());

    // A null pattern keeps the speed pattern the game chose itself.
    TestSupport.pitchAndSwing(view, null, 577f);
    System.out.println("status line: " + status.getText());
    assertEquals(MakyuView.statusText, status.getText().toString());
    assertTrue(view.getPitchCount() == 1);

    View screen = activity.getWindow().getDecorView();
    // Exact measure specs force the window's views to 1280 x 720, the bitmap's size, before
    // drawing.
    screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, 1280, 720);
    Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // Relative to the working directory; the target folder must already exist or FileOutputStream
    // throws.
    File file = new File("target/screenshot.png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality of 100 is ignored.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screenshot: " + file.getAbsolutePath());
    TestSupport.stop(controller);
  }
}
