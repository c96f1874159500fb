/*
 * Places TodayWidget through Robolectric's AppWidgetManager shadow and reads the text views of the
 * rendered layout by id. Each test saves its Store before calling placeWidget, so the checked text
 * reflects persisted tasks and expenses dated today. The expected strings fix the task order and
 * cap, how done tasks are handled, and the number formats of the money line.
 */
package com.zalvarex.timeexpenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private View placeWidget() {
        ShadowAppWidgetManager shadow = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        // createWidget registers an instance for the layout. updateAll then renders every
        // instance, and getViewFor returns the views shown for this id.
        int id = shadow.createWidget(TodayWidget.class, R.layout.widget_today);
        TodayWidget.updateAll(app);
        return shadow.getViewFor(id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Tasks are dated today at the given hour with minute 0. newId supplies the id from the
     * existing tasks.
     */
    private void addTask(Store store, String title, int hour, boolean done) throws Exception {
        store.tasks.add(new JSONObject().put("id", store.newId(store.tasks)).put("title", title)
                .put("date", DateLogic.todayKey()).put("hour", hour).put("minute", 0).put("done", done));
    }

    @Test
    public void showsTodaysOpenTasksByTimeWithCapAndSpending() throws Exception {
        Store store = new Store(app);
        // Hours are added from 15 down to 10, so the expected ascending list shows the widget
        // sorts by time and not by insertion.
        for (int h = 15; h >= 10; h--) addTask(store, "مهمة" + h, h, false);
        addTask(store, "خلصت", 8, true);
        store.money.add(new JSONObject().put("id", 1).put("type", "expense").put("amount", 12.5)
                .put("date", DateLogic.todayKey()));
        store.save();

        View view = placeWidget();
        assertEquals("📅 النهاردة", text(view, R.id.widget_title));
        // Six open tasks: the four earliest are shown with two-digit times, and the remaining two
        // are counted in the last line. The done task at 8:00 is left out entirely.
        assertEquals("10:00  مهمة10\n11:00  مهمة11\n12:00  مهمة12\n13:00  مهمة13\n+2 مهمة كمان",
                text(view, R.id.widget_tasks));
        // 12.5 is shown with two decimals.
        assertEquals("💰 صرفت النهاردة: 12.50 ج.م", text(view, R.id.widget_money));
    }

    @Test
    public void showsBudgetRemainingOnlyWhenSet() throws Exception {
        // This first placement runs on an empty store, so the empty-day message appears.
        assertEquals("مفيش مهام النهاردة 🎉", text(placeWidget(), R.id.widget_tasks));
        Store store = new Store(app);
        store.budgets.put("تسوق", 1000);
        store.money.add(new JSONObject().put("id", 1).put("type", "expense").put("amount", 300)
                .put("date", DateLogic.todayKey()));
        store.save();
        // 1000 - 300 = 700, printed without decimals unlike the spending figure. Only the end of
        // the text is checked.
        assertTrue(text(placeWidget(), R.id.widget_money).endsWith("متبقي من الميزانية: 700 ج.م"));
    }
}
