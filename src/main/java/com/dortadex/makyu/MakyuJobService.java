/*
 * Runs a scheduled background job that, between 11:00 and 20:59 local time, may post one reminder
 * notification chosen from saved game progress. onStartJob hands the work to a new thread and
 * returns true, so the job stays open until that thread calls jobFinished. The thread reads the
 * hint state and notify count from GameProgress, picks a message and a waiting period, and posts
 * only once that period has passed since getLastNotifyTime. When the wait has passed an analytics
 * event is logged, and after a post a second event is logged and the notify count is raised by
 * one, which feeds the next interval.
 */
package com.dortadex.makyu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;

public class MakyuJobService extends JobService
{
    /**
     * Returns true because the work goes on in the spawned thread; the system treats the job as
     * running until that thread calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params)
    {
        new Thread(new Runnable()
        {
            @Override
            public synchronized void run()
            {
                try
                {
                    String tag;
                    // HOUR_OF_DAY runs 0 to 23 in the device's default time zone; the check below
                    // passes only for 11 through 20, so nothing is posted before 11:00 or from
                    // 21:00 on.
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

                    if ((hour > 10) && (hour < 21))
                    {
                        // The ranking hint is the fallback message whenever no sign-in hint and no
                        // hint stage from 1 to 4 applies.
                        int stringId = R.string.hint_ranking;

                        // Built from the application context on each run, since a job service has
                        // no activity of its own.
                        GameProgress stats = new GameProgress(getApplicationContext());

                        // When notifyCount is 0 the interval below is 0 days, so the first run
                        // inside the time window posts as soon as any time has passed since
                        // getLastNotifyTime.
                        int notifyCount = stats.getNotifyCount();
                        long now = System.currentTimeMillis();

                        int hintStage = stats.getHintStage();

                        // The interval in days scales with the value from getNotifyCount: four days
                        // per step for the ranking hint and two for the others. For example, a
                        // value of 3 gives 12 days for ranking and 6 otherwise.
                        long intervalDays = notifyCount * 4;
                        tag = "RANKING";

                        // The sign-in hint wins over every hint stage; only one branch applies,
                        // and a hint stage outside 1 to 4 keeps the ranking tag, message and
                        // four-day step.
                        if (stats.getSignInHint() == 1)
                        {
                            tag = "SIGNIN";
                            intervalDays = notifyCount * 2;
                            stringId = R.string.sign_in_notice;
                        }
                        else if (hintStage == 1)
                        {
                            tag = "LEVEL";
                            intervalDays = notifyCount * 2;
                            stringId = R.string.status_hint_level;
                        }
                        else if (hintStage == 2)
                        {
                            tag = "SETTINGS";
                            intervalDays = notifyCount * 2;
                            stringId = R.string.status_hint_settings;
                        }
                        else if (hintStage == 3)
                        {
                            tag = "STATUS";
                            intervalDays = notifyCount * 2;
                            stringId = R.string.status_hint_status;
                        }
                        else if (hintStage == 4)
                        {
                            tag = "STATUS";
                            intervalDays = notifyCount * 2;
                            stringId = R.string.status_hint_signin;
                        }
                        // Any interval above 14 days drops back to 6. Example: a ranking count of
                        // 4 gives 16 days, which becomes 6; a count of 7 on a two-day branch gives
                        // exactly 14, which stays.
                        if (intervalDays > 14)
                            intervalDays = 6;

                        // intervalDays is a long, so the product is computed in long. For example,
                        // 6 days is 6 * 86,400,000 = 518,400,000 ms.
                        if ((now - stats.getLastNotifyTime()) > (intervalDays * 24 * 60 * 60 * 1000))
                        {
                            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                            Bundle bundle = new Bundle();
                            // The first event records that the wait has passed, tagged with the
                            // message kind and the interval in days, before any notification is
                            // built.
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "NOTI_" + tag);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NOTI_PASSED:" + intervalDays);
                            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                            // markNotified runs before the notification is built, so it takes
                            // effect even if a later step throws or the notification manager is
                            // null.
                            stats.markNotified();

                            String name = getString(R.string.app_name);
                            // stringId is the message picked by the branches above; the app name
                            // becomes the notification title.
                            String description = getApplicationContext().getString(stringId);

                            int importance = NotificationManager.IMPORTANCE_DEFAULT;

                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                            // The channel id "default" must match the id given to
                            // Notification.Builder below. When a channel with this id already
                            // exists, creating it again changes only its name and description, so
                            // the sound, light and vibration settings apply when it is first
                            // created.
                            NotificationChannel channel = new NotificationChannel("default", name, importance);
                            channel.setDescription(description);

                            channel.enableVibration(true);
                            channel.canShowBadge();
                            channel.enableLights(true);
                            channel.setLightColor(Color.BLUE);
                            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            channel.setSound(soundUri, null);
                            channel.setShowBadge(true);

                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // These extras carry the same tag and interval strings as the first
                            // analytics event, plus a fixed ID marking the launch as coming from a
                            // notification.
                            intent.putExtra("ID", "NOTIFICATION");
                            intent.putExtra("CONTENT_TYPE", "NOTI_" + tag);
                            intent.putExtra("ITEM_ID", "NOTI_PASSED:" + intervalDays);

                            // CLEAR_TOP removes any activities above an existing MainActivity in
                            // the task instead of stacking a new copy on top of them.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

                            // Request code 0 with FLAG_UPDATE_CURRENT makes each run replace the
                            // extras of the previous pending intent; FLAG_ONE_SHOT lets it be sent
                            // only once.
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));

                            {
                                // If the system returns no notification manager, nothing is
                                // posted, the second event is skipped and notifyCount is not
                                // raised.
                                if (notificationManager != null)
                                {
                                    notificationManager.createNotificationChannel(channel);

                                    Notification.Builder builder = new Notification.Builder(getApplicationContext(), "default")
                                            .setContentTitle(name)
                                            .setSmallIcon(R.drawable.ic_notify_makyu)
                                            .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                                            .setContentText(description)
                                            .setAutoCancel(true)
                                            .setContentIntent(pendingIntent)
                                            .setWhen(System.currentTimeMillis());

                                    // The id is the app_name resource number on every run, so a
                                    // new reminder replaces the previous one instead of stacking
                                    // beside it.
                                    notificationManager.notify(R.string.app_name, builder.build());

                                    // Reuses the first bundle and overwrites both keys, logging
                                    // the count before it is raised. Example: count 3 with tag
                                    // LEVEL logs NOTIFY_co.3 and NOTIFY_LEVEL.
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "NOTIFY_co." + notifyCount);
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NOTIFY_" + tag);

                                    firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());;
                                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    // Raised only after a post; the next run multiplies this by 2
                                    // or 4 to get its interval in days.
                                    stats.setNotifyCount(notifyCount + 1);
                                }
                            }
                        }
                    }
                }

                catch (Exception e)
                {}

                // This runs on every path, including after a swallowed exception. false leaves the
                // job on its periodic schedule.
                jobFinished(params, false);
            }
        }).start();

        return true;
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped early; the worker
     * thread is not interrupted here.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
