/*
 * Shows one medicine's details and the dose schedule of its pattern, and lets the user record what
 * happened at each dose. onCreate reads the medicine ID from the intent and calls drawScheduleList
 * before prepareData, because the first creates the two lists and the adapter that the second
 * clears, fills and refreshes. prepareData loads the medicine, its pattern, the pattern's
 * schedules and one history row per schedule, then writes three text summaries. Tapping a dose
 * opens a dialog; on success the reminder is either marked completed or logged, and the data is
 * reloaded. The edit menu opens the entry screen, and a refreshing result from it reloads this
 * screen too.
 */
package main.java.com.selvavia._new_ui.module_medication;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogMedication;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_MedicineList;
import main.java.com.selvavia._new_ui.database.Table_MedicinePattern;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.database.Table_MedicinesHistory;

/**
 * The medicine shown is fixed by ID for the life of the screen; each reload re-reads it from the
 * database.
 */
public class Activity_MedicineView extends ActivityEx {

    private TextView tvMedicineInfo, tvCycleInfo, tvScheduleInfo;
    private FastScrollRecyclerView rvSchedule;
    private RecyclerListAdapter<Table_MedicineSchedules> raSchedule;

    /**
     * Parallel lists: the history at index i belongs to the schedule at index i, and a null
     * history means nothing has been recorded for that dose yet.
     */
    private ArrayList<Table_MedicineSchedules> alSchedule;
    private ArrayList<Table_MedicinesHistory> alScheduleHistory;
    private Table_MedicineList mMedicine;
    private Table_MedicinePattern mMedicinePattern;
    private DBHandler DB;
    /**
     * Zero means no medicine was passed; prepareData then loads nothing and closes the screen.
     */
    private int ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__activity_medicine_view);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {

            DB = new DBHandler(this);

            tvMedicineInfo = findViewById(R.id.tvMedicineInfo);
            tvCycleInfo = findViewById(R.id.tvCycleInfo);
            tvScheduleInfo = findViewById(R.id.tvScheduleInfo);

            rvSchedule = findViewById(R.id.rvSchedule);

            ID = getIntent().getIntExtra("ID", 0);

            // Must come before prepareData, which clears alSchedule and alScheduleHistory and
            // calls notifyDataSetChanged on raSchedule, all of which are created here.
            drawScheduleList();

            prepareData();

        } catch (Exception e) {
            Log.e("onCreate", e.toString());
        }
    }

    private void prepareData() {
        try {

            StringBuilder sb = new StringBuilder();

            if (ID > 0) {

                mMedicine = Table_MedicineList.get(DB, ID);
                int patternId = mMedicine.getFieldInt("pattern_id");
                mMedicinePattern = Table_MedicinePattern.get(DB, patternId);

                // Clearing both lists first makes a reload replace the rows instead of appending
                // to them, which keeps them the same length.
                alSchedule.clear();
                alScheduleHistory.clear();

                ArrayList<Table_MedicineSchedules> schedules = Table_MedicineSchedules.getList(DB, patternId);

                if (schedules != null && schedules.size() > 0) {
                    for (Table_MedicineSchedules schedule : schedules) {
                        // Each schedule adds exactly one history entry, null or not, so indexes in
                        // both lists stay aligned for onBindView.
                        alScheduleHistory.add(Table_MedicinesHistory.getHistory(DB,
                                patternId,
                                ID,
                                schedule.getFieldInt("id")));
                        alSchedule.add(schedule);
                    }
                }
            }

            // Reached when ID is not positive or no pattern was found for it; the screen closes
            // instead of showing empty text.
            if (mMedicinePattern == null) {
                finish();
                return;
            }

            // Built as HTML because the whole text goes through Html.fromHtml, so line breaks use
            // <br/> and the name is enlarged with <big>.
            String name = "<big>♦ " + mMedicine.getField("medicine_name") + "</big>";
            String dosage = mMedicine.getField("medicine_dosage");
            double stock = mMedicine.getFieldDouble("medicine_stock");
            double need = mMedicine.getFieldDouble("medicine_stock_needed");

            sb.append(name).
                    append(TextUtils.isEmpty(dosage) ? "" :
                            "<br/>" + Lang.getString(context, R.string.dosage) + ": " + dosage);

            // Stock 5 and needed 10 give the stock label with 5.0, then the required label with
            // 10.0. Stock 10 and needed 10 give the stock part only. Stock 0 and needed 4 take the
            // else branch and show only the required label with 4.0. Both at zero add nothing.
            if (stock > 0) {
                sb.append("<br/>" + Lang.getString(context, R.string.stock) + ": " + stock)
                        .append(stock == need ? "" :
                                ", " + Lang.getString(context, R.string.required_stock) + ": " + need);
            } else {
                sb.append(need > 0 ?
                        "<br/>" + Lang.getString(context, R.string.required_stock) + ": " + need : "");
            }

            tvMedicineInfo.setText(Html.fromHtml(sb.toString()));

            int cycle = mMedicinePattern.getFieldInt("cycle_count");
            int cycleType = mMedicinePattern.getFieldInt("cycle_type");
            sb = new StringBuilder();
            // Cycle type 2 counts doses per day, so a cycle of 3 gives 3 and the plural per-day
            // label. Any other type shows an interval whose unit comes from cycle_interval; a
            // value other than M or H leaves the unit empty.
            if (cycleType == 2)
                sb.append(cycle + " " + Lang.getString(context, cycle > 1 ? R.string.times_per_day : R.string.time_per_day));
            else {

                String unit = "";
                switch (mMedicinePattern.getField("cycle_interval")) {
                    case "M":  // minute(s)
                        unit = Lang.getString(context, cycle > 1 ? R.string.label_mins : R.string.label_min);
                        break;
                    case "H":  // hour(s)
                        unit = Lang.getString(context, cycle > 1 ? R.string.label_hours : R.string.label_hr);
                        break;
                }

                sb.append(Lang.getString(context, R.string.repeat_every) + " " + cycle + " " + unit);
            }

            // A medicate_when of 1 gives the before-food label; every other value gives the
            // after-food label.
            sb.append(", ").
                    append(mMedicinePattern.getFieldInt("medicate_when") == 1 ?
                            Lang.getString(context, R.string.label_before_food) :
                            Lang.getString(context, R.string.label_after_food));

            tvCycleInfo.setText(sb.toString());

            // cycle and dosage are reused here to hold the schedule count and the schedule type
            // code.
            cycle = mMedicinePattern.getFieldInt("schedule_count");
            dosage = mMedicinePattern.getField("schedule_type");
            String unit = "";
            String days = "";
            switch (dosage) {
                case "D": // every {count} days
                    unit = Lang.getString(context, cycle > 1 ? R.string.label_days : R.string.label_day);
                    break;
                case "W":  // weekly: every {count} weeks on {days}
                    // Setting schedule_interval to 1 on the pattern object keeps the every suffix
                    // below empty for weekly schedules.
                    mMedicinePattern.setFieldInt("schedule_interval", 1);
                    unit = Lang.getString(context, cycle > 1 ? R.string.weeks : R.string.week);
                    days = mMedicinePattern.getField("schedule_days");
                    // schedule_days is read as seven flags, Sunday first, where T marks a day that
                    // is on; a missing or shorter string counts as every day. For example TFTFTFF
                    // traces to " Sun,Tue,Thu,-", since each T day adds its name and a false
                    // Saturday adds a dash.
                    if (TextUtils.isEmpty(days) || days.length() < 7)
                        days = "TTTTTTT";
                    days = " " + (days.equals("TTTTTTT") ? "All days" :
                            (TextUtils.equals(String.valueOf(days.charAt(0)), "T") ? "Sun," : "") +
                                    (TextUtils.equals(String.valueOf(days.charAt(1)), "T") ? "Mon," : "") +
                                    (TextUtils.equals(String.valueOf(days.charAt(2)), "T") ? "Tue," : "") +
                                    (TextUtils.equals(String.valueOf(days.charAt(3)), "T") ? "Wed," : "") +
                                    (TextUtils.equals(String.valueOf(days.charAt(4)), "T") ? "Thu," : "") +
                                    (TextUtils.equals(String.valueOf(days.charAt(5)), "T") ? "Fri," : "") +
                                    (TextUtils.equals(String.valueOf(days.charAt(6)), "T") ? "Sat" : "-")
                    );
                    break;
                case "M":  // monthly: every {count} months (every {every} months)
                    unit = Lang.getString(context, cycle > 1 ? R.string.label_months : R.string.label_month);
                    break;
                case "N":  // no schedule for {count} times
                    unit = Lang.getString(context, cycle > 1 ? R.string.times : R.string.time);
                    break;
            }

            // With an interval above 1 a suffix is added, such as an interval of 2 giving " (every
            // 2 " plus the unit. The unit's singular or plural form was chosen from the count, not
            // from the interval.
            String every = mMedicinePattern.getFieldInt("schedule_interval") > 1 ?
                    " (every " + mMedicinePattern.getField("schedule_interval") + " " + unit + ")" : "";

            sb = new StringBuilder();
            // Joins the for-label, the count, the unit, any weekday list, any every suffix and the
            // pattern's start time in local form.
            sb.append(Lang.getString(context, R.string._for) + " " + cycle + " " + unit + days + every + ", from ")
                    .append(DateUtils.getLocalDateTime(mMedicinePattern.getField("start_from")));

            tvScheduleInfo.setText(sb.toString());

            // Redraws the list only after both lists have been refilled, so every row finds its
            // history at the same index.
            raSchedule.notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawScheduleList() {
        try {

            // The guard creates the lists and the adapter only once; later reloads reuse them.
            if (raSchedule == null) {
                alSchedule = new ArrayList<>();
                alScheduleHistory = new ArrayList<>();
                raSchedule = new RecyclerListAdapter<Table_MedicineSchedules>(this, rvSchedule,
                        R.layout.__activity_medicine_schedule_items, alSchedule, null, new RecyclerListAdapter.Binder() {
                    @Override
                    public boolean onLongClick(RecyclerListAdapter adapter, View view, int adapterPosition) {
                        return false;
                    }

                    @Override
                    public void onBindView(RecyclerListAdapter adapter, RecyclerListAdapter.ItemViewHolder holder, int position) {
                        try {
                            ImageView imgStatus = holder.mItemView.findViewById(R.id.imgStatus);
                            TextView tvAlertId = holder.mItemView.findViewById(R.id.tvAlertID);
                            TextView tvAlertDateTime = holder.mItemView.findViewById(R.id.tvAlertDateTime);
                            TextView tvStatus = holder.mItemView.findViewById(R.id.tvStatus);

                            int resId = 0;
                            int labelRes = R.string.label_pending;

                            // Rows are labelled from 1, so position 0 shows #1.
                            tvAlertId.setText("#" + (position + 1));

                            // The first row, and any row on a different local date from the row
                            // above, shows date and time; a row on the same date as the row above
                            // shows only the time. This depends on the schedules arriving in time
                            // order.
                            Date doseTime = DateUtils.getDateTime(alSchedule.get(position).getField("medicine_on"));
                            if (position > 0) {
                                Date previousDoseTime = DateUtils.getDateTime(alSchedule.get(position - 1).getField("medicine_on"));
                                if (TextUtils.equals(DateUtils.getLocalDate(doseTime), DateUtils.getLocalDate(previousDoseTime))) {
                                    tvAlertDateTime.setText(DateUtils.getLocalTime(doseTime));
                                } else {
                                    tvAlertDateTime.setText(DateUtils.getLocalDateTime(doseTime));
                                }
                            } else {
                                tvAlertDateTime.setText(DateUtils.getLocalDateTime(doseTime));
                            }

                            // Same index as the schedule, which holds because prepareData fills
                            // both lists together.
                            Table_MedicinesHistory history = alScheduleHistory.get(position);

                            if (history == null) {
                                tvStatus.setText(R.string.label_pending);
                                tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            } else {

                                String dosage = history.getField("medicine_dosage");
                                // Status 1 is later, 2 is missed and 3 is taken. Any other value
                                // keeps the pending label and icon 0, and still shows the recorded
                                // dosage.
                                switch (history.getFieldInt("medicine_status")) {
                                    case 1: // later
                                        resId = R.drawable.ic_status_coming;
                                        labelRes = R.string.later;
                                        break;
                                    case 2: // missed
                                        resId = R.drawable.ic_status_failed;
                                        labelRes = R.string.missed;
                                        break;
                                    case 3: // taken
                                        labelRes = R.string.taken;
                                        // A taken dose whose recorded dosage matches the
                                        // medicine's dosage text gets the complete icon. Otherwise
                                        // it gets the incomplete icon, and the expected dosage is
                                        // added after the recorded one.
                                        if (TextUtils.equals(mMedicine.getField("medicine_dosage"), history.getField("medicine_dosage"))) {
                                            resId = R.drawable.ic_status_complete;
                                        } else {
                                            resId = R.drawable.ic_status_incomplete;
                                            dosage += "(dosage: " + mMedicine.getField("medicine_dosage") + ")";
                                        }
                                        break;
                                }

                                tvStatus.setText(Lang.getString(context, labelRes) + " - " + dosage);
                                tvStatus.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onClick(RecyclerListAdapter adapter, View view, int position) {
                        try {

                            // refId is the schedule row's id; the dialog gets it along with this
                            // medicine's ID.
                            int refId = alSchedule.get(position).getFieldInt("id");
                            String title = DateUtils.getLocalDateTime(alSchedule.get(position).getField("medicine_on"));
                            DialogMedication.show(
                                    context,
                                    mMedicine.getField("medicine_name") + " - " + title,
                                    ID, refId,
                                    (success, message) -> {
                                        // Nothing is updated or reloaded unless the dialog reports
                                        // success.
                                        if (success) {

                                            ArrayList<Table_MedicineList> medicines = Table_MedicineList
                                                    .getMedicinesFor(DB, "pattern_id", mMedicine.getFieldInt("pattern_id"));

                                            // Stays true when one or no medicine shares this
                                            // pattern, because the loop only runs when there are
                                            // two or more. A medicine with no history for this
                                            // schedule, or with status 0, makes it false.
                                            boolean allCompleted = true;

                                            if (medicines != null && medicines.size() > 1) {
                                                for (Table_MedicineList medicine : medicines) {
                                                    Table_MedicinesHistory medicineHistory = Table_MedicinesHistory.getHistory(DB,
                                                            mMedicine.getFieldInt("pattern_id"), medicine.getFieldInt("id"), refId);
                                                    if (medicineHistory == null || medicineHistory.getFieldInt("medicine_status") == 0) {
                                                        allCompleted = false;
                                                        break;
                                                    }
                                                }
                                            }

                                            // The reminder is marked completed with code C only if
                                            // this schedule has a positive reminder id and every
                                            // medicine on the pattern has a result. Otherwise the
                                            // result is only written to the log, and the message
                                            // flag is true when a message came back.
                                            int reminderId = Table_MedicineSchedules.getReminder(DB, refId);
                                            if (reminderId > 0 && allCompleted) {
                                                Reminder.updateCompleted(context, reminderId, "C",
                                                        0, true, !TextUtils.isEmpty(message), message);
                                            } else {
                                                Reminder.saveToMyLog(context, !TextUtils.isEmpty(message),
                                                        "C", refId, message);
                                            }
                                            // Reloads the medicine, schedules and histories so the
                                            // tapped row shows its new status.
                                            prepareData();
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Long click, move and dismiss are not handled; each returns false.
                    @Override
                    public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
                        return false;
                    }

                    @Override
                    public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
                        return false;
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mm_menu_edit_close, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Callers can pass READONLY as true to hide the edit action; it defaults to false.
            boolean readOnly = getIntent().getBooleanExtra("READONLY", false);
            if (readOnly) {
                menu.removeItem(R.id.action_edit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow and the cancel item both act as back.
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                break;
            case R.id.action_edit:
                // Request code 1 is what onActivityResult receives back, though it does not check
                // it. PID is the medicine's pid field.
                Intent intent = new Intent(context, Activity_MedicineEntry.class);
                intent.putExtra("ID", ID);
                intent.putExtra("PID", mMedicine.getFieldInt("pid"));
                startActivityForResult(intent, 1);
                break;
        }

        // Returns false for every item, including the ones handled above.
        return false;
    }

    @Override
    protected void onDestroy() {
        // Clears the current view's focus before the activity is torn down.
        hideFocus(getCurrentFocus());
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked. Either RESULT_OK or RES_REFRESH from the child sets
        // RES_REFRESH as this screen's own result and reloads the data.
        if (resultCode == RESULT_OK || resultCode == RES_REFRESH) {
            setResult(RES_REFRESH);
            prepareData();
        }
    }
}
