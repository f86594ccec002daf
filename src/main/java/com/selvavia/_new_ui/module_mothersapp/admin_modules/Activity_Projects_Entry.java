/*
 * Loads one schedule event into the shared edit form, lets the user change it, and writes it back
 * in one of two modes chosen by FROM_TEMPLATE. The mode picks which table object holds the record,
 * which rows of the form are shown, which loader fills it and which saver writes it. Both paths
 * share the name check and close logic in saveEvent. Coded values such as the parent event and
 * time units are kept in view tags and shown by name. contentChanged, set by text watchers, check
 * boxes and pickers, makes leaving ask whether to save. The static amount and unit helpers at the
 * end are also used by Activity_Milestones_Entry.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.admin_modules;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectManager;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectSchedule;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectScheduleReminders;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.TemplateProjectSchedule;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

/**
 * Edits one schedule event of a project ("PID"); "ID" 0 or absent adds one. With "FROM_TEMPLATE"
 * it is an event of a template project (template_project_schedule: the event it comes after, how
 * long after); otherwise an event of a started project (project_schedule: start and end dates),
 * whose reminders are made again on save. Saving closes with result 16.
 */
public class Activity_Projects_Entry extends ActivityEx {
    /**
     * ID is the event being edited, 0 for a new one and the saved ID afterwards; PID is the owning
     * project, a template project or a started one depending on fromTemplate.
     */
    private int ID, PID;
    private boolean fromTemplate;
    private boolean contentChanged;
    /**
     * Only one of these two is used per screen, chosen by fromTemplate; each keeps the record
     * being edited in its record field from load to save.
     */
    private TemplateProjectSchedule templateSchedule;
    private ProjectSchedule projectSchedule;

    EditText edEventName, edDescription, edParent, edAfter, edAfterType, edStartDate, edEndDate;
    EditText edAlertBefore, edAlertBeforeType, edIncompleteAfter, edIncompleteAfterType,
            edFailureAfter, edFailureAfterType, edDoctorAfter, edDoctorAfterType;
    CheckBox cbIncomplete, cbFailure, cbDoctor;

    /**
     * Attached only to the typed fields; the pickers set the flag in their own callbacks.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            contentChanged = true;
        }
    };

    public Activity_Projects_Entry() {
        ID = 0;
        contentChanged = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mm_activity_schedule_item_edit);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ID = getIntent().getIntExtra("ID", 0);
        PID = getIntent().getIntExtra("PID", 0);
        fromTemplate = getIntent().getBooleanExtra("FROM_TEMPLATE", false);

        templateSchedule = new TemplateProjectSchedule(context, Db);
        projectSchedule = new ProjectSchedule(context, Db);

        // Events have no item type, so that row of the shared layout is hidden.
        findViewById(R.id.edItemType).setVisibility(View.GONE);
        edEventName = findViewById(R.id.edEventName);
        edDescription = findViewById(R.id.edDescription);
        edParent = findViewById(R.id.edParent);
        edAfter = findViewById(R.id.edAfter);
        edAfterType = findViewById(R.id.edAfterType);
        edStartDate = findViewById(R.id.edStartDate);
        edEndDate = findViewById(R.id.edEndDate);
        edAlertBefore = findViewById(R.id.edAlertBefore);
        edAlertBeforeType = findViewById(R.id.edAlertBeforeType);
        cbIncomplete = findViewById(R.id.cbIncomplete);
        edIncompleteAfter = findViewById(R.id.edIncompleteAfter);
        edIncompleteAfterType = findViewById(R.id.edIncompleteAfterType);
        cbFailure = findViewById(R.id.cbFailure);
        edFailureAfter = findViewById(R.id.edFailureAfter);
        edFailureAfterType = findViewById(R.id.edFailureAfterType);
        cbDoctor = findViewById(R.id.cbDoctor);
        edDoctorAfter = findViewById(R.id.edDoctorAfter);
        edDoctorAfterType = findViewById(R.id.edDoctorAfterType);

        // A template event is placed after another event; a started project's event has dates.
        edParent.setVisibility(fromTemplate ? View.VISIBLE : View.GONE);
        findViewById(R.id.llAfter).setVisibility(fromTemplate ? View.VISIBLE : View.GONE);
        findViewById(R.id.llDates).setVisibility(fromTemplate ? View.GONE : View.VISIBLE);

        if (fromTemplate) loadTemplateEvent();
        else loadProjectEvent();

        // The unit fields, the parent field and both date fields share one listener; hidden views
        // cannot be tapped, so only the current mode's pickers fire.
        View.OnClickListener onClick = this::onClick;
        for (EditText typeField : new EditText[]{edAfterType, edAlertBeforeType, edIncompleteAfterType, edFailureAfterType, edDoctorAfterType})
            typeField.setOnClickListener(onClick);
        edParent.setOnClickListener(onClick);
        edStartDate.setOnClickListener(onClick);
        edEndDate.setOnClickListener(onClick);

        // Added after the fields are filled, so loading them does not mark the form as changed.
        for (EditText field : new EditText[]{edEventName, edDescription, edAfter, edAlertBefore, edIncompleteAfter, edFailureAfter, edDoctorAfter})
            field.addTextChangedListener(mTextWatcher);
        for (CheckBox check : new CheckBox[]{cbIncomplete, cbFailure, cbDoctor})
            check.setOnCheckedChangeListener((buttonView, isChecked) -> contentChanged = true);
    }

    private void loadTemplateEvent() {
        TemplateProjectSchedule.Record r = templateSchedule.record;
        // A new event, or one that cannot be opened, starts blank in template project PID. In this
        // record PRID is the owning project and PID is the parent event, the reverse of this
        // class's PID field.
        if (!(ID > 0 && templateSchedule.open(ID))) {
            r.clear();
            r.PRID = PID;
        }
        edEventName.setText(r.EVENT_NAME);
        edDescription.setText(r.DESCRIPTION);
        // Parent 0 shows the none label; otherwise the name comes with the opened record as
        // PID_NAME, so no extra lookup is needed.
        edParent.setTag(r.PID);
        edParent.setText(r.PID > 0 ? r.PID_NAME : Lang.getString(context, R.string.label_schedule_item_none));
        setAmount(context, edAfter, edAfterType, r.EVENT_AFTER, r.EVENT_AFTER_TYPE);
        setAmount(context, edAlertBefore, edAlertBeforeType, r.ALERT_BEFORE, r.ALERT_BEFORE_TYPE);
        cbIncomplete.setChecked("T".equals(r.INCOMPLETE_REMINDER));
        setAmount(context, edIncompleteAfter, edIncompleteAfterType, r.INCOMPLETE_AFTER, r.INCOMPLETE_AFTER_TYPE);
        cbFailure.setChecked("T".equals(r.FAILURE_REMINDER));
        setAmount(context, edFailureAfter, edFailureAfterType, r.FAILURE_AFTER, r.FAILURE_AFTER_TYPE);
        cbDoctor.setChecked("T".equals(r.DOCTOR_REMINDER));
        setAmount(context, edDoctorAfter, edDoctorAfterType, r.DOCTOR_REMINDER_AFTER, r.DOCTOR_REMINDER_AFTER_TYPE);
    }

    private void loadProjectEvent() {
        ProjectSchedule.Record r = projectSchedule.record;
        // ID 0 or a failed open gives a blank record in started project PID.
        if (!(ID > 0 && projectSchedule.open(ID))) {
            // A new event of a started project runs from today for a day.
            r.clear();
            r.PID = PID;
            r.START_DATE = DateUtils.getDateTimeStr();
            r.END_DATE = r.START_DATE;
        }
        edEventName.setText(r.EVENT_NAME);
        edDescription.setText(r.DESCRIPTION);
        // Stored dates are shown in local form; saveProjectEvent converts them back before saving.
        edStartDate.setText(DateUtils.getLocalDate(r.START_DATE));
        edEndDate.setText(DateUtils.getLocalDate(r.END_DATE));
        // This mode has no parent or offset, so only the alert and reminder settings are filled
        // besides the dates.
        setAmount(context, edAlertBefore, edAlertBeforeType, r.ALERT_BEFORE, r.ALERT_BEFORE_TYPE);
        cbIncomplete.setChecked("T".equals(r.INCOMPLETE_REMINDER));
        setAmount(context, edIncompleteAfter, edIncompleteAfterType, r.INCOMPLETE_AFTER, r.INCOMPLETE_AFTER_TYPE);
        cbFailure.setChecked("T".equals(r.FAILURE_REMINDER));
        setAmount(context, edFailureAfter, edFailureAfterType, r.FAILURE_AFTER, r.FAILURE_AFTER_TYPE);
        cbDoctor.setChecked("T".equals(r.DOCTOR_REMINDER));
        setAmount(context, edDoctorAfter, edDoctorAfterType, r.DOCTOR_REMINDER_AFTER, r.DOCTOR_REMINDER_AFTER_TYPE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mm_menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home and cancel both go through onBackPressed, so unsaved changes still prompt before
        // closing.
        if (id == android.R.id.home || id == R.id.action_cancel) onBackPressed();
        else if (id == R.id.action_save) saveEvent();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With no changes, the form closes with the starting intent, which after a save carries
        // the saved ID.
        if (contentChanged) confirmClose();
        else {
            hideFocus(edEventName);
            setResult(RES_REFRESH, getIntent());
            finish();
        }
    }

    /**
     * Yes closes only if saveEvent succeeds; No drops the changes by clearing the flag and calling
     * onBackPressed again; Cancel leaves the form open.
     */
    private void confirmClose() {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.label_confirm)
                    .setMessage(Lang.getString(context, R.string.label_confirm_save_changes))
                    .setPositiveButton(R.string.action_yes_need, (dialog, whichButton) -> saveEvent())
                    .setNegativeButton(R.string.action_no_need, (dialog, whichButton) -> {
                        contentChanged = false;
                        onBackPressed();
                    })
                    .setNeutralButton(R.string.action_cancel, null).show();
        } catch (Exception e) {
            Log.e("confirmClose", e.toString());
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edParent:
                showParentList();
                break;
            case R.id.edStartDate:
            case R.id.edEndDate: {
                final EditText edDate = (EditText) v;
                // The picker gets the field's current text and reports the old and new values.
                // Picking the same date again does not mark the form changed, and an earlier
                // change is never cleared.
                DateUtils.pickDate(null, edDate.getText().toString(), context, (oldDate, date) -> {
                    contentChanged = contentChanged || !oldDate.equals(date);
                    edDate.setText(date);
                });
                break;
            }
            default:
                // Every other view given this listener is one of the five unit fields.
                showUnitList(context, (EditText) v, () -> contentChanged = true);
                break;
        }
    }

    /**
     * The other events of the same template project; "none" puts this one first.
     */
    private void showParentList() {
        // A separate instance reads the template project's events, so the record being edited in
        // templateSchedule is kept.
        final TemplateProjectSchedule events = new TemplateProjectSchedule(context, Db);
        events.openEvents(PID);
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Integer> ids = new ArrayList<>();
        names.add(Lang.getString(context, R.string.label_schedule_item_none));
        ids.add(0);
        for (TemplateProjectSchedule.Record r : events.recordsList) {
            // The event being edited is left out so it cannot become its own parent; index 0 is
            // none with ID 0, which keeps names and ids aligned.
            if (r.ID == ID) continue;
            names.add(r.EVENT_NAME);
            ids.add(r.ID);
        }
        new AlertDialog.Builder(context)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    // The tag gets the ID at the tapped index: with events 3 and 4 while editing
                    // 4, ids are 0 and 3, so tapping the second entry stores 3.
                    edParent.setTag(ids.get(which));
                    edParent.setText(names.get(which));
                    contentChanged = true;
                })
                .setNeutralButton(R.string.action_cancel, null).show();
    }

    /**
     * The form closes only when the save succeeds; a missing name keeps it open.
     */
    private void saveEvent() {
        try {
            // Trimmed before the check, so blank or spaces-only names are rejected in both modes.
            String name = edEventName.getText().toString().trim();
            if (name.isEmpty()) {
                edEventName.setError(Lang.getString(context, R.string.msg_name_required));
                MsgHelper.ToastIt(R.string.msg_name_required);
                return;
            }
            // Each saver returns false on its own failures, which leaves the form open; only a
            // true result clears the flag so onBackPressed closes.
            boolean saved = fromTemplate ? saveTemplateEvent(name) : saveProjectEvent(name);
            if (saved) {
                contentChanged = false;
                onBackPressed();
            }
        } catch (Exception e) {
            Log.e("saveEvent", e.toString());
            MsgHelper.ToastIt(e.toString());
        }
    }

    private boolean saveTemplateEvent(String name) {
        TemplateProjectSchedule.Record r = templateSchedule.record;
        r.PRID = PID;
        // The parent tag holds an Integer from loading or from the parent list, with 0 for none.
        r.PID = Integer.parseInt(edParent.getTag().toString());
        r.EVENT_NAME = name;
        r.DESCRIPTION = edDescription.getText().toString().trim();
        r.EVENT_AFTER = getAmount(edAfter);
        r.EVENT_AFTER_TYPE = edAfterType.getTag().toString();
        r.ALERT_BEFORE = getAmount(edAlertBefore);
        r.ALERT_BEFORE_TYPE = edAlertBeforeType.getTag().toString();
        r.INCOMPLETE_REMINDER = cbIncomplete.isChecked() ? "T" : "F";
        r.INCOMPLETE_AFTER = getAmount(edIncompleteAfter);
        r.INCOMPLETE_AFTER_TYPE = edIncompleteAfterType.getTag().toString();
        r.FAILURE_REMINDER = cbFailure.isChecked() ? "T" : "F";
        r.FAILURE_AFTER = getAmount(edFailureAfter);
        r.FAILURE_AFTER_TYPE = edFailureAfterType.getTag().toString();
        r.DOCTOR_REMINDER = cbDoctor.isChecked() ? "T" : "F";
        r.DOCTOR_REMINDER_AFTER = getAmount(edDoctorAfter);
        r.DOCTOR_REMINDER_AFTER_TYPE = edDoctorAfterType.getTag().toString();
        // A failed save or an ID of 0 or below keeps the form open; otherwise the ID is put in the
        // intent so the caller receives it.
        if (!templateSchedule.save(r) || r.ID <= 0) return false;
        ID = r.ID;
        getIntent().putExtra("ID", ID);
        return true;
    }

    private boolean saveProjectEvent(String name) {
        // Both local dates are converted and passed through calculateEventDate with a zero offset,
        // which gives the strings that the check below and the record use.
        String startDate = ProjectManager.calculateEventDate(DateUtils.localToDate(edStartDate.getText().toString()), 0, "D");
        String endDate = ProjectManager.calculateEventDate(DateUtils.localToDate(edEndDate.getText().toString()), 0, "D");
        // Only an end strictly before the start is rejected, so an event with equal dates passes;
        // on rejection the error shows on the end date and the form stays open.
        if (DateUtils.getDate(endDate).before(DateUtils.getDate(startDate))) {
            edEndDate.setError(Lang.getString(context, R.string.msg_schedule_item_dates));
            MsgHelper.ToastIt(R.string.msg_schedule_item_dates);
            return false;
        }

        ProjectSchedule.Record r = projectSchedule.record;
        r.PID = PID;
        r.EVENT_NAME = name;
        r.DESCRIPTION = edDescription.getText().toString().trim();
        // The entry time is set only for a new event; an existing event keeps its first value.
        if (r.ID <= 0) r.ENTRY_TIME = DateUtils.getDateTimeStr();
        r.START_DATE = startDate;
        r.END_DATE = endDate;
        // A finished event keeps its outcome; any other follows its new dates.
        if (!ProjectSchedule.SCHEDULE_STATUS_COMPLETED.equals(r.SCHEDULE_STATUS) && !ProjectSchedule.SCHEDULE_STATUS_FAILED.equals(r.SCHEDULE_STATUS))
            r.SCHEDULE_STATUS = ProjectSchedule.getCurrentScheduleStatus(startDate, endDate);
        r.ALERT_BEFORE = getAmount(edAlertBefore);
        r.ALERT_BEFORE_TYPE = edAlertBeforeType.getTag().toString();
        r.INCOMPLETE_REMINDER = cbIncomplete.isChecked() ? "T" : "F";
        r.INCOMPLETE_AFTER = getAmount(edIncompleteAfter);
        r.INCOMPLETE_AFTER_TYPE = edIncompleteAfterType.getTag().toString();
        r.FAILURE_REMINDER = cbFailure.isChecked() ? "T" : "F";
        r.FAILURE_AFTER = getAmount(edFailureAfter);
        r.FAILURE_AFTER_TYPE = edFailureAfterType.getTag().toString();
        r.DOCTOR_REMINDER = cbDoctor.isChecked() ? "T" : "F";
        r.DOCTOR_REMINDER_AFTER = getAmount(edDoctorAfter);
        r.DOCTOR_REMINDER_AFTER_TYPE = edDoctorAfterType.getTag().toString();
        // This save returns a number, and zero or less means failure; the record's ID is then read
        // for the intent and the reminders.
        if (projectSchedule.save(r) <= 0) return false;
        ID = r.ID;
        getIntent().putExtra("ID", ID);

        // The event's reminders follow its dates, as when the project laid it out (an event
        // already over gets none).
        ProjectScheduleReminders reminders = new ProjectScheduleReminders(context, Db);
        // Old reminders are removed in every case, so a re-save never keeps reminders made for
        // earlier dates, even when no new ones follow.
        reminders.deleteAll(PID, ID);
        // The status tested here is either the kept outcome or the one just derived from the new
        // dates.
        if (!ProjectSchedule.SCHEDULE_STATUS_NODATA.equals(r.SCHEDULE_STATUS) && !ProjectSchedule.SCHEDULE_STATUS_COMPLETED.equals(r.SCHEDULE_STATUS)
                && !ProjectSchedule.SCHEDULE_STATUS_FAILED.equals(r.SCHEDULE_STATUS))
            reminders.createAndSaveAllReminders(r, PID, ID, r.START_DATE, r.END_DATE);
        return true;
    }

    // -------------------------------------Amount and unit (schedule_frequency) fields.

    /**
     * The unit's code is kept as the tag and its name shown, as on the template lists.
     */
    static void setAmount(Context context, EditText edAmount, EditText edUnit, int amount, String unit) {
        // The amount is always shown as a number, so 0 appears as 0 rather than blank.
        edAmount.setText(String.valueOf(amount));
        // A missing unit defaults to D: for amount 3 and a null unit, the amount shows 3, the tag
        // gets D, and the shown unit name is looked up from the schedule_frequency arrays by that
        // code.
        String code = TextUtils.isEmpty(unit) ? "D" : unit;
        edUnit.setTag(code);
        edUnit.setText(Lang.altVal(context, R.array.schedule_frequency_values, R.array.schedule_frequency_list, code, ""));
    }

    /**
     * An empty or unreadable amount counts as 0.
     */
    static int getAmount(EditText edAmount) {
        try {
            // Trimmed first, so " 7 " gives 7; empty text, 2.5 or letters throw and give 0 instead
            // of stopping the save.
            return Integer.parseInt(edAmount.getText().toString().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static void showUnitList(Context context, final EditText edUnit, final Runnable afterPick) {
        // The two arrays are read by the same index: the position picked in list selects the code
        // from values.
        final String[] list = Lang.getStringArray(context, R.array.schedule_frequency_list);
        final String[] values = Lang.getStringArray(context, R.array.schedule_frequency_values);
        // The current tag preselects its entry through Lang.posOf, and a null tag is passed as an
        // empty string.
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(list, Lang.posOf(context, R.array.schedule_frequency_values, edUnit.getTag() == null ? "" : edUnit.getTag().toString()), (DialogInterface dialog, int index) -> {
                    edUnit.setTag(values[index]);
                    edUnit.setText(list[index]);
                    // afterPick may be null; both entry screens pass one that sets contentChanged,
                    // even when the same unit is picked again. The dialog closes after a single
                    // pick.
                    if (afterPick != null) afterPick.run();
                    dialog.dismiss();
                })
                .setNeutralButton(R.string.action_cancel, null).show();
    }
}
