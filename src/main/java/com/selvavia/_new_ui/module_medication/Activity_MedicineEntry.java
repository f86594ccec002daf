/*
 * Android screen for creating or editing one medicine, together with the dosing pattern it follows
 * and the dated dose entries that pattern produces. prepareData loads the medicine and its pattern
 * from the database, or builds defaults, and fills the form; it then either redraws the stored
 * entries or generates new ones. User edits to the cycle controls run through
 * generateDailyTimings, which computes the day's time slots and hands off to generateScheduleList.
 * That method expands the slots into dated entries and recomputes the required stock. Two shared
 * flags sit across these steps: mAvoidGeneration suppresses regeneration while fields are filled
 * by code, and mIsContentChanged drives the unsaved-changes prompt. saveList writes the pattern,
 * its entries and reminders for later entries, then the medicine row, and closes the screen.
 */
package main.java.com.selvavia._new_ui.module_medication;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_MedicineList;
import main.java.com.selvavia._new_ui.database.Table_MedicinePattern;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Most methods below wrap their work in try/catch and only print the stack trace. A failure
 * therefore stops that step, leaves the form as far as it got, and does not close the screen.
 */
public class Activity_MedicineEntry extends ActivityEx {
	private TextView tvPrimaryMedicineNotice, tvPrimaryMedicineNoticeMore, tvSecondaryMedicineNotice;

	//prescription data
	private Button btnSecondaryMedicineEdit;

	private LinearLayout llEntryNewActions;
	private Button btnMedicineEntryNewSchedule, btnMedicineEntrySelectSchedule;
	private LinearLayout llScheduleDataContainer;

	private View viewDummySpacer;
	private RadioGroup rgFoodBeforeAfter;
	private RadioButton rbAfterFood, rbBeforeFood, rbTimesPerDay, rbIntervalPerDay;
	private EditText edTimesPerDay, edIntervalPerDay, edIntervalPerDayFrq, edCycleStartTime, edCycleEndTime;

    private ImageButton btnTimesPerDayMinus, btnTimesPerDayPlus, btnIntervalPerDayMinus, btnIntervalPerDayPlus;
    private Button btnComplexView, btnSimpleView;

    private LinearLayout llDailyTimings;
    /**
     * Item views of the day's time slots, in display order. generateScheduleList reads each one's
     * edAlertTime and walks the slots in this list order, not in time order.
     */
    private ArrayList<View> alDailyTimings = new ArrayList<>();

	private EditText edScheduleType, edScheduleTimes, edScheduleInterval;
    private TextInputLayout edtScheduleTimes;
	private RelativeLayout rlScheduleInterval;
	private ImageButton btnScheduleTimesMinus, btnScheduleTimesPlus, btnScheduleIntervalMinus, btnScheduleIntervalPlus;
    private LinearLayout llWeekDays;
	private CheckBox cbWeekDaySun, cbWeekDayMon, cbWeekDayTue, cbWeekDayWed, cbWeekDayThu, cbWeekDayFri, cbWeekDaySat;

	private EditText edMedicineName, edDosage, edStock, edMedicineFromDate, edMedicineFromTime, edRequiredStock;
	private LinearLayout llMedicineSchedulesContainer, llMedicineSchedules;
	/**
	 * One inflated row per dated dose entry. Its size drives the required stock, and saveList
	 * sorts these rows and reads their date and time fields back.
	 */
	private ArrayList<View> alMedicineSchedules = new ArrayList<>();

	public DBHandler DB;

    public Table_MedicineList mMedicine;
	/**
	 * Read from the intent extras "PID" and "ID", defaulting to 0. MEDICINE_ID 0 means a new
	 * medicine, and prepareData also resets it to 0 when the id is not found or when the SAVE_AS
	 * extra asks for a copy. PID is stored on the pattern, its entries and the medicine when
	 * saving.
	 */
	public int MEDICINE_ID, PID;
	/**
	 * Other medicines of PID whose schedule can be shared, loaded only for a new medicine.
	 * showSchedulePicker lists their names and reads their pattern_id and id.
	 */
	public ArrayList<Table_MedicineList> alPickableMedicationsSchedules;

	/**
	 * The pattern being edited. An id of 0 marks one that saveList will create, and it may be the
	 * pattern of a primary medicine that this one shares.
	 */
	public Table_MedicinePattern mMedicinePattern;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__activity_medicine_schedule_entry);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DB = new DBHandler(this);
		PID = getIntent().getIntExtra("PID", 0);
		MEDICINE_ID = getIntent().getIntExtra("ID", 0);

        edMedicineName = findViewById(R.id.edMedicineName);
        edDosage = findViewById(R.id.edDosage);
        edStock = findViewById(R.id.edStock);

        btnMedicineEntryNewSchedule = findViewById(R.id.btnMedicineEntryNewSchedule);
        btnMedicineEntrySelectSchedule = findViewById(R.id.btnMedicineEntrySelectSchedule);

        tvPrimaryMedicineNotice = findViewById(R.id.tvPrimaryMedicineNotice);
		tvPrimaryMedicineNoticeMore = findViewById(R.id.tvPrimaryMedicineNoticeMore);
		tvSecondaryMedicineNotice = findViewById(R.id.tvSecondaryMedicineNotice);
		btnSecondaryMedicineEdit = findViewById(R.id.btnSecondaryMedicineEdit);

        llEntryNewActions = findViewById(R.id.llEntryNewActions);
        llScheduleDataContainer = findViewById(R.id.llScheduleDataContainer);

        viewDummySpacer = findViewById(R.id.viewDummySpacer);

        rgFoodBeforeAfter = findViewById(R.id.rgFoodBeforeAfter);
		rbAfterFood = findViewById(R.id.rbAfterFood);
		rbBeforeFood = findViewById(R.id.rbBeforeFood);
		rbTimesPerDay = findViewById(R.id.rbTimesPerDay);
		rbIntervalPerDay = findViewById(R.id.rbIntervalPerDay);
		edTimesPerDay = findViewById(R.id.edTimesPerDay);
		edIntervalPerDay = findViewById(R.id.edIntervalPerDay);
		edIntervalPerDayFrq = findViewById(R.id.edIntervalPerDayFrq);
		edCycleStartTime = findViewById(R.id.edCycleStartTime);
		edCycleEndTime = findViewById(R.id.edCycleEndTime);

        btnTimesPerDayMinus = findViewById(R.id.btnTimesPerDayMinus);
        btnTimesPerDayPlus = findViewById(R.id.btnTimesPerDayPlus);
        btnIntervalPerDayMinus = findViewById(R.id.btnIntervalPerDayMinus);
        btnIntervalPerDayPlus = findViewById(R.id.btnIntervalPerDayPlus);
        btnComplexView = findViewById(R.id.btnComplexView);
        btnSimpleView = findViewById(R.id.btnSimpleView);

        llDailyTimings = findViewById(R.id.llDailyTimings);

        edScheduleType = findViewById(R.id.edScheduleType);
		edScheduleTimes = findViewById(R.id.edScheduleTimes);
		edScheduleInterval = findViewById(R.id.edScheduleInterval);
		rlScheduleInterval = findViewById(R.id.rlScheduleInterval);
		btnScheduleTimesMinus = findViewById(R.id.btnScheduleTimesMinus);
		btnScheduleTimesPlus = findViewById(R.id.btnScheduleTimesPlus);
		btnScheduleIntervalMinus = findViewById(R.id.btnScheduleIntervalMinus);
		btnScheduleIntervalPlus = findViewById(R.id.btnScheduleIntervalPlus);
		edtScheduleTimes = findViewById(R.id.edtScheduleTimes);

        llWeekDays = findViewById(R.id.llWeekDays);
		cbWeekDaySun = findViewById(R.id.cbWeekDaySun);
		cbWeekDayMon = findViewById(R.id.cbWeekDayMon);
		cbWeekDayTue = findViewById(R.id.cbWeekDayTue);
		cbWeekDayWed = findViewById(R.id.cbWeekDayWed);
		cbWeekDayThu = findViewById(R.id.cbWeekDayThu);
		cbWeekDayFri = findViewById(R.id.cbWeekDayFri);
		cbWeekDaySat = findViewById(R.id.cbWeekDaySat);

        edMedicineFromDate = findViewById(R.id.edMedicineFromDate);
        edMedicineFromTime = findViewById(R.id.edMedicineFromTime);
        edRequiredStock = findViewById(R.id.edRequiredStock);

        llMedicineSchedulesContainer = findViewById(R.id.llMedicineSchedulesContainer);
        llMedicineSchedules = findViewById(R.id.llMedicineSchedules);

        llComplexViewDailySettings = findViewById(R.id.llComplexViewDailySettings);
		llComplexViewTimeRange = findViewById(R.id.llComplexViewTimeRange);

		// The form is filled before any listener is attached, so the setText calls inside
		// prepareData do not count as user edits. The flag is then cleared so the screen opens as
		// unchanged.
		prepareData();
		mIsContentChanged = false;

		edMedicineName.addTextChangedListener(mTextWatcherChanges);
		edDosage.addTextChangedListener(mTextWatcherDosage);
		edStock.addTextChangedListener(mTextWatcherChanges);

        /*
        Detect whether values are changed manually after prepareData is called
         */

		edTimesPerDay.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing a count switches to times-per-day mode and redraws the slots. If the
				// field is cleared or set to 0, generateDailyTimings writes "1" back, which fires
				// this watcher once more with a valid value.
				mIsContentChanged = true;

				rbTimesPerDay.setChecked(true);
				rbIntervalPerDay.setChecked(false);

				mIsContentChanged = true;
				generateDailyTimings();
			}
		});
		// Focusing the field is enough to switch the mode, so the slots follow whichever field the
		// user is working in.
		edTimesPerDay.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
                mIsContentChanged = true;
                rbTimesPerDay.setChecked(true);
                rbIntervalPerDay.setChecked(false);

				mIsContentChanged = true;
				generateDailyTimings();
			}
		});

		edIntervalPerDay.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
                // Mirror of the times-per-day watcher: editing the interval switches to interval
                // mode and rebuilds the slots, with empty or 0 snapped back to "1".
                mIsContentChanged = true;

                rbTimesPerDay.setChecked(false);
                rbIntervalPerDay.setChecked(true);

                mIsContentChanged = true;
                generateDailyTimings();
			}
		});
		edIntervalPerDay.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
                mIsContentChanged = true;
                rbTimesPerDay.setChecked(false);
                rbIntervalPerDay.setChecked(true);

                mIsContentChanged = true;
                generateDailyTimings();
			}
		});

		// Both schedule fields regenerate the dated entries on every change. generateScheduleList
		// sets mAvoidGeneration while it corrects these fields itself, so its own setText calls
		// return early here.
		edScheduleTimes.addTextChangedListener(mTextWatcherSchedule);
		edScheduleInterval.addTextChangedListener(mTextWatcherSchedule);

		btnComplexView.setPaintFlags(btnComplexView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		btnSimpleView.setPaintFlags(btnSimpleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	/**
	 * Default load with no primary medicine to link to; onCreate uses this form.
	 */
	private void prepareData() {
		prepareData(0);
	}

	/**
	 * primary_medicine_id is nonzero only when showSchedulePicker calls this after the user picks
	 * another medicine whose schedule this one should share. That caller sets mMedicinePattern
	 * first, so the null check below keeps the picked pattern instead of loading the medicine's
	 * own. mAvoidGeneration stays true for the whole method so the many setText calls do not
	 * rebuild the entry list while the form is half filled.
	 */
	private void prepareData(int primary_medicine_id) {
		mAvoidGeneration = true;
		try {
			if(MEDICINE_ID > 0) {
				mMedicine = Table_MedicineList.get(DB, MEDICINE_ID);
			}

			// An unknown id falls back to a blank new medicine. An existing medicine brings its
			// stored pattern unless a pattern was already chosen.
			if(mMedicine == null) {
				MEDICINE_ID = 0;
				mMedicine = new Table_MedicineList();
			} else if(mMedicinePattern == null) {
				mMedicinePattern = Table_MedicinePattern.get(DB, mMedicine.getFieldInt("pattern_id"));
			}

			// A new pattern takes its cycle window from MedicineData's wakeup and sleeping times.
			if(mMedicinePattern == null) {
				mMedicinePattern = new Table_MedicinePattern();
				mMedicinePattern.setField("start_time", MedicineData.getWakeupTime(context));
				mMedicinePattern.setField("end_time", MedicineData.getSleepingTime(context));
			}

			if(primary_medicine_id > 0) {
				mMedicine.setFieldInt("primary_medicine", primary_medicine_id);
			}

			//save as a new medicine linked to the primary one, only once
			if(getIntent().getBooleanExtra("SAVE_AS", false)) {
				// Clearing the extra stops a later prepareData call, such as one from the schedule
				// picker, from copying again. The copy links to the original's primary if it has
				// one, else to the original itself. Copying medicine 7 with primary 0 gives
				// primary 7, and copying medicine 9 whose primary is 7 also gives primary 7.
				getIntent().putExtra("SAVE_AS", false);
				int primary_id = mMedicine.getFieldInt("primary_medicine");
				mMedicine.setFieldInt("id", 0);
				mMedicine.setFieldInt("primary_medicine", primary_id > 0 ? primary_id : MEDICINE_ID);
				mMedicine.setField("medication_completed", "F");
				MEDICINE_ID = 0;
			}

			edMedicineName.setText(mMedicine.getField("medicine_name"));
			edDosage.setText(mMedicine.getField("medicine_dosage"));
			edStock.setText(mMedicine.getField("medicine_stock"));
			// Enabled by default; the linked-medicine branch below disables it.
			llScheduleDataContainer.setEnabled(true);

			if(MEDICINE_ID == 0) { //check for other medications to link
				alPickableMedicationsSchedules = Table_MedicineList.getPickableList(DB, PID);
				// With no pattern chosen yet and other medicines to share from, the form is hidden
				// behind the new-or-select choice. With nothing to pick, the form is shown
				// directly.
				if(mMedicinePattern.getFieldInt("id") == 0) {
					if(alPickableMedicationsSchedules == null || alPickableMedicationsSchedules.size() == 0) {
						llScheduleDataContainer.setVisibility(View.VISIBLE);
						llEntryNewActions.setVisibility(View.GONE);
					} else {
						llScheduleDataContainer.setVisibility(View.GONE);
						llEntryNewActions.setVisibility(View.VISIBLE);
					}
				}
			}
			// A stored or picked pattern always shows the form. A medicine linked to a primary
			// shows whose schedule it shares and stays disabled until btnSecondaryMedicineEdit
			// detaches it. An unlinked medicine lists the names of the medicines linked to it, if
			// there are any.
			if(mMedicinePattern.getFieldInt("id") > 0) {
				llScheduleDataContainer.setVisibility(View.VISIBLE);
				llEntryNewActions.setVisibility(View.GONE);

				primary_medicine_id = mMedicine.getFieldInt("primary_medicine");
				if(primary_medicine_id > 0) {
					Table_MedicineList primary = Table_MedicineList.get(DB, primary_medicine_id);
					// A missing primary row is replaced by an empty one so the notice can still be
					// built.
					if(primary == null)
						primary = new Table_MedicineList();

					tvSecondaryMedicineNotice.setText(Lang.getString(context, R.string.changing_schedule_creates, primary.getField("medicine_name")));

					tvPrimaryMedicineNotice.setVisibility(View.GONE);
					tvPrimaryMedicineNoticeMore.setVisibility(View.GONE);
					tvSecondaryMedicineNotice.setVisibility(View.VISIBLE);
					btnSecondaryMedicineEdit.setVisibility(View.VISIBLE);
					llScheduleDataContainer.setEnabled(false);
				} else {
					String linkedMedicines = Table_MedicineList.getChildNames(DB, mMedicine.getFieldInt("id"));
					if(TextUtils.isEmpty(linkedMedicines)) {
						tvPrimaryMedicineNotice.setVisibility(View.GONE);
						tvPrimaryMedicineNoticeMore.setVisibility(View.GONE);
					} else {
						tvPrimaryMedicineNoticeMore.setText(linkedMedicines);
						tvPrimaryMedicineNotice.setVisibility(View.VISIBLE);
						tvPrimaryMedicineNoticeMore.setVisibility(View.VISIBLE);
					}
					tvSecondaryMedicineNotice.setVisibility(View.GONE);
					btnSecondaryMedicineEdit.setVisibility(View.GONE);
					llScheduleDataContainer.setEnabled(true);
				}
			}

			// One stored cycle_count feeds both count fields, and saveList writes back whichever
			// field the checked mode uses. cycle_interval "M" or "H" sets the unit label and the
			// tag that generateDailyTimings and saveList read; any other value leaves the unit
			// field unchanged.
			edTimesPerDay.setText(mMedicinePattern.getField("cycle_count"));
			edIntervalPerDay.setText(mMedicinePattern.getField("cycle_count"));
			switch(mMedicinePattern.getField("cycle_interval")) {
				case "M":
					edIntervalPerDayFrq.setText(R.string.label_mins);
					edIntervalPerDayFrq.setTag("M");
					break;
				case "H":
					edIntervalPerDayFrq.setText(R.string.label_hours);
					edIntervalPerDayFrq.setTag("H");
					break;
			}
			// medicate_when 1 means before food and 2 means after. Any other value leaves both
			// unchecked; generateDailyTimings reads that as not before food, and saveList then
			// stores 2.
			rbAfterFood.setChecked(mMedicinePattern.getFieldInt("medicate_when") == 2);
			rbBeforeFood.setChecked(mMedicinePattern.getFieldInt("medicate_when") == 1);

			edCycleStartTime.setText(DateUtils.getLocalTime(mMedicinePattern.getField("start_time")));
			edCycleEndTime.setText(DateUtils.getLocalTime(mMedicinePattern.getField("end_time")));
			// cycle_type 2 opens the simple times-per-day view; any other value opens the interval
			// view. showSimpleEntry replaces the start and end times just set with the wakeup and
			// sleeping times and draws the slots, while the complex branch draws them here.
			// Neither builds the entry list yet, because mAvoidGeneration is set.
			if(mMedicinePattern.getFieldInt("cycle_type") == 2) {
				rbTimesPerDay.setChecked(true);
				rbIntervalPerDay.setChecked(false);
				showSimpleEntry();
			} else {
				rbTimesPerDay.setChecked(false);
				rbIntervalPerDay.setChecked(true);
				showComplexEntry();
                generateDailyTimings();
			}

			// The schedule_type code picks the label and is also kept as the tag that
			// updateScheduleView, generateScheduleList and saveList read. An unknown code leaves
			// the label untouched but still sets the tag.
			switch(mMedicinePattern.getField("schedule_type")) {
				case "D":
					edScheduleType.setText(R.string.label_repeat_daily);
					break;
				case "W":
					edScheduleType.setText(R.string.label_repeat_weekly);
					break;
				case "M":
					edScheduleType.setText(R.string.label_repeat_monthly);
					break;
				case "N":
					edScheduleType.setText(R.string.label_no_of_times);
					break;
			}
			edScheduleType.setTag(mMedicinePattern.getField("schedule_type"));
			edScheduleTimes.setText(mMedicinePattern.getField("schedule_count"));
			edScheduleInterval.setText(mMedicinePattern.getField("schedule_interval"));

			updateScheduleView();
			// schedule_days holds one character per weekday, Sunday first, with "T" for a selected
			// day; saveList writes "-" for the others. A value shorter than 7 characters selects
			// all days, while "T-T----" selects Sunday and Tuesday.
			String weekDays = mMedicinePattern.getField("schedule_days");
			if(TextUtils.isEmpty(weekDays) || weekDays.length() < 7) {
				weekDays = "TTTTTTT";
			}
			cbWeekDaySun.setChecked(TextUtils.equals(String.valueOf(weekDays.charAt(0)), "T"));
			cbWeekDayMon.setChecked(TextUtils.equals(String.valueOf(weekDays.charAt(1)), "T"));
			cbWeekDayTue.setChecked(TextUtils.equals(String.valueOf(weekDays.charAt(2)), "T"));
			cbWeekDayWed.setChecked(TextUtils.equals(String.valueOf(weekDays.charAt(3)), "T"));
			cbWeekDayThu.setChecked(TextUtils.equals(String.valueOf(weekDays.charAt(4)), "T"));
			cbWeekDayFri.setChecked(TextUtils.equals(String.valueOf(weekDays.charAt(5)), "T"));
			cbWeekDaySat.setChecked(TextUtils.equals(String.valueOf(weekDays.charAt(6)), "T"));

			updateScheduleView();

			// A new pattern starts on the date DateUtils.getLocalDate() gives, at the breakfast
			// time from MedicineData. A stored pattern restores its start_from date and time.
			if(mMedicinePattern.getFieldInt("id") == 0) { //default
				edMedicineFromDate.setText(DateUtils.getLocalDate());
				String breakfast = MedicineData.getBreakfastTime(context);
				edMedicineFromTime.setText(DateUtils.getLocalTime(breakfast));
			} else {
				Date medicationFromDate = DateUtils.getDateTime(mMedicinePattern.getField("start_from"));
				edMedicineFromDate.setText(DateUtils.getLocalDate(medicationFromDate));
				edMedicineFromTime.setText(DateUtils.getLocalTime(medicationFromDate));
			}

			// Stored entries are redrawn as saved rather than regenerated, which keeps any dates
			// the user edited by hand. Generation runs only when there are none, with the flag
			// lowered just for that call.
			llMedicineSchedules.removeAllViews();
			alMedicineSchedules.clear();
			if(mMedicinePattern.getFieldInt("id") > 0) {
				ArrayList<Table_MedicineSchedules> schedules = Table_MedicineSchedules.getList(DB, mMedicinePattern.getFieldInt("id"));
				if(schedules != null && schedules.size() > 0) {
					int size = schedules.size();
					for(int i = 0; i < size; i++) {
						View view = drawScheduleList(i, schedules.get(i).getField("medicine_on"));
						llMedicineSchedules.addView(view);
						alMedicineSchedules.add(view);
					}

					llMedicineSchedulesContainer.setVisibility(View.VISIBLE);
					updateRequiredStock();
				}
			}

			if(alMedicineSchedules.size() == 0) {
				mAvoidGeneration = false;
				generateScheduleList();
			}

			// Applies the enabled state chosen above to each schedule control.
			enableDisableControls();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			mAvoidGeneration = false;
		}
	}

	/**
	 * The enabled flag of llScheduleDataContainer acts as the edit-mode switch that onClick and
	 * the item listeners check. Setting enabled on a ViewGroup does not reach its children, so
	 * each control is set here one by one, and the container is dimmed to 30% opacity when
	 * disabled.
	 */
	private void enableDisableControls() {
		try {
			boolean enableState = llScheduleDataContainer.isEnabled();
			llScheduleDataContainer.setAlpha(enableState ? 1f : 0.3f);

			rbTimesPerDay.setEnabled(enableState);
			edTimesPerDay.setEnabled(enableState);
			btnTimesPerDayMinus.setEnabled(enableState);
			btnTimesPerDayPlus.setEnabled(enableState);

			rbAfterFood.setEnabled(enableState);
			rbBeforeFood.setEnabled(enableState);

			rbIntervalPerDay.setEnabled(enableState);
			edIntervalPerDay.setEnabled(enableState);
			btnIntervalPerDayMinus.setEnabled(enableState);
			btnIntervalPerDayPlus.setEnabled(enableState);
			edIntervalPerDayFrq.setEnabled(enableState);

			edCycleStartTime.setEnabled(enableState);
			edCycleEndTime.setEnabled(enableState);

			btnComplexView.setEnabled(enableState);
			btnSimpleView.setEnabled(enableState);

			edScheduleType.setEnabled(enableState);
			edScheduleTimes.setEnabled(enableState);
			btnScheduleTimesMinus.setEnabled(enableState);
			btnScheduleTimesPlus.setEnabled(enableState);

			edScheduleInterval.setEnabled(enableState);
			btnScheduleIntervalMinus.setEnabled(enableState);
			btnScheduleIntervalPlus.setEnabled(enableState);

			cbWeekDaySun.setEnabled(enableState);
			cbWeekDayMon.setEnabled(enableState);
			cbWeekDayTue.setEnabled(enableState);
			cbWeekDayWed.setEnabled(enableState);
			cbWeekDayThu.setEnabled(enableState);
			cbWeekDayFri.setEnabled(enableState);
			cbWeekDaySat.setEnabled(enableState);

			edMedicineFromDate.setEnabled(enableState);
			edMedicineFromTime.setEnabled(enableState);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Times-per-day view. It hides the mode radios and the daily-settings and time-range sections,
	 * puts the food choice on one row, forces times-per-day mode, and resets the cycle window to
	 * the wakeup and sleeping times before redrawing the slots. Outside prepareData the redraw
	 * also rebuilds the entry list.
	 */
	private void showSimpleEntry() {
		try {
			rbTimesPerDay.setVisibility(View.GONE);
			rbIntervalPerDay.setVisibility(View.GONE);

			llComplexViewDailySettings.setVisibility(View.GONE);
			llComplexViewTimeRange.setVisibility(View.GONE);
			viewDummySpacer.setVisibility(View.GONE);
			rgFoodBeforeAfter.setOrientation(LinearLayout.HORIZONTAL);

			rbTimesPerDay.setChecked(true);
			rbIntervalPerDay.setChecked(false);

			edCycleStartTime.setText(DateUtils.getLocalTime(MedicineData.getWakeupTime(context)));
			edCycleEndTime.setText(DateUtils.getLocalTime(MedicineData.getSleepingTime(context)));

            btnComplexView.setVisibility(View.VISIBLE);
            btnSimpleView.setVisibility(View.GONE);

			generateDailyTimings();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Daily-settings and time-range sections, hidden by showSimpleEntry and shown by
	 * showComplexEntry.
	 */
	private LinearLayout llComplexViewDailySettings, llComplexViewTimeRange;

    /**
     * Interval view: shows the sections that showSimpleEntry hides and stacks the food choice
     * vertically. Unlike showSimpleEntry it leaves the mode, times and slots as they are, which is
     * why prepareData calls generateDailyTimings itself afterwards.
     */
    private void showComplexEntry() {
		try {
			rbTimesPerDay.setVisibility(View.VISIBLE);
			rbIntervalPerDay.setVisibility(View.VISIBLE);

            llComplexViewDailySettings.setVisibility(View.VISIBLE);
            llComplexViewTimeRange.setVisibility(View.VISIBLE);
            viewDummySpacer.setVisibility(View.VISIBLE);
            rgFoodBeforeAfter.setOrientation(LinearLayout.VERTICAL);

            btnComplexView.setVisibility(View.GONE);
            btnSimpleView.setVisibility(View.VISIBLE);
        } catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ja_menu_save_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Home and cancel go through the unsaved-changes check in onBackPressed. Save runs saveList,
	 * which closes the screen itself on success.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
			case R.id.action_cancel:
				onBackPressed();
				break;
			case R.id.action_save:
				saveList();
				break;
		}

		// Returns false for every item, including the ones handled above.
		return false;
	}

	@Override
	protected void onDestroy() {
		try {
			// Closes the handler opened in onCreate.
			DB.close();
		} catch(Exception e) {
			e.printStackTrace();
		}

		hideFocus(edMedicineFromDate);
		super.onDestroy();
	}

    /**
     * Set by user edits and cleared after prepareData and after saving or discarding.
     * confirmAndClose prompts only while it is set.
     */
    private boolean mIsContentChanged = false;
	@Override
	public void onBackPressed() {
		if(confirmAndClose()) {
			hideFocus(edMedicineFromDate);
			super.onBackPressed();
		}
	}

	/**
	 * Returns true when the screen may close now. With unsaved changes it shows a dialog and
	 * returns false, so the back press is consumed. Discarding finishes the screen directly, and
	 * saving goes through saveList, which finishes only when the save completes. If building the
	 * dialog throws, closing is allowed.
	 */
	private boolean confirmAndClose() {
		try {
			if(!mIsContentChanged) {
				return true;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Lang.getString(context, R.string.action_confirm))
					.setMessage(Lang.getString(context, R.string.msg_save_changes))
					.setNegativeButton(Lang.getString(context, R.string.action_no_need), (dialog, id) -> {
                        mIsContentChanged = false;
                        hideFocus(edMedicineFromDate);
                        finish();
                    })
					.setPositiveButton(Lang.getString(context, R.string.action_save), (dialog, id) -> saveList())
					.show();
		} catch(Exception e) {
			e.printStackTrace();
			return true;
		}

		return false;
	}

	/**
	 * Handles clicks by view id. Actions that change the schedule are ignored while
	 * llScheduleDataContainer is disabled, that is, while the medicine shares a primary's pattern.
	 * The food, mode and weekday controls are not checked here, but enableDisableControls disables
	 * them in that state.
	 */
	public void onClick(View v) {
		try {
			switch(v.getId()) {
                case R.id.btnTimesPerDayMinus:
                    if(llScheduleDataContainer.isEnabled()) {
                        // Changing the count through updateTextValue fires the field's watcher,
                        // which switches the mode and rebuilds the slots.
                        updateTextValue(edTimesPerDay, -1);

                        mIsContentChanged = true;
                    }
                    break;
				case R.id.btnTimesPerDayPlus:
                    if(llScheduleDataContainer.isEnabled()) {
                        updateTextValue(edTimesPerDay, 1);

                        mIsContentChanged = true;
                    }
					break;
                case R.id.btnIntervalPerDayMinus:
                    if(llScheduleDataContainer.isEnabled()) {
                        updateTextValue(edIntervalPerDay, -1);

                        mIsContentChanged = true;
                    }
                    break;
                case R.id.btnIntervalPerDayPlus:
                    if(llScheduleDataContainer.isEnabled()) {
                        updateTextValue(edIntervalPerDay, 1);

                        mIsContentChanged = true;
                    }
                    break;
				case R.id.btnComplexView:
					if(llScheduleDataContainer.isEnabled()) {
						showComplexEntry();
					}
					break;
				case R.id.btnSimpleView:
					if(llScheduleDataContainer.isEnabled()) {
						showSimpleEntry();
					}
					break;
				case R.id.edIntervalPerDayFrq:
					if(llScheduleDataContainer.isEnabled()) {
						// Toggles the interval unit between hours ("H") and minutes ("M") and
						// rebuilds the slots with it.
						if(edIntervalPerDayFrq.getTag().toString().equals("H")) {
							edIntervalPerDayFrq.setTag("M");
							edIntervalPerDayFrq.setText(Lang.getString(context, R.string.label_mins));
						} else {
							edIntervalPerDayFrq.setTag("H");
							edIntervalPerDayFrq.setText(Lang.getString(context, R.string.label_hours));
						}

						mIsContentChanged = true;
						generateDailyTimings();
					}
					break;
				case R.id.edCycleStartTime:
					if(llScheduleDataContainer.isEnabled()) {
						DateUtils.pickTime(null, edCycleStartTime.getText().toString(), context, (previous, picked) -> {
                            edCycleStartTime.setText(picked);

                            mIsContentChanged = true;
                            generateDailyTimings();
                        });
					}
					break;
				case R.id.edCycleEndTime:
					if(llScheduleDataContainer.isEnabled()) {
						DateUtils.pickTime(null, edCycleEndTime.getText().toString(), context, (previous, picked) -> {
                            edCycleEndTime.setText(picked);

                            mIsContentChanged = true;
                            generateDailyTimings();
                        });
					}
					break;
				case R.id.edScheduleType:
					if(llScheduleDataContainer.isEnabled()) {
						// The options come from two parallel arrays: the chosen index picks the
						// label from repeat_array_2 and the stored code from
						// repeat_array_values_2. The two arrays must therefore keep the same
						// length and order.
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						final String[] dlgOptions = getResources().getStringArray(R.array.repeat_array_2);
						builder.setTitle(R.string.label_schedule_type)
								.setItems(dlgOptions, (dialog, which) -> {
                                    final String[] dlgOptionsValues = getResources().getStringArray(R.array.repeat_array_values_2);
                                    edScheduleType.setTag(dlgOptionsValues[which]);
                                    edScheduleType.setText(dlgOptions[which]);
                                    updateScheduleView();
                                    generateScheduleList();

                                    mIsContentChanged = true;
                                    dialog.cancel();
                                })
								.setNegativeButton(R.string.action_cancel, null)
								.show();
					}
					break;
				case R.id.btnScheduleTimesMinus:
					if(llScheduleDataContainer.isEnabled()) {
						updateTextValue(edScheduleTimes, -1);
						mIsContentChanged = true;
					}
					break;
				case R.id.btnScheduleTimesPlus:
					if(llScheduleDataContainer.isEnabled()) {
						updateTextValue(edScheduleTimes, 1);
						mIsContentChanged = true;
					}
					break;
				case R.id.btnScheduleIntervalMinus:
					if(llScheduleDataContainer.isEnabled()) {
						// The interval may go down to 0, which generateScheduleList treats as no
						// gap between periods. The counts above never go below 1.
						updateTextValue(edScheduleInterval, -1, true);
						mIsContentChanged = true;
					}
					break;
				case R.id.btnScheduleIntervalPlus:
					if(llScheduleDataContainer.isEnabled()) {
						updateTextValue(edScheduleInterval, 1, true);
						mIsContentChanged = true;
					}
					break;
				case R.id.edMedicineFromTime:
					if(llScheduleDataContainer.isEnabled()) {
						// A new start time or date moves where the first entry falls and rebuilds
						// the list.
						DateUtils.pickTime(null, edMedicineFromTime.getText().toString(), context, (previous, picked) -> {
                            edMedicineFromTime.setText(picked);
                            generateScheduleList();
                            mIsContentChanged = true;
                        });
					}
					break;
				case R.id.edMedicineFromDate:
					if(llScheduleDataContainer.isEnabled()) {
						DateUtils.pickDate(null, edMedicineFromDate.getText().toString(), context, (previous, picked) -> {
                            edMedicineFromDate.setText(picked);
                            generateScheduleList();

                            mIsContentChanged = true;
                        });
					}
					break;
				// Starts a blank pattern with id 0 and shows the form. The fields keep the
				// defaults prepareData already filled in.
				case R.id.btnMedicineEntryNewSchedule:
					mIsContentChanged = true;

					mMedicinePattern = new Table_MedicinePattern();
					llEntryNewActions.setVisibility(View.GONE);
					llScheduleDataContainer.setVisibility(View.VISIBLE);
					llScheduleDataContainer.setEnabled(true);
					enableDisableControls();
					break;
				case R.id.btnMedicineEntrySelectSchedule:
					showSchedulePicker();
					break;
				case R.id.rbBeforeFood:
				case R.id.rbAfterFood:
					mIsContentChanged = true;
					generateDailyTimings();
					break;
				// Unchecks the other mode by hand, then rebuilds the slots for the chosen mode.
				case R.id.rbTimesPerDay:
					rbIntervalPerDay.setChecked(false);

					mIsContentChanged = true;
					generateDailyTimings();
					break;
				case R.id.rbIntervalPerDay:
					rbTimesPerDay.setChecked(false);

                    mIsContentChanged = true;
                    generateDailyTimings();
                    break;
				case R.id.cbWeekDaySun:
				case R.id.cbWeekDayMon:
				case R.id.cbWeekDayTue:
				case R.id.cbWeekDayWed:
				case R.id.cbWeekDayThu:
				case R.id.cbWeekDayFri:
				case R.id.cbWeekDaySat:
					// A weekday change only alters the weekly expansion, so the slots stay and
					// only the entries are rebuilt.
					mIsContentChanged = true;
					generateScheduleList();
					break;
				// Detaches this medicine from the shared pattern. With the pattern id and primary
				// link set to 0, saveList takes its new-pattern path and writes a separate pattern
				// from the current form. Because the old pattern id is then read as 0, it does not
				// delete the shared pattern's entries.
				case R.id.btnSecondaryMedicineEdit:
					tvSecondaryMedicineNotice.setVisibility(View.GONE);
					btnSecondaryMedicineEdit.setVisibility(View.GONE);

					llScheduleDataContainer.setEnabled(true);
					enableDisableControls();

					mMedicinePattern.setFieldInt("id", 0);
					mMedicine.setFieldInt("primary_medicine", 0);
					break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists the shareable medicines by name. Picking one loads its pattern and reloads the form
	 * through prepareData with that medicine as primary, which then shows the shared-schedule
	 * notice and disables the schedule controls.
	 */
	private void showSchedulePicker() {
		try {
			if(alPickableMedicationsSchedules == null || alPickableMedicationsSchedules.size() == 0) {
				return;
			}
			String[] list = new String[alPickableMedicationsSchedules.size()];
			int size = alPickableMedicationsSchedules.size();
			for(int i = 0; i < size; i++) {
				list[i] = alPickableMedicationsSchedules.get(i).getField("medicine_name");
			}

			new AlertDialog.Builder(context).setItems(list, (dialog, which) -> {
				mMedicinePattern = Table_MedicinePattern.get(DB, alPickableMedicationsSchedules.get(which).getFieldInt("pattern_id"));
				prepareData(alPickableMedicationsSchedules.get(which).getFieldInt("id"));
                mIsContentChanged = true;
			}).setNegativeButton(R.string.action_cancel, null).show();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    private void updateTextValue(EditText editText, int modifierValue) {
        updateTextValue(editText, modifierValue, false);
    }

    /**
     * Adds modifierValue to the integer in editText and writes it back, with a floor of 1, or 0
     * when zeroPossible. An empty field ignores the step and becomes the floor: "3" with -1 gives
     * 2, "1" with -1 gives 1 (or 0 with zeroPossible), and "" with +1 gives 1. Text that is not an
     * integer throws, which is caught and leaves the field unchanged. The write fires any watcher
     * on the field, which is how the buttons trigger regeneration.
     */
    private void updateTextValue(EditText editText, int modifierValue, boolean zeroPossible) {
        try {
            int currentValue = 0;
            if(!editText.getText().toString().isEmpty()) {
                currentValue = Integer.parseInt(editText.getText().toString()) + modifierValue;
            }

            currentValue = currentValue > 0 ? currentValue : (zeroPossible ? 0 : 1);
            editText.setText(String.valueOf(currentValue));
            hideFocus(editText);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Adjusts the schedule fields to the type code in edScheduleType's tag. The count hint names
	 * days, weeks, months or times. Among the four codes, only weekly shows the weekday boxes, and
	 * only number-of-times hides the interval row. An unknown code changes nothing.
	 */
	private void updateScheduleView() {
		try {
			String schedule_type = edScheduleType.getTag().toString().trim();
			switch(schedule_type) {
				case "W":
					//weekly
					edtScheduleTimes.setVisibility(View.VISIBLE);
					edtScheduleTimes.setHint(Lang.getString(context, R.string.label_no_of_weeks));
					edScheduleTimes.setHint(Lang.getString(context, R.string.label_no_of_weeks));
					llWeekDays.setVisibility(View.VISIBLE);
					rlScheduleInterval.setVisibility(View.VISIBLE);
					break;
				case "M":
					//monthly
					edtScheduleTimes.setVisibility(View.VISIBLE);
					edtScheduleTimes.setHint(Lang.getString(context, R.string.label_no_of_months));
					edScheduleTimes.setHint(Lang.getString(context, R.string.label_no_of_months));
					llWeekDays.setVisibility(View.GONE);
					rlScheduleInterval.setVisibility(View.VISIBLE);
					break;
				case "N":
					//number of times
					edtScheduleTimes.setVisibility(View.VISIBLE);
					edtScheduleTimes.setHint(Lang.getString(context, R.string.label_no_of_times));
					edScheduleTimes.setHint(Lang.getString(context, R.string.label_no_of_times));
					llWeekDays.setVisibility(View.GONE);
					rlScheduleInterval.setVisibility(View.GONE);
					break;
				case "D":
					//daily
					edtScheduleTimes.setVisibility(View.VISIBLE);
					edtScheduleTimes.setHint(Lang.getString(context, R.string.label_no_of_days));
					edScheduleTimes.setHint(Lang.getString(context, R.string.label_no_of_days));
					llWeekDays.setVisibility(View.GONE);
					rlScheduleInterval.setVisibility(View.VISIBLE);
					break;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set inside prepareData, and briefly while generateScheduleList corrects its own count
	 * fields. While set, generateScheduleList does nothing.
	 */
	private boolean mAvoidGeneration = false;

    /**
     * Rebuilds the day's time slots from the cycle controls, then the dated entry list. Empty or
     * "0" counts are written back as "1" before parsing. Once the watchers are attached, those
     * writes re-enter this method once with the corrected value. MedicineData.getDayBreakup turns
     * the cycle window, food timing, mode, count, interval and unit into the list of times that
     * drawDailyTimings lays out.
     */
    private void generateDailyTimings() {
        try {
			if(edTimesPerDay.getText().toString().isEmpty() || edTimesPerDay.getText().toString().equals("0")) {
				edTimesPerDay.setText("1");
			}
            if(edIntervalPerDay.getText().toString().isEmpty() || edIntervalPerDay.getText().toString().equals("0")) {
                edIntervalPerDay.setText("1");
            }
			int total = Integer.parseInt(edTimesPerDay.getText().toString());
			int interval = Integer.parseInt(edIntervalPerDay.getText().toString());
			String frequency = edIntervalPerDayFrq.getTag().toString(); //H, M

			String start_time = DateUtils.localToTime(edCycleStartTime.getText().toString());
			String end_time = DateUtils.localToTime(edCycleEndTime.getText().toString());
			boolean before_food = rbBeforeFood.isChecked();
			boolean daily_by_interval = rbIntervalPerDay.isChecked();

			ArrayList<String> times = MedicineData.getDayBreakup(context, start_time, end_time, before_food, daily_by_interval, total, interval, frequency);
			drawDailyTimings(times);

			generateScheduleList();
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Lays the slots out two per row. A new 48dp row with weight sum 2 starts at every even index,
	 * and each item gets width 0 and weight 1 so it fills half a row. Five slots give three rows,
	 * the last holding one half-width item.
	 */
	private void drawDailyTimings(ArrayList<String> alRawTimes) {
		try {
			llDailyTimings.removeAllViews();
			alDailyTimings.clear();

			LinearLayout llTR = null;
			for(int i = 0; i < alRawTimes.size(); i++) {
				//two timings per row
				if(i % 2 == 0) {
					llTR = new LinearLayout(this);
					llTR.setOrientation(LinearLayout.HORIZONTAL);
					llTR.setWeightSum(2f);
					LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					p.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
					llTR.setLayoutParams(p);
					llDailyTimings.addView(llTR);
				}
				View view = drawDailyTiming(i, alRawTimes.get(i));
				llTR.addView(view);
				alDailyTimings.add(view);

				//expand the width & weight
				LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
				p.width = 0;
				p.weight = 1f;
				view.setLayoutParams(p);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one slot item from the shared item layout, numbered from 1, with the date field
	 * hidden. Picking a new time changes only this slot and rebuilds the entries, so a hand-set
	 * slot time lasts until the next generateDailyTimings call. Returns null if building the item
	 * throws.
	 */
	private View drawDailyTiming(int i, String sTime) {
		try {
			TextView lblAlertID;
			final EditText edAlertDate, edAlertTime;

			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			final View view = layoutInflater.inflate(R.layout.__activity_medicine_schedule_entry_items, null);

			//obtain references to the UI widgets
			lblAlertID = view.findViewById(R.id.tvAlertID);
			edAlertDate = view.findViewById(R.id.edAlertDate);
			edAlertTime = view.findViewById(R.id.edAlertTime);

			lblAlertID.setText("#" + (i + 1));
			edAlertTime.setText(DateUtils.getLocalTime(sTime));

			//daily timings show only the time
			edAlertDate.setVisibility(View.GONE);

			edAlertTime.setOnClickListener(v -> {
                if(llScheduleDataContainer.isEnabled()) {
                    DateUtils.pickTime(null, edAlertTime.getText().toString(), context, (previous, picked) -> {
                        edAlertTime.setText(picked);
                        mIsContentChanged = true;
                        generateScheduleList();
                    });
                }
            });

			return view;
		} catch(Exception e) {
			Log.e("drawListItem", e.toString());
		}

		return null;
	}

	/**
	 * Marks the form changed on any edit of the name or stock.
	 */
	private final TextWatcher mTextWatcherChanges = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			mIsContentChanged = true;
		}
	};

    /**
     * Dosage edits also recompute the required stock, because it is entries times dosage.
     */
    private final TextWatcher mTextWatcherDosage = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mIsContentChanged = true;
            updateRequiredStock();
        }
    };

    private final TextWatcher mTextWatcherSchedule = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			generateScheduleList();

            mIsContentChanged = true;
        }
	};

	/**
	 * Expands the daily slots into dated dose entries, starting at the first slot not earlier than
	 * the start date and time, and repeating by schedule type, count, interval and weekdays. Each
	 * call discards the entries shown before, including hand-edited dates. It does nothing while
	 * mAvoidGeneration is set, and leaves an empty, hidden list with stock 0 when there are no
	 * slots.
	 */
	private void generateScheduleList() {
		try {
			if(mAvoidGeneration) {
				return;
			}

			llMedicineSchedulesContainer.setVisibility(View.GONE);
			llMedicineSchedules.removeAllViews();
			alMedicineSchedules.clear();

			edRequiredStock.setText("0");

			if(alDailyTimings.size() == 0) {
				return;
			}

			// The flag stops the watchers on these two fields from re-entering this method while
			// they are corrected: an empty or 0 count becomes 1, and an empty interval becomes 0.
			mAvoidGeneration = true;
			if(edScheduleTimes.getText().toString().isEmpty() || edScheduleTimes.getText().toString().equals("0")) {
				edScheduleTimes.setText("1");
			}
			if(edScheduleInterval.getText().toString().isEmpty()) {
				edScheduleInterval.setText("0");
			}
			mAvoidGeneration = false;

			//first check for medicine marked date and update accordingly.
			try {
				// A new pattern's start time follows its first slot, so the search below stops at
				// slot 0.
				if(mMedicinePattern.getFieldInt("id") == 0 && alDailyTimings.size() > 0) {
					View view = alDailyTimings.get(0);
					EditText edAlertTime = view.findViewById(R.id.edAlertTime);
					edMedicineFromTime.setText(edAlertTime.getText().toString());
				}
			} catch(Exception ignored) {
			}
			//generate based on schedule type
			String schedule_type = edScheduleType.getTag().toString().trim();
			int total = Integer.parseInt(edScheduleTimes.getText().toString());
			// The interval counts the periods skipped between repeats, so 1 is added. An interval
			// of 0 repeats every day, week or month, and an interval of 1 repeats every second
			// one.
			int freq_interval = Integer.parseInt(edScheduleInterval.getText().toString()) + 1;

			String medicine_mark_date = DateUtils.localToDate(edMedicineFromDate.getText().toString());
			// Start and slot date-times are built by joining the start date with a time, so the
			// search below compares times on the start date.
			Date medicine_current_date = DateUtils.getDateTime(medicine_mark_date + " " + DateUtils.localToTime(edMedicineFromTime.getText().toString()));

			// Searches the slots in list order for the first one at or after the start time; its
			// index is where the walk begins. With slots 08:00, 14:00 and 20:00 and a start time
			// of 10:00, the walk starts at 14:00, index 1.
			int medicine_mark_date_pos = 0;
			boolean foundCurrentDate = false;
			EditText edALert;
			Date mDate;
			for(int i = 0; i < alDailyTimings.size(); i++) {
				edALert = alDailyTimings.get(i).findViewById(R.id.edAlertTime);
				mDate = DateUtils.getDateTime(medicine_mark_date + " " + DateUtils.localToTime(edALert.getText().toString()));
				if(mDate.after(medicine_current_date) || mDate.equals(medicine_current_date)) {
					medicine_current_date = mDate;
					medicine_mark_date_pos = i;
					foundCurrentDate = true;
					break;
				}
			}
			if(!foundCurrentDate) {
				//all timings of the start day have passed, start on the next day
				medicine_current_date = DateUtils.addDateTime(medicine_current_date, 1, "D");
				// Takes slot 0's time on the next day, with the start index left at 0. In the
				// example above, a start time of 21:00 begins at 08:00 the next day.
				View view = alDailyTimings.get(0);
				edALert = view.findViewById(R.id.edAlertTime);
				medicine_current_date = DateUtils.getDateTime(DateUtils.getDateStr(medicine_current_date) + " " + DateUtils.localToTime(edALert.getText().toString()));
			}

			// Weekday flags are indexed Sunday=0 to Saturday=6, matching Calendar.DAY_OF_WEEK
			// minus 1 and the order of schedule_days.
			ArrayList<Boolean> alWeekDays = new ArrayList<>();
			ArrayList<Date> alDates = new ArrayList<>();
			alWeekDays.add(cbWeekDaySun.isChecked());
			alWeekDays.add(cbWeekDayMon.isChecked());
			alWeekDays.add(cbWeekDayTue.isChecked());
			alWeekDays.add(cbWeekDayWed.isChecked());
			alWeekDays.add(cbWeekDayThu.isChecked());
			alWeekDays.add(cbWeekDayFri.isChecked());
			alWeekDays.add(cbWeekDaySat.isChecked());

			Calendar cal;
			// Converts the count field into the number of entries: days, months or weeks times the
			// entries each period needs, or the entries themselves for number-of-times. Five days
			// with three slots give 15 entries. An unknown type gives none.
			switch(schedule_type) {
				case "D": //daily
					total = total * alDailyTimings.size();
					break;
				case "N": //no's
					//nothing to do. here total is the number of text input entries
					break;
				case "M": //monthly
					total = total * alDailyTimings.size();
					break;
				case "W": //weekly
					//calculate total available days.
					int weeklyCount = 0;
					for(int i = 0; i < alWeekDays.size(); i++) {
						weeklyCount += (alWeekDays.get(i) ? 1 : 0);
					}
					// For example, 2 weeks with Monday and Wednesday selected and three slots give
					// 2 × 3 × 2 = 12 entries. With no day selected the total is 0.
					total = total * (alDailyTimings.size() * weeklyCount);

					//move to the first selected week day
					cal = Calendar.getInstance();
					// Steps forward one day at a time, at most 7 times, until the date falls on a
					// selected weekday, keeping the time of day.
					cal.setTime(medicine_current_date);
					for(int i = 0; i < 7 && !alWeekDays.get(cal.get(Calendar.DAY_OF_WEEK) - 1); i++) {
						cal.add(Calendar.DATE, 1);
					}
					medicine_current_date = cal.getTime();

					//collect the selected days of one week
					for(int i = 0; i < 7; i++) {
						// alDates ends up holding the selected days among the 7 days starting at
						// that date, in date order, with the start day first.
						if(alWeekDays.get(cal.get(Calendar.DAY_OF_WEEK) - 1)) {
							alDates.add(cal.getTime());
						}

						cal.add(Calendar.DATE, 1);
					}
					break;
				default:
					total = 0;
					break;
			}

			// Each pass emits the current date-time as entry i. It then moves to the next slot on
			// the same date, or, after the last slot, goes back to slot 0's time and advances the
			// date by schedule type. alert_pos tracks the slot, and currentWeek is the index into
			// alDates of the day in use.
			int alert_pos = medicine_mark_date_pos, currentWeek = 0;
			for(int i = 0; i < total; i++) {
				String szDateTime = DateUtils.getDateTimeStr(medicine_current_date);
				View view = drawScheduleList(i, szDateTime);
				llMedicineSchedules.addView(view);
				alMedicineSchedules.add(view);

				if(alert_pos == alDailyTimings.size() - 1) {
					//get 1st value from the Daily List and update current date
					View firstView = alDailyTimings.get(0);
					edALert = firstView.findViewById(R.id.edAlertTime);
					medicine_current_date = DateUtils.getDateTime(DateUtils.getDateStr(medicine_current_date) + " " + DateUtils.localToTime(edALert.getText().toString()));

					//do stuff based on schedule type
					switch(schedule_type) {
						case "D": //daily
							medicine_current_date = DateUtils.addDateTime(medicine_current_date, freq_interval, "D");
							break;
						case "W": //weekly
							// move to the next selected day, shifting the week when all are used
							currentWeek++;
							// After the last collected day, every date in alDates moves forward
							// freq_interval weeks and the walk restarts at the first. With Monday
							// and Wednesday and an interval of 0, entries go Monday, Wednesday,
							// then the next Monday; with an interval of 1, the week in between is
							// skipped.
							if(currentWeek > alDates.size() - 1) {
								for(int j = 0, size = alDates.size(); j < size; j++) {
									Date tDate = alDates.get(j);
									alDates.remove(j);
									alDates.add(j, DateUtils.addDateTime(tDate, freq_interval, "W"));
								}
								currentWeek = 0;
							}
							// edALert still holds slot 0 from above and supplies the time on the
							// new day.
							medicine_current_date = DateUtils.getDateTime(DateUtils.getDateStr(alDates.get(currentWeek)) + " " + DateUtils.localToTime(edALert.getText().toString()));
							break;
						case "M": //monthly
							medicine_current_date = DateUtils.addDateTime(medicine_current_date, freq_interval, "m");
							break;
						case "N": //no's - continue on the next day
							medicine_current_date = DateUtils.addDateTime(medicine_current_date, 1, "D");
							break;
					}

					alert_pos = 0;
				} else {
					// The next slot is placed on the same date, even if its time is earlier than
					// the previous slot's.
					alert_pos++;
					//get next time from the Daily List
					View nextView = alDailyTimings.get(alert_pos);
					edALert = nextView.findViewById(R.id.edAlertTime);
					medicine_current_date = DateUtils.getDateTime(DateUtils.getDateStr(medicine_current_date) + " " + DateUtils.localToTime(edALert.getText().toString()));
				}
			}

			llMedicineSchedulesContainer.setVisibility(View.VISIBLE);

            updateRequiredStock();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Required stock is entries times dosage, with an empty dosage counted as 1, shown with two
     * decimals in the default locale. For example, 12 entries at 0.5 give 6.00 (6,00 in locales
     * with a decimal comma). A dosage that is not a number shows 0. saveList stores this text as
     * medicine_stock_needed.
     */
    private void updateRequiredStock() {
        try {
            String dosage = edDosage == null ? "1" : (edDosage.getText().toString().isEmpty() ? "1" : edDosage.getText().toString());
            edRequiredStock.setText(String.format(Locale.getDefault(), "%.2f", alMedicineSchedules.size() * Float.parseFloat(dosage)));
        } catch(Exception e) {
            e.printStackTrace();
            edRequiredStock.setText("0");
        }
    }

	/**
	 * Builds one dated entry row from the same item layout as the slots, parsing sTime with
	 * DateUtils.getDateTime. It receives both generated strings from getDateTimeStr and stored
	 * medicine_on values. Hand edits to a row's date or time only mark the form changed; they last
	 * until the next regeneration, and saveList reads them back from these fields. Returns null if
	 * building the row throws.
	 */
	private View drawScheduleList(int i, String sTime) {
		try {
			TextView lblAlertID;
			final EditText edAlertDate, edAlertTime;

			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			final View view = layoutInflater.inflate(R.layout.__activity_medicine_schedule_entry_items, null);

			//obtain references to the UI widgets
			lblAlertID = view.findViewById(R.id.tvAlertID);
			edAlertDate = view.findViewById(R.id.edAlertDate);
			edAlertTime = view.findViewById(R.id.edAlertTime);

			lblAlertID.setText("#" + (i + 1));
			Date dateTime = DateUtils.getDateTime(sTime);
			edAlertDate.setText(DateUtils.getLocalDate(dateTime));
			edAlertTime.setText(DateUtils.getLocalTime(dateTime));

			edAlertDate.setOnClickListener(v -> {
                if(llScheduleDataContainer.isEnabled()) {
                    DateUtils.pickDate(null, edAlertDate.getText().toString(), context, (previous, picked) -> {
                        edAlertDate.setText(picked);
                        mIsContentChanged = true;
                    });
                }
            });
			edAlertTime.setOnClickListener(v -> {
                if(llScheduleDataContainer.isEnabled()) {
                    DateUtils.pickTime(null, edAlertTime.getText().toString(), context, (previous, picked) -> {
                        edAlertTime.setText(picked);
                        mIsContentChanged = true;
                    });
                }
            });
			return view;
		} catch (Exception e) {
			Log.e("drawScheduleList", e.toString());
		}
		return null;
	}

	/**
	 * Validates, then saves in order: the pattern with its entries and reminders, then the
	 * medicine row pointing at that pattern, and finally closes with RESULT_OK. A name is
	 * required, and the new-or-select choice must have been made. An exception stops the save
	 * partway and leaves the screen open.
	 */
	private void saveList() {
		try {
			if(edMedicineName.getText().toString().isEmpty()) {
				MsgHelper.ToastIt(R.string.msg_name_shouldnt_empty);
				edMedicineName.requestFocus();
				return;
			}
			if(llEntryNewActions.getVisibility() == View.VISIBLE) {
				MsgHelper.ToastIt(R.string.select_a_schedule);
				return;
			}

			// Fills the list if it is empty. If generation yields nothing, the pattern still saves
			// with no entries.
			if(alMedicineSchedules.size() == 0) {
				generateScheduleList();
			}

			int pattern_id = mMedicinePattern.getFieldInt("id");
			// The pattern is written only if it is new or this medicine is not linked to a
			// primary. A linked medicine keeps sharing the primary's pattern and saves only its
			// own row.
			if(pattern_id == 0 || mMedicine.getFieldInt("primary_medicine") == 0) {
				// Form values map back to the codes prepareData reads: cycle_type 2 or 1,
				// medicate_when 1 or 2, unit and schedule_type from the tags, and the weekdays as
				// the 7-character T/- string.
				mMedicinePattern.setFieldInt("cycle_type", rbTimesPerDay.isChecked() ? 2 : 1);
				mMedicinePattern.setField("cycle_count", rbTimesPerDay.isChecked() ? edTimesPerDay.getText().toString() : edIntervalPerDay.getText().toString());
				mMedicinePattern.setField("cycle_interval", edIntervalPerDayFrq.getTag().toString());
				mMedicinePattern.setFieldInt("medicate_when", rbBeforeFood.isChecked() ? 1 : 2);
				mMedicinePattern.setField("start_time", DateUtils.localToTime(edCycleStartTime.getText().toString()));
				mMedicinePattern.setField("end_time", DateUtils.localToTime(edCycleEndTime.getText().toString()));

				mMedicinePattern.setField("schedule_type", edScheduleType.getTag().toString());
				mMedicinePattern.setField("schedule_count", edScheduleTimes.getText().toString());
				mMedicinePattern.setField("schedule_interval", edScheduleInterval.getText().toString());
				String schedule_days = (cbWeekDaySun.isChecked() ? "T" : "-") +
						(cbWeekDayMon.isChecked() ? "T" : "-") +
						(cbWeekDayTue.isChecked() ? "T" : "-") +
						(cbWeekDayWed.isChecked() ? "T" : "-") +
						(cbWeekDayThu.isChecked() ? "T" : "-") +
						(cbWeekDayFri.isChecked() ? "T" : "-") +
						(cbWeekDaySat.isChecked() ? "T" : "-");
				mMedicinePattern.setField("schedule_days", schedule_days);

				// start_from joins the converted from-date and from-time with a space, the same
				// form prepareData parses back with DateUtils.getDateTime.
				mMedicinePattern.setField("start_from", DateUtils.localToDate(edMedicineFromDate.getText().toString()) + " " + DateUtils.localToTime(edMedicineFromTime.getText().toString()));
				mMedicinePattern.setFieldInt("pid", PID);
				mMedicinePattern.save(DB);
				// Read again after save; the entries and the medicine are linked to this id.
				int new_pattern_id = mMedicinePattern.getFieldInt("id");

				//clear the schedules of the previously saved pattern
				if(pattern_id > 0) {
					// Entries of the pattern being updated are removed before the list is written
					// again.
					Table_MedicineSchedules.deleteAll(DB, pattern_id, false);
				}

				String onday;
				View view;
				EditText edALert, edALertDate;
				Date dDate;
				// Entries are sorted by their displayed date and time, since hand edits can put
				// them out of order. medicine_no follows this order, starting at 1.
				Date currentDate = DateUtils.getDateTime();
				Collections.sort(alMedicineSchedules, (object1, object2) -> {
                    EditText edALertDate1, edALert1;
                    edALertDate1 = object1.findViewById(R.id.edAlertDate);
                    edALert1 = object1.findViewById(R.id.edAlertTime);
                    Date dDate1 = DateUtils.getDateTime(DateUtils.localToDate(edALertDate1.getText().toString()) + " " + DateUtils.localToTime(edALert1.getText().toString()));

                    EditText edALertDate2, edALert2;
                    edALertDate2 = object2.findViewById(R.id.edAlertDate);
                    edALert2 = object2.findViewById(R.id.edAlertTime);

                    Date dDate2 = DateUtils.getDateTime(DateUtils.localToDate(edALertDate2.getText().toString()) + " " + DateUtils.localToTime(edALert2.getText().toString()));

                    return dDate1.compareTo(dDate2);
                });
				for(int i = 0, size = alMedicineSchedules.size(); i < size; i++) {
					view = alMedicineSchedules.get(i);
					edALertDate = view.findViewById(R.id.edAlertDate);
					edALert = view.findViewById(R.id.edAlertTime);
					onday = DateUtils.localToDate(edALertDate.getText().toString()) + " " + DateUtils.localToTime(edALert.getText().toString());
					dDate = DateUtils.getDateTime(onday);
					// When updating an existing pattern, a date-time for which getSameDate still
					// finds a row is skipped, which leaves a gap in medicine_no.
					if(pattern_id > 0 && Table_MedicineSchedules.getSameDate(DB, onday, pattern_id) != null) {
						continue;
					}

					Table_MedicineSchedules patternSchedule = new Table_MedicineSchedules();
					patternSchedule.setFieldInt("pid", PID);
					patternSchedule.setFieldInt("pattern_id", new_pattern_id);
					patternSchedule.setFieldInt("medicine_no", i + 1);
					patternSchedule.setField("medicine_on", onday);
					patternSchedule.save(DB);

					// Only entries later than currentDate get a reminder, tied to the new schedule
					// row's id with type "C".
					if(dDate.after(currentDate)) {
						Reminder reminder = new Reminder(context, Db);
						reminder.enabled = true;
						reminder.reminded = false;
						reminder.changed = true;
						reminder.voice_enabled = true;
						reminder.popup_enabled = true;
						reminder.PID = patternSchedule.getFieldInt("id");
						reminder.type = "C";
                        reminder.remindOn = onday;
						reminder.repeatFrq = "N";
						reminder.msgMode = "JAM";
						reminder.msgAlt = "JAM";
						reminder.frqDays = 1;
						reminder.snooze_total = 0.0;
						reminder.save(patternSchedule.getFieldInt("id"), "C");
					}
				}

				// The medicine row below points at the pattern just written.
				pattern_id = new_pattern_id;
			}

			// An empty dosage is stored as 1 and an empty stock as 0. The needed stock is the text
			// updateRequiredStock last wrote.
			String dosage = edDosage.getText().toString().isEmpty() ? "1" :  edDosage.getText().toString();
			String stock = edStock.getText().toString().isEmpty() ? "0" :  edStock.getText().toString();

			mMedicine.setFieldInt("pid", PID);
			mMedicine.setFieldInt("pattern_id", pattern_id);
			mMedicine.setField("medicine_name", edMedicineName.getText().toString());
			mMedicine.setField("medicine_dosage", dosage);
			mMedicine.setField("medicine_stock", stock);
			mMedicine.setField("medicine_stock_needed", edRequiredStock.getText().toString());
			mMedicine.save(DB, true);

			// The flag is cleared first so closing does not prompt again.
			mIsContentChanged = false;
			hideFocus(edMedicineFromDate);
			setResult(RESULT_OK);
			finish();
		} catch(Exception  e) {
			e.printStackTrace();
		}
	}
}
