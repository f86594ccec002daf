/*
 * Provides the reminder part of a filter panel: a status choice (pending or queued), a planning
 * frequency and a plan category, held in mFilterData under REMINDER_* keys and turned into SQL
 * fragments. attach inflates the section, looks up its views, fills them through dataToView and
 * then sets the click listeners; viewToData copies the views back into mFilterData. Clicks open
 * choice dialogs fed by string arrays or the para table, then call applyFilter. updateView,
 * hasFilter and getFilter all branch on an integer type: 30, 31 and 35 use the status condition,
 * 32 uses plan and category, and any other type uses only the base class. Each fragment starts
 * with " AND" and uses the table aliases T, R and RQ, so the caller's query must define them.
 */
package main.java.com.selvavia._new_ui.filters;

import android.app.AlertDialog;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.module_todo.Activity_TodoTypes;

public class Filters_Reminders extends Filters_Base {

    /**
     * These stay null until attach runs, which is why dataToView and viewToData check
     * rgFiltersReminderMAIN before touching any view.
     */
    public LinearLayout llFiltersReminder;
    public RadioGroup rgFiltersReminderMAIN;
    public RadioButton rgFiltersReminderStatusP, rgFiltersReminderStatusQ;
    public LinearLayout llFiltersReminderPLAN;
    public EditText edFilterReminderPlannedFor, edFilterReminderCategoryFilter;
    public Button btnFilterReminderNewPlan;

    public Filters_Reminders(ActivityEx mContext) {
        super(mContext);
        enableFilter();
    }

    @Override
    public void resetFilter() {
        super.resetFilter();
        // init runs after super.resetFilter, so the reminder keys go back to pending, all plans
        // and all categories.
        init();
    }

    @Override
    public void attach() {
        // The section is added to the filter panel first, as the other filters do; its views are
        // then looked up in the activity.
        addView(R.layout.__filter_reminders);
        llFiltersReminder = mContext.findViewById(R.id.llFiltersReminder);
        rgFiltersReminderMAIN = mContext.findViewById(R.id.rgFiltersReminderMAIN);
        llFiltersReminderPLAN = mContext.findViewById(R.id.llFiltersReminderPLAN);
        rgFiltersReminderStatusP = mContext.findViewById(R.id.rgFiltersReminderStatusP);
        rgFiltersReminderStatusQ = mContext.findViewById(R.id.rgFiltersReminderStatusQ);
        edFilterReminderPlannedFor = mContext.findViewById(R.id.edFilterReminderPlannedFor);
        edFilterReminderCategoryFilter = mContext.findViewById(R.id.edFilterReminderCategoryFilter);
        btnFilterReminderNewPlan = mContext.findViewById(R.id.btnFilterReminderNewPlan);

        // The plan and category ids go into the view tags here; viewToData and showPlan later call
        // getTag().toString() on them, so the tags must be set before any click is handled.
        dataToView();
        rgFiltersReminderStatusP.setOnClickListener(this);
        rgFiltersReminderStatusQ.setOnClickListener(this);
        edFilterReminderPlannedFor.setOnClickListener(this);
        edFilterReminderCategoryFilter.setOnClickListener(this);
        btnFilterReminderNewPlan.setOnClickListener(this);

        super.attach();
    }

    @Override
    public void init() {
        // "P" and "A" are also the defaults that dataToView, hasFilter and getFilter fall back to,
        // and an empty category id means no category condition.
        mFilterData.putString("REMINDER_STATUS_ID", "P");
        mFilterData.putString("REMINDER_STATUS_NAME", Lang.getString(mContext, R.string.label_pending));
        mFilterData.putString("REMINDER_PLAN_ID", "A");
        mFilterData.putString("REMINDER_PLAN_NAME", Lang.getString(mContext, R.string.label_all));
        mFilterData.putString("REMINDER_PLAN_CATG_ID", "");
        mFilterData.putString("REMINDER_PLAN_CATG_NAME", Lang.getString(mContext, R.string.label_all));
        super.init();
    }

    @Override
    public void dataToView() {
        if (rgFiltersReminderMAIN != null) {
            // Only "Q" checks the queue button; any other stored value, or none, shows pending.
            if (TextUtils.equals("Q", mFilterData.getString("REMINDER_STATUS_ID", "P")))
                rgFiltersReminderStatusQ.setChecked(true);
            else
                rgFiltersReminderStatusP.setChecked(true);

            // The code is kept in the view's tag and the label in its text; viewToData reads both
            // back.
            edFilterReminderPlannedFor.setTag(mFilterData.getString("REMINDER_PLAN_ID", "A"));
            edFilterReminderPlannedFor.setText(mFilterData.getString("REMINDER_PLAN_NAME", Lang.getString(mContext, R.string.label_all)));
            edFilterReminderCategoryFilter.setTag(mFilterData.getString("REMINDER_PLAN_CATG_ID", ""));
            edFilterReminderCategoryFilter.setText(mFilterData.getString("REMINDER_PLAN_CATG_NAME", Lang.getString(mContext, R.string.label_all)));
        }
        super.dataToView();
    }

    @Override
    public void viewToData() {
        if (rgFiltersReminderMAIN != null) {
            // The status name comes from string resources, not from the view, and only "Q" or "P"
            // is ever stored here.
            if (rgFiltersReminderStatusQ.isChecked()) {
                mFilterData.putString("REMINDER_STATUS_ID", "Q");
                mFilterData.putString("REMINDER_STATUS_NAME", Lang.getString(mContext, R.string.queue));
            } else {
                mFilterData.putString("REMINDER_STATUS_ID", "P");
                mFilterData.putString("REMINDER_STATUS_NAME", Lang.getString(mContext, R.string.label_pending));
            }
            mFilterData.putString("REMINDER_PLAN_ID", edFilterReminderPlannedFor.getTag().toString());
            mFilterData.putString("REMINDER_PLAN_NAME", edFilterReminderPlannedFor.getText().toString());
            mFilterData.putString("REMINDER_PLAN_CATG_ID", edFilterReminderCategoryFilter.getTag().toString());
            mFilterData.putString("REMINDER_PLAN_CATG_NAME", edFilterReminderCategoryFilter.getText().toString());
        }
        super.viewToData();
    }

    @Override
    public void onClick(View v) {
        try {
            int sel;
            switch (v.getId()) {
                case R.id.edFilterReminderPlannedFor:
                    showPlan();
                    break;

                case R.id.edFilterReminderCategoryFilter:
                    showCatgList();
                    break;

                // A status change is applied at once, with no dialog.
                case R.id.rgFiltersReminderStatusP:
                case R.id.rgFiltersReminderStatusQ:
                    applyFilter();
                    break;

                case R.id.btnFilterReminderNewPlan:
                    // Preselect the planning frequency that matches the current filter
                    switch (mFilterData.getString("REMINDER_PLAN_ID", "A")) {
                        // The current plan id sets the frequency index for the new-plan screen:
                        // "W" gives 1, "M" 2, "Y" 3, and "A", "D" or any other id 0; a filter on
                        // "M" opens it with index 2.
                        case "W":
                            sel = 1;
                            break;
                        case "M":
                            sel = 2;
                            break;
                        case "Y":
                            sel = 3;
                            break;
                        default:
                            sel = 0;
                            break;
                    }
                    Activity_TodoTypes.startTodoWith(mContext, "PLAN", "Planning", sel);
                    break;

                default:
                    super.onClick(v);
                    break;
            }
        } catch (Exception e) {
            // Any exception from a handler or dialog is printed and not rethrown.
            e.printStackTrace();
        }

    }

    private void showPlan() {
        // The two arrays are read as parallel lists, label and code at the same index, so they
        // must keep the same length and order.
        final String[] strPlanningFor = Lang.getStringArray(mContext, R.array.todo_planning_for_filter);
        final String[] strPlanningForVal = Lang.getStringArray(mContext, R.array.todo_planning_for_values_filter);

        String curVal = edFilterReminderPlannedFor.getTag().toString();
        int sel = 0;

        // If the current code is not in the value array, the first entry stays selected.
        for (int i = 0; i < strPlanningForVal.length; i++)
            if (strPlanningForVal[i].equals(curVal)) {
                sel = i;
                break;
            }

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.label_planned_for)
                .setSingleChoiceItems(strPlanningFor, sel, (dialog, which) -> {
                    // Choosing an entry stores label and code in the field and applies the filter;
                    // Cancel leaves both as they were.
                    edFilterReminderPlannedFor.setText(strPlanningFor[which]);
                    edFilterReminderPlannedFor.setTag(strPlanningForVal[which]);
                    applyFilter();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void showCatgList() {
        // The cursor is closed when the try block ends, after the dialog is built; the arrays are
        // filled first, so the dialog does not need the cursor.
        try (Cursor m = ActivityEx.Db.rawQuery("SELECT PCODE,DESCRIPTION FROM para WHERE PTYPE='PCTG' ORDER BY DESCRIPTION", null)) {
            int selected = 0;
            // First entry is the "all" choice, followed by the categories
            int cnt = m != null && m.getCount() > 0 ? m.getCount() + 1 : 1;
            // A missing tag is treated as the empty code, which matches the "all" entry.
            String code = edFilterReminderCategoryFilter.getTag() == null ? "" : edFilterReminderCategoryFilter.getTag().toString();
            // With three category rows cnt is 4: index 0 holds "all", indexes 1 to 3 the rows in
            // description order.
            final String[] strName = new String[cnt];
            final String[] strCode = new String[cnt];
            strName[0] = Lang.getString(mContext, R.string.label_all);
            strCode[0] = "";
            if (cnt > 1)
                while (m.moveToNext()) {
                    // Cursor positions are shifted by one to make room for "all". If the saved
                    // code is no longer in the table, selected stays 0.
                    if (code.equals(m.getString(0))) selected = m.getPosition() + 1;
                    strName[m.getPosition() + 1] = m.getString(1);
                    strCode[m.getPosition() + 1] = m.getString(0);
                }

            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.msg_select_category)
                    .setSingleChoiceItems(strName, selected, (dialog, which) -> {
                        edFilterReminderCategoryFilter.setText(strName[which]);
                        edFilterReminderCategoryFilter.setTag(strCode[which]);
                        applyFilter();
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        }
    }

    /**
     * Type 30, 31 or 35 shows the status radios, 32 shows the plan fields, 33 and 34 hide the
     * whole section, and any other type leaves visibility as it was; the icon is then refreshed
     * for that type.
     */
    public void updateView(int type) {
        switch (type) {
            case 30:
            case 31:
            case 35:
                llFiltersReminder.setVisibility(View.VISIBLE);
                rgFiltersReminderMAIN.setVisibility(View.VISIBLE);
                llFiltersReminderPLAN.setVisibility(View.GONE);
                break;

            case 32:
                llFiltersReminder.setVisibility(View.VISIBLE);
                rgFiltersReminderMAIN.setVisibility(View.GONE);
                llFiltersReminderPLAN.setVisibility(View.VISIBLE);
                break;

            case 33:
                llFiltersReminder.setVisibility(View.GONE);
                break;

            case 34:
                llFiltersReminder.setVisibility(View.GONE);
                break;
        }

        updateIcon(hasFilter(type));
    }

    public boolean hasFilter(int type) {
        boolean baseHasFilter = super.hasFilter();
        switch (type) {
            case 30:
            case 31:
            case 35:
                // init and viewToData only store "P" or "Q", and both are non-empty, so these
                // types report a filter in those cases.
                return baseHasFilter || !mFilterData.getString("REMINDER_STATUS_ID", "P").isEmpty();

            case 32:
                // Plan "W" with no category gives true; plan "A" with an empty category falls back
                // to the base result.
                return baseHasFilter || !mFilterData.getString("REMINDER_PLAN_ID", "A").equals("A") || !mFilterData.getString("REMINDER_PLAN_CATG_ID", "").isEmpty();

        }

        return baseHasFilter;
    }

    @Override
    public String getFilter(int type) {
        StringBuilder fill = new StringBuilder();
        switch (type) {
            case 30:
            case 31:
            case 35:
                fill.append(getStatusFilter(mFilterData.getString("REMINDER_STATUS_ID", "P")));
                break;

            case 32:
                fill.append(getPlanFilter());
                fill.append(getPlanCatgFilter());
                break;

        }

        // The reminder fragment comes first, followed by the base fragment for the same type.
        return fill + super.getFilter(type);
    }

    @Override
    public String getFilter() {
        // Without a type, the status filter of type 30 is used.
        return getFilter(30);
    }

    public String getStatusFilter() {
        return getStatusFilter(mFilterData.getString("REMINDER_STATUS_ID", "P"));
    }

    // P = pending, Q = queued, E = expired, anything else = no restriction
    public static String getStatusFilter(String status) {
        // The current time is placed into the SQL as a quoted literal and compared with the
        // reminder time below.
        String now = DateUtils.getDateTimeStr();
        // When R.REMINDER is 'T', the time is '' once reminded, which sorts below now and so
        // counts as expired, or now itself, which counts as pending; otherwise TASK_TIME is used.
        String reminderTime = "(CASE R.REMINDER WHEN 'T' THEN    (CASE R.REMINDED WHEN 'T' THEN '' ELSE '" + now + "' END) ELSE T.TASK_TIME END)";
        switch (status) {
            case "P":
                // Pending: PLST, PLAN and SMS tasks need REMINDED='F', TIMR tasks always match,
                // others need a time not before now, and rows with a queue entry (RQ.ID above 0)
                // are left out.
                return " AND (CASE T.TASK_TYPE WHEN 'PLST' THEN R.REMINDED='F' WHEN 'PLAN' THEN R.REMINDED='F' WHEN 'TIMR' THEN 1 WHEN 'SMS' THEN R.REMINDED='F' ELSE " + reminderTime + ">='" + now + "' END) AND (RQ.ID IS NULL OR RQ.ID=0) ";
            case "E":
                // Expired is the reverse: REMINDED='T', TIMR never matches, and the time must be
                // before now.
                return " AND (CASE T.TASK_TYPE WHEN 'PLST' THEN R.REMINDED='T' WHEN 'PLAN' THEN R.REMINDED='T' WHEN 'TIMR' THEN 0 WHEN 'SMS' THEN R.REMINDED='T' ELSE " + reminderTime + "<'" + now + "' END) AND (RQ.ID IS NULL OR RQ.ID=0) ";
            case "Q":
                // Queued depends only on a positive RQ.ID, not on task type or time.
                return " AND RQ.ID>0 ";
            case "A":
                return "";
        }

        // Any other status adds no condition.
        return "";
    }

    public String getPlanFilter() {
        String planId = mFilterData.getString("REMINDER_PLAN_ID", "A");
        // Only D, W, M and Y add an RFRQ condition; "A", "" and unknown ids return a single space.
        switch (planId) {
            case "D":
                return " AND R.RFRQ='D' ";
            case "W":
                return " AND R.RFRQ='W' ";
            case "M":
                return " AND R.RFRQ='M' ";
            case "Y":
                return " AND R.RFRQ='Y' ";
            case "":
                return " ";
            case "A":
                return " ";
        }

        return " ";
    }

    public String getPlanCatgFilter() {
        String catg = mFilterData.getString("REMINDER_PLAN_CATG_ID", "");

        // Single quotes are doubled so the code stays inside the SQL literal, turning a'b into
        // a''b; the category is matched against T.CONTACT_URI.
        if (!TextUtils.isEmpty(catg))
            return " AND T.CONTACT_URI='" + catg.replace("'", "''") + "' ";

        return "";
    }
}
