/*
 * Reads and writes one kind of row in the scribble table, picked by a type code that defaults to
 * "S", where "D" rows sort by diary date. The constructor sets up a shared QueryMaker query that
 * joins category descriptions, attachments and reminders. The open, filter and search methods then
 * swap its WHERE clause and search text and run it. openScribble also loads the row's reminder and
 * attachments. saveScribble writes the row, then its reminder, attachments and sharing state in
 * that order. deleteScribble asks for confirmation, then removes audio files and the rows linked
 * to the scribble.
 */
package main.java.com.selvavia._new_ui.custom_classes.module_classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.DB.QueryMaker;
import com.johnnysapp.R;

import java.io.File;

import main.java.com.selvavia._new_ui.attachment_helper.Attachments;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Scribbles extends Table {
    public int LAST_SORT = 0;
    public Attachments attachments;
    public Reminder reminder;
    protected QueryMaker queryMaker;

    /**
     * Type code used in every type filter and as the TYPE key in the attachment and reminder
     * tables; openScribble overwrites it with the loaded row's type, with an empty type becoming
     * "S".
     */
    public String sScribbleType = "S";

    /**
     * The join text below is built once from the type passed in here, so it keeps that type even
     * if openScribble later changes sScribbleType.
     */
    public Scribbles(Context mContext, SQLiteDatabase Db, String scribbleType) {
        super(mContext, Db, "scribble", "ID");

        this.sScribbleType = scribbleType;

        this.attachments = new Attachments(this.mContext, this.Db);
        this.reminder = new Reminder(this.mContext, this.Db);
        // Matches the 'N' the query falls back to for RFRQ when a scribble has no reminder.
        reminder.repeatFrq = "N";

        this.queryMaker = new QueryMaker(mContext, Db);

        // GROUP BY S.ID turns the attachment join into one row per scribble, with COUNT(A.PID) as
        // ATTACHS; rows without a reminder get 'F' for REMINDER and REMINDED; the filterFields
        // text joins most columns plus attachment data so a search term can match any of them.
        queryMaker.select(
                "S.ID,S.TIME,IFNULL(S.LAST_TIME,'') LAST_TIME,S.MEMO,S.CATEGORY,C.DESCRIPTION,S.METADATA,'F' BMORE,COUNT(A.PID) ATTACHS,IFNULL(R.REMINDER,'F') REMINDER,IFNULL(S.LAST_VIEW,'') LAST_VIEW,S.SCRIBBLE_TYPE,S.DIARY_DATE,S.TITLE,IFNULL(R.REMINDED,'F') REMINDED,IFNULL(R.RFRQ,'N') RFRQ ")
                .from("scribble S ")
                .join("LEFT JOIN para C ON C.PCODE=S.CATEGORY AND C.PTYPE='CATG' " +
                        "LEFT JOIN data_attached A ON A.TYPE='" + sScribbleType + "' AND A.PID=S.ID " +
                        "LEFT JOIN reminders R ON R.TYPE='" + sScribbleType + "' AND R.PID=S.ID ")
                .where("WHERE ("+getTypeFilter("S.")+")")
                .orderBy(this.sScribbleType.equals("D") ? "DIARY_DATE":"IFNULL(LAST_TIME,TIME)", "DESC")
                .groupBy("S.ID")
                .filterFields("(IFNULL(S.TIME,'')||' '||IFNULL(S.LAST_TIME,'')||' '||IFNULL(S.MEMO,'')||' '||IFNULL(S.CATEGORY,'')||' '||" +
                        "IFNULL(C.DESCRIPTION,'')||' '||IFNULL(S.METADATA,'')||' '||IFNULL(S.LAST_VIEW,'')||' '||IFNULL(S.SCRIBBLE_TYPE,'')||' '||" +
                        "IFNULL(S.DIARY_DATE,'')||' '||IFNULL(S.TITLE,'')||' '||IFNULL(A.ATTACH_DATA,''))");

    }

    /**
     * Callers wrap the result in parentheses because of the ORs; for "S" with prefix "S." it gives
     * S.SCRIBBLE_TYPE='S' OR S.SCRIBBLE_TYPE='' OR S.SCRIBBLE_TYPE IS NULL, and for "D" only
     * S.SCRIBBLE_TYPE='D'.
     */
    private String getTypeFilter(String prefix) {
        return " "+prefix+"SCRIBBLE_TYPE='" + sScribbleType + "' "+
                (TextUtils.equals("S", sScribbleType) ? " OR " + prefix + "SCRIBBLE_TYPE='' OR "+prefix+"SCRIBBLE_TYPE IS NULL ":"");
    }

    /**
     * True only when SHEET_ID is the diary row with the latest DIARY_DATE; an empty table gives
     * false, and the check ignores sScribbleType.
     */
    public boolean isLastDiary(int SHEET_ID) {
        String sql = "SELECT ID FROM " + tableName + " WHERE SCRIBBLE_TYPE='D' ORDER BY DIARY_DATE DESC LIMIT 1";
        Cursor cDiary = this.Db.rawQuery(sql, null);
        try {
            if (cDiary != null) {
                if (cDiary.getCount() > 0 && cDiary.moveToFirst()) {
                    int ID = cDiary.getInt(cDiary.getColumnIndex("ID"));
                    return (ID == SHEET_ID);
                }
            }
        } finally {
            if (cDiary != null) {
                cDiary.close();
            }
        }
        return false;
    }

    /**
     * Clears the search text and replaces the shared WHERE with the ID alone, so a scribble of any
     * type opens; a later openSearch runs with this WHERE until filter or openAllEx resets it.
     */
    public boolean openScribble(int ID) {
        return this.openScribble(queryMaker.filter("").where("WHERE S.ID=" + ID).generateSearchSQL(0));
    }

    /**
     * cond is appended right after the type filter, so it must begin with its own connector, e.g.
     * "AND S.CATEGORY='X'".
     */
    public boolean openScribbleCnd(String cond) {
        return this.openScribble(queryMaker.filter("").where("WHERE ("+getTypeFilter("S.")+") " + cond).generateSearchSQL(0));
    }

    /**
     * ID and type are read back from the loaded row; when ATTACHS is 0 a fresh Attachments
     * replaces the old one, so a previously opened scribble's attachments are not carried over.
     */
    public boolean openScribble(String sql) {
        boolean result = this.open(sql);
        if (result) {
            this.ID = record().getAsInteger("ID");
            sScribbleType = record().getAsString("SCRIBBLE_TYPE");
            if (TextUtils.isEmpty(sScribbleType)) sScribbleType = "S";
            reminder.open(this.ID, sScribbleType);
            if (record().getAsInteger("ATTACHS") > 0)
                this.attachments.open(this.ID, sScribbleType);
            else
                this.attachments = new Attachments(this.mContext, this.Db);

            return true;
        }
        return false;
    }

    /**
     * Uses a plain SELECT *, so the record lacks the joined columns such as ATTACHS, and
     * openScribble's loading of reminder and attachments does not happen here.
     */
    public boolean openByType(String Category) {
        // quotes in the category code are doubled so they stay inside the SQL literal
        return this.open("SELECT * FROM " + tableName + " WHERE CATEGORY='" + String.valueOf(Category).replace("'", "''") + "' AND (" + getTypeFilter("") + ")  ORDER BY LAST_TIME DESC LIMIT 1");
    }

    /**
     * An empty cond becomes WHERE (type filter); otherwise cond must already start with WHERE and
     * gets AND (type filter). Nothing runs here; openSearch uses the stored settings.
     */
    public Scribbles filter(String input, String cond) {
        cond += (cond.equals("") ? " WHERE " : " AND ") + " ( " + getTypeFilter("S.") + ") ";
        queryMaker.filter(input).where(cond);
        return this;
    }


    /**
     * For type "S" rows in category TEMP are left out, and since NULL<>'TEMP' is not true in SQL,
     * rows with a NULL category are left out as well; any exception gives 0.
     */
    public int getRecordCount() {
        try {
            String sql = "SELECT ID FROM " + tableName + " WHERE ("+getTypeFilter("")+") ";
            sql += (sScribbleType.equals("S") ? " AND CATEGORY<>'TEMP' " : "");
            Cursor c = this.Db.rawQuery(sql, null);
            try {
                if (c != null) {
                    return c.getCount();
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        } catch (Exception e) {
            return 0;
        }
        return 0;
    }


    /**
     * Same cond rule as filter, but it clears the search text and runs the query at once.
     */
    public boolean openAllEx(String cond) {
        cond += (cond.equals("") ? " WHERE " : " AND ") + " (" + getTypeFilter("S.") + ") ";
        return this.openAll(queryMaker.filter("").where(cond).generateSearchSQL(0));
    }

    /**
     * Runs with whatever search text, WHERE and order were last set on queryMaker; CASE is passed
     * through to generateSearchSQL.
     */
    public boolean openSearch(int CASE) {
        return this.openAll(queryMaker.generateSearchSQL(CASE));
    }

    /**
     * runnable runs once on every path: after results, after the suggestion re-search, when no
     * suggestions exist, or after a failed open. bCalled stops the catch block from running it a
     * second time when runnable itself throws.
     */
    public void openSearchWithSuggestions(final int CASE, final Runnable runnable) {
        boolean bCalled = false;
        try {
            this.clearError();

            if (this.openSearch(CASE)) {
                if (this.recordList().size() > 0) {
                    this.sError = "";
                    bCalled = true;
                    runnable.run();
                } else {
                    // An empty result with suggestions available hands off to QueryMaker, whose
                    // callback re-runs the search and then notifies the caller.
                    if (queryMaker.suggestionsAvailable()) {
                        bCalled = true;
                        queryMaker.generateSearchWithSuggestions(new Runnable() {
                            public void run() {
                                if (!openSearch(CASE))
                                    sError = sError.equals("") ? "empty result" : sError;
                                runnable.run();//notify the caller
                            }
                        });
                    } else {
                        bCalled = true;
                        runnable.run();
                    }
                }
            } else {
                // Keeps an error already set by open and otherwise records "empty result".
                this.sError = this.sError.equals("") ? "empty result" : this.sError;
                bCalled = true;
                runnable.run();
            }
        } catch (Exception e) {
            this.sError = e.toString();
            Log.e("open", e.toString());
            if (!bCalled) runnable.run();
        }
    }

    public String getOrderBy() {
        return queryMaker.getOrderBy();
    }

    public String getOrder() {
        return queryMaker.getOrder();
    }

    public void orderBy(String field, String order) {
        queryMaker.orderBy(field, order);
    }

    public String[] popupOptionsS1() {
        return this.mContext.getResources().getStringArray(R.array.popup_options_scribble1);
    }

    public String[] popupOptionsS2() {
        return this.mContext.getResources().getStringArray(R.array.popup_options_scribble2);
    }

    public String[] popupOptionsD1() {
        return this.mContext.getResources().getStringArray(R.array.popup_options_diary1);
    }

    public String[] popupOptionsD2() {
        return this.mContext.getResources().getStringArray(R.array.popup_options_diary2);
    }

    public String[] sortOptionsS() {
        return this.mContext.getResources().getStringArray(R.array.sort_options_scribble);
    }

    public String[] sortOptionsD() {
        return this.mContext.getResources().getStringArray(R.array.sort_options_diary);
    }

    /**
     * Sort indexes mean different columns per type; e.g. sort 3 is IFNULL(LAST_VIEW,TIME) for
     * diaries but DESCRIPTION for scribbles, and unknown indexes fall back to
     * IFNULL(LAST_TIME,TIME). An empty direc keeps the current direction.
     */
    public void updateSort(int sort, String direc){
        String orderBy="IFNULL(LAST_VIEW,TIME)";
        if(sScribbleType.equals("D")) {
            switch (sort) {
                case 0: orderBy="DIARY_DATE"; break;
                case 1: orderBy="IFNULL(LAST_TIME,TIME)"; break;
                case 2: orderBy="TIME"; break;
                case 3: orderBy="IFNULL(LAST_VIEW,TIME)"; break;
                default: orderBy="IFNULL(LAST_TIME,TIME)";
            }
        }else{
            switch (sort) {
                case 0: orderBy="IFNULL(LAST_TIME,TIME)"; break;
                case 1: orderBy="TIME"; break;
                case 2: orderBy="IFNULL(LAST_VIEW,TIME)"; break;
                case 3: orderBy="DESCRIPTION"; break;
                case 4: orderBy="TITLE"; break;
                default: orderBy="IFNULL(LAST_TIME,TIME)";
            }
        }
        if(orderBy.equals("")) this.orderBy(getOrderBy(), direc.equals("") ? getOrder() : direc);
        else this.orderBy(orderBy, direc.equals("") ? getOrder() : direc);
    }

    public int saveOrUpdateScribble(int ID, ContentValues newrow) {
        return this.saveScribble(ID, newrow, false, null);
    }

    public int saveAndShareScribble(int ID, ContentValues newrow, final Runnable runnable) {
        return this.saveScribble(ID, newrow, true, runnable);
    }

    /**
     * Returns the row ID on every path, including failures, where sError is set only by the catch.
     * UPDATE_MODE is taken before an insert replaces ID, so attachments.save learns whether the
     * row already existed.
     */
    public int saveScribble(int ID, ContentValues newrow, final boolean share, final Runnable runnable) {
        boolean UPDATE_MODE = (ID > 0);

        try {
            this.clearError();

            // Stamps the current type on every save so the row matches this object's filters.
            newrow.put("SCRIBBLE_TYPE", this.sScribbleType);
            if (ID > 0) {
                newrow.put("LAST_TIME", DateUtils.getDateTimeStr());
                this.update(ID, newrow);
            } else {// new row
                newrow.put("TIME", DateUtils.getDateTimeStr());
                ID = this.insert(newrow);
            }
            // A false result from the reminder or attachment save returns early and skips the
            // later steps, including the sharing update.
            if(!reminder.save(ID, sScribbleType))
                return ID;

            if(!attachments.save(ID, sScribbleType, UPDATE_MODE)){
                return ID;
            }
            Table_SharedScribbles.updateScribbleIf(mContext, Db, ID, share, runnable);
        } catch (Exception e) {
            this.sError = e.toString();
            Log.e("saveOrUpdate", e.toString());
            return ID;
        }
        return ID;
    }

    /**
     * Nothing is deleted unless Yes is tapped; runnable runs only after the deletes on that path.
     */
    public void deleteScribble(final int ID, final Runnable runnable) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.action_confirm)
                .setMessage(R.string.msg_delete_confirm)
                .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Read before data_attached is cleared, because those rows hold the file
                        // names of recordings that sit in the audio directory.
                        Cursor cur = Db.rawQuery("SELECT ATTACH_ID, ATTACH_DATA FROM data_attached WHERE TYPE='" + sScribbleType
                                + "' AND PID =" + String.valueOf(ID), null);
                        try {
                            while (cur.moveToNext()) {
                                if (cur.getString(cur.getColumnIndex("ATTACH_ID")).contains("recording:")) {
                                    new File(DirHelper.DIR_AUDIOS + DirHelper.DIR_SEPARATOR + cur.getString(cur.getColumnIndex("ATTACH_DATA"))).delete();
                                }
                            }

                            // Removes the scribble and every row keyed to it in attachment,
                            // reminder, sheet, sheet-column and sharing tables; the attachment and
                            // reminder tables are matched by type as well as ID.
                            Db.delete("scribble", "ID=" + String.valueOf(ID), null);
                            Db.delete("data_attached", " TYPE='" + sScribbleType + "' AND PID=" + String.valueOf(ID), null);
                            Db.delete("reminders", " TYPE='" + sScribbleType + "' AND PID=" + String.valueOf(ID), null);
                            Db.delete("scribble_sheet", " SCRIBBLE_ID=" + String.valueOf(ID), null);
                            Db.delete("scribble_sheet_column", " SCRIBBLE_ID=" + String.valueOf(ID), null);

                            Db.delete("scribbles_shared", " SCRIBBLE_ID=" + String.valueOf(ID), null);
                            Db.delete("scribbles_shared_contacts", " SCRIBBLE_ID=" + String.valueOf(ID), null);

                            if (runnable != null) runnable.run();
                        } finally {
                            if (cur != null) {
                                cur.close();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.action_no_no, null)
                .setCancelable(true)
                .show();
    }

}
