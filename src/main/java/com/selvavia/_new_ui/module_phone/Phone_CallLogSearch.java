/*
 * Reads the Android call log through the content resolver and hands back either open cursors or
 * lists of ContentValues rows. All reads go through the private getCallLogsCursorWithCondition
 * overloads, which stop when CallLogSMSPermissions.ignoreSettings is false, append LIMIT and
 * OFFSET to the sort order, and default to newest-first by date. Free-text searches are turned
 * into SQL selections by searchFilter and searchFilterEx and applied to both the name and number
 * columns. getCallsLogs publishes its progress in the static ProcessedCallLog and TotalCallLog
 * fields, runs an optional callback after each row and checks AbortSearch before each one.
 */
package main.java.com.selvavia._new_ui.module_phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

public class Phone_CallLogSearch {
    /**
     * Selectors for getLastCalledInfo: each picks which field of the newest call-log row is
     * returned as a string.
     */
    public static final int WHAT_NAME = 1;
    public static final int WHAT_NUMBER = 2;
    public static final int WHAT_TIME = 3;

    /**
     * Shared static progress of the latest getCallsLogs run, not of any one search. Only the
     * six-argument getCallsLogs writes them: TotalCallLog is reset to 0 on every run, but
     * ProcessedCallLog is reset only when the cursor has rows.
     */
    public static int ProcessedCallLog = 0;
    public static int TotalCallLog = 0;
    /**
     * Read before each row in getCallsLogs, where true makes it return null. This class never sets
     * or clears it, so the caller owns both.
     */
    public static boolean AbortSearch = false;

    /**
     * For example, 25 of 200 rows gives 12.5, which rounds to "13". With TotalCallLog at 0 and
     * nothing processed, 0/0f is NaN and Math.round turns it into "0".
     */
    public static String CallLogSearchPercentage() {
        float percentage = (ProcessedCallLog / (float) TotalCallLog) * 100;
        return String.valueOf(Math.round(percentage));
    }

    /**
     * Counts matching rows without copying them; the cursor is closed by try-with-resources. A
     * null cursor (for example, no permission) or any exception yields 0.
     */
    public static int searchAllCallLogs(Context context, String query, int searchMode) {
        try (Cursor cursor = getCallLogCursor(context, query, searchMode)) {
            if (cursor != null)
                if (cursor.getCount() > 0) {
                    return cursor.getCount();
                }
            return 0;
        } catch (Exception e) {
            Log.e("searchCallLogs", e.toString());
        }

        return 0;
    }


    /**
     * Returns call logs from device.
     *
     * @return ArrayList of ContentValues containing call log details, null if the search was aborted
     */
    public static ArrayList<ContentValues> getCallsLogs(Context context, String query, int searchMode, Runnable objectRunnable) {
        // Limit and offset of 0 mean no LIMIT or OFFSET clause is added, so every matching row is
        // read.
        return getCallsLogs(context, query, 0, 0, searchMode, objectRunnable);
    }

    /**
     * Returns call logs from device.
     *
     * @return ArrayList of ContentValues containing call log details, null if the search was aborted
     */
    public static ArrayList<ContentValues> getCallsLogs(Context context, String query, int LimitCount, int LimitOffset, int searchMode, Runnable objectRunnable) {
        // Returns an empty list when the cursor is null or empty. It returns null only on abort or
        // exception, so callers must tell these apart.
        try {
            TotalCallLog = 0;
            ArrayList<ContentValues> arrayList = new ArrayList<>();

            try (Cursor cursor = getCallLogCursor(context, query, LimitCount, LimitOffset, searchMode)) {
                if (cursor != null)
                    if (cursor.getCount() > 0) {
                        TotalCallLog = cursor.getCount();
                        ProcessedCallLog = 0;
                        while (cursor.moveToNext()) {
                            // The abort check comes before the counter is increased, so a row
                            // skipped by the abort is never counted as processed.
                            if (AbortSearch)
                                return null;
                            ProcessedCallLog++;
                            // The callback runs after ProcessedCallLog is increased and before the
                            // row is copied, so it sees the count including the current row.
                            if (objectRunnable != null)
                                objectRunnable.run();
                            arrayList.add(Http.cursorToContentValues(cursor));
                        }
                    }
                return arrayList;
            }
        } catch (Exception e) {

            Log.e("getCallLogs", e.toString());
        }
        return null;
    }

    public static Cursor getCallLogCursor(Context context, String query, int searchMode) {
        return getCallLogCursor(context, query, 0, 0, searchMode);
    }

    /**
     * For query "ann" in the default mode, the selection becomes "( name LIKE '%ann%' ) OR (
     * number LIKE '%ann%' )". An empty query gives an empty filter and no number clause, so the
     * selection places no restriction on the rows.
     */
    public static Cursor getCallLogCursor(Context context, String query, int LimitCount, int LimitOffset, int searchMode) {
        try {
            String filter = searchFilter("name", query, searchMode);

            if (!filter.equals(""))
                filter = filter + " OR " + searchFilter("number", query, searchMode);
            return getCallLogsCursorWithCondition(context, filter, LimitCount, LimitOffset);
        } catch (Exception e) {
            Log.e("getCallLogsCursor", e.toString());
        }

        return null;
    }


    /**
     * Matches the number both raw and after PhoneNumberCleaner.format. When
     * PermissionManager.is21() is true, it also checks the normalized_number and formatted_number
     * columns. The returned cursor is open, and the caller must close it.
     */
    public static Cursor getCallLogCursorByNumber(Context context, String number, long fromTime, boolean excludeMissedCall) {
        try {
            // Quotes are doubled so the number cannot break out of the SQL literal
            if (number != null)
                number = number.replace("'", "''");

            String condition = "";

            condition += "number LIKE '%" + number + "%' ";
            condition += " OR number LIKE '%" + PhoneNumberCleaner.format(number) + "%' ";
            if (PermissionManager.is21()) {
                condition += " OR normalized_number LIKE '%" + number + "%' ";
                condition += " OR normalized_number LIKE '%" + PhoneNumberCleaner.format(number) + "%' ";
                condition += " OR formatted_number LIKE '%" + number + "%' ";
                condition += " OR formatted_number LIKE '%" + PhoneNumberCleaner.format(number) + "%' ";
            }

            // The parentheses are needed because AND binds tighter than OR. Without them, the
            // missed-call and date filters would only apply to the last LIKE clause.
            condition = " (" + condition + ") ";
            if (excludeMissedCall)
                condition += " AND " + CallLog.Calls.TYPE + "<>'" + CallLog.Calls.MISSED_TYPE + "' ";
            if (fromTime > 0)
                condition += " AND " + CallLog.Calls.DATE + " > " + fromTime;

            return getCallLogsCursorWithCondition(context, condition);
        } catch (Exception e) {

            Log.e("getCallLogsCursor", e.toString());
        }

        return null;
    }

    /**
     * The default date DESC order makes the first row the most recent call. The result is null
     * when there are no rows, no permission or an error.
     */
    public static LastCallLog getLastCalledLog(Context context) {
        try (Cursor cursor = getCallLogsCursorWithCondition(context, "")) {
            if (cursor != null)
                if (cursor.getCount() > 0)
                    if (cursor.moveToFirst()) {
                        return new LastCallLog(cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID)),
                                cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)),
                                cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)));
                    }
        } catch (Exception e) {
            Log.e("getCallLogsCursor", e.toString());
        }

        return null;
    }

    public static String getLastCalledNumber(Context context, boolean exOnly) {
        try {
            // With exOnly, only outgoing calls are considered. The whole matching list is copied,
            // and only its first, newest entry is used.
            ArrayList<ContentValues> callsFrom = getCallLogsListWithConditions(context, exOnly ? (CallLog.Calls.TYPE + "='" + CallLog.Calls.OUTGOING_TYPE + "' ") : "");
            if (callsFrom != null && callsFrom.size() > 0) {
                return callsFrom.get(0).getAsString(CallLog.Calls.NUMBER);
            }
        } catch (Exception e) {
            Log.e("getLastCallNumber", e.toString());
        }

        return "";
    }


    /**
     * Without a row limit; see the overload below for how setMissed reshapes the result.
     */
    public static ArrayList<ContentValues> getCallLogsFromDate(Context context, Date fromDate, boolean setMissed) {
        return getCallLogsFromDate(context, fromDate, 0, setMissed);
    }

    /**
     * Without setMissed, this returns the plain newest-first list from fromDate. With setMissed,
     * missed and non-missed calls are fetched separately, each capped by limit. A missed call
     * followed later by a non-missed call with the same number is moved to the answered list, and
     * the missed calls that remain get MISSED=true. On an exception, whatever arrayList holds at
     * that point is returned.
     */
    public static ArrayList<ContentValues> getCallLogsFromDate(Context context, Date fromDate, int limit, boolean setMissed) {
        ArrayList<ContentValues> arrayList = new ArrayList<>();
        ArrayList<ContentValues> missedCalls = new ArrayList<>();
        ArrayList<ContentValues> answeredCalls = new ArrayList<>();

        try {
            String condition = "", condition_missed, condition_answered;
            if (fromDate != null)
                condition = CallLog.Calls.DATE + ">='" + fromDate.getTime() + "' ";
            condition_missed = condition + (condition.isEmpty() ? "" : " AND ") + CallLog.Calls.TYPE + "='" + CallLog.Calls.MISSED_TYPE + "' ";
            condition_answered = condition + (condition.isEmpty() ? "" : " AND ") + CallLog.Calls.TYPE + "<>'" + CallLog.Calls.MISSED_TYPE + "' ";

            if (setMissed) {
                missedCalls = getCallLogsListWithConditions(context, condition_missed, limit);
                answeredCalls = getCallLogsListWithConditions(context, condition_answered, limit);

                if (missedCalls != null && missedCalls.size() > 0 && answeredCalls != null) {
                    Calendar cal = Calendar.getInstance();
                    // The loop walks backwards so that remove(i) only shifts entries that have
                    // already been visited.
                    for (int i = missedCalls.size() - 1; i >= 0; i--) {
                        boolean moved = false;
                        for (int j = 0; j < answeredCalls.size(); j++) {
                            if (missedCalls.get(i).getAsString(CallLog.Calls.NUMBER).equalsIgnoreCase(answeredCalls.get(j).getAsString(CallLog.Calls.NUMBER))) {
                                cal.setTimeInMillis(missedCalls.get(i).getAsLong(CallLog.Calls.DATE));
                                Date missedDate = cal.getTime();
                                cal.setTimeInMillis(answeredCalls.get(j).getAsLong(CallLog.Calls.DATE));
                                // A missed call counts as returned or answered only if a
                                // same-number non-missed call is strictly later. For example, a
                                // missed call at 9:00 and an outgoing call at 9:05 move the missed
                                // row; an outgoing call at 8:55 does not.
                                if (missedDate.before(cal.getTime())) {
                                    answeredCalls.add(missedCalls.get(i));
                                    missedCalls.remove(i);
                                    moved = true;
                                    break;
                                }
                            }
                        }
                        // Only missed calls that stay in missedCalls are tagged. Moved rows keep
                        // no MISSED key, so they read like ordinary calls.
                        if (!moved)
                            missedCalls.get(i).put("MISSED", true);
                    }
                }

                // The remaining missed calls come first in the result, in the newest-first order
                // from the query, followed by the sorted answered calls.
                if (missedCalls != null && missedCalls.size() > 0)
                    arrayList.addAll(missedCalls);
                if (answeredCalls != null && answeredCalls.size() > 0) {
                    // The comparator compares second against first, which sorts answered calls
                    // newest first.
                    Collections.sort(answeredCalls, (first, second) -> {
                        long date1 = second.getAsLong(CallLog.Calls.DATE);
                        long date2 = first.getAsLong(CallLog.Calls.DATE);
                        return date1 < date2 ? -1 : date1 == date2 ? 0 : 1;
                    });
                    // When there are missed calls, answered calls only fill up to limit in total.
                    // For example, limit 10 with 3 missed adds 7 answered, and 10 or more missed
                    // adds none. With no missed calls, all answered calls are added.
                    if (limit > 0 && arrayList.size() > 0) {
                        for (int j = 0; j < answeredCalls.size() && arrayList.size() < limit; j++) {
                            arrayList.add(answeredCalls.get(j));
                        }
                    }
                    else
                        arrayList.addAll(answeredCalls);
                }

                return arrayList;
            } else {
                return getCallLogsListWithConditions(context, condition, limit);
            }
        } catch (Exception e) {

            Log.e("getCallLogsFrom", e.toString());
        }



        return arrayList;
    }

    public static ArrayList<ContentValues> getCallLogsListWithConditions(Context context, String condition) {
        return getCallLogsListWithConditions(context, condition, 0);
    }

    /**
     * The limit is applied while copying rows, not in SQL, so the query still scans every match; 0
     * means no cap. The result is an empty list, never null, on no permission or an error.
     */
    public static ArrayList<ContentValues> getCallLogsListWithConditions(Context context, String condition, int limit) {
        ArrayList<ContentValues> arrayList = new ArrayList<>();
        try (Cursor cursor = getCallLogsCursorWithCondition(context, condition)) {
            if (cursor != null)
                if (cursor.getCount() > 0)
                    while (cursor.moveToNext()) {
                        if (limit > 0 && arrayList.size() >= limit)
                            break;
                        arrayList.add(Http.cursorToContentValues(cursor));
                    }
        } catch (Exception e) {
            Log.e("getCallLogsListWit" + "hCondition", e.toString());
        }
        return arrayList;
    }


    /**
     * Collects missed calls since the MISSED_CALLS_LAST_SEEN preference, or since
     * DateUtils.getDate() when that is unset. Rows are scanned newest first, and each non-missed
     * row removes the already-collected, newer missed calls from the same number. For example, a
     * missed call at 10:00, an answered call at 9:00 and a missed call at 8:00 from one number
     * leave only the 8:00 entry.
     */
    public static ArrayList<ContentValues> getCallLogsCursorMissedCalls(Context context) {
        ArrayList<ContentValues> arrayList = new ArrayList<>();

        try {
            Pref pref = Pref.init(context);
            String lastSeen = pref.getString("MISSED_CALLS_LAST_SEEN", "");

            String condition = CallLog.Calls.DATE + ">='" + (TextUtils.isEmpty(lastSeen) ? DateUtils.getDate().getTime() : lastSeen) + "' ";

            try (Cursor cursor = getCallLogsCursorWithCondition(context, condition, CallLog.Calls.DATE + " DESC")) {
                if (cursor != null)
                    if (cursor.getCount() > 0)
                        while (cursor.moveToNext()) {
                            int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                            if (type == CallLog.Calls.MISSED_TYPE) {
                                ContentValues contentValues = Http.cursorToContentValues(cursor);

                                arrayList.add(contentValues);
                            }
                            else {
                                String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                                for (int i = arrayList.size() - 1; i >= 0; i--) {
                                    // The loop walks backwards so that removing index i does not
                                    // skip the entry that slides into its place.
                                    if (arrayList.get(i).getAsString(CallLog.Calls.NUMBER).equalsIgnoreCase(number))
                                        arrayList.remove(i);
                                }
                            }
                        }
            }

        } catch (Exception e) {

            Log.e("getCallLogsCursor" + "TodaysMissedActual", e.getMessage());
        }
        return arrayList;
    }


    /**
     * The id is compared as a quoted literal. The returned cursor is open, and the caller must
     * close it.
     */
    public static Cursor getACallLogCursor(Context context, int id) {
        String condition = "";
        condition = CallLog.Calls._ID + "='" + id + "'";

        return getCallLogsCursorWithCondition(context, condition);
    }


    /**
     * The overloads fill in defaults: date DESC sort and no LIMIT or OFFSET, unless the caller
     * gives them.
     */
    private static Cursor getCallLogsCursorWithCondition(Context context, String condition) {
        return getCallLogsCursorWithCondition(context, condition, 0, 0);
    }

    private static Cursor getCallLogsCursorWithCondition(Context context, String condition, int LimitCount, int LimitOffset) {
        return getCallLogsCursorWithCondition(context, condition, CallLog.Calls.DATE + " DESC", LimitCount, LimitOffset);
    }

    private static Cursor getCallLogsCursorWithCondition(Context context, String condition, String sort) {
        return getCallLogsCursorWithCondition(context, condition, sort, 0, 0);
    }

    private static Cursor getCallLogsCursorWithCondition(Context context, String condition, String sort, int LimitCount, int LimitOffset) {
        try {
            // The permission check comes before any query, and a false result returns null. Every
            // list-building caller turns that into an empty list or 0.
            if (!CallLogSMSPermissions.ignoreSettings(context))
                return null;

            // LIMIT and OFFSET are appended to the sort-order string because the query call takes
            // no limit argument. For example, count 20 and offset 40 give "date DESC LIMIT 20
            // OFFSET 40".
            if (LimitCount > 0) {
                sort = sort + " " + "LIMIT" + " " + LimitCount;
            }
            if (LimitOffset > 0) {
                sort = sort + " " + "OFFSET" + " " + LimitOffset;
            }

            Uri uri = android.provider.CallLog.Calls.CONTENT_URI;
            String[] projection = new String[]{};
            return context.getContentResolver().query(uri, projection, condition, null, sort);
        } catch (Exception e) {

            Log.e("getCallLogsCursorWithCo" + "ndition", e.toString());
        }
        return null;
    }

    /**
     * A snapshot of one call-log row; the number is stored after PhoneNumberCleaner.format, not as
     * it appears in the log.
     */
    public static class LastCallLog {
        public long mID;
        public String mNumber;
        public long mDuration;

        public LastCallLog(long ID, String number, long duration) {
            mID = ID;
            mNumber = PhoneNumberCleaner.format(number);
            mDuration = duration;
        }
    }


    /**
     * Comma-separated terms are each turned into a clause and joined with OR. For example, "ann,
     * bob" becomes "(clause for ann OR clause for bob)", with each chunk trimmed. An empty query
     * returns "", which getCallLogCursor uses to skip the number clause.
     */
    public static String searchFilter(String column_name, String base_query, int searchMode) {
        if (base_query.equals(""))
            return "";
        String query = "";

        if (base_query.contains(",")) {
            String[] chunks = base_query.split(",");
            for (String chunk : chunks) {
                query += (query.equals("") ? "" : " OR ") + searchFilterEx(column_name, chunk.trim(), searchMode);
            }
        }
        else {
            query = searchFilterEx(column_name, base_query.trim(), searchMode);
        }

        return query.equals("") ? "" : "(" + query + ")";
    }

    /**
     * searchMode is compared against string resource ids. Any value other than the start-with or
     * full-word modes falls through to a plain substring match.
     */
    public static String searchFilterEx(String column_name, String base_query, int searchMode) {
        // Quotes are doubled so the search text cannot break out of the SQL literal
        if (base_query != null)
            base_query = base_query.replace("'", "''");

        // Start-with mode matches text that begins at the start of the column or directly after a
        // space, newline, period or comma.
        if (searchMode == R.string.search_mode_start_with) {
            return "  (" + column_name + " LIKE '" + base_query + "%' " +
                    "OR " + column_name + " LIKE '% " + base_query + "%' " +
                    "OR " + column_name + " LIKE '%" + "\n" + base_query + "%'  " +
                    "OR " + column_name + " LIKE '%." + base_query + "%' " +
                    "OR " + column_name + " LIKE '%," + base_query + "%' " +
                    ") ";
        }
        else if (searchMode == R.string.search_mode_full_word) {
            // Full-word mode requires the term to begin at the start or after a period, space or
            // newline. It must also end at the end of the column or before a space, period or
            // newline. For example, "ann" matches "Ann Lee" but not "Anna" (LIKE case folding is
            // up to the database).
            return " (" + column_name + "='" + base_query + "' " +
                    " OR " + column_name + " LIKE '" + base_query + " %' " +
                    " OR " + column_name + " LIKE '" + base_query + ".%' " +
                    " OR " + column_name + " LIKE '" + base_query + "\n%' " +
                    " OR " + column_name + " LIKE '" + base_query + "' " +
                    " OR " + column_name + " LIKE '%." + base_query + " %' " +
                    " OR " + column_name + " LIKE '%." + base_query + ".%' " +
                    " OR " + column_name + " LIKE '%." + base_query + "\n%' " +
                    " OR " + column_name + " LIKE '%." + base_query + "' " +

                    " OR " + column_name + " LIKE '% " + base_query + " %' " +
                    " OR " + column_name + " LIKE '% " + base_query + ".%' " +
                    " OR " + column_name + " LIKE '% " + base_query + "\n%' " +
                    " OR " + column_name + " LIKE '% " + base_query + "' " +

                    " OR " + column_name + " LIKE '%" + "\n" + base_query + " %' " +
                    " OR " + column_name + " LIKE '%" + "\n" + base_query + ".%' " +
                    " OR " + column_name + " LIKE '%" + "\n" + base_query + "\n%' " +
                    " OR " + column_name + " LIKE '%" + "\n" + base_query + "' " +

                    ") ";
        }
        else {
            return " " + column_name + " LIKE '%" + base_query + "%' ";
        }
    }

    /**
     * Reads the newest call through an empty search. If the cached name is missing, the name is
     * looked up with ContactData.getName, and it becomes "no-name" when it equals the number. An
     * unknown WHAT, no rows or any exception leaves the result as "".
     */
    public static String getLastCalledInfo(Context context, int WHAT, int searchMode) {
        String Info = "";
        try (Cursor cursor = getCallLogCursor(context, "", searchMode)) {
            if (cursor != null)
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                    if (name == null) name = "";

                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

                    if (name.equals(""))
                        name = ContactData.getName(context, number);

                    long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    Date dt = new Date(date);

                    if (number.equals(name))
                        name = "no-name";

                    switch (WHAT) {
                        case WHAT_NAME:
                            Info = name;
                            break;
                        case WHAT_NUMBER:
                            Info = number;
                            break;
                        case WHAT_TIME:
                            Info = DateUtils.getLocalDateTime(dt);
                            break;
                    }
                }
        } catch (Exception e) {

            Log.e("getLastCallInfo", e.toString());
        } catch (Throwable ignored) {
            // errors are swallowed, the info gathered so far is returned
        }
        return Info;
    }
}
