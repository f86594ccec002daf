/*
 * Shows one restore screen with a local entry and a cloud entry, and sends the user to a list of
 * backups for RESTORE_TYPE, which subclasses set before onCreate. The local entry always opens the
 * backup list in "sdcard" mode. The cloud entry first reads the stored backup account for that
 * type. With no account, it shows a prompt, raises PreferenceFragmentBackupCloud.SHOW_ACCOUNT_LIST
 * and opens the cloud backup screen for the type, so an account can be chosen. With an account, it
 * opens the backup list in "cloud" mode. Both types use the same XML layout and differ only in the
 * extras they send.
 */
package main.java.com.selvavia._new_ui.preferences.backup;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class PreferenceFragmentRestore extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    Settings mSettings;

    private Preference pCLICKABLE_RESTORE_LOCAL;
    private Preference pCLICKABLE_RESTORE_CLOUD;

    /**
     * Subclasses overwrite this before super.onCreate. Only "data" and "contact" pick a cloud
     * screen in onPreferenceClick.
     */
    protected String RESTORE_TYPE = "data";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_backup_restore_restore);
        setHasOptionsMenu(true);

        mSettings = new Settings(getActivity(), ActivityEx.Db);

        // These keys are written out here and in onPreferenceClick, so they must match the keys in
        // pref_backup_restore_restore.
        pCLICKABLE_RESTORE_LOCAL = findPreference("CLICKABLE_RESTORE_LOCAL");
        pCLICKABLE_RESTORE_CLOUD = findPreference("CLICKABLE_RESTORE_CLOUD");

        pCLICKABLE_RESTORE_LOCAL.setOnPreferenceClickListener(this);
        pCLICKABLE_RESTORE_LOCAL.setOnPreferenceChangeListener(this);
        pCLICKABLE_RESTORE_CLOUD.setOnPreferenceClickListener(this);
        pCLICKABLE_RESTORE_CLOUD.setOnPreferenceChangeListener(this);

        refreshValues();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        String preferenceKey = preference.getKey();
        // No key has a case, so every change just refreshes and is accepted.
        switch (preferenceKey) {
        }

        refreshValues();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        String preferenceKey = preference.getKey();
        Intent intent;

        switch (preferenceKey) {
            case "CLICKABLE_RESTORE_LOCAL":
                    intent = new Intent(getActivity(), Activity_BackupList.class);
                    intent.putExtra("mode", "sdcard");
                    intent.putExtra("BACKUP_TYPE", RESTORE_TYPE);
                    startActivity(intent);
                break;

            case "CLICKABLE_RESTORE_CLOUD":
                // The account key comes from the key set for RESTORE_TYPE. A missing or empty
                // account sends the user to account setup instead of the backup list.
                if (mSettings.getSetting(Preference_BackupRestoreMain.PrefKey.getBy(RESTORE_TYPE).BACKUP_ACCOUNT, "").equals("")) {
                    MsgHelper.ToastIt(Lang.getString(getActivity(), R.string.msg_select_an_account_set_it_first));
                    // The static flag on the cloud fragment class is set before that screen
                    // starts.
                    PreferenceFragmentBackupCloud.SHOW_ACCOUNT_LIST = true;
                    intent = new Intent(getActivity(), Preference_BackupRestoreMain.class);
                    switch (RESTORE_TYPE) {
                        case "data":
                            // ":android:show_fragment" together with ":android:no_headers" makes
                            // the PreferenceActivity open this fragment directly, with no header
                            // list.
                            intent.putExtra(":android:show_fragment", PreferenceFragmentBackup_DataCloud.class.getName());
                            break;
                        case "contact":
                            intent.putExtra(":android:show_fragment", PreferenceFragmentBackup_ContactCloud.class.getName());
                            break;
                    }
                    intent.putExtra(":android:no_headers", true);
                    intent.putExtra("ON_KEYGUARD", true);
                    // The result for request 0 only triggers onActivityResult's refresh, so
                    // returning from account setup does not open the backup list by itself.
                    startActivityForResult(intent, 0);
                } else {
                    intent = new Intent(getActivity(), Activity_BackupList.class);
                    intent.putExtra("mode", "cloud");
                    intent.putExtra("BACKUP_TYPE", RESTORE_TYPE);
                    startActivity(intent);
                }
                break;
        }
        // Returning false leaves the click unhandled, so the preference's default click handling
        // still runs.
        return false;
    }

    private void refreshValues() {
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                startActivity(new Intent(getActivity(), Preferences.class));
                return true;
            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(getActivity(), "");
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        refreshValues();
        super.onActivityResult(requestCode, resultCode, data);
    }

}
