/*
 * Shows the cloud backup screen for contacts by setting BACKUP_TYPE to "contact" before the
 * parent's onCreate reads it.
 */
package main.java.com.selvavia._new_ui.preferences.backup;

import android.os.Bundle;

public class PreferenceFragmentBackup_ContactCloud
        extends PreferenceFragmentBackupCloud {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        BACKUP_TYPE = "contact";
        super.onCreate(savedInstanceState);
    }

}
