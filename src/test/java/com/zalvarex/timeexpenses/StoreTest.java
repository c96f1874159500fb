/*
 * Each test builds Store from the Robolectric application's shared preferences under Store.PREFS
 * and works directly on its public money, tasks and wallets lists and its budgets object. Edits to
 * those lists stay in memory until save() or a successful importJson, so a fresh Store(app) shows
 * what was actually persisted. entry builds a money record whose id comes from its amount and
 * whose category is fixed. The budget and CSV checks rely on that fixed category.
 */
package com.zalvarex.timeexpenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Store's migration of older saves, its totals, restore and CSV. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static JSONObject entry(String type, double amount, String date, String wallet)
            throws Exception {
        // The id is the amount times ten, truncated: 1000 gives 10000, 300 gives 3000 and 7 gives
        // 70. Entries with different amounts therefore get distinct ids.
        return new JSONObject().put("id", (int) (amount * 10)).put("type", type).put("amount", amount)
                .put("date", date).put("wallet", wallet).put("category", "تسوق");
    }

    @Test
    public void olderSaveIsMigratedAndWrittenBack() throws Exception {
        // The timestamp is one hour past the start of that day as DateLogic.parse gives it, so a
        // date derived from it stays on 2026-01-10.
        long created = DateLogic.parse("2026-01-10").getTimeInMillis() + 3_600_000L;
        // Writes old-format data: two tasks share id 5, tasks lack dates, and the expense has no
        // id, type or wallet. commit() writes synchronously, so the Store built next reads it.
        app.getSharedPreferences(Store.PREFS, Context.MODE_PRIVATE).edit()
                .putString("tasks", "[{\"id\":5,\"title\":\"أ\",\"done\":true,\"created\":" + created
                        + "},{\"id\":5,\"title\":\"ب\",\"hour\":0},{\"id\":6,\"title\":\"ج\"}]")
                .putString("expenses", "[{\"amount\":20,\"created\":" + created + "}]")
                .commit();

        Store store = new Store(app);
        // The duplicate 5 is expected to become 6. That collides with the third task's 6, which is
        // expected to become 7.
        assertEquals(5, store.tasks.get(0).getInt("id"));
        assertEquals(6, store.tasks.get(1).getInt("id"));
        assertEquals(7, store.tasks.get(2).getInt("id"));
        // A task with a created time takes its date from that timestamp.
        assertEquals("2026-01-10", store.tasks.get(0).getString("date"));
        // A task with neither date nor created time is expected to land one daily step after
        // today.
        assertEquals(DateLogic.advance(DateLogic.todayKey(), "daily"), store.tasks.get(1).getString("date"));
        JSONObject task = store.tasks.get(2);
        // Four defaults are joined with bars so that one assert checks repeat none, priority 1,
        // and empty tags and notes.
        assertEquals("none|1||", task.getString("repeat") + "|" + task.getInt("priority") + "|"
                + task.getString("tags") + "|" + task.getString("notes"));
        JSONObject tx = store.money.get(0);
        // An expense without an id takes the low 30 bits of its created time. The mask keeps the
        // value positive when it is narrowed to int.
        assertEquals((int) (created & 0x3FFFFFFFL), tx.getInt("id"));
        // The migrated expense takes its date from created and default type, wallet and currency.
        assertEquals("2026-01-10 expense كاش ج.م", tx.getString("date") + " " + tx.getString("type")
                + " " + tx.getString("wallet") + " " + tx.getString("currency"));
        assertEquals(3, store.wallets.size());
        assertEquals("محفظة موبايل", store.wallets.get(2).getString("name"));
        // Reloading still gives 7, which shows the migrated ids were written back rather than
        // recomputed on each load.
        assertEquals(7, new Store(app).tasks.get(2).getInt("id"));
    }

    @Test
    public void totalsFollowMonthTypeWalletAndCurrency() throws Exception {
        Store store = new Store(app);
        store.money.add(entry("income", 1000, "2026-03-01", "بنك"));
        store.money.add(entry("expense", 300, "2026-03-05", "كاش"));
        store.money.add(entry("expense", 40, "2026-04-05", "كاش"));
        store.money.add(entry("expense", 7, "2026-03-05", "كاش").put("currency", "دولار"));
        store.budgets.put("تسوق", 500).put("مش فئة", 900);

        // 300 + 7 = 307. The April 40 is outside the month and the income has the wrong type, but
        // the entry in the other currency is still counted.
        assertEquals(307, store.sumMoney("2026-03", "expense", null), 0.001);
        assertEquals(0, store.sumMoney("2026-03", "expense", "فواتير"), 0.001);
        // spentOn for one day also counts both the 300 and the 7.
        assertEquals(307, store.spentOn("2026-03-05"), 0.001);
        // The expected 660 includes the April expense but leaves out the 7 in the other currency.
        assertEquals(1000 - 300 - 40, store.totalBalance(), 0.001);
        // Only the key matching a category counts, so the 900 is left out.
        assertEquals(500, store.totalBudget(), 0.001);
        // 500 - 307 = 193.
        assertEquals(193, store.budgetRemaining("2026-03"), 0.001);
        store.budgets = new JSONObject();
        // -1 marks that no budget is set, as opposed to a budget that is used up.
        assertEquals(-1, store.budgetRemaining("2026-03"), 0.001);
    }

    @Test
    public void restoreRefusesANonBackupAndFillsDefaultsOnAGoodOne() throws Exception {
        Store store = new Store(app);
        store.money.add(entry("expense", 30, "2026-03-05", "كاش"));
        store.save();
        // An object with none of the backup keys is rejected with a message. The next line shows
        // the saved entry survives.
        assertEquals("الملف ده مش نسخة احتياطية من التطبيق", store.importJson("{\"app\":\"x\"}"));
        assertEquals(1, new Store(app).money.size());

        // null means success. Keys missing from the backup clear their data (money ends empty) or
        // get defaults: the task's repeat and the three wallets.
        assertNull(store.importJson("{\"tasks\":[{\"id\":3,\"title\":\"ورد\"}],"
                + "\"budgets\":{\"تسوق\":250}}"));
        Store restored = new Store(app);
        assertEquals(0, restored.money.size());
        assertEquals("ورد none", restored.tasks.get(0).getString("title") + " "
                + restored.tasks.get(0).getString("repeat"));
        assertEquals(250, restored.totalBudget(), 0.001);
        assertEquals(3, restored.wallets.size());
    }

    @Test
    public void restoreWithABrokenListOrBudgetsLosesNothing() throws Exception {
        Store store = new Store(app);
        store.money.add(entry("expense", 30, "2026-03-05", "كاش"));
        // A non-object element in wallets makes the whole import fail, and the in-memory list is
        // left as it was.
        assertEquals("الملف مش JSON سليم",
                store.importJson("{\"tasks\":[],\"expenses\":[],\"wallets\":[5]}"));
        assertEquals(1, store.money.size());

        // A null budgets value is accepted, and every category then has a budget of 0.
        assertNull(store.importJson("{\"tasks\":[],\"budgets\":null}"));
        assertEquals(0, new Store(app).budgetFor("تسوق"), 0.001);
    }

    @Test
    public void csvQuotesCellsAndKeepsToTheMonth() throws Exception {
        Store store = new Store(app);
        store.money.add(entry("income", 12, "2026-03-05", "كاش").put("title", "مرتب, \"مارس\""));
        store.money.add(entry("expense", 5, "2026-04-01", "كاش"));
        // Only the March row appears after the header. The title holding a comma and quotes is
        // wrapped in quotes with its inner quotes doubled. The amount prints as 12.0, the default
        // currency is filled in, and the empty tags cell leaves a trailing comma.
        assertEquals("التاريخ,النوع,العنوان,الفئة,المبلغ,العملة,المحفظة,وسوم\n"
                + "2026-03-05,دخل,\"مرتب, \"\"مارس\"\"\",تسوق,12.0,ج.م,كاش,\n", store.csv("2026-03"));
    }
}
