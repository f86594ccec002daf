/*
 * Holds a keep-in-touch day count under KEEP_IN_TOUCH_DAYS in mFilterData, default 10, edited
 * through a text field and minus/plus buttons that each call applyFilter. attach() looks the
 * widgets up in the activity, fills them through dataToView and then wires the listeners, and
 * viewToData writes the parsed count back. Both getFilter methods return an empty string, and
 * hasFilter(int) reports whether the count is above 0.
 */
package main.java.com.selvavia._new_ui.filters;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;

public class Filters_KeepInTouch extends Filters_Base {
    public LinearLayout llFiltersKeepInTouch;
    public EditText edKITDays;
    public ImageButton btnKITDaysMinus, btnKITDaysPlus;

    public Filters_KeepInTouch(ActivityEx context) {
        super(context);
        this.enableFilter();
    }

    @Override
    public void resetFilter() {
        super.resetFilter();
        init();
    }

    @Override
    public void attach() {
        // Widgets are found in the activity's own layout rather than in an inflated container.
        llFiltersKeepInTouch = mContext.findViewById(R.id.llFiltersKeepInTouch);

        edKITDays = mContext.findViewById(R.id.edKITDays);
        btnKITDaysMinus = mContext.findViewById(R.id.btnKITDaysMinus);
        btnKITDaysPlus = mContext.findViewById(R.id.btnKITDaysPlus);

        dataToView();

        btnKITDaysMinus.setOnClickListener(this);
        btnKITDaysPlus.setOnClickListener(this);

        // The watcher is added after dataToView, so the initial fill does not trigger applyFilter;
        // every later edit does.
        edKITDays.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applyFilter();
            }
        });

        edKITDays.setOnClickListener(view -> edKITDays.selectAll());

        super.attach();
    }

    @Override
    public void init() {
        mFilterData.putInt("KEEP_IN_TOUCH_DAYS", 10);
        super.init();
    }

    @Override
    public void dataToView() {
        // The container is null until attach(), so before that only the base class part runs.
        if (llFiltersKeepInTouch != null) {
            edKITDays.setText(String.valueOf(mFilterData.getInt("KEEP_IN_TOUCH_DAYS", 10)));
        }
        super.dataToView();
    }

    @Override
    public void viewToData() {
        if (llFiltersKeepInTouch != null) {
            mFilterData.putInt("KEEP_IN_TOUCH_DAYS", getValue());
        }
        super.viewToData();
    }

    private int getValue() {
        String days = edKITDays.getText().toString().trim();
        // Blank or non-digit text counts as 0, so "12a" gives 0; a digit string beyond int range
        // makes parseInt throw NumberFormatException.
        return Integer.parseInt(TextUtils.isEmpty(days) || !TextUtils.isDigitsOnly(days) ? "0" : days);
    }

    @Override
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.btnKITDaysMinus:
                    // Minus stops at 0; plus has no upper bound.
                    edKITDays.setText(String.valueOf(Math.max(getValue() - 1, 0)));
                    applyFilter();
                    break;
                case R.id.btnKITDaysPlus:
                    edKITDays.setText(String.valueOf(getValue() + 1));
                    applyFilter();
                    break;
                default:
                    super.onClick(v);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean hasFilter(int filter_type) {
        // filter_type is not used; a stored count of 0 means no filter.
        return mFilterData.getInt("KEEP_IN_TOUCH_DAYS", 10) > 0;
    }

    @Override
    public String getFilter() {
        return getFilter(140);
    }

    @Override
    public String getFilter(int filter_type) {
        return "";
    }
}
