/*
 * Adds an asset-group selector to the filter drawer and turns the chosen group into a SQL
 * condition. The base constructor calls attach, which inflates the group layout, binds the field
 * and copies the Bundle into it. Tapping the field lists groups from the para table in a
 * single-choice dialog that stores the label as text and the code as the view tag. viewToData
 * moves tag and text into the Bundle, and getFilter reads only the Bundle, so a pick reaches the
 * query once viewToData has run, as the base applyFilter does.
 */
package main.java.com.selvavia._new_ui.filters;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class Filters_Assets extends Filters_Common {

    /**
     * Shows the group label as text and holds the selected group code as its tag; it stays null
     * until attach binds it, which is why dataToView and viewToData check for null.
     */
    public EditText edAssetFiltersGroups;
    public LinearLayout llFiltersAssets;

    public Filters_Assets(ActivityEx activity) {
        super(activity);
    }

    @Override
    public void resetFilter() {
        // After the inherited reset, init writes the all-groups defaults back so the Bundle again
        // holds an empty ID and the all-groups label.
        super.resetFilter();
        init();

    }


    @Override
    public void attach() {
        // Runs while the Filters_Base constructor is still executing, since that constructor ends
        // by calling attach; the group layout goes into the container the base constructor has
        // just emptied, followed by a separator line.
        addView(R.layout.__filter_assets);
        addLine();

        llFiltersAssets = mFilterContainer.findViewById(R.id.llFiltersAssets);
        edAssetFiltersGroups = mFilterContainer.findViewById(R.id.edAssetFiltersGroups);

        // Fills the field from the Bundle, which may already hold a group copied from the Intent
        // extra.
        dataToView();

        edAssetFiltersGroups.setOnClickListener(this);

        super.attach();
    }

    @Override
    public void init() {
        mFilterData.putString(Fields.ASSET_GROUP_ID, "");
        mFilterData.putString(Fields.ASSET_GROUP_NAME, Lang.getString(mContext, R.string.label_all_groups));
        super.init();
    }

    @Override
    public void dataToView() {
        if (edAssetFiltersGroups != null) {
            // Falls back to an empty code and the all-groups label when the Bundle lacks the keys,
            // as after a plain clear.
            edAssetFiltersGroups.setTag(mFilterData.getString(Fields.ASSET_GROUP_ID, ""));
            edAssetFiltersGroups.setText(mFilterData.getString(Fields.ASSET_GROUP_NAME, Lang.getString(mContext, R.string.label_all_groups)));
        }
        super.dataToView();
    }

    @Override
    public void viewToData() {
        if (edAssetFiltersGroups != null) {
            mFilterData.putString(Fields.ASSET_GROUP_ID, edAssetFiltersGroups.getTag().toString());
            mFilterData.putString(Fields.ASSET_GROUP_NAME, edAssetFiltersGroups.getText().toString());
        }
        super.viewToData();
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.edAssetFiltersGroups:
                    showGroups();
                    break;
                default:
                    // Other views, such as the base Close, Reset and Apply buttons, go to the
                    // inherited handler; exceptions from either path, including any rethrown by
                    // showGroups, are printed and swallowed here.
                    super.onClick(view);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showGroups() {
        // Each row gives the group code in column 0 and its label in column 1, sorted by label.
        Cursor groupsCursor = ActivityEx.Db.rawQuery("SELECT PCODE,DESCRIPTION FROM para WHERE PTYPE='ASST' ORDER BY DESCRIPTION", null);

        try {
            //Count cursor elements
            int groupsCursorCount = 0;
            if (groupsCursor != null && groupsCursor.getCount() > 0) {
                // One extra slot is kept at index 0 for the all-groups entry: 3 rows give arrays
                // of length 4, and a null or empty cursor still gives length 1.
                groupsCursorCount = groupsCursor.getCount() + 1;
            } else {
                groupsCursorCount = 1;
            }

            //Store selected value
            String selectedValue = "";
            if (edAssetFiltersGroups.getTag() != null) {
                selectedValue = edAssetFiltersGroups.getTag().toString();
            }

            //Prepare arrays
            final String[] values = new String[groupsCursorCount];
            final String[] keys = new String[groupsCursorCount];

            // Index of the preselected item; it stays 0, the all-groups entry, when the tag is
            // empty or matches no row.
            int checked = 0;

            values[0] = Lang.getString(mContext, R.string.label_all_groups);
            keys[0] = "";

            if (groupsCursorCount > 1)
                while (groupsCursor.moveToNext()) {
                    if (selectedValue.equals(groupsCursor.getString(0))) {
                        // Cursor positions start at 0, so each row is shifted one past the
                        // all-groups slot: the row at position 2 lands at index 3.
                        checked = groupsCursor.getPosition() + 1;
                    }
                    values[groupsCursor.getPosition() + 1] = groupsCursor.getString(1);
                    keys[groupsCursor.getPosition() + 1] = groupsCursor.getString(0);
                }

            // The dialog lambda reads only the filled arrays, so closing the cursor right after
            // show does not affect the choices.
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.msg_select_group)
                    .setSingleChoiceItems(values, checked, (dialog, which) -> {
                        edAssetFiltersGroups.setText(values[which]);
                        edAssetFiltersGroups.setTag(keys[which]);
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        } catch (Throwable x) {
            try {
                // Rethrowing inside try/finally closes the cursor on the error path before the
                // throwable leaves the method; the normal path closes it below.
                throw x;
            } finally {
                if (groupsCursor != null) {
                    try {
                        groupsCursor.close();
                    } catch (Throwable x2) {
                    }
                }
            }
        }
        if (groupsCursor != null) {
            groupsCursor.close();
        }
    }

    @Override
    public boolean hasFilter() {
        // An empty group ID adds nothing, so only a chosen group or an inherited condition makes
        // this true.
        return super.hasFilter()
                || !mFilterData.getString(Fields.ASSET_GROUP_ID, "").isEmpty();
    }


    @Override
    public String getFilter(int filter_type) {
        StringBuilder filter = new StringBuilder();

        // hasFilter can be true from inherited conditions alone, so the ID is tested again before
        // anything is appended.
        if (this.hasFilter()) {
            String assetTypeID = mFilterData.getString(Fields.ASSET_GROUP_ID, "");
            if (!assetTypeID.equals("")) {
                // Quotes are doubled so the value stays inside the SQL literal
                filter.append(" AND ASSET_TYPE='").append(assetTypeID.replace("'", "''")).append("' ");
            }
        }

        // Inherited conditions follow the group condition, so with group code 7 the result begins
        // with " AND ASSET_TYPE='7' " and must be placed after an existing WHERE clause.
        filter.append(super.getFilter(filter_type));

        return filter.toString();
    }

    @Override
    public String getFilter() {
        // Passes type 50 down to the common filter. The base default is 0.
        return getFilter(50);
    }

}
