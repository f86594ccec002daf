/*
 * Collects an average cycle length and flow length, plus an optional start date picked on a
 * calendar, and stores them. The plus and minus buttons route through changeValueFor to adjust the
 * two number fields. saveCycle writes the averages to preferences, calls Periods.init, saves a
 * first cycle record when a date is selected, and closes. defaultsSet lets other screens check the
 * stored flag and open this screen when it is missing.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_periods;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_mothersapp.module_periods.classes.Periods;

public class Activity_PeriodWizard extends ActivityEx implements View.OnClickListener {

    ImageButton imgBtnClose;
    Button btnAction1, btnAction2;
    TextView tvTitle;
    MaterialCalendarView mvCalendar;
    ImageButton btnDayMinus1;
    EditText edCycleAvg;
    ImageButton btnDayPlus1;
    ImageButton btnDayMinus2;
    EditText edFlowAvg;
    ImageButton btnDayPlus2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_activity_cycles_wizard);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        getWindow().setLayout((int) (dm.widthPixels * 0.96), WindowManager.LayoutParams.WRAP_CONTENT);

        imgBtnClose = findViewById(R.id.imgBtnClose);
        btnAction1 = findViewById(R.id.btnAction1);
        btnAction2 = findViewById(R.id.btnAction2);
        tvTitle = findViewById(R.id.tvTitle);
        mvCalendar = findViewById(R.id.mvCalendar);
        btnDayMinus1 = findViewById(R.id.btnDayMinus1);
        edCycleAvg = findViewById(R.id.edCycleAvg);
        btnDayPlus1 = findViewById(R.id.btnDayPlus1);
        btnDayMinus2 = findViewById(R.id.btnDayMinus2);
        edFlowAvg = findViewById(R.id.edFlowAvg);
        btnDayPlus2 = findViewById(R.id.btnDayPlus2);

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
            case R.id.btnDayMinus1:
                // A max of 0 means no upper bound, so these fields are only kept at 1 or more.
                changeValueFor(edCycleAvg, -1, 0);
                break;
            case R.id.btnDayPlus1:
                changeValueFor(edCycleAvg, +1, 0);
                break;
            case R.id.btnDayMinus2:
                changeValueFor(edFlowAvg, -1, 0);
                break;
            case R.id.btnDayPlus2:
                changeValueFor(edFlowAvg, +1, 0);
                break;
        }
    }

    // Adds delta to the field's value, keeping it at least 1 and, if max > 0, at most max
    private void changeValueFor(EditText editText, int delta, int max) {
        try {
            // An empty field counts as 0, so the first plus press gives 1; minus on 1 gives 0,
            // which is raised back to 1. Text that is not a number makes parseInt throw, and the
            // field is left unchanged.
            if (editText.getText().toString().equals(""))
                editText.setText("0");
            delta += Integer.parseInt(editText.getText().toString());
            delta = (delta <= 0) ? 1 : delta;
            delta = (max > 0 && delta > max) ? max : delta;
            editText.setText(String.valueOf(delta));
        }
        catch (Exception e) {
            Log.e("changeValueFor", e.toString());
        }
    }

    private void saveCycle() {
        try {
            // Empty fields default to 28 cycle days and 4 flow days, written back into the fields
            // so the parses below read them.
            if (edCycleAvg.getText().toString().equals(""))
                edCycleAvg.setText("28");
            if (edFlowAvg.getText().toString().equals(""))
                edFlowAvg.setText("4");

            // CYCLE_DFLTS marks that averages have been set; defaultsSet checks this flag.
            Pref.init(context).setBoolean("CYCLE_DFLTS", true);
            Pref.init(context).setInt("CYCLE_DAYS", Integer.parseInt(edCycleAvg.getText().toString()));
            Pref.init(context).setInt("CYCLE_FLOW", Integer.parseInt(edFlowAvg.getText().toString()));

            // Runs only after the averages are stored in preferences.
            Periods.init(context);

            // Without a selected date only the averages are saved; otherwise a new record with ID
            // 0 is created, its end derived from the picked start and flagged automatic, and a
            // duration of 0.
            if (mvCalendar.getSelectedDate() != null) {
                Periods mCycle = new Periods(context, Db);
                mCycle.record.ID = 0;
                mCycle.record.FLOW_START = mvCalendar.getSelectedDate().getDate();
                mCycle.record.FLOW_END = Periods.getFlowEndDate(mCycle.record.FLOW_START);
                mCycle.record.FLOW_END_AUTO = true;
                mCycle.record.CYCLE_DURN = 0;
                mCycle.save();
            }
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

    /**
     * Returns true once CYCLE_DFLTS is set. Otherwise returns false and, when goToWizard is true,
     * starts this screen with request code 1; any exception is swallowed and also yields false.
     */
    public static boolean defaultsSet(Activity activity, boolean goToWizard) {
        try {
            boolean set = Pref.init(activity).getBoolean("CYCLE_DFLTS", false);
            if (set)
                return true;
            if (goToWizard)
                activity.startActivityForResult(new Intent(activity, Activity_PeriodWizard.class), 1);
        }
        catch (Exception e) {}
        return false;
    }
}
