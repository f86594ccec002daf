/*
 * Placeholder FragmentEx that inflates the media-tracking layout and sends every refresh path and
 * activity result into an empty refreshData. newInstance always tags the bundle with the
 * HOME_OPTIONS module id and the options title. Any values the caller stored under those two keys
 * are overwritten.
 */
package main.java.com.selvavia._new_ui.base.abstracts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.static_fx.Modules;

public class Fragment_Dummy extends FragmentEx {
    public static Fragment_Dummy newInstance() {
        // Delegates with null, so a fresh bundle is created.
        return newInstance(null);
    }

    public static Fragment_Dummy newInstance(Bundle bundle) {
        Fragment_Dummy fragment = new Fragment_Dummy();

        if (bundle == null) bundle = new Bundle();

        bundle.putInt(ARG_ID, Modules.HOME_OPTIONS);
        bundle.putInt(ARG_TITLE, R.string.label_options);

        // setArguments also stores the bundle as ArgBundle.
        fragment.setArguments(bundle);

        return fragment;
    }

    //region <<< Impl: onCreate, onCreateView, refreshData, refreshDataEmpty, onActivityResult, onPrepareOptionsMenu, onOptionsItemSelected  >>>

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.mRootView = inflater.inflate(R.layout.__fragment_media_tracking, container, false);
        // initView runs before refresh, so the views exist when data is loaded; refresh also fills
        // in context and Db through the base class.
        initView();
        refresh();
        return this.mRootView;
    }

    private void initView() { }

    private void refreshDataEmpty() {
        // Cannot be null here once newInstance has set the arguments.
        Bundle bundle = getArgBundle();
        bundle.putString("searchString", "");
        refreshData();
    }

    private void refreshData() {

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

    /**
     * Refreshes on any result, without checking requestCode or resultCode and without calling
     * super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    //endregion <<< Impl: onCreate, onCreateView, refreshData, refreshDataEmpty, onActivityResult, onPrepareOptionsMenu, onOptionsItemSelected

}
