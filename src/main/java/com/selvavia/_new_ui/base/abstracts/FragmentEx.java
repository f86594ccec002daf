/*
 * Base fragment that takes the shared database and a new Settings from ActivityEx when attached,
 * and requires its host activity to implement FragmentListener. Arguments come either from the
 * fragment's own arguments or from a bundle given to setArguments or refresh(Bundle), and the
 * getArgument* helpers prefer the stored bundle. refresh is the hook that subclasses use to reload
 * data; the base version only fills in context and Db when they are still null.
 */
package main.java.com.selvavia._new_ui.base.abstracts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class FragmentEx extends Fragment implements View.OnClickListener {

    /**
     * Set to the host in onAttach; onCreate falls back to ActivityEx.appContext only if it is
     * still null.
     */
    public Context context = null;

    protected static final String ARG_ID = "FRAGMENT_ID";
    protected static final String ARG_TITLE = "FRAGMENT_TITLE";
    /**
     * Filled from ARG_ID and ARG_TITLE in onCreate; a title id of 0 or less gives an empty title,
     * otherwise the string is looked up through Lang.
     */
    public int mFragmentID = 0;
    public String mFragmentTitle = "";
    /**
     * Latest bundle from setArguments or refresh(Bundle); the getter helpers read it before the
     * fragment's arguments.
     */
    public Bundle ArgBundle = null;
    public FragmentListener mListener;
    /**
     * Copied from the static ActivityEx.Db on attach, so it is null unless an ActivityEx has
     * already opened the database.
     */
    public SQLiteDatabase Db = null;
    public Settings settings = null;

    public View mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
            try {
                context = this.context == null ? ActivityEx.appContext : context;
            }catch (Exception e) {e.printStackTrace();}
        }
        if (getArguments() != null) {
            mFragmentID = getArguments().getInt(ARG_ID);
            mFragmentTitle = getArguments().getInt(ARG_TITLE) <= 0 ? "" :
                    Lang.getString(this.context, getArguments().getInt(ARG_TITLE));
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.Db = ActivityEx.Db;

        // A new Settings is built on each attach over the shared connection.
        this.settings = new Settings(context, Db);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        if (context instanceof FragmentListener) {
            mListener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to its former host.
        mListener = null;
    }

    public int getCount() {
        return 0;
    }

    /**
     * Unlike refresh(), stores the bundle, so later getArgument* calls read it instead of the
     * original arguments.
     */
    public void refresh(Bundle bundle) {
        try {
            if (context == null) {
                context = getContext();
            }
        }catch (Exception e) {e.printStackTrace();}

        try {
            if (Db == null) Db = ActivityEx.Db;
        } catch (Exception e) { e.printStackTrace(); }

        ArgBundle = bundle;
    }

    public void refresh() {
        try {
            if (context == null) {
                context = getContext();
            }
        }catch (Exception e) {e.printStackTrace();}

        try {
            if (Db == null) Db = ActivityEx.Db;
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Falls back to getArguments when no bundle was stored; it returns null when neither exists.
     */
    public Bundle getArgBundle() {
        Bundle bundle = ArgBundle;
        if (bundle == null) bundle = getArguments();
        return bundle;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Keeps ArgBundle in step so the helpers below read the same bundle.
        ArgBundle = args;
    }

    /**
     * Reads ArgBundle when it is set, else the fragment's arguments; passing null to
     * refresh(Bundle) switches back to those arguments.
     */
    public String getArgumentString(String key, String defVal) {
        if (ArgBundle == null) {
            return getArguments().getString(key, defVal);
        } else {
            return ArgBundle.getString(key, defVal);
        }
    }

    public int getArgumentInt(String key, int defVal) {
        if (ArgBundle == null) {
            return getArguments().getInt(key, defVal);
        } else {
            return ArgBundle.getInt(key, defVal);
        }
    }

    public double getArgumentDouble(String key, double defVal) {
        if (ArgBundle == null) {
            return getArguments().getDouble(key, defVal);
        } else {
            return ArgBundle.getDouble(key, defVal);
        }
    }

    public Boolean getArgumentBoolean(String key, Boolean defVal) {
        if (ArgBundle == null) {
            return getArguments().getBoolean(key, defVal);
        } else {
            return ArgBundle.getBoolean(key, defVal);
        }
    }

    //region -- Self Commands
    public void processCmd(){

    }

    public boolean onBackPressed() {
        return true;
    }
    //endregion -- Self Commands
}
