/*
 * Stores phone modes as rows of the phone_modes table and decides which one silences the phone.
 * Each open method runs a query through openWith, which loads every row into recordsList and the
 * last row into record, so a later open call replaces what an earlier one loaded. Record.set works
 * out, from each row's time text, whether its daily auto window and its forced window are current
 * or upcoming. save and delete write the table and then end in setNextModeActive. That method
 * applies the first active mode or promotes the next due auto mode by copying its window into the
 * force fields. Static helpers combine these steps with the pause preferences, the alarm receiver,
 * the widget and the overlay service.
 */
package main.java.com.selvavia._new_ui.module_phonemodes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import main.java.com.a4e.overlay.phonemode.Phonemode_Service;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.widget.Widget_Quick_Access;

public class PhoneModes {
    /**
     * Prefix for log tags; each method appends its own name after a dot.
     */
    private final String TAG = getClass().toString();

    /**
     * Preference keys for a temporary pause; isPhoneModePaused reads them and resets all three
     * once the pause time has passed, and setPhoneMode resets them as well.
     */
    public static final String PHONEMODE_PAUSED = "PHONEMODE_PAUSED";
    public static final String PHONEMODE_PAUSED_TILL = "PHONEMODE_PAUSED_TILL";
    public static final String PHONEMODE_PAUSED_DISABLED = "PHONEMODE_PAUSED_DISABLED";

    /**
     * Placeholders that getReplacedMessage swaps for the caller name and a rounded local time.
     */
    public static final String VAR_NAME = "{name}";
    public static final String VAR_TIME = "{time}";

    /**
     * One row of phone_modes plus flags computed by set(Cursor); save() writes none of the
     * computed Date or boolean fields. Text flags use "T" and "F".
     */
    public static class Record {
        public int ID = 0;
        public String MODE_NAME = "";
        public int MODE_DURN = 0;
        public String MODE_DURN_TYPE = "M";

        public String BLOCK_OR_SILENT = "S";

        public String AUTO_SMS = "F";
        public String SMS_MESSAGE = "";
        public String SPEAK_CALLER = "F";
        public String JA_SILENCE_A = "F";
        public String JA_SILENCE_Q = "F";
        public String SC_SILENCE = "F";

        /**
         * Daily window as time-of-day text; set(Cursor) joins each value with today's date to
         * build AUTO_DATE_FROM and AUTO_DATE_TO.
         */
        public String AUTO_ACTIVATION = "F";
        public String AUTO_ACTIVATION_FROM = "";
        public String AUTO_ACTIVATION_TO = "";
        public int ALERT_BEFORE = 0;

        /**
         * Forced window: FORCE_FROM and FORCE_TO hold full date-time text and are the columns that
         * openActive, openFuture and openExpired filter on.
         */
        public String FORCE_ACTIVE = "F";
        public int FORCE_DURN = 0;
        public String FORCE_DURNTYPE = "M";
        public String FORCE_FROM = "";
        public String FORCE_TO = "";

        public int USAGE = 0;
        public String ALERT_SHOWN = "F";

        public Date AUTO_DATE_FROM = null;
        public Date AUTO_DATE_TO = null;

        /**
         * Set only by set(Cursor): _ACTIVE and _FUTURE describe the auto window, ACTIVE and FUTURE
         * the forced window, and FORCED marks a forced window that differs from the auto one.
         */
        public boolean _ACTIVE = false;
        public boolean _FUTURE = false;
        public boolean ACTIVE = false;
        public boolean FUTURE = false;
        public boolean FORCED = false;

        /**
         * Resets to blank-row defaults, except that ALERT_SHOWN becomes "T" rather than the
         * initialiser's "F"; returns this for chaining.
         */
        public Record clear() {
            ID = 0;
            MODE_NAME = "";
            MODE_DURN = 0;
            MODE_DURN_TYPE = "M";

            BLOCK_OR_SILENT = "S";

            AUTO_SMS = "F";
            SMS_MESSAGE = "";
            SPEAK_CALLER = "F";
            JA_SILENCE_A = "F";
            JA_SILENCE_Q = "F";
            SC_SILENCE = "F";

            AUTO_ACTIVATION = "F";
            AUTO_ACTIVATION_FROM = "";
            AUTO_ACTIVATION_TO = "";
            ALERT_BEFORE = 0;

            FORCE_ACTIVE = "F";
            FORCE_DURN = 0;
            FORCE_DURNTYPE = "M";
            FORCE_FROM = "";
            FORCE_TO = "";

            USAGE = 0;
            ALERT_SHOWN = "T";

            AUTO_DATE_FROM = null;
            AUTO_DATE_TO = null;

            _ACTIVE = false;
            _FUTURE = false;
            ACTIVE = false;
            FUTURE = false;
            FORCED = false;

            return this;
        }

        /**
         * Field-by-field copy; the two Date fields refer to the same objects as the source, so
         * changing one of those dates in place affects both records.
         */
        public static Record from(Record record) {
            Record copy = new Record();

            copy.ID = record.ID;
            copy.MODE_NAME = record.MODE_NAME;
            copy.MODE_DURN = record.MODE_DURN;
            copy.MODE_DURN_TYPE = record.MODE_DURN_TYPE;

            copy.BLOCK_OR_SILENT = record.BLOCK_OR_SILENT;

            copy.AUTO_SMS = record.AUTO_SMS;
            copy.SMS_MESSAGE = record.SMS_MESSAGE;
            copy.SPEAK_CALLER = record.SPEAK_CALLER;
            copy.JA_SILENCE_A = record.JA_SILENCE_A;
            copy.JA_SILENCE_Q = record.JA_SILENCE_Q;
            copy.SC_SILENCE = record.SC_SILENCE;

            copy.AUTO_ACTIVATION = record.AUTO_ACTIVATION;
            copy.AUTO_ACTIVATION_FROM = record.AUTO_ACTIVATION_FROM;
            copy.AUTO_ACTIVATION_TO = record.AUTO_ACTIVATION_TO;
            copy.ALERT_BEFORE = record.ALERT_BEFORE;

            copy.FORCE_ACTIVE = record.FORCE_ACTIVE;
            copy.FORCE_DURN = record.FORCE_DURN;
            copy.FORCE_DURNTYPE = record.FORCE_DURNTYPE;
            copy.FORCE_FROM = record.FORCE_FROM;
            copy.FORCE_TO = record.FORCE_TO;

            copy.USAGE = record.USAGE;
            copy.ALERT_SHOWN = record.ALERT_SHOWN;

            copy.AUTO_DATE_FROM = record.AUTO_DATE_FROM;
            copy.AUTO_DATE_TO = record.AUTO_DATE_TO;

            copy._ACTIVE = record._ACTIVE;
            copy._FUTURE = record._FUTURE;
            copy.ACTIVE = record.ACTIVE;
            copy.FUTURE = record.FUTURE;
            copy.FORCED = record.FORCED;

            return copy;
        }

        /**
         * Builds a fresh Record so each cursor row is kept on its own, as openWith does for
         * recordsList.
         */
        public static Record from(Cursor cursor) {
            Record record = new Record();
            record.set(cursor);
            return record;
        }

        /**
         * Reads columns by name, so the cursor needs the names from getSelectionSQL; the
         * JA_SILENCE column feeds JA_SILENCE_A. Derived fields are reset before being recomputed,
         * so a reused Record never keeps flags from an earlier row.
         */
        public void set(Cursor cursor) {
            ID = cursor.getInt(cursor.getColumnIndex("ID"));
            MODE_NAME = cursor.getString(cursor.getColumnIndex("MODE_NAME"));
            MODE_DURN = cursor.getInt(cursor.getColumnIndex("MODE_DURN"));
            MODE_DURN_TYPE = cursor.getString(cursor.getColumnIndex("MODE_DURN_TYPE"));

            BLOCK_OR_SILENT = cursor.getString(cursor.getColumnIndex("BLOCK_OR_SILENT"));

            AUTO_SMS = cursor.getString(cursor.getColumnIndex("AUTO_SMS"));
            SMS_MESSAGE = cursor.getString(cursor.getColumnIndex("SMS_MESSAGE"));
            SPEAK_CALLER = cursor.getString(cursor.getColumnIndex("SPEAK_CALLER"));
            JA_SILENCE_A = cursor.getString(cursor.getColumnIndex("JA_SILENCE"));
            JA_SILENCE_Q = cursor.getString(cursor.getColumnIndex("JA_SILENCE_Q"));
            SC_SILENCE = cursor.getString(cursor.getColumnIndex("SC_SILENCE"));

            AUTO_ACTIVATION = cursor.getString(cursor.getColumnIndex("AUTO_ACTIVATION"));
            AUTO_ACTIVATION_FROM = cursor.getString(cursor.getColumnIndex("AUTO_ACTIVATION_FROM"));
            AUTO_ACTIVATION_TO = cursor.getString(cursor.getColumnIndex("AUTO_ACTIVATION_TO"));
            ALERT_BEFORE = cursor.getInt(cursor.getColumnIndex("ALERT_BEFORE"));

            FORCE_ACTIVE = cursor.getString(cursor.getColumnIndex("FORCE_ACTIVE"));
            FORCE_DURN = cursor.getInt(cursor.getColumnIndex("FORCE_DURN"));
            FORCE_DURNTYPE = cursor.getString(cursor.getColumnIndex("FORCE_DURNTYPE"));
            FORCE_FROM = cursor.getString(cursor.getColumnIndex("FORCE_FROM"));
            FORCE_TO = cursor.getString(cursor.getColumnIndex("FORCE_TO"));

            USAGE = cursor.getInt(cursor.getColumnIndex("USAGE"));
            ALERT_SHOWN = cursor.getString(cursor.getColumnIndex("ALERT_SHOWN"));

            AUTO_DATE_FROM = null;
            AUTO_DATE_TO = null;
            _ACTIVE = false;
            _FUTURE = false;

            // Only auto modes get window dates; an exception while parsing leaves _ACTIVE and
            // _FUTURE false, because they are assigned last.
            try {
                if ("T".equals(AUTO_ACTIVATION)) {
                    Date now = DateUtils.getDateTime();
                    AUTO_DATE_FROM = DateUtils.getDateTime(DateUtils.getDateStr() + " " + AUTO_ACTIVATION_FROM);
                    AUTO_DATE_TO = DateUtils.getDateTime(DateUtils.getDateStr() + " " + AUTO_ACTIVATION_TO);
                    // A start later than the end means the window crosses midnight: with from
                    // 22:00 and to 06:00, the end is rebuilt on the date from
                    // DateUtils.addDateTime(AUTO_DATE_FROM, 1, "D").
                    if (AUTO_DATE_FROM.after(AUTO_DATE_TO)) {
                        AUTO_DATE_TO = DateUtils.getDateTime(DateUtils.getDateStr(
                                DateUtils.addDateTime(AUTO_DATE_FROM, 1, "D")
                        ) + " " + AUTO_ACTIVATION_TO);
                    }
                    // Once today's window has ended, both times are rebuilt on the date from
                    // DateUtils.getDateTime(1, "D"). For example, an 08:00 to 17:00 window checked
                    // at 18:00 moves there and, being ahead, sets _FUTURE.
                    if (now.after(AUTO_DATE_TO)) {
                        AUTO_DATE_FROM = DateUtils.getDateTime(DateUtils.getDateStr(
                                DateUtils.getDateTime(1, "D")
                        ) + " " + AUTO_ACTIVATION_FROM);
                        AUTO_DATE_TO = DateUtils.getDateTime(DateUtils.getDateStr(
                                DateUtils.getDateTime(1, "D")
                        ) + " " + AUTO_ACTIVATION_TO);
                        if (AUTO_DATE_FROM.after(AUTO_DATE_TO)) {
                            AUTO_DATE_TO = DateUtils.getDateTime(DateUtils.getDateStr(
                                    DateUtils.addDateTime(AUTO_DATE_FROM, 1, "D")
                            ) + " " + AUTO_ACTIVATION_TO);
                        }
                    }

                    // Both comparisons are strict, so at the exact start instant neither flag is
                    // set.
                    _ACTIVE = now.after(AUTO_DATE_FROM) && now.before(AUTO_DATE_TO);
                    _FUTURE = now.before(AUTO_DATE_FROM) && now.before(AUTO_DATE_TO);
                }
            } catch (Exception e) {
                // Do Nothing
            }

            try {
                // Forced flags come from the stored FORCE_FROM and FORCE_TO text; any exception
                // while parsing or comparing yields false.
                ACTIVE = ("T".equals(FORCE_ACTIVE)
                        && DateUtils.getDateTime().after(DateUtils.getDateTime(FORCE_FROM))
                        && DateUtils.getDateTime().before(DateUtils.getDateTime(FORCE_TO))
                );
            } catch (Exception e) {
                ACTIVE = false;
            }
            try {
                FUTURE = ("T".equals(FORCE_ACTIVE)
                        && DateUtils.getDateTime().before(DateUtils.getDateTime(FORCE_FROM))
                );
            } catch (Exception e) {
                FUTURE = false;
            }

            // FORCED starts true. For a mode that is both auto and forced, it turns false if the
            // forced start matches the auto start or the forced end matches the auto end, compared
            // to the minute. A window promoted by setNextModeActive matches on both ends and so is
            // not FORCED. If parsing throws, the value reached so far is kept.
            FORCED = true;
            if ("T".equals(AUTO_ACTIVATION) && "T".equals(FORCE_ACTIVE)) {
                try {
                    FORCED = !DateUtils.clearSec(DateUtils.getDateTime(FORCE_FROM)).equals(
                            DateUtils.clearSec(AUTO_DATE_FROM)
                    );
                    FORCED = FORCED && !DateUtils.clearSec(DateUtils.getDateTime(FORCE_TO)).equals(
                            DateUtils.clearSec(AUTO_DATE_TO)
                    );
                } catch (Exception e) {
                    // Do Nothing
                }
            }
            // A mode whose forced window is neither current nor upcoming is never FORCED.
            FORCED = FORCED && (ACTIVE || FUTURE);

        }

        /**
         * Builds a label of name, time remaining until FORCE_TO and the local end time. It reads
         * "Name, remaining, till text", or puts the details on an HTML small line when withHtml is
         * true.
         */
        public String toTimeStr(Context context, boolean withHtml) {
            Date toDate = DateUtils.getDateTime(FORCE_TO);
            return MODE_NAME + (withHtml ? "<br/><small>" : ", ")
                    + DateUtils.timeStr(Alarm_Receiver.getRemining(toDate), true).trim() + ", "
                    + Lang.getString(context, R.string.till, DateUtils.getLocalTime(toDate))
                    + (withHtml ? "</small>" : "");
        }
    }

    private Context context;
    private SQLiteDatabase Db;
    private String tableName;
    private String keyField;

    /**
     * Working row: each open call fills it with the last row read, and save(), delete() and
     * cancelMode() act on it. It stays the same object, so any reference to it sees later loads.
     */
    public final Record record = new Record();

    /**
     * Rows of the most recent query, each a separate Record; cleared at the start of every open
     * call.
     */
    public final ArrayList<Record> recordsList = new ArrayList<Record>();

    /**
     * A null Db is replaced by ActivityEx.createDb; if that fails, Db stays null and each later
     * database call fails inside its method's catch.
     */
    public PhoneModes(Context context, SQLiteDatabase Db) {

        if (null == Db) {
            try {
                Db = ActivityEx.createDb(context);
            } catch (Exception e) {
                // Do Nothing
            }
        }
        this.context = context;
        this.Db = Db;
        this.tableName = "phone_modes";
        this.keyField = "ID";
    }

    /**
     * Column names and order match Record.set; the trailing space lets callers append WHERE and
     * ORDER BY text directly.
     */
    private String getSelectionSQL() {
        return "SELECT ID,MODE_NAME,MODE_DURN,MODE_DURN_TYPE,BLOCK_OR_SILENT,"
                + "AUTO_SMS,SMS_MESSAGE,SPEAK_CALLER,JA_SILENCE,JA_SILENCE_Q,SC_SILENCE,"
                + "AUTO_ACTIVATION,AUTO_ACTIVATION_FROM,AUTO_ACTIVATION_TO,ALERT_BEFORE,"
                + "FORCE_ACTIVE,FORCE_DURN,FORCE_DURNTYPE,FORCE_FROM,FORCE_TO,"
                + "USAGE,ALERT_SHOWN"
                + " FROM " + tableName + " ";
    }

    /**
     * Returns true only when the query yields at least one row. Both record and recordsList are
     * cleared first, so after an empty result record holds defaults with ID 0 and the list is
     * empty; an exception mid-read keeps the rows read so far.
     */
    public boolean openWith(String sql) {
        Cursor cursor = null;
        try {
            int recordCount = 0;
            recordsList.clear();
            record.clear();

            cursor = Db.rawQuery(sql, null);

            if (cursor != null && cursor.getCount() > 0) {
                recordCount = cursor.getCount();
                while (cursor.moveToNext()) {
                    // record is overwritten on every row and ends with the last one, while the
                    // list gets its own Record per row.
                    record.set(cursor);
                    recordsList.add(Record.from(cursor));
                }
            }

            if (cursor != null) {
                cursor.close();
            }

            if (0 < recordCount) {
                return true;
            }
        } catch (Exception e) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e1) {
                    // Do Nothing
                }
            }
            Log.e(TAG + ".openWith", e.toString());
        }
        return false;
    }

    /**
     * GROUP BY ID keeps at most one row per ID; the id is an int, so only digits and a sign reach
     * the SQL text.
     */
    public boolean open(int id) {
        try {
            String whereSQL = " WHERE ID=" + String.valueOf(id) + " GROUP BY ID ";
            return openWith(getSelectionSQL() + whereSQL);
        } catch (Exception e) {
            Log.e(TAG + ".open", e.toString());
            return false;
        }
    }

    public boolean openAll() {
        try {
            String orderBySQL = " ORDER BY MODE_NAME";
            return openWith(getSelectionSQL() + orderBySQL);
        } catch (Exception e) {
            Log.e(TAG + ".openAll", e.toString());
            return false;
        }
    }

    public boolean openAuto() {
        return openAuto(true);
    }

    /**
     * With isAuto false, rows whose AUTO_ACTIVATION is anything but 'T', including NULL, are
     * selected. The OR stands alone in the WHERE clause, so adding another condition would need
     * parentheses around it.
     */
    public boolean openAuto(boolean isAuto) {
        try {
            String autoActivationSQL = " AUTO_ACTIVATION='T' ";
            if (!isAuto) {
                autoActivationSQL = " AUTO_ACTIVATION<>'T' OR AUTO_ACTIVATION IS NULL ";
            }
            String whereSQL = " WHERE " + autoActivationSQL;
            String orderBySQL = " ORDER BY MODE_NAME";
            return openWith(getSelectionSQL() + whereSQL + orderBySQL);
        } catch (Exception e) {
            Log.e(TAG + ".openAuto", e.toString());
            return false;
        }
    }

    /**
     * Compares the current date-time text with FORCE_FROM and FORCE_TO as strings, inclusive at
     * both ends. Stored values must use the same format as DateUtils.getDateTimeStr for text order
     * to match time order. Rows come earliest start first, and callers treat the first as the
     * active mode.
     */
    public boolean openActive() {
        try {
            String activeSQL = " WHERE '" + DateUtils.getDateTimeStr()
                    + "' BETWEEN FORCE_FROM AND FORCE_TO ";
            String orderBySQL = " ORDER BY FORCE_FROM,MODE_NAME";
            return openWith(getSelectionSQL() + activeSQL + orderBySQL);
        } catch (Exception e) {
            Log.e(TAG + ".openActive", e.toString());
            return false;
        }
    }

    /**
     * Rows whose forced start text is later than now, earliest first; setNextModeActive takes a
     * non-empty result as a reason to leave the schedule unchanged.
     */
    public boolean openFuture() {
        try {
            String futureSQL = " WHERE FORCE_FROM > '" + DateUtils.getDateTimeStr() + "' ";
            String orderBySQL = " ORDER BY FORCE_FROM,MODE_NAME";
            return openWith(getSelectionSQL() + futureSQL + orderBySQL);
        } catch (Exception e) {
            Log.e(TAG + ".openFuture", e.toString());
            return false;
        }
    }

    /**
     * Rows cleared by cancelMode store an empty FORCE_TO, which sorts before any non-empty text,
     * so they are selected here along with rows whose forced end has passed.
     */
    public boolean openExpired() {
        try {
            String expiredSQL = " WHERE FORCE_TO < '" + DateUtils.getDateTimeStr() + "' ";
            String orderBySQL = " ORDER BY FORCE_FROM,MODE_NAME";
            return openWith(getSelectionSQL() + expiredSQL + orderBySQL);
        } catch (Exception e) {
            Log.e(TAG + ".openExpired", e.toString());
            return false;
        }
    }

    /**
     * Matches the whole name, ignoring case; true only if some row has that name.
     */
    public boolean openByName(final String name) {
        try {
            // Quotes are doubled so the name stays a single SQL literal
            String nameSQL = " WHERE UPPER(MODE_NAME)='" + name.toUpperCase().replace("'", "''") + "' ";
            return openWith(getSelectionSQL() + nameSQL);
        } catch (Exception e) {
            Log.e(TAG + ".openByName", e.toString());
            return false;
        }
    }

    /**
     * Saves the working record; returns false when the resulting ID is zero or negative.
     */
    public boolean save() {
        return save(this.record) > 0;
    }

    /**
     * Updates the row when ID is positive; otherwise it inserts the row and stores the new key in
     * record.ID. SQLiteDatabase.insert returns -1 on failure, and that value then becomes the ID.
     * Returns the ID, or 0 after an exception.
     */
    public int save(Record record) {
        try {
            ContentValues cvs = new ContentValues();

            cvs.put("MODE_NAME", record.MODE_NAME);
            cvs.put("MODE_DURN", record.MODE_DURN);
            cvs.put("MODE_DURN_TYPE", record.MODE_DURN_TYPE);

            cvs.put("BLOCK_OR_SILENT", record.BLOCK_OR_SILENT);

            cvs.put("AUTO_SMS", record.AUTO_SMS);
            cvs.put("SMS_MESSAGE", record.SMS_MESSAGE);
            cvs.put("SPEAK_CALLER", record.SPEAK_CALLER);
            cvs.put("JA_SILENCE", record.JA_SILENCE_A);
            cvs.put("JA_SILENCE_Q", record.JA_SILENCE_Q);
            cvs.put("SC_SILENCE", record.SC_SILENCE);

            cvs.put("AUTO_ACTIVATION", record.AUTO_ACTIVATION);
            cvs.put("AUTO_ACTIVATION_FROM", record.AUTO_ACTIVATION_FROM);
            cvs.put("AUTO_ACTIVATION_TO", record.AUTO_ACTIVATION_TO);
            cvs.put("ALERT_BEFORE", record.ALERT_BEFORE);

            cvs.put("FORCE_ACTIVE", record.FORCE_ACTIVE);
            cvs.put("FORCE_DURN", record.FORCE_DURN);
            cvs.put("FORCE_DURNTYPE", record.FORCE_DURNTYPE);
            cvs.put("FORCE_FROM", record.FORCE_FROM);
            cvs.put("FORCE_TO", record.FORCE_TO);

            cvs.put("USAGE", record.USAGE);
            cvs.put("ALERT_SHOWN", record.ALERT_SHOWN);

            if (record.ID > 0) {
                Db.update(tableName, cvs, keyField + "=?", new String[]{String.valueOf(record.ID)});
            } else {
                record.ID = (int) Db.insert(tableName, keyField, cvs);
            }
            // Works out again which mode should run after every write. It runs open queries, so
            // this.record and recordsList no longer hold what they held before the save.
            setNextModeActive();
            return record.ID;

        } catch (Exception e) {
            Log.e(TAG + ".save", e.toString());
        }
        return 0;
    }

    /**
     * Points the working record at id without loading the row, then deletes by that ID.
     */
    public boolean delete(final int id, final boolean prompt, final Runnable callback) {
        record.ID = id;
        return delete(prompt, callback);
    }

    public boolean delete(final boolean prompt, final Runnable callback) {
        try {
            // With a prompt, the method returns true as soon as the dialog is shown. The row is
            // removed and callback run only when the user confirms, and declining does nothing.
            if (prompt) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.action_confirm)
                        .setMessage(Lang.getString(this.context, R.string.msg_delete_confirm))
                        .setPositiveButton(R.string.action_yes_yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (delete()) {
                                            if (callback != null) {
                                                callback.run();
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();
                return true;
            } else {
                // Without a prompt, the callback runs only after a successful delete.
                if (delete()) {
                    if (callback != null) {
                        callback.run();
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("delete", e.toString());
        }
        return false;
    }

    /**
     * Deletes the row with the working record's ID, then clears expired modes, which also chooses
     * the next mode to run.
     */
    public boolean delete() {
        try {
            Db.delete(this.tableName, keyField + "=?", new String[]{String.valueOf(this.record.ID)});
            this.cancelExpiredModes();
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".delete", e.toString());
        }
        return false;
    }

    /**
     * Turns the three silence flags into a mode string for Alarm_Receiver.setSilentMode. JA flags
     * without SC give "JA", or "JAQ" when JA_SILENCE_Q is set; SC alone gives "SC"; both kinds
     * give "BOTH" or "BOTHQ". With no flag set, nothing is called. The forced duration, its type
     * and the start are passed along.
     */
    public void setActiveSilentMode(Record record) {
        try {
            if ("T".equals(record.JA_SILENCE_A)
                    || "T".equals(record.JA_SILENCE_Q)
                    || "T".equals(record.SC_SILENCE)) {
                String mode;
                if (("T".equals(record.JA_SILENCE_A) || "T".equals(record.JA_SILENCE_Q))
                        && "T".equals(record.SC_SILENCE) == false) {
                    mode = "JA" + ("T".equals(record.JA_SILENCE_Q) ? "Q" : "");
                } else if (("T".equals(record.JA_SILENCE_A) || "T".equals(record.JA_SILENCE_Q)) == false
                        && "T".equals(record.SC_SILENCE)) {
                    mode = "SC";
                } else {
                    mode = "BOTH" + ("T".equals(record.JA_SILENCE_Q) ? "Q" : "");
                }

                Alarm_Receiver.setSilentMode(context, record.FORCE_DURN, record.FORCE_DURNTYPE,
                        record.FORCE_FROM, mode, false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses what should run now in three steps. An active forced mode gets its silent mode
     * applied; failing that, an upcoming forced mode leaves things unchanged; otherwise the auto
     * modes are examined. Each step is a new query, so recordsList reflects the last query run.
     */
    public void setNextModeActive() {
        try {
            if (openActive() && recordsList.size() > 0) {
                setActiveSilentMode(recordsList.get(0));
            } else if (openFuture() && recordsList.size() > 0) {
                // A future mode is already scheduled
            } else if (openAuto() && recordsList.size() > 0) {
                // Orders auto modes by the start of their next window, earliest first; the
                // comparator answers only 1 or -1.
                Collections.sort(recordsList, new Comparator<Record>() {
                    @Override
                    public int compare(Record record1, Record record2) {
                        return record1.AUTO_DATE_FROM.after(record2.AUTO_DATE_FROM) ? 1 : -1;
                    }
                });

                for (int i = 0; i < recordsList.size(); i++) {
                    // Skips modes that already have a current or upcoming forced window, and modes
                    // whose auto window is neither running nor upcoming. The first remaining mode
                    // is therefore the one whose window starts soonest.
                    if (recordsList.get(i).ACTIVE || recordsList.get(i).FUTURE
                            || (!recordsList.get(i)._ACTIVE && !recordsList.get(i)._FUTURE)) {
                        continue;
                    }
                    Record promoted = recordsList.get(i);

                    // Copies the auto window into the force fields so that the openActive and
                    // openFuture queries can find it; for example, a 22:00 to 06:00 window becomes
                    // FORCE_DURN 480 with type "M".
                    promoted.FORCE_ACTIVE = "T";
                    promoted.FORCE_DURN = (int) DateUtils.diffInMinutesAbs(
                            promoted.AUTO_DATE_FROM, promoted.AUTO_DATE_TO);
                    promoted.FORCE_DURNTYPE = "M";
                    promoted.FORCE_FROM = DateUtils.getDateTimeStr(promoted.AUTO_DATE_FROM);
                    promoted.FORCE_TO = DateUtils.getDateTimeStr(promoted.AUTO_DATE_TO);

                    promoted.USAGE++;
                    promoted.ALERT_SHOWN = "F";

                    // save calls setNextModeActive again, and that nested call repeats the
                    // selection with the promoted row now holding a forced window; this loop stops
                    // after one promotion.
                    save(promoted);

                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG + ".setNextModeActive", e.toString());
        }
    }

    /**
     * Resets the forced window of every row through cancelMode.
     */
    public void cancelAllModes() {
        try {
            if (openAll()) {
                for (int i = 0; i < recordsList.size(); i++) {
                    cancelMode(recordsList.get(i));
                }
            }
        } catch (Exception e) {
            Log.e(TAG + ".cancelAll", e.toString());
        }
    }

    /**
     * Clears the forced window of each row openExpired returns, then chooses the next mode even if
     * the query failed.
     */
    public void cancelExpiredModes() {
        try {
            if (openExpired()) {
                for (int i = 0; i < recordsList.size(); i++) {
                    cancelMode(recordsList.get(i));
                }
            }
        } catch (Exception e) {
            Log.e(TAG + ".cancelExpired", e.toString());
        }
        setNextModeActive();
    }

    /**
     * Acts on whatever row the working record last held.
     */
    public void cancelMode() {
        try {
            cancelMode(this.record);
        } catch (Exception e) {
            Log.e(TAG + ".cancel", e.toString());
        }
    }

    /**
     * Loads the row first so that cancelMode sees its silence flags and forced state; an unknown
     * id does nothing.
     */
    public void cancelMode(int id) {
        try {
            if (this.open(id)) {
                cancelMode(this.record);
            }
        } catch (Exception e) {
            Log.e(TAG + ".cancel", e.toString());
        }
    }

    /**
     * Clears the forced window and marks the alert shown in the table. The silent-mode check reads
     * the Record passed in, which still holds its values from before this update. The silent mode
     * is therefore cancelled only if that mode was forced and had a JA flag set.
     */
    public void cancelMode(Record record) {
        try {
            ContentValues cvs = new ContentValues();

            cvs.put("FORCE_ACTIVE", "F");
            cvs.put("FORCE_DURN", 0);
            cvs.put("FORCE_DURNTYPE", "M");
            cvs.put("FORCE_FROM", "");
            cvs.put("FORCE_TO", "");

            cvs.put("ALERT_SHOWN", "T");

            Db.update(this.tableName, cvs, keyField + "=?",
                    new String[]{String.valueOf(record.ID)});

            if (("T".equals(record.JA_SILENCE_A)
                    || "T".equals(record.JA_SILENCE_Q))
                    && "T".equals(record.FORCE_ACTIVE)) {
                Alarm_Receiver.cancelSilentMode(context, false, false);
            }

        } catch (Exception e) {
            Log.e(TAG + ".cancel", e.toString());
        }
    }

    /**
     * Marks the alert for id as shown without loading or changing anything else.
     */
    public void notifyAlert(int id) {
        try {
            ContentValues cvs = new ContentValues();

            cvs.put("ALERT_SHOWN", "T");

            Db.update(this.tableName, cvs, keyField + "=?",
                    new String[]{String.valueOf(id)});

        } catch (Exception e) {
            Log.e(TAG + ".cancel", e.toString());
        }
    }

    /**
     * A pause counts only while now is before the stored till time. With checkDisabled true, the
     * stored disabled flag must also equal disabledValue; for example, checkDisabled true,
     * disabledValue true and a stored false give false. Once the till time has passed, all three
     * preferences are reset and false is returned.
     */
    public static boolean isPhoneModePaused(Context context, boolean checkDisabled,
                                            boolean disabledValue) {
        try {
            boolean paused = Pref.init(context).getBoolean(PHONEMODE_PAUSED, false);
            boolean disabled = Pref.init(context).getBoolean(PHONEMODE_PAUSED_DISABLED, false);
            String tillStr = (paused ? Pref.init(context).getString(PHONEMODE_PAUSED_TILL, "") : "");

            if (paused) {
                Date now = DateUtils.getDateTime();
                if (now.before(DateUtils.getDateTime(tillStr))) {
                    return !checkDisabled || disabled == disabledValue;
                } else {
                    Pref.init(context).setBoolean(PHONEMODE_PAUSED, false)
                            .setBoolean(PHONEMODE_PAUSED_DISABLED, false)
                            .setString(PHONEMODE_PAUSED_TILL, "");
                }
            }
            return false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any unexpired pause makes this false, whatever the disabled flag. If a forced mode is
     * current, its silent mode is applied as a side effect. If none is, expired modes are cleared,
     * which may promote an auto mode for a later call.
     */
    public static boolean isPhoneModeActive(Context context) {
        try {
            if (PhoneModes.isPhoneModePaused(context, false, false)) {
                return false;
            }

            PhoneModes pm = new PhoneModes(context, ActivityEx.Db);

            if (pm.openActive()) {
                if (pm.recordsList.size() > 0) {
                    pm.setActiveSilentMode(pm.recordsList.get(0));
                    return true;
                }
            }
            pm.cancelExpiredModes();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the current forced mode with the earliest start, or null; unlike isPhoneModeActive,
     * it ignores the pause preferences and applies nothing.
     */
    public static Record getActiveMode(Context context) {
        try {
            PhoneModes pm = new PhoneModes(context, ActivityEx.Db);

            if (pm.openActive()) {
                if (pm.recordsList.size() > 0) {
                    return pm.recordsList.get(0);
                }
                pm.cancelExpiredModes();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when some forced mode starts later than now; otherwise expired modes are cleared before
     * returning false.
     */
    public static boolean isPhoneModeFuture(Context context) {
        try {
            PhoneModes pm = new PhoneModes(context, ActivityEx.Db);
            if (pm.openFuture()) {
                if (pm.recordsList.size() > 0) {
                    return true;
                }
            }
            pm.cancelExpiredModes();
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the upcoming forced mode with the earliest start, or null.
     */
    public static Record getFutureMode(Context context) {
        try {
            PhoneModes pm = new PhoneModes(context, ActivityEx.Db);
            if (pm.openFuture()) {
                if (pm.recordsList.size() > 0) {
                    return pm.recordsList.get(0);
                }
                pm.cancelExpiredModes();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Forces one mode to start today at modeTime for the given duration; for example, modeTime
     * 21:30 with 2 and "H" gives a window from 21:30 to the time DateUtils.addDateTime computes.
     * Every other forced window is cleared first, so only this mode stays forced. The duration is
     * also written to MODE_DURN, USAGE grows by one, and ALERT_SHOWN is reset so the alert can
     * show again.
     */
    public static void setPhoneMode(Context context, int modeId, int modeDurn, String modeDurnType,
                                    String modeTime, boolean onReceived) {
        try {
            // onReceived first cancels the silent mode and the currently active mode.
            if (onReceived) {
                PhoneModes.clearAllModes(context, ActivityEx.Db);
            }

            PhoneModes phoneModes = new PhoneModes(context, ActivityEx.Db);

            phoneModes.cancelAllModes();

            // If no row has modeId, record stays cleared with ID 0 and save() inserts it as a new
            // row.
            phoneModes.open(modeId);

            Date time = DateUtils.clearSec(DateUtils.getDateTime(
                    DateUtils.getDateStr() + " " + modeTime));

            phoneModes.record.MODE_DURN = modeDurn;
            phoneModes.record.MODE_DURN_TYPE = modeDurnType;

            phoneModes.record.USAGE++;

            phoneModes.record.FORCE_ACTIVE = "T";
            phoneModes.record.FORCE_DURN = modeDurn;
            phoneModes.record.FORCE_DURNTYPE = modeDurnType;

            phoneModes.record.FORCE_FROM = DateUtils.getDateTimeStr(time);
            phoneModes.record.FORCE_TO = DateUtils.getDateTimeStr(DateUtils.addDateTime(time,
                    modeDurn, modeDurnType));

            phoneModes.record.ALERT_SHOWN = "F";

            phoneModes.save();

        } catch (Exception e) {
            // DO Nothing
        }

        // Runs even when the steps above threw, so forcing a mode lifts a pause; the alarm, widget
        // and overlay are then refreshed from the new state.
        Pref.init(context).setBoolean(PHONEMODE_PAUSED, false)
                .setBoolean(PHONEMODE_PAUSED_DISABLED, false)
                .setString(PHONEMODE_PAUSED_TILL, "");

        Alarm_Receiver.setAlarmClock(context, "setPhoneMode", null);

        try {
            Widget_Quick_Access.updateForced(context);
        } catch (Exception e) {
            // Do Nothing
        }

        PhoneModes.checkForOverlayNotice(context);
    }

    /**
     * Refreshes the overlay service before clearing expired modes and updates the widget
     * afterwards; a failure in one step does not stop the next.
     */
    public static void cancelExpiredModes(Context context) {
        PhoneModes.checkForOverlayNotice(context);

        try {
            PhoneModes pm = new PhoneModes(context, ActivityEx.Db);
            pm.cancelExpiredModes();
        } catch (Exception e) {
            // Do Nothing
        }

        try {
            Widget_Quick_Access.updateForced(context);
        } catch (Exception e) {
            // Do Nothing
        }
    }

    /**
     * Builds a short label: "H" gives hr, "D" gives day and anything else gives min, so (2, "H")
     * gives "2hr" and (30, "M") gives "30min". A null durnType throws NullPointerException from
     * the string switch.
     */
    public static String getPhoneModeDurnStr(int durn, String durnType) {
        switch (durnType) {
            case "H":
                durnType = "hr";
                break;
            case "D":
                durnType = "day";
                break;
            default:
                durnType = "min";
                break;
        }
        return String.valueOf(durn) + durnType;
    }

    /**
     * Replaces every {name} and {time} occurrence, so "Busy, {name}" with the name "caller" gives
     * "Busy, caller". If a replacement throws, the text comes back with whatever was already
     * replaced.
     */
    public static String getReplacedMessage(Context context, String message, String mobileName,
                                            Date time) {
        try {
            message = message.replace(VAR_NAME, mobileName);
            message = message.replace(VAR_TIME, DateUtils.getNearRoundLocalTime(time));
        } catch (Exception e) {
            // Do Nothing
        }
        return message;
    }

    /**
     * True only when the current forced mode has JA_SILENCE_A set; JA_SILENCE_Q alone does not
     * count, and pauses are not consulted.
     */
    public static boolean isSilentModeWithPhoneMode(Context context) {
        try {
            Record record = PhoneModes.getActiveMode(context);
            if (null != record && TextUtils.equals("T", record.JA_SILENCE_A)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Cancels the silent mode unconditionally, then clears the forced window of the currently
     * active mode. The lookup uses ActivityEx.Db while the update goes through the given Db.
     */
    public static void clearAllModes(Context context, SQLiteDatabase Db) {
        Alarm_Receiver.cancelSilentMode(context, false, false);
        try {
            PhoneModes pm = new PhoneModes(context, Db);

            Record record = PhoneModes.getActiveMode(context);
            if (null != record) {
                pm.cancelMode(record.ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the overlay service only when a mode is active and can be loaded, and stops it
     * otherwise; isPhoneModeActive also applies that mode's silent mode or clears expired modes
     * along the way.
     */
    public static void checkForOverlayNotice(Context context) {
        try {
            if (!isPhoneModeActive(context)) {
                Phonemode_Service.stop(context);
            } else {
                Record record = getActiveMode(context);

                if (null == record) {
                    Phonemode_Service.stop(context);
                } else {
                    Phonemode_Service.startPhonemodeService(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
