/*
 * Arms, re-arms and disarms AlarmManager broadcasts that deliver task reminders to
 * ReminderReceiver, and creates the two notification channels for task and budget notifications.
 * Every alarm is a broadcast PendingIntent whose request code is the task's id from taskId, so
 * scheduling the same task again replaces its pending alarm and cancel can find it later. schedule
 * and scheduleAt call ensureChannel before arming. rescheduleAll reloads every task from Store,
 * re-arms the open ones and then refreshes TodayWidget.
 */
package com.zalvarex.timeexpenses;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import org.json.JSONObject;

public final class ReminderScheduler {

    public static final String CHANNEL_ID = "task_reminders";
    public static final String ACTION_REMINDER = "com.zalvarex.timeexpenses.TASK_REMINDER";
    public static final String BUDGET_CHANNEL_ID = "budget_alerts";

    private ReminderScheduler() {}

    /** Idempotent — safe to call from several entry points. */
    public static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Each channel is created only when its id is not yet registered, so repeated calls leave
        // an existing channel as it is.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "تنبيهات المهام", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("تنبيه لما ييجي وقت المهمة");
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 250, 150, 250});
            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            nm.createNotificationChannel(channel);
        }

        if (nm.getNotificationChannel(BUDGET_CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    BUDGET_CHANNEL_ID, "تنبيهات الميزانية", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("تنبيه لما تقرب من حد الميزانية أو تعديه");
            nm.createNotificationChannel(channel);
        }
    }

    /** Per-task request id: the stored id, else one derived from the creation time or title. */
    public static int taskId(JSONObject task) {
        // A non-zero stored id always wins, and migrate in Store writes one into every task it
        // loads.
        int stored = task.optInt("id", 0);
        if (stored != 0) return stored;
        // Older tasks fall back to the low 30 bits of their creation time, e.g. created 0x40000005
        // gives 5; the mask keeps the value non-negative.
        int legacy = (int) (task.optLong("created", 0) & 0x3FFFFFFFL);
        // Last resort when both are zero: the title hash folded into the range 1..100000, so the
        // result is never 0.
        return legacy != 0 ? legacy : Math.abs(task.optString("title").hashCode() % 100000) + 1;
    }

    /**
     * Carries the task's id, title, time and date as extras; the id doubles as the request code,
     * so PendingIntents built for the same task match one another.
     */
    private static PendingIntent pendingIntent(Context context, JSONObject task, int flags) {
        int id = taskId(task);
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction(ACTION_REMINDER);
        intent.putExtra("task_id", id);
        intent.putExtra("title", task.optString("title"));
        intent.putExtra("hour", task.optInt("hour"));
        intent.putExtra("minute", task.optInt("minute"));
        intent.putExtra("date", task.optString("date", DateLogic.todayKey()));
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }

    /** Schedule (or reschedule) the next firing for this task. */
    public static void schedule(Context context, JSONObject task) {
        if (task.optBoolean("done")) {
            cancel(context, task);
            return;
        }
        ensureChannel(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // The next firing is computed from the task's date, time and repeat rule relative to now;
        // a missing date defaults to today and a missing repeat to none.
        long trigger = DateLogic.triggerMillis(
                task.optString("date", DateLogic.todayKey()),
                task.optInt("hour"), task.optInt("minute"),
                task.optString("repeat", "none"),
                System.currentTimeMillis());
        if (trigger < 0) {
            cancel(context, task); // no upcoming occurrence
            return;
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an already armed alarm for this task rather
        // than adding a second one.
        PendingIntent op = pendingIntent(context, task,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setAlarm(am, trigger, op);
    }

    /** Fire a (snoozed) one-off alarm at an explicit time. */
    public static void scheduleAt(Context context, JSONObject task, long trigger) {
        // Unlike schedule, the done flag and repeat rule are ignored and the given time is used as
        // is; it shares the task's request code, so it replaces the task's regular alarm.
        ensureChannel(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent op = pendingIntent(context, task,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        setAlarm(am, trigger, op);
    }

    private static void setAlarm(AlarmManager am, long trigger, PendingIntent op) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Exact alarms denied (Android 12+): fall back to an
                // inexact alarm that can still wake the device.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, op);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, op);
            }
        } catch (SecurityException ignored) {
            // If the exact call is refused with a SecurityException, an inexact alarm is tried; a
            // failure there is swallowed and the task is left without an alarm.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, op); }
            catch (Exception ignore) {}
        }
    }

    public static void cancel(Context context, JSONObject task) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none is armed for
        // this task, so cancelling an unscheduled task does nothing.
        PendingIntent op = pendingIntent(context, task,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (op != null) {
            // Both the alarm and the PendingIntent itself are cancelled, so a later FLAG_NO_CREATE
            // lookup no longer finds it.
            am.cancel(op);
            op.cancel();
        }
    }

    /** Re-arm every open reminder and refresh the widget. */
    public static void rescheduleAll(Context context) {
        ensureChannel(context);
        // A fresh Store reads the last saved state, not unsaved changes held in another Store
        // instance.
        Store store = new Store(context);
        for (JSONObject task : store.tasks) {
            if (!task.optBoolean("done")) schedule(context, task);
        }
        TodayWidget.updateAll(context);
    }

    public static boolean exactAlarmsAllowed(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }
}
