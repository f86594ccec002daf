/*
 * Reads the Android SMS content provider and turns its rows into cursors, ContentValues lists,
 * counts or single text fields. Every query goes through getMessagesCursorWithCondition, which
 * checks CallLogSMSPermissions.ignoreSettings, adds an optional LIMIT and OFFSET to the sort order
 * and passes a raw selection string to the ContentResolver. Text searches build that selection
 * from Phone_CallLogSearch.searchFilter over the body and address columns; the date, unread and id
 * helpers build it by string concatenation. Methods that open a cursor themselves close it in a
 * finally block, while the public cursor-returning methods leave closing to the caller. The static
 * AbortSearch flag lets other code stop getAllMessages between rows.
 */
package main.java.com.selvavia._new_ui.module_phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

public class Phone_SMSSearch {

    /**
     * Read once per row by getAllMessages. Once it is true, that loop returns null, and it stays
     * true until some caller resets it.
     */
    public static boolean AbortSearch = false;

    //region SEARCH Messages
    public static int searchAllMessages(Context context, String search, int way) {
        // Returns the number of matching rows. It is 0 when the cursor is null or empty or the
        // query throws, and a failure while closing also resets it to 0.
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = getMessagesCursorWithSearch(context, search, way);
            if (cursor != null && cursor.getCount() > 0) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            Log.e("searchMessages", e.toString());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("searchMessages", e.toString());
                count = 0;
            }
        }
        return count;
    }

    // Returns null when the search is aborted or fails
    public static ArrayList<ContentValues> getAllMessages(Context context, String search, int limit, int offset, int way, Runnable onEachGet) {
        ArrayList<ContentValues> contentValuesArrayList = null;
        Cursor cursor = null;
        try {
            contentValuesArrayList = new ArrayList<>();
            cursor = getMessagesCursorWithSearch(context, search, limit, offset, way);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The abort check runs before the callback and the copy, so no further row is
                    // reported or added, and the partial list is discarded.
                    if (AbortSearch)
                        return null;
                    if (onEachGet != null) {
                        // Runs once per row on the calling thread, before that row is copied.
                        onEachGet.run();
                    }
                    contentValuesArrayList.add(Http.cursorToContentValues(cursor));
                }
            }
        } catch (Exception e) {
            Log.e("getMessages", e.toString());
            // Null marks failure, so callers can tell it apart from the empty list returned when
            // nothing matches.
            contentValuesArrayList = null;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("getMessages", e.toString());
                contentValuesArrayList = null;
            }
        }
        return contentValuesArrayList;
    }

    public static Cursor getMessagesCursorWithSearch(Context context, String search, int way) {
        // A limit and offset of 0 add no LIMIT or OFFSET clause, so this cursor covers every
        // matching row.
        return getMessagesCursorWithSearch(context, search, 0, 0, way);
    }

    public static Cursor getMessagesCursorWithSearch(Context context, String search, int limit, int offset, int way) {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Phone_CallLogSearch.searchFilter("body", search, way));
            // The address clause is joined with OR only when the body clause is non-empty. For
            // example, body filter B and address filter A give "B OR A".
            stringBuilder.append(!stringBuilder.toString().equals("") ? " OR " + Phone_CallLogSearch.searchFilter("address", search, way) : "");
            return getMessagesCursorWithCondition(context, stringBuilder.toString(), limit, offset);
        } catch (Exception e) {
            Log.e("getMessagesCursor", e.toString());
        }
        return null;
    }
    //endregion

    //region GET ALL Messages
    public static ArrayList<ContentValues> getMessagesFromDate(Context context, Date fromDate, boolean isSent) {
        return getMessagesFromDate(context, fromDate, 0, isSent);
    }

    public static ArrayList<ContentValues> getMessagesFromDate(Context context, Date fromDate, int limit, boolean isSent) {
        ArrayList<ContentValues> contentValuesArrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String filter = "";
            // fromDate is compared in epoch milliseconds. A null fromDate adds no date condition.
            filter += fromDate == null ? "" : "date>='" + fromDate.getTime() + "' ";
            // When isSent is true, a type condition for MESSAGE_TYPE_INBOX is added, prefixed with
            // AND only if a date clause came first. With a null fromDate and isSent false, the
            // filter stays empty and every row is read.
            filter += !isSent ? "" : ((!filter.isEmpty() ? " AND " : "") + "type" + "='" + Telephony.Sms.MESSAGE_TYPE_INBOX + "'");
            cursor = getMessagesCursorWithCondition(context, filter);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // The cap is applied while reading rather than in SQL. With limit 3, the
                    // fourth row reaches the else branch and ends the loop.
                    if (limit <= 0 || contentValuesArrayList.size() < limit)
                        contentValuesArrayList.add(Http.cursorToContentValues(cursor));
                    else break;
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so callers get the rows copied before the failure and never
            // null.
            Log.e("getMessagesFrom", e.toString());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("getMessagesFrom", e.toString());
            }
        }
        return contentValuesArrayList;
    }
    //endregion

    //region GET Unread Messages
    public static ArrayList<ContentValues> getMessagesUnreadMessages(Context context) {
        ArrayList<ContentValues> contentValuesArrayList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getMessagesCursorUnreadMessages(context);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    contentValuesArrayList.add(Http.cursorToContentValues(cursor));
                }
            }
        } catch (Exception e) {
            Log.e("getMessagesFrom", e.toString());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e("getMessagesFrom", e.toString());
            }
        }
        return contentValuesArrayList;
    }

    public static Cursor getMessagesCursorUnreadMessages(Context context) {
        String filter = "";
        // The value stored under UNREAD_MESSAGES_LAST_SEEN is placed into the filter as raw text.
        // When nothing is stored, the time of DateUtils.getDate() is used instead.
        String lastSeen = Pref.init(context).getString("UNREAD_MESSAGES_LAST_SEEN", "");
        filter += "date>='" + (TextUtils.isEmpty(lastSeen) ? DateUtils.getDate().getTime() : lastSeen) + "' ";
        filter += " AND type='" + Telephony.Sms.MESSAGE_TYPE_INBOX + "' ";
        // Keeps only inbox rows at or after that time whose read flag is 0.
        filter += " AND read=0 ";
        return getMessagesCursorWithCondition(context, filter);
    }
    //endregion

    //region GET Message
    public static Cursor getAMessageCursor(Context context, int id) {
        // The returned cursor is open and must be closed by the caller. It is null when the
        // permission check fails or the query throws.
        String filter = "_id" + "='" + id + "'";
        return getMessagesCursorWithCondition(context, filter);
    }

    private static Cursor getMessagesCursorWithCondition(Context context, String filter) {
        return getMessagesCursorWithCondition(context, filter, 0, 0);
    }

    private static Cursor getMessagesCursorWithCondition(Context context, String filter, int limit, int offset) {
        Cursor cursor = null;
        try {
            // Returns null without querying when ignoreSettings is false, so every caller must
            // handle a null cursor.
            if (!CallLogSMSPermissions.ignoreSettings(context))
                return null;
            Uri uri = Telephony.Sms.CONTENT_URI;
            String sortOrder = Telephony.Sms.DEFAULT_SORT_ORDER;
            if (limit > 0) {
                // LIMIT and OFFSET ride on the sort order string. For example, limit 20 and offset
                // 40 give the default order followed by " LIMIT 20 OFFSET 40".
                sortOrder += " LIMIT " + limit;
            }
            if (offset > 0) {
                sortOrder += " OFFSET " + offset;
            }
            String[] projection = {};
            String selection = filter;
            String[] selectionArgs = null;
            cursor = context.getContentResolver().query(uri,
                    projection,
                    selection, selectionArgs,
                    sortOrder);
        } catch (Exception e) {
            Log.e("getMessagesCursorWithCondition", e.toString());
        }
        // Null on any exception; otherwise the open cursor belongs to the caller.
        return cursor;
    }
    //endregion

    //region GET Details Message
    public static final int WHAT_NAME = 1, WHAT_NUMBER = 2, WHAT_TIME = 3, WHAT_MESSAGE = 4;

    /**
     * what picks the field to return using the WHAT_ constants, and any other value leaves the
     * result empty. An empty search string is passed to the text search, and only the first row is
     * read.
     */
    public static String getLastMessage(Context context, int what, int way) {
        String function = "getLastMessage", info = "";
        Cursor cursor = null;
        try {
            cursor = getMessagesCursorWithSearch(context, "", way);
            if (cursor != null && cursor.getCount() > 0) {
                // Rows follow Telephony.Sms.DEFAULT_SORT_ORDER, which is date descending, so the
                // first row is the newest matching message.
                if (cursor.moveToFirst()) {
                    String number = cursor.getString(cursor.getColumnIndex(Telephony.Sms.ADDRESS));
                    if (number == null) {
                        // A null address becomes empty text, so the contact lookup and the
                        // comparison below get a non-null string.
                        number = "";
                    }
                    String name = ContactData.getName(context, number);
                    String body = cursor.getString(cursor.getColumnIndex(Telephony.Sms.BODY));
                    long date = cursor.getLong(cursor.getColumnIndex(Telephony.Sms.DATE));
                    Date messageDate = new Date(date);

                    // When the looked-up name equals the number (ignoring case), no contact name
                    // is taken to exist and "no-name" is reported.
                    String eachName = number.equalsIgnoreCase(name) ? "no-name" : name;
                    switch (what) {
                        case WHAT_NAME:
                            info = eachName;
                            break;
                        case WHAT_NUMBER:
                            info = number;
                            break;
                        case WHAT_TIME:
                            info = DateUtils.getLocalDateTime(messageDate);
                            break;
                        case WHAT_MESSAGE:
                            info = body;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(function, "" + e.toString());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                Log.e(function, "" + e.toString());
            }
        }
        // Empty on any error, on an empty cursor or for an unmatched what value.
        return info;
    }

    //endregion
}
