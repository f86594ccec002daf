/*
 * Base fragment for wizard steps, holding shared fields and an argument bundle that can be swapped
 * without touching the framework arguments. setArguments stores the bundle in both places. refresh
 * replaces only ArgBundle, and the getters read ArgBundle, falling back to getArguments() while it
 * is null.
 */
package main.java.com.selvavia._new_ui.initial_wizard;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import main.java.com.selvavia._new_ui.custom_classes.Settings;

@SuppressWarnings("unused")
public class FragmentEx extends Fragment {

    /**
     * setVisibility acts on this view and does nothing while it is null.
     */
    public View view = null;
    public String TAG = "";
    public int iTAG = 0;
    public Context context;

    public SQLiteDatabase Db = null;
    public Settings settings = null;

    public Bundle ArgBundle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void initTitle() {
    }

    public void setVisibility(int visibility) {
        if (this.view != null) this.view.setVisibility(visibility);
    }

    public void refresh(Bundle bundle) {
        this.ArgBundle = bundle;
    }

    @SuppressWarnings("ConstantConditions")
    public Bundle getArgBundle() {
        return ArgBundle == null ? getArguments() : ArgBundle;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        this.ArgBundle = args;
    }

    @SuppressWarnings("ConstantConditions")
    public String getArgumentString(String key, String defValue) {
        // Example: after refresh(b), getArgumentString reads from b, not the original arguments.
        // If both bundles are null, the fallback throws.
        return ArgBundle == null ? getArguments().getString(key, defValue) : ArgBundle.getString(key, defValue);
    }

    @SuppressWarnings("ConstantConditions")
    public int getArgumentInt(String key, int defValue) {
        return ArgBundle == null ? getArguments().getInt(key, defValue) : ArgBundle.getInt(key, defValue);
    }

    @SuppressWarnings("ConstantConditions")
    public Boolean getArgumentBoolean(String key, Boolean defValue) {
        return ArgBundle == null ? getArguments().getBoolean(key, defValue) : ArgBundle.getBoolean(key, defValue);
    }

    /**
     * Default handler returns true and does nothing else; Activity_Start_Initial_Wizard ignores
     * the return value.
     */
    public boolean onBackPressed() {
        return true;
    }

    public void onClick(View view) {
    }

}
