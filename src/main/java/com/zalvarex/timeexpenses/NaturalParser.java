/*
 * Turns one free Arabic sentence into a Result in fixed passes: money kind and amount, then repeat
 * rule, then day, then time. Each pass deletes the words it matched, so later passes see only what
 * is left, and whatever remains at the end becomes the title. All matching is plain substring
 * search, so a keyword also matches inside a longer word.
 */
package com.zalvarex.timeexpenses;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * مُحلّل محلي للنص العربي — يستخرج المبلغ ونوعه (دخل / مصروف)، التكرار، اليوم، والوقت،
 * والباقي من النص يبقى العنوان. بدون أي إنترنت.
 */
public final class NaturalParser {
  private NaturalParser() {}

  /**
   * These defaults stand when nothing matches: today at 09:00 with hasTime false, no repeat, and
   * not money.
   */
  public static class Result {
    public String title = "";
    public String dateKey = DateLogic.todayKey();
    public int hour = 9;
    public int minute = 0;
    public boolean hasTime = false;
    public String repeat = "none"; // none | daily | weekly | monthly
    public boolean isMoney = false;
    public boolean isIncome = false; // قبضت/دخل/مرتب/جالي
    public double amount = 0;
  }

  private static final String[] WEEKDAYS =
      {"الأحد","الاثنين","الإثنين","الثلاثاء","الأربعاء","الخميس","الجمعة","السبت"};
  /**
   * Runs parallel to WEEKDAYS, using Calendar numbering from SUNDAY = 1 to SATURDAY = 7; two
   * spellings share the value 2.
   */
  private static final int[] WEEKDAY_NUM = {1,2,2,3,4,5,6,7}; // Calendar constants

  /**
   * Maps Arabic-Indic and Extended Arabic-Indic digits to ASCII, so the \d patterns and
   * Integer.parseInt below can read them.
   */
  private static String normalizeDigits(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= '٠' && c <= '٩') c = (char) ('0' + (c - '٠'));
      else if (c >= '۰' && c <= '۹') c = (char) ('0' + (c - '۰'));
      sb.append(c);
    }
    return sb.toString();
  }

  public static Result parse(String text) {
    Result r = new Result();
    if (text == null) return r;
    String orig = normalizeDigits(text.trim());
    // The money pass tests spending words first, so they win over income words. Income words also
    // need a digit somewhere in the text.
    String t = " " + orig + " ";

    // ---- المبلغ والنوع (دخل / مصروف) ----
    if (containsAny(t, "صرفت", "دفعت", "اشتريت", "مصروف")) {
      r.isMoney = true; r.isIncome = false;
    } else if (containsAny(t, "قبضت", "استلمت", "دخل", "مرتب", "جالي", "جاتلي")
        && Pattern.compile("\\d").matcher(t).find()) {
      r.isMoney = true; r.isIncome = true;
    }
    if (r.isMoney) {
      // Takes the first number, reading a comma as a decimal point. Every copy of that digit
      // string is then cut from the text.
      Matcher mn = Pattern.compile("(\\d+(?:[.,]\\d+)?)").matcher(t);
      if (mn.find()) {
        try { r.amount = Double.parseDouble(mn.group(1).replace(',', '.')); } catch (Exception ignore) {}
        t = t.replace(mn.group(0), " ");
      }
      t = removeWords(t, "صرفت","دفعت","اشتريت","مصروف","قبضت","استلمت","جالي","جاتلي","جنيه","جنية","ج.م");
    }

    // ---- التكرار ----
    if (containsAny(t, "كل يوم", "يوميا", "يومياً")) {
      r.repeat = "daily";
      t = removeWords(t, "كل يوم","يومياً","يوميا");
    } else if (containsAny(t, "كل أسبوع", "كل اسبوع", "أسبوعيا", "اسبوعيا")) {
      r.repeat = "weekly";
      t = removeWords(t, "كل أسبوع","كل اسبوع","أسبوعيا","اسبوعيا");
    } else if (containsAny(t, "كل شهر", "شهريا", "شهرياً")) {
      r.repeat = "monthly";
      t = removeWords(t, "كل شهر","شهرياً","شهريا");
    }

    // ---- اليوم ----
    Calendar cal = Calendar.getInstance();
    // The day-after-tomorrow phrases are tested before tomorrow's because they contain the
    // tomorrow word. Tomorrow is ignored for money entries.
    if (containsAny(t, "بعد بكره", "بعد بكرة")) {
      cal.add(Calendar.DAY_OF_YEAR, 2);
      t = removeWords(t, "بعد بكره","بعد بكرة");
    } else if (containsAny(t, "بكره", "بكرة", "غداً") && !r.isMoney) {
      cal.add(Calendar.DAY_OF_YEAR, 1);
      t = removeWords(t, "بكره","بكرة","غداً");
    } else if (containsAny(t, "النهاردة", "النهارده", "اليوم")) {
      t = removeWords(t, "النهاردة","النهارده","اليوم");
    } else {
      for (int i = 0; i < WEEKDAYS.length; i++) {
        if (t.contains(WEEKDAYS[i])) {
          int target = WEEKDAY_NUM[i];
          int cur = cal.get(Calendar.DAY_OF_WEEK);
          // Counts the days until the named weekday. On a Thursday (5), Monday (2) gives (2 - 5 +
          // 7) % 7 = 4.
          int diff = (target - cur + 7) % 7;
          if (diff == 0) diff = 7; // اليوم ده لو حصل بيروح للأسبوع الجاي
          cal.add(Calendar.DAY_OF_YEAR, diff);
          t = removeWords(t, "يوم " + WEEKDAYS[i], WEEKDAYS[i]);
          break;
        }
      }
    }
    r.dateKey = DateLogic.key(cal);

    // ---- الوقت ----
    boolean hasPM = containsAny(t, "مساء", "مساءً", "بالليل", "العصر", "المغرب",
        "العشا", "العشاء");
    boolean hasAM = containsAny(t, "صباحا", "صباحاً", "الصبح", "الفجر", "الضهر", "الظهر");

    Matcher timeM = Pattern.compile("الساعة\\s*(\\d{1,2})(?:[:.](\\d{1,2}))?").matcher(t);
    boolean haveTime = timeM.find();
    if (!haveTime) {
      timeM = Pattern.compile("(?:^|\\s)(\\d{1,2})[:.](\\d{2})(?:\\s|$)").matcher(t);
      haveTime = timeM.find();
    }
    if (haveTime) {
      try {
        int hh = Integer.parseInt(timeM.group(1));
        int mm = timeM.group(2) != null ? Integer.parseInt(timeM.group(2)) : 0;
        // With an evening word, 7 becomes 19, and with a morning word, 12 becomes 0. With no
        // marker at all, 3 becomes 15.
        if (hh <= 12 && hasPM && hh < 12) hh += 12;
        if (hh == 12 && hasAM) hh = 0;
        // من غير تحديد صبح/مساء: رقم صغير (1-7) نفهمه مساءً غالباً
        if (!hasPM && !hasAM && hh >= 1 && hh <= 7) hh += 12;
        // Out-of-range values such as 25:70 keep the default time, but the matched text is still
        // cut from the title.
        if (hh >= 0 && hh <= 23 && mm >= 0 && mm <= 59) {
          r.hour = hh; r.minute = mm; r.hasTime = true;
        }
        t = t.substring(0, timeM.start()) + " " + t.substring(timeM.end());
      } catch (Exception ignore) {}
    }
    t = removeWords(t, "مساءً","مساء","بالليل","العصر","المغرب","العشاء","العشا",
        "صباحاً","صباحا","الصبح","الفجر","الضهر","الظهر","الساعة");

    // لو الوقت حصل وكان قبل دلوقتي والتاريخ "النهارده" ضمنياً → ليلة كمان
    if (r.hasTime && !r.isMoney && "none".equals(r.repeat) && r.dateKey.equals(DateLogic.todayKey())) {
      Calendar tc = DateLogic.parse(r.dateKey);
      tc.set(Calendar.HOUR_OF_DAY, r.hour);
      tc.set(Calendar.MINUTE, r.minute);
      // Saying today explicitly keeps the date even when the time has passed. Otherwise, typing a
      // bare 7 at 20:00 gives 19:00 tomorrow.
      if (tc.getTimeInMillis() <= System.currentTimeMillis()
          && !(orig.contains("النهارد") || orig.contains("اليوم"))) {
        tc.add(Calendar.DAY_OF_YEAR, 1);
        r.dateKey = DateLogic.key(tc);
      }
    }

    String title = t.replaceAll("\\s+", " ").trim();
    // An empty leftover gets a generic title chosen by kind: income, expense or task.
    r.title = title.isEmpty() ? (r.isMoney ? (r.isIncome ? "دخل" : "مصروف") : "مهمة")
        : title;
    return r;
  }

  private static boolean containsAny(String text, String... words) {
    for (String w : words) if (text.contains(w)) return true;
    return false;
  }
  private static String removeWords(String text, String... words) {
    for (String w : words) text = text.replace(w, " ");
    return text;
  }
}
