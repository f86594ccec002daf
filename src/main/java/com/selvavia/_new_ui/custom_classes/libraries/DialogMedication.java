/*
 * Builds and shows a dialog in which the user records, for one medicine schedule entry, whether
 * each medicine was taken, missed or postponed, and at what dosage. The private constructor loads
 * the schedule row and reads its pattern and pid from it. It then inflates one row per medicine
 * through add(), pre-filling each row from an existing history record when one exists. The static
 * show() overloads construct the dialog and display it. On confirm, completeAction() walks the
 * rows, saves history only for rows the user touched, and passes a summary to the AfterDialog
 * callback; the shared database handler is closed when the dialog is dismissed.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_MedicineList;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.database.Table_MedicinesHistory;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;
import main.java.com.selvavia._new_ui.static_fx.EditFx;

public class DialogMedication {

    private Context mContext;
    private View mRootView;
    /**
     * mPatternID and mPID come from the schedule row; an mMedicineID above zero limits the dialog
     * to that one medicine, while zero lists every medicine of the pattern.
     */
    private int mPatternID = 0, mMedicineID, mScheduleId = 0, mPID = 0;
    private AfterDialog mAfterDialog;
    /**
     * Opened in the constructor and closed in the dismiss listener, so the reads in add() and the
     * writes in completeAction() happen while the dialog is open.
     */
    private DBHandler DB;
    /**
     * Schedule row whose medicine_no and medicine_on values are copied into every history record
     * saved on confirm.
     */
    Table_MedicineSchedules mSchedule;
    private LinearLayout llMedicines;
    private EditText edNotes;
    private AlertDialog mAlertDialog;

    /**
     * Receives true and a text summary after a successful confirm, or false and an empty string on
     * cancel or when saving throws.
     */
    public interface AfterDialog {
        void run(boolean completed, String completedDetails);
    }

    /**
     * All setup happens here, before show(). The schedule is read straight away, and the rows
     * added to llMedicines are the ones completeAction() later scans.
     */
    private DialogMedication(final Context context, final int medicineID, final int scheduleID, final AfterDialog afterDialog) {
        this.mContext = context;
        this.mAfterDialog = afterDialog;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mRootView = inflater.inflate(R.layout.ja_dialog_medication, null);
        DB = new DBHandler(this.mContext);
        mScheduleId = scheduleID;
        mMedicineID = medicineID;

        llMedicines = mRootView.findViewById(R.id.llMedicines);
        edNotes = mRootView.findViewById(R.id.edNotes); edNotes.setText("");
        // The schedule is loaded first because pattern_id, which selects the medicines and their
        // history, and pid are both read from it.
        mSchedule = Table_MedicineSchedules.get(DB, mScheduleId);
        mPatternID = mSchedule.getFieldInt("pattern_id");
        mPID = mSchedule.getFieldInt("pid");

        if (mMedicineID > 0) {
            // A single medicine was given: show only that one
            Table_MedicineList selectedMedicine = Table_MedicineList.get(DB, medicineID);
            add(selectedMedicine);
        } else {
            // With medicineID 0, as the four-argument show() passes, one row is added for each
            // medicine linked to the schedule's pattern.
            for (Table_MedicineList medicine : Table_MedicineList.getMedicinesFor(DB, "pattern_id", mPatternID)) {
                add(medicine);
            }
        }
    }


    /**
     * Shows the dialog for a single medicine of the schedule; a medicineID of zero or less behaves
     * like the other overload.
     */
    public static void show(final Context context, final String completeText, final int medicineID, final int scheduleId, final AfterDialog afterDialog) {
        DialogMedication dialog = new DialogMedication(context, medicineID, scheduleId, afterDialog);
        dialog.show(completeText);
    }
    public static void show(final Context context, final String completeText, final int scheduleId, final AfterDialog afterDialog) {
        DialogMedication dialog = new DialogMedication(context, 0, scheduleId, afterDialog);
        dialog.show(completeText);
    }

    /**
     * A null or empty completeText falls back to the localized complete-action title.
     */
    public void show(String completeText) {
        if (completeText == null) { completeText = ""; }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(completeText.equals("") ? Lang.getString(mContext, R.string.action_complete) : completeText);
        builder.setView(mRootView);
        builder.setIcon(R.drawable.__module_medicine_blue_72dp);
        // Confirm hides the keyboard, then saves through completeAction(), which itself calls the
        // callback, and only then dismisses.
        builder.setPositiveButton(R.string.action_confirm, (dialog, which) -> {
            EditFx.hideFocus(mContext, edNotes);
            completeAction();
            dialog.dismiss();
        });
        // Cancel reports false with empty details; the cancel listener below only hides the
        // keyboard and does not call the callback.
        builder.setNegativeButton(R.string.action_cancel, (dialog, which) -> {
            EditFx.hideFocus(mContext, edNotes);
            dialog.dismiss();
            if (mAfterDialog != null) { mAfterDialog.run(false, ""); }
        });
        builder.setOnCancelListener(dialog -> EditFx.hideFocus(mContext, edNotes));
        // Dismiss follows confirm, cancel and back alike, so the database is closed here once the
        // dialog is gone; a failure to close is only printed.
        builder.setOnDismissListener(dialog -> {
            EditFx.hideFocus(mContext, edNotes);
            try { DB.close(); } catch (Exception e) {
                e.printStackTrace();
            }
        });
        mAlertDialog = builder.create();
        mAlertDialog = builder.create();
        mAlertDialog.setOnShowListener(dialog -> EditFx.hideFocus(mContext, edNotes));

        // These flags let the dialog appear over the lock screen and wake the display, so it can
        // be answered while the device is locked.
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mAlertDialog.show();
    }


    /**
     * Inflates one medicine row and appends it to llMedicines. Child views are found by tag, and
     * the row's own tag is replaced by the medicine id so completeAction() can read it back. Any
     * exception is printed and the row is skipped.
     */
    public void add(Table_MedicineList medicineListItem) {
        try {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            LinearLayout mItemView = (LinearLayout) inflater.inflate(R.layout.__activity_medicine_item, null);

            final TextView tvDataChanged = (TextView) mItemView.findViewWithTag("tvDataChanged");
            final TextView tvHistoryID = (TextView) mItemView.findViewWithTag("tvHistoryID");
            final TextView tvMedicineName = (TextView) mItemView.findViewWithTag("tvMedicineName");
            final EditText edDosage = (EditText) mItemView.findViewWithTag("edDosage");
            final AppCompatRadioButton rbTaken = (AppCompatRadioButton) mItemView.findViewWithTag("rbTaken");
            final AppCompatRadioButton rbMissed = (AppCompatRadioButton) mItemView.findViewWithTag("rbMissed");
            final AppCompatRadioButton rbLater = (AppCompatRadioButton) mItemView.findViewWithTag("rbLater");

            if (medicineListItem != null) {
                tvDataChanged.setText(""); int medicineID = medicineListItem.getFieldInt("id");
                tvMedicineName.setText(medicineListItem.getField("medicine_name"));
                edDosage.setText(medicineListItem.getField("medicine_dosage"));
                // The id is stored as a string; completeAction() parses it back with
                // Integer.parseInt.
                mItemView.setTag("" + medicineID);

                rbTaken.setChecked(false); rbMissed.setChecked(false); rbLater.setChecked(false);
                // An earlier history record for the same pattern, medicine and schedule overrides
                // the default dosage and restores the chosen status. Its id is kept in tvHistoryID
                // so a later save updates that record instead of creating a new one.
                Table_MedicinesHistory itemHistory = Table_MedicinesHistory.getHistory(
                        DB.getReadableDatabase(), mPatternID, medicineID, mScheduleId);
                if (itemHistory != null) {
                    tvHistoryID.setText(itemHistory.getField("id"));
                    edDosage.setText(itemHistory.getField("medicine_dosage"));
                    int status = itemHistory.getFieldInt("medicine_status");
                    // Status codes map to the buttons as 3 taken, 2 missed and 1 later; 0 or any
                    // other value leaves all three unchecked.
                    switch (status) {
                        case 3: rbTaken.setChecked(true);break;
                        case 2: rbMissed.setChecked(true);break;
                        case 1: rbLater.setChecked(true);break;
                        case 0: break; //default
                    }
                }
            } else {
                // A null item gives a blank row with dosage 1, taken checked and tag 0, so saving
                // it would record medicine id 0.
                tvDataChanged.setText(""); tvMedicineName.setText("");
                edDosage.setText("1");
                mItemView.setTag("0");
                rbTaken.setChecked(true);
            }

            // Set tvDataChanged to changed (will help us to determine later which items to update in database)
            View.OnClickListener logListener = v -> { tvDataChanged.setText("changed"); };
            // Clicks mark the row as changed; rows that are never touched are skipped on confirm.
            rbTaken.setOnClickListener(logListener);
            rbMissed.setOnClickListener(logListener);
            rbLater.setOnClickListener(logListener);
            // The watcher is attached only after the dosage has been pre-filled, so the setText
            // calls above do not mark the row changed, but any later keystroke does.
            edDosage.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable s) { tvDataChanged.setText("changed"); }
            });

            llMedicines.addView(mItemView);
        } catch (Exception swallowed) { swallowed.printStackTrace(); }
    }


    /**
     * Saves one history record per changed row and builds the summary for the callback; nothing is
     * saved when no callback was supplied. An exception aborts the loop, is logged and reports
     * false, but rows saved before it stay saved.
     */
    private void completeAction() {
        try {
            if (mAfterDialog != null) {
                StringBuilder completedText = new StringBuilder();
                // HERE WE UPDATE MEDICINE HISTORY //
                final int countMedicines = llMedicines.getChildCount();
                for (int i = 0; i < countMedicines; i++) {
                    View selectedMedicine = llMedicines.getChildAt(i);
                    final TextView tvDataChanged = (TextView) selectedMedicine.findViewWithTag("tvDataChanged");
                    final TextView tvHistoryID = (TextView) selectedMedicine.findViewWithTag("tvHistoryID");
                    final TextView tvMedicineName = (TextView) selectedMedicine.findViewWithTag("tvMedicineName");
                    final EditText edDosage = (EditText) selectedMedicine.findViewWithTag("edDosage");
                    final AppCompatRadioButton rbTaken = (AppCompatRadioButton) selectedMedicine.findViewWithTag("rbTaken");
                    final AppCompatRadioButton rbMissed = (AppCompatRadioButton) selectedMedicine.findViewWithTag("rbMissed");
                    final AppCompatRadioButton rbLater = (AppCompatRadioButton) selectedMedicine.findViewWithTag("rbLater");

                    // Only rows with a non-empty marker are written, so an untouched pre-filled
                    // row leaves its existing history as it was.
                    if (!tvDataChanged.getText().toString().isEmpty()) {
                        int medicineID = Integer.parseInt(  selectedMedicine.getTag().toString()  );
                        // A row restored from history holds an id here, for example 42, and record
                        // 42 is updated. If the id is not positive or no record loads, a new one
                        // is created with the schedule's pid, pattern, medicine and schedule ids.
                        int historyID = Integer.parseInt(  tvHistoryID.getText().toString()  );

                        Table_MedicinesHistory curHistory = null;

                        if (historyID > 0) {
                            curHistory = Table_MedicinesHistory.get(DB, historyID);
                        }
                        if (curHistory == null) {
                            curHistory = new Table_MedicinesHistory();
                            curHistory.setFieldInt("pid", mPID);
                            curHistory.setFieldInt("pattern_id", mPatternID);
                            curHistory.setFieldInt("medicine_id", medicineID);
                            curHistory.setFieldInt("schedule_id", mScheduleId);
                        }
                        // These fields are set on new and existing records alike, so they follow
                        // the current schedule and the dosage typed in the row.
                        curHistory.setFieldInt("medicine_no", mSchedule.getFieldInt("medicine_no"));
                        curHistory.setField("medicine_dosage", edDosage.getText().toString());
                        curHistory.setField("medicine_on", mSchedule.getField("medicine_on") );

                        // The buttons are tested in the order taken, missed, later, so the first
                        // checked one wins; if none is checked, 0 is stored.
                        if (rbTaken.isChecked()) {  // 3
                            curHistory.setFieldInt("medicine_status", 3);
                        } else if (rbMissed.isChecked()) { // 2
                            curHistory.setFieldInt("medicine_status", 2);
                        } else if (rbLater.isChecked()) { // 1
                            curHistory.setFieldInt("medicine_status", 1);
                        } else {
                            curHistory.setFieldInt("medicine_status", 0);
                        }
                        // Each save stamps the current date and time as the moment the status was
                        // recorded.
                        curHistory.setField("medicine_status_on", DateUtils.getDateTimeStr());
                        curHistory.save(DB);

                        // Each saved row adds a line such as "Name - 2" to the summary.
                        completedText.append(tvMedicineName.getText().toString());
                        completedText.append(" - ");
                        completedText.append(edDosage.getText().toString());
                        completedText.append("\n");

                        // Update the medicine list's completed state
                        Table_MedicineList.updateCompletedIf(DB, medicineID);

                        // Update the shared medication data for this patient
                        Table_SharedMedications
                                .updateMedicationIf(DB.mContext, DB.getWritableDatabase(), mPID, false, true, false, null);
                    }
                }
                // Summary lines are followed by an empty line and then the notes, for example "A -
                // 1\nB - 2\n\nnotes". With no changed rows, only a newline and the notes remain.
                mAfterDialog.run(true, completedText.toString() + "\n" + edNotes.getText().toString());
            }
        } catch (Exception e) {
            // Only the exception text is logged, without a stack trace, before the callback is
            // told the save did not complete.
            Log.e("completeAction", e.toString());
            if (mAfterDialog != null) {  mAfterDialog.run(false, ""); }
        }
    }

}
