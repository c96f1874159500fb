/*
 * Keeps all app data as in-memory lists of JSONObject, loaded from one SharedPreferences file when
 * a Store is constructed and written back as JSON strings by save. Loading also backfills missing
 * fields and unique ids through migrate, and adds three default wallets when none exist. Each
 * instance holds its own copies, so edits reach other instances only after save and a fresh
 * construction; callers change the public lists directly and then call save. It also totals money
 * entries by month, type, category, day and wallet, and exports or imports JSON backups and CSV.
 */
package com.zalvarex.timeexpenses;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single JSON-backed store in SharedPreferences. Every read/write is
 * funnelled through here so each list has a well-known key.
 */
public final class Store {

    public static final String PREFS = "time_expenses";

    public static final String[] CATEGORIES = {
            "أكل وشرب", "مواصلات", "فواتير", "تسوق", "صحة", "ترفيه", "أخرى"
    };
    public static final String[] INCOME_CATEGORIES = {
            "مرتب", "شغل حر", "تجارة", "هدية", "أخرى"
    };
    public static final String[] CURRENCIES = {
            "ج.م", "دولار", "يورو", "ريال", "درهم"
    };
    public static final String[] REPEAT_LABELS = {
            "من غير تكرار", "كل يوم", "كل أسبوع", "كل شهر"
    };
    public static final String[] REPEAT_VALUES = {"none", "daily", "weekly", "monthly"};
    public static final String[] PRIORITY_LABELS = {"منخفضة", "متوسطة", "عالية 🔥"};

    public final List<JSONObject> tasks = new ArrayList<>();
    public final List<JSONObject> money = new ArrayList<>();   // expenses AND incomes
    public final List<JSONObject> debts = new ArrayList<>();
    public final List<JSONObject> goals = new ArrayList<>();
    public final List<JSONObject> habits = new ArrayList<>();
    public final List<JSONObject> wallets = new ArrayList<>();
    public JSONObject budgets = new JSONObject();              // {category: limit}

    private final SharedPreferences prefs;

    public Store(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Loading happens once here; later changes in SharedPreferences are not picked up by this
        // instance.
        load();
    }

    // ---------- settings (shared by every section) ----------

    public SharedPreferences prefs() { return prefs; }

    public boolean dark() { return prefs.getBoolean("dark", false); }
    public void setDark(boolean value) { prefs.edit().putBoolean("dark", value).apply(); }

    // ---------- load / save ----------

    private void loadInto(String key, List<JSONObject> out) {
        // A malformed list stops parsing at the failing element: entries already added stay and
        // the rest of that key is dropped, while a value that is not a JSON array leaves the list
        // empty.
        try {
            JSONArray arr = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i));
        } catch (JSONException ignored) {
        }
    }

    private void load() {
        loadInto("tasks", tasks);
        loadInto("expenses", money);
        loadInto("debts", debts);
        loadInto("goals", goals);
        loadInto("habits", habits);
        loadInto("wallets", wallets);
        // A corrupt budgets value resets to an empty object rather than failing the load.
        try { budgets = new JSONObject(prefs.getString("budgets", "{}")); }
        catch (JSONException e) { budgets = new JSONObject(); }

        // The three default wallets are added in memory whenever no wallet is stored.
        if (wallets.isEmpty()) {
            addWallet("كاش", "ج.م", 0);
            addWallet("بنك", "ج.م", 0);
            addWallet("محفظة موبايل", "ج.م", 0);
        }
        // Storage is rewritten only when migrate reports it changed something.
        if (migrate()) save();
    }

    private void addWallet(String name, String currency, double opening) {
        try {
            JSONObject w = new JSONObject();
            w.put("name", name);
            w.put("currency", currency);
            w.put("opening", opening);
            wallets.add(w);
        } catch (JSONException ignored) { }
    }

    /** Add fields introduced by newer versions so older saves keep working. */
    private boolean migrate() {
        // Returns true when any field or id was added or changed, so callers know a save is
        // needed.
        boolean changed = false;
        // Tasks: ensure unique ids + repeat metadata exist.
        Set<Integer> seen = new HashSet<>();
        for (JSONObject task : tasks) {
            // Starts from the task's stored id or the fallback taskId derives; earlier tasks keep
            // their ids and later duplicates are bumped, e.g. ids 5, 5, 6 become 5, 6, 7.
            int stable = ReminderScheduler.taskId(task);
            // Duplicate ids are bumped until unique.
            while (seen.contains(stable)) stable++;
            seen.add(stable);
            try {
                if (task.optInt("id", 0) != stable) { task.put("id", stable); changed = true; }
                if (!task.has("date")) {
                    // A created value of zero means no recorded creation time, and a done task
                    // then stays on today.
                    long created = task.optLong("created", 0);
                    String date = DateLogic.todayKey();
                    // Open tasks whose time already passed today move to
                    // tomorrow; done tasks keep their creation day.
                    long trigger = DateLogic.triggerMillis(date, task.optInt("hour"),
                            task.optInt("minute"), "none", System.currentTimeMillis());
                    if (trigger < 0 && !task.optBoolean("done")) {
                        date = DateLogic.advance(date, "daily");
                    } else if (task.optBoolean("done") && created > 0) {
                        date = DateLogic.keyOf(created);
                    }
                    task.put("date", date);
                    changed = true;
                }
                if (!task.has("repeat")) { task.put("repeat", "none"); changed = true; }
                if (!task.has("priority")) { task.put("priority", 1); changed = true; }
                if (!task.has("tags")) { task.put("tags", ""); changed = true; }
                if (!task.has("notes")) { task.put("notes", ""); changed = true; }
            } catch (JSONException ignored) {
            }
        }
        // Expenses/incomes: unique ids, dates, wallet assignment.
        Set<Integer> seenTx = new HashSet<>();
        for (JSONObject tx : money) {
            try {
                int stable = tx.optInt("id", 0);
                // Entries without an id take the low 30 bits of their creation time, or of the
                // current time when that is missing, with 0 mapped to 1 so the id is never 0.
                if (stable == 0) {
                    stable = (int) (tx.optLong("created", System.currentTimeMillis()) & 0x3FFFFFFFL);
                    if (stable == 0) stable = 1;
                }
                while (seenTx.contains(stable)) stable++;
                seenTx.add(stable);
                if (tx.optInt("id", 0) != stable) { tx.put("id", stable); changed = true; }
                if (!tx.has("date")) {
                    // A missing date is taken from the creation time, or from now when that is
                    // also missing.
                    tx.put("date", DateLogic.keyOf(tx.optLong("created", System.currentTimeMillis())));
                    changed = true;
                }
                // Untyped entries become expenses and unassigned ones go to the first default
                // wallet, matching the defaults the totals below fall back to.
                if (!tx.has("type")) { tx.put("type", "expense"); changed = true; }
                if (!tx.has("wallet")) { tx.put("wallet", "كاش"); changed = true; }
                if (!tx.has("currency")) { tx.put("currency", "ج.م"); changed = true; }
                if (!tx.has("repeat")) { tx.put("repeat", "none"); changed = true; }
                if (!tx.has("tags")) { tx.put("tags", ""); changed = true; }
            } catch (JSONException ignored) {
            }
        }
        return changed;
    }

    public void save() {
        // Writes every list and the budgets through one editor; apply updates memory at once and
        // writes to disk in the background.
        prefs.edit()
                .putString("tasks", new JSONArray(tasks).toString())
                .putString("expenses", new JSONArray(money).toString())
                .putString("debts", new JSONArray(debts).toString())
                .putString("goals", new JSONArray(goals).toString())
                .putString("habits", new JSONArray(habits).toString())
                .putString("wallets", new JSONArray(wallets).toString())
                .putString("budgets", budgets.toString())
                .apply();
    }

    /** New positive int id derived from the clock, unique within the given list. */
    public int newId(List<JSONObject> all) {
        // Example: if the clock gives 1000 and the list holds ids 1000 and 1001, the scan restarts
        // after each bump and returns 1002. Uniqueness holds only within the list passed in.
        int id = (int) (System.currentTimeMillis() & 0x3FFFFFFFL);
        if (id == 0) id = 1;
        boolean clash = true;
        while (clash) {
            clash = false;
            for (JSONObject other : all) if (other.optInt("id") == id) { clash = true; id++; break; }
        }
        return id;
    }

    public JSONObject taskById(int id) {
        // Returns the first task with that id, or null when none matches.
        for (JSONObject t : tasks) if (t.optInt("id") == id) return t;
        return null;
    }

    // ---------- money aggregations ----------

    /** Sum of money entries matching month, type and category (null = any). */
    public double sumMoney(String monthKey, String type, String category) {
        double total = 0;
        for (JSONObject e : money) {
            // Each null filter matches any entry; dates are bucketed with DateLogic.monthKey, and
            // an entry with no type counts as an expense.
            if (monthKey != null && !monthKey.equals(DateLogic.monthKey(e.optString("date")))) continue;
            if (type != null && !type.equals(e.optString("type", "expense"))) continue;
            if (category != null && !category.equals(e.optString("category"))) continue;
            total += e.optDouble("amount", 0);
        }
        return total;
    }

    /** Expenses logged on one specific day. */
    public double spentOn(String dateKey) {
        double total = 0;
        for (JSONObject e : money) {
            // dateKey must not be null; only exact date-key matches are added, and entries without
            // a type count as expenses.
            if (dateKey.equals(e.optString("date"))
                    && "expense".equals(e.optString("type", "expense"))) {
                total += e.optDouble("amount", 0);
            }
        }
        return total;
    }

    /** Current balance of one wallet in its own currency. */
    public double walletBalance(JSONObject wallet) {
        double bal = wallet.optDouble("opening", 0);
        for (JSONObject e : money) {
            // An entry without a wallet belongs to the first default wallet, and one in a
            // different currency from the wallet is skipped rather than converted.
            if (!wallet.optString("name").equals(e.optString("wallet", "كاش"))) continue;
            if (!wallet.optString("currency", "ج.م").equals(e.optString("currency", "ج.م"))) continue;
            // Income adds and every other type subtracts: opening 100, income 50 and expense 30
            // give 120.
            if ("income".equals(e.optString("type"))) bal += e.optDouble("amount", 0);
            else bal -= e.optDouble("amount", 0);
        }
        return bal;
    }

    /** Sum of 'ج.م'-currency wallet balances. */
    public double totalBalance() {
        double total = 0;
        for (JSONObject w : wallets) {
            // Only wallets in the default currency are summed; balances in other currencies are
            // left out, not converted.
            if ("ج.م".equals(w.optString("currency", "ج.م"))) total += walletBalance(w);
        }
        return total;
    }

    public double budgetFor(String category) { return budgets.optDouble(category, 0); }

    public double totalBudget() {
        double total = 0;
        // Only the names in CATEGORIES are summed, so budget keys outside that list do not count.
        for (String c : CATEGORIES) total += budgetFor(c);
        return total;
    }

    /** Remaining budget for a month; -1 when no budget is set. */
    public double budgetRemaining(String monthKey) {
        double budget = totalBudget();
        // Example: budgets totalling 1000 with 300 spent this month give 700.
        if (budget <= 0) return -1; // no budget set
        return budget - sumMoney(monthKey, "expense", null);
    }

    // ---------- backup / restore ----------

    public String backupJson() {
        try {
            JSONObject root = new JSONObject();
            // The backup carries every list, the budgets and the dark setting, indented by two
            // spaces.
            root.put("app", "com.zalvarex.timeexpenses");
            root.put("version", "2.0");
            root.put("exportedAt", System.currentTimeMillis());
            root.put("tasks", new JSONArray(tasks));
            root.put("expenses", new JSONArray(money));
            root.put("debts", new JSONArray(debts));
            root.put("goals", new JSONArray(goals));
            root.put("habits", new JSONArray(habits));
            root.put("wallets", new JSONArray(wallets));
            root.put("budgets", budgets);
            root.put("dark", dark());
            return root.toString(2);
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Returns null on success, otherwise an Arabic error message. */
    public String importJson(String text) {
        try {
            JSONObject root = new JSONObject(text);
            // A document needs a tasks or expenses key to be accepted; each list is then cleared
            // and refilled, so a list absent from the backup ends up empty.
            if (!root.has("tasks") && !root.has("expenses")) {
                return "الملف ده مش نسخة احتياطية من التطبيق";
            }
            // Every element is read as an object before any list changes, so a bad one leaves the
            // data as it was.
            for (String key : new String[] {"tasks", "expenses", "debts", "goals", "habits", "wallets"}) {
                JSONArray list = root.optJSONArray(key);
                for (int i = 0; list != null && i < list.length(); i++) list.getJSONObject(i);
            }
            replace(tasks, root.optJSONArray("tasks"));
            replace(money, root.optJSONArray("expenses"));
            replace(debts, root.optJSONArray("debts"));
            replace(goals, root.optJSONArray("goals"));
            replace(habits, root.optJSONArray("habits"));
            replace(wallets, root.optJSONArray("wallets"));
            // Budgets are replaced only when the backup contains them; a value that is not an
            // object resets them to an empty one, as on load.
            if (root.has("budgets")) budgets = root.optJSONObject("budgets");
            if (budgets == null) budgets = new JSONObject();
            if (wallets.isEmpty()) {
                addWallet("كاش", "ج.م", 0);
                addWallet("بنك", "ج.م", 0);
                addWallet("محفظة موبايل", "ج.م", 0);
            }
            // migrate fills ids and defaults for older backups, and the result is saved whether or
            // not anything changed.
            migrate();
            save();
            return null;
        } catch (JSONException e) {
            return "الملف مش JSON سليم";
        }
    }

    private void replace(List<JSONObject> target, JSONArray source) throws JSONException {
        // Clearing first means a null source leaves the target empty.
        target.clear();
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) target.add(source.getJSONObject(i));
    }

    /** CSV of money entries, optionally limited to one month. */
    public String csv(String monthKey) {
        StringBuilder sb = new StringBuilder();
        sb.append("التاريخ,النوع,العنوان,الفئة,المبلغ,العملة,المحفظة,وسوم\n");
        for (JSONObject e : money) {
            if (monthKey != null && !monthKey.equals(DateLogic.monthKey(e.optString("date")))) continue;
            // Amounts use Java's double formatting, so 12 appears as 12.0.
            sb.append(csvCell(e.optString("date"))).append(',')
                    .append("income".equals(e.optString("type")) ? "دخل" : "مصروف").append(',')
                    .append(csvCell(e.optString("title"))).append(',')
                    .append(csvCell(e.optString("category"))).append(',')
                    .append(e.optDouble("amount", 0)).append(',')
                    .append(csvCell(e.optString("currency", "ج.م"))).append(',')
                    .append(csvCell(e.optString("wallet", "كاش"))).append(',')
                    .append(csvCell(e.optString("tags"))).append('\n');
        }
        return sb.toString();
    }

    private String csvCell(String value) {
        if (value == null) value = "";
        // Values with a comma, quote or newline are wrapped in quotes with inner quotes doubled:
        // a"b becomes "a""b".
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
