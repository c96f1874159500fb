/*
 * Posts the reminder notification when a task alarm fires, using the task id, title and time
 * carried as intent extras. Tapping the notification opens MainActivity. Its three buttons
 * broadcast to ActionReceiver with the same task id, which that receiver uses to cancel this
 * notification and update the task.
 */
package com.zalvarex.timeexpenses;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    ReminderScheduler.ensureChannel(ctx);
    // لو مفيش إذن إشعارات، مش هنعرض حاجة
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) return;
    }

    // The id serves as both the notification id and the content PendingIntent request code, which
    // keeps reminders for different tasks apart. A blank title falls back to a generic one.
    int id = intent.getIntExtra("task_id", 1);
    String title = intent.getStringExtra("title");
    if (title == null || title.trim().isEmpty()) title = "مهمة";
    String time = String.format(Locale.US, "%02d:%02d",
        intent.getIntExtra("hour", 0), intent.getIntExtra("minute", 0));

    Intent open = new Intent(ctx, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification.Builder b;
    // Before API 26 there are no channels, so priority and default sound, vibration and lights go
    // on the builder instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(ctx, ReminderScheduler.CHANNEL_ID);
    else {
      b = new Notification.Builder(ctx);
      b.setPriority(Notification.PRIORITY_HIGH);
      b.setDefaults(Notification.DEFAULT_ALL);
    }

    b.setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("⏰ جه وقت المهمة")
        .setContentText(title + "  •  " + time)
        .setStyle(new Notification.BigTextStyle()
            .bigText("المهمة: " + title + "\nالساعة: " + time))
        .setCategory(Notification.CATEGORY_REMINDER)
        .setAutoCancel(true)
        .setContentIntent(pi)
        .addAction(action(ctx, id, ActionReceiver.ACTION_DONE, "تم ✅", 1))
        .addAction(action(ctx, id, ActionReceiver.ACTION_PLUS_HOUR, "بعد ساعة ⏰", 2))
        .addAction(action(ctx, id, ActionReceiver.ACTION_SNOOZE, "تأجيل ١٠ دقايق 💤", 3));

    NotificationManager nm =
        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(id, b.build());
  }

  private Notification.Action action(Context ctx, int id, String act, String label, int slot) {
    Intent i = new Intent(ctx, ActionReceiver.class);
    i.setAction(act);
    i.putExtra("task_id", id);
    // The request code id * 10 + slot gives each button its own PendingIntent, so task 7 uses 71,
    // 72 and 73. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
    PendingIntent pi = PendingIntent.getBroadcast(ctx, id * 10 + slot, i,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Action.Builder(null, label, pi).build();
  }
}
