/*
 * Shows a dialog-sized screen for entering or editing one period's flow start and end dates, then
 * saving them as a Periods record. onCreate reads ID, MODE and an optional DATE string from the
 * intent. It then loads or prefills the record held in mPeriods and decides which of the two date
 * rows to show. The date pickers in onClick change that record in place, and saveCycle may first
 * look up a matching cycle through the separate mPeriodsTemp instance before saving and closing.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.Periods;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_PeriodEntry extends ActivityEx implements View.OnClickListener {

    public static final int MODE_NEW = 1;
    public static final int MODE_EOF = 2;
    public static final int MODE_EDIT = 3;

    ImageButton imgBtnClose;
    Button btnAction1, btnAction2;
    TextView tvTitle;
    LinearLayout llStartOfFlow;
    TextView tvStartOfFlow;
    ImageButton btnStartOfFlow;
    LinearLayout llEndOfFlow;
    TextView tvEndOfFlow;
    ImageButton btnEndOfFlow;

    /**
     * Record ID from the intent; 0 means no record was given, and saveCycle may replace it with
     * the ID of a cycle found by lookup.
     */
    int ID = 0;
    int MODE = MODE_NEW;
    /**
     * mPeriods holds the record that is shown and saved; mPeriodsTemp is only used for lookups and
     * the duration calculation, so those calls do not overwrite the edited record.
     */
    Periods mPeriods;
    Periods mPeriodsTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_activity_cycles_entry);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is 96% of the screen, truncated to whole pixels, e.g. 1080 px gives 1036; height
        // wraps the content.
        getWindow().setLayout((int) (dm.widthPixels * 0.96), WindowManager.LayoutParams.WRAP_CONTENT);

        imgBtnClose = findViewById(R.id.imgBtnClose);
        btnAction1 = findViewById(R.id.btnAction1);
        btnAction2 = findViewById(R.id.btnAction2);
        tvTitle = findViewById(R.id.tvTitle);
        llStartOfFlow = findViewById(R.id.llStartOfFlow);
        tvStartOfFlow = findViewById(R.id.tvStartOfFlow);
        btnStartOfFlow = findViewById(R.id.btnStartOfFlow);
        llEndOfFlow = findViewById(R.id.llEndOfFlow);
        tvEndOfFlow = findViewById(R.id.tvEndOfFlow);
        btnEndOfFlow = findViewById(R.id.btnEndOfFlow);

        mPeriods = new Periods(context, Db);
        mPeriodsTemp = new Periods(context, Db);

        ID = getIntent().getIntExtra("ID", 0);
        MODE = getIntent().getIntExtra("MODE", MODE_NEW);
        Date NEW_DATE = null;
        if (getIntent().hasExtra("DATE"))
            NEW_DATE =  DateUtils.getDate(getIntent().getStringExtra("DATE"));

        // When open(ID) succeeds the loaded record is edited; a DATE extra replaces its start,
        // re-derives its end from that start and marks the end as not automatic.
        if (mPeriods.open(ID)) {
            if (NEW_DATE != null) {
                mPeriods.record.FLOW_START = NEW_DATE;
                mPeriods.record.FLOW_END = Periods.getFlowEndDate(mPeriods.record.FLOW_START);
                mPeriods.record.FLOW_END_AUTO = false;
            }
            llStartOfFlow.setVisibility(View.VISIBLE);
            llEndOfFlow.setVisibility(View.VISIBLE);
        }
        else if (MODE == MODE_NEW) {
            // New entry with no loaded record: the end is derived from the start and flagged
            // automatic, and while the end row stays hidden saveCycle keeps that end.
            llStartOfFlow.setVisibility(View.VISIBLE);
            llEndOfFlow.setVisibility(View.GONE);

            mPeriods.record.FLOW_START = (NEW_DATE != null) ? NEW_DATE : DateUtils.getDate();
            mPeriods.record.FLOW_END = Periods.getFlowEndDate(mPeriods.record.FLOW_START);
            mPeriods.record.FLOW_END_AUTO = true;

            // Let the user set the end of flow once a week has passed since the start
            if (Periods.getNextWeekDate(mPeriods.record.FLOW_START).before(DateUtils.getDate()))
                llEndOfFlow.setVisibility(View.VISIBLE);
        }
        else {
            // Reached for MODE_EOF or MODE_EDIT without a loaded record: only the end row is
            // shown, and both dates start at the DATE extra or today.
            llStartOfFlow.setVisibility(View.GONE);
            llEndOfFlow.setVisibility(View.VISIBLE);
            mPeriods.record.FLOW_START = (NEW_DATE != null) ? NEW_DATE : DateUtils.getDate();
            mPeriods.record.FLOW_END = (NEW_DATE != null) ? NEW_DATE : DateUtils.getDate();
        }

        tvStartOfFlow.setText(DateUtils.getDayMonthYear(mPeriods.record.FLOW_START));
        tvEndOfFlow.setText(DateUtils.getDayMonthYear(mPeriods.record.FLOW_END));
        setTitle();
    }

    /**
     * Picks the title string from MODE, with any unlisted mode getting the new-cycle title, and
     * applies it to both the header text and the window title; this.setTitle(title) calls the
     * Activity overload taking a resource ID, not this method.
     */
    private void setTitle() {
        try {
            int title = R.string.label_new_cycle;
            if (MODE == MODE_EOF)
                title = R.string.label_end_of_flow;
            else if (MODE == MODE_EDIT)
                title = R.string.label_periods;
            tvTitle.setText(title);
            this.setTitle(title);
        }
        catch (Exception e) {
            Log.e("setTitle", e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnAction1:
            case R.id.imgBtnClose:
                onBackPressed();
                break;
            case R.id.btnAction2:
                saveCycle();
                break;
            case R.id.btnStartOfFlow:
                // Choosing a start also re-derives the end from it, discarding any end picked
                // earlier, and refreshes both labels.
                DatePickerDialog dpStartOfFlow = DateUtils.getDatePicker(null, DateUtils.getLocalDate(mPeriods.record.FLOW_START), context,
                        new DateUtils.AfterPick() {
                            @Override
                            public void picked(String previous, String pickedLocal) {
                                mPeriods.record.FLOW_START = DateUtils.getDate(DateUtils.localToDate(pickedLocal));
                                mPeriods.record.FLOW_END = Periods.getFlowEndDate(mPeriods.record.FLOW_START);
                                tvStartOfFlow.setText(DateUtils.getDayMonthYear(mPeriods.record.FLOW_START));
                                tvEndOfFlow.setText(DateUtils.getDayMonthYear(mPeriods.record.FLOW_END));
                            }
                        });
                // The earliest allowed start is 90 days before the current start, so after moving
                // the start back the next opening can reach 90 days further; today is the latest.
                dpStartOfFlow.getDatePicker().setMinDate(DateUtils.addDateTime(mPeriods.record.FLOW_START, -90, "D").getTime());
                dpStartOfFlow.getDatePicker().setMaxDate(DateUtils.getDate().getTime());
                dpStartOfFlow.show();
                break;
            case R.id.btnEndOfFlow:
                DatePickerDialog dpEndOfFlow = DateUtils.getDatePicker(null, DateUtils.getLocalDate(mPeriods.record.FLOW_END), context,
                        new DateUtils.AfterPick() {
                            @Override
                            public void picked(String previous, String pickedLocal) {
                                mPeriods.record.FLOW_END = DateUtils.getDate(DateUtils.localToDate(pickedLocal));
                                tvEndOfFlow.setText(DateUtils.getDayMonthYear(mPeriods.record.FLOW_END));
                            }
                        });
                // The end can be no earlier than the current start and no later than today.
                dpEndOfFlow.getDatePicker().setMinDate(mPeriods.record.FLOW_START.getTime());
                dpEndOfFlow.getDatePicker().setMaxDate(DateUtils.getDate().getTime());
                dpEndOfFlow.show();
                break;

        }
    }

    /**
     * Fills in the ID and duration, then saves mPeriods and closes; any exception is logged and
     * the activity stays open.
     */
    private void saveCycle() {
        try {
            // Only a record without an ID is matched to an existing cycle; with MODE_EDIT and no
            // ID no lookup is made.
            if (ID == 0) {
                if (MODE == MODE_EOF) {
                    // Looks up a cycle for the chosen end date; if one is found the entry updates
                    // that cycle with its start, otherwise a toast is shown and the screen closes
                    // without saving.
                    if (mPeriodsTemp.openCycleForEOF(mPeriods.record.FLOW_END, false)) {
                        ID = mPeriodsTemp.record.ID;
                        mPeriods.record.FLOW_START = mPeriodsTemp.record.FLOW_START;
                        mPeriods.record.CYCLE_DURN = mPeriodsTemp.record.CYCLE_DURN;
                    }
                    else {
                        MsgHelper.ToastIt(Lang.getString(context, R.string.msg_no_cycle_data_to_update));
                        finish();
                        return;
                    }
                }
                else if (MODE == MODE_NEW) {
                    // If a cycle is found for the chosen start its ID is reused, so saving updates
                    // it, and while the end row is hidden its end is taken too; if none is found
                    // ID stays 0.
                    if (mPeriodsTemp.openCycleForNew(mPeriods.record.FLOW_START)) {
                        ID = mPeriodsTemp.record.ID;
                        if (llEndOfFlow.getVisibility() == View.GONE)
                            mPeriods.record.FLOW_END = mPeriodsTemp.record.FLOW_END;
                    }
                }

            }
            mPeriods.record.ID = ID;
            // Duration is recomputed from the start on every save, replacing any value set above.
            mPeriods.record.CYCLE_DURN = mPeriodsTemp.calculateDuration(mPeriods.record.FLOW_START);
            // The end counts as automatic only for a new entry whose end row was never shown.
            mPeriods.record.FLOW_END_AUTO = (MODE == MODE_NEW) && (llEndOfFlow.getVisibility() == View.GONE);

            ID = mPeriods.save();
            finish();
        }
        catch (Exception e) {
            Log.e("saveCycle", e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
