/*
 * Adds a single category filter for scribble lists: the chosen code and label are kept in
 * mFilterData under SCRIBBLE_CATG_* keys, shown in one field, and turned into a condition on
 * S.CATEGORY. attach inflates the layout, calls addLine, looks up the views in the filter
 * container, fills them and sets the click listener before super.attach. Clicking the field lists
 * categories of type CATG from the para table, with an "all categories" entry first. A choice only
 * updates the field; viewToData later copies it into mFilterData.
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

public class Filters_Scribble extends Filters_Common {

    public LinearLayout llFiltersScribble;
    public EditText edScribbleFiltersCategory;

    public Filters_Scribble(ActivityEx mContext) {
        super(mContext);
    }

    @Override
    public void resetFilter() {
        super.resetFilter();
        init();
    }

    @Override
    public void attach() {
        addView(R.layout.__filter_scribble);
        addLine();

        // These views are looked up in mFilterContainer, not in the activity as the reminder
        // filter does.
        llFiltersScribble = mFilterContainer.findViewById(R.id.llFiltersScribble);
        edScribbleFiltersCategory = mFilterContainer.findViewById(R.id.edScribbleFiltersCategory);

        dataToView();
        edScribbleFiltersCategory.setOnClickListener(this);

        super.attach();
    }

    @Override
    public void init() {
        mFilterData.putString("SCRIBBLE_CATG_ID", "");
        mFilterData.putString("SCRIBBLE_CATG_NAME", Lang.getString(mContext, R.string.label_all_categories));
        super.init();
    }

    @Override
    public void dataToView() {
        // The field is null until attach runs, so calls made before that only update data.
        if (edScribbleFiltersCategory != null) {
            edScribbleFiltersCategory.setTag(mFilterData.getString("SCRIBBLE_CATG_ID", ""));
            edScribbleFiltersCategory.setText(mFilterData.getString("SCRIBBLE_CATG_NAME", Lang.getString(mContext, R.string.label_all_categories)));
        }
        super.dataToView();
    }

    @Override
    public void viewToData() {
        if (edScribbleFiltersCategory != null) {
            // getTag().toString() needs the tag that dataToView or the dialog has set.
            mFilterData.putString("SCRIBBLE_CATG_ID", edScribbleFiltersCategory.getTag().toString());
            mFilterData.putString("SCRIBBLE_CATG_NAME", edScribbleFiltersCategory.getText().toString());
        }
        super.viewToData();
    }

    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.edScribbleFiltersCategory)
                showScribbleCatg();

            else
                super.onClick(v);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showScribbleCatg() {
        // The cursor is closed once the dialog is built; the arrays hold everything the dialog
        // needs.
        try (Cursor m = ActivityEx.Db.rawQuery("SELECT PCODE,DESCRIPTION FROM para WHERE PTYPE='CATG' ORDER BY DESCRIPTION", null)) {
            int selected = 0;
            // First entry is the "all categories" choice, followed by the categories
            int cnt = m != null && m.getCount() > 0 ? m.getCount() + 1 : 1;
            String code = edScribbleFiltersCategory.getTag() == null ? "" : edScribbleFiltersCategory.getTag().toString();
            final String[] strName = new String[cnt];
            final String[] strCode = new String[cnt];
            strName[0] = Lang.getString(mContext, R.string.label_all_categories);
            strCode[0] = "";
            if (cnt > 1)
                while (m.moveToNext()) {
                    // Shifted by one for the "all" entry. If the saved code is not found, selected
                    // stays 0.
                    if (code.equals(m.getString(0))) selected = m.getPosition() + 1;
                    strName[m.getPosition() + 1] = m.getString(1);
                    strCode[m.getPosition() + 1] = m.getString(0);
                }

            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.msg_select_category)
                    .setSingleChoiceItems(strName, selected, (dialog, which) -> {
                        // Unlike the reminder dialogs, this does not apply the filter; it only
                        // updates the field.
                        edScribbleFiltersCategory.setText(strName[which]);
                        edScribbleFiltersCategory.setTag(strCode[which]);
                        dialog.dismiss();
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        }
    }

    @Override
    public boolean hasFilter() {
        // An empty id is the "all categories" state; any other code counts as a filter.
        return super.hasFilter() || !mFilterData.getString("SCRIBBLE_CATG_ID", "").isEmpty();
    }

    @Override
    public String getFilter(int filter_type) {
        StringBuilder fill = new StringBuilder();
        if (hasFilter()) {
            String categoryId = mFilterData.getString("SCRIBBLE_CATG_ID", "");
            // Quotes in the code are doubled for the SQL literal; an empty id adds nothing.
            if (!categoryId.equals(""))
                fill.append(" AND S.CATEGORY='").append(categoryId.replace("'", "''")).append("' ");
        }
        // The category fragment comes first, followed by the base fragment for the same type.
        return fill.toString() + super.getFilter(filter_type);
    }

    @Override
    public String getFilter() {
        // Type 20 is used when no type is given.
        return getFilter(20);
    }
}
