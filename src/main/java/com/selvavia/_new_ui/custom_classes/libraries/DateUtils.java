package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app keeps them. Stored text (database, settings, extras) is always
 * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or "HH:mm:ss", so text order is time order. Local text
 * (what fields show) follows the locale and the device's 12/24-hour setting, and localToDate,
 * localToTime and localToDateTime turn it back into the stored forms.
 * <p>
 * Unit codes: "S" seconds, "M" minutes, "H" hours, "D" days, "W" weeks, "m" months, "Y" years.
 * A bare int offset counts minutes from now. Diffs are the first date minus the second.
 */
public class DateUtils {
    public static Context mContext;

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String TIME_FORMAT = "HH:mm:ss";

    private static final long MS_DAY = 24L * 60L * 60L * 1000L;

    /** Keeps the application context, which the local time format reads the 12/24-hour setting from. */
    public static void init(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        }
    }

    // region formats
    private static SimpleDateFormat stored(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        sdf.setLenient(false);
        return sdf;
    }

    private static SimpleDateFormat local(String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        sdf.setLenient(false);
        return sdf;
    }

    private static String localDatePattern() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return (df instanceof SimpleDateFormat) ? ((SimpleDateFormat) df).toPattern() : "dd MMM yyyy";
    }

    private static boolean is24Hour() {
        try {
            if (mContext != null) {
                return android.text.format.DateFormat.is24HourFormat(mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String localTimePattern(boolean withSeconds) {
        boolean is24 = is24Hour();
        try {
            String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(),
                    is24 ? (withSeconds ? "Hms" : "Hm") : (withSeconds ? "hms" : "hm"));
            // Throws for a pattern letter SimpleDateFormat does not know, which takes the fixed form.
            new SimpleDateFormat(pattern, Locale.getDefault());
            return pattern;
        } catch (Exception e) {
            return is24 ? (withSeconds ? "HH:mm:ss" : "HH:mm") : (withSeconds ? "h:mm:ss a" : "h:mm a");
        }
    }

    /** Parses from the start of the text; trailing text (such as a day name) is ignored. Null when it does not parse. */
    private static Date parse(SimpleDateFormat format, String text) {
        if (text == null) {
            return null;
        }
        try {
            return format.parse(text.trim(), new ParsePosition(0));
        } catch (Exception e) {
            return null;
        }
    }

    private static Date parseLocalDate(String text) {
        Date d = parse(stored(DATE_FORMAT), text);
        return d != null ? d : parse(local(localDatePattern()), text);
    }

    private static Date parseLocalTime(String text) {
        Date d = parse(local(localTimePattern(true)), text);
        if (d == null) d = parse(stored(TIME_FORMAT), text);
        if (d == null) d = parse(local(localTimePattern(false)), text);
        if (d == null) d = parse(stored("HH:mm"), text);
        return d;
    }

    private static Date parseLocalDateTime(String text) {
        Date d = getDateTime(text);
        if (d == null) d = parse(local(localDatePattern() + " " + localTimePattern(true)), text);
        if (d == null) d = parse(local(localDatePattern() + " " + localTimePattern(false)), text);
        return d;
    }
    // endregion

    // region now and parsing
    public static Date getDateTime() {
        return Calendar.getInstance().getTime();
    }

    /** Parses a stored date-time; gives null for anything else, a date alone included. */
    public static Date getDateTime(String dateTime) {
        return parse(stored(DATE_TIME_FORMAT), dateTime);
    }

    /** Now plus the given minutes. */
    public static Date getDateTime(int minutes) {
        return addDateTime(getDateTime(), minutes, "M");
    }

    public static Date getDateTime(int value, String unit) {
        return addDateTime(getDateTime(), value, unit);
    }

    /** Today at midnight. */
    public static Date getDate() {
        return startOfDay(getDateTime());
    }

    /** The date part of a stored date or date-time, at midnight; null when it does not parse. */
    public static Date getDate(String date) {
        return parse(stored(DATE_FORMAT), date);
    }

    /** Midnight of the day the given number of days from today. */
    public static Date getNextDay(int days) {
        return addDateTime(getDate(), days, "D");
    }

    public static Date startOfDay() {
        return startOfDay(getDateTime());
    }

    public static Date endOfDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startOfDay(getDateTime()));
        cal.add(Calendar.DATE, 1);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    private static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
    // endregion

    // region to stored text
    public static String getDateTimeStr() {
        return getDateTimeStr(getDateTime());
    }

    public static String getDateTimeStr(Date date) {
        return date == null ? "" : stored(DATE_TIME_FORMAT).format(date);
    }

    /** Now plus the given minutes. */
    public static String getDateTimeStr(int minutes) {
        return getDateTimeStr(getDateTime(minutes));
    }

    public static String getDateTimeStr(int value, String unit) {
        return getDateTimeStr(getDateTime(value, unit));
    }

    public static String getDateStr() {
        return getDateStr(getDateTime());
    }

    public static String getDateStr(Date date) {
        return date == null ? "" : stored(DATE_FORMAT).format(date);
    }

    public static String getTimeStr() {
        return getTimeStr(getDateTime());
    }

    public static String getTimeStr(Date date) {
        return date == null ? "" : stored(TIME_FORMAT).format(date);
    }
    // endregion

    // region to local text
    public static String getLocalDate() {
        return getLocalDate(getDateTime());
    }

    public static String getLocalDate(Date date) {
        return date == null ? "" : local(localDatePattern()).format(date);
    }

    /** A stored date or date-time shown as a local date; other text comes back as it is. */
    public static String getLocalDate(String date) {
        Date d = getDate(date);
        return d == null ? (date == null ? "" : date) : getLocalDate(d);
    }

    public static String getLocalTime() {
        return getLocalTime(getDateTime());
    }

    public static String getLocalTime(Date date) {
        return getLocalTime(date, false);
    }

    public static String getLocalTime(Date date, boolean withSeconds) {
        return date == null ? "" : local(localTimePattern(withSeconds)).format(date);
    }

    /** A stored time ("8:00:00" too) or date-time shown as a local time; other text comes back as it is. */
    public static String getLocalTime(String time) {
        Date d = getDateTime(time);
        if (d == null) d = parse(stored(TIME_FORMAT), time);
        return d == null ? (time == null ? "" : time) : getLocalTime(d);
    }

    public static String getLocalDateTime() {
        return getLocalDateTime(getDateTime());
    }

    public static String getLocalDateTime(boolean withSeconds) {
        return getLocalDateTime(getDateTime(), withSeconds);
    }

    public static String getLocalDateTime(Date date) {
        return getLocalDateTime(date, false);
    }

    public static String getLocalDateTime(Date date, boolean withSeconds) {
        return date == null ? "" : getLocalDate(date) + " " + getLocalTime(date, withSeconds);
    }

    /** A stored date-time shown locally; a stored date alone gives the local date. */
    public static String getLocalDateTime(String dateTime) {
        Date d = getDateTime(dateTime);
        return d == null ? getLocalDate(dateTime) : getLocalDateTime(d);
    }
    // endregion

    // region local text to stored text
    /** Local (or already stored) date text to "yyyy-MM-dd"; "" when it does not parse. */
    public static String localToDate(String localDate) {
        return getDateStr(parseLocalDate(localDate));
    }

    /** Local (or already stored) time text to "HH:mm:ss"; "" when it does not parse. */
    public static String localToTime(String localTime) {
        return getTimeStr(parseLocalTime(localTime));
    }

    /** Local (or already stored) date-time text to "yyyy-MM-dd HH:mm:ss"; "" when it does not parse. */
    public static String localToDateTime(String localDateTime) {
        return getDateTimeStr(parseLocalDateTime(localDateTime));
    }
    // endregion

    // region arithmetic
    private static int calendarField(String unit) {
        switch (unit == null ? "" : unit) {
            case "S": return Calendar.SECOND;
            case "M": return Calendar.MINUTE;
            case "H": return Calendar.HOUR_OF_DAY;
            case "D": return Calendar.DATE;
            case "W": return Calendar.WEEK_OF_YEAR;
            case "m": return Calendar.MONTH;
            case "Y": return Calendar.YEAR;
            default: return -1;
        }
    }

    /** Adds value units to the date; an unknown unit leaves it as it is. */
    public static Date addDateTime(Date date, int value, String unit) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int field = calendarField(unit);
        if (field != -1) {
            cal.add(field, value);
        }
        return cal.getTime();
    }

    /** The same for a stored date-time (or a stored date, taken at midnight). */
    public static Date addDateTime(String dateTime, int value, String unit) {
        Date d = getDateTime(dateTime);
        return addDateTime(d == null ? getDate(dateTime) : d, value, unit);
    }

    public static Date clearSec(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** A stored date-time with its seconds set to 00; other text comes back as it is. */
    public static String clearSec(String dateTime) {
        Date d = getDateTime(dateTime);
        return d == null ? dateTime : getDateTimeStr(clearSec(d));
    }

    /** The first day of the date's month, at the same time of day. */
    public static Date getFirstDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /** The first day of the date's month, at midnight. */
    public static Date firstDate(Date date) {
        return startOfDay(getFirstDay(date));
    }

    /** The last day of the date's month, at midnight. */
    public static Date lastDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(firstDate(date));
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    /** Midnight on the first day of the month the given number of months from this one. */
    public static Date nextMonthFirstDate(int months) {
        return firstDate(addDateTime(firstDate(getDate()), months, "m"));
    }

    /** The last moment of the month the given number of months from this one. */
    public static Date nextMonthLastDate(int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(nextMonthFirstDate(months + 1));
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }
    // endregion

    // region diffs
    public static long diffInSeconds(Date date1, Date date2) {
        return (date1.getTime() - date2.getTime()) / 1000L;
    }

    public static long diffInSecondsAbs(Date date1, Date date2) {
        return Math.abs(diffInSeconds(date1, date2));
    }

    public static long diffInMinutes(Date date1, Date date2) {
        return (date1.getTime() - date2.getTime()) / (60L * 1000L);
    }

    public static long diffInMinutesAbs(Date date1, Date date2) {
        return Math.abs(diffInMinutes(date1, date2));
    }

    public static long diffInHoursAbs(Date date1, Date date2) {
        return Math.abs((date1.getTime() - date2.getTime()) / (60L * 60L * 1000L));
    }

    /** Whole days between the two wall-clock times, so a daylight-saving change does not lose a day. */
    public static long diffInDays(Date date1, Date date2) {
        return (wallClock(date1) - wallClock(date2)) / MS_DAY;
    }

    public static long diffInDaysAbs(Date date1, Date date2) {
        return Math.abs(diffInDays(date1, date2));
    }

    public static long diffInWeeks(Date date1, Date date2) {
        return diffInDays(date1, date2) / 7L;
    }

    /** Whole calendar months from date2 to date1; a month counts once its day and time are reached. */
    public static long diffInMonths(Date date1, Date date2) {
        boolean negative = date1.before(date2);
        Calendar to = Calendar.getInstance();
        Calendar from = Calendar.getInstance();
        to.setTime(negative ? date2 : date1);
        from.setTime(negative ? date1 : date2);
        long months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12L
                + (to.get(Calendar.MONTH) - from.get(Calendar.MONTH));
        from.add(Calendar.MONTH, (int) months);
        if (from.after(to)) {
            months--;
        }
        return negative ? -months : months;
    }

    private static long wallClock(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return date.getTime() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    }
    // endregion

    // region compare
    public static boolean sameDay(Date date1, Date date2) {
        return date1 != null && date2 != null && getDateStr(date1).equals(getDateStr(date2));
    }

    public static boolean sameMonth(Date date1, Date date2) {
        return date1 != null && date2 != null
                && stored("yyyy-MM").format(date1).equals(stored("yyyy-MM").format(date2));
    }

    /** True when today falls on or between the two stored dates (or date-times). */
    public static boolean inRange(String startDate, String endDate) {
        Date today = getDate();
        Date start = getDate(startDate);
        Date end = getDate(endDate);
        return start != null && end != null && !today.before(start) && !today.after(end);
    }

    /** Age in days, from a stored date of birth to today. */
    public static long Age(String dateOfBirth) {
        return diffInDays(getDate(), getDate(dateOfBirth));
    }
    // endregion

    // region text
    public static String getDayName(Date date) {
        return date == null ? "" : new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }

    /** Short date and month, such as "02 Mar". */
    public static String getDateMonth(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd MMM", Locale.getDefault()).format(date);
    }

    public static String getDateMonth(String date) {
        return getDateMonth(getDate(date));
    }

    public static String getDayMonth() {
        return getDayMonth(getDateTime());
    }

    /** Day name, date and month, such as "Tue, 02 Mar". */
    public static String getDayMonth(Date date) {
        return date == null ? "" : new SimpleDateFormat("EEE, dd MMM", Locale.getDefault()).format(date);
    }

    /** Day name, date, month and year, such as "Tue, 02 Mar 2021". */
    public static String getDayMonthYear(Date date) {
        return date == null ? "" : new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(date);
    }

    /** Month and year of a stored date, such as "Mar 2021". */
    public static String MonthYear(String date) {
        Date d = getDate(date);
        return d == null ? "" : new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(d);
    }

    /** For lists: the local time when the date is today, "dd MMM" within this year, else the local date. */
    public static String timeFormat(Date date) {
        if (date == null) {
            return "";
        }
        if (sameDay(date, getDateTime())) {
            return getLocalTime(date);
        }
        if (stored("yyyy").format(date).equals(stored("yyyy").format(getDateTime()))) {
            return getDateMonth(date);
        }
        return getLocalDate(date);
    }

    private static String dayWord(Date date) {
        long days = diffInDays(startOfDay(date), getDate());
        if (days == 0) return "today";
        if (days == 1) return "tomorrow";
        if (days == -1) return "yesterday";
        return getDayName(date) + ", " + new SimpleDateFormat("dd MMMM", Locale.getDefault()).format(date);
    }

    /** Spoken form, such as "today at 5:30 PM" or "Friday, 05 March at 9:00 AM". */
    public static String dateToStr(Date date) {
        return date == null ? "" : dayWord(date) + " at " + getLocalTime(date);
    }

    /** Shown form, such as "Today, 5:30 PM" or "Friday, 05 March, 9:00 AM". */
    public static String dateToStrEx(Date date) {
        if (date == null) {
            return "";
        }
        String day = dayWord(date);
        return day.substring(0, 1).toUpperCase(Locale.getDefault()) + day.substring(1) + ", " + getLocalTime(date);
    }

    /** The local time rounded to the nearest five minutes. */
    public static String getNearRoundLocalTime(Date date) {
        if (date == null) {
            return "";
        }
        long fiveMinutes = 5L * 60L * 1000L;
        return getLocalTime(new Date(Math.round(date.getTime() / (double) fiveMinutes) * fiveMinutes));
    }

    /**
     * Two stored date-times (or dates) joined by the separator. With time, a range within one day
     * names the day once ("Mar 2, 2021 8:00 AM to 9:30 AM"); without, a one-day range is one date.
     */
    public static String dateRangeStr(String from, String to, String separator, boolean withTime) {
        Date dFrom = getDateTime(from);
        Date dTo = getDateTime(to);
        if (dFrom == null) dFrom = getDate(from);
        if (dTo == null) dTo = getDate(to);
        if (dFrom == null || dTo == null) {
            return getLocalDateTime(from) + " " + separator + " " + getLocalDateTime(to);
        }
        if (!withTime) {
            return sameDay(dFrom, dTo) ? getLocalDate(dFrom) : getLocalDate(dFrom) + " " + separator + " " + getLocalDate(dTo);
        }
        if (sameDay(dFrom, dTo)) {
            return getLocalDateTime(dFrom) + " " + separator + " " + getLocalTime(dTo);
        }
        return getLocalDateTime(dFrom) + " " + separator + " " + getLocalDateTime(dTo);
    }

    /** A span in seconds as its largest unit, such as "3 days" or "12 mins". */
    public static String timeAgo(long seconds) {
        seconds = Math.abs(seconds);
        if (seconds >= 86400L) return plural(seconds / 86400L, "day", "days");
        if (seconds >= 3600L) return plural(seconds / 3600L, "hr", "hrs");
        if (seconds >= 60L) return plural(seconds / 60L, "min", "mins");
        return plural(seconds, "sec", "secs");
    }

    /** "x ago" (or "in x" for a future time); detailed gives two units, such as "2 days 3 hrs ago". */
    public static String timeAgoFormat(Date date, boolean detailed) {
        if (date == null) {
            return "";
        }
        long seconds = diffInSeconds(getDateTime(), date);
        String span;
        if (detailed && Math.abs(seconds) >= 60L) {
            long abs = Math.abs(seconds);
            long first = abs >= 86400L ? 86400L : (abs >= 3600L ? 3600L : 60L);
            long second = first == 86400L ? 3600L : (first == 3600L ? 60L : 1L);
            span = timeAgo(abs / first * first);
            long rest = (abs % first) / second;
            if (rest > 0) {
                span += " " + timeAgo(rest * second);
            }
        } else {
            span = timeAgo(seconds);
        }
        return seconds < 0 ? "in " + span : span + " ago";
    }

    public static String timeAgoFormat(String dateTime, boolean detailed) {
        return timeAgoFormat(getDateTime(dateTime), detailed);
    }

    private static String plural(long n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }
    // endregion

    // region durations
    /** A span in seconds as "1 day 2 hrs 5 mins"; noSeconds drops the seconds once there is a minute or more. */
    public static String timeStr(long seconds, boolean noSeconds) {
        return timeStr(seconds, noSeconds, false, false, true);
    }

    /** longNames spells the units out ("hours", "minutes", "seconds"). */
    public static String timeStr(long seconds, boolean noSeconds, boolean longNames) {
        return timeStr(seconds, noSeconds, longNames, false, true);
    }

    /** withAnd joins the last part with "and", for speech. */
    public static String timeStr(long seconds, boolean noSeconds, boolean longNames, boolean withAnd) {
        return timeStr(seconds, noSeconds, longNames, withAnd, true);
    }

    /** withDays counts whole days apart; without, hours go past 24. */
    public static String timeStr(long seconds, boolean noSeconds, boolean longNames, boolean withAnd, boolean withDays) {
        seconds = Math.abs(seconds);
        long days = withDays ? seconds / 86400L : 0;
        long hours = (seconds - days * 86400L) / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        java.util.ArrayList<String> parts = new java.util.ArrayList<>();
        if (days > 0) parts.add(plural(days, "day", "days"));
        if (hours > 0) parts.add(plural(hours, longNames ? "hour" : "hr", longNames ? "hours" : "hrs"));
        if (minutes > 0) parts.add(plural(minutes, longNames ? "minute" : "min", longNames ? "minutes" : "mins"));
        if (secs > 0 && !(noSeconds && seconds >= 60L)) parts.add(plural(secs, longNames ? "second" : "sec", longNames ? "seconds" : "secs"));
        if (parts.isEmpty()) {
            return noSeconds ? plural(0, "", longNames ? "minutes" : "mins") : plural(0, "", longNames ? "seconds" : "secs");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append((withAnd && i == parts.size() - 1) ? " and " : " ");
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /** A span in seconds as a clock, "H:mm:ss", with whole days before it ("2d 3:04:05"). */
    public static String timeStrX(long seconds) {
        seconds = Math.abs(seconds);
        long days = seconds / 86400L;
        String clock = String.format(Locale.US, "%d:%02d:%02d", (seconds % 86400L) / 3600L, (seconds % 3600L) / 60L, seconds % 60L);
        return days > 0 ? days + "d " + clock : clock;
    }

    /** A template duration type (H, D, W, M for months, Y; empty means D) as a unit code. */
    public static String modeToScaled(String mode) {
        if (TextUtils.isEmpty(mode)) {
            return "D";
        }
        return "M".equals(mode) ? "m" : mode;
    }
    // endregion

    // region pickers
    /**
     * Called with the text the picker started from ("" when none) and the picked value as local
     * text, so the two differ only when the user changed it.
     */
    public interface AfterPick {
        void picked(String previous, String pickedLocal);
    }

    /** An AfterPick whose callback is named onDateSet. */
    public static abstract class OnDateSetListener implements AfterPick {
        public abstract void onDateSet(String oldDate, String newDate);

        @Override
        public void picked(String previous, String pickedLocal) {
            onDateSet(previous, pickedLocal);
        }
    }

    private static String initialText(View view, String initial) {
        if (initial == null && view instanceof TextView) {
            initial = ((TextView) view).getText().toString();
        }
        return initial == null ? "" : initial;
    }

    /** A date picker starting at the given local (or stored) date, today when it does not parse. Not shown. */
    public static DatePickerDialog getDatePicker(View view, String initial, Context context, AfterPick afterPick) {
        final String previous = initialText(view, initial);
        Date start = parseLocalDate(previous);
        Calendar cal = Calendar.getInstance();
        cal.setTime(start == null ? getDate() : start);
        return new DatePickerDialog(context, (datePicker, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(year, month, day);
            if (afterPick != null) {
                afterPick.picked(previous, getLocalDate(picked.getTime()));
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
    }

    public static void pickDate(View view, String initial, Context context, AfterPick afterPick) {
        getDatePicker(view, initial, context, afterPick).show();
    }

    /** Starts from the view's text when it is a TextView. */
    public static void pickDate(View view, Context context, AfterPick afterPick) {
        pickDate(view, null, context, afterPick);
    }

    public static void pickTime(View view, String initial, Context context, AfterPick afterPick) {
        final String previous = initialText(view, initial);
        Date start = parseLocalTime(previous);
        Calendar cal = Calendar.getInstance();
        if (start != null) {
            cal.setTime(start);
        }
        new TimePickerDialog(context, (timePicker, hour, minute) -> {
            Calendar picked = Calendar.getInstance();
            picked.clear();
            picked.set(Calendar.HOUR_OF_DAY, hour);
            picked.set(Calendar.MINUTE, minute);
            if (afterPick != null) {
                afterPick.picked(previous, getLocalTime(picked.getTime()));
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), android.text.format.DateFormat.is24HourFormat(context)).show();
    }

    /** Starts from the view's text when it is a TextView. */
    public static void pickTime(View view, Context context, AfterPick afterPick) {
        pickTime(view, null, context, afterPick);
    }
    // endregion
}
