/*
 * Maintains the to-do list filter panel: a bundle of status, type, plan and category codes, each
 * paired with a display label, kept in step with four clickable fields and turned into SQL
 * conditions. init writes the defaults, dataToView copies the bundle into the fields (code as tag,
 * label as text), and viewToData copies them back. Clicking a field opens a single-choice dialog
 * that rewrites only that field's tag and text. updateView, hasFilter and getFilter all take the
 * same page number, which decides which fields are visible, which differences from the defaults
 * count as active, and which conditions are appended.
 */
package main.java.com.selvavia._new_ui.filters;

import android.app.AlertDialog;
import android.database.Cursor;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import java.util.Arrays;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class Filters_ToDos extends Filters_Common {

    /**
     * Labels shown in the status dialog; index i here must match code i in statusItemsValues.
     * Field initializers run after super(activity) returns, so mContext must already be set by the
     * superclass constructor.
     */
    String[] statusItems = new String[]{
            Lang.getString(mContext, R.string.label_pending),
            Lang.getString(mContext, R.string.label_expired),
            Lang.getString(mContext, R.string.queue),
            Lang.getString(mContext, R.string.label_all)

    };

    /**
     * Status codes parallel to statusItems, so indexOf on a code gives the dialog position: "Q"
     * gives 2, the queue label.
     */
    List<String> statusItemsValues = Arrays.asList(new String[]{"P", "E", "Q", "A"});
    public EditText edToDoFiltersStatus, edToDoFiltersType, edPlannedFor, edCategoryFilter;
    public TextInputLayout edtToDoFiltersType;
    public LinearLayout llFiltersToDo, llFiltersToDoMAIN, llFiltersToDoPLAN;


    public Filters_ToDos(ActivityEx activity) {
        super(activity);
    }

    @Override
    public void resetFilter() {
        super.resetFilter();
        // Runs after the superclass reset so the to-do defaults are written back into the bundle.
        init();
    }


    @Override
    public void attach() {
        // The layout must be inflated into mFilterContainer before any of the findViewById lookups
        // below can find the fields.
        addView(R.layout.__filter_todo);
        addLine();

        llFiltersToDo = mFilterContainer.findViewById(R.id.llFiltersToDo);
        llFiltersToDoMAIN = mFilterContainer.findViewById(R.id.llFiltersToDoMAIN);
        llFiltersToDoPLAN = mFilterContainer.findViewById(R.id.llFiltersToDoPLAN);
        edtToDoFiltersType = mFilterContainer.findViewById(R.id.edtToDoFiltersType);

        edToDoFiltersStatus = mFilterContainer.findViewById(R.id.edToDoFiltersStatus);
        edToDoFiltersType = mFilterContainer.findViewById(R.id.edToDoFiltersType);
        edPlannedFor = mFilterContainer.findViewById(R.id.edPlannedFor);
        edCategoryFilter = mFilterContainer.findViewById(R.id.edCategoryFilter);

        // Fills the fields from the bundle before listeners are attached, so every field starts
        // with a non-null tag that the dialogs and viewToData read.
        dataToView();
        edToDoFiltersStatus.setOnClickListener(this);
        edToDoFiltersType.setOnClickListener(this);
        edPlannedFor.setOnClickListener(this);
        edCategoryFilter.setOnClickListener(this);
        super.attach();
    }

    @Override
    public void init() {
        mFilterData.putString("TODO_STATUS_ID", "P");
        mFilterData.putString("TODO_STATUS_NAME", Lang.getString(mContext, R.string.label_pending));
        mFilterData.putString("TODO_TYPE_ID", "");
        mFilterData.putString("TODO_TYPE_NAME", Lang.getString(mContext, R.string.label_all_types));
        mFilterData.putString("TODO_PLAN_ID", "A");
        mFilterData.putString("TODO_PLAN_NAME", Lang.getString(mContext, R.string.label_all));
        mFilterData.putString("TODO_PLAN_CATG_ID", "");
        mFilterData.putString("TODO_PLAN_CATG_NAME", Lang.getString(mContext, R.string.label_all));
        super.init();
    }

    @Override
    public void dataToView() {
        // The null check lets this run before attach has looked up the views; in that case only
        // the superclass part runs.
        if (edToDoFiltersStatus != null) {
            edToDoFiltersStatus.setTag(mFilterData.getString("TODO_STATUS_ID", "P"));
            edToDoFiltersStatus.setText(mFilterData.getString("TODO_STATUS_NAME", Lang.getString(mContext, R.string.label_pending)));
            edToDoFiltersType.setTag(mFilterData.getString("TODO_TYPE_ID", ""));
            edToDoFiltersType.setText(mFilterData.getString("TODO_TYPE_NAME", Lang.getString(mContext, R.string.label_all_types)));
            edPlannedFor.setTag(mFilterData.getString("TODO_PLAN_ID", "A"));
            edPlannedFor.setText(mFilterData.getString("TODO_PLAN_NAME", Lang.getString(mContext, R.string.label_all)));
            edCategoryFilter.setTag(mFilterData.getString("TODO_PLAN_CATG_ID", ""));
            edCategoryFilter.setText(mFilterData.getString("TODO_PLAN_CATG_NAME", Lang.getString(mContext, R.string.label_all)));
        }

        super.dataToView();
    }

    @Override
    public void viewToData() {
        if (edToDoFiltersStatus != null) {
            // Tags carry the codes used in SQL and text carries the labels shown again later; both
            // are stored so dataToView can restore the panel as it was.
            mFilterData.putString("TODO_STATUS_ID", edToDoFiltersStatus.getTag().toString());
            mFilterData.putString("TODO_STATUS_NAME", edToDoFiltersStatus.getText().toString());
            mFilterData.putString("TODO_TYPE_ID", edToDoFiltersType.getTag().toString());
            mFilterData.putString("TODO_TYPE_NAME", edToDoFiltersType.getText().toString());
            mFilterData.putString("TODO_PLAN_ID", edPlannedFor.getTag().toString());
            mFilterData.putString("TODO_PLAN_NAME", edPlannedFor.getText().toString());
            mFilterData.putString("TODO_PLAN_CATG_ID", edCategoryFilter.getTag().toString());
            mFilterData.putString("TODO_PLAN_CATG_NAME", edCategoryFilter.getText().toString());
        }

        super.viewToData();
    }

    @Override
    public void onClick(View v) {

        // Any exception from a dialog or query is printed and swallowed, so a failed click leaves
        // the field unchanged.
        try {
            switch (v.getId()) {

                case R.id.edToDoFiltersStatus:
                    showToDoStatus();
                    break;

                case R.id.edToDoFiltersType:
                    showToDoType();
                    break;

                case R.id.edPlannedFor:
                    showPlan();
                    break;

                case R.id.edCategoryFilter:
                    showCatgList();
                    break;

                default:
                    // Ids not owned by this panel are handled by the superclass.
                    super.onClick(v);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToDoStatus() {
        final String tag = edToDoFiltersStatus.getTag().toString();
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.label_status)
                .setSingleChoiceItems(statusItems, statusItemsValues.indexOf(tag), (di, i) -> {
                    edToDoFiltersStatus.setText(statusItems[i]);
                    edToDoFiltersStatus.setTag(statusItemsValues.get(i));
                    di.dismiss();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void showToDoType() {

        // Try-with-resources closes the cursor once the dialog has been built.
        try (Cursor cursor = ActivityEx.Db.rawQuery("SELECT PCODE,DESCRIPTION FROM para WHERE PTYPE='TODO' ORDER BY DESCRIPTION", null)) {
            // Position 0 is reserved for "all types" with an empty code, so database rows are
            // shifted up by one: 3 rows give count 4.
            int count = 1;
            int selected = 0;
            if (cursor != null && cursor.getCount() > 0)
                count = cursor.getCount() + 1;
            String currentCode = edToDoFiltersType.getTag() == null ? "" : edToDoFiltersType.getTag().toString();
            String[] items = new String[count];
            String[] itemValues = new String[count];
            items[0] = Lang.getString(mContext, R.string.label_all_types);
            itemValues[0] = "";

            // The count > 1 guard also ensures the cursor is non-null before moveToNext is called.
            if (count > 1)
                while (cursor.moveToNext()) {
                    // A row at cursor position 1 whose code matches the current tag makes selected
                    // 2; with no match selected stays 0, the "all types" entry.
                    if (currentCode.equals(cursor.getString(0)))
                        selected = cursor.getPosition() + 1;
                    items[cursor.getPosition() + 1] = cursor.getString(1);
                    itemValues[cursor.getPosition() + 1] = cursor.getString(0);
                }
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.msg_select_type)
                    .setSingleChoiceItems(items, selected, (di, i) -> {
                        edToDoFiltersType.setText(items[i]);
                        edToDoFiltersType.setTag(itemValues[i]);
                        di.dismiss();
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        }
    }

    private void showPlan() {
        // The two resource arrays are parallel: item j is the label for value j, so they must have
        // the same length and order.
        String[] items = Lang.getStringArray(mContext, R.array.todo_planning_for_filter);
        String[] values = Lang.getStringArray(mContext, R.array.todo_planning_for_values_filter);
        String tag = edPlannedFor.getTag().toString();
        int selected = 0;
        // Linear search for the current tag; when none matches, the first entry is preselected.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(tag)) {
                selected = i;
                break;
            }
        }
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.label_planned_for)
                .setSingleChoiceItems(items, selected, (di, j) -> {
                    edPlannedFor.setText(items[j]);
                    edPlannedFor.setTag(values[j]);
                    di.dismiss();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void showCatgList() {

        try (Cursor cursor = ActivityEx.Db.rawQuery("SELECT PCODE,DESCRIPTION FROM para WHERE PTYPE='PCTG' ORDER BY DESCRIPTION", null)) {
            int count = 1;
            int selected = 0;
            if (cursor != null && cursor.getCount() > 0)
                count = cursor.getCount() + 1;
            String currentCode = edCategoryFilter.getTag() == null ? "" : edCategoryFilter.getTag().toString();
            String[] items = new String[count];
            String[] itemValues = new String[count];
            items[0] = Lang.getString(mContext, R.string.label_all);
            itemValues[0] = "";

            if (count > 1)
                while (cursor.moveToNext()) {
                    if (currentCode.equals(cursor.getString(0)))
                        selected = cursor.getPosition() + 1;
                    items[cursor.getPosition() + 1] = cursor.getString(1);
                    itemValues[cursor.getPosition() + 1] = cursor.getString(0);
                }
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.msg_select_category)
                    .setSingleChoiceItems(items, selected, (di, i) -> {
                        edCategoryFilter.setText(items[i]);
                        edCategoryFilter.setTag(itemValues[i]);
                        di.dismiss();
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        }
    }

    /**
     * Pages 30, 31 and 35 show the main section with the type field; page 32 shows only the plan
     * section; page 33 shows the main section without type; page 34 hides the whole block. Any
     * other page leaves visibility as it was but still updates the icon.
     */
    public void updateView(int page) {
        switch (page) {
            case 30:
            case 31:
            case 35:
                llFiltersToDo.setVisibility(View.VISIBLE);
                llFiltersToDoMAIN.setVisibility(View.VISIBLE);
                llFiltersToDoPLAN.setVisibility(View.GONE);
                edtToDoFiltersType.setVisibility(View.VISIBLE);
                break;
            case 34:
                llFiltersToDo.setVisibility(View.GONE);
                break;
            case 32:
                llFiltersToDo.setVisibility(View.VISIBLE);
                llFiltersToDoMAIN.setVisibility(View.GONE);
                llFiltersToDoPLAN.setVisibility(View.VISIBLE);
                break;
            case 33:
                llFiltersToDo.setVisibility(View.VISIBLE);
                llFiltersToDoMAIN.setVisibility(View.VISIBLE);
                llFiltersToDoPLAN.setVisibility(View.GONE);
                edtToDoFiltersType.setVisibility(View.GONE);
                break;
        }
        updateIcon(hasFilter(page));
    }

    /**
     * The filter counts as active when the superclass reports it or a value visible on that page
     * differs from its init default. On page 33 a set type id is ignored because the type field is
     * hidden there; status "E" makes it active.
     */
    public boolean hasFilter(int page) {
        boolean active = super.hasFilter();
        switch (page) {
            case 30:
            case 31:
            case 35:
                active = (active || !mFilterData.getString("TODO_STATUS_ID", "P").equals("P")) || !mFilterData.getString("TODO_TYPE_ID", "").isEmpty();
                break;
            case 32:
                active = (active || !mFilterData.getString("TODO_PLAN_ID", "A").equals("A")) || !mFilterData.getString("TODO_PLAN_CATG_ID", "").isEmpty();
                break;
            case 33:
                active = active || !mFilterData.getString("TODO_STATUS_ID", "P").equals("P");
                break;
        }
        return active;
    }


    @Override
    public String getFilter(int page) {
        // Each helper returns either nothing or a fragment starting with " AND", so the pieces
        // concatenate into one WHERE tail; pages 34 and others get only the superclass part.
        String filter = "";
        switch (page) {
            case 30:
            case 31:
            case 35:
                filter += getStatusFilter(mFilterData.getString("TODO_STATUS_ID", "P"));
                filter += getTypeFilter();
                break;
            case 32:
                filter += getPlanFilter();
                filter += getPlanCatgFilter();
                break;
            case 33:
                filter += getStatusFilter();
                break;
        }
        return filter + super.getFilter(page);
    }

    @Override
    public String getFilter() {
        // Without a page, the page 30 rules apply, which is status plus type.
        return getFilter(30);
    }

    public String getTypeFilter() {
        String typeId = mFilterData.getString("TODO_TYPE_ID", "");
        // Single quotes are doubled for the SQL literal: code O'X becomes 'O''X'.
        return !TextUtils.isEmpty(typeId) ? (" AND T.TASK_TYPE='" + typeId.replace("'", "''") + "' ") : "";
    }

    public String getStatusFilter() {
        return getStatusFilter(mFilterData.getString("TODO_STATUS_ID", "P"));
    }

    // P = pending, E = expired, Q = queued; anything else (A = all) adds no condition
    public static String getStatusFilter(String status) {
        String now = DateUtils.getDateTimeStr();
        // When R.REMINDER is 'T', the effective time is empty if already reminded and now
        // otherwise, so reminded rows compare as past ('' < now) and unreminded ones as current
        // (now >= now). Other rows use T.TASK_TIME.
        String reminderTime = "(CASE R.REMINDER WHEN 'T' THEN " +
                "   (CASE R.REMINDED WHEN 'T' THEN '' ELSE '" + now + "' END) ELSE T.TASK_TIME END)";
        switch (status) {
            case "P":
                // PLST, PLAN and SMS tasks are pending only while not reminded; TIMR tasks always
                // match; other types are pending while their effective time is not past. Rows with
                // a queue entry are excluded in both P and E.
                return " AND (CASE T.TASK_TYPE WHEN 'PLST' THEN R.REMINDED='F' " +
                        "WHEN 'PLAN' THEN R.REMINDED='F' WHEN 'TIMR' THEN 1 " +
                        "WHEN 'SMS' THEN R.REMINDED='F' ELSE " + reminderTime + ">='" +
                        now + "' END) AND (RQ.ID IS NULL OR RQ.ID=0) ";

            case "E":
                // Mirror of the pending case: reminded PLST, PLAN and SMS tasks and past effective
                // times match, and TIMR tasks never count as expired.
                return " AND (CASE T.TASK_TYPE WHEN 'PLST' THEN R.REMINDED='T' " +
                        "WHEN 'PLAN' THEN R.REMINDED='T' WHEN 'TIMR' THEN 0 " +
                        "WHEN 'SMS' THEN R.REMINDED='T' ELSE " + reminderTime + "<'" + now + "' END) " +
                        "AND (RQ.ID IS NULL OR RQ.ID=0) ";
            case "Q":
                return " AND RQ.ID>0 ";
        }
        return "";
    }

    public String getPlanFilter() {
        // D, W, M and Y each match the same R.RFRQ value; A and any unknown code return a single
        // space, which adds no condition.
        String planId = mFilterData.getString("TODO_PLAN_ID", "A");
        switch (planId) {

            case "D":
                return " AND R.RFRQ='D' ";

            case "W":
                return " AND R.RFRQ='W' ";

            case "M":
                return " AND R.RFRQ='M' ";

            case "Y":
                return " AND R.RFRQ='Y' ";

            case "A":
            default:
                return " ";
        }
    }

    public String getPlanCatgFilter() {
        String categoryId = mFilterData.getString("TODO_PLAN_CATG_ID", "");
        // The category code is matched against T.CONTACT_URI, with single quotes doubled as in
        // getTypeFilter; an empty code adds nothing.
        return !TextUtils.isEmpty(categoryId) ? (" AND T.CONTACT_URI='" + categoryId.replace("'", "''") + "' ") : "";
    }
}
