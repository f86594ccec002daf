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
 * The my places page (90). The list itself is Fragment_View_MyPlaces, which reads this
 * fragment's arguments: "pickMode" (tap returns the place), "FROM_SHARE"/"CUSTOM_CMD" (tap
 * shares or picks it for a custom command), "searchString" and "LOCATE_ID" (scrolls to that
 * place).
 */
public class Fragment_MyPlaces extends FragmentEx {

    private Fragment_View_MyPlaces mViewMyPlaces;

    public static Fragment_MyPlaces newInstance() {
        return newInstance(null);
    }

    /**
     * A null args gets a fresh Bundle. FRAGMENT_ID and FRAGMENT_TITLE always overwrite whatever
     * the caller put under those keys.
     */
    public static Fragment_MyPlaces newInstance(Bundle args) {
        Fragment_MyPlaces frag = new Fragment_MyPlaces();
        if (args == null) args = new Bundle();

        args.putInt("FRAGMENT_ID", 90);
        args.putInt("FRAGMENT_TITLE", R.string.label_my_places);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The helper takes mRootView when it is built, so the view is inflated first.
        mRootView = inflater.inflate(R.layout.__fragment_myplaces, container, false);
        mViewMyPlaces = new Fragment_View_MyPlaces(this).initialize();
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
            // Before the view exists (a page refreshed ahead of its creation) there is nothing to
            // fill; onCreateView refreshes it.
            if (mViewMyPlaces == null || mListener == null) return;
            mViewMyPlaces.search(getArgumentString("searchString", ""), getArgumentInt("LOCATE_ID", 0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The view, edit, to-dos and events screens may all change a place, so any result
        // reloads the list.
        refreshData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem add = menu.findItem(R.id.action_add);
        if (add != null) add.setVisible(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_add:
                    // A new place starts in the map picker of the edit screen.
                    mListener.getMainActivity().startActivityForResult(new Intent(mListener.getMainActivity(), Activity_MyPlaceEdit.class), 1);
                    return true;
                case R.id.action_cancel:
                    mListener.getMainActivity().finish();
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }
}
