package com.zalvarex.timeexpenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Reminder alarms, the reminder notification, its three buttons and the boot re-arm. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void allowNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** Saves a task through Store, as quick add does, and returns it. */
    private JSONObject saveTask(int id, String date, int hour, int minute, String repeat, boolean done)
            throws Exception {
        Store store = new Store(app);
        JSONObject task = new JSONObject().put("id", id).put("title", "دكتور").put("date", date)
                .put("hour", hour).put("minute", minute).put("repeat", repeat).put("done", done);
        store.tasks.add(task);
        store.save();
        return task;
    }

    /** Fires the task's armed alarm, which posts the reminder notification. */
    private Notification fireAlarm() throws Exception {
        alarms().peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
        return notifications().get(0);
    }

    /** Presses one of the notification's buttons, then reloads the task. */
    private JSONObject press(Notification notification, int button, int id) throws Exception {
        notification.actions[button].actionIntent.send();
        ShadowLooper.idleMainLooper();
        return new Store(app).taskById(id);
    }

    @Test
    public void alarmFiresNotificationWithTitleTimeAndThreeButtons() throws Exception {
        String tomorrow = NaturalParserTest.inDays(1);
        ReminderScheduler.schedule(app, saveTask(7, tomorrow, 10, 5, "none", false));
        assertEquals(DateLogicTest.at(tomorrow, 10, 5),
                alarms().peekNextScheduledAlarm().getTriggerAtMs());

        Notification n = fireAlarm();
        assertEquals("⏰ جه وقت المهمة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("دكتور  •  10:05", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ReminderScheduler.CHANNEL_ID, n.getChannelId());
        assertEquals(3, n.actions.length);
        assertEquals("تم ✅", n.actions[0].title.toString());
        assertEquals("بعد ساعة ⏰", n.actions[1].title.toString());
        assertEquals("تأجيل ١٠ دقايق 💤", n.actions[2].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void doneTaskOrPastOneOffTimeCancelsTheAlarm() throws Exception {
        JSONObject task = saveTask(7, NaturalParserTest.inDays(1), 10, 0, "none", false);
        ReminderScheduler.schedule(app, task);
        task.put("done", true);
        ReminderScheduler.schedule(app, task);
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        task.put("done", false);
        ReminderScheduler.schedule(app, task);
        task.put("date", NaturalParserTest.inDays(-1));
        ReminderScheduler.schedule(app, task);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void nothingPostedWithoutNotificationPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        app.sendBroadcast(new Intent(ReminderScheduler.ACTION_REMINDER).setPackage(app.getPackageName())
                .putExtra("task_id", 7).putExtra("title", "دكتور"));
        ShadowLooper.idleMainLooper();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void doneOnOneOffTaskMarksItDoneAndDropsAlarmAndNotification() throws Exception {
        String tomorrow = NaturalParserTest.inDays(1);
        ReminderScheduler.schedule(app, saveTask(7, tomorrow, 10, 0, "none", false));
        JSONObject task = press(fireAlarm(), 0, 7);
        assertTrue(task.getBoolean("done"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void doneOnRepeatingTaskMovesItToNextFutureDateAndArmsIt() throws Exception {
        String tomorrow = NaturalParserTest.inDays(1);
        ReminderScheduler.schedule(app,
                saveTask(7, NaturalParserTest.inDays(-3), 0, 0, "daily", false));
        JSONObject task = press(fireAlarm(), 0, 7);
        assertFalse(task.getBoolean("done"));
        assertEquals(tomorrow, task.getString("date"));
        assertEquals(DateLogicTest.at(tomorrow, 0, 0),
                alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void inAnHourAndSnoozeMoveTheTaskAndItsAlarm() throws Exception {
        int[][] buttons = {{1, 60}, {2, 10}};
        for (int[] button : buttons) {
            ReminderScheduler.schedule(app,
                    saveTask(7, NaturalParserTest.inDays(1), 10, 0, "none", false));
            long before = System.currentTimeMillis();
            JSONObject task = press(fireAlarm(), button[0], 7);
            long trigger = alarms().peekNextScheduledAlarm().getTriggerAtMs();
            assertTrue(trigger >= before + button[1] * 60_000L);
            assertTrue(trigger <= System.currentTimeMillis() + button[1] * 60_000L);
            assertEquals(trigger / 60_000L, DateLogicTest.at(task.getString("date"),
                    task.getInt("hour"), task.getInt("minute")) / 60_000L);
            assertTrue(notifications().isEmpty());
            new Store(app).prefs().edit().clear().commit();
        }
    }

    @Test
    public void bootArmsEveryOpenTaskAgain() throws Exception {
        String tomorrow = NaturalParserTest.inDays(1);
        String inTwoDays = NaturalParserTest.inDays(2);
        saveTask(7, tomorrow, 9, 0, "none", false);
        saveTask(8, inTwoDays, 9, 0, "weekly", false);
        saveTask(9, tomorrow, 9, 0, "none", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms().getScheduledAlarms();
        assertEquals(2, armed.size());
        assertEquals(DateLogicTest.at(tomorrow, 9, 0), armed.get(0).getTriggerAtMs());
        assertEquals(DateLogicTest.at(inTwoDays, 9, 0), armed.get(1).getTriggerAtMs());
    }
}
