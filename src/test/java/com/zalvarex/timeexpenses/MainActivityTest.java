package com.zalvarex.timeexpenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        StartApp.collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void quickAdd(Activity activity, String sentence) {
        View root = activity.getWindow().getDecorView();
        StartApp.find(root, EditText.class, null).setText(sentence);
        StartApp.find(root, Button.class, "إضافة").performClick();
    }

    private static void press(Activity activity, String label) {
        StartApp.find(activity.getWindow().getDecorView(), Button.class, label).performClick();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void quickAddTaskIsSavedArmedAndShown() {
        MainActivity activity = open();
        quickAdd(activity, "دكتور بكره الساعة 10");

        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        String tomorrow = DateLogic.key(at);
        JSONObject task = new Store(app).tasks.get(0);
        assertEquals("دكتور", task.optString("title"));
        assertEquals(tomorrow, task.optString("date"));
        assertEquals(10, task.optInt("hour"));
        assertEquals(1, task.optInt("priority"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(DateLogic.triggerMillis(tomorrow, 10, 0, "none", 0), alarm.getTriggerAtMs());
        assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation)
                .getSavedIntent().getComponent().getClassName());
        assertTrue(screen(activity).contains(tomorrow + "  10:00  دكتور  •  " + Store.REPEAT_LABELS[0]));
        assertEquals("", StartApp.find(activity.getWindow().getDecorView(), EditText.class, null)
                .getText().toString());
    }

    @Test
    public void blankQuickAddShowsAnErrorAndSavesNothing() {
        MainActivity activity = open();
        quickAdd(activity, "   ");
        EditText input = StartApp.find(activity.getWindow().getDecorView(), EditText.class, null);
        assertEquals("اكتب حاجة الأول", input.getError().toString());
        Store store = new Store(app);
        assertTrue(store.tasks.isEmpty());
        assertTrue(store.money.isEmpty());
    }

    @Test
    public void quickAddMoneyFeedsTheMonthTotals() {
        MainActivity activity = open();
        quickAdd(activity, "صرفت 50 جنيه أكل");
        quickAdd(activity, "قبضت المرتب 3000");

        List<JSONObject> money = new Store(app).money;
        assertEquals("expense", money.get(0).optString("type"));
        assertEquals("أكل", money.get(0).optString("title"));
        assertEquals("income", money.get(1).optString("type"));
        String shown = screen(activity);
        assertTrue(shown.contains("الدخل: 3000 ج.م"));
        assertTrue(shown.contains("المصروفات: 50 ج.م"));
        assertTrue(shown.contains("صرفت النهاردة: 50 ج.م"));
        assertTrue(shown.contains("الرصيد: 2950 ج.م"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void expensesNearAndPastTheBudgetPostAlerts() throws Exception {
        Store store = new Store(app);
        store.budgets.put(Store.CATEGORIES[0], 100);
        store.save();
        MainActivity activity = open();
        assertTrue(screen(activity).contains("متبقي من الميزانية: 100 ج.م"));

        quickAdd(activity, "صرفت 80 جنيه أكل");
        Notification near = notifications().get(0);
        assertEquals(ReminderScheduler.BUDGET_CHANNEL_ID, near.getChannelId());
        assertTrue(near.extras.getString(Notification.EXTRA_TEXT).startsWith("قربت من حد الميزانية: صرفت 80%"));

        quickAdd(activity, "صرفت 30 جنيه مواصلات");
        assertTrue(notifications().get(0).extras.getString(Notification.EXTRA_TEXT)
                .startsWith("تعديت الميزانية: صرفت 110%"));
    }

    @Test
    public void arrowsMoveTheShownMonth() throws Exception {
        MainActivity activity = open();
        quickAdd(activity, "صرفت 50 جنيه أكل");
        String month = DateLogic.monthKey(DateLogic.todayKey());

        press(activity, "◀");
        String shown = screen(activity);
        assertTrue(shown.contains("💰 " + DateLogic.displayMonth(DateLogic.shiftMonth(month, -1))));
        assertTrue(shown.contains("المصروفات: 0 ج.م"));
        assertFalse(shown.contains("➖ 50"));

        press(activity, "▶");
        press(activity, "▶");
        assertTrue(screen(activity).contains("💰 " + DateLogic.displayMonth(DateLogic.shiftMonth(month, 1))));
    }

    /** Picks a menu item, checks the document request it starts and answers it with the file. */
    private static void pick(MainActivity activity, int menuId, String action, File file)
            throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        file.createNewFile(); // the picker hands back a document that exists
        shadow.clickMenuItem(menuId);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void backupAndCsvAreWrittenToThePickedDocuments() throws Exception {
        MainActivity activity = open();
        quickAdd(activity, "صرفت 50 جنيه أكل");

        File backup = new File(app.getCacheDir(), "backup.json");
        pick(activity, MainActivity.REQ_BACKUP, Intent.ACTION_CREATE_DOCUMENT, backup);
        assertEquals("تم الحفظ ✅", ShadowToast.getTextOfLatestToast());
        JSONObject root = new JSONObject(read(backup));
        assertEquals("أكل", root.getJSONArray("expenses").getJSONObject(0).getString("title"));

        File csv = new File(app.getCacheDir(), "money.csv");
        pick(activity, MainActivity.REQ_CSV, Intent.ACTION_CREATE_DOCUMENT, csv);
        assertTrue(read(csv).contains(DateLogic.todayKey() + ",مصروف,أكل,أخرى,50.0,ج.م,كاش,\n"));
    }

    @Test
    public void restoreReplacesTheDataOrShowsItsErrorAndChangesNothing() throws Exception {
        MainActivity activity = open();
        quickAdd(activity, "صرفت 50 جنيه أكل");
        File file = new File(app.getCacheDir(), "restore.json");

        Files.write(file.toPath(), "{\"tasks\": [".getBytes(StandardCharsets.UTF_8));
        pick(activity, MainActivity.REQ_RESTORE, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("الملف مش JSON سليم", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new Store(app).money.size());

        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        Files.write(file.toPath(), ("{\"tasks\": [{\"title\": \"ورد\", \"date\": \"" + DateLogic.key(at)
                + "\", \"hour\": 9, \"minute\": 30}]}").getBytes(StandardCharsets.UTF_8));
        pick(activity, MainActivity.REQ_RESTORE, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("تم الاسترجاع ✅", ShadowToast.getTextOfLatestToast());
        assertTrue(new Store(app).money.isEmpty());
        assertTrue(screen(activity).contains(DateLogic.key(at) + "  09:30  ورد"));
        assertEquals(DateLogic.triggerMillis(DateLogic.key(at), 9, 30, "none", 0),
                alarms().getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void darkModeIsToggledAndKept() {
        MainActivity activity = open();
        shadowOf(activity).clickMenuItem(4);
        assertTrue(new Store(app).dark());
        assertEquals(android.R.style.Theme_Material, (int) shadowOf(open()).callGetThemeResId());
    }

    @Test
    public void deniedExactAlarmsShowAWarningThatOpensTheSetting() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity activity = open();
        StartApp.find(activity.getWindow().getDecorView(), TextView.class,
                "⚠️ التنبيهات الدقيقة مقفولة، دوس هنا عشان تسمح بيها").performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());
    }

    @Test
    public void startAsksForTheNotificationPermission() {
        MainActivity activity = open();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertNull(shadowOf(open()).getLastRequestedPermission());
    }
}
