/*
 * Keeps a date filter in mFilterData under COMMON_* keys and builds SQL condition fragments from
 * it. The filter is three choices: which date column to test, a comparison mode, and a from/to
 * date pair. dataToView and viewToData copy those keys to and from the widgets found in attach(),
 * where each choice field keeps its code in the tag and its label in the text. Clicks open
 * single-choice dialogs or date pickers that change only the widgets, and updateKeys then shows or
 * hides fields. getFilter and getMediaFilterString read mFilterData, so UI edits count only after
 * viewToData; when the launching intent sets FROM_GROUP, getFilter returns a group-membership
 * subquery instead.
 */
package main.java.com.selvavia._new_ui.filters;

import android.app.AlertDialog;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class Filters_Common extends Filters_Base {
    public LinearLayout llFiltersCommon;
    public TextView tvFilterInfo;
    /**
     * The type and mode fields carry the selected code in their tag and the visible label in their
     * text; the two date fields carry only text.
     */
    public EditText edCommonFilterType, edCommonFilterMode,
            edCommonFilterDateFrom, edCommonFilterDateTo;
    /**
     * Wrappers whose visibility updateKeys switches; they stay null until attach() runs.
     */
    public TextInputLayout edtCommonFilterMode, edtCommonFilterDateFrom, edtCommonFilterDateTo;

    public Filters_Common(ActivityEx context) {
        super(context);
        enableFilter();
    }

    @Override
    public void resetFilter() {
        // Base state is cleared first, then init() rewrites the COMMON_* defaults: no type, mode
        // B, and the local date at both ends.
        super.resetFilter();
        init();
    }

    @Override
    public void attach() {
        super.attach();

        // The layout must be inflated into mFilterContainer before the lookups below, which search
        // only that container.
        addView(R.layout.__filter_common);

        llFiltersCommon = this.mFilterContainer.findViewById(R.id.llFiltersCommon);
        tvFilterInfo = this.mFilterContainer.findViewById(R.id.tvFilterInfo);
        edCommonFilterType = this.mFilterContainer.findViewById(R.id.edCommonFilterType);
        edCommonFilterMode = this.mFilterContainer.findViewById(R.id.edCommonFilterMode);
        edCommonFilterDateFrom = this.mFilterContainer.findViewById(R.id.edCommonFilterDateFrom);
        edCommonFilterDateTo = this.mFilterContainer.findViewById(R.id.edCommonFilterDateTo);

        edtCommonFilterMode = this.mFilterContainer.findViewById(R.id.edtCommonFilterMode);
        edtCommonFilterDateFrom = this.mFilterContainer.findViewById(R.id.edtCommonFilterDateFrom);
        edtCommonFilterDateTo = this.mFilterContainer.findViewById(R.id.edtCommonFilterDateTo);

        // Views are filled before click listeners are set, and dataToView also runs updateKeys so
        // the hidden fields match the restored type and mode.
        dataToView();

        edCommonFilterType.setOnClickListener(this);
        edCommonFilterMode.setOnClickListener(this);
        edCommonFilterDateFrom.setOnClickListener(this);
        edCommonFilterDateTo.setOnClickListener(this);
    }

    @Override
    public void init() {
        // Type N means no date filter and mode B means between; both dates start as
        // DateUtils.getLocalDate(). These defaults are written before super.init() runs.
        mFilterData.putString("COMMON_TYPE_ID", "N");
        mFilterData.putString("COMMON_TYPE_NAME", Lang.getString(mContext, R.string.no_filter));

        mFilterData.putString("COMMON_MODE_ID", "B");
        mFilterData.putString("COMMON_MODE_NAME", Lang.getString(mContext, R.string.label_between));

        mFilterData.putString("COMMON_DATE_FROM", DateUtils.getLocalDate());
        mFilterData.putString("COMMON_DATE_TO", DateUtils.getLocalDate());

        super.init();
    }

    @Override
    public void dataToView() {
        // edCommonFilterType stands for all widgets here: they are null until attach(), so before
        // that only the base class part runs. The getString defaults repeat init()'s values for
        // keys never stored.
        if (edCommonFilterType != null) {
            edCommonFilterType.setTag(mFilterData.getString("COMMON_TYPE_ID", "N"));
            edCommonFilterType.setText(mFilterData.getString("COMMON_TYPE_NAME",
                    Lang.getString(mContext, R.string.no_filter)));

            edCommonFilterMode.setTag(mFilterData.getString("COMMON_MODE_ID", "B"));
            edCommonFilterMode.setText(mFilterData.getString("COMMON_MODE_NAME",
                    Lang.getString(mContext, R.string.label_between)));

            edCommonFilterDateFrom.setText(mFilterData.getString("COMMON_DATE_FROM",
                    DateUtils.getLocalDate()));

            edCommonFilterDateTo.setText(mFilterData.getString("COMMON_DATE_TO",
                    DateUtils.getLocalDate()));

            updateKeys();
        }

        super.dataToView();
    }

    @Override
    public void viewToData() {
        if (edCommonFilterType != null) {
            // Tag and text are stored separately so dataToView can restore both the code and its
            // label without looking the label up again.
            mFilterData.putString("COMMON_TYPE_ID", edCommonFilterType.getTag().toString());
            mFilterData.putString("COMMON_TYPE_NAME", edCommonFilterType.getText().toString());

            mFilterData.putString("COMMON_MODE_ID", edCommonFilterMode.getTag().toString());
            mFilterData.putString("COMMON_MODE_NAME", edCommonFilterMode.getText().toString());

            mFilterData.putString("COMMON_DATE_FROM", edCommonFilterDateFrom.getText().toString());
            mFilterData.putString("COMMON_DATE_TO", edCommonFilterDateTo.getText().toString());
        }

        super.viewToData();
    }

    @Override
    public void onClick(View v) {
        // Any exception from a handler is printed and swallowed, so a failed click leaves the
        // fields unchanged.
        try {
            switch (v.getId()) {
                case R.id.edCommonFilterType:
                    showFilterTypes();
                    break;
                case R.id.edCommonFilterMode:
                    showFilterModes();
                    break;
                case R.id.edCommonFilterDateFrom:
                    // The picker starts from the field's current text; its callback writes and
                    // re-runs updateKeys only when the date actually changed.
                    DateUtils.pickDate(null, edCommonFilterDateFrom.getText().toString(),
                            mContext, (oldv, newv) -> {
                                if (!oldv.equals(newv)) {
                                    edCommonFilterDateFrom.setText(newv);
                                    updateKeys();
                                }
                            });
                    break;
                case R.id.edCommonFilterDateTo:
                    DateUtils.pickDate(null, edCommonFilterDateTo.getText().toString(),
                            mContext, (oldv, newv) -> {
                                if (!oldv.equals(newv)) {
                                    edCommonFilterDateTo.setText(newv);
                                    updateKeys();
                                }
                            });
                    break;
                // Clicks on views this class does not own go to the base class.
                default:
                    super.onClick(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFilterTypes() {
        // items and item_codes are parallel arrays: the label at index i belongs to the code at
        // index i.
        String[] items = Lang.getStringArray(mContext, R.array.filter_dates_common);
        final String[] item_codes = Lang.getStringArray(mContext, R.array.filter_dates_common_values);

        // Preselects the entry whose code equals the current tag, ignoring case; with no match the
        // first entry is checked.
        int key = 0;
        for (int i = 0; i < item_codes.length; i++) {
            if (item_codes[i].equalsIgnoreCase(edCommonFilterType.getTag().toString())) {
                key = i;
                break;
            }
        }

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.label_filter_date)
                .setSingleChoiceItems(items, key, (dialog, option) -> {
                    // Choosing an item stores its label and code on the field, updates visibility
                    // and closes the dialog; Cancel changes nothing.
                    edCommonFilterType.setText(items[option]);
                    edCommonFilterType.setTag(item_codes[option]);
                    updateKeys();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void showFilterModes() {
        // Same parallel-array and preselection pattern as showFilterTypes, over the mode arrays.
        String[] items = Lang.getStringArray(mContext, R.array.filter_dates_common_options);
        final String[] item_codes = Lang.getStringArray(mContext, R.array.filter_dates_common_options_values);

        int key = 0;
        for (int i = 0; i < item_codes.length; i++) {
            if (item_codes[i].equalsIgnoreCase(edCommonFilterMode.getTag().toString())) {
                key = i;
                break;
            }
        }

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.label_options)
                .setSingleChoiceItems(items, key, (dialog, option) -> {
                    edCommonFilterMode.setText(items[option]);
                    edCommonFilterMode.setTag(item_codes[option]);
                    updateKeys();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * Reads and changes the views directly, so it must only run after attach().
     */
    public void updateKeys() {
        final String mode = edCommonFilterType.getTag().toString();
        final String option = edCommonFilterMode.getTag().toString();

        // Type N hides the mode and both dates; date-to shows only when the mode is B. Example:
        // type M with mode G shows the mode and date-from fields and hides date-to.
        edtCommonFilterMode.setVisibility(mode.equalsIgnoreCase("N") ? View.GONE : View.VISIBLE);
        edtCommonFilterDateFrom.setVisibility(mode.equalsIgnoreCase("N") ? View.GONE : View.VISIBLE);
        edtCommonFilterDateTo.setVisibility(
                (mode.equalsIgnoreCase("N") || !option.equalsIgnoreCase("B")) ? View.GONE : View.VISIBLE
        );
    }

    @Override
    public boolean hasFilter() {
        // Any stored type other than N counts as an active filter, even when the base class
        // reports none.
        return super.hasFilter() || !mFilterData.getString("COMMON_TYPE_ID", "N").equalsIgnoreCase("N");
    }

    @Override
    public String getFilter(int filter_type) {
        String strFilter = "";

        // In group mode the date fields and the base filter are ignored, and filter_type codes 20
        // to 70 in steps of ten each pick one group key; any other code returns an empty string.
        if (mContext.getIntent().hasExtra("FROM_GROUP") && mContext.getIntent().getBooleanExtra("FROM_GROUP", false)) {
            // A missing GROUP_ID gives 0, and getGroupFilter returns an empty string for any id
            // that is not positive.
            int use_id = mContext.getIntent().getIntExtra("GROUP_ID", 0);

            switch (filter_type) {
                case 20:
                    strFilter = getGroupFilter(use_id, "S");
                    break;
                case 30:
                    strFilter = getGroupFilter(use_id, "T");
                    break;
                case 40:
                    strFilter = getGroupFilter(use_id, "D");
                    break;
                case 50:
                    strFilter = getGroupFilter(use_id, "A");
                    break;
                case 60:
                    strFilter = getGroupFilter(use_id, "M");
                    break;
                case 70:
                    strFilter = getGroupFilter(use_id, "F");
                    break;
            }
        } else {
            if (hasFilter()) {
                String field = "";

                // Type M, C or A chooses the modified, created or accessed column for this
                // filter_type; any other id leaves field empty, so no date clause is added but the
                // base filter still is.
                switch (mFilterData.getString("COMMON_TYPE_ID", "N")) {
                    case "M":
                        field = getModifiedField(filter_type);
                        break;
                    case "C":
                        field = getCreatedField(filter_type);
                        break;
                    case "A":
                        field = getAccessedField(filter_type);
                        break;
                }

                if (!field.equals("")) {
                    // DATE() reduces the column to a calendar date, so the comparison is by day.
                    field = "DATE(" + field + ")";

                    final String option = mFilterData.getString("COMMON_MODE_ID", "B");

                    // Stored dates go through DateUtils.localToDate before being quoted into the
                    // clause.
                    final String date_from = DateUtils.localToDate(
                            mFilterData.getString("COMMON_DATE_FROM", ""));
                    final String date_to = DateUtils.localToDate(
                            mFilterData.getString("COMMON_DATE_TO", "N"));

                    // G and L compare against date_from only; B is inclusive at both ends, and any
                    // other mode adds nothing. Example: type M, filter_type 30, mode B gives " AND
                    // (DATE(T.LAST_TIME) BETWEEN 'from' AND 'to')".
                    switch (option) {
                        case "G":
                            strFilter = " AND (" + field + " > '" + date_from + "')";
                            break;
                        case "L":
                            strFilter = " AND (" + field + " < '" + date_from + "')";
                            break;
                        case "B":
                            strFilter = " AND (" + field + " BETWEEN '" + date_from + "' AND '" + date_to + "')";
                            break;
                    }
                }
            }

            // The base filter is appended after the date clause, and also when hasFilter() is
            // false.
            strFilter += super.getFilter(filter_type);
        }

        return strFilter;
    }

    @Override
    public String getFilter() {
        // Code 0 matches no group case and falls to the unqualified column names in the field
        // helpers.
        return getFilter(0);
    }

    /**
     * Returns the media column for the chosen type; with no filter or an unknown type it falls
     * back to date_modified.
     */
    public String getMediaFilterField() {
        if (hasFilter()) {
            switch (mFilterData.getString("COMMON_TYPE_ID", "N")) {
                case "C":
                    return "date_added";
                case "M":
                    return "date_modified";
                case "A":
                    return "date_accessed";
            }
        }

        return "date_modified";
    }

    public String getMediaFilterString() {
        String strFilter = "";

        if (hasFilter()) {
            String field = "";

            // Only types M and C give a clause here; type A and any other id return an empty
            // string.
            switch (mFilterData.getString("COMMON_TYPE_ID", "N")) {
                case "M":
                    field = "date_modified";
                    break;
                case "C":
                    field = "date_added";
                    break;
            }

            if (!field.equals("")) {
                final String option = mFilterData.getString("COMMON_MODE_ID", "B");
                // Dates become epoch seconds, date_from at the start of its day and date_to at
                // 23:59:59, so mode B includes the whole last day; getTime() gives milliseconds,
                // hence the division by 1000.
                final String date_from = String.valueOf(
                        DateUtils.getDateTime(
                                DateUtils.localToDate(
                                        mFilterData.getString("COMMON_DATE_FROM", ""))
                                        + " 00:00:00").getTime() / 1000);

                final String date_to = String.valueOf(
                        DateUtils.getDateTime(
                                DateUtils.localToDate(
                                        mFilterData.getString("COMMON_DATE_TO", "N"))
                                        + " 23:59:59").getTime() / 1000);

                // Same mode rules as getFilter: G and L use date_from only.
                switch (option) {
                    case "G":
                        strFilter = " AND (" + field + " > '" + date_from + "')";
                        break;
                    case "L":
                        strFilter = " AND (" + field + " < '" + date_from + "')";
                        break;
                    case "B":
                        strFilter = " AND (" + field + " BETWEEN '" + date_from + "' AND '" + date_to + "')";
                        break;
                }
            }
        }

        return strFilter;
    }

    /**
     * Static, so a group clause can be built without an instance; it returns an empty string when
     * use_id is not positive or building the clause throws.
     */
    public static String getGroupFilter(int use_id, String key) {
        String strFilter = "";

        try {
            // Keys S and D share alias S, M and F share alias M, and any other key is used as its
            // own alias.
            String tableAlias = key;

            // Table alias used for the group type in the query
            switch (key) {
                case "S":
                case "D":
                    tableAlias = "S";
                    break;
                case "M":
                    tableAlias = "M";
                    break;
                case "F":
                    tableAlias = "M";
                    break;
                case "T":
                    tableAlias = "T";
                    break;
                case "A":
                    tableAlias = "A";
                    break;
            }

            // The subquery keeps data_attached rows whose attach_id text before the first ':' is
            // GROUP, ignoring case and spaces. Their attach_data text before the first ':' must
            // equal use_id, and their TYPE must equal the key itself, not the alias. Example:
            // use_id 5 with key D gives " AND S.ID IN (SELECT PID ... AND TYPE='D') ".
            if (use_id > 0) {
                strFilter = tableAlias + ".ID IN (SELECT PID FROM data_attached" +
                        " WHERE id>0" +
                        " AND upper(trim(substr(attach_id,0,instr(attach_id,':'))))='GROUP'" +
                        " AND trim(substr(attach_data,0,instr(attach_data,':')))='" + use_id + "'" +
                        " AND TYPE='" + key + "') ";

                // For key T a row also matches when the text of its contact_uri before the first
                // ':' is not CONTENT and the whole contact_uri equals use_id.
                if (key.equals("T")) {
                    strFilter = " AND ( (" + strFilter + ") OR" +
                            " (upper(trim(substr(contact_uri,0,instr(contact_uri,':'))))!='CONTENT'" +
                            "  AND contact_uri='" + use_id + "')) ";
                } else {
                    strFilter = " AND " + strFilter;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return strFilter;
    }

    /**
     * Each field helper maps filter_type codes to a table-qualified column. Codes 30 to 35 use
     * alias T, 20 and 40 use alias S, 50 uses alias A, 60 and 70 use alias M, and any other code
     * gets an unqualified column.
     */
    private String getAccessedField(int filter_type) {
        switch (filter_type) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                return "T.LAST_VIEW";
            // Code 47 maps to T.TRN_DATE in all three helpers, so the chosen date type makes no
            // difference for it.
            case 47:
                return "T.TRN_DATE";
            case 20:
            case 40:
                return "S.LAST_VIEW";
            case 50:
                return "A.LAST_VIEW";
            case 60:
            case 70:
                return "M.LAST_VIEW";
            default:
                return "LAST_VIEW";
        }
    }

    /**
     * Created-date column per filter_type, with the same alias pattern as getAccessedField.
     */
    private String getCreatedField(int filter_type) {
        switch (filter_type) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                return "T.ENTRY_TIME";
            case 47:
                return "T.TRN_DATE";
            case 20:
            case 40:
                return "S.TIME";
            case 50:
                return "A.TIME";
            case 60:
            case 70:
                return "M.TIME";
            default:
                return "TIME";
        }
    }

    /**
     * Modified-date column per filter_type, used when the stored type is M.
     */
    private String getModifiedField(int filter_type) {
        switch (filter_type) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
                return "T.LAST_TIME";
            case 47:
                return "T.TRN_DATE";
            case 20:
            case 40:
                return "S.LAST_TIME";
            case 50:
                return "A.LAST_TIME";
            case 60:
            case 70:
                return "M.LAST_TIME";
            default:
                return "LAST_TIME";
        }
    }
}
