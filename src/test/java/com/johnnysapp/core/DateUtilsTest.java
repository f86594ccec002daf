package com.johnnysapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;

/** The date rules the jobs rest on: stored text, unit codes, diffs, local text and the picker callback. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
	private Context context;

	@Before
	public void init() {
		context = RuntimeEnvironment.getApplication();
		DateUtils.init(context);
	}

	private static Date at(String stored) {
		return DateUtils.getDateTime(stored);
	}

	@Test
	public void storedTextRoundTripsAndDateOnlyTextIsNoDateTime() {
		assertEquals("2021-03-02 08:05:09", DateUtils.getDateTimeStr(at("2021-03-02 08:05:09")));
		assertEquals("2021-03-02", DateUtils.getDateStr(at("2021-03-02 23:59:59")));
		// Settings keep times such as "8:00:00" (speaking clock default).
		assertEquals("08:00:00", DateUtils.localToTime(DateUtils.getLocalTime("8:00:00")));
		// Callers append a time when a date-only text gives null (milestone and schedule reminders).
		assertNull(DateUtils.getDateTime("2021-03-02"));
		assertEquals("2021-03-02 00:00:00", DateUtils.getDateTimeStr(DateUtils.getDate("2021-03-02 23:10:00")));
	}

	@Test
	public void unitCodesTellMinutesFromMonths() {
		Date d = at("2021-01-31 10:00:00");
		assertEquals("2021-01-31 10:05:00", DateUtils.getDateTimeStr(DateUtils.addDateTime(d, 5, "M")));
		assertEquals("2021-02-28 10:00:00", DateUtils.getDateTimeStr(DateUtils.addDateTime(d, 1, "m")));
		assertEquals("2021-02-07 10:00:00", DateUtils.getDateTimeStr(DateUtils.addDateTime(d, 1, "W")));
		assertEquals("2021-01-30 10:00:00", DateUtils.getDateTimeStr(DateUtils.addDateTime("2021-01-31 10:00:00", -1, "D")));
		// A template's "M" is months, so it becomes "m" before it is added.
		assertEquals("m", DateUtils.modeToScaled("M"));
		assertEquals("D", DateUtils.modeToScaled(""));
		// A bare int is minutes from now: getDateTime(-5) is "5 minutes ago".
		assertEquals(-5L, DateUtils.diffInMinutes(DateUtils.getDateTime(-5), DateUtils.getDateTime()));
	}

	@Test
	public void diffsAreFirstMinusSecond() {
		Date a = at("2021-03-02 10:00:00");
		Date b = at("2021-03-04 09:30:00");
		assertEquals(2850L, DateUtils.diffInMinutes(b, a));
		assertEquals(-2850L, DateUtils.diffInMinutes(a, b));
		assertEquals(2850L, DateUtils.diffInMinutesAbs(a, b));
		assertEquals(-171000L, DateUtils.diffInSeconds(a, b));
		assertEquals(1L, DateUtils.diffInDays(b, a));
		assertEquals(2L, DateUtils.diffInDays(DateUtils.getDate("2021-03-04"), DateUtils.getDate("2021-03-02")));
		assertEquals(-1L, DateUtils.diffInMonths(at("2021-01-31 10:00:00"), at("2021-03-01 10:00:00")));
	}

	@Test
	public void localTextGoesBackToStoredText() {
		Date d = at("2021-03-02 18:45:00");
		assertEquals("2021-03-02", DateUtils.localToDate(DateUtils.getLocalDate(d)));
		assertEquals("18:45:00", DateUtils.localToTime(DateUtils.getLocalTime(d)));
		assertEquals("2021-03-02 18:45:00", DateUtils.localToDateTime(DateUtils.getLocalDateTime(d)));
		// Text already in stored form passes through; text that is no date gives "".
		assertEquals("2021-03-02", DateUtils.localToDate("2021-03-02"));
		assertEquals("", DateUtils.localToDate("N"));
	}

	@Test
	public void anAfternoonLocalTimeWithSecondsIsStoredAsItsOwnHour() {
		String local = DateUtils.getLocalTime(at("2021-03-02 18:45:30"), true);
		assertEquals(local, "18:45:30", DateUtils.localToTime(local));
	}

	@Test
	public void datePickerReportsStartTextAndPickedLocalDate() {
		String start = DateUtils.getLocalDate(at("2021-03-02 10:00:00"));
		String[] got = new String[2];
		DatePickerDialog dialog = DateUtils.getDatePicker(null, start, context, (previous, picked) -> {
			got[0] = previous;
			got[1] = picked;
		});
		// Confirming the start date unchanged gives two equal strings, which callers read as "no change".
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(start, got[0]);
		assertEquals(start, got[1]);

		dialog.updateDate(2021, 2, 5);
		dialog.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("2021-03-05", DateUtils.localToDate(got[1]));
	}
}
