/*
 * Adapts the scribble editor to diary pages through its hooks. loadRecord swaps a missing id for
 * today's page, and onRecordLoaded sets mDiaryDate from the record or today. pickDiaryDate and
 * validate both check the date with isDateFree, which relies on getDiaryByDate, and putTypeValues
 * writes mDiaryDate into the saved row. A refused unlock ends the activity in onActivityResult.
 */
package main.java.com.selvavia._new_ui.module_diary;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.johnnysapp.R;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.data_security.Activity_DataSecurity;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Editor of one diary page: a scribble of type "D" with its DIARY_DATE. There is one page per
 * date, so "ID" 0 opens today's page when it exists, and a date that already has another page is
 * refused. The diary lock is asked for before the page is used.
 */
public class Activity_Diary_Entry extends Activity_Scribble_Entry {

    /**
     * Holds the date shown on the label and saved as DIARY_DATE, in the form getDiaryByDate is
     * queried with. It is empty until onRecordLoaded runs.
     */
    private String mDiaryDate = "";

    @Override
    protected String getScribbleType() {
        // "D" is also the SCRIBBLE_TYPE that getDiaryByDate filters on, so the two must stay the
        // same.
        return "D";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Only the diary editor shows the date label and makes it tappable.
            tvDiaryDate.setVisibility(View.VISIBLE);
            tvDiaryDate.setOnClickListener(v -> pickDiaryDate());
            // The unlock request is answered in onActivityResult under REQ_UNLOCK, where any
            // result other than OK closes the editor.
            if (!Activity_DataSecurity.diaryUnlocked(context)) {
                Activity_DataSecurity.unlockedDiary(this, getIntent().getBooleanExtra("FORCE_VOICE", false));
            }
        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    @Override
    protected void loadRecord() {
        // An id of 0 or less takes today's page when one exists. Otherwise getDiaryByDate returns
        // 0 and the record stays new.
        if (RECORD_ID <= 0) RECORD_ID = getDiaryByDate(DateUtils.getDateStr());
        super.loadRecord();
    }

    @Override
    protected void onRecordLoaded() {
        // A stored page uses its DIARY_DATE, passed through localToDate. A new page, or a stored
        // page with an empty date, falls back to today.
        String date = RECORD_ID > 0 ? nvl(mScribbles.record().getAsString("DIARY_DATE")) : "";
        setDiaryDate(TextUtils.isEmpty(date) ? DateUtils.getDateStr() : DateUtils.localToDate(date));
    }

    private void setDiaryDate(String date) {
        mDiaryDate = date;
        Date d = DateUtils.getDate(date);
        // The label reads as the local date followed by the day name.
        tvDiaryDate.setText(DateUtils.getLocalDate(d) + " " + DateUtils.getDayName(d));
    }

    private void pickDiaryDate() {
        DateUtils.pickDate(null, DateUtils.getLocalDate(mDiaryDate), context, (previous, pickedLocal) -> {
            String date = DateUtils.localToDate(pickedLocal);
            // An empty pick or the current date again changes nothing and doesn't mark the page as
            // edited.
            if (TextUtils.isEmpty(date) || date.equals(mDiaryDate)) return;
            if (!isDateFree(date)) {
                MsgHelper.ToastIt(context, R.string.msg_diary_page_exists);
                return;
            }
            setDiaryDate(date);
            // Marks the page changed, so a date change alone counts as an edit.
            IsContentChanged = true;
        });
    }

    private boolean isDateFree(String date) {
        int id = getDiaryByDate(date);
        // A date is free when it has no page or its page is this one. For example, with RECORD_ID
        // 5, a date whose page is 5 is free, but one whose page is 3 is refused.
        return id == 0 || id == RECORD_ID;
    }

    @Override
    protected boolean validate() {
        // Checked again on save, so a page written for the date after it was picked still blocks
        // the save.
        if (!isDateFree(mDiaryDate)) {
            MsgHelper.ToastIt(context, R.string.msg_diary_page_exists);
            return false;
        }
        return true;
    }

    @Override
    protected void putTypeValues(ContentValues values) {
        // The date is the only diary-specific column added to the saved row.
        values.put("DIARY_DATE", mDiaryDate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused or cancelled unlock closes the page unread.
        if (requestCode == ActivityEx.REQ_UNLOCK) {
            if (resultCode != Activity.RESULT_OK) finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The id of the diary page written for the date (yyyy-MM-dd), or 0 when there is none.
     */
    public static int getDiaryByDate(String date) {
        Cursor c = null;
        try {
            // DATE() reduces the stored value to its day before comparing. If several pages share
            // a date, ORDER BY ID LIMIT 1 returns the lowest id.
            c = ActivityEx.Db.rawQuery("SELECT ID FROM scribble WHERE SCRIBBLE_TYPE='D' AND DATE(DIARY_DATE)=? ORDER BY ID LIMIT 1", new String[]{date});
            // No matching row returns 0. A failed query is logged and also returns 0, so callers
            // then treat the date as free.
            if (c != null && c.moveToFirst()) return c.getInt(0);
        } catch (Exception e) {
            Log.e("getDiaryByDate", e.toString());
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }
}
