package main.java.com.selvavia._new_ui.module_myplaces;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;

/**
 * The movements page (95): the location history, listed by Fragment_View_History with the
 * movements part of the host's Filters_MyPlaces (place and dates).
 */
public class Fragment_MyMovements extends FragmentEx {

    private Fragment_View_History mViewHistory;

    public static Fragment_MyMovements newInstance() {
        return newInstance(null);
    }

    public static Fragment_MyMovements newInstance(Bundle args) {
        Fragment_MyMovements frag = new Fragment_MyMovements();
        if (args == null) args = new Bundle();

        args.putInt("FRAGMENT_ID", 95);
        args.putInt("FRAGMENT_TITLE", R.string.msg_pref_location_history);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helper takes mRootView when it is built, so the view is inflated first.
        mRootView = inflater.inflate(R.layout.__fragment_myplaces_history, container, false);
        mViewHistory = new Fragment_View_History(this).initialize();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle bundle) {
        super.refresh(bundle);
        refreshData();
    }

    private void refreshData() {
        try {
            if (mViewHistory == null || mListener == null) return;
            mViewHistory.search(getArgumentString("searchString", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Places are added on the places page; a movement is added to places from its row.
        MenuItem add = menu.findItem(R.id.action_add);
        if (add != null) add.setVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_cancel) {
            mListener.getMainActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
