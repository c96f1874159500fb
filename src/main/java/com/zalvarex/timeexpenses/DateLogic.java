/*
 * Date helpers built on "yyyy-MM-dd" day keys and "yyyy-MM" month keys in the default time zone.
 * They format and parse keys, step a key by a repeat rule and find the next reminder instant, and
 * they also do small budget and streak sums. Most methods go through parse, which yields local
 * midnight, so every derived time has zero seconds.
 */
package com.zalvarex.timeexpenses;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** دوال التواريخ والإحصائيات. */
public final class DateLogic {
  private DateLogic() {}

  public static String key(Calendar c) {
    return String.format(Locale.US, "%04d-%02d-%02d",
        c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
  }

  public static String todayKey() { return key(Calendar.getInstance()); }

  public static String keyOf(long millis) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(millis);
    return key(c);
  }

  /**
   * A key that is too short or does not parse leaves today's midnight. The date is set only after
   * all three numbers parse, so a bad key never leaves a half-changed date.
   */
  public static Calendar parse(String key) {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    try {
      if (key != null && key.length() >= 10) {
        c.set(Integer.parseInt(key.substring(0, 4)),
              Integer.parseInt(key.substring(5, 7)) - 1,
              Integer.parseInt(key.substring(8, 10)));
      }
    } catch (Exception ignore) {}
    return c;
  }

  public static String monthKey(String dateKey) {
    return (dateKey != null && dateKey.length() >= 7) ? dateKey.substring(0, 7) : "";
  }

  /**
   * Works from the first day of the month, so adding months never clamps. For example, January
   * shifted by -1 gives December of the year before.
   */
  public static String shiftMonth(String monthKey, int delta) {
    Calendar c = parse(monthKey + "-01");
    c.add(Calendar.MONTH, delta);
    return String.format(Locale.US, "%04d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
  }

  /**
   * Month steps rely on Calendar clamping, so the 31st moves to the last day of a shorter month.
   * Any other repeat value returns the key unchanged.
   */
  public static String advance(String key, String repeat) {
    Calendar c = parse(key);
    if ("daily".equals(repeat)) c.add(Calendar.DAY_OF_YEAR, 1);
    else if ("weekly".equals(repeat)) c.add(Calendar.DAY_OF_YEAR, 7);
    else if ("monthly".equals(repeat)) c.add(Calendar.MONTH, 1);
    return key(c);
  }

  /** أول لحظة ميلي بعد afterMillis تطابق (تاريخ ابتدائي + ساعة + دقيقة + تكرار). -1 لو انتهت. */
  public static long triggerMillis(String dateKey, int hour, int minute, String repeat, long afterMillis) {
    String d = (dateKey == null || dateKey.isEmpty()) ? todayKey() : dateKey;
    // Returns the first occurrence strictly after afterMillis. A non-repeating time already past
    // gives -1, and so does a repeating one still not past after 400 steps, such as a daily task
    // started over 400 days earlier.
    for (int i = 0; i < 400; i++) {
      Calendar c = parse(d);
      c.set(Calendar.HOUR_OF_DAY, hour);
      c.set(Calendar.MINUTE, minute);
      long ms = c.getTimeInMillis();
      if (ms > afterMillis) return ms;
      if (repeat == null || "none".equals(repeat)) return -1;
      d = advance(d, repeat);
    }
    return -1;
  }

  /** يضيف دقائق إلى (تاريخ + ساعة) ويعيد [تاريخ جديد، ساعة، دقيقة]. */
  public static String[] addMinutes(String dateKey, int hour, int minute, int addMin) {
    Calendar c = parse(dateKey);
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, minute);
    c.add(Calendar.MINUTE, addMin);
    return new String[] {
        key(c),
        String.valueOf(c.get(Calendar.HOUR_OF_DAY)),
        String.valueOf(c.get(Calendar.MINUTE))
    };
  }

  /**
   * Gives the rounded percent spent, or -1 without a positive budget. For example, 79.6 of 100
   * rounds to 80, which budgetAlertLevel counts as level 1.
   */
  public static int budgetPercent(double spent, double budget) {
    if (budget <= 0) return -1;
    return (int) Math.round(spent * 100.0 / budget);
  }

  /** مستوى تنبيه الميزانية: 0 عادي، 1 اقتربت (80%+)، 2 تجاوزت (100%+). */
  public static int budgetAlertLevel(double spent, double budget) {
    int p = budgetPercent(spent, budget);
    if (p < 0) return 0;
    if (p >= 100) return 2;
    if (p >= 80) return 1;
    return 0;
  }

  public static int streak(Set<String> doneDays, String todayKey) {
    if (doneDays == null || doneDays.isEmpty()) return 0;
    int s = 0;
    Calendar c = parse(todayKey);
    // If today is not in the set yet, counting starts from yesterday, so an unfinished today keeps
    // the streak. Done yesterday and the day before but not today gives 2.
    if (!doneDays.contains(key(c))) c.add(Calendar.DAY_OF_YEAR, -1);
    while (doneDays.contains(key(c))) { s++; c.add(Calendar.DAY_OF_YEAR, -1); }
    return s;
  }

  public static Set<String> setOf(String s) {
    Set<String> out = new HashSet<>();
    if (s == null) return out;
    for (String part : s.split(",")) {
      part = part.trim();
      if (!part.isEmpty()) out.add(part);
    }
    return out;
  }

  /**
   * Formats the key as a full Arabic (Egypt) date, and falls back to the raw key, or "" for null,
   * when parsing fails.
   */
  public static String displayDate(String key) {
    try {
      SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
      SimpleDateFormat out = new SimpleDateFormat("EEEE d MMMM yyyy", new Locale("ar", "EG"));
      return out.format(in.parse(key));
    } catch (Exception e) { return key == null ? "" : key; }
  }

  public static String displayMonth(String monthKey) {
    try {
      SimpleDateFormat in = new SimpleDateFormat("yyyy-MM", Locale.US);
      SimpleDateFormat out = new SimpleDateFormat("MMMM yyyy", new Locale("ar", "EG"));
      return out.format(in.parse(monthKey));
    } catch (Exception e) { return monthKey == null ? "" : monthKey; }
  }
}
