/*
 * Shows the local backup screen for data by setting BACKUP_TYPE to "data" before the parent's
 * onCreate reads it.
 */
package main.java.com.selvavia._new_ui.preferences.backup;

import android.os.Bundle;

public class PreferenceFragmentBackup_DataLocal extends PreferenceFragmentBackupLocal {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        BACKUP_TYPE = "data";
        super.onCreate(savedInstanceState);
    }
}
