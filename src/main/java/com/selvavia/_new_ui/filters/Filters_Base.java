/*
 * Drives a drawer on the end edge that holds a screen's filter controls, keeping the filter state
 * in one Bundle. The constructor seeds that Bundle from an Intent extra if one is present, binds
 * the drawer, the two toggle buttons and the Close, Reset and Apply buttons, hides the toggles,
 * locks the drawer shut, and then calls attach so subclasses can inflate their controls.
 * Subclasses override the hooks: dataToView copies the Bundle into views, viewToData copies views
 * back, and hasFilter and getFilter turn the Bundle into a flag and a SQL fragment. Apply and
 * reset run the callback given to setAfterApply.
 */
package main.java.com.selvavia._new_ui.filters;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;

public class Filters_Base implements View.OnClickListener {
    /**
     * The one store of filter state, keyed by Fields constants; the views are only a working copy
     * until viewToData writes them back.
     */
    public final Bundle mFilterData = new Bundle();
    /**
     * resetFilter and applyFilter run this without a null check, so setAfterApply must be called
     * before the Reset or Apply button is used.
     */
    private Runnable mAfterApply;
    protected final ActivityEx mContext;
    protected final DrawerLayout mDrawerLayout;
    protected final View mRootView;
    protected RelativeLayout mFilterToggleButton1;
    protected RelativeLayout mFilterToggleButton2;
    protected View mFilterToggleActive1;
    protected View mFilterToggleActive2;
    protected final LinearLayout mFilterContainer;
    protected final Button btnFilterClose;
    protected final Button btnFilterReset;
    protected final Button btnFilterApply;

    public Filters_Base(ActivityEx activity) {
        mContext = activity;

        if (mContext.getIntent().hasExtra(Fields.FILTER_OBJECT)) {
            // Replaces the state with the Bundle passed by the launching screen; without that
            // extra the filter starts empty.
            mFilterData.clear();
            mFilterData.putAll(mContext.getIntent().getBundleExtra(Fields.FILTER_OBJECT));
        }

        mDrawerLayout = mContext.findViewById(R.id.drawer_layout);
        mRootView = mContext.findViewById(R.id.filterNavigation);

        mFilterToggleButton1 = mContext.findViewById(R.id.rlFilterButton1);
        mFilterToggleButton2 = mContext.findViewById(R.id.rlFilterButton2);

        mFilterToggleActive1 = mContext.findViewById(R.id.vwFilterButtonActive1);
        mFilterToggleActive2 = mContext.findViewById(R.id.vwFilterButtonActive2);

        mFilterContainer = mRootView.findViewById(R.id.llFilterContainer);
        btnFilterClose = mRootView.findViewById(R.id.btnFilterClose);
        btnFilterReset = mRootView.findViewById(R.id.btnFilterReset);
        btnFilterApply = mRootView.findViewById(R.id.btnFilterApply);

        // Empties the container so it holds only the controls that this instance's attach adds.
        mFilterContainer.removeAllViews();

        btnFilterClose.setOnClickListener(this);
        btnFilterReset.setOnClickListener(this);
        btnFilterApply.setOnClickListener(this);

        mFilterToggleButton1.setOnClickListener(view -> {
            try {
                openFilter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        mFilterToggleButton2.setOnClickListener(view -> {
            try {
                openFilter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The filter starts hidden and locked until enableFilter shows the toggles.
        disableFilter();

        // Called last so the container and buttons already exist; as a virtual call it runs the
        // subclass override before the subclass constructor body executes.
        attach();
    }

    public void setAfterApply(Runnable runnable) {
        mAfterApply = runnable;
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                case R.id.btnFilterClose:
                    closeFilter();
                    break;
                case R.id.btnFilterReset:
                    resetFilter();
                    break;
                case R.id.btnFilterApply:
                    applyFilter();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only shows the toggles; the drawer stays locked closed and opens only through openFilter.
     */
    public void enableFilter() {
        mFilterToggleButton1.setVisibility(View.VISIBLE);
        mFilterToggleButton2.setVisibility(View.VISIBLE);
    }

    public void disableFilter() {
        mFilterToggleButton1.setVisibility(View.GONE);
        mFilterToggleButton2.setVisibility(View.GONE);

        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    }

    protected void addView(int layoutId) {
        mFilterContainer.addView(mContext.getLayoutInflater().inflate(layoutId, null));
    }

    protected void addView(int layoutId, int index) {
        mFilterContainer.addView(mContext.getLayoutInflater().inflate(layoutId, null), index);
    }

    protected void addLine() {
        addView(R.layout.__line_lighter);
    }

    protected void addLine(int index) {
        addView(R.layout.__line_lighter, index);
    }

    public void init() {
    }

    public void attach() {
    }

    public void resetFilter() {
        // Clearing removes every key, so subclasses re-seed defaults in their own overrides or
        // rely on the getString defaults in dataToView.
        mFilterData.clear();
        dataToView();

        mAfterApply.run();
    }

    public void applyFilter() {
        // Views are saved before the callback runs, so anything the callback reads from
        // mFilterData sees the new choices.
        viewToData();

        mAfterApply.run();

        closeFilter();
    }

    public void openFilter() {
        // Refreshes the views from the Bundle, discarding edits left unapplied from an earlier
        // opening.
        dataToView();

        mDrawerLayout.openDrawer(Gravity.END);
        // Locking open stops a swipe from closing the drawer; it closes only through Close or
        // Apply, which lock it shut again.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.END);
    }

    public void closeFilter() {
        mDrawerLayout.closeDrawer(Gravity.END);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
    }

    public boolean isFilterOpen() {
        return mDrawerLayout.isDrawerOpen(Gravity.END);
    }

    /**
     * Subclass overrides copy their values and then call up to here, so the toggle marker follows
     * the state just saved.
     */
    public void viewToData() {
        updateIcon(hasFilter());
    }

    public void dataToView() {
        updateIcon(hasFilter());
    }

    public boolean hasFilter() {
        return false;
    }

    /**
     * Yields no condition; Filters_Assets puts its own AND fragment in front of the inherited
     * result.
     */
    public String getFilter(int filter_type) {
        return "";
    }

    public String getFilter() {
        // The base filter has no conditions, so the type is unused here.
        return getFilter(0);
    }

    public void updateIcon(boolean isActive) {
        // Both toggle buttons carry the same active marker, so both are switched together.
        mFilterToggleActive1.setVisibility(isActive ? View.VISIBLE : View.GONE);
        mFilterToggleActive2.setVisibility(isActive ? View.VISIBLE : View.GONE);
    }
}
