/*
 * Caches each calendar day's cycle phase and transactions flag in two parallel lists passed in by
 * the caller: date strings in one and DayStatus entries at matching indexes in the other. isValid
 * and isValidTrn look a date up by its DateUtils string. On a miss, add builds the entry from
 * CycleDays and appends it to both lists, so later lookups for that date hit the cache while those
 * lists live.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods.calendar_decorators;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.CycleDays;

public class DayStatus {
    public Date mDate = null;
    public String what = "";
    public boolean transactions = false;

    /**
     * Any exception makes the answer false instead of propagating, including a failed add whose
     * null result is then dereferenced.
     */
    public static boolean isValid(Date calendarDate, String what, CycleDays cycleDays,
                                  ArrayList<String> mDateList, ArrayList<DayStatus> mDataList) {
        try {
            // Null is treated as the empty phase, so it matches only entries whose stored what is
            // also empty.
            if (what == null) {
                what = "";
            }

            int ix = mDateList.indexOf(
                    DateUtils.getDateStr(calendarDate));
            if (ix >= 0) {
                return what.equals(mDataList.get(ix).what);
            }
            return what.equals(add(
                    calendarDate,
                    cycleDays,
                    mDateList, mDataList).what);
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Same cache lookup as isValid, but answers with the transactions flag and ignores the phase
     * string.
     */
    public static boolean isValidTrn(
            Date calendarDate, String what, CycleDays cycleDays,
            ArrayList<String> mDateList, ArrayList<DayStatus> mDataList) {
        try {
            int ix = mDateList.indexOf(
                    DateUtils.getDateStr(calendarDate));
            if (ix >= 0) {
                return mDataList.get(ix).transactions;
            }
            return add(
                    calendarDate,
                    cycleDays,
                    mDateList, mDataList).transactions;
        } catch (Exception ex) {
            return false;
        }
    }

    //region private functions

    private static DayStatus add(
            Date calendarDate,
            CycleDays cycleDays, ArrayList<String> mDateList, ArrayList<DayStatus> mDataList) {
        DayStatus dayData;

        try
        {
            dayData = new DayStatus();

            // A date with no record is stored as PROGRESS_NODATA, so isValid(date,
            // PROGRESS_NODATA, ...) is true for days CycleDays has nothing for.
            CycleDays.Record record = cycleDays.getByDate(calendarDate);
            if (record != null) {
                dayData.mDate = calendarDate;
                dayData.what = record.PROGRESS_STR;
            }
            else {
                dayData.mDate = calendarDate;
                dayData.what = CycleDays.PROGRESS_NODATA;
            }
            dayData.transactions =
                    cycleDays.hasTransactions(calendarDate);

            // Both lists are appended together so index i in mDateList names the date of entry i
            // in mDataList; the indexOf lookups depend on this pairing.
            mDateList.add(
                    DateUtils.getDateStr(calendarDate));
            mDataList.add(dayData);

            return dayData;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    //endregion
}
