/*
 * Settings screen for automatic cloud backup of either app data or contacts. It picks the layout
 * and key set for BACKUP_TYPE, makes this fragment the listener for the mode, account and Wi-Fi
 * preferences, and shows stored values as summaries. Changes are written to Settings, and a mode
 * change re-arms the alarm so Backup_Main.checkCloudBackup sees the new mode. Account selection
 * goes through GoogleDriveHelper sign-in. The backup-now and restore-now buttons both need an
 * account before they start a cloud backup or open the cloud backup list.
 */
package main.java.com.selvavia._new_ui.preferences.backup;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.gdrive.GoogleDriveHelper;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class PreferenceFragmentBackupCloud extends PreferenceFragment implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Any code can set this to make the next created fragment open account selection; onCreate
     * clears it, so the request fires only once.
     */
    public static boolean SHOW_ACCOUNT_LIST = false;
    private boolean SHOWING_ACCOUNT_LIST = false;

    /**
     * A subclass can set this to "contact" before onCreate reads it; only "data" and "contact"
     * choose a layout and key set.
     */
    protected String BACKUP_TYPE = "data";

    private PreferenceCategory CLOUD_TITLE;
    private ListPreference BACKUP_MODE_CLOUD;
    private Preference BACKUP_ACCOUNT;
    private ListPreference BACKUP_WIFI;
    private PreferenceViewBackupRestore backupViewCloud;

    Preference_BackupRestoreMain.PrefKey.PrefKeyName mPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be loaded before the findPreference calls below, which look up each
        // preference by the chosen keys.
        switch (BACKUP_TYPE) {
            case "data":
                Preference_BackupRestoreMain.PrefKey.reset();
                mPref = Preference_BackupRestoreMain.PrefKey.Data;
                addPreferencesFromResource(R.xml.pref_backup_restore_backup_data_cloud);
                break;
            case "contact":
                Preference_BackupRestoreMain.PrefKey.reset();
                mPref = Preference_BackupRestoreMain.PrefKey.Contact;
                addPreferencesFromResource(R.xml.pref_backup_restore_backup_contact_cloud);
                break;
        }
        mGoogleDriveHelper = new GoogleDriveHelper(getActivity(), BACKUP_TYPE);
        setHasOptionsMenu(true);
        // Uses the shared ActivityEx.Db rather than opening a new database as Backup_Main does.
        mSettings = new Settings(getActivity(), ActivityEx.Db);

        CLOUD_TITLE = (PreferenceCategory) findPreference(mPref.CLOUD_TITLE);
        BACKUP_MODE_CLOUD = (ListPreference) findPreference(mPref.BACKUP_MODE_CLOUD);
        BACKUP_MODE_CLOUD.setOnPreferenceClickListener(this);
        BACKUP_MODE_CLOUD.setOnPreferenceChangeListener(this);
        BACKUP_ACCOUNT = findPreference(mPref.BACKUP_ACCOUNT);
        BACKUP_ACCOUNT.setOnPreferenceClickListener(this);
        BACKUP_ACCOUNT.setOnPreferenceChangeListener(this);
        BACKUP_WIFI = (ListPreference) findPreference(mPref.BACKUP_WIFI);
        BACKUP_WIFI.setOnPreferenceClickListener(this);
        BACKUP_WIFI.setOnPreferenceChangeListener(this);
        backupViewCloud = (PreferenceViewBackupRestore) findPreference(mPref.BACKUP_NOW_CLOUD);
        // Connects the buttons of the combined backup/restore view, in "cloud" mode, to this
        // fragment's two handlers.
        backupViewCloud.init("cloud",
                this::onClickBackupNowCloud,
                this::onClickRestoreNowCloud);
        refreshValues();
        if (SHOW_ACCOUNT_LIST) {
            SHOWING_ACCOUNT_LIST = true;
            SHOW_ACCOUNT_LIST = false;
            showAccountList();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (TextUtils.equals(preference.getKey(), mPref.BACKUP_MODE_CLOUD)) {
            // Copies the value into Settings, which Backup_Main reads, and re-arms the alarm so
            // the new mode takes effect.
            mSettings.setSetting(mPref.BACKUP_MODE_CLOUD, String.valueOf(newValue));
            Alarm_Receiver.setAlarmClock(getActivity().getApplicationContext(), "onPreferenceChange", null);
        } else if (TextUtils.equals(preference.getKey(), mPref.BACKUP_WIFI)) {
            mSettings.setSetting(mPref.BACKUP_WIFI, String.valueOf(newValue));
        }
        refreshValues();
        // Returning true lets the ListPreference accept the new value as well.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (TextUtils.equals(preference.getKey(), mPref.BACKUP_ACCOUNT)) {
            showAccountList();
        }
        // Returning false keeps the default click handling, so the list dialogs still open.
        return false;
    }

    private void browsePath() {
        Intent intent = new Intent(getActivity(), Activity_Browse.class);
        intent.putExtra("BROWSE_MODE", "BROWSE_MODE_DIR");
        intent.putExtra("FILE_TYPE", "ALL");
        intent.putExtra("SCAN_MODE", "ALL");
        startActivityForResult(intent, 100);
    }

    GoogleDriveHelper mGoogleDriveHelper;

    private void showAccountList() {
        mGoogleDriveHelper.requestSignIn(this::refreshValues, true);
    }

    Settings mSettings;

    private void refreshValues() {
        String BACKUP_LAST = mSettings.getSetting(mPref.BACKUP_LAST_CLOUD, "");
        // Each stored time is split at the space into date and time, matching the yyyy-MM-dd
        // HH:mm:00 form that Backup_Main writes; an empty value shows "never".
        final String lastDate = BACKUP_LAST.equals("") ? "never" : DateUtils.getLocalDate(BACKUP_LAST.split(" ")[0]) + " ";
        final String lastTime = BACKUP_LAST.equals("") ? "" : DateUtils.getLocalTime(BACKUP_LAST.split(" ")[1]);
        CLOUD_TITLE.setTitle(Lang.getString(getActivity(), R.string.msg_pref_cloud_backup) + ". last auto bkp: " + lastDate + lastTime);
        String BACKUP_MODE = mSettings.getSetting(mPref.BACKUP_MODE_CLOUD, "N");
        String BACKUP_NEXT_TIME = Pref.init(getActivity()).getString(mPref.BACKUP_NEXT_TIME_CLOUD, "");
        // Modes N and X disable automatic cloud backup, so no next time is shown for them even
        // when one is stored.
        if (BACKUP_MODE.equals("N") || BACKUP_MODE.equals("X")) BACKUP_NEXT_TIME = "";
        String nextTime = BACKUP_NEXT_TIME.equals("") ? "" : ". next@" + DateUtils.getLocalDate(BACKUP_NEXT_TIME.split(" ")[0]) + " " + DateUtils.getLocalTime(BACKUP_NEXT_TIME.split(" ")[1]);
        BACKUP_MODE_CLOUD.setSummary(valueOfArray(BACKUP_MODE, R.array.backup_mode_cloud_values, R.array.backup_mode_cloud_list) + nextTime);
        String account = mSettings.getSetting(mPref.BACKUP_ACCOUNT, "");
        BACKUP_ACCOUNT.setSummary(account.equals("") ? Lang.getString(getActivity(), R.string.msg_not_selected) : account);
        String wifiOrBoth = mSettings.getSetting(mPref.BACKUP_WIFI, "BOTH"); // WIFI, BOTH
        BACKUP_WIFI.setSummary(valueOfArray(wifiOrBoth, R.array.backup_wifi_values, R.array.backup_wifi_list));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Search opens the quick-search window and then falls through to the default handling,
            // while home opens the preferences screen and consumes the event.
            case R.id.action_search:
                Activity_QuickSearch.showSearchWindow(getActivity(), "");
                break;
            case android.R.id.home:
                Intent intent = new Intent(getActivity(), Preferences.class);
                startActivity(intent);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The account sign-in result stores the chosen account, then refreshes.
        mGoogleDriveHelper.handleResult(requestCode, resultCode, intent);
        refreshValues();
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Maps a stored value to its label by index in two parallel resource arrays, so a value found
     * at index 2 returns the label at index 2; an unknown value is shown as it is.
     */
    private String valueOfArray(final String val, final int arrayValueId, final int arrayId) {
        String[] arrayValue = getResources().getStringArray(arrayValueId);
        String[] array = getResources().getStringArray(arrayId);
        for (int i = 0; i < arrayValue.length; i++) {
            if (arrayValue[i].equals(val)) {
                return array[i];
            }
        }
        return val;
    }

    private void onClickBackupNowCloud(View v) {
        try {
            // Without an account, the user gets a toast and the sign-in flow opens instead of a
            // backup.
            final String account = mSettings.getSetting(mPref.BACKUP_ACCOUNT, "");
            if (account.equals("")) {
                MsgHelper.ToastIt(Lang.getString(getActivity(), R.string.msg_select_an_account));
                showAccountList();
                return;
            }
            //Do
            Backup_Main.doCloudBackupNow(getActivity(), BACKUP_TYPE, true, (status, filename) -> {
                // Called for both outcomes through AfterBackup: after the upload completes, or
                // when the local backup or account check fails.
                MsgHelper.ToastIt(Lang.getString(getActivity(), status ? R.string.msg_backup_completed : R.string.msg_backup_failed));
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onClickRestoreNowCloud(View v) {
        try {
            final String account = mSettings.getSetting(mPref.BACKUP_ACCOUNT, "");
            if (account.equals("")) {
                MsgHelper.ToastIt(Lang.getString(getActivity(), R.string.msg_select_an_account));
                showAccountList();
                return;
            }
            //Show
            Intent intent = new Intent(getActivity(), Activity_BackupList.class);
            // Opens the backup list in cloud mode for this backup type, after the same account
            // check used for backup.
            intent.putExtra("mode", "cloud");
            intent.putExtra("BACKUP_TYPE", BACKUP_TYPE);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
