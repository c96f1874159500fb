package com.zalvarex.timeexpenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class NaturalParserTest {

    static String inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return DateLogic.key(c);
    }

    @Test
    public void longFormsOfTimeAndRepeatWordsLeaveCleanTitles() {
        NaturalParser.Result meeting = NaturalParser.parse("اجتماع الساعة 7 مساءً");
        assertEquals("اجتماع", meeting.title);
        assertEquals(19, meeting.hour);
        NaturalParser.Result sport = NaturalParser.parse("رياضة يومياً الساعة 6 صباحاً");
        assertEquals("رياضة", sport.title);
        assertEquals("daily", sport.repeat);
        assertEquals(6, sport.hour);
        assertEquals("مرتب", NaturalParser.parse("مرتب 3000 شهرياً").title);
        assertEquals("صلاة", NaturalParser.parse("صلاة العشاء").title);
    }

    @Test
    public void moneyWordsAmountsAndArabicDigits() {
        NaturalParser.Result spent = NaturalParser.parse("صرفت ٥٠ جنيه أكل");
        assertTrue(spent.isMoney);
        assertFalse(spent.isIncome);
        assertEquals(50, spent.amount, 0);
        assertEquals("أكل", spent.title);
        NaturalParser.Result salary = NaturalParser.parse("قبضت المرتب 3000,5");
        assertTrue(salary.isIncome);
        assertEquals(3000.5, salary.amount, 0);
        // Income words need a digit; spending words win over income words.
        assertFalse(NaturalParser.parse("دخل الأوضة").isMoney);
        assertFalse(NaturalParser.parse("دفعت المرتب 100").isIncome);
        // Tomorrow is ignored for money.
        assertEquals(DateLogic.todayKey(), NaturalParser.parse("دفعت 20 بكره").dateKey);
    }

    @Test
    public void daysAndWeekdays() {
        NaturalParser.Result doctor = NaturalParser.parse("دكتور بكره الساعة 10");
        assertEquals("دكتور", doctor.title);
        assertEquals(inDays(1), doctor.dateKey);
        assertEquals(10, doctor.hour);
        assertTrue(doctor.hasTime);
        assertEquals(inDays(2), NaturalParser.parse("سفر بعد بكره").dateKey);
        Calendar c = Calendar.getInstance();
        String[] names = {"الأحد", "الاثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};
        // The day's own weekday name means the same day next week.
        NaturalParser.Result same = NaturalParser.parse("مقابلة يوم " + names[c.get(Calendar.DAY_OF_WEEK) - 1]);
        assertEquals(inDays(7), same.dateKey);
        assertEquals("مقابلة", same.title);
        assertEquals(inDays(1), NaturalParser.parse("زيارة " + names[c.get(Calendar.DAY_OF_WEEK) % 7]).dateKey);
    }

    @Test
    public void timesWithAndWithoutMarkers() {
        assertEquals(15, NaturalParser.parse("مكالمة بكره الساعة 3").hour);
        assertEquals(0, NaturalParser.parse("سحور بكره الساعة 12 الفجر").hour);
        NaturalParser.Result dotted = NaturalParser.parse("قطر بكره 8.30");
        assertEquals(8, dotted.hour);
        assertEquals(30, dotted.minute);
        NaturalParser.Result bad = NaturalParser.parse("حاجة بكره الساعة 25");
        assertFalse(bad.hasTime);
        assertEquals(9, bad.hour);
        assertEquals("حاجة", bad.title);
        // A time already past today moves to tomorrow unless today is said.
        assertEquals(inDays(1), NaturalParser.parse("نوم الساعة 0:00").dateKey);
        assertEquals(DateLogic.todayKey(), NaturalParser.parse("نوم النهاردة الساعة 0:00").dateKey);
    }

    @Test
    public void repeatsAndDefaultTitles() {
        assertEquals("daily", NaturalParser.parse("رياضة كل يوم الساعة 6").repeat);
        assertEquals("weekly", NaturalParser.parse("درس كل اسبوع").repeat);
        assertEquals("monthly", NaturalParser.parse("إيجار كل شهر").repeat);
        assertEquals("none", NaturalParser.parse("حاجة").repeat);
        assertEquals("مهمة", NaturalParser.parse("بكره").title);
        assertEquals("مصروف", NaturalParser.parse("صرفت 5").title);
        assertEquals("دخل", NaturalParser.parse("قبضت 5").title);
    }
}
