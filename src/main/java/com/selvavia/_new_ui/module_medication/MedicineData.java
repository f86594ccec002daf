/*
 * Derives medicine reminder times from five stored daily times (wake-up, bed, breakfast, lunch and
 * dinner), each read through Pref with a fixed default. Frequency 0 or 2 uses the wake-up to
 * bed-time window, and any other frequency uses the breakfast to dinner window. validDate and
 * getValidDate check or clamp a start moment against that window on the start's own date. The
 * getDayBreakup overloads build a day's list of dose times, either from a frequency or from
 * explicit start, end and timer settings. Exceptions are caught and answered with a fallback:
 * true, the unchanged start, or null.
 */
package main.java.com.selvavia._new_ui.module_medication;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

public class MedicineData {
    public static final String PREF_WAKEUP_TIME = "MEDICINE_PREF_WAKEUP_TIME";
    public static final String PREF_BED_TIME = "MEDICINE_PREF_BED_TIME";
    public static final String PREF_BREAKFAST_TIME = "MEDICINE_PREF_BREAKFAST_TIME";
    public static final String PREF_LUNCH_TIME = "MEDICINE_PREF_LUNCH_TIME";
    public static final String PREF_DINNER_TIME = "MEDICINE_PREF_DINNER_TIME";

    /**
     * Each getter returns the stored time string or its default, such as "06:00:00" here, and the
     * methods below append it to a date string.
     */
    public static String getWakeupTime(Context context) {
        return Pref.init(context).getString(PREF_WAKEUP_TIME, "06:00:00");
    }

    public static String getSleepingTime(Context context) {
        return Pref.init(context).getString(PREF_BED_TIME, "22:00:00");
    }

    public static String getBreakfastTime(Context context) {
        return Pref.init(context).getString(PREF_BREAKFAST_TIME, "08:00:00");
    }

    public static String getLunchTime(Context context) {
        return Pref.init(context).getString(PREF_LUNCH_TIME, "13:30:00");
    }

    public static String getDinnerTime(Context context) {
        return Pref.init(context).getString(PREF_DINNER_TIME, "20:30:00");
    }

    /**
     * True only when startDtm lies strictly between the window's start and end on its own date, so
     * with the default wake-up time a start at exactly 06:00:00 is not valid; an exception yields
     * true.
     */
    public static boolean validDate(Context context, Date startDtm, int frequency) {
        try {
            String dateStr = DateUtils.getDateStr(startDtm) + " ";
            Date t1 = DateUtils.getDateTime(dateStr + ((frequency == 0 || frequency == 2) ? getWakeupTime(context) : getBreakfastTime(context)));
            Date t2 = DateUtils.getDateTime(dateStr + ((frequency == 0 || frequency == 2) ? getSleepingTime(context) : getDinnerTime(context)));

            return startDtm.after(t1) && startDtm.before(t2);
        } catch (Exception e) {e.printStackTrace(); }
        return true;
    }

    public static Date getValidDate(Context context, Date startDtm, int frequency) {
        try {
            String dateStr = DateUtils.getDateStr(startDtm) + " ";
            Date t1 = DateUtils.getDateTime(dateStr + ((frequency == 0 || frequency == 2) ? getWakeupTime(context) : getBreakfastTime(context)));
            Date t2 = DateUtils.getDateTime(dateStr + ((frequency == 0 || frequency == 2) ? getSleepingTime(context) : getDinnerTime(context)));

            // Before the window, the start moves to the window start; after it, to addDateTime(t1,
            // 1, "D"); inside it, startDtm is kept. With the defaults and frequency 0, 05:00
            // becomes 06:00 on the same date, and 12:00 stays unchanged.
            return startDtm.before(t1) ? t1 : (startDtm.after(t2) ? DateUtils.addDateTime(t1, 1, "D") : startDtm);
        } catch (Exception e) {e.printStackTrace(); }
        return startDtm;
    }

    public static ArrayList<String> getDayBreakup(Context context, int fromFrequency, int perDay) {
        try {
            ArrayList<String> list = new ArrayList<>();
            String dateStr = DateUtils.getDateStr() + " ";
            // Both the start and the end use the wake-up to bed-time window for frequency 0 or 2,
            // and others span breakfast to dinner.
            String wakeupTime = (fromFrequency == 0 || fromFrequency == 2) ? getWakeupTime(context) : getBreakfastTime(context);
            Date t1 = DateUtils.getDateTime(dateStr + wakeupTime);
            String endTime = (fromFrequency == 0 || fromFrequency == 2) ? getSleepingTime(context) : getDinnerTime(context);
            Date t2 = DateUtils.getDateTime(dateStr + endTime);
            String lunchTime = getLunchTime(context);

            // Beyond three doses, the window is split into steps of diffHrs / (perDay - 0.9) whole
            // hours. For a 16-hour window and perDay 4 that is (int)(16 / 3.1) = 5, giving 06, 11,
            // 16 and 21 o'clock from a 06:00 start, all before the end time.
            long diffHrs = DateUtils.diffInHoursAbs(t1, t2);
            int duration = (int) ((double) diffHrs / ((double) perDay - 0.9));

            for (int i = 0; i < perDay; i++) {
                // Up to three doses use fixed points: the start alone for one, start and end for
                // two, and start, lunch and end for three.
                if (perDay <= 3) {
                    switch (i) {
                        case 0:
                            list.add(wakeupTime);
                            break;
                        case 1:
                            list.add(perDay == 3 ? lunchTime : endTime);
                            break;
                        case 2:
                            list.add(endTime);
                            break;
                    }
                } else {
                    list.add(DateUtils.getTimeStr(t1));
                    t1 = DateUtils.addDateTime(t1, duration, "H");
                }
            }
            return list;
        } catch (Exception e) {e.printStackTrace(); }
        return null;
    }
    /**
     * In timer mode, times run from startTime in steps of timerDuration timerUnit, up to and
     * including endTime; otherwise up to three doses use meal times, and more doses are spread
     * evenly from startTime to endTime.
     */
    public static ArrayList<String> getDayBreakup(Context context, String startTime, String endTime, boolean beforeMeal, boolean isInTimerMode, int perDay, int timerDuration, String timerUnit) {
        try {
            ArrayList<String> list = new ArrayList<>();

            String dateStr = DateUtils.getDateStr() + " ";
            Date t1 = DateUtils.getDateTime(dateStr + startTime);
            Date t2 = DateUtils.getDateTime(dateStr + endTime);

            if (isInTimerMode) {
                Date eachTime = DateUtils.getDateTime(dateStr + startTime);
                while (eachTime.getTime() <= t2.getTime()) {
                    list.add(DateUtils.getTimeStr(eachTime));
                    eachTime = DateUtils.addDateTime(eachTime, timerDuration, timerUnit);
                }
            } else {
                // For three doses or fewer, startTime and endTime are not used. Breakfast is
                // always listed, lunch only for three doses and dinner for two or more, each 30
                // "M" units earlier when beforeMeal is set; a perDay of 1 or less gives breakfast
                // alone.
                if (perDay <= 3) {
                    String breakfastTime = getBreakfastTime(context);
                    Date breakfastDate = DateUtils.getDateTime(dateStr + breakfastTime);
                    list.add(beforeMeal ? DateUtils.getTimeStr(DateUtils.addDateTime(breakfastDate, -30, "M")) : breakfastTime);

                    if (perDay == 3) {
                        String lunchTime = getLunchTime(context);
                        Date lunchDate = DateUtils.getDateTime(dateStr + lunchTime);
                        list.add(beforeMeal ? DateUtils.getTimeStr(DateUtils.addDateTime(lunchDate, -30, "M")) : lunchTime);
                    }
                    if (perDay >= 2) {
                        String dinnerTime = getDinnerTime(context);
                        Date dinnerDate = DateUtils.getDateTime(dateStr + dinnerTime);
                        list.add(beforeMeal ? DateUtils.getTimeStr(DateUtils.addDateTime(dinnerDate, -30, "M")) : dinnerTime);
                    }
                } else {
                    // Dividing the span in seconds by perDay - 1 puts the first time at startTime
                    // and the last at or just before endTime. For example, 08:00:00 to 20:00:00
                    // with perDay 5 gives 10800-second steps: 08, 11, 14, 17 and 20 o'clock.
                    int duration = (int) (DateUtils.diffInSecondsAbs(t1, t2) / (perDay - 1));
                    for (int i = 0; i < perDay; i++) {
                        list.add(DateUtils.getTimeStr(t1));
                        t1 = DateUtils.addDateTime(t1, duration, "S");
                    }
                }
            }
            return list;
        } catch (Exception e) {e.printStackTrace(); }
        return null;
    }
}
