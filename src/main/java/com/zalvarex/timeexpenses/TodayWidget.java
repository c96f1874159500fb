/*
 * Builds the home-screen widget view from a freshly loaded Store: today's open tasks in time
 * order, today's spending and, when a budget is set, what remains of it for the month, with a tap
 * anywhere opening MainActivity. onUpdate and updateAll both render through build, once per widget
 * id.
 */
package com.zalvarex.timeexpenses;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Home-screen widget showing today's open tasks and what was spent today.
 * Reads the same SharedPreferences store the app writes; refreshed via
 * {@link #updateAll(Context)}.
 */
public class TodayWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each widget id gets its own build, which reloads the Store each time.
        for (int id : ids) manager.updateAppWidget(id, build(context));
    }

    /** Push fresh data to every placed instance of this widget. */
    public static void updateAll(Context context) {
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(
                    new ComponentName(context, TodayWidget.class));
            // Any exception is swallowed, so callers such as ReminderScheduler.rescheduleAll carry
            // on even if the refresh fails.
            for (int id : ids) manager.updateAppWidget(id, build(context));
        } catch (Exception ignored) {
            // Widget refresh is best-effort.
        }
    }

    private static RemoteViews build(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_today);
        Store store = new Store(context);
        String today = DateLogic.todayKey();

        // Today's open tasks, sorted by time.
        List<JSONObject> todays = new ArrayList<>();
        for (JSONObject t : store.tasks) {
            // Only tasks whose date key equals today's exactly are listed, so a repeating task
            // appears only on its stored date.
            if (!t.optBoolean("done") && today.equals(t.optString("date"))) todays.add(t);
        }
        Collections.sort(todays, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // Sorts by minutes since midnight, e.g. 09:30 is 570 and comes before 14:05 at
                // 845.
                return (a.optInt("hour") * 60 + a.optInt("minute"))
                        - (b.optInt("hour") * 60 + b.optInt("minute"));
            }
        });

        views.setTextViewText(R.id.widget_title, "📅 النهاردة");
        if (todays.isEmpty()) {
            views.setTextViewText(R.id.widget_tasks, "مفيش مهام النهاردة 🎉");
        } else {
            StringBuilder lines = new StringBuilder();
            // At most four tasks are listed; with six, four lines are shown followed by a count of
            // 2.
            int show = Math.min(todays.size(), 4);
            for (int i = 0; i < show; i++) {
                JSONObject t = todays.get(i);
                if (i > 0) lines.append('\n');
                lines.append(String.format(Locale.US, "%02d:%02d", t.optInt("hour"), t.optInt("minute")))
                        .append("  ").append(t.optString("title"));
            }
            if (todays.size() > show) lines.append("\n+").append(todays.size() - show).append(" مهمة كمان");
            views.setTextViewText(R.id.widget_tasks, lines.toString());
        }

        double spentToday = store.spentOn(today);
        double remaining = store.budgetRemaining(DateLogic.monthKey(today));
        String money = "💰 صرفت النهاردة: " + trim(spentToday) + " ج.م";
        // budgetRemaining returns -1 when no budget is set, and the remaining part is then left
        // out.
        if (remaining >= 0) {
            money += "  •  متبقي من الميزانية: " + trim(remaining) + " ج.م";
        }
        views.setTextViewText(R.id.widget_money, money);

        // Tapping anywhere opens the app.
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 777 is fixed, so every refresh reuses and updates the same PendingIntent.
        views.setOnClickPendingIntent(R.id.widget_root,
                PendingIntent.getActivity(context, 777, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    private static String trim(double amount) {
        // Whole amounts print without decimals, e.g. 150.0 as 150; others use two decimals, so
        // 12.5 becomes 12.50.
        if (amount == Math.floor(amount)) return String.valueOf((long) amount);
        return String.format(Locale.US, "%.2f", amount);
    }
}
