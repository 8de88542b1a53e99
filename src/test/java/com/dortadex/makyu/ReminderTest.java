/*
 * Checks the reminder job that MainActivity schedules: runJob shifts the default time zone so the
 * local clock reads half past a chosen hour, seeds the reminder count and last time in default
 * preferences, runs MakyuJobService.onStartJob and waits for it to finish. Posts appear at 11:30
 * and 20:30 local time but not at 10:30 or 21:30, and only once enough days have passed for the
 * count; each post raises the count by one and records the time. The text follows the login state
 * and the hint stage. The @After restores the zone that runJob changes.
 */
package com.dortadex.makyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.preference.PreferenceManager;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  /**
   * One day in milliseconds, the period of the local clock.
   */
  private static final long DAY = 86_400_000L;
  private final TimeZone zone = TimeZone.getDefault();

  @After
  public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  /**
   * Runs the job at half past the given local hour with the reminder count and the time since
   * the last reminder; returns the text it posted, or null.
   */
  static String runJob(Context context, int hour, int count, long sinceLast) throws Exception {
    long now = System.currentTimeMillis();
    // Offset that moves now to hour:30 local time: with now % DAY at 3 h and hour 15, (55,800,000
    // - 10,800,000 + 86,400,000) % DAY gives 45,000,000, that is 12.5 h.
    long offset = ((hour * 60 + 30) * 60_000L - now % DAY + DAY) % DAY;
    // Offsets over half a day become negative, 12.5 h turning into -11.5 h, which keeps the zone
    // within 12 hours either way and gives the same local clock time.
    TimeZone.setDefault(new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "T"));
    PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putInt("notify_count", count).putLong("last_notify", now - sinceLast).commit();
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    // Clearing earlier notifications makes a null from getNotification mean that this run posted
    // nothing.
    manager.cancelAll();
    MakyuJobService service = Robolectric.setupService(MakyuJobService.class);
    // onStartJob returning true means the work carries on after the call, so the loop polls for up
    // to five seconds until the job reports finished.
    assertTrue(service.onStartJob(null));
    for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
      Thread.sleep(10);
    }
    assertTrue(shadowOf(service).getIsJobFinished());
    Notification posted = shadowOf(manager).getNotification(R.string.app_name);
    if (posted == null) {
      // Without a post the stored count stays as seeded.
      assertEquals(count, MakyuApp.stats.getNotifyCount());
      return null;
    }
    assertEquals("default", posted.getChannelId());
    assertEquals(count + 1, MakyuApp.stats.getNotifyCount());
    assertTrue(MakyuApp.stats.getLastNotifyTime() >= now);
    return posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
  }

  @Test
  public void theScheduledJobRemindsOnceTheIntervalHasPassed() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    JobInfo job = activity.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
    assertEquals(MakyuJobService.class.getName(), job.getService().getClassName());
    assertTrue(job.isPeriodic());
    assertEquals(activity.getString(R.string.hint_ranking), runJob(activity, 15, 1, 5 * DAY));
    TestSupport.stop(controller);
  }

  @Test
  public void remindersKeepToDaytimeAndTheirIntervalCappedAtFourteenDays() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    String ranking = activity.getString(R.string.hint_ranking);
    assertNull(runJob(activity, 10, 1, 5 * DAY));
    assertNull(runJob(activity, 21, 1, 5 * DAY));
    assertEquals(ranking, runJob(activity, 11, 1, 5 * DAY));
    assertEquals(ranking, runJob(activity, 20, 1, 5 * DAY));
    // With the default hint, three days after count 1 or five after count 4 post nothing, while
    // seven after count 4 posts; after setHint(1), thirteen days after count 7 still post nothing.
    assertNull(runJob(activity, 12, 1, 3 * DAY));
    assertNull(runJob(activity, 12, 4, 5 * DAY));
    assertEquals(ranking, runJob(activity, 12, 4, 7 * DAY));
    MakyuApp.stats.setHint(1);
    assertNull(runJob(activity, 12, 7, 13 * DAY));
    TestSupport.stop(controller);
  }

  @Test
  public void theTextFollowsTheSignInHintThenTheHintStage() throws Exception {
    ActivityController<MainActivity> controller = TestSupport.start();
    MainActivity activity = controller.get();
    // Login state 1 gives the sign-in notice; with state 0, hint stages 1 to 4 each give their own
    // hint text, and stage 5 below gives none.
    int[][] cases = {{1, 3, R.string.sign_in_notice}, {0, 1, R.string.status_hint_level},
        {0, 2, R.string.status_hint_settings}, {0, 3, R.string.status_hint_status},
        {0, 4, R.string.status_hint_signin}};
    for (int[] c : cases) {
      MakyuApp.stats.setLoginState(c[0]);
      MakyuApp.stats.setHint(c[1]);
      assertEquals(activity.getString(c[2]), runJob(activity, 12, 1, 3 * DAY));
    }
    MakyuApp.stats.setLoginState(0);
    MakyuApp.stats.setHint(5);
    assertNull(runJob(activity, 12, 1, 3 * DAY));
    TestSupport.stop(controller);
  }
}
