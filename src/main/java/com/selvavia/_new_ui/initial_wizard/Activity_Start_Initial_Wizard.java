/*
 * Runs the first-start wizard as a series of step fragments shown one at a time in a single frame:
 * a repeated-calls message, a one-time-calls message, a media message and an assets message, plus
 * their entry steps. The step fragments call back through the Interface_Fragment proceed_ methods.
 * onCreate picks the first step in one of two ways: from the FORCED and ENTRY_POINT intent extras,
 * or from the first INIT_DATA_ settings flag that is still false. startFragment swaps fragments
 * and tracks the current and first ones for back handling. If building a step throws, the activity
 * relaunches itself forced with request code 9199 and hands that result back up.
 */
package main.java.com.selvavia._new_ui.initial_wizard;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Assets;
import main.java.com.selvavia._new_ui.module_assets.MobileInfo;
import main.java.com.selvavia._new_ui.module_media.Picker.Activity_Media_Entry_Wizzard;

public class Activity_Start_Initial_Wizard extends ActivityEx implements Interface_Fragment {

    /**
     * Values for ENTRY_POINT. 0 allows every step, while 1, 2 and 3 limit the message steps to
     * calls, media or assets.
     */
    public static final int ENTRY_POINT_ALL = 0;
    public static final int ENTRY_POINT_TODO = 1;
    public static final int ENTRY_POINT_MEDIA = 2;
    public static final int ENTRY_POINT_ASSETS = 3;

    /**
     * Intent extra keys. onCreate reads them, and the fallback writes them when the activity
     * relaunches itself.
     */
    public static final String _ENTRY_POINT = "ENTRY_POINT";
    public static final String _FORCED = "FORCED";

    /**
     * currentFragment receives back presses and forwarded activity results. firstFragment is the
     * fragment added rather than replaced, and back is ignored while it is current unless FORCED.
     */
    public FragmentEx currentFragment;
    public FragmentEx firstFragment = null;
    public FragmentManager fragmentManager;

    public int ENTRY_POINT = ENTRY_POINT_ALL; // Entry point
    public boolean FORCED = false;

    /**
     * Opens a database handle and reads the four INIT_DATA_ flags. For example, all four true
     * gives false, and INIT_DATA_MEDIA false gives true. Any exception leaves status false, so the
     * wizard is then reported as not required.
     */
    public static boolean wizardRequired(Context context) {
        boolean status = false;
        try {
            SQLiteDatabase Db = createDb(context);
            Settings settings = new Settings(context, Db);
            // Required unless every initial step has been completed
            status = !(settings.getSettingBoolean("INIT_DATA_CALL_R", false)
                    && settings.getSettingBoolean("INIT_DATA_CALL_O", false)
                    && settings.getSettingBoolean("INIT_DATA_MEDIA", false)
                    && settings.getSettingBoolean("INIT_DATA_ASSETS", false));
        } catch (Exception e) {
        }
        return status;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.__activity_start_initial_wizard);

        // Both extras have defaults, not forced and ENTRY_POINT_ALL, so a plain launch follows the
        // settings flags.
        FORCED = getIntent().getBooleanExtra(_FORCED, false);
        ENTRY_POINT = getIntent().getIntExtra(_ENTRY_POINT, ENTRY_POINT_ALL);

        fragmentManager = getSupportFragmentManager();

        // Steps are chosen whenever no step fragment is present, including after recreation.
        if (fragmentManager.findFragmentById(R.id.frame_content) == null) {
            // Determine what needs to be shown
            if (FORCED) {
                switch (ENTRY_POINT) {
                    case ENTRY_POINT_ALL:
                    case ENTRY_POINT_TODO:
                        proceed_Calls_Repeated_Msg(1);
                        break;
                    case ENTRY_POINT_MEDIA:
                        proceed_Media_OneTime_Msg(1);
                        break;
                    case ENTRY_POINT_ASSETS:
                        proceed_Assets_OneTime_Msg(1);
                        break;
                }
            } else {
                // Checks the flags in wizard order and shows the first unfinished step. If all
                // four are set, the activity finishes at once. ENTRY_POINT still applies: a
                // non-forced launch with ENTRY_POINT_MEDIA and INIT_DATA_CALL_R false finishes,
                // because the calls message refuses that entry point.
                if (!settings.getSettingBoolean("INIT_DATA_CALL_R", false)) {
                    // Call this to show msg
                    proceed_Calls_Repeated_Msg(1);
                } else if (!settings.getSettingBoolean("INIT_DATA_CALL_O", false)) {
                    // Call this to show msg
                    proceed_Calls_OneTime_Msg(1);
                } else if (!settings.getSettingBoolean("INIT_DATA_MEDIA", false)) {
                    proceed_Media_OneTime_Msg(1);
                } else if (!settings.getSettingBoolean("INIT_DATA_ASSETS", false)) {
                    proceed_Assets_OneTime_Msg(1);
                } else finish();
            }
        }
    }

    /**
     * A forward value of 1 slides in from the right. Any other value uses the mirrored animations,
     * for stepping back.
     */
    private void startFragment(FragmentEx fragment, int forward) {
        currentFragment = fragment;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (forward == 1)
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        else
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left);

        // The first call adds the fragment to frame_content and records it as firstFragment; later
        // calls replace it. No transaction goes on the back stack, so a replaced fragment is not
        // kept.
        if (firstFragment == null) {
            firstFragment = fragment;
            transaction.add(R.id.frame_content, fragment);
        } else
            transaction.replace(R.id.frame_content, fragment);

        // commit runs later on the main thread, so currentFragment already points at the new
        // fragment before that fragment is attached.
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Empties the bundle after the superclass has filled it, so none of the saved state,
        // fragment state included, reaches a recreated activity. onCreate then chooses the step
        // afresh.
        super.onSaveInstanceState(outState);
        try {
            outState.clear();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Same clearing for the persistable variant, so both save paths drop the state.
        super.onSaveInstanceState(outState, outPersistentState);
        try {
            outState.clear();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 9199 is the request code of the self-relaunch fallback. Its result passes up unchanged
        // and this instance closes. Every other code, such as 100 from a calls row's contact
        // picker, goes to currentFragment, which must be set by then.
        if (requestCode == 9199) {
            setResult(resultCode, data);
            finish();
        } else
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When not forced, back is swallowed on the first step. Otherwise the current fragment
        // handles it, and its boolean return is not used here.
        if (!FORCED && firstFragment == currentFragment) return;
        currentFragment.onBackPressed();
    }

    @Override
    public void proceed_Calls_Repeated_Msg(int forward) {
        if (ENTRY_POINT_ALL == ENTRY_POINT || ENTRY_POINT_TODO == ENTRY_POINT) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", Fragment_Confirmation.MODE_REPEATED_CALLS);
                Fragment_Confirmation fragment = new Fragment_Confirmation();
                fragment.setArguments(bundle);
                startFragment(fragment, forward);
            } catch (Exception e) {
                e.printStackTrace();
                // Fallback: starts a new forced instance at the matching entry point and waits for
                // its result under 9199.
                Intent intent = new Intent(this, Activity_Start_Initial_Wizard.class);
                intent.putExtra(_FORCED, true);
                intent.putExtra(_ENTRY_POINT, ENTRY_POINT_TODO);
                startActivityForResult(intent, 9199);
            }
        } else finish();
    }

    @Override
    public void proceed_Calls_Repeated_Entry() {
        // MODE 1 here and MODE 2 in proceed_Calls_OneTime_Entry pick the entry fragment's variant.
        // Entry steps always animate forward and skip the ENTRY_POINT check.
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("MODE", 1);
            Fragment_Calls_Entry fragment = new Fragment_Calls_Entry();
            fragment.setArguments(bundle);
            startFragment(fragment, 1);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(this, Activity_Start_Initial_Wizard.class);
            intent.putExtra(_FORCED, true);
            intent.putExtra(_ENTRY_POINT, ENTRY_POINT_TODO);
            startActivityForResult(intent, 9199);
        }
    }

    @Override
    public void proceed_Calls_OneTime_Msg(int forward) {
        if (ENTRY_POINT_ALL == ENTRY_POINT || ENTRY_POINT_TODO == ENTRY_POINT) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", Fragment_Confirmation.MODE_ONETIME_CALLS);
                Fragment_Confirmation fragment = new Fragment_Confirmation();
                fragment.setArguments(bundle);
                startFragment(fragment, forward);
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(this, Activity_Start_Initial_Wizard.class);
                intent.putExtra(_FORCED, true);
                intent.putExtra(_ENTRY_POINT, ENTRY_POINT_TODO);
                startActivityForResult(intent, 9199);
            }
        } else finish();
    }

    @Override
    public void proceed_Calls_OneTime_Entry() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("MODE", 2);
            Fragment_Calls_Entry fragment = new Fragment_Calls_Entry();
            fragment.setArguments(bundle);
            startFragment(fragment, 1);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(this, Activity_Start_Initial_Wizard.class);
            intent.putExtra(_FORCED, true);
            intent.putExtra(_ENTRY_POINT, ENTRY_POINT_TODO);
            startActivityForResult(intent, 9199);
        }
    }

    @Override
    public void proceed_Media_OneTime_Msg(int forward) {
        // Allowed only for ALL or MEDIA entry points; any other value finishes the activity.
        if (ENTRY_POINT_ALL == ENTRY_POINT || ENTRY_POINT_MEDIA == ENTRY_POINT) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", Fragment_Confirmation.MODE_MEDIA_TRACKING);
                Fragment_Confirmation fragment = new Fragment_Confirmation();
                fragment.setArguments(bundle);
                startFragment(fragment, forward);
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(this, Activity_Start_Initial_Wizard.class);
                intent.putExtra(_FORCED, true);
                intent.putExtra(_ENTRY_POINT, ENTRY_POINT_MEDIA);
                startActivityForResult(intent, 9199);
            }
        } else finish();
    }

    @Override
    public void proceed_Media_OneTime_Entry() {
        // Request code 21321 is not 9199, so if a result comes back, onActivityResult forwards it
        // to currentFragment.
        startActivity(Activity_Media_Entry_Wizzard.class, 21321);
    }

    @Override
    public void proceed_Assets_OneTime_Msg(int forward) {
        // Allowed only for ALL or ASSETS entry points, with the fallback relaunching at ASSETS.
        if (ENTRY_POINT_ALL == ENTRY_POINT || ENTRY_POINT_ASSETS == ENTRY_POINT) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("MODE", Fragment_Confirmation.MODE_ASSETS);
                Fragment_Confirmation fragment = new Fragment_Confirmation();
                fragment.setArguments(bundle);
                startFragment(fragment, forward);
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(this, Activity_Start_Initial_Wizard.class);
                intent.putExtra(_FORCED, true);
                intent.putExtra(_ENTRY_POINT, ENTRY_POINT_ASSETS);
                startActivityForResult(intent, 9199);
            }
        } else finish();
    }

    @Override
    public void proceed_Assets_OneTime_Entry() {
        // Builds one asset row from the device's own info: name, brand stored as CONTACT_NAME, and
        // description, with every other column an empty string. It saves the row with id 0 and
        // then ends the wizard.
        MobileInfo mobileInfo = new MobileInfo(context);

        ContentValues values = new ContentValues();
        values.put("ASSET_NAME", mobileInfo.mName);
        values.put("CONTACT_NAME", mobileInfo.mBrand);
        values.put("ASSET_DESC", mobileInfo.mDesc);
        values.put("ASSET_TYPE", "");
        values.put("PRCH_DATE", "");
        values.put("PRCH_VALUE", "");
        values.put("VAL_DATE", "");
        values.put("VAL_VALUE", "");
        values.put("CONTACT_URI", "");

        Assets assets = new Assets(context, Db);
        assets.saveOrUpdate(0, values);

        finishInitialWizard();
    }

    @Override
    public void finishInitialWizard() {
        finish();
    }

}
