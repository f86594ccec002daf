/*
 * Shows the local backup settings for one backup type, "data" or "contact", which a subclass
 * stores in BACKUP_TYPE before calling onCreate. onCreate uses that type to choose a key set
 * (mPref) and an XML layout, then finds the title, mode, path and backup-now preferences by key
 * and attaches listeners to them. refreshValues then rebuilds their titles and summaries from
 * stored settings. It runs again after every preference change, after any started activity returns
 * and after a backup finishes. Changing the mode stores it and calls Alarm_Receiver.setAlarmClock.
 * Clicking the path opens a directory browser. The two buttons either start a backup or open the
 * list of local backups.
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
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

public class PreferenceFragmentBackupLocal extends PreferenceFragment
        implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private ListPreference BACKUP_MODE;

    private Preference BACKUP_PATH;
    private PreferenceViewBackupRestore backupViewLocal;
    Settings mSettings;
    private PreferenceCategory LOCAL_TITLE;
    Preference_BackupRestoreMain.PrefKey.PrefKeyName mPref;
    /**
     * Subclasses overwrite this before super.onCreate. Only "data" and "contact" select a key set
     * and layout in the switch below. The same value is passed to the backup and restore calls.
     */
    protected String BACKUP_TYPE = "data";

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        switch (BACKUP_TYPE) {
            case "data":
                Preference_BackupRestoreMain.PrefKey.reset();
                mPref = Preference_BackupRestoreMain.PrefKey.Data;
                addPreferencesFromResource(R.xml.pref_backup_restore_backup_data_local);
                break;
            case "contact":
                Preference_BackupRestoreMain.PrefKey.reset();
                mPref = Preference_BackupRestoreMain.PrefKey.Contact;
                addPreferencesFromResource(R.xml.pref_backup_restore_backup_contact_local);
                break;
        }

        // Without this, the fragment gets no onOptionsItemSelected calls for the home and search
        // items.
        setHasOptionsMenu(true);

        mSettings = new Settings(getActivity(), ActivityEx.Db);

        // Every lookup uses keys from mPref, so the switch above must have assigned it first.
        LOCAL_TITLE = (PreferenceCategory) findPreference(mPref.LOCAL_TITLE);

        BACKUP_MODE = (ListPreference) findPreference(mPref.BACKUP_MODE);
        BACKUP_MODE.setOnPreferenceClickListener(this);
        BACKUP_MODE.setOnPreferenceChangeListener(this);

        BACKUP_PATH = findPreference(mPref.BACKUP_PATH);
        BACKUP_PATH.setOnPreferenceClickListener(this);
        BACKUP_PATH.setOnPreferenceChangeListener(this);

        backupViewLocal = (PreferenceViewBackupRestore) findPreference(mPref.BACKUP_NOW);

        // Passing "local" gives the buttons the local icons. The method references send button
        // clicks to the two handlers at the end of this class.
        backupViewLocal.init("local", this::onClickBackupNowLocal, this::onClickRestoreNowLocal);

        // This runs last because it writes into all four preferences found above.
        refreshValues();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Only a mode change is written to mSettings here. Any change still refreshes the
        // summaries, and returning true lets the preference keep its new value.
        if (TextUtils.equals(preference.getKey(), mPref.BACKUP_MODE)) {
            mSettings.setSetting(mPref.BACKUP_MODE, String.valueOf(newValue));
            // This runs only after the new mode is stored, so the alarm call sees the updated
            // setting.
            Alarm_Receiver.setAlarmClock(getActivity().getApplicationContext(),
                    "onPreferenceChange", null);
        }
        refreshValues();
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (TextUtils.equals(preference.getKey(), mPref.BACKUP_PATH)) {
            browsePath();
        }
        // Returning false leaves the click unhandled, so a ListPreference such as the mode still
        // opens its own choice dialog.
        return false;
    }

    private void browsePath() {
        Intent browser = new Intent(getActivity(), Activity_Browse.class);
        browser.putExtra("BROWSE_MODE", "BROWSE_MODE_DIR");
        browser.putExtra("FILE_TYPE", "ALL");
        browser.putExtra("SCAN_MODE", "ALL");
        // The request code 100 is never checked. onActivityResult refreshes for any result, so a
        // path chosen in the browser shows once this fragment resumes.
        startActivityForResult(browser, 100);
    }

    private void refreshValues() {

        // BACKUP_LAST holds a date and a time separated by a space, for example "D T". The date
        // part D goes to getLocalDate and the time part T to getLocalTime. An empty value shows
        // "never" with no time, and a non-empty value without a space throws at index 1.
        String lastBackup = mSettings.getSetting(mPref.BACKUP_LAST, "");
        String mLastBackupDate = lastBackup.equals("") ? "never" : DateUtils.getLocalDate(lastBackup.split(" ")[0]) + " ";
        String mLastBackupTime = lastBackup.equals("") ? "" : DateUtils.getLocalTime(lastBackup.split(" ")[1]);
        LOCAL_TITLE.setTitle(Lang.getString(getActivity(), R.string.msg_pref_local_backup) + ". last auto bkp: " + mLastBackupDate + mLastBackupTime);

        // When no mode is stored, the default is "W" for contacts and "D" for data.
        String backupModeValue = mSettings.getSetting(mPref.BACKUP_MODE, "contact".equals(BACKUP_TYPE) ? "W" : "D");
        String nextAlarmInfo = Pref.init(getActivity()).getString(mPref.BACKUP_NEXT_TIME, "");
        // Mode "N" hides the next-run text even if a BACKUP_NEXT_TIME value is stored. Note that
        // this time is read from Pref, not from mSettings.
        nextAlarmInfo = backupModeValue.equals("N") ? "" : nextAlarmInfo;
        if (!nextAlarmInfo.equals(""))
            nextAlarmInfo = ". next@" + DateUtils.getLocalDate(nextAlarmInfo.split(" ")[0]) + " " + DateUtils.getLocalTime(nextAlarmInfo.split(" ")[1]);
        // The stored code is shown as its label. If "D" sits at index i in backup_mode_values, the
        // summary starts with entry i of backup_mode_list.
        BACKUP_MODE.setSummary(valueOfArray(backupModeValue, R.array.backup_mode_values, R.array.backup_mode_list) + nextAlarmInfo);

        // The path summary falls back to the key set's DIR_BACKUP when no path is stored, and the
        // button handlers use the same default.
        String backupPathValue = mSettings.getSetting(mPref.BACKUP_PATH, mPref.DIR_BACKUP);
        BACKUP_PATH.setSummary(backupPathValue);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home opens the main Preferences screen and consumes the event. Search opens the
            // quick-search window and still falls through to super.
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
        // The refresh runs for every request code and result code, including a cancelled browse.
        refreshValues();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * valuesId and labelsId name parallel arrays, and the label at the index of the matching value is
     * returned. An unmatched value comes back unchanged. A label array shorter than the value
     * array throws.
     */
    private String valueOfArray(String value, int valuesId, int labelsId) {
        String[] values = getResources().getStringArray(valuesId);
        String[] labels = getResources().getStringArray(labelsId);
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value))
                return labels[i];
        }
        return value;
    }

    private void onClickBackupNowLocal(View view) {
        try {
            String strBkpPath = mSettings.getSetting(mPref.BACKUP_PATH, mPref.DIR_BACKUP);
            // An empty path shows a prompt and opens the directory browser instead of running the
            // backup.
            if (strBkpPath.equals("")) {
                MsgHelper.ToastIt(Lang.getString(getActivity(), R.string.msg_select_a_backup_path));
                browsePath();
            } else {
                // The callback refreshes the summaries, so a new last-backup time can appear, and
                // then shows a success or failure toast based on result_created.
                Backup_Main.doBackupNow(getActivity(), BACKUP_TYPE, true, false, (result_created, backupFileFullPath) -> {
                    refreshValues();
                    MsgHelper.ToastIt(
                            Lang.getString(getActivity(),
                                    result_created
                                            ? R.string.msg_backup_completed
                                            : R.string.msg_backup_failed));
                });
            }
        } catch (Exception e) {
            // Failures are only printed, so the user sees no message.
            e.printStackTrace();
        }
    }

    private void onClickRestoreNowLocal(View view) {
        try {
            String strBkpPath = mSettings.getSetting(mPref.BACKUP_PATH, mPref.DIR_BACKUP);
            if (strBkpPath.equals("")) {
                MsgHelper.ToastIt(Lang.getString(getActivity(), R.string.msg_select_a_backup_path));
                browsePath();
            } else {
                // "sdcard" is the local mode of the backup list, and BACKUP_TYPE limits it to this
                // screen's type.
                Intent intent = new Intent(getActivity(), Activity_BackupList.class);
                intent.putExtra("mode", "sdcard");
                intent.putExtra("BACKUP_TYPE", BACKUP_TYPE);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
