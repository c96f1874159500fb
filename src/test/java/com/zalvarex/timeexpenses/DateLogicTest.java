package com.zalvarex.timeexpenses;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;

/** The date, budget and streak rules that reminders and totals rest on. */
public class DateLogicTest {

    static long at(String date, int hour, int minute) {
        Calendar c = DateLogic.parse(date);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void triggerIsNextTimeAfterNowOrNoneWhenPastOrBeyondTheLimit() {
        long now = at("2026-03-10", 12, 0);
        assertEquals(at("2026-03-10", 18, 30), DateLogic.triggerMillis("2026-03-10", 18, 30, "none", now));
        assertEquals(-1, DateLogic.triggerMillis("2026-03-10", 9, 0, "none", now));
        assertEquals(at("2026-03-11", 9, 0), DateLogic.triggerMillis("2026-03-10", 9, 0, "daily", now));
        assertEquals(at("2026-03-13", 9, 0), DateLogic.triggerMillis("2026-02-27", 9, 0, "weekly", now));
        assertEquals(-1, DateLogic.triggerMillis("2024-01-01", 9, 0, "daily", now));
    }

    @Test
    public void advanceAndShiftMonthCrossMonthAndYearEnds() {
        assertEquals("2026-02-28", DateLogic.advance("2026-01-31", "monthly"));
        assertEquals("2027-01-01", DateLogic.advance("2026-12-31", "daily"));
        assertEquals("2026-03-03", DateLogic.advance("2026-02-24", "weekly"));
        assertEquals("2026-02-24", DateLogic.advance("2026-02-24", "none"));
        assertEquals("2025-12", DateLogic.shiftMonth("2026-01", -1));
        assertEquals("2027-01", DateLogic.shiftMonth("2026-12", 1));
    }

    @Test
    public void budgetAlertLevelRoundsThePercent() {
        assertEquals(0, DateLogic.budgetAlertLevel(79.4, 100));
        assertEquals(1, DateLogic.budgetAlertLevel(79.6, 100));
        assertEquals(1, DateLogic.budgetAlertLevel(80, 100));
        assertEquals(2, DateLogic.budgetAlertLevel(100, 100));
        assertEquals(0, DateLogic.budgetAlertLevel(500, 0));
    }

    @Test
    public void streakCountsBackFromTodayOrYesterday() {
        assertEquals(3, DateLogic.streak(DateLogic.setOf("2026-03-10, 2026-03-09,2026-03-08,2026-03-06"),
                "2026-03-10"));
        assertEquals(2, DateLogic.streak(DateLogic.setOf("2026-03-09,2026-03-08"), "2026-03-10"));
        assertEquals(0, DateLogic.streak(DateLogic.setOf("2026-03-08"), "2026-03-10"));
    }
}
