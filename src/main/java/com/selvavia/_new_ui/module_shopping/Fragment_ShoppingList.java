/*
 * Hosts one of three shopping views (pending, items or history), chosen by the "type" argument,
 * and reloads it whenever the fragment is refreshed or gets an activity result. initView must run
 * before refreshData, because refreshData calls show on the view that initView creates. On the
 * first load, if no search string has been set and exactly one shopping list exists, that list is
 * opened directly. The options menu opens list entry or the store screen, creates a shortcut, or
 * closes the host activity.
 */
package main.java.com.selvavia._new_ui.module_shopping;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.module_shopping.classes.ShoppingViewBase;
import main.java.com.selvavia._new_ui.module_shopping.classes.ShoppingViewHistory;
import main.java.com.selvavia._new_ui.module_shopping.classes.ShoppingViewItems;
import main.java.com.selvavia._new_ui.module_shopping.classes.ShoppingViewPending;
import main.java.com.selvavia._new_ui.static_fx.ShortcutHelper;

public class Fragment_ShoppingList extends FragmentEx {

    public static final int _TYPE_PENDING = 0;
    public static final int _TYPE_ITEMS = 1;
    public static final int _TYPE_HISTORY = 2;
    public int mType = _TYPE_PENDING;
    public String searchString = "";
    public ShoppingViewBase mShoppingView = null;

    public static Fragment_ShoppingList newInstance(int type, Bundle args) {
        Fragment_ShoppingList fragment = new Fragment_ShoppingList();
        if (args == null) args = new Bundle();
        // A fixed fragment id of 120 and the title resource are put into the arguments alongside
        // the type.
        args.putInt("FRAGMENT_ID", 120);
        args.putInt("FRAGMENT_TITLE", R.string.label_module_shopping_list);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.__fragment_shopping_list, container, false);
        initView();
        refresh();
        return mRootView;
    }

    @Override
    public void refresh() {
        super.refresh();
        refreshData();
    }

    @Override
    public void refresh(Bundle args) {
        super.refresh(args);
        refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reloads the data, whatever the request or result code.
        refreshData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case R.id.action_add:
                    // Request code 1, so the entry screen's result comes back through
                    // onActivityResult and reloads the data.
                    startActivityForResult(new Intent(context, Activity_ShoppingEntry.class), 1);
                    break;
                case R.id.action_list:
                    startActivity(new Intent(context, Activity_ShoppingStores.class));
                    break;
                case R.id.action_shortcut:
                    ShortcutHelper.createShoppingShortCut(context, true);
                    break;

                case R.id.action_cancel:
                    mListener.getMainActivity().finish();
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Set after the first refreshData, so the single-list auto-open happens at most once per
     * fragment instance.
     */
    boolean autoOpenComplete = false;
    private void initView() {
        try {
            mType = getArgumentInt("type", mType);
            // A type outside 0 to 2 creates no view.
            switch (mType) {
                case _TYPE_PENDING:
                    mShoppingView = new ShoppingViewPending(this);
                    break;
                case _TYPE_ITEMS:
                    mShoppingView = new ShoppingViewItems(this);
                    break;
                case _TYPE_HISTORY:
                    mShoppingView = new ShoppingViewHistory(this);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshDataEmpty() {
        // Even an empty value puts the "searchString" key into the bundle, and that key alone
        // turns off the auto-open check.
        getArgBundle().putString("searchString", "");
        refreshData();
    }

    private void refreshData() {
        try {
            // Auto-open runs only on the first pass and only when the arguments have no
            // "searchString" key. With one list, its view opens with that list's ID. With zero or
            // two or more lists, the fragment stays on the list.
            if (!autoOpenComplete && !getArgBundle().containsKey("searchString")) {
                ArrayList<Table_ShoppingList> alShopping = Table_ShoppingList.getAll(Db, true, "", 0);
                if (alShopping != null && alShopping.size() == 1) {
                    Intent intent = new Intent(context, Activity_ShoppingView.class);
                    intent.putExtra("ID", alShopping.get(0).getID());
                    // Started through the activity, so the result goes to the activity's
                    // onActivityResult rather than to this fragment's.
                    getActivity().startActivityForResult(intent, 1);
                }
            }

            autoOpenComplete = true;
            searchString = getArgumentString("searchString", "");
            // A null argument also ends up as "".
            searchString = !TextUtils.isEmpty(searchString) ? searchString : "";
            // searchString is set first, so it holds the current value when show runs.
            mShoppingView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
