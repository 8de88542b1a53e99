/*
 * Checks the review prompt: menu event 4 asks for a review at a level other than
 * MakyuApp.reviewLevel, a best hit opens it and records the current level, and each answer is
 * logged as a select_content analytics event that lastEvent reads back from the FirebaseAnalytics
 * log tag.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
  /**
   * Returns the newest message logged under that tag; with none logged, get(-1) throws.
   */
  static String lastEvent() {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
    return logs.get(logs.size() - 1).msg;
  }

  @Test
  public void aBestHitAtANewLevelAsksForAReviewAndYesLaunchesIt() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    // A hit swung at 577 on a null pattern opens the review prompt and marks the current level as
    // asked.
    TestSupport.pitchAndSwing(activity.gameView, null, 577f);

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.review_title),
        shadowOf(dialog).getTitle().toString());
    assertEquals(MakyuApp.currentLevel(), MakyuApp.reviewLevel);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    TestSupport.idle();
    assertEquals("select_content { content_type=REVIEW item_id=REVIEW:YES }", lastEvent());
    assertEquals(activity.getString(R.string.review_thanks), ShadowToast.getTextOfLatestToast());
    TestSupport.stop(controller);
  }

  @Test
  public void theReviewIsAskedOncePerLevelAndEachAnswerIsLogged() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    // The current level is already asked, so event 4 opens no dialog; event 3 opens none either
    // even with reviewLevel cleared.
    MakyuApp.reviewLevel = MakyuApp.currentLevel();
    activity.gameView.postMenuEvent(4);
    TestSupport.idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    MakyuApp.reviewLevel = 0;
    activity.gameView.postMenuEvent(3);
    TestSupport.idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    String[] answers = {"NO", "FORMS", "CANCEL"};
    // 0 stands for cancelling the dialog instead of pressing a button.
    int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, 0};
    for (int i = 0; i < 3; i++) {
      // Clearing reviewLevel on each pass makes event 4 show the prompt again.
      MakyuApp.reviewLevel = 0;
      activity.gameView.postMenuEvent(4);
      TestSupport.idle();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (buttons[i] == 0) {
        dialog.cancel();
      } else {
        dialog.getButton(buttons[i]).performClick();
      }
      TestSupport.idle();
      assertEquals("select_content { content_type=REVIEW item_id=REVIEW:" + answers[i] + " }",
          lastEvent());
    }
    // One of the three answers started a view of request_url, and none of them showed a toast.
    Intent request = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, request.getAction());
    assertEquals(activity.getString(R.string.request_url), request.getDataString());
    assertNull(ShadowToast.getLatestToast());
    TestSupport.stop(controller);
  }
}
