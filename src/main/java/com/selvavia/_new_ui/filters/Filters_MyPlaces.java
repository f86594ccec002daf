/*
 * Keeps filter choices for a place list and a movement list in mFilterData and turns them into SQL
 * condition text. attach inflates and binds the widgets, then dataToView copies the stored values
 * into them, and viewToData copies widget state back. updateView shows one panel for a target and
 * refreshes the icon from hasFilter(target). getFilter(target) builds its own part only from
 * mFilterData, so widget edits count only after viewToData has run. init and setMyMovementFilter
 * write defaults or a preset place directly into the stored data without touching the widgets.
 */
package main.java.com.selvavia._new_ui.filters;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.johnnysapp.R;

import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;

public class Filters_MyPlaces extends Filters_Base {

    /**
     * Stored as ASSET_GROUP_ID "P", which getFilter(90) turns into PLACE_TYPE='M', not 'P'.
     */
    public RadioButton rgFiltersMyPlacesTypeP;

    public RadioButton rgFiltersMyPlacesTypeW;

    public RadioButton rgFiltersMyPlacesTypeA;

    /**
     * Found through the activity rather than mFilterContainer, and used as the null guard in
     * dataToView and viewToData, so those methods skip every widget until attach has bound this
     * panel.
     */
    public LinearLayout llFiltersMyPlaces;

    public RadioGroup rgFiltersMyPlacesType;


    public LinearLayout llFiltersMyMovements;

    /**
     * The tag holds the chosen place ID as a string, with "0" for none, and the text holds its
     * title; viewToData stores both.
     */
    public EditText edFilterMyMovementsMyPlace;

    public EditText edFilterMyMovementsFromDate;

    public EditText edFilterMyMovementsToDate;

    public CheckBox cbFilterMyMovementsDate;


    public Filters_MyPlaces(ActivityEx context) {
        super(context);

        // The filter starts enabled; updateView(90) later disables it and updateView(95) enables
        // it again.
        enableFilter();
    }

    @Override
    public void resetFilter() {
        super.resetFilter();
        // Reapplies this class's defaults after the base reset.
        init();
    }


    @Override
    public void attach() {
        addView(R.layout.__filter_my_movements);


        // The places panel and its radio buttons are looked up in the activity, while the movement
        // widgets below come from the inflated filter container.
        llFiltersMyPlaces = mContext.findViewById(R.id.llFiltersMyPlaces);
        rgFiltersMyPlacesType = mContext.findViewById(R.id.rgFiltersMyPlacesType);
        rgFiltersMyPlacesTypeP = mContext.findViewById(R.id.rgFiltersMyPlacesTypeP);
        rgFiltersMyPlacesTypeW = mContext.findViewById(R.id.rgFiltersMyPlacesTypeW);
        rgFiltersMyPlacesTypeA = mContext.findViewById(R.id.rgFiltersMyPlacesTypeA);


        llFiltersMyMovements = mFilterContainer.findViewById(R.id.llFiltersMyMovements);
        edFilterMyMovementsMyPlace = mFilterContainer.findViewById(R.id.edFilterMyMovementsMyPlace);
        edFilterMyMovementsFromDate = mFilterContainer.findViewById(R.id.edFilterMyMovementsFromDate);
        edFilterMyMovementsToDate = mFilterContainer.findViewById(R.id.edFilterMyMovementsToDate);
        cbFilterMyMovementsDate = mFilterContainer.findViewById(R.id.cbFilterMyMovementsDate);

        // Runs only after every field above is assigned, because it writes into those widgets.
        dataToView();

        rgFiltersMyPlacesTypeP.setOnClickListener(this);
        rgFiltersMyPlacesTypeW.setOnClickListener(this);
        rgFiltersMyPlacesTypeA.setOnClickListener(this);

        edFilterMyMovementsMyPlace.setOnClickListener(this);
        edFilterMyMovementsFromDate.setOnClickListener(this);
        edFilterMyMovementsToDate.setOnClickListener(this);
        cbFilterMyMovementsDate.setOnClickListener(this);

        // The base attach runs last, after this class's widgets are filled and wired.
        super.attach();
    }

    @Override
    public void init() {

        // Defaults are: group "P", no place (ID "0"), date filter on, and the range ending today.
        // The same from-date expression is repeated as a fallback in dataToView, getFilter and
        // setMyMovementFilter, so a change to the default range must be made in all four places.
        mFilterData.putString("ASSET_GROUP_ID", "P");
        mFilterData.putString("ASSET_GROUP_NAME", Lang.getString(mContext, R.string.label_my_places));

        mFilterData.putString("MYMOVEMENT_MYPLACE_ID", "0");
        mFilterData.putString("MYMOVEMENT_MYPLACE_NAME", Lang.getString(mContext, R.string.msg_not_selected));

        mFilterData.putBoolean("MYMOVEMENT_DATE_FILTER", true);

        mFilterData.putString("MYMOVEMENT_DATE_FILTER_FROM", DateUtils.getLocalDate(DateUtils.getDateTime(-30, "D")));
        mFilterData.putString("MYMOVEMENT_DATE_FILTER_TO", DateUtils.getLocalDate());

        super.init();
    }

    @Override
    public void dataToView() {
        if (llFiltersMyPlaces != null) {

            // Any unknown group ID falls to the "P" button, matching how getFilter(90) treats
            // unknown values.
            switch (mFilterData.getString("ASSET_GROUP_ID", "P")) {
                case "W":
                    rgFiltersMyPlacesTypeW.setChecked(true);
                    break;
                case "A":
                    rgFiltersMyPlacesTypeA.setChecked(true);
                    break;
                case "P":
                default:
                    rgFiltersMyPlacesTypeP.setChecked(true);
                    break;
            }

            edFilterMyMovementsMyPlace.setTag(mFilterData.getString("MYMOVEMENT_MYPLACE_ID", "0"));
            edFilterMyMovementsMyPlace.setText(mFilterData.getString("MYMOVEMENT_MYPLACE_NAME", Lang.getString(mContext, R.string.msg_not_selected)));

            cbFilterMyMovementsDate.setChecked(mFilterData.getBoolean("MYMOVEMENT_DATE_FILTER", true));

            // The date fields are enabled only while the checkbox is ticked; onClick repeats this
            // when the box is toggled.
            edFilterMyMovementsFromDate.setEnabled(cbFilterMyMovementsDate.isChecked());
            edFilterMyMovementsToDate.setEnabled(cbFilterMyMovementsDate.isChecked());

            edFilterMyMovementsFromDate.setText(mFilterData.getString("MYMOVEMENT_DATE_FILTER_FROM", DateUtils.getLocalDate(DateUtils.getDateTime(-30, "D"))));
            edFilterMyMovementsToDate.setText(mFilterData.getString("MYMOVEMENT_DATE_FILTER_TO", DateUtils.getLocalDate()));
        }

        super.dataToView();
    }

    @Override
    public void viewToData() {
        if (llFiltersMyPlaces != null) {

            // A group with no radio button checked is saved as "P".
            if (rgFiltersMyPlacesTypeW.isChecked()) {
                mFilterData.putString("ASSET_GROUP_ID", "W");
                mFilterData.putString("ASSET_GROUP_NAME", Lang.getString(mContext, R.string.waypoints));
            } else if (rgFiltersMyPlacesTypeA.isChecked()) {
                mFilterData.putString("ASSET_GROUP_ID", "A");
                mFilterData.putString("ASSET_GROUP_NAME", Lang.getString(mContext, R.string.label_all));
            } else {
                mFilterData.putString("ASSET_GROUP_ID", "P");
                mFilterData.putString("ASSET_GROUP_NAME", Lang.getString(mContext, R.string.label_my_places));
            }

            // The tag is always set by dataToView or by the place dialog before this runs, so it
            // holds an ID string.
            mFilterData.putString("MYMOVEMENT_MYPLACE_ID", edFilterMyMovementsMyPlace.getTag().toString());
            mFilterData.putString("MYMOVEMENT_MYPLACE_NAME", edFilterMyMovementsMyPlace.getText().toString());
            mFilterData.putBoolean("MYMOVEMENT_DATE_FILTER", cbFilterMyMovementsDate.isChecked());
            mFilterData.putString("MYMOVEMENT_DATE_FILTER_FROM", edFilterMyMovementsFromDate.getText().toString());
            mFilterData.putString("MYMOVEMENT_DATE_FILTER_TO", edFilterMyMovementsToDate.getText().toString());

        }
        super.viewToData();
    }

    // target 90 shows the my places filters, target 95 the my movements filters
    public void updateView(int target) {

        try {
            switch (target) {
                case 90:
                    llFiltersMyPlaces.setVisibility(View.VISIBLE);
                    llFiltersMyMovements.setVisibility(View.GONE);

                    disableFilter();
                    break;
                case 95:
                    llFiltersMyMovements.setVisibility(View.VISIBLE);
                    llFiltersMyPlaces.setVisibility(View.GONE);

                    enableFilter();
                    break;
            }


            // hasFilter(target) decides the icon state; an unknown target changes no panel and
            // shows only the base state.
            updateIcon(hasFilter(target));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {

        try {
            switch (view.getId()) {

                case R.id.rgFiltersMyPlacesTypeP:
                case R.id.rgFiltersMyPlacesTypeW:
                case R.id.rgFiltersMyPlacesTypeA:
                    // A type change applies immediately, with no separate confirm step.
                    applyFilter();
                    break;


                case R.id.edFilterMyMovementsMyPlace:
                    showMyPlaces();
                    break;

                case R.id.edFilterMyMovementsFromDate:

                    // The picked date is only written to the field; it reaches mFilterData later,
                    // through viewToData.
                    DateUtils.pickDate(null, edFilterMyMovementsFromDate.getText().toString(), mContext, (previous, picked) -> {
                        if (!previous.equals(picked)) {
                            edFilterMyMovementsFromDate.setText(picked);
                        }
                    });

                    break;

                case R.id.edFilterMyMovementsToDate:

                    DateUtils.pickDate(null, edFilterMyMovementsToDate.getText().toString(), mContext, (previous, picked) -> {
                        if (!previous.equals(picked)) {
                            edFilterMyMovementsToDate.setText(picked);
                        }
                    });

                    break;

                case R.id.cbFilterMyMovementsDate:
                    edFilterMyMovementsFromDate.setEnabled(cbFilterMyMovementsDate.isChecked());
                    edFilterMyMovementsToDate.setEnabled(cbFilterMyMovementsDate.isChecked());
                    break;

                default:
                    super.onClick(view);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a single-choice list whose first entry means "no place" with code "0", followed by the
     * stored places. The current tag picks the preselected row. Example: tag "7" with place IDs
     * [3, 7] gives rows [not selected, 3, 7], so row 2 is checked. If no place matches, row 0 is
     * checked.
     */
    private void showMyPlaces() {
        List<Table_MyPlaces> list = Table_MyPlaces.getList(ActivityEx.Db, "");

        String[] items;
        String[] itemCodes;
        int selectedInd = 0;
        int selectedId = edFilterMyMovementsMyPlace.getTag() == null ? 0 : Integer.parseInt(edFilterMyMovementsMyPlace.getTag().toString());

        // A null or empty list still produces the one "not selected" row.
        if (list != null && list.size() > 0) {
            items = new String[list.size() + 1];
            itemCodes = new String[list.size() + 1];
        } else {
            items = new String[1];
            itemCodes = new String[1];
        }

        items[0] = Lang.getString(mContext, R.string.msg_not_selected);
        itemCodes[0] = "0";

        if (items.length > 1) {
            for (int i = 0; i < list.size(); i++) {
                if (selectedId == list.get(i).getID()) {
                    selectedInd = i + 1;
                }
                items[i + 1] = list.get(i).getFieldPlaceTitle();
                itemCodes[i + 1] = String.valueOf(list.get(i).getID());
            }
        }

        new AlertDialog.Builder(mContext)
                .setTitle(R.string.label_my_places)
                .setSingleChoiceItems(items, selectedInd, (dialog, which) -> {
                    // items and itemCodes share indexes, so the text and the tag stay paired.
                    edFilterMyMovementsMyPlace.setText(items[which]);
                    edFilterMyMovementsMyPlace.setTag(itemCodes[which]);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    @Override
    public boolean hasFilter() {
        // Includes no target-specific checks; hasFilter(int) adds those.
        return super.hasFilter();
    }

    public boolean hasFilter(int target) {
        boolean hasFilter = super.hasFilter();


        switch (target) {
            case 90:
                // With the defaults the group is "P", so this is true; only "A" (or an empty
                // value) leaves it to the base state.
                hasFilter = hasFilter || (!mFilterData.getString("ASSET_GROUP_ID", "P").isEmpty() && !mFilterData.getString("ASSET_GROUP_ID", "P").equals("A"));
                break;
            case 95:

                hasFilter = hasFilter || ((!mFilterData.getString("MYMOVEMENT_MYPLACE_ID", "0").isEmpty() && !mFilterData.getString("MYMOVEMENT_MYPLACE_ID", "0").equals("0")));
                // The date filter defaults to on, so target 95 normally reports an active filter
                // even with no place chosen.
                hasFilter = hasFilter || (mFilterData.getBoolean("MYMOVEMENT_DATE_FILTER", true));
                break;
        }

        return hasFilter;
    }

    @Override
    public String getFilter(int target) {

        String filter = "";
        String value = "";

        // When hasFilter is false, only the base filter is returned.
        if (hasFilter(target)) {
            boolean isDateEnabled;
            switch (target) {
                case 90:

                    value = mFilterData.getString("ASSET_GROUP_ID", "P");
                    switch (value) {
                        case "W":
                            // Each fragment starts with " AND", so the result can be appended to
                            // an existing WHERE clause.
                            filter += " AND PLACE_TYPE='W' ";
                            break;
                        case "A":
                            break;
                        case "P":
                        default:
                            filter += " AND PLACE_TYPE='M' ";
                            break;
                    }

                    break;
                case 95:

                    isDateEnabled = mFilterData.getBoolean("MYMOVEMENT_DATE_FILTER", true);


                    // The four conditions together match any record whose span from UPDATED_ON to
                    // LAST_SEEN overlaps the chosen range. Example: a record spanning day 5 to day
                    // 20, with a range of day 10 to 12, has neither end inside the range, but
                    // dateFrom falls inside its span, so it still matches.
                    if (isDateEnabled) {
                        // The stored values are in local display format; localToDate converts them
                        // to the form compared against the date columns.
                        String dateFrom = DateUtils.localToDate(mFilterData.getString("MYMOVEMENT_DATE_FILTER_FROM", DateUtils.getLocalDate(DateUtils.getDateTime(-30, "D"))));
                        String dateTo = DateUtils.localToDate(mFilterData.getString("MYMOVEMENT_DATE_FILTER_TO", DateUtils.getLocalDate()));

                        filter += " AND ( (DATE(UPDATED_ON) BETWEEN '" + dateFrom + "' AND '" + dateTo + "') ";
                        filter += " OR (LAST_SEEN BETWEEN '" + dateFrom + "' AND '" + dateTo + "') ";
                        filter += " OR ('" + dateFrom + "' BETWEEN DATE(UPDATED_ON) AND DATE(LAST_SEEN) ) ";
                        filter += " OR ('" + dateTo + "' BETWEEN DATE(UPDATED_ON) AND DATE(LAST_SEEN) ) ";
                        filter += " )";
                    }

                    value = mFilterData.getString("MYMOVEMENT_MYPLACE_ID", "0");

                    if (!TextUtils.equals(value, "0")) {
                        // A place match also requires the record to lie within
                        // LocationService.ADDRESS_MAX_DISTANCE of that place.
                        filter += " AND NEAREST_MYPLACE='" + value + "' ";
                        filter += " AND NEAREST_MYPLACE_DISTANCE<=" + LocationService.ADDRESS_MAX_DISTANCE + " ";
                    }


                    break;
            }
        }

        return filter + super.getFilter(target);
    }

    @Override
    public String getFilter() {
        // Without a target, the places list (90) is assumed.
        return getFilter(90);
    }

    /**
     * Writes only to mFilterData: the widgets keep their old values until dataToView runs. The
     * date filter is switched on and reset to its default range, so any earlier custom range is
     * lost.
     */
    public void setMyMovementFilter(int myPlaceId, String myPlaceName) {

        try {
            mFilterData.putString("MYMOVEMENT_MYPLACE_ID", "" + myPlaceId);
            mFilterData.putString("MYMOVEMENT_MYPLACE_NAME", myPlaceName);

            mFilterData.putBoolean("MYMOVEMENT_DATE_FILTER", true);

            mFilterData.putString("MYMOVEMENT_DATE_FILTER_FROM", DateUtils.getLocalDate(DateUtils.getDateTime(-30, "D")));
            mFilterData.putString("MYMOVEMENT_DATE_FILTER_TO", DateUtils.getLocalDate());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
