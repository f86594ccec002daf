/*
 * Keeps a media status and an optional date range in mFilterData, and binds them to status radio
 * buttons, a date checkbox and two date fields. The constructor hooks the toolbar filter button to
 * openFilter. attach adds the filter layout, finds the views, fills them from the data and routes
 * their clicks to onClick. A status button applies the filter right away, while the date controls
 * only change the fields. getFilter builds a date_added range in whole seconds when the date
 * checkbox is on and appends the base clause.
 */
package main.java.com.selvavia._new_ui.filters;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class Filters_MediaWizzard extends Filters_Base {

	public LinearLayout llFiltersMediaWizzard;
	public CheckBox cbFilterMediaWizzardDate;
	public EditText edFilterMediaWizzardFromDate;
	public EditText edFilterMediaWizzardToDate;
	public RadioButton rbFilterMWToDay;
	public RadioButton rbFilterMWUnProcessed;
	public RadioButton rbFilterMWProcessed;
	public RadioButton rbFilterMWAll;

	public Filters_MediaWizzard(ActivityEx context) {
		super(context);
		
		// Both toggle-button fields are found under the same ID in the search toolbar, and so are
		// both active indicators. A tap on that button calls openFilter, and any exception it
		// throws is printed.
		LinearLayout llToolBar = mContext.findViewById(R.id.llSearchToolBar);

		mFilterToggleButton1 = (RelativeLayout) llToolBar.findViewById(R.id.rlFilterButton2);
		mFilterToggleButton2 = (RelativeLayout) llToolBar.findViewById(R.id.rlFilterButton2);
		mFilterToggleActive1 = llToolBar.findViewById(R.id.vwFilterButtonActive2);
		mFilterToggleActive2 = llToolBar.findViewById(R.id.vwFilterButtonActive2);

		mFilterToggleButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					openFilter();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		mFilterToggleButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					openFilter();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		
	}

	@Override
	public void resetFilter() {
		super.resetFilter();
		init();
	}

	@Override
	public void attach() {

		// The layout is added first because the next four lookups search mFilterContainer. The
		// radio buttons, by contrast, are looked up through the activity.
		addView(R.layout.__filter_media_wizard);

		llFiltersMediaWizzard = mFilterContainer.findViewById(R.id.llFiltersMediaWizzard);
		cbFilterMediaWizzardDate = mFilterContainer.findViewById(R.id.cbFilterMediaWizzardDate);
		edFilterMediaWizzardFromDate = mFilterContainer.findViewById(R.id.edFilterMediaWizzardFromDate);
		edFilterMediaWizzardToDate = mFilterContainer.findViewById(R.id.edFilterMediaWizzardToDate);

		rbFilterMWToDay = mContext.findViewById(R.id.rbFilterMWToDay);
		rbFilterMWUnProcessed = mContext.findViewById(R.id.rbFilterMWUnProcessed);
		rbFilterMWProcessed = mContext.findViewById(R.id.rbFilterMWProcessed);
		rbFilterMWAll = mContext.findViewById(R.id.rbFilterMWAll);

		dataToView();

		// Attach Event
		rbFilterMWToDay.setOnClickListener(this);
		rbFilterMWUnProcessed.setOnClickListener(this);
		rbFilterMWProcessed.setOnClickListener(this);
		rbFilterMWAll.setOnClickListener(this);
		cbFilterMediaWizzardDate.setOnClickListener(this);
		edFilterMediaWizzardFromDate.setOnClickListener(this);
		edFilterMediaWizzardToDate.setOnClickListener(this);

		super.attach();
	}

	public void init() {

		// The defaults are Today status, with the date range off and both bounds empty.
		mFilterData.putString("MEDIA_STATUS_ID", "T");
		mFilterData.putString("MEDIA_STATUS_NAME", Lang.getString(mContext, R.string.label_today));

		mFilterData.putBoolean("MEDIA_DATE_FILTER", false);
		mFilterData.putString("MEDIA_DATE_FILTER_FROM", "");
		mFilterData.putString("MEDIA_DATE_FILTER_TO", "");

		super.init();
		return;
	}

	@Override
	public void dataToView() {

		if (llFiltersMediaWizzard != null) {

			String mStatus = mFilterData.getString("MEDIA_STATUS_ID", "T");

			// The code T checks Today, P checks Processed and A checks All. Any other value,
			// including U, checks Unprocessed.
			switch (mStatus) {
				case "T":
					rbFilterMWToDay.setChecked(true);
					break;
				case "P":
					rbFilterMWProcessed.setChecked(true);
					break;
				case "A":
					rbFilterMWAll.setChecked(true);
					break;
				default:
					rbFilterMWUnProcessed.setChecked(true);
					break;
			}

			// The date fields can be edited only while the checkbox is checked.
			cbFilterMediaWizzardDate.setChecked(mFilterData.getBoolean("MEDIA_DATE_FILTER", false));
			edFilterMediaWizzardFromDate.setEnabled(cbFilterMediaWizzardDate.isChecked());
			edFilterMediaWizzardToDate.setEnabled(cbFilterMediaWizzardDate.isChecked());

			edFilterMediaWizzardFromDate.setText(mFilterData.getString("MEDIA_DATE_FILTER_FROM", ""));
			edFilterMediaWizzardToDate.setText(mFilterData.getString("MEDIA_DATE_FILTER_TO", ""));
		}

		super.dataToView();
		return;
	}

	public void viewToData() {

		if (llFiltersMediaWizzard != null) {

			// The buttons are checked in the order Processed, Unprocessed, All. If none of them is
			// checked, the status falls back to T.
			if (rbFilterMWProcessed.isChecked()) {

				mFilterData.putString("MEDIA_STATUS_ID", "P");

			} else if (rbFilterMWUnProcessed.isChecked()) {

				mFilterData.putString("MEDIA_STATUS_ID", "U");
			} else if (rbFilterMWAll.isChecked()) {

				mFilterData.putString("MEDIA_STATUS_ID", "A");
			} else {

				mFilterData.putString("MEDIA_STATUS_ID", "T");
			}

			// Both bounds are saved as their displayed text, even while the checkbox is off.
			mFilterData.putBoolean("MEDIA_DATE_FILTER", cbFilterMediaWizzardDate.isChecked());
			mFilterData.putString("MEDIA_DATE_FILTER_FROM", edFilterMediaWizzardFromDate.getText().toString());
			mFilterData.putString("MEDIA_DATE_FILTER_TO", edFilterMediaWizzardToDate.getText().toString());
		}

		super.viewToData();
		return;
	}

	@Override
	public void onClick(View v) {

		try {
			switch (v.getId()) {

			case R.id.rbFilterMWToDay:
			case R.id.rbFilterMWUnProcessed:
			case R.id.rbFilterMWProcessed:
			case R.id.rbFilterMWAll:

				// A status button applies the filter and then also passes the click to the base
				// handler.
				applyFilter();
				super.onClick(v);
				break;
			case R.id.cbFilterMediaWizzardDate:

				// Toggling the checkbox only enables or disables the two fields. The filter is not
				// applied here.
				edFilterMediaWizzardFromDate.setEnabled(cbFilterMediaWizzardDate.isChecked());
				edFilterMediaWizzardToDate.setEnabled(cbFilterMediaWizzardDate.isChecked());
				break;
			case R.id.edFilterMediaWizzardFromDate:

				// Opens the date picker at the field's current text. The field changes only if the
				// picked date differs, and this does not apply the filter.
				DateUtils.pickDate(null, edFilterMediaWizzardFromDate.getText().toString(), mContext, new DateUtils.OnDateSetListener() {
					@Override
					public void onDateSet(String OldDate, String NewDate) {
						if (!OldDate.equals(NewDate)) {

							edFilterMediaWizzardFromDate.setText(NewDate);
						}
					}
				});

				break;
			case R.id.edFilterMediaWizzardToDate:

				DateUtils.pickDate(null, edFilterMediaWizzardToDate.getText().toString(), mContext, new DateUtils.OnDateSetListener() {
					@Override
					public void onDateSet(String OldDate, String NewDate) {
						if (!OldDate.equals(NewDate)) {

							edFilterMediaWizzardToDate.setText(NewDate);
						}
					}
				});

				break;
			default:
				super.onClick(v);
				break;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return;
	}

	public boolean hasFilter() {
		// Only a checked date range makes this filter active; the status choice does not count
		// here.
		return (super.hasFilter() || mFilterData.getBoolean("MEDIA_DATE_FILTER", false));
	}

	public String getFilter(int filter_type) {

		String WhereClause = "";

		// The status adds no clause here. Only a checked date range produces a condition.
		if (mFilterData.getBoolean("MEDIA_DATE_FILTER", false)) {
			// Each bound is the local date plus a time of day, parsed to a date-time, with
			// getTime() divided by 1000 in integer division; for example, 86400000 becomes 86400.
			// From starts at 00:00:00 and To ends at 23:59:59, so equal bounds cover that whole
			// day.
			WhereClause += " AND (date_added BETWEEN '" + DateUtils.getDateTime(DateUtils.localToDate(mFilterData.getString("MEDIA_DATE_FILTER_FROM", "")) + " 00:00:00").getTime() / 1000 + "' AND '" + DateUtils.getDateTime(DateUtils.localToDate(mFilterData.getString("MEDIA_DATE_FILTER_TO", "N")) + " 23:59:59").getTime()
					/ 1000 + "')";
		}

		// The base clause is appended after the date condition.
		WhereClause += super.getFilter(filter_type);

		return WhereClause;
	}

	public String getFilter() {

		// The default filter type is 60.
		return getFilter(60);
	}
}
