/*
 * Passes every broadcast it receives straight to ReminderScheduler.rescheduleAll, ignoring the
 * intent's action and extras.
 */
package com.zalvarex.timeexpenses;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يعيد جدولة كل الريمايندرات بعد إعادة تشغيل الجهاز. */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent intent) {
    ReminderScheduler.rescheduleAll(ctx);
  }
}
