/*
 * Handles a tap on one of the three reminder buttons. It dismisses the notification and loads the
 * task from Store, then updates the task's date, time or done flag and saves. Last it schedules or
 * cancels the alarm through ReminderScheduler, so the stored time and the alarm agree.
 */
package com.zalvarex.timeexpenses;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles the buttons on a task notification: تم ✅ / بعد ساعة ⏰ / تأجيل 10د 💤 */
public class ActionReceiver extends BroadcastReceiver {

  public static final String ACTION_DONE      = "com.zalvarex.timeexpenses.TASK_DONE";
  public static final String ACTION_PLUS_HOUR = "com.zalvarex.timeexpenses.TASK_PLUS_HOUR";
  public static final String ACTION_SNOOZE    = "com.zalvarex.timeexpenses.TASK_SNOOZE";

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // Task ids double as notification ids, so cancelling by this id removes the notification that
    // carried the buttons.
    int taskId = intent.getIntExtra("task_id", 0);
    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(taskId);

    Store store = new Store(ctx);
    JSONObject t = store.taskById(taskId);
    if (t == null) return;
    String action = intent.getAction();

    try {
      if (ACTION_DONE.equals(action)) {
        String repeat = t.optString("repeat", "none");
        if (!"none".equals(repeat)) {
          // مُكرّرة: نقدّمها لأقرب موعد مستقبلي فعلي (ويتخطّى أيام سبق تنفيذها)
          String nextKey = DateLogic.advance(t.optString("date", DateLogic.todayKey()), repeat);
          // With "none", triggerMillis returns -1 while the moment is not after now. So this steps
          // forward until the date lies in the future, skipping any missed occurrences.
          while (DateLogic.triggerMillis(nextKey, t.optInt("hour"), t.optInt("minute"),
              "none", System.currentTimeMillis()) < 0) {
            nextKey = DateLogic.advance(nextKey, repeat);
          }
          t.put("date", nextKey);
          t.put("done", false);
          store.save();
          ReminderScheduler.schedule(ctx, t);
        } else {
          t.put("done", true);
          store.save();
          ReminderScheduler.cancel(ctx, t);
        }
      } else if (ACTION_PLUS_HOUR.equals(action) || ACTION_SNOOZE.equals(action)) {
        int addMin = ACTION_PLUS_HOUR.equals(action) ? 60 : 10;
        // Date, hour and minute all come from this same instant, so snoozing at 23:55 stores 00:05
        // on the next day.
        long when = System.currentTimeMillis() + addMin * 60L * 1000L;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(when);
        t.put("date", DateLogic.key(cal));
        t.put("hour", cal.get(Calendar.HOUR_OF_DAY));
        t.put("minute", cal.get(Calendar.MINUTE));
        t.put("done", false);
        store.save();
        ReminderScheduler.scheduleAt(ctx, t, when);
      }
    } catch (JSONException ignore) {}
    // Runs even after a swallowed JSONException, but not when the task was missing.
    TodayWidget.updateAll(ctx);
  }
}
